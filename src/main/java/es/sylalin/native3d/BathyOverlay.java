/*
 * Turns scattered depth samples into a square ARGB depth-map bitmap with optional labelled contour
 * lines. The render method does all the work in one pass: it averages the samples into a coarse
 * grid, triangulates the cell centres and interpolates them onto the pixel grid, extends and fades
 * the edges by a distance search, smooths the result, colours it through a palette converted to
 * LCH, and then hands the same depth grid and alpha mask to contours. The contours method traces
 * iso-lines with marching squares, joins and smooths them into polylines, and draws them and their
 * labels onto the finished bitmap.
 */
package es.sylalin.native3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Generador de mapas batimétricos en Java puro Android (Delaunay propio) a partir de una
 * nube de puntos de profundidad:
 *
 *   <ol>
 *     <li>agregación de nube en rejilla,</li>
 *     <li>interpolación lineal de triangulación de Delaunay,</li>
 *     <li>enmascarado por distancia con blend alfa en los bordes,</li>
 *     <li>suavizado 3×3,</li>
 *     <li>colorimetría perceptual (LCH) con sombreado por pendiente,</li>
 *     <li>curvas de nivel opcionales.</li>
 *   </ol>
 *
 * <p>Solo la parte de dibujado del bitmap usa Canvas + Path.
 */
final class BathyOverlay {

    /** Resultado del render: bitmap ARGB + bbox + rango de profundidad. */
    static final class Result {
        Bitmap bmp;
        /**
         * Padded bounds: south/north are the x limits and west/east the y limits, each widened by
         * 5 % of its span.
         */
        double south, north, west, east;
        /**
         * Raw depth range of the input values, without padding.
         */
        double minD, maxD;
    }

    /**
     * RGB stops per palette, sampled from first to last stop as the normalised depth goes from 0
     * to 1; a key found in KEYS but absent here, such as cmap_genesis, renders with deep_blue.
     */
    private static final HashMap<String, int[][]> PAL = new HashMap<>();
    static {
        PAL.put("deep_blue", new int[][]{
                {5,10,45},{10,30,95},{20,60,160},{45,110,210},{95,175,240},{175,225,255},{235,248,255}});
        PAL.put("viridis", new int[][]{
                {68,1,84},{72,40,120},{62,74,137},{49,104,142},{38,130,142},
                {31,158,137},{53,183,121},{109,205,89},{180,222,44},{253,231,37}});
        PAL.put("sepia_new", new int[][]{
                {55,35,20},{110,75,45},{170,125,80},{215,180,135},{245,225,190}});
        PAL.put("lapaz", new int[][]{
                {20,15,85},{25,65,140},{50,130,160},{95,170,140},
                {160,190,115},{220,205,140},{245,225,190}});
        PAL.put("gist_earth", new int[][]{
                {0,0,0},{20,40,100},{40,90,140},{70,140,130},{130,170,100},
                {180,175,90},{200,170,120},{230,210,180},{255,250,240}});
        PAL.put("aurora", new int[][]{
                {10,20,40},{20,80,120},{30,180,180},{80,230,150},{150,230,200},{200,120,230},{240,80,200}});
        PAL.put("cyberpunk", new int[][]{
                {10,0,30},{60,0,90},{150,0,120},{230,20,140},{255,80,80},{255,180,40},{255,240,100}});
        PAL.put("sakura", new int[][]{
                {60,20,60},{130,40,110},{200,80,150},{240,150,190},{250,200,220},{255,230,240}});
        PAL.put("northern_lights", new int[][]{
                {5,5,40},{15,40,90},{20,100,120},{30,180,140},{110,230,170},{180,240,220},{230,200,240}});
        PAL.put("tri_navy_teal_cream", new int[][]{
                {15,30,90},{40,150,160},{245,230,200}});
        PAL.put("tri_purple_pink_yellow", new int[][]{
                {70,20,120},{230,90,170},{250,230,120}});
        PAL.put("tri_wine_rose_cream", new int[][]{
                {90,20,40},{220,110,140},{250,235,220}});
    }

    /** Claves de los mapas de color. */
    static final String[] KEYS = {
            "cmap_genesis","cmap_reveal",
            "deep_blue","viridis","sepia_new","lapaz","gist_earth",
            "aurora","cyberpunk","sakura","northern_lights",
            "tri_navy_teal_cream","tri_purple_pink_yellow","tri_wine_rose_cream",
    };

