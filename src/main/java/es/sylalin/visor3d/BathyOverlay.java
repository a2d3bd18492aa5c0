/*
 * Turns scattered (x, y, value) samples into a square, partly transparent RGBA bitmap, with
 * optional contour lines and labels drawn on top. render averages the samples into a coarse grid,
 * triangulates the occupied cells and interpolates their means onto a res×res float grid. It then
 * grows a thin margin around the covered area and fades alpha at the edge. After smoothing the
 * values, it colors each cell by interpolating a palette in LCH and darkening steep slopes. Last,
 * it upscales the result to OUT and, if asked, has contours trace and label iso-levels on that
 * final bitmap.
 */
package es.sylalin.visor3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Renderiza un heightfield de batimetría como bitmap RGBA: triangulación
 * Delaunay sobre una grilla gruesa, interpolación, flood-fill 8-vecinos,
 * suavizado y color en LCH, con isolíneas opcionales.
 *
 * Entrada: {@link #render}. Salida: {@link Result} con el bitmap RGBA y el
 * rectángulo con padding. {@code null} si no hay suficientes datos.
 */
final class BathyOverlay {

    /** Resultado: bitmap RGBA + rectángulo con padding + rango de valores. */
    static final class Result {
        /**
         * Holds res×res pixels, or OUT×OUT when render upscaled them.
         */
        Bitmap bmp;
        /**
         * south/north receive the padded x bounds and west/east the padded y bounds, so x runs
         * vertically in the image.
         */
        double south, north, west, east;   // con el padding ya aplicado
        double minD, maxD;                 // min/max de los valores originales
    }

    /** Nombres de paleta, en el orden del selector. */
    static final String[] KEYS = {
        "sepia_new", "cmap_genesis", "cmap_reveal",
        "deep_blue", "viridis", "lapaz", "gist_earth",
        "aurora", "cyberpunk", "sakura", "northern_lights",
        "tri_navy_teal_cream", "tri_purple_pink_yellow", "tri_wine_rose_cream",
    };

    /** Lado de la textura de salida (px). */
    static final int OUT = 2048;

    /**
     * Each palette is an ordered list of RGB stops, with index 0 used for the highest value. Keys
     * in KEYS that have no entry here, such as cmap_genesis and cmap_reveal, fall back to
     * deep_blue in render.
     */
    private static final HashMap<String, int[][]> PAL = new HashMap<>();
    static {
        // Una sola familia azul, de la más profunda a la más somera.
        PAL.put("deep_blue", new int[][]{{5,10,45}, {10,30,95}, {20,60,160}, {45,110,210}, {95,175,240}, {175,225,255}, {235,248,255}});
        PAL.put("viridis", new int[][]{{68,1,84}, {72,40,120}, {62,74,137}, {49,104,142}, {38,130,142}, {31,158,137}, {53,183,121}, {109,205,89}, {180,222,44}, {253,231,37}});
        PAL.put("sepia_new", new int[][]{{55,35,20}, {110,75,45}, {170,125,80}, {215,180,135}, {245,225,190}});
        PAL.put("lapaz", new int[][]{{20,15,85}, {25,65,140}, {50,130,160}, {95,170,140}, {160,190,115}, {220,205,140}, {245,225,190}});
        PAL.put("gist_earth", new int[][]{{0,0,0}, {20,40,100}, {40,90,140}, {70,140,130}, {130,170,100}, {180,175,90}, {200,170,120}, {230,210,180}, {255,250,240}});
        PAL.put("aurora", new int[][]{{10,20,40}, {20,80,120}, {30,180,180}, {80,230,150}, {150,230,200}, {200,120,230}, {240,80,200}});
        PAL.put("cyberpunk", new int[][]{{10,0,30}, {60,0,90}, {150,0,120}, {230,20,140}, {255,80,80}, {255,180,40}, {255,240,100}});
        PAL.put("sakura", new int[][]{{60,20,60}, {130,40,110}, {200,80,150}, {240,150,190}, {250,200,220}, {255,230,240}});
        PAL.put("northern_lights", new int[][]{{5,5,40}, {15,40,90}, {20,100,120}, {30,180,140}, {110,230,170}, {180,240,220}, {230,200,240}});
        PAL.put("tri_navy_teal_cream", new int[][]{{15,30,90}, {40,150,160}, {245,230,200}});
        PAL.put("tri_purple_pink_yellow", new int[][]{{70,20,120}, {230,90,170}, {250,230,120}});
        PAL.put("tri_wine_rose_cream", new int[][]{{90,20,40}, {220,110,140}, {250,235,220}});
    }

    /** Tres colores ARGB por entrada, una entrada por clave de {@link #KEYS}. */
    static final int[][] CIRCLE = {{-13951730,-4089237,-2852}, {-16245178,-14782796,-1647446}, {-16115391,-12811576,-1986696}, {-16770483,-16750900,-10040065}, {-12320428,-14577268,-137435}, {-14017203,-10842200,-1872}, {-16764058,-10712518,-2508660}, {-16764092,-16711766,-39169}, {-16121805,-65366,-16711681}, {-11730893,-39271,-6416}, {-16770509,-16711766,-5609729}, {-16770483,-16744320,-2596}, {-14024627,-39220,-4506}, {-11730919,-3381632,-2596}};

    private BathyOverlay() {}

    /**
     * Genera el overlay a partir de los puntos ({@code xs},{@code ys}) con
     * valores {@code vals} en metros. {@code contourM} es el paso de las
     * isolíneas. {@code null} si no hay datos suficientes.
     */
    static Result render(double[] xs, double[] ys, double[] vals, int n,
                         int size, double contourM, String paletteKey, boolean drawContours) {
        // The first n entries of xs, ys and vals are read, so each array needs at least n
        // elements. Fewer than 10 samples, or a grid side under 32, returns null.
        if (n < 10 || size < 32) return null;

        // === bounds + padding 5% ===
        double xmin = Double.POSITIVE_INFINITY, xmax = Double.NEGATIVE_INFINITY;
        double ymin = xmin, ymax = xmax, vmin = xmin, vmax = xmax;
        for (int i = 0; i < n; i++) {
            if (xs[i] < xmin) xmin = xs[i]; if (xs[i] > xmax) xmax = xs[i];
            if (ys[i] < ymin) ymin = ys[i]; if (ys[i] > ymax) ymax = ys[i];
            if (vals[i] < vmin) vmin = vals[i]; if (vals[i] > vmax) vmax = vals[i];
        }
        // The pad is 5% of each span, with a floor of 1e-5. For example, a span of 0.02 gets 0.001
        // per side, and a span of zero still gets a 2e-5 box. After padding, every sample lies
        // strictly inside the box.
        double padX = Math.max((xmax - xmin) * 0.05, 1e-5);
        double padY = Math.max((ymax - ymin) * 0.05, 1e-5);
        xmin -= padX; xmax += padX; ymin -= padY; ymax += padY;
        double rangeXm = xmax - xmin, rangeYm = ymax - ymin;
        if (rangeXm < 1e-9 || rangeYm < 1e-9) return null;

        // The working grid is size×size cells, and every later array is indexed row*res + column.
        final int res = size;
        final int total = res * res;

        // === 1) grilla coarse para suavizar outliers (celdas COARSE²) ===
        final int COARSE = Math.min(120, Math.max(60, size / 4));
        final int GC2 = COARSE * COARSE;
        double[] coarseSum = new double[GC2];
        int[] coarseCnt = new int[GC2];
        for (int i = 0; i < n; i++) {
            double fy = (ys[i] - ymin) / rangeYm;
            // Columns follow y and rows follow x reversed, so the largest x lands in row 0.
            double fx = 1.0 - (xs[i] - xmin) / rangeXm; // row 0 = norte
            int gx = (int) Math.floor(fy * COARSE);
            int gy = (int) Math.floor(fx * COARSE);
            if (gx < 0 || gx >= COARSE || gy < 0 || gy >= COARSE) continue;
            int cidx = gy * COARSE + gx;
            coarseSum[cidx] += vals[i];
            coarseCnt[cidx]++;
        }

        // Nodos (puntos representativos) para Delaunay.
        int K = 0;
        // K counts occupied coarse cells. Each one becomes a single triangulation node, so many
        // samples in one cell collapse to their mean.
        for (int i = 0; i < GC2; i++) if (coarseCnt[i] > 0) K++;
        double[] kx = new double[K], ky = new double[K], kv = new double[K];
        double[] coords = new double[K * 2];
        int k = 0;
        for (int gy = 0; gy < COARSE; gy++) {
            for (int gx = 0; gx < COARSE; gx++) {
                int idx = gy * COARSE + gx;
                if (coarseCnt[idx] == 0) continue;
                // Nodes sit at cell centers as fractions in (0,1) and are stored in row-major
                // order. kv holds the cell's mean value.
                kx[k] = (gx + 0.5) / COARSE;
                ky[k] = (gy + 0.5) / COARSE;
                kv[k] = coarseSum[idx] / coarseCnt[idx];
                coords[2 * k] = kx[k]; coords[2 * k + 1] = ky[k];
                k++;
            }
        }
        // A triangle needs at least three nodes, so sparser data returns null.
        if (K < 3) return null;

        // === 2) triangulación sobre nodos (frac de la caja cuadrada) ===
        // Se descartan los triángulos con aristas largas (huecos entre nodos).
        double maxEdge = Math.max(3.0 / COARSE, Math.min(0.2, 0.4));
        double maxEdge2 = maxEdge * maxEdge;
        // coords interleaves x and y per node, and del.triangles is read as consecutive node-index
        // triples into kx/ky/kv.
        Delaunator del = new Delaunator(coords);
        int[] tris = del.triangles;

        // NaN marks a cell with no value yet. inMask is 1 where a triangle set the value.
        float[] grid = new float[total];
        Arrays.fill(grid, Float.NaN);
        byte[] inMask = new byte[total];

        for (int t = 0; t + 2 < tris.length; t += 3) {
            int i0 = tris[t], i1 = tris[t + 1], i2 = tris[t + 2];
            if (dist2(kx, ky, i0, i1) > maxEdge2 || dist2(kx, ky, i1, i2) > maxEdge2
                || dist2(kx, ky, i2, i0) > maxEdge2) continue;

            double minFx = Math.min(kx[i0], Math.min(kx[i1], kx[i2]));
            double maxFx = Math.max(kx[i0], Math.max(kx[i1], kx[i2]));
            double minFy = Math.min(ky[i0], Math.min(ky[i1], ky[i2]));
            double maxFy = Math.max(ky[i0], Math.max(ky[i1], ky[i2]));
            // The center of pixel xi is at (xi+0.5)/res, so fraction f maps to f*res-0.5. Flooring
            // the low end and ceiling the high end keeps every pixel center the triangle could
            // contain.
            int cx0 = Math.max(0, (int) Math.floor(minFx * res - 0.5));
            int cx1 = Math.min(res - 1, (int) Math.ceil(maxFx * res - 0.5));
            int cy0 = Math.max(0, (int) Math.floor(minFy * res - 0.5));
            int cy1 = Math.min(res - 1, (int) Math.ceil(maxFy * res - 0.5));

            // denom is twice the signed area, so dividing by it makes the weights correct for
            // either winding.
            double denom = (ky[i1] - ky[i2]) * (kx[i0] - kx[i2])
                         + (kx[i2] - kx[i1]) * (ky[i0] - ky[i2]);
            if (Math.abs(denom) < 1e-20) continue; // triángulo degenerado

            for (int yi = cy0; yi <= cy1; yi++) {
                for (int xi = cx0; xi <= cx1; xi++) {
                    int idx = yi * res + xi;
                    // A pixel on an edge shared by two triangles keeps the value from the first
                    // triangle that reached it.
                    if (inMask[idx] != 0) continue;
                    double fx = (xi + 0.5) / res, fy = (yi + 0.5) / res;
                    double w0 = ((ky[i1] - ky[i2]) * (fx - kx[i2]) + (kx[i2] - kx[i1]) * (fy - ky[i2])) / denom;
                    double w1 = ((ky[i2] - ky[i0]) * (fx - kx[i2]) + (kx[i0] - kx[i2]) * (fy - ky[i2])) / denom;
                    double w2 = 1.0 - w0 - w1;
                    // Small negative weights are allowed so pixels lying exactly on an edge are
                    // not lost to rounding.
                    if (w0 < -1e-9 || w1 < -1e-9 || w2 < -1e-9) continue;
                    grid[idx] = (float) (w0 * kv[i0] + w1 * kv[i1] + w2 * kv[i2]);
                    inMask[idx] = 1;
                }
            }
        }

        // === flood-fill iterativo 8-vecinos + buffer ===
        int[] dist = new int[total];
        // 1<<20 marks a cell not reached yet.
        Arrays.fill(dist, 1 << 20);
        int[] queue = new int[total];
        int qh = 0, qt = 0;
        for (int i = 0; i < total; i++)
            if (inMask[i] != 0) { dist[i] = 0; queue[qt++] = i; }
        // This is a breadth-first search from every mask cell at once. dist becomes the chessboard
        // distance in pixels to the nearest mask cell, and the queue ends up sorted by distance.
        // With an empty mask nothing is queued, and every cell later stays transparent.
        while (qh < qt) {
            int cur = queue[qh++];
            int cx = cur % res, cy = cur / res;
            int nd = dist[cur] + 1;
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dy == 0) continue;
                    int xx = cx + dx, yy = cy + dy;
                    if (xx < 0 || xx >= res || yy < 0 || yy >= res) continue;
                    int ni = yy * res + xx;
                    // Because distances are reached in order, each cell is improved and enqueued
                    // at most once, so qt never exceeds total.
                    if (dist[ni] > nd) { dist[ni] = nd; if (qt < queue.length) queue[qt++] = ni; }
                }
        }
        // Margen de relleno más allá de la máscara (px).
        final int bufferPx = Math.max(4, res / 200);
        // Relleno del margen: cada celda toma la media de sus vecinos del
        // anillo anterior.
        for (int qi = 0; qi < qt; qi++) {
            int curI = queue[qi];
            int dCur = dist[curI];
            if (dCur == 0) continue;
            // Ring d is filled only from ring d-1, which was finished earlier in the queue. Values
            // therefore spread outward one ring at a time.
            if (dCur > bufferPx) break; // la cola está ordenada por distancia
            int ccx = curI % res, ccy = curI / res;
            double sSum = 0; int sCnt = 0;
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++) {
                    int xx = ccx + dx, yy = ccy + dy;
                    if (xx < 0 || xx >= res || yy < 0 || yy >= res) continue;
                    int ni = yy * res + xx;
                    // Neighbors from the previous ring always exist by construction of dist, so
                    // every ring cell up to bufferPx gets a value.
                    if (dist[ni] == dCur - 1 && !Float.isNaN(grid[ni])) {
                        sSum += grid[ni]; sCnt++;
                    }
                }
            if (sCnt > 0) grid[curI] = (float) (sSum / sCnt);
        }
        // Cobertura: 1 dentro de la máscara, 0 fuera; suavizada con caja
        // separable en dos pasadas.
        float[] cover = new float[total];
        float[] tmp = new float[total];
        // Coverage starts as a hard 1/0 step at the mask edge.
        for (int i = 0; i < total; i++) cover[i] = dist[i] == 0 ? 1f : 0f;
        {
            // For example, with res 2048, bufferPx is 10, r is 5 and the window is 11 wide.
            int r = Math.max(2, bufferPx / 2);
            // Two rounds of horizontal then vertical box blur give a softer, rounder falloff than
            // one round.
            for (int pass = 0; pass < 2; pass++) {
                for (int yy = 0; yy < res; yy++) { // separable box H
                    int base = yy * res;
                    float s = 0;
                    // This is a running sum over the window [xx-r, xx+r]. Starting at -r preloads
                    // the window, and cells outside the image count as 0 while the divisor stays
                    // 2r+1, so coverage also drops toward the image border.
                    for (int xx = -r; xx < res; xx++) {
                        if (xx + r < res) s += cover[base + xx + r];
                        if (xx - r - 1 >= 0) s -= cover[base + xx - r - 1];
                        if (xx >= 0) tmp[base + xx] = s / (2 * r + 1);
                    }
                }
                // The same running sum runs down each column, reading the horizontal result from
                // tmp and writing back into cover.
                for (int xx = 0; xx < res; xx++) { // H → V
                    float s = 0;
                    for (int yy = -r; yy < res; yy++) {
                        if (yy + r < res) s += tmp[(yy + r) * res + xx];
                        if (yy - r - 1 >= 0) s -= tmp[(yy - r - 1) * res + xx];
                        if (yy >= 0) cover[yy * res + xx] = s / (2 * r + 1);
                    }
                }
            }
        }
        // Alfa por celda: smoothstep de la cobertura; fuera del buffer, vacío.
        int[] aCell = new int[total];
        for (int i = 0; i < total; i++) {
            if (Float.isNaN(grid[i])) continue;
            // The outermost filled ring (dist == bufferPx) and everything beyond it are cleared,
            // so only rings 1..bufferPx-1 of the margin survive.
            if (dist[i] >= bufferPx) { grid[i] = Float.NaN; continue; }
            // Doubling makes coverage 0.5 or more fully opaque, which is roughly the value at the
            // mask edge. Cover 0.25 gives t 0.5, smoothstep 0.5 and alpha 128.
            double t = Math.min(1.0, 2.0 * cover[i]);
            double w = t * t * (3.0 - 2.0 * t);
            int a = (int) Math.round(w * 255);
            // Cells that fade to zero alpha become NaN, so smoothing, slope and contours skip
            // them.
            if (a <= 0) { grid[i] = Float.NaN; continue; }
            aCell[i] = a;
        }

        // === 3) suavizado 3×3 Gaussiano × 8 (kernel [1,2,1;2,4,2;1,2,1]) ===
        float[] tmpG = grid.clone();
        final int[] KW = {1, 2, 1, 2, 4, 2, 1, 2, 1};
        for (int pass = 0; pass < 8; pass++) {
            for (int yi = 1; yi < res - 1; yi++) {
                for (int xi = 1; xi < res - 1; xi++) {
                    int idx = yi * res + xi;
                    // Only valued cells are updated. NaN neighbors are left out and the weight sum
                    // renormalizes, so a cell whose left column is empty averages only its center
                    // and right neighbors (weight 12 of 16).
                    if (Float.isNaN(grid[idx])) continue;
                    double sum = 0, wsum = 0;
                    int ki = 0;
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dx = -1; dx <= 1; dx++) {
                            float v = grid[(yi + dy) * res + (xi + dx)];
                            if (!Float.isNaN(v)) { sum += KW[ki] * v; wsum += KW[ki]; }
                            ki++;
                        }
                    if (wsum > 0) tmpG[idx] = (float) (sum / wsum);
                }
            }
            // Each pass reads only the previous pass's values, since results go to tmpG before
            // being copied back.
            System.arraycopy(tmpG, 0, grid, 0, total);
        }

        // === 4) render: paleta + sombreado de profundidad + alfa por borde ===
        int[][] colors = PAL.get(paletteKey);
        if (colors == null) colors = PAL.get("deep_blue");
        // Stops are converted to LCH once, not per pixel.
        double[][] palLch = new double[colors.length][];
        for (int i = 0; i < colors.length; i++)
            palLch[i] = rgbToLch(colors[i][0], colors[i][1], colors[i][2]);
        final double OP_BLEND = 0.8;
        // La pendiente de la superficie oscurece la luminancia.
        final double DENT = 0.3, SHADE_GAMMA = 0.6, SHADE_SCALE = 30.0, UNT_M = 0.01;
        // The floor avoids division by zero. With all values equal, t is 1 everywhere and every
        // cell takes the last stop.
        double vRange = Math.max(vmax - vmin, 0.001);

        float[] slope = new float[total];
        double slopeMax = 0;
        for (int i = 1; i < res - 1; i++)
            for (int j = 1; j < res - 1; j++) {
                int idx = i * res + j;
                if (Float.isNaN(grid[idx])) continue;
                // These are central differences. A NaN neighbor is replaced by the center value,
                // so that side adds 0 and only half the difference counts. UNT_M scales every
                // slope equally, so after dividing by slopeMax it only affects the flat-surface
                // test.
                double dx = (aOrElse(grid, idx + 1, grid[idx]) - aOrElse(grid, idx - 1, grid[idx])) * 0.5 * UNT_M;
                double dy = (aOrElse(grid, idx + res, grid[idx]) - aOrElse(grid, idx - res, grid[idx])) * 0.5 * UNT_M;
                double sl = Math.sqrt(dx * dx + dy * dy);
                slope[idx] = (float) sl;
                if (sl > slopeMax) slopeMax = sl;
            }
        // A flat surface gets no shading instead of dividing by zero.
        if (slopeMax < 1e-6) slopeMax = 1.0;

        int[] px = new int[total];
        int[] rgb = new int[3];
        for (int idx = 0; idx < total; idx++) {
            if (aCell[idx] == 0 || Float.isNaN(grid[idx])) continue; // transparente
            // The highest value maps to t=0, the first palette stop, and the lowest value maps to
            // the last stop.
            double t = 1.0 - ((grid[idx] - vmin) / vRange);
            double[] lch = sampleLch(palLch, t);
            // Cuanto más pendiente, menor luminancia.
            double valSh = Math.pow(slope[idx] / slopeMax, SHADE_GAMMA);
            // The steepest cell loses DENT*SHADE_SCALE = 9 lightness units. A cell at half the
            // maximum slope loses 9·0.5^0.6 ≈ 5.9, so L 70 becomes 64.1 and then 51.3 after the
            // blend.
            double lOut = lch[0] + 0 - valSh * DENT * SHADE_SCALE;
            // Luminancia al 80%.
            lOut = lOut * OP_BLEND;
            // Lab lightness is kept within 0..100 before converting back.
            lOut = lOut < 0 ? 0 : (lOut > 100 ? 100 : lOut);
            lchToRgb(lOut, lch[1], lch[2], rgb);
            // The color is packed as unpremultiplied ARGB, which is the form Bitmap.setPixels
            // takes.
            px[idx] = (aCell[idx] << 24) | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
        }

        Bitmap full = Bitmap.createBitmap(res, res, Bitmap.Config.ARGB_8888);
        full.setPixels(px, 0, res, 0, 0, res, res);

        // escalar a OUT con filtrado de bitmap
        Bitmap bmp;
        float upx;
        // Bilinear filtering smooths the upscaled edges. upx is the output pixels per grid cell,
        // which contours uses to scale its canvas.
        if (res < OUT) {
            bmp = Bitmap.createBitmap(OUT, OUT, Bitmap.Config.ARGB_8888);
            new Canvas(bmp).drawBitmap(full, null, new Rect(0, 0, OUT, OUT),
                new Paint(Paint.FILTER_BITMAP_FLAG));
            // full is released right away because only bmp is kept.
            full.recycle();
            upx = (float) OUT / res;
        } else {
            // When res is at least OUT, nothing is scaled, so the bitmap side equals res and can
            // exceed OUT.
            bmp = full; upx = 1f;
        }
        // Los contornos solo si se piden.
        if (drawContours && contourM > 0.01) contours(bmp, grid, aCell, res, contourM, vmin, vmax, upx);

        Result res2 = new Result();
        res2.bmp = bmp;
        // These are the padded bounds, so the bitmap's edges match the expanded box, not the raw
        // data extent.
        res2.south = xmin; res2.north = xmax; res2.west = ymin; res2.east = ymax;
        res2.minD = vmin; res2.maxD = vmax;
        return res2;
    }

    // ===== utils ===========================================================
    private static double dist2(double[] ax, double[] ay, int i, int j) {
        // Squared length avoids a square root and is compared against maxEdge2.
        double dx = ax[i] - ax[j], dy = ay[i] - ay[j];
        return dx * dx + dy * dy;
    }
    /**
     * Returns the fallback for NaN, so a missing neighbor gives a zero one-sided difference in the
     * slope.
     */
    private static double aOrElse(float[] g, int idx, double fb) {
        float v = g[idx];
        return Float.isNaN(v) ? fb : v;
    }

    // ===== contornos (marching squares) ====================================
    private static void contours(Bitmap bmp, float[] grid, int[] aCell,
            int res, double step, double vmin, double vmax, float upx) {
        Canvas cv = new Canvas(bmp);
        // After scaling, drawing uses grid-cell coordinates, and strokes, text and offsets are all
        // sized in cells.
        if (upx != 1f) cv.scale(upx, upx); // bitmap OUT, grilla res
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        // Extremos y uniones redondeados.
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        Paint pf = new Paint(Paint.ANTI_ALIAS_FLAG);
        // res/48 uses integer division. For example, res 512 gives 10 cells, which is 40 output
        // pixels at upx 4.
        pf.setTextSize((float) Math.max(9, res / 48)); // letra de poco peso (thin)
        pf.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        pf.setLetterSpacing(0.1f); // respiro entre letras
        java.util.List<float[]> labPts = new java.util.ArrayList<>();
        java.util.List<String> labTxt = new java.util.ArrayList<>();
        // This is the minimum distance in grid cells between label anchors, shared across all
        // levels. For example, res 2048 gives about 136.5.
        double labDist = Math.max(40, res / 15.0);
        // start is the first multiple of step at or above vmin: vmin 2.3 with step 1 gives 3. thr
        // is the tolerance for matching a major depth: with step 0.5 it is 0.25, so 5.0 is major
        // and 4.5 is not.
        double thr = Math.max(0.05, step * 0.5), start = Math.ceil(vmin / step) * step;
        double[] majors = {3, 5, 10, 15, 20};
        for (double level = start; level <= vmax; level += step) {
            boolean isMaj = false;
            // Absolute values make -5 match as major just like 5.
            for (double mm : majors) if (Math.abs(Math.abs(level) - mm) < thr) { isMaj = true; break; }
            java.util.List<float[]> segs = new java.util.ArrayList<>();
            for (int y = 0; y < res - 1; y++) {
                for (int x = 0; x < res - 1; x++) {
                    int i00 = y * res + x, i01 = i00 + 1, i10 = i00 + res, i11 = i10 + 1;
                    // Any corner with zero alpha skips the cell, so lines end where the overlay
                    // turns transparent.
                    if (aCell[i00] == 0 || aCell[i01] == 0 || aCell[i10] == 0 || aCell[i11] == 0) continue;
                    double z00 = grid[i00], z01 = grid[i01], z10 = grid[i10], z11 = grid[i11];
                    if (Double.isNaN(z00) || Double.isNaN(z01) || Double.isNaN(z10) || Double.isNaN(z11)) continue;
                    // Bits mark corners at or above the level: 1 is top-left, 2 is top-right, 4 is
                    // bottom-right and 8 is bottom-left. 0 and 15 mean the cell has no crossing.
                    int ci = (z00 >= level ? 1 : 0) | (z01 >= level ? 2 : 0) | (z11 >= level ? 4 : 0) | (z10 >= level ? 8 : 0);
                    if (ci == 0 || ci == 15) continue;
                    // Each crossing is linear along its edge. An edge is used only when its ends
                    // straddle the level, so its denominator is never zero. Unused edges may
                    // compute Infinity or NaN, which is never read.
                    float top = (float) (x + (level - z00) / (z01 - z00));
                    float rgt = (float) (y + (level - z01) / (z11 - z01));
                    float bot = (float) (x + (level - z10) / (z11 - z10));
                    float lef = (float) (y + (level - z00) / (z10 - z00));
                    // Complementary codes share a segment, for example 1 and 14 both join the left
                    // edge to the top edge. Segments are stored as {x1, y1, x2, y2} in cell units.
                    switch (ci) {
                        case 1: case 14: segs.add(new float[]{x, lef, top, y}); break;
                        case 2: case 13: segs.add(new float[]{top, y, x + 1, rgt}); break;
                        case 3: case 12: segs.add(new float[]{x, lef, x + 1, rgt}); break;
                        case 4: case 11: segs.add(new float[]{x + 1, rgt, bot, y + 1}); break;
                        case 6: case 9: segs.add(new float[]{top, y, bot, y + 1}); break;
                        case 7: case 8: segs.add(new float[]{x, lef, bot, y + 1}); break;
                        // Saddles 5 and 10 always split with the same fixed pairing, without
                        // testing the cell center.
                        case 5: segs.add(new float[]{x, lef, top, y}); segs.add(new float[]{x + 1, rgt, bot, y + 1}); break;
                        case 10: segs.add(new float[]{x, lef, bot, y + 1}); segs.add(new float[]{top, y, x + 1, rgt}); break;
                    }
                }
            }
            if (segs.isEmpty()) continue;
            // — encadenar segmentos en líneas por extremos comunes —
            java.util.HashMap<Long, java.util.ArrayList<Integer>> bk = new java.util.HashMap<>();
            for (int i = 0; i < segs.size(); i++) {
                float[] s = segs.get(i);
                put(bk, key(s[0], s[1]), i); put(bk, key(s[2], s[3]), i);
            }
            boolean[] used = new boolean[segs.size()];
            java.util.List<java.util.ArrayList<float[]>> chains = new java.util.ArrayList<>();
            for (int i = 0; i < segs.size(); i++) {
                if (used[i]) continue;
                used[i] = true; float[] s = segs.get(i);
                java.util.ArrayList<float[]> chain = new java.util.ArrayList<>();
                chain.add(new float[]{s[0], s[1]}); chain.add(new float[]{s[2], s[3]});
                // Pass 0 extends the chain from its tail and pass 1 from its head. Each step takes
                // the first unused segment touching that end, and a closed loop stops when it
                // returns to its start.
                for (int dir = 0; dir < 2; dir++) {
                    boolean grew = true;
                    while (grew) {
                        grew = false;
                        float[] tail = dir == 0 ? chain.get(chain.size() - 1) : chain.get(0);
                        long tk = key(tail[0], tail[1]);
                        java.util.ArrayList<Integer> cand = bk.get(tk);
                        // With no bucket, grew stays false and this direction ends.
                        if (cand == null) continue;
                        for (int c : cand) {
                            if (used[c]) continue;
                            float[] s2 = segs.get(c);
                            float[] np;
                            // The matched endpoint is already in the chain, so the segment's other
                            // endpoint is the one appended.
                            if (key(s2[0], s2[1]) == tk) np = new float[]{s2[2], s2[3]};
                            else if (key(s2[2], s2[3]) == tk) np = new float[]{s2[0], s2[1]};
                            else continue;
                            used[c] = true;
                            if (dir == 0) chain.add(np); else chain.add(0, np);
                            grew = true; break;
                        }
                    }
                }
                chains.add(chain);
            }
            // Each pass keeps both endpoints and replaces every segment with its 1/4 and 3/4
            // points, so a chain of n points becomes 2n. After two passes, 3 points become 12.
            for (int ci = 0; ci < chains.size(); ci++) { // suavizado (Chaikin ×2)
                java.util.ArrayList<float[]> ch = chains.get(ci);
                if (ch.size() < 3) continue;
                for (int it = 0; it < 2; it++) {
                    java.util.ArrayList<float[]> nw = new java.util.ArrayList<>(ch.size() * 2);
                    nw.add(ch.get(0));
                    for (int k = 0; k + 1 < ch.size(); k++) {
                        float[] pA = ch.get(k), pB = ch.get(k + 1);
                        nw.add(new float[]{pA[0] * .75f + pB[0] * .25f, pA[1] * .75f + pB[1] * .25f});
                        nw.add(new float[]{pA[0] * .25f + pB[0] * .75f, pA[1] * .25f + pB[1] * .75f});
                    }
                    nw.add(ch.get(ch.size() - 1));
                    ch = nw;
                }
                chains.set(ci, ch);
            }
            // Isobatas mayores más opacas y gruesas que las intermedias.
            p.setColor(isMaj ? 0xB4EBEBEB : 0x82EBEBEB);
            // Widths are in cells. At res 2048 a major line is max(0.6, 2.28) = 2.28. At res 512
            // it is 0.6 cells, or 2.4 output pixels.
            p.setStrokeWidth((float) Math.max(isMaj ? 0.6 : 0.35, res / (isMaj ? 900.0 : 1400.0)));
            // Only integer levels of 1 or more are labeled.
            boolean wholeM = Math.abs(level - Math.rint(level)) < 1e-6 && level >= 1.0;
            for (java.util.ArrayList<float[]> ch : chains) {
                if (ch.size() < 2) continue;
                Path path = new Path();
                path.moveTo(ch.get(0)[0], ch.get(0)[1]);
                for (int q = 1; q < ch.size(); q++) path.lineTo(ch.get(q)[0], ch.get(q)[1]);
                cv.drawPath(path, p);
                // Etiqueta solo en metros enteros, lejos de las ya colocadas.
                if (wholeM && ch.size() > 120) {
                    float[] mid = ch.get(ch.size() / 2);
                    boolean far = true;
                    for (float[] lp : labPts) {
                        float ddx = mid[0] - lp[0], ddy = mid[1] - lp[1];
                        // Anchors are compared with the labels of every level so far, so earlier
                        // levels claim space first.
                        if (ddx * ddx + ddy * ddy < labDist * labDist) { far = false; break; }
                    }
                    if (far) { labPts.add(mid);
                        // Levels under 10 print one decimal, for example 5.0m. Larger levels print
                        // none, for example 12m.
                        labTxt.add(String.format(java.util.Locale.US,
                            level < 10 ? "%.1fm" : "%.0fm", level)); }
                }
            }
        }
        // Etiquetas: contorno oscuro y relleno claro.
        Paint pfill = new Paint(pf);
        pfill.setStyle(Paint.Style.FILL); pfill.setColor(0xC8FAFAFA);
        pf.setStyle(Paint.Style.STROKE); pf.setColor(0xB4000000);
        pf.setStrokeWidth((float) Math.max(1.5, res / 360.0));
        pf.setStrokeJoin(Paint.Join.ROUND);
        // Labels are drawn after all lines so they sit on top. The dark stroke comes first and the
        // light fill second, which leaves a halo.
        for (int li = 0; li < labPts.size(); li++) {
            // The text is offset 4 cells right and 4 cells up from the chain's middle point.
            float lx = labPts.get(li)[0] + 4, ly = labPts.get(li)[1] - 4;
            cv.drawText(labTxt.get(li), lx, ly, pf);
            cv.drawText(labTxt.get(li), lx, ly, pfill);
        }
    }

    /**
     * Coordinates are rounded to 1/1000 of a cell. x goes in the high 32 bits and y in the low 32
     * bits, masked so a sign cannot spill into x.
     */
    private static long key(float x, float y) {
        long kx = Math.round(x * 1000.0), ky = Math.round(y * 1000.0);
        return (kx << 32) ^ (ky & 0xFFFFFFFFL);
    }

    /**
     * Each key maps to every segment that has an endpoint there, usually two.
     */
    private static void put(java.util.HashMap<Long, java.util.ArrayList<Integer>> bk, long k, int i) {
        java.util.ArrayList<Integer> l = bk.get(k);
        if (l == null) { l = new java.util.ArrayList<>(2); bk.put(k, l); }
        l.add(i);
    }

    // ===== Lab + interpolación LCH =========================================
    static double[] rgbToLch(int r, int g, int b) {
        // The path is sRGB, then linear light, then XYZ with the D65 white point, then CIE Lab. Y
        // needs no division because the white's Y is 1.
        double rl = lin(r / 255.0), gl = lin(g / 255.0), bl = lin(b / 255.0);
        double Y = 0.2126 * rl + 0.7152 * gl + 0.0722 * bl; // Yn = 1
        double L = 116 * f(Y) - 16;
        double a = 500 * (f((0.4124 * rl + 0.3576 * gl + 0.1805 * bl) / 0.95047) - f(Y));
        double bb = 200 * (f(Y) - f((0.0193 * rl + 0.1192 * gl + 0.9505 * bl) / 1.08883));
        // Hue is in radians within [0, 2π), and chroma is the length of the (a, b) vector.
        double h = Math.atan2(bb, a); if (h < 0) h += 2 * Math.PI;
        return new double[]{L, Math.sqrt(a * a + bb * bb), h};
    }
    /**
     * This is the sRGB decode curve: linear below 0.04045, and a 2.4 power above it.
     */
    private static double lin(double c) { return c > 0.04045 ? Math.pow((c + 0.055) / 1.055, 2.4) : c / 12.92; }
    /**
     * This is the Lab companding function: a cube root above 0.008856 and a linear segment below
     * it, so the two join continuously.
     */
    private static double f(double t) { return t > 0.008856 ? Math.cbrt(t) : 7.787 * t + 16.0 / 116.0; }
    /**
     * This inverts rgbToLch: polar to Lab, then XYZ, then linear RGB, then sRGB. Colors outside
     * the gamut are clipped per channel in gamma.
     */
    static void lchToRgb(double L, double c, double h, int[] o) {
        double a = c * Math.cos(h), bb = c * Math.sin(h);
        double fy = (L + 16) / 116, fx = fy + a / 500, fz = fy - bb / 200;
        double x = 0.95047 * finv(fx), y = finv(fy), z = 1.08883 * finv(fz);
        double rl = 3.2406 * x - 1.5372 * y - 0.4986 * z;
        double gl = -0.9689 * x + 1.8758 * y + 0.0415 * z;
        double bl = 0.0557 * x - 0.2040 * y + 1.0570 * z;
        o[0] = gamma(rl); o[1] = gamma(gl); o[2] = gamma(bl);
    }
    /**
     * Applies the sRGB encode curve, scales to 0..255 and clamps, so negative or over-range
     * channels become 0 or 255.
     */
    private static int gamma(double c) { // codificación sRGB a 0..255
        if (c > 0.0031308) c = 1.055 * Math.pow(c, 1.0 / 2.4) - 0.055; else c = 12.92 * c;
        c *= 255.0;
        return (int) Math.round(Math.max(0, Math.min(255, c)));
    }
    /**
     * t outside (0,1) returns an end stop. Otherwise pos picks a segment, for example t 0.75 over
     * 3 stops gives segment 1 at f 0.5. Hue moves along the shorter arc, so going from 350° to 10°
     * passes through 0°. The result can leave [0, 2π), which cos and sin still handle.
     */
    private static double[] sampleLch(double[][] lch, double t) {
        if (t <= 0) return lch[0]; if (t >= 1) return lch[lch.length - 1];
        double pos = t * (lch.length - 1);
        int i0 = (int) Math.floor(pos); double f = pos - i0;
        double[] a = lch[i0], bp = lch[i0 + 1];
        double dh = bp[2] - a[2];
        if (dh > Math.PI) dh -= 2 * Math.PI; else if (dh < -Math.PI) dh += 2 * Math.PI;
        return new double[]{a[0] + (bp[0] - a[0]) * f, a[1] + (bp[1] - a[1]) * f, a[2] + dh * f};
    }
    /**
     * This is the inverse of f: a cube above the threshold, and the linear branch undone below it.
     */
    private static double finv(double t) {
        double t3 = t * t * t; if (t3 > 0.008856) return t3; return (t - 16.0 / 116.0) / 7.787;
    }
}
