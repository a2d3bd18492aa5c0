/*
 * Turns sonar pings and a 0/1 skyline coverage grid into a seabed terrain result, then into a
 * decimated mesh for the renderer. preset and appLowGpuPreset choose the grid, mesh and texture
 * caps. build resamples the skyline into a mask at a derived cell size. It Gaussian-splats the
 * pings into sum/weight rasters (splat, splatRows), fills gaps by push-pull and fills masked cells
 * inside the hull by Delaunay interpolation. It then blends four blur levels per cell, replaces
 * isolated needles by a window median and derives the material fields through field. meshGrid
 * needs a Result from build, since it reads its mask, geo raster and sky. The static LUX flag and
 * the needles counter are shared by every build.
 */
package es.sylalin.native3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * HQ seabed terrain pipeline: grid-constrained Delaunay hole fill, adaptive
 * multi-level blur, sonar needle filter, material fields and a decimated
 * polygon mesh.
 */
public final class HQ {

    /** Lux mode: the low-GPU preset uses "lux" and the mud/coast hardness pass runs. */
    public static boolean LUX = true;

    /** Diagnostic: pixels filtered by the needle filter last build. */
    public static volatile int needles;

    /** Quality preset. */
    public static final class Preset {
        /** Delaunay hole fill on/off. */
        public boolean delaunay = true;
        /**
         * buildImpl compares q with "ultra" to pick a finer Delaunay averaging bin, so only the
         * strings set by preset matter here.
         */
        public String q;                  // "lux" / "mega" / "ultra" / "hd"
        /**
         * buildImpl derives the grid cell from featMax: the longer skyline extent divided by
         * featMax-1 gives the longer grid axis roughly featMax cells.
         */
        public int featMax, meshMax;      // grid & mesh decimation caps
        public int tex, shadow;           // texture / shadow caps (px)
        /**
         * Smallest of the four adaptive blur radii; the other three are fixed at 0.6, 1.6 and 4.0
         * m.
         */
        public double blurM;              // adaptive blur (m)
        /**
         * Weights of the detail field in the geometric and normal rasters; when both are zero the
         * detail field is never computed and geo/nrm end up sharing the base array.
         */
        public double detailGeo, detailNrm;
        public double sonar;
        /**
         * Keeps the cell from shrinking on small areas: a 20 m extent with featMax 2560 would give
         * under 1 cm, so a 0.02 m floor wins and the grid has about 1001 cells per axis.
         */
        public double minCell;            // cell size floor (m)
        public boolean micro, targets;

        /**
         * Field-by-field copy, so changing a copy's caps leaves the source preset untouched.
         */
        public Preset copy() {
            Preset p = new Preset();
            p.q = q; p.featMax = featMax; p.meshMax = meshMax;
            p.tex = tex; p.shadow = shadow;
            p.blurM = blurM; p.detailGeo = detailGeo; p.detailNrm = detailNrm;
            p.sonar = sonar; p.minCell = minCell;
            p.micro = micro; p.targets = targets; p.delaunay = delaunay;
            return p;
        }
    }

    /** Raw skyline input (read-only, never modified). */
    public static final class Sky {
        public double originLat, originLon;
        public double mPerDegLat, mPerDegLon;
        public int gridW, gridH; public double cell, step;
        /**
         * Indexed sx + sy*gridW; any nonzero byte counts as captured when the mask is resampled.
         */
        public byte[] mark;               // gridW*gridH 0/1 skyline
        public double minD, maxD;         // depth range
    }

    /** Complete terrain result (analytic heightfield + rasters + mesh origin). */
    public static final class Result {
        /**
         * W, H are the grid size; extX = (W-1)*c and extY = (H-1)*c span the first to the last
         * cell centre.
         */
        public int W, H;
        public double c;                  // grid cell (m)
        public double extX, extY;         // analytic area/texture extent (m)
        /**
         * Row-major x + y*W, 1 where the nearest skyline sample is marked.
         */
        public byte[] mask;          // captured cells
        /**
         * Blended adaptive-blur depth after the needle filter.
         */
        public float[] base;         // base z (fallback/Delaunay)
        /**
         * Same array object as base when the detail terms change no bit.
         */
        public float[] geo;          // geometric z (mesh vertices)
        public float[] nrm;          // normal z (texture)
        /**
         * conf is the splat weight divided by 0.6 and clamped to 0..1; ao is base blurred over 1.5
         * m.
         */
        public float[] ao, hard, rough, weed, rock, conf;
        public byte[] shade;              // never set by build (null)
        /**
         * Range of geo over masked cells, or the sky range when that range is empty, flat or NaN.
         */
        public double minD, maxD;         // depth range
        public Sky sky;
    }

    /** Decimated polygon mesh (grid 0..texExtX/Y). */
    public static final class Mesh {
        public int gridW, gridH; public double cellSize;
        /**
         * Per vertex: edgeV is the blurred mask coverage, mark is 2 and fadeAlpha 1 where coverage
         * is at least 0.5, else 0.
         */
        public float[] height, fadeAlpha, edgeV; public byte[] mark;
        public double originLat, originLon, mPerDegLat, mPerDegLon;
        /**
         * levelCount is floor((maxDepth-minDepth)/levelStep)+1, never below 1.
         */
        public double minDepth, maxDepth, levelStep; public int levelCount;
        public double texExtX, texExtY;     // full-res texture extent (= tex coords)
    }

    // =====================================================================
    //  Presets
    // =====================================================================