    /** Tres colores del círculo de icono por mapa, en el orden de {@link #KEYS}. */
    static final int[][] CIRCLE = {
            {0xFF081E46,0xFF1E6EB4,0xFFE6DCAA}, // cmap_genesis
            {0xFF0A1941,0xFF3C82C8,0xFFE1AF78}, // cmap_reveal
            {0xFF001A4D,0xFF0066CC,0xFF66CCFF},
            {0xFF440154,0xFF21918C,0xFFFDE725},
            {0xFF2B1D0E,0xFFC19A6B,0xFFFFF4DC},
            {0xFF2A1D4D,0xFF5A8FA8,0xFFFFF8B0},
            {0xFF003366,0xFF5C8A3A,0xFFD9B88C},
            {0xFF003344,0xFF00FFAA,0xFFFF66FF},
            {0xFF0A0033,0xFFFF00AA,0xFF00FFFF},
            {0xFF4D0033,0xFFFF6699,0xFFFFE6F0},
            {0xFF001A33,0xFF00FFAA,0xFFAA66FF},
            {0xFF001A4D,0xFF008080,0xFFFFF5DC},
            {0xFF2A004D,0xFFFF66CC,0xFFFFEE66},
            {0xFF4D0019,0xFFCC6680,0xFFFFF5DC},
    };

    private BathyOverlay() {}