    public static Preset preset(String quality, boolean mobile, int texCap) {
        // A non-positive texture cap falls back to 4096.
        int tc = texCap > 0 ? texCap : 4096;
        Preset p = new Preset();
        // "mega" and "lux" get identical caps; only the stored q string differs.
        if ("mega".equals(quality) || "lux".equals(quality)) {
            p.q = quality;
            p.featMax = mobile ? 1280 : 2560;
            p.meshMax = mobile ? 800 : 1700;
            p.tex = Math.min(mobile ? 2048 : 4096, tc);
            p.shadow = mobile ? 2048 : 4096;
            p.blurM = 0.25; p.detailGeo = 0; p.detailNrm = 0;
            p.sonar = 0.9; p.micro = true;
            p.minCell = 0.02; p.targets = true;
        } else if ("ultra".equals(quality)) {
            p.q = quality;
            p.featMax = mobile ? 1280 : 2048;
            p.meshMax = mobile ? 800 : 1400;
            p.tex = Math.min(mobile ? 2048 : 4096, tc);
            p.shadow = mobile ? 2048 : 4096;
            p.blurM = 0.25; p.detailGeo = 0; p.detailNrm = 0;
            p.sonar = 0.85; p.micro = true; p.minCell = 0.025; p.targets = false;
        } else {
            p.q = "hd";
            p.featMax = mobile ? 768 : 1024;
            p.meshMax = mobile ? 520 : 760;
            p.tex = Math.min(mobile ? 1024 : 2048, tc);
            // Mobile hd drops the shadow map entirely (0).
            p.shadow = mobile ? 0 : 2048;
            p.blurM = 0.3; p.detailGeo = 0; p.detailNrm = 0;
            p.sonar = 0.45; p.micro = false; p.minCell = 0.04; p.targets = false;
        }
        return p;
    }

    /**
     * Low-GPU preset for the in-app renderer: the mobile caps of the default
     * quality, without shadow map and with the mesh capped at 800.
     */
    public static Preset appLowGpuPreset(int texCap) {
        // Mobile caps of lux/mega give meshMax 800 already, so the min only guards against higher
        // values.
        Preset p = preset(LUX ? "lux" : "mega", true, texCap);
        p.shadow = 0;
        p.meshMax = Math.min(p.meshMax, 800);
        return p;
    }

    private HQ() {}

    // =====================================================================
    //  Pipeline
    // =====================================================================

    /** Full pipeline (blocking). */
    public static Result build(Pings pings, Sky sky, Preset p) {
        return build(pings, sky, p, null);
    }

    /** Full pipeline with optional progress callback. */
    public static Result build(Pings pings, Sky sky, Preset p, Progress pr) {
        // Each call runs on a fresh instance; the only state outliving a build is the static
        // needles count.
        return new HQ().buildImpl(pings, sky, p, pr);
    }

    /** Progress callback (0..1). */
    public interface Progress { void at(double frac); }