    /**
     * Renderiza el mapa batimétrico desde una nube de N puntos de profundidad.
     *
     * @param xs coordenada sur/norte por punto.
     * @param ys coordenada oeste/este por punto.
     * @param vals z profundidad [m].
     * @param N número de puntos.
     * @param targetSize lado del bitmap de salida.
     * @param contourInterval metros entre curvas; ≤ 0.01 → sin contornos.
     * @param mapName una de {@link #KEYS}; "deep_blue" si no existe.
     * @param donCont si se dibujan curvas de nivel.
     */
    static Result render(double[] xs, double[] ys, double[] vals, int N,
                         int targetSize, double contourInterval, String mapName, boolean donCont) {
        // Fewer than 10 samples or a side under 32 pixels yields null, as do the later
        // degenerate-extent and too-few-cells checks.
        if (N < 10 || targetSize < 32) return null;

        // ── bbox + padding ±5 % ─────────────────────────────────────────────────────
        double xMin = Double.POSITIVE_INFINITY, xMax = Double.NEGATIVE_INFINITY;
        double yMin = Double.POSITIVE_INFINITY, yMax = Double.NEGATIVE_INFINITY;
        double dMin = Double.POSITIVE_INFINITY, dMax = Double.NEGATIVE_INFINITY;
        // A single scan over all N samples gathers both coordinate bounds and the depth range.
        for (int i = 0; i < N; i++) {
            if (xs[i] < xMin) xMin = xs[i]; if (xs[i] > xMax) xMax = xs[i];
            if (ys[i] < yMin) yMin = ys[i]; if (ys[i] > yMax) yMax = ys[i];
            if (vals[i] < dMin) dMin = vals[i]; if (vals[i] > dMax) dMax = vals[i];
        }
        // The 1e-5 floor keeps a zero span from staying zero; for example an x span of 0.2 pads by
        // 0.01 on each side, giving 0.22.
        double padX = Math.max((xMax - xMin) * 0.05, 1e-5);
        double padY = Math.max((yMax - yMin) * 0.05, 1e-5);
        xMin -= padX; xMax += padX; yMin -= padY; yMax += padY;
        double ddx = xMax - xMin, ddy = yMax - yMin;
        // Reached only if padding could not open up a span, for instance with NaN coordinates.
        if (ddx < 1e-9 || ddy < 1e-9) return null;

        int size = targetSize;
        int pxN = size * size;
        // ── 1. agregación en rejilla (columnas = oeste/este, filas = norte→sur) ───
        int agN = Math.min(120, Math.max(60, size / 4));
        // agN is held between 60 and 120 cells per side: size 256 gives 64, size 1024 gives 120,
        // size 128 gives 60.
        double[] agSum = new double[agN * agN];
        int[] agCount = new int[agN * agN];
        for (int i = 0; i < N; i++) {
            // Columns come from y (west to east); rows come from x flipped, so the largest x lands
            // in row 0. Because of the padding the maximum maps inside the grid, and the bounds
            // check only drops values that fall outside it.
            int ix = (int) Math.floor((ys[i] - yMin) / ddy * agN);
            int iy = (int) Math.floor((1.0 - (xs[i] - xMin) / ddx) * agN);
            if (ix >= 0 && ix < agN && iy >= 0 && iy < agN) {
                int idx = iy * agN + ix;
                agSum[idx] += vals[i];
                agCount[idx]++;
            }
        }
        // Each non-empty cell becomes one node at its centre, holding the mean depth of its
        // samples.
        int nNodes = 0;
        for (int i = 0; i < agCount.length; i++) if (agCount[i] > 0) nNodes++;
        double[] nx = new double[nNodes], ny = new double[nNodes], nz = new double[nNodes];
        double[] pts = new double[nNodes * 2];
        int k = 0;
        for (int r = 0; r < agN; r++) for (int c = 0; c < agN; c++) {
            int idx = r * agN + c;
            if (agCount[idx] == 0) continue;
            // Node coordinates are normalised to 0..1, with nx as the column fraction and ny as
            // the row fraction, which matches the pixel layout used below.
            nx[k] = (c + 0.5) / agN;
            ny[k] = (r + 0.5) / agN;
            nz[k] = agSum[idx] / agCount[idx];
            pts[k*2] = nx[k]; pts[k*2 + 1] = ny[k]; k++;
        }
        // Triangulation needs at least three distinct nodes.
        if (nNodes < 3) return null;
        double gateMult = 0.4;
        // longitud máxima de arista en coordenadas normalizadas
        double maxDist = Math.max(3.0 / agN, Math.min(0.2, gateMult));
        double maxDistSq = maxDist * maxDist;

        // ── 2. Delaunay + interpolación lineal por triángulo ───────────────────────
        Delaunator del = new Delaunator(pts);
        // Read as consecutive index triples into nx, ny and nz.
        int[] tris = del.triangles;
        float[] gridZ = new float[pxN];
        Arrays.fill(gridZ, Float.NaN);
        byte[] filled = new byte[pxN];
        for (int t = 0; t + 2 < tris.length; t += 3) {
            int i0 = tris[t], i1 = tris[t+1], i2 = tris[t+2];
            // Triangles with any edge longer than maxDist are skipped, so wide empty areas between
            // separate sample clusters are not bridged.
            if (distSq(nx, ny, i0, i1) > maxDistSq) continue;
            if (distSq(nx, ny, i1, i2) > maxDistSq) continue;
            if (distSq(nx, ny, i2, i0) > maxDistSq) continue;
            double minX = Math.min(nx[i0], Math.min(nx[i1], nx[i2]));
            double maxX = Math.max(nx[i0], Math.max(nx[i1], nx[i2]));
            double minY = Math.min(ny[i0], Math.min(ny[i1], ny[i2]));
            double maxY = Math.max(ny[i0], Math.max(ny[i1], ny[i2]));
            // Pixel centres sit at (p + 0.5) / size, so a normalised coordinate g maps back to
            // pixel g * size - 0.5; the floor and ceil widen the box to cover every centre inside
            // the triangle.
            int x0 = Math.max(0, (int) Math.floor(minX * size - 0.5));
            int x1 = Math.min(size - 1, (int) Math.ceil(maxX * size - 0.5));
            int y0 = Math.max(0, (int) Math.floor(minY * size - 0.5));
            int y1 = Math.min(size - 1, (int) Math.ceil(maxY * size - 0.5));
            // Shared denominator of the barycentric weights; near-zero values mark collinear
            // nodes, which are skipped.
            double denom = (ny[i1] - ny[i2]) * (nx[i0] - nx[i2]) + (nx[i2] - nx[i1]) * (ny[i0] - ny[i2]);
            if (Math.abs(denom) < 1e-20) continue;
            for (int pY = y0; pY <= y1; pY++) for (int pX = x0; pX <= x1; pX++) {
                int idx = pY * size + pX;
                // The first triangle to claim a pixel keeps it, so pixels on shared edges are
                // written once.
                if (filled[idx] != 0) continue;
                double gx = (pX + 0.5) / size, gy = (pY + 0.5) / size;
                double w0 = ((ny[i1] - ny[i2]) * (gx - nx[i2]) + (nx[i2] - nx[i1]) * (gy - ny[i2])) / denom;
                double w1 = ((ny[i2] - ny[i0]) * (gx - nx[i2]) + (nx[i0] - nx[i2]) * (gy - ny[i2])) / denom;
                double w2 = 1.0 - w0 - w1;
                // The small negative tolerance admits pixels lying exactly on an edge.
                if (w0 < -1e-9 || w1 < -1e-9 || w2 < -1e-9) continue;
                float v = (float) (w0 * nz[i0] + w1 * nz[i1] + w2 * nz[i2]);
                gridZ[idx] = v;
                filled[idx] = 1;
            }
        }

        // ── 3. enmascarado por distancia (BFS 8-conectado desde píxeles con nube) ──
        int[] dist = new int[pxN];
        // Sentinel distance that exceeds any reachable distance, since the Chebyshev distance
        // within the bitmap is at most size - 1.
        Arrays.fill(dist, 1_048_576);
        int[] queue = new int[pxN];
        int qh = 0, qt = 0;
        for (int i = 0; i < pxN; i++) if (filled[i] != 0) { dist[i] = 0; queue[qt++] = i; }
        // Multi-source breadth-first search in Chebyshev steps. Each unfilled pixel receives its
        // distance to the nearest interpolated pixel and copies that pixel's depth. Because a
        // pixel is first reached at its smallest distance, it is enqueued at most once, so pxN
        // queue slots are enough.
        while (qh < qt) {
            int cur = queue[qh++];
            int curX = cur % size, curY = cur / size;
            int curD = dist[cur];
            for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dy == 0) continue;
                int nx2 = curX + dx, ny2 = curY + dy;
                if (nx2 < 0 || nx2 >= size || ny2 < 0 || ny2 >= size) continue;
                int idx = ny2 * size + nx2;
                if (dist[idx] > curD + 1) {
                    dist[idx] = curD + 1;
                    gridZ[idx] = gridZ[cur];
                    if (qt < pxN) queue[qt++] = idx;
                }
            }
        }
        // Fade width in pixels: size 128 gives 3, size 512 gives 8.
        int maxDistPx = Math.max(3, size / 64);
        int[] alpha = new int[pxN];
        for (int i = 0; i < pxN; i++) {
            // Pixels at or beyond maxDistPx from any kept triangle are reset to NaN with alpha 0,
            // and are skipped when colouring and contouring.
            if (Float.isNaN(gridZ[i])) continue;
            int d = dist[i];
            // Alpha falls linearly with distance; with maxDistPx 8, a pixel 2 steps out gets
            // round(0.75 * 255) = 191. If no pixel was interpolated, nothing is reached, every
            // depth stays NaN and the whole bitmap stays transparent.
            if (d == 0) alpha[i] = 255;
            else if (d >= maxDistPx) { alpha[i] = 0; gridZ[i] = Float.NaN; }
            else alpha[i] = (int) Math.round((1.0 - (double) d / maxDistPx) * 255.0);
        }

        // ── 4. suavizado 3×3, 8 pasadas ────────────────────────────────────────────
        float[] smoothed = gridZ.clone();
        // Binomial weights summing to 16; NaN neighbours are left out and the sum is renormalised
        // by wsum, so values next to the mask edge are not pulled toward NaN.
        int[] g = {1,2,1,2,4,2,1,2,1};
        for (int pass = 0; pass < 8; pass++) {
            // The outer ring of pixels is never smoothed and keeps its unsmoothed values.
            for (int row = 1; row < size - 1; row++) for (int col = 1; col < size - 1; col++) {
                int i = row * size + col;
                // NaN pixels stay NaN, so the transparency mask from the previous step is
                // preserved.
                if (Float.isNaN(gridZ[i])) continue;
                double acc = 0, wsum = 0; int gi = 0;
                for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++, gi++) {
                    float v = gridZ[(row + dy) * size + (col + dx)];
                    if (Float.isNaN(v)) continue;
                    acc += g[gi] * v; wsum += g[gi];
                }
                if (wsum > 0) smoothed[i] = (float) (acc / wsum);
            }
            // Copying back after each full pass means every pass reads only the previous pass's
            // values, never partly updated neighbours.
            System.arraycopy(smoothed, 0, gridZ, 0, pxN);
        }

        // ── 5. LCH stops + shading + render píxel ──────────────────────────────────
        int[][] rawStops = PAL.get(mapName);
        // Unknown names fall back to deep_blue, so rawStops is never null after this line.
        if (rawStops == null) rawStops = PAL.get("deep_blue");
        double[][] stopsLch = new double[rawStops.length][];
        for (int i = 0; i < rawStops.length; i++) {
            // Stops are converted to LCH once per render, not once per pixel.
            stopsLch[i] = rgbToLch(rawStops[i][0], rawStops[i][1], rawStops[i][2]);
        }
        // The floor avoids dividing by zero when every sample has the same depth.
        double dRange = Math.max(dMax - dMin, 0.001);
        float[] slope = new float[pxN];
        double maxSlope = 0;
        for (int row = 1; row < size - 1; row++) for (int col = 1; col < size - 1; col++) {
            int i = row * size + col;
            if (Float.isNaN(gridZ[i])) continue;
            // Central differences; a NaN neighbour is replaced by the centre value, which turns
            // the difference one-sided. The constant scaling that follows cancels out later,
            // because slopes are used only as a ratio to maxSlope.
            double dx = (valueOr(gridZ, i - 1, gridZ[i]) - valueOr(gridZ, i + 1, gridZ[i]));
            double dy = (valueOr(gridZ, i - size, gridZ[i]) - valueOr(gridZ, i + size, gridZ[i]));
            dx = dx * 0.5 * 0.01;
            dy = dy * 0.5 * 0.01;
            double m = Math.sqrt(dx * dx + dy * dy);
            slope[i] = (float) m;
            if (m > maxSlope) maxSlope = m;
        }
        // A completely flat grid would otherwise give 0 / 0 in the shading.
        if (maxSlope < 1e-6) maxSlope = 1.0;

        // Entries left at 0 stay fully transparent black.
        int[] argb = new int[pxN];
        final double shadeStr = 0.3;
        final double gamma = 0.6;
        final double bright = 0.8;
        int[] bgb = new int[3];
        for (int i = 0; i < pxN; i++) {
            if (alpha[i] == 0 || Float.isNaN(gridZ[i])) continue;
            // Inverted normalisation: the smallest depth value maps to t = 1 (last stop) and the
            // largest to t = 0 (first stop).
            double tNorm = 1.0 - (gridZ[i] - dMin) / dRange;
            double[] lch = sampleLch(stopsLch, tNorm);
            // The first term is zero, so shade is -(slope / maxSlope)^0.6 * 9. For example, a stop
            // with L = 50 on the steepest pixel gives (50 - 9) * 0.8 = 32.8, and on a flat pixel
            // 50 * 0.8 = 40.
            double shade = 0 * bright - Math.pow(slope[i] / maxSlope, gamma) * shadeStr * 30;
            double L = (lch[0] + shade) * bright; L = Math.max(0, Math.min(100, L));
            lchToRgb(L, lch[1], lch[2], bgb);
            int a = alpha[i];
            // Packs the fade alpha with the colour into one ARGB_8888 int.
            argb[i] = (a << 24) | (bgb[0] << 16) | (bgb[1] << 8) | bgb[2];
        }

        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bmp.setPixels(argb, 0, size, 0, 0, size, size);

        // ── 6. curvas opcionales ───────────────────────────────────────────────────
        if (donCont && contourInterval > 0.01) {
            // Contours are drawn after the pixels are written, so they lie on top of the colours.
            contours(bmp, gridZ, alpha, size, contourInterval, dMin, dMax);
        }

        Result r = new Result();
        r.bmp = bmp;
        // Returns the padded bounds, which match the bitmap's extent.
        r.south = xMin; r.north = xMax; r.west = yMin; r.east = yMax;
        r.minD = dMin; r.maxD = dMax;
        return r;
    }

    private static double distSq(double[] nx, double[] ny, int a, int b) {
        double dx = nx[a] - nx[b], dy = ny[a] - ny[b]; return dx*dx + dy*dy;
    }
    private static double valueOr(float[] grid, int idx, double fb) {
        float v = grid[idx]; return Float.isNaN(v) ? fb : (double) v;
    }

    /** Curvas de nivel marching-squares con encadenado y render en Path Android. */
    private static void contours(Bitmap bmp, float[] grid, int[] alpha, int size,
                                 double interval, double dMin, double dMax) {
        // Grid column and row indices are used directly as canvas coordinates, so contour geometry
        // is in bitmap pixels.
        Canvas canvas = new Canvas(bmp);
        Paint lineP = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineP.setStyle(Paint.Style.STROKE);
        lineP.setStrokeCap(Paint.Cap.ROUND);
        lineP.setStrokeJoin(Paint.Join.ROUND);
        Paint textP = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Integer division: size 512 gives 10, and anything under 480 uses 9.
        textP.setTextSize(Math.max(9, size / 48));
        textP.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textP.setLetterSpacing(0.1f);

        ArrayList<float[]> labelPos = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // Minimum spacing between label anchors, shared across all levels: 40 up to size 600, size
        // 1024 gives about 68.
        double minDistPx = Math.max(40.0, size / 15.0);

        // First level is the smallest multiple of interval that is not below dMin; for example
        // dMin 2.3 with interval 2 gives levels 4, 6, 8 and so on up to dMax.
        double lvStart = Math.ceil(dMin / interval) * interval;
        double lvEnd = dMax;
        double[] niceMaj = {3, 5, 10, 15, 20};
        for (double level = lvStart; level <= lvEnd; level += interval) {
            // A level is major when it lies within isTol of 3, 5, 10, 15 or 20 in absolute value;
            // with interval 1, isTol is 0.5, so levels 3, 5, 10, 15 and 20 are major.
            double isTol = Math.max(0.05, interval * 0.5);
            boolean isMaj = false;
            for (double m : niceMaj) if (Math.abs(Math.abs(level) - m) < isTol) { isMaj = true; break; }

            ArrayList<float[]> segs = new ArrayList<>();
            for (int row = 0; row < size - 1; row++) for (int col = 0; col < size - 1; col++) {
                int iTL = row * size + col,           iTR = iTL + 1;
                int iBL = iTL + size,                 iBR = iBL + 1;
                // Cells with any transparent or NaN corner are skipped, so lines never enter the
                // faded-out area.
                if (alpha[iTL] == 0 || alpha[iTR] == 0 || alpha[iBL] == 0 || alpha[iBR] == 0) continue;
                double vTL = grid[iTL], vTR = grid[iTR], vBR = grid[iBR], vBL = grid[iBL];
                if (Double.isNaN(vTL) || Double.isNaN(vTR) || Double.isNaN(vBR) || Double.isNaN(vBL)) continue;
                // Corner bits: TL 1, TR 2, BR 4, BL 8. For example vTL = 3 with the other three
                // corners at 1 and level 2 gives case 1, a segment from the left edge to the top
                // edge.
                int caseId = (vTL >= level ? 1 : 0) | (vTR >= level ? 2 : 0)
                           | (vBR >= level ? 4 : 0) | (vBL >= level ? 8 : 0);
                if (caseId == 0 || caseId == 15) continue;
                float ap0x = col, ap0y = row;
                float ap1y = row;
                float ap3x = col;
                // Linear crossing points on the top, right, bottom and left edges. Only those
                // named by the case are used, and they lie on edges whose corners straddle the
                // level, so their denominators are nonzero.
                float pT0x = (float) (ap0x + (level - vTL) / (vTR - vTL)), pT0y = row;
                float pT1x = col + 1, pT1y = (float) (ap1y + (level - vTR) / (vBR - vTR));
                float pT2x = (float) (ap3x + (level - vBL) / (vBR - vBL)), pT2y = row + 1;
                float pT3x = col, pT3y = (float) (ap0y + (level - vTL) / (vBL - vTL));
                switch (caseId) {
                    case 1: case 14: segs.add(new float[]{pT3x,pT3y,pT0x,pT0y}); break;
                    case 2: case 13: segs.add(new float[]{pT0x,pT0y,pT1x,pT1y}); break;
                    case 3: case 12: segs.add(new float[]{pT3x,pT3y,pT1x,pT1y}); break;
                    case 4: case 11: segs.add(new float[]{pT1x,pT1y,pT2x,pT2y}); break;
                    // The saddle cases 5 and 10 always take the same fixed pair of segments; the
                    // cell centre value is not consulted.
                    case 6: case 9:  segs.add(new float[]{pT0x,pT0y,pT2x,pT2y}); break;
                    case 7: case 8:  segs.add(new float[]{pT3x,pT3y,pT2x,pT2y}); break;
                    case 5:
                        segs.add(new float[]{pT3x,pT3y,pT0x,pT0y});
                        segs.add(new float[]{pT1x,pT1y,pT2x,pT2y}); break;
                    case 10:
                        segs.add(new float[]{pT3x,pT3y,pT2x,pT2y});
                        segs.add(new float[]{pT0x,pT0y,pT1x,pT1y}); break;
                }
            }
            if (segs.isEmpty()) continue;

            // ── encadenado en polilíneas ───────────────────────────────────────────
            HashMap<Long, ArrayList<Integer>> eMap = new HashMap<>();
            for (int si = 0; si < segs.size(); si++) {
                float[] s = segs.get(si);
                put(eMap, key(s[0], s[1]), si);
                put(eMap, key(s[2], s[3]), si);
            }
            boolean[] used = new boolean[segs.size()];
            ArrayList<ArrayList<float[]>> chains = new ArrayList<>();
            // Each unused segment seeds a chain, which grows first from its tail (dir 0) and then
            // from its head (dir 1) until no unused segment shares the tip.
            for (int si = 0; si < segs.size(); si++) {
                if (used[si]) continue; used[si] = true;
                float[] s = segs.get(si);
                ArrayList<float[]> chain = new ArrayList<>();
                chain.add(new float[]{s[0], s[1]}); chain.add(new float[]{s[2], s[3]});
                for (int dir = 0; dir < 2; dir++) {
                    float[] tip;
                    while (true) {
                        tip = dir == 0 ? chain.get(chain.size() - 1) : chain.get(0);
                        long pk = key(tip[0], tip[1]);
                        ArrayList<Integer> cand = eMap.get(pk);
                        if (cand == null) break; boolean found = false;
                        for (int c : cand) {
                            if (used[c]) continue;
                            float[] cs = segs.get(c);
                            // Picks the segment's far endpoint relative to the matched tip, or
                            // null if neither endpoint matches the key.
                            float[] other = key(cs[0], cs[1]) == pk ? new float[]{cs[2], cs[3]}
                                          : key(cs[2], cs[3]) == pk ? new float[]{cs[0], cs[1]} : null;
                            if (other == null) continue;
                            used[c] = true;
                            if (dir == 0) chain.add(other); else chain.add(0, other);
                            found = true; break;
                        }
                        if (!found) break;
                    }
                }
                chains.add(chain);
            }
            // suavizado Chaikin × 2
            for (int ci = 0; ci < chains.size(); ci++) {
                ArrayList<float[]> chain = chains.get(ci);
                // Each Chaikin pass keeps both ends and replaces every segment by its 1/4 and 3/4
                // points, so n points become 2n: 3 → 6 → 12.
                if (chain.size() < 3) continue;
                for (int pass = 0; pass < 2; pass++) {
                    ArrayList<float[]> sm = new ArrayList<>(chain.size() * 2);
                    sm.add(chain.get(0));
                    for (int i = 0; i + 1 < chain.size(); i++) {
                        float[] p0 = chain.get(i), p1 = chain.get(i + 1);
                        sm.add(new float[]{0.75f*p0[0] + 0.25f*p1[0], 0.75f*p0[1] + 0.25f*p1[1]});
                        sm.add(new float[]{0.25f*p0[0] + 0.75f*p1[0], 0.25f*p0[1] + 0.75f*p1[1]});
                    }
                    sm.add(chain.get(chain.size() - 1));
                    chain = sm;
                }
                chains.set(ci, chain);
            }

            int lineColorMaj = 0xB4EBEBEB;     // gris muy claro, alfa 71 %
            int lineColorMin = 0x82EBEBEB;     // gris muy claro, alfa 51 %
            lineP.setColor(isMaj ? lineColorMaj : lineColorMin);
            // Stroke widths in pixels: at size 512 a major line is 0.6 and a minor one about 0.37.
            double strokP = isMaj ? Math.max(0.6, size / 900.0) : Math.max(0.35, size / 1400.0);
            lineP.setStrokeWidth((float) strokP);
            // Only whole-metre levels of at least 1 can be labelled.
            boolean isInt = Math.abs(level - Math.rint(level)) < 1e-6 && level >= 1;

            for (ArrayList<float[]> chain : chains) {
                if (chain.size() < 2) continue;
                Path p = new Path();
                p.moveTo(chain.get(0)[0], chain.get(0)[1]);
                for (int i = 1; i < chain.size(); i++) p.lineTo(chain.get(i)[0], chain.get(i)[1]);
                canvas.drawPath(p, lineP);

                // After two passes a chain has four times its traced points, so this requires more
                // than 30 traced points; the anchor is the middle point, and it is rejected if it
                // lies within minDistPx of any existing label.
                if (isInt && chain.size() > 120) {
                    float[] mk = chain.get(chain.size() / 2);
                    boolean placed = false;
                    for (float[] pp : labelPos) {
                        float dx2 = mk[0] - pp[0], dy2 = mk[1] - pp[1];
                        if (dx2 * dx2 + dy2 * dy2 < minDistPx * minDistPx) { placed = true; break; }
                    }
                    if (!placed) {
                        labelPos.add(mk);
                        // Locale.US fixes the decimal point; level 4 prints as "4.0m" and level 12
                        // as "12m".
                        labels.add(String.format(Locale.US,
                                level < 10 ? "%.1fm" : "%.0fm", level));
                    }
                }
            }
        }

        // ── etiquetas con halo oscuro ──────────────────────────────────────────────
        Paint nbPaint = new Paint(textP); nbPaint.setStyle(Paint.Style.STROKE);
        // The dark stroke is drawn before the fill with the same text, producing a halo around the
        // light glyphs.
        nbPaint.setColor(0xB4000000); nbPaint.setStrokeWidth(
                (float) Math.max(1.5, size / 360.0));
        nbPaint.setStrokeJoin(Paint.Join.ROUND);
        Paint fillP = new Paint(textP); fillP.setStyle(Paint.Style.FILL);
        fillP.setColor(0xC8FAFAFA);     // casi blanco, alfa 78 %
        for (int i = 0; i < labelPos.size(); i++) {
            // Labels are offset 4 px right and up from the anchor point on the line.
            float tx = labelPos.get(i)[0] + 4, ty = labelPos.get(i)[1] - 4;
            canvas.drawText(labels.get(i), tx, ty, nbPaint);
            canvas.drawText(labels.get(i), tx, ty, fillP);
        }
    }

    // ── helpers de encadenado / LCH ───────────────────────────────────────────────
    private static long key(float x, float y) {
        // Quantises to 1/1000 pixel and packs x into the high 32 bits and y into the low bits; for
        // example (12.5, 3.25) gives xq 12500 and yq 3250.
        long xq = Math.round(x * 1000.0), yq = Math.round(y * 1000.0);
        return (xq << 32) ^ (yq & 0xFFFFFFFFL);
    }
    private static void put(HashMap<Long, ArrayList<Integer>> m, long k, int v) {
        // Multimap insert, creating the list on first use of the key.
        ArrayList<Integer> l = m.get(k); if (l == null) { l = new ArrayList<>(2); m.put(k, l); }
        l.add(v);
    }

    /**
     * sRGB to linear RGB, then XYZ with D65 white, then CIELAB, then polar form; hue is returned
     * in radians in [0, 2π).
     */
    static double[] rgbToLch(int r, int g, int b) {
        double rf = r / 255.0, gf = g / 255.0, bf = b / 255.0;
        rf = linearize(rf); gf = linearize(gf); bf = linearize(bf);
        double x = 0.4124 * rf + 0.3576 * gf + 0.1805 * bf;
        double y = 0.2126 * rf + 0.7152 * gf + 0.0722 * bf;
        double z = 0.0193 * rf + 0.1192 * gf + 0.9505 * bf;
        double L = 116 * labF(y) - 16;
        double a = 500 * (labF(x / 0.95047) - labF(y));
        double bb = 200 * (labF(y) - labF(z / 1.08883));
        double C = Math.sqrt(a * a + bb * bb);
        double H = Math.atan2(bb, a); if (H < 0) H += 2 * Math.PI;
        return new double[]{L, C, H};
    }
    private static double linearize(double c) {
        // Standard sRGB decoding curve, linear below the 0.04045 threshold.
        return c > 0.04045 ? Math.pow((c + 0.055) / 1.055, 2.4) : c / 12.92;
    }
    private static double labF(double t) {
        // CIELAB companding function, with its linear segment for small ratios.
        return t > 0.008856 ? Math.cbrt(t) : t * 7.787 + 16.0 / 116.0;
    }
    static void lchToRgb(double L, double C, double h, int[] out) {
        // Exact reverse of rgbToLch; out-of-gamut results are clamped per channel in toS.
        double a = C * Math.cos(h), b = C * Math.sin(h);
        double fy = (L + 16) / 116, fx = fy + a / 500, fz = fy - b / 200;
        double x = 0.95047 * finv(fx), y = finv(fy), z = 1.08883 * finv(fz);
        double r = 3.2406 * x - 1.5372 * y - 0.4986 * z;
        double g = -0.9689 * x + 1.8758 * y + 0.0415 * z;
        double bb = 0.0557 * x - 0.2040 * y + 1.0570 * z;
        out[0] = toS(r); out[1] = toS(g); out[2] = toS(bb);
    }
    private static int toS(double c) {
        // sRGB encoding, then scaling to 0..255 with rounding and clamping.
        double l = c > 0.0031308 ? 1.055 * Math.pow(c, 1 / 2.4) - 0.055 : 12.92 * c;
        return (int) Math.round(Math.max(0, Math.min(255, l * 255)));
    }
    private static double finv(double t) {
        double t3 = t * t * t;
        // Inverse of labF, switching to the linear segment below the same threshold.
        return t3 > 0.008856 ? t3 : (t - 16.0 / 116.0) / 7.787;
    }
    /** Muestrea el colormap LCH interpolando entre las dos paradas vecinas. */
    private static double[] sampleLch(double[][] stops, double t) {
        // Values outside 0..1 clamp to the end stops and return the shared stop array itself.
        if (t <= 0) return stops[0];
        if (t >= 1) return stops[stops.length - 1];
        // With 7 stops, t = 0.55 gives f = 3.3, so lo = 3 and frac = 0.3; because t < 1 here, lo +
        // 1 always stays in range.
        double f = t * (stops.length - 1);
        int lo = (int) Math.floor(f);
        double frac = f - lo;
        double[] a = stops[lo], b = stops[lo + 1];
        double dH = b[2] - a[2];
        // Interpolates hue along the shorter arc; the result can leave [0, 2π), which lchToRgb
        // accepts because it only takes cos and sin.
        if (dH > Math.PI) dH -= 2 * Math.PI;
        if (dH < -Math.PI) dH += 2 * Math.PI;
        return new double[]{
                a[0] + (b[0] - a[0]) * frac,
                a[1] + (b[1] - a[1]) * frac,
                a[2] + dH * frac,
        };
    }
}