    private Result buildImpl(Pings pings, Sky sky, Preset p, Progress pr) {
        // cell = max(longer extent / (featMax-1), minCell); e.g. 100 m over featMax 2560 gives
        // about 0.039 m, above a 0.02 m floor.
        final double cell = Math.max(Math.max((sky.gridW - 1) * sky.cell,
                (sky.gridH - 1) * sky.cell) / (p.featMax - 1), p.minCell);
        final int W = (int) Math.floor((sky.gridW - 1) * sky.cell / cell) + 1;
        final int H = (int) Math.floor((sky.gridH - 1) * sky.cell / cell) + 1;
        final int N = W * H;

        final byte[] mask = new byte[N];
        for (int y = 0; y < H; y++) {
            // Nearest skyline row for this grid row, clamped to the last row so rounding cannot
            // step past the skyline grid.
            int sy = (int) Math.min(sky.gridH - 1, HqMath.round(y * cell / sky.cell));
            for (int x = 0; x < W; x++) {
                int sx = (int) Math.min(sky.gridW - 1, HqMath.round(x * cell / sky.cell));
                mask[y * W + x] = (byte) (sky.mark[sx + sy * sky.gridW] != 0 ? 1 : 0);
            }
        }
        if (pr != null) pr.at(0.1);

        final float[] depths = pings.D;
        // Per-ping splat sigma: 10 m depth gives 0.7 m, while shallow pings never shrink below 1.2
        // cells so the kernel still spans neighbours.
        final Sigma sigma = new Sigma() {
            @Override public double of(int i) {
                // 7% of depth, never below 1.2 cells
                return Math.max(cell * 1.2, depths[i] * 0.07);
            }
        };

        // Every 7th valid depth, scaled to a splat sigma: its median sets the field stride.
        final double[] sortedD = new double[(pings.n + 6) / 7];
        int nv = 0;
        for (int i = 0; i < pings.n; i += 7) {
            if (Float.isNaN(depths[i])) continue;
            sortedD[nv++] = depths[i] * 0.07;
        }
        Arrays.sort(sortedD, 0, nv);
        // Median of the sampled sigmas, or 0.3 m when every sampled depth is NaN.
        double medD = nv > 0 ? sortedD[nv >> 1] : 0.3;
        // Coarse stride for material fields: medD 0.7 m and cell 0.1 m give floor(4.67)=4; any
        // result is clamped to 1..8.
        int splatRN = Math.max(1, Math.min(8, (int) Math.floor(medD / cell / 1.5)));
        // Stride for the fixed 0.6 m noise kernel: cell 0.2 m gives floor(2)=2, cell 0.05 m gives
        // 8.
        int fixStride = Math.max(1, Math.min(8, (int) Math.floor(0.6 / cell / 1.5)));

        // Push-pull fill of the splatted depths (fallback outside the Delaunay hull).
        float[] sum = new float[N], wsum = new float[N];
        // Single sigma for every ping here, at least 0.18 m; sum and wsum keep the raw splat sums,
        // and wsum is later reused as the coverage weight.
        double cap = Math.max(cell * 1.2, 0.18);
        splat(pings, W, H, cell, depths, new Sigma() {
            @Override public double of(int i) { return cap; }
        }, sum, wsum);
        // Fallback depth for every cell, including those outside any triangle.
        float[] fillD = pushPull(sum, wsum, W, H);
        // Local depth std: sqrt(E[d²] - E[d]²) where the coverage weight exceeds 0.05.
        float[] resid = new float[N];
        {
            // Squared depths; NaN depths stay NaN and are skipped by splatRows, so both moments
            // use the same pings.
            float[] d2 = new float[pings.n];
            for (int i = 0; i < pings.n; i++) d2[i] = (float) (depths[i] * (double) depths[i]);
            Sigma fixSig = new Sigma() { @Override public double of(int i) { return 0.6; } };
            // Only this call asks for the weight raster, which gates the std; the tiny soft
            // divisor makes both values plain weighted means.
            float[][] m2 = field(pings, W, H, cell, d2, fixSig, fixStride, false, 1e-6, true, 0);
            float[] m1 = field(pings, W, H, cell, depths, fixSig, fixStride, false, 1e-6, false, 0)[0];
            for (int i = 0; i < N; i++) {
                float m = 0;
                // Below 0.05 weight the moments are too thin and the noise is left at 0.
                if (m2[1][i] > 0.05) {
                    double v = m2[0][i] - (double) m1[i] * m1[i];
                    // Rounding can make E[d²]-E[d]² slightly negative, so it is clamped before the
                    // root.
                    m = (float) Math.sqrt(Math.max(0, v));
                }
                resid[i] = m;
            }
        }
        if (pr != null) pr.at(0.18);

        // Linear Delaunay interpolation of cell-averaged pings in grid
        // coordinates; masked cells outside the hull fall back to push-pull.
        float[] filledVal = HqMath.nanArray(N);
        if (p.delaunay) {
            // Averaging bin size: 0.12 m for ultra, 0.22 m otherwise, never finer than the grid
            // cell.
            double AVG = Math.max(cell, "ultra".equals(p.q) ? 0.12 : 0.22);
            LinkedHashMap<Long, double[]> cm = new LinkedHashMap<>();
            for (int i = 0; i < pings.n; i++) {
                if (Float.isNaN(depths[i])) continue;
                // Key combines the row bin (scaled by 1e6) and the column bin of the ping.
                long key = (long) (Math.floor(pings.Y[i] / AVG) * 1e6 + Math.floor(pings.X[i] / AVG));
                double[] c = cm.get(key);
                // Accumulates X, Y, depth sums and a count per bin; the LinkedHashMap keeps
                // first-seen order so point indices are stable between runs.
                if (c != null) { c[0] += pings.X[i]; c[1] += pings.Y[i]; c[2] += depths[i]; c[3]++; }
                else cm.put(key, new double[]{pings.X[i], pings.Y[i], depths[i], 1});
            }
            int m = cm.size();
            // With fewer than three bins no triangle exists and every cell uses the push-pull
            // fill.
            if (m >= 3) {
                double[] dpx = new double[m], dpy = new double[m], dd = new double[m];
                int t = 0;
                for (double[] c : cm.values()) {
                    // Bin centroids are converted to grid units so triangle vertices share
                    // coordinates with the cell indices gx, gy.
                    dpx[t] = (c[0] / c[3]) / cell; dpy[t] = (c[1] / c[3]) / cell;
                    dd[t] = c[2] / c[3]; t++;
                }
                double[] coords = new double[m * 2];
                for (int i = 0; i < m; i++) { coords[i * 2] = dpx[i]; coords[i * 2 + 1] = dpy[i]; }
                int[] tri;
                // A failed triangulation leaves no triangles, so the whole grid falls back to
                // push-pull instead of aborting the build.
                try { tri = new Delaunator(coords).triangles; } catch (RuntimeException e) { tri = new int[0]; }
                for (int t3 = 0; t3 < tri.length; t3 += 3) {
                    int ai = tri[t3], bi = tri[t3 + 1], ci = tri[t3 + 2];
                    double ax = dpx[ai], ay = dpy[ai], bx = dpx[bi], by = dpy[bi], ccx = dpx[ci], ccy = dpy[ci];
                    double D = area2(ax, ay, bx, by, ccx, ccy);
                    // Degenerate (collinear) triangles would divide by a near-zero area and are
                    // skipped.
                    if (Math.abs(D) < 1e-9) continue;
                    int x0 = (int) Math.max(0, Math.floor(Math.min(ax, Math.min(bx, ccx))));
                    int x1 = (int) Math.min(W - 1, Math.ceil(Math.max(ax, Math.max(bx, ccx))));
                    int y0 = (int) Math.max(0, Math.floor(Math.min(ay, Math.min(by, ccy))));
                    int y1 = (int) Math.min(H - 1, Math.ceil(Math.max(ay, Math.max(by, ccy))));
                    for (int gy = y0; gy <= y1; gy++) {
                        for (int gx = x0; gx <= x1; gx++) {
                            // Unmasked cells are not interpolated; they stay NaN until the
                            // push-pull fallback below.
                            if (mask[gx + gy * W] == 0) continue;
                            // Barycentric weights as signed-area ratios: w1 is the sub-triangle
                            // opposite a over the whole triangle, and the weights sum to 1.
                            double w1 = area2(bx, by, ccx, ccy, gx, gy) / D;
                            double w2 = area2(ccx, ccy, ax, ay, gx, gy) / D;
                            double w3 = 1 - w1 - w2;
                            // The small negative tolerance keeps cells lying on an edge; a cell on
                            // a shared edge is written twice, and linear interpolation agrees
                            // there.
                            if (w1 < -1e-6 || w2 < -1e-6 || w3 < -1e-6) continue;
                            filledVal[gx + gy * W] = (float) (w1 * dd[ai] + w2 * dd[bi] + w3 * dd[ci]);
                        }
                    }
                }
            }
        }
        // After this no cell keeps a NaN from the Delaunay pass.
        for (int i = 0; i < N; i++) if (Float.isNaN(filledVal[i])) filledVal[i] = fillD[i];
        if (pr != null) pr.at(0.26);

        // confidence = weight of cell
        final float[] cellW = wsum;
        float[] conf = new float[N];

        // adaptive blur: distance to measurements and local noise pick the level
        float[] edgeD = distField(cellW, W, H, cell, 0.3);
        float[] resmap = new float[N], resW = new float[N];
        for (int i = 0; i < N; i++) if (cellW[i] > 0.3) {
            // Noise std mapped to 0..1: 0.10 m gives 0, 0.40 m gives 1.
            resmap[i] = (float) HqMath.clamp01((resid[i] - 0.10) / 0.3);
            resW[i] = 1;
        }
        // Spreads the noise score into poorly covered cells so every cell gets a value.
        float[] resS = pushPull(resmap, resW, W, H);
        double[] LEV = {p.blurM, 0.6, 1.6, 4.0};
        byte[] aLev = new byte[N]; float[] aFr = new float[N];
        for (int i = 0; i < N; i++) {
            // Requested blur radius: the larger of 0.45×distance and 2.2×noise, clamped to [blurM,
            // 4.0]; e.g. distance 2 m and noise 0.2 give max(0.9, 0.44) = 0.9 m.
            double s = Math.min(LEV[3], Math.max(LEV[0], Math.max(edgeD[i] * 0.45, resS[i] * 2.2)));
            // Level stops at 2 so lv+1 indexes LEV[3]; 0.9 m gives lv 1 and fraction (0.9-0.6)/1.0
            // = 0.3.
            int lv = 0; while (lv < 2 && s > LEV[lv + 1]) lv++;
            aLev[i] = (byte) lv;
            aFr[i] = (float) HqMath.clamp01((s - LEV[lv]) / (LEV[lv + 1] - LEV[lv]));
        }
        float[] blended = new float[N];
        // Each cell mixes two neighbouring levels with weights 1-fr and fr, so all four full-grid
        // blurs are computed.
        for (int l = 0; l < 4; l++) {
            float[] bl = blur(filledVal, W, H, LEV[l] / cell);
            for (int i = 0; i < N; i++) {
                if (aLev[i] == l) blended[i] += bl[i] * (1.0 - aFr[i]);
                else if (aLev[i] + 1 == l) blended[i] += (double) bl[i] * aFr[i];
            }
        }

        // Needle filter: where the blend departs from its blur, replace the
        // pixel by the window median when the surrounding window is flat.
        int nR = Math.max(2, HqMath.iround(0.4 / cell));
        int SIDE = Math.max(1, HqMath.iround(nR / 3.0));
        // Detection reads this snapshot while fixes go to blended, so a replaced pixel never feeds
        // a later pixel's window.
        float[] filt = blended.clone();
        float[] blurS = blur(filt, W, H, nR / 2.0);
        int nNeedles = 0;
        // off counts samples per axis, so win can hold the full square window.
        int off = 0; for (int s = -nR; s <= nR; s += SIDE) off++;
        float[] win = new float[off * off];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int idx = x + y * W;
                if (mask[idx] == 0) continue;
                // Pixels within max(0.1, 2.5% of the local blur) of that blur are not candidates.
                if (Math.abs((double) filt[idx] - blurS[idx]) < Math.max(0.1, blurS[idx] * 0.025)) continue;
                int nk = 0;
                for (int dy = -nR; dy <= nR; dy += SIDE) {
                    int ny = y + dy; if (ny < 0 || ny >= H) continue;
                    for (int dx = -nR; dx <= nR; dx += SIDE) {
                        int nx = x + dx; if (nx < 0 || nx >= W) continue;
                        // The centre is excluded so the median describes only its neighbours.
                        if (dx == 0 && dy == 0) continue;
                        int ni = nx + ny * W;
                        if (mask[ni] != 0) win[nk++] = filt[ni];
                    }
                }
                // Fewer than 8 masked neighbours (e.g. at the mask border) gives too little
                // evidence to replace.
                if (nk < 8) continue;
                Arrays.sort(win, 0, nk);
                double med = win[nk >> 1];
                double p10 = win[(int) Math.floor(nk * 0.1)], p90 = win[(int) Math.floor(nk * 0.9)];
                // Replace only an outlier in a flat window: with median 10 m the pixel must differ
                // by more than 0.6 m while p90-p10 stays under 0.8 m.
                if (Math.abs(filt[idx] - med) > Math.max(0.25, med * 0.06) && (p90 - p10) < Math.max(0.3, med * 0.08)) {
                    blended[idx] = (float) med; nNeedles++;
                }
            }
        }
        // Static and overwritten on each build, so concurrent builds see only the last count.
        needles = nNeedles;
        // confidence (0..1) from the splat weight
        for (int i = 0; i < N; i++) conf[i] = (float) HqMath.clamp01(cellW[i] / 0.6);
        if (pr != null) pr.at(0.3);

        // Material fields: detail, hardness, roughness, weed and rock.
        float[] detailField = (p.detailGeo != 0 || p.detailNrm != 0)
                ? field(pings, W, H, cell, pings.resid, sigma, Math.max(1, Math.min(splatRN, 3)),
                false, 0.35, false, 0)[0] : new float[N];
        if (pr != null) pr.at(0.45);
        // Hardness and roughness use push-pull to fill empty areas and a 1.5 m blur.
        float[] hard = field(pings, W, H, cell, pings.hard, sigma, splatRN, true, 0, false, 1.5)[0];
        float[] rough = field(pings, W, H, cell, pings.rough, sigma, splatRN, true, 0, false, 1.5)[0];
        // Muddy areas (hardness < 0.3) cap the hardness; hard and rough
        // areas raise hardness and roughness.
        if (LUX) {
            float[] muddy = new float[pings.n];
            for (int i = 0; i < pings.n; i++)
                muddy[i] = Float.isNaN(pings.hard[i]) ? Float.NaN : pings.hard[i] < 0.30 ? 1 : 0;
            float[] mudF = field(pings, W, H, cell, muddy, sigma, splatRN, true, 0, false, 1.5)[0];
            float[] coastF = new float[pings.n];
            for (int i = 0; i < pings.n; i++) {
                double hh = pings.hard[i], rr = pings.rough[i];
                // Coast indicator needs hardness at least 0.30 and the ramp product at least 0.25;
                // e.g. hardness 0.6 and roughness 0.5 give 0.5×0.571 ≈ 0.29, so 1.
                coastF[i] = !Double.isNaN(hh) && !Double.isNaN(rr)
                        ? hh >= 0.30 && HqMath.clamp01((hh - 0.45) / 0.3) * HqMath.clamp01((rr - 0.3) / 0.35) >= 0.25 ? 1 : 0
                        : Float.NaN;
            }
            float[] coastFieldF = field(pings, W, H, cell, coastF, sigma, splatRN, true, 0, false, 1.5)[0];
            for (int i = 0; i < N; i++) {
                float mud = mudF[i];
                // Mud above 0.5 caps hardness, from 0.30 down to 0.15 at full mud; mud 0.75 caps
                // it at 0.225.
                if (mud > 0.5) hard[i] = (float) Math.min(hard[i], 0.30 - Math.min(1, (mud - 0.5) / 0.5) * 0.15);
            }
            for (int i = 0; i < N; i++) {
                float cv = coastFieldF[i];
                if (cv > 0.5) {
                    // Coast above 0.5 raises floors; coast 0.75 gives k=0.05, so hardness at least
                    // 0.65 and roughness at least 0.70. This runs after the mud cap and wins where
                    // both apply.
                    double k = Math.min(1, (cv - 0.5) / 0.5) * 0.10;
                    hard[i] = (float) Math.max(hard[i], 0.60 + k);
                    rough[i] = (float) Math.max(rough[i], 0.65 + k);
                }
            }
        }
        if (pr != null) pr.at(0.6);
        float[] wB = new float[pings.n], rkB = new float[pings.n];
        for (int i = 0; i < pings.n; i++) {
            // Object height scaled so 0.35 becomes 1; objS above 0 and below 0.72 counts as weed,
            // 0.72 or more as rock, and anything else as neither.
            double hh = HqMath.clamp01(pings.objH[i] / 0.35);
            wB[i] = (float) (pings.objS[i] > 0 && pings.objS[i] < 0.72 ? hh : 0);
            rkB[i] = (float) (pings.objS[i] >= 0.72 ? hh : 0);
        }
        float[] weed0 = field(pings, W, H, cell, wB, sigma, splatRN, true, 0, false, 1.5)[0];
        for (int i = 0; i < N; i++) weed0[i] = (float) HqMath.clamp01(weed0[i] * 1.6);
        // Rock is not push-pulled: dividing by at least 0.5 makes sparse areas fade toward 0
        // instead of spreading rock, with only a 0.8 m blur.
        float[] rock0 = field(pings, W, H, cell, rkB, sigma, splatRN, false, 0.5, false, 0.8)[0];
        for (int i = 0; i < N; i++) rock0[i] = (float) HqMath.clamp01(rock0[i] * 1.6);
        if (pr != null) pr.at(0.75);

        float[] geo = new float[N], nrm = new float[N];
        for (int i = 0; i < N; i++) {
            // Rock lowers the detail term by 0.12 per unit, but only through the detail weights.
            double relief = rock0[i] * 0.12;
            geo[i] = (float) (blended[i] + p.detailGeo * (detailField[i] - relief));
            nrm[i] = (float) (blended[i] + (detailField[i] - relief) * p.detailNrm);
        }
        // Exact bit comparison; a NaN or infinite detail value times a zero weight still yields
        // NaN, so sharing happens only when nothing changed.
        if (sameBits(geo, blended)) geo = blended; // no detail → share the base array
        if (sameBits(nrm, blended)) nrm = blended;
        float[] ao = blur(blended, W, H, 1.5 / cell);
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < N; i++) if (mask[i] != 0) { if (geo[i] < lo) lo = geo[i]; if (geo[i] > hi) hi = geo[i]; }
        // !(hi > lo) also catches no masked cells (infinite bounds), a flat surface and NaN.
        if (!(hi > lo)) { lo = sky.minD; hi = sky.maxD; } // no usable masked range → sky range
        if (pr != null) pr.at(0.85);

        Result r = new Result();
        r.W = W; r.H = H; r.c = cell;
        r.extX = (W - 1) * cell; r.extY = (H - 1) * cell;
        r.mask = mask; r.base = blended; r.geo = geo; r.nrm = nrm; r.ao = ao;
        r.hard = hard; r.rough = rough; r.weed = weed0; r.rock = rock0;
        r.conf = conf; r.minD = lo; r.maxD = hi; r.sky = sky;
        return r;
    }

    /** Bitwise array equality. */
    private static boolean sameBits(float[] a, float[] b) {
        // Raw bits make NaN equal to the same NaN pattern and keep -0 and +0 distinct.
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++)
            if (Float.floatToRawIntBits(a[i]) != Float.floatToRawIntBits(b[i])) return false;
        return true;
    }

    /** Per-ping splat sigma (m). */
    private interface Sigma { double of(int i); }

    /** Coarse splat field upsampled to the grid: returns [val] or [val, weight]. */
    private float[][] field(Pings P, int W, int H, double cell, float[] vals, Sigma sigmaOf,
                            int stride, boolean withS, double soft, boolean withW, double blurM) {
        // The coarse grid gets one extra sample per axis so upBil always has a right and bottom
        // neighbour.
        final int fw = (int) Math.ceil(W / (double) stride) + 1, fh = (int) Math.ceil(H / (double) stride) + 1;
        final double fc = cell * stride;
        final float[] fS = new float[fw * fh], fWt = new float[fw * fh];
        splat(P, fw, fh, fc, vals, new Sigma() {
            // Sigma is floored at 0.8 coarse cells so every ping reaches at least its nearest
            // coarse sample.
            @Override public double of(int i) { return Math.max(fc * 0.8, sigmaOf.of(i)); }
        }, fS, fWt);
        float[] fval;
        // With push-pull every cell gets a value; otherwise the soft floor pulls weak cells toward
        // 0, e.g. weight 0.1 and soft 0.5 give 20% of the local mean.
        if (withS) fval = pushPull(fS, fWt, fw, fh);
        else {
            fval = new float[fw * fh];
            for (int i = 0; i < fval.length; i++) fval[i] = (float) (fS[i] / Math.max(fWt[i], soft));
        }
        // blurM is in metres and converted to coarse cells.
        if (blurM != 0) fval = blur(fval, fw, fh, blurM / fc);
        float[] up = upBil(fval, fw, fh, W, H, stride);
        float[] upW = null;
        if (withW) upW = upBil(fWt, fw, fh, W, H, stride);
        return withW ? new float[][]{up, upW} : new float[][]{up};
    }

    /** Multi-core splat over disjoint row ranges (race-free, no atomics). */
    private void splat(final Pings P, final int W, final int H, final double c, final float[] vals,
                       final Sigma sigmaOf, final float[] S, final float[] Wt) {
        // Each worker scans every ping but writes only its own rows, so no two workers touch the
        // same cell.
        Textures.par(H, new Textures.Rows() {
            @Override public void run(int y0, int y1) { splatRows(P, W, H, c, vals, sigmaOf, S, Wt, y0, y1); }
        });
    }

    /** Keeps only splats whose kernel touches [y0,y1) (kernel radius rr). */
    private static void splatRows(Pings P, int W, int H, double c, float[] vals, Sigma sigmaOf,
                                  float[] S, float[] Wt, int y0, int y1) {
        float[] tx = P.X, ty = P.Y;
        // Kernel buffers reused per ping, grown when the radius needs more room.
        float[] kx = new float[64], ky = new float[64];
        for (int i = 0; i < P.n; i++) {
            double dd = vals[i];
            if (Double.isNaN(dd) || Float.isNaN(tx[i])) continue;
            // Sigma in cells; the kernel is cut at 2 sigma (rr).
            double r = sigmaOf.of(i) / c;
            if (Double.isNaN(r)) continue;
            final int rr = (int) Math.ceil(2 * r);
            final double ux = tx[i] / c, uy = ty[i] / c;
            // Kernel centred on the nearest cell, while weights use the exact offset from the ping
            // position.
            final int ix0 = (int) HqMath.round(ux), iy0 = (int) HqMath.round(uy);
            // Pings whose kernel cannot reach this worker's rows are skipped before any weight is
            // computed.
            if (iy0 + rr < y0 || iy0 - rr >= y1) continue;
            // The 2D Gaussian factors into per-axis terms, so only 2·(2rr+1) exponentials are
            // needed per ping.
            final double fac = -0.5 / (r * r); // exp(-0.5·(dx²+dy²)/r²) = kx[dx]·ky[dy]
            // Buffers grow to twice the needed size to limit reallocations.
            if (kx.length < 2 * rr + 1) { kx = new float[(2 * rr + 1) * 2]; ky = new float[(2 * rr + 1) * 2]; }
            for (int k = -rr; k <= rr; k++) {
                double dx = ix0 + k - ux, dy = iy0 + k - uy;
                kx[k + rr] = (float) HqMath.exp(dx * dx * fac);
                ky[k + rr] = (float) HqMath.exp(dy * dy * fac);
            }
            for (int dy = -rr; dy <= rr; dy++) {
                int gy = iy0 + dy;
                if (gy < y0 || gy >= y1) continue;
                double wyy = ky[dy + rr];
                // Weights below 0.01 are dropped, which trims the corners of the square kernel.
                if (wyy < 0.01) continue;
                int row = gy * W;
                for (int dx = -rr; dx <= rr; dx++) {
                    int gx = ix0 + dx;
                    if (gx < 0 || gx >= W) continue;
                    double k = kx[dx + rr] * wyy;
                    if (k < 0.01) continue;
                    int gi = row + gx;
                    S[gi] += k * dd;
                    Wt[gi] += k;
                }
            }
        }
    }

    /**
     * Builds a pyramid by summing 2×2 blocks of values and weights, so coarse weights accumulate
     * coverage. The top level holds per-cell means or the global mean. Going back down, each level
     * bilinearly upsamples the coarser estimate and blends in its own mean by min(1, weight); e.g.
     * weight 0.4, own mean 5 and pulled 3 give 5×0.4+3×0.6 = 3.8.
     */
    static float[] pushPull(float[] S, float[] Wt, int w, int h) {
        ArrayList<Object> levels = new ArrayList<>();
        levels.add(new Object[]{S, Wt, w, h});
        while (true) {
            Object[] lv = (Object[]) levels.get(levels.size() - 1);
            int lw = (Integer) lv[2], lh = (Integer) lv[3];
            // Stops once both sides are at most 2.
            if (lw <= 2 && lh <= 2) break;
            float[] ls = (float[]) lv[0], lwt = (float[]) lv[1];
            // Odd sizes round up, e.g. 5 becomes 3, and the last row/column folds into the final
            // coarse cell.
            int nw = (lw + 1) / 2, nh = (lh + 1) / 2;
            float[] ns = new float[nw * nh], nwt = new float[nw * nh];
            for (int y = 0; y < lh; y++) for (int x = 0; x < lw; x++) {
                int i = y * lw + x, ni = (y >> 1) * nw + (x >> 1);
                ns[ni] += ls[i]; nwt[ni] += lwt[i];
            }
            levels.add(new Object[]{ns, nwt, nw, nh});
            // At most 17 levels, whatever the input size.
            if (levels.size() > 16) break;
        }
        Object[] L = (Object[]) levels.get(levels.size() - 1);
        float[] topS = (float[]) L[0], topW = (float[]) L[1];
        float[] est = new float[(Integer) L[2] * (Integer) L[3]];
        double gs = 0, gw = 0;
        for (int i = 0; i < topS.length; i++) { gs += topS[i]; gw += topW[i]; }
        // With no weight anywhere, the global mean and so the whole output is 0.
        double gm = gw > 0 ? gs / gw : 0;
        for (int i = 0; i < est.length; i++) est[i] = topW[i] > 0 ? topS[i] / topW[i] : (float) gm;
        for (int l = levels.size() - 2; l >= 0; l--) {
            Object[] lv = (Object[]) levels.get(l);
            Object[] cv = (Object[]) levels.get(l + 1);
            float[] lw2 = (float[]) lv[0], lwt2 = (float[]) lv[1];
            int lw = (Integer) lv[2], lh = (Integer) lv[3];
            int cw = (Integer) cv[2], chh = (Integer) cv[3];
            float[] next = new float[lw * lh];
            for (int y = 0; y < lh; y++) {
                // (y-0.5)/2 maps a fine pixel centre onto the coarse grid, clamped to the coarse
                // bounds.
                double sy = Math.min((chh - 1), Math.max(0, (y - 0.5) / 2));
                int y0 = (int) Math.floor(sy), y1 = Math.min(chh - 1, y0 + 1);
                double ty = sy - y0;
                for (int x = 0; x < lw; x++) {
                    double sx = Math.min((cw - 1), Math.max(0, (x - 0.5) / 2));
                    int x0 = (int) Math.floor(sx), x1 = Math.min(cw - 1, x0 + 1);
                    double tx = sx - x0;
                    double a = (est[x0 + y0 * cw] * (1 - tx) + est[x1 + y0 * cw] * tx) * (1 - ty);
                    double b = (est[x0 + y1 * cw] * (1 - tx) + est[x1 + y1 * cw] * tx) * ty;
                    double pulled = a + b;
                    int li = x + y * lw;
                    double ww = lwt2[li];
                    double blend = Math.min(1, ww);
                    // A weight of 1 or more uses the cell's own mean entirely; zero weight keeps
                    // only the pulled estimate.
                    if (ww > 0) pulled = lw2[li] / ww * blend + pulled * (1 - blend);
                    next[li] = (float) pulled;
                }
            }
            est = next;
        }
        return est;
    }

    /** Two-pass 3-4 chamfer distance transform, scaled to meters (1000 where unreachable). */
    static float[] distField(float[] wt, int w, int h, double cell, double minW) {
        int N = w * h;
        float[] d = new float[N];
        float INF = 1e9f;
        // Seeds are 0 and everything else starts at 1e9.
        for (int i = 0; i < N; i++) d[i] = wt[i] > minW ? 0 : INF;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int i = x + y * w; double v = d[i];
            if (x > 0) v = Math.min(v, d[i - 1] + 3);
            if (y > 0) {
                v = Math.min(v, d[i - w] + 3);
                if (x > 0) v = Math.min(v, d[i - w - 1] + 4);
                if (x < w - 1) v = Math.min(v, d[i - w + 1] + 4);
            }
            d[i] = (float) v;
        }
        for (int y = h - 1; y >= 0; y--) for (int x = w - 1; x >= 0; x--) {
            int i = x + y * w; double v = d[i];
            if (x < w - 1) v = Math.min(v, d[i + 1] + 3);
            if (y < h - 1) {
                v = Math.min(v, d[i + w] + 3);
                if (x < w - 1) v = Math.min(v, d[i + w + 1] + 4);
                if (x > 0) v = Math.min(v, d[i + w - 1] + 4);
            }
            d[i] = (float) v;
        }
        // Unreached cells stay at or above INF, since adding to 1e9 in float cannot lower it, and
        // map to 1000 m.
        for (int i = 0; i < N; i++) d[i] = d[i] >= INF ? 1000 : (float) (d[i] / 3.0 * cell);
        return d;
    }

    /** Separable O(1) box-blur 3 pass (≈ gaussian). */
    static float[] blur(float[] g, int w, int h, double rad) {
        // Returns the input array itself, not a copy, when the radius is below half a cell.
        if (rad < 0.5) return g;
        // Box half-width from the radius; rad 10 gives round(sqrt(401)/2) = 10, a 21-wide box
        // applied three times.
        final int r = Math.max(1, (int) HqMath.round(Math.sqrt((12 * rad * rad / 3) + 1) / 2));
        final float[] a = g.clone(), tmp = new float[g.length];
        final double div = 2 * r + 1;
        for (int pass = 0; pass < 3; pass++) {
            // horizontal: a → tmp, rows in parallel
            Textures.par(h, new Textures.Rows() { @Override public void run(int y0, int y1) {
                for (int y = y0; y < y1; y++) {
                    int row = w * y; double s = 0;
                    // Indices clamp at the borders, so edge samples repeat instead of darkening
                    // the edges.
                    for (int k = -r; k <= r; k++) s += a[Math.max(0, Math.min(w - 1, k)) + row];
                    for (int x = 0; x < w; x++) {
                        tmp[row + x] = (float) (s / div);
                        // Running sum: add the sample entering the window and drop the one
                        // leaving, O(1) per pixel.
                        s += (double) a[Math.min(w - 1, x + r + 1) + row] - a[Math.max(0, x - r) + row];
                    }
                }
            }});
            // vertical: tmp → a, columns in parallel
            Textures.par(w, new Textures.Rows() { @Override public void run(int x0, int x1) {
                // One running sum per column in this worker's column range.
                double[] s = new double[x1 - x0];
                for (int k = -r; k <= r; k++) {
                    int yy = Math.max(0, Math.min(h - 1, k)) * w;
                    for (int x = x0; x < x1; x++) s[x - x0] += tmp[yy + x];
                }
                for (int y = 0; y < h; y++) {
                    int row = w * y;
                    int yAdd = Math.min(h - 1, y + r + 1) * w;
                    int yRem = Math.max(0, y - r) * w;
                    for (int x = x0; x < x1; x++) {
                        a[row + x] = (float) (s[x - x0] / div);
                        s[x - x0] += (double) tmp[yAdd + x] - tmp[yRem + x];
                    }
                }
            }});
        }
        return a;
    }

    /**
     * Output pixel x samples the coarse grid at x/f, so coarse sample k sits on fine pixel k·f;
     * coordinates clamp at the last coarse sample.
     */
    static float[] upBil(float[] v, int w2, int h2, int W, int H, int f) {
        float[] g = new float[W * H];
        int[] x0a = new int[W], x1a = new int[W];
        float[] txa = new float[W];
        for (int x = 0; x < W; x++) {
            double sx = Math.min(w2 - 1, Math.max(0, x / (double) f));
            int x0 = (int) Math.floor(sx);
            x0a[x] = x0; x1a[x] = Math.min(w2 - 1, x0 + 1); txa[x] = (float) HqMath.clamp01(sx - x0);
        }
        // x weights precomputed per column; rows in parallel
        Textures.par(H, new Textures.Rows() { @Override public void run(int y0, int y1) {
            for (int y = y0; y < y1; y++) {
                double sy = Math.min(h2 - 1, Math.max(0, y / (double) f));
                int y0r = (int) Math.floor(sy), y1r = Math.min(h2 - 1, y0r + 1); double ty = HqMath.clamp01(sy - y0r);
                int r0 = y0r * w2, r1 = y1r * w2, row = y * W;
                for (int x = 0; x < W; x++) {
                    int x0 = x0a[x], x1 = x1a[x]; double tx = txa[x];
                    g[row + x] = (float) ((v[r0 + x0] * (1 - tx) + v[r0 + x1] * tx) * (1 - ty)
                            + (v[r1 + x0] * (1 - tx) + v[r1 + x1] * tx) * ty);
                }
            }
        }});
        return g;
    }

    /** Bilinear sample at fractional grid coord (ix,iy) — replicates edges. */
    static double bil(float[] g, int w, int h, double ix, double iy) {
        // Indices clamp into the grid, so samples past an edge repeat the edge value.
        int x0 = (int) Math.min(w - 1, Math.max(0, Math.floor(ix)));
        int y0 = (int) Math.min(h - 1, Math.max(0, Math.floor(iy)));
        int x1 = Math.min(w - 1, x0 + 1);
        int y1 = Math.min(h - 1, y0 + 1);
        double tx = HqMath.clamp01(ix - x0);
        double ty = HqMath.clamp01(iy - y0);
        return (g[x0 + y0 * w] * (1 - tx) + g[x1 + y0 * w] * tx) * (1 - ty)
                + (g[x0 + y1 * w] * (1 - tx) + g[x1 + y1 * w] * tx) * ty;
    }

    // =====================================================================
    //  meshGrid: decimated polygon mesh with edge fade and depth levels
    // =====================================================================

    /** Decimated mesh (analytic heightfield) ready for the renderer. */
    public static Mesh meshGrid(Result g, int cap) {
        int srcW = g.W, srcH = g.H; double srcC = g.c;
        int lim = cap;
        // Stride in source cells so the longer axis has about cap vertices; e.g. 2560 cells with
        // cap 800 gives 2559/799 ≈ 3.2.
        double stride = Math.max(1.0, (Math.max(srcW, srcH) - 1) / (double) (lim - 1));
        double vcell = srcC * stride;
        int vW = (int) Math.floor(g.extX / vcell) + 1;
        int vH = (int) Math.floor(g.extY / vcell) + 1;
        int vN = vW * vH;

        float[] height = new float[vN], fadeAlpha = new float[vN], edgeV = new float[vN];
        byte[] markRaster = new byte[vN];

        float[] mf = new float[srcW * srcH];
        for (int i = 0; i < mf.length; i++) mf[i] = g.mask[i] != 0 ? 1 : 0;
        // Mask blurred over about 0.3 m (at least 1 cell) to give a soft coverage for the edge
        // fade.
        float[] bm = blur(mf, srcW, srcH, Math.max(1, 0.3 / srcC));

        for (int iy = 0; iy < vH; iy++) {
            for (int ix = 0; ix < vW; ix++) {
                int vi = ix + iy * vW;
                double sx = ix * stride, sy = iy * stride;
                double ve = bil(bm, srcW, srcH, sx, sy);
                // A vertex is valid where the blurred coverage is at least 0.5, about where the
                // mask boundary lies.
                boolean vValid = ve >= 0.5;
                edgeV[vi] = (float) ve;
                // Heights come from geo, so any detail terms reach the mesh.
                height[vi] = (float) bil(g.geo, srcW, srcH, sx, sy);
                markRaster[vi] = vValid ? (byte) 2 : 0;
                fadeAlpha[vi] = vValid ? 1 : 0;
            }
        }

        Sky s = g.sky;
        Mesh m = new Mesh();
        m.gridW = vW; m.gridH = vH; m.cellSize = vcell;
        m.height = height; m.fadeAlpha = fadeAlpha; m.edgeV = edgeV; m.mark = markRaster;
        m.originLat = s.originLat; m.originLon = s.originLon;
        m.mPerDegLat = s.mPerDegLat; m.mPerDegLon = s.mPerDegLon;
        m.minDepth = g.minD; m.maxDepth = g.maxD; m.levelStep = s.step;
        // E.g. depths 2..12 m with step 1 give 11 levels.
        m.levelCount = Math.max(1, (int) Math.floor((g.maxD - g.minD) / s.step) + 1);
        // Full-res texture extent (analytic 0..extX/Y of the result grid).
        m.texExtX = g.extX; m.texExtY = g.extY;
        return m;
    }

    /**
     * Twice the signed area (cross product of ab and ac); positive when a, b, c turn
     * counterclockwise in x-right, y-up axes.
     */
    private static double area2(double ax, double ay, double bx, double by, double cx, double cy) {
        return (bx - ax) * (cy - ay) - (cx - ax) * (by - ay);
    }
}
