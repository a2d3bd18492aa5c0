/*
 * Runs a fixed chain of late cleanup passes over one detection result. The passes drop, move,
 * convert or add trees, weed, fish, rocky targets and rocks in the shared Targets.Struct, the fish
 * list and the rock list. Most passes score a target by reading the per-ping amplitude columns in
 * Targets.Input at absolute depths and comparing its band against nearby water or neighbouring
 * pings. Bed weed is held out of the list for most of the chain and put back before the reseat
 * check and the rock passes. Each pass records its change count and elapsed milliseconds under its
 * own key, and later passes only see what earlier ones left.
 */
package es.sylalin.visor3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Late cleanup passes over detected trees, weed, fish and rocks. */
final class TargetsLux {

    private TargetsLux() {
    }

    /**
     * Every pass mutates out in place, so the order below matters: fish created by reclassSchools
     * and reclassLowBlobTrees feed pruneThinFish and pruneWeedOnFish, and out.rocks is only
     * rebuilt by detectRocks after reseated weed has been removed. Timings are integer
     * milliseconds (nanoTime delta / 1000000, truncated).
     */
    static void post(final Targets.Input input, final Pings pings, final HQ.Result vis,
            final Targets.Result out, Targets.RockPre pre) {
        Targets.Struct s = out.struct;
        List<Targets.Fish> fish = out.fish;
        Map<String, Integer> meta = out.post;
        // Bed weed leaves s.weed here, so none of the weed passes until bedIn can drop, move or
        // promote it.
        bedOut(s);
        long t;

        t = System.nanoTime();
        meta.put("reclassSchools", reclassSchools(input, pings, s, fish));
        out.postMs.put("reclassSchools", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("pruneSpeckleWeed", pruneSpeckleWeed(input, pings, s));
        out.postMs.put("pruneSpeckleWeed", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("reseatSunkenWeed", reseatSunkenWeed(input, pings, s));
        out.postMs.put("reseatSunkenWeed", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("pruneNearLostBottom", pruneNearLostBottom(pings, s));
        out.postMs.put("pruneNearLostBottom", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("promoteTallWeed", promoteTallWeed(pings, s));
        out.postMs.put("promoteTallWeed", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("pruneEmptySlopeTrees", pruneEmptySlopeTrees(input, pings, s));
        out.postMs.put("pruneEmptySlopeTrees", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("pruneSurfaceTrees", pruneSurfaceTrees(s));
        out.postMs.put("pruneSurfaceTrees", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("pruneFloatingLayerTrees", pruneFloatingLayerTrees(input, pings, s));
        out.postMs.put("pruneFloatingLayerTrees", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("pruneDarkTopTrees", pruneDarkTopTrees(input, pings, s));
        out.postMs.put("pruneDarkTopTrees", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("pruneWaterNoiseTrees", pruneWaterNoiseTrees(input, pings, s));
        out.postMs.put("pruneWaterNoiseTrees", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("pruneSlopeSpeckleWeed", pruneSlopeSpeckleWeed(input, pings, s));
        out.postMs.put("pruneSlopeSpeckleWeed", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("pruneSurfaceWeed", pruneSurfaceWeed(s));
        out.postMs.put("pruneSurfaceWeed", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("pruneEdgeOnlyWeed", pruneEdgeOnlyWeed(input, pings, s));
        out.postMs.put("pruneEdgeOnlyWeed", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("pruneFlatSpeckleWeed", pruneFlatSpeckleWeed(input, pings, s));
        out.postMs.put("pruneFlatSpeckleWeed", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("reclassLowBlobTrees", reclassLowBlobTrees(input, pings, s, fish));
        out.postMs.put("reclassLowBlobTrees", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("pruneThinFish", pruneThinFish(fish));
        out.postMs.put("pruneThinFish", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("pruneWeedOnFish", pruneWeedOnFish(s, fish));
        out.postMs.put("pruneWeedOnFish", (System.nanoTime() - t) / 1000000L);

        // Bed weed returns before pruneEmptyReseated and the rock passes, so it is in s.weed for
        // them and for stampRocky; weedNearStonesToRocks still skips it by its bed flag.
        bedIn(s);
        t = System.nanoTime();
        // Rocks are detected again only when at least one reseated weed was dropped; otherwise
        // out.rocks keeps whatever the caller put there.
        int emptied = pruneEmptyReseated(input, pings, s);
        meta.put("pruneEmptyReseated", emptied);
        if (emptied != 0) {
            out.rocks = Targets.detectRocks(input, pings, s, pre);
        }
        out.postMs.put("pruneEmptyReseated+detectRocks", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("pruneSmoothStones", pruneSmoothStones(pings, out.rocks));
        out.postMs.put("pruneSmoothStones", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        meta.put("pruneRockyNoData", pruneRockyNoData(pings, s));
        out.postMs.put("pruneRockyNoData", (System.nanoTime() - t) / 1000000L);

        t = System.nanoTime();
        // Runs after pruneSmoothStones, so weed is converted only near rocks that survived; the
        // converted rocks are appended to out.rocks and count for stampRocky.
        meta.put("weedNearStonesToRocks", weedNearStonesToRocks(pings, s, out.rocks));
        out.postMs.put("weedNearStonesToRocks", (System.nanoTime() - t) / 1000000L);

        meta.put("stampRocky", stampRocky(vis, s, out.rocks));

        // School fish from reclassSchools are created with a NaN heading, and other fish may
        // arrive with one too. A NaN heading is filled with the track direction from the fish's
        // first ping to its last ping, or 0 when the fish spans a single ping.
        for (Targets.Fish f : fish) {
            if (Double.isNaN(f.dir)) {
                f.dir = f.lastI > f.first
                        ? StrictMath.atan2((double) pings.Y[f.lastI] - pings.Y[f.first],
                                           (double) pings.X[f.lastI] - pings.X[f.first]) : 0;
            }
        }
    }

    /*──────────────────── bed ────────────────────*/

    /** Sets bed weed aside in bedHold while the passes run; bedIn puts it back. */
    static int bedOut(Targets.Struct s) {
        // A second call while bed weed is already held returns 0, so the held list is never
        // overwritten and lost. The weed that is kept stays in its old order, and bedIn later
        // appends the bed weed at the end of the list.
        if (s == null || s.bedHold != null) return 0;
        List<Targets.Weed> bedW = new ArrayList<Targets.Weed>();
        List<Targets.Weed> kept = new ArrayList<Targets.Weed>();
        for (Targets.Weed w : s.weed) (w.bed ? bedW : kept).add(w);
        if (bedW.isEmpty()) return 0;
        s.weed.clear();
        s.weed.addAll(kept);
        s.bedHold = bedW;
        return bedW.size();
    }

    /**
     * Returns how many bed weed were restored; after this call bedHold is null again, so a later
     * bedOut can run afresh.
     */
    static int bedIn(Targets.Struct s) {
        if (s == null || s.bedHold == null) return 0;
        List<Targets.Weed> bedW = s.bedHold;
        s.bedHold = null;
        s.weed.addAll(bedW);
        return bedW.size();
    }

    /*──────────────────── helpers ────────────────────*/

    private static double res(Targets.Input in, int i) {
        // A zero or NaN resolution falls back to 0.01 m per sample, so the sample-index divisions
        // below never divide by zero.
        double r = in.res[i];
        return (r != 0 && !Double.isNaN(r)) ? r : 0.01;
    }

    private static double off(Targets.Input in, int i) {
        double o = in.off[i];
        return (o != 0 && !Double.isNaN(o)) ? o : 0;
    }

    private static double rnd(double v) { return HqMath.round(v); }

    private static int rndI(double v) { return (int) HqMath.round(v); }

    /** Mean amplitude over a depth band [surfAbs, botAbs] on the 0-255 scale, across [i0..i1]. */
    private static double mean(Targets.Input in, int i0, int i1, double surfAbs, double botAbs) {
        // Each depth maps to sample k = round((depth - offset) / resolution). For example, a depth
        // of 2.0 m with offset 0.1 and resolution 0.01 gives k = 190. Pings and samples outside
        // the column are clipped. The result is 0 when nothing is sampled, and callers treat 0 as
        // "no data".
        Amp a = in.amp;
        double sum = 0;
        int cnt = 0;
        for (int i = Math.max(0, i0); i <= Math.min(a.n - 1, i1); i++) {
            double r = res(in, i), o = off(in, i);
            int k0 = (int) Math.max(0, rnd((surfAbs - o) / r));
            int k1 = (int) Math.min(a.len(i) - 1, rnd((botAbs - o) / r));
            for (int k = k0; k <= k1; k++) { sum += (a.get(i, k) & 0xff); cnt++; }
        }
        return cnt != 0 ? sum / cnt : 0;
    }

    /** Mean amplitude in a band given as distances above each ping's bottom depth. */
    private static double meanR(Targets.Input in, Pings pings, int i0, int i1, double topR, double botR) {
        // The band runs from D - botR down to D - topR, with the shallow end floored at 0.3 m. For
        // example, bottom 5 m, topR 0.5 and botR 0.9 give samples from 4.1 m to 4.5 m. Pings with
        // no bottom are skipped, so they add neither to the sum nor to the count.
        Amp a = in.amp;
        double sum = 0;
        int cnt = 0;
        for (int i = Math.max(0, i0); i <= Math.min(a.n - 1, i1); i++) {
            if (Float.isNaN(pings.D[i])) continue;
            double bot = Math.max(0.3, pings.D[i] - botR), top = pings.D[i] - topR;
            double r = res(in, i), o = off(in, i);
            int k0 = (int) Math.max(0, rnd((bot - o) / r));
            int k1 = (int) Math.min(a.len(i) - 1, rnd((top - o) / r));
            double s = 0;
            int c = 0;
            for (int k = k0; k <= k1; k++) { s += (a.get(i, k) & 0xff); c++; }
            if (c != 0) { sum += s; cnt += c; }
        }
        return cnt != 0 ? sum / cnt : 0;
    }

    /**
     * Returns 0 for a ping or a sample index outside the data, so out-of-range reads simply count
     * as silence.
     */
    private static int val(Targets.Input in, int i, double abs) {
        Amp a = in.amp;
        if (i < 0 || i >= a.n) return 0;
        int k = rndI((abs - off(in, i)) / res(in, i));
        if (k < 0 || k >= a.len(i)) return 0;
        return a.get(i, k) & 0xff;
    }

    /*──────────────────── signals ────────────────────*/

    /** Local bottom slope over ~1.5 m of track to either side of a ping. */
    static double slopeAt(Pings pings, int i) {
        // Walks outward from ping i until 1.5 m of track has been gathered on each side or the
        // data ends. Each step counts at most 2 m, and steps touching a NaN position add nothing
        // but still move the end.
        float[] X = pings.X, Y = pings.Y, D = pings.D;
        int a = i;
        double len = 0;
        while (a > 0 && len < 1.5) {
            a--;
            if (!Float.isNaN(X[a]) && !Float.isNaN(X[a + 1]))
                len += Math.min(2.0, HqMath.hypot((double) X[a + 1] - X[a], (double) Y[a + 1] - Y[a]));
        }
        int b = i;
        double len2 = 0;
        while (b < pings.n - 1 && len2 < 1.5) {
            b++;
            if (!Float.isNaN(X[b]) && !Float.isNaN(X[b - 1]))
                len2 += Math.min(2.0, HqMath.hypot((double) X[b] - X[b - 1], (double) Y[b] - Y[b - 1]));
        }
        // The slope is the absolute depth change over the gathered track length, with the length
        // floored at 0.5 m. For example, depths 4.0 and 4.6 m over 3.0 m of track give 0.2. It is
        // 0 when either end ping has no bottom.
        if (Float.isNaN(D[a]) || Float.isNaN(D[b])) return 0;
        return Math.abs((double) D[b] - D[a]) / Math.max(0.5, len + len2);
    }

    /*──────────────────── blobs ────────────────────*/

    /** Bottom depth jumps over 1 m between valid pings -> [fromIdx, toIdx]. */
    private static List<int[]> rawJumps(Pings pings) {
        // Compares each valid depth with the previous valid one, so NaN gaps are bridged. A pair
        // is recorded when the change exceeds 1 m, for example 3.2 m followed by 4.5 m.
        List<int[]> out = new ArrayList<int[]>();
        int prev = -1;
        for (int i = 0; i < pings.n; i++) {
            if (Float.isNaN(pings.D[i])) continue;
            if (prev >= 0 && Math.abs((double) pings.D[i] - pings.D[prev]) > 1.0) out.add(new int[]{prev, i});
            prev = i;
        }
        return out;
    }

    /**
     * 8-connected blobs of a mask laid out as nx columns of ny cells each. Returns
     * [area, minCell, maxCell, minColumn, maxColumn] per blob.
     */
    private static List<int[]> blobs(byte[] mask, int nx, int ny) {
        // Cells are addressed as column * ny + cell. A cell is marked seen when it is pushed, so
        // each cell enters the stack once. The stack doubles whenever it is full. The output holds
        // one entry per blob, in the order the blobs' first cells appear.
        List<int[]> out = new ArrayList<int[]>();
        byte[] seen = new byte[mask.length];
        int[] stack = new int[256];
        for (int idx0 = 0; idx0 < mask.length; idx0++) {
            if (mask[idx0] == 0 || seen[idx0] != 0) continue;
            int sp = 0;
            stack[sp++] = idx0;
            seen[idx0] = 1;
            int area = 0, x0 = 1000000000, x1 = -1, y0 = 1000000000, y1 = -1;
            while (sp > 0) {
                int idx = stack[--sp];
                int gx = idx / ny, gy = idx % ny;
                area++;
                if (gy < x0) x0 = gy;
                if (gy > x1) x1 = gy;
                if (gx < y0) y0 = gx;
                if (gx > y1) y1 = gx;
                for (int ox = -1; ox <= 1; ox++) {
                    for (int oy = -1; oy <= 1; oy++) {
                        int nx_ = gx + ox, ny_ = gy + oy;
                        if (nx_ < 0 || nx_ >= nx || ny_ < 0 || ny_ >= ny) continue;
                        int ni = nx_ * ny + ny_;
                        if (mask[ni] != 0 && seen[ni] == 0) {
                            seen[ni] = 1;
                            if (sp == stack.length) stack = Arrays.copyOf(stack, sp * 2);
                            stack[sp++] = ni;
                        }
                    }
                }
            }
            // Index 1 and 2 hold the cell (row) extent and index 3 and 4 hold the column extent;
            // callers compute blob height from b[2] - b[1] + 1.
            out.add(new int[]{area, x0, x1, y0, y1});
        }
        return out;
    }

    /*──────────────────── the passes ────────────────────*/

    /** Replaces target's contents with kept when their sizes differ; returns how many were removed. */
    private static <T> int replace(List<T> target, List<T> kept) {
        // Relies on kept being an ordered subset of target, so equal sizes mean nothing was
        // removed and the list is left untouched. The returned count is how many elements were
        // dropped.
        int d = target.size() - kept.size();
        if (d != 0) {
            target.clear();
            target.addAll(kept);
        }
        return d;
    }

    /**
     * Drops rocky targets on a slope (>= 0.35), within 100 pings of the first or last valid bottom,
     * or within 100 pings of a bottom depth jump.
     */
    static void rockyLux(Pings pings, List<Targets.Rocky> rocky) {
        // Removals run from the end so the remaining indices stay valid. Three tests run in turn:
        // local slope of at least 0.35, closeness to the ends of the valid bottom, and closeness
        // to a jump.
        for (int i = rocky.size() - 1; i >= 0; i--)
            if (slopeAt(pings, rocky.get(i).i) >= 0.35) rocky.remove(i);
        // f and l are the first and last pings with a bottom. With no valid bottom both stay -1,
        // and every rocky target fails the l - 100 test and is removed.
        int f = -1, l = -1;
        for (int i = 0; i < pings.n; i++)
            if (!Float.isNaN(pings.D[i])) { if (f < 0) f = i; l = i; }
        for (int i = rocky.size() - 1; i >= 0; i--) {
            int idx = rocky.get(i).i;
            if (idx < f + 100 || idx > l - 100) rocky.remove(i);
        }
        List<int[]> jumps = rawJumps(pings);
        for (int i = rocky.size() - 1; i >= 0; i--) {
            int idx = rocky.get(i).i;
            for (int[] ju : jumps)
                if (idx >= ju[0] - 100 && idx <= ju[1] + 100) { rocky.remove(i); break; }
        }
    }

    /**
     * Turns trees whose echo breaks up into many small blobs (a fish school) into three school fish.
     * Big faint clusters need at least 150 blobs; the others are dropped when under 15% of the grid is lit.
     */
    static int reclassSchools(Targets.Input in, Pings pings, Targets.Struct s, List<Targets.Fish> fish) {
        // Only two kinds of tree are examined: big faint ones (w >= 6, h >= 4, con < 30), and
        // non-faint ones with con >= 35 and h > 0.3. All other trees are kept untouched.
        if (s == null || fish == null) return 0;
        Amp a = in.amp;
        List<Targets.Tree> kept = new ArrayList<Targets.Tree>();
        List<Targets.Fish> school = new ArrayList<Targets.Fish>();
        for (Targets.Tree t : s.trees) {
            boolean bigFaint = t.faint && t.w >= 6 && t.h >= 4 && orZero(t.con) < 30;
            if (!bigFaint && (t.faint || orZero(t.con) < 35 || !(t.h > 0.3))) { kept.add(t); continue; }
            // The tree is sampled as a grid of 60 rows spread evenly from its top to 0.10 m above
            // its depth, over its span columns (or i0..i1). Trees under 5 columns wide are kept.
            double surfAbs = t.depth - t.h, botAbs = t.depth - 0.10;
            int gx0 = (t.span != null ? t.span[0] : t.i0);
            int gx1 = (t.span != null ? t.span[1] : t.i1);
            int cols = gx1 - gx0 + 1;
            if (cols < 5) { kept.add(t); continue; }
            int rows = 60, total = cols * rows;
            byte[] grid = new byte[total];
            int[] vals = new int[total];
            int vn = 0;
            for (int ci = 0; ci < cols; ci++) {
                int i = gx0 + ci;
                if (i < 0 || i >= a.n) continue;
                double r = res(in, i), o = off(in, i);
                int ln = a.len(i);
                for (int g = 0; g < rows; g++) {
                    int k = rndI(((surfAbs + (botAbs - surfAbs) * g / (rows - 1)) - o) / r);
                    int v = (k >= 0 && k < ln) ? (a.get(i, k) & 0xff) : 0;
                    grid[ci * rows + g] = (byte) v;
                    vals[vn++] = v;
                }
            }
            Arrays.sort(vals, 0, vn);
            // The threshold is the 70th percentile of the grid, but at least 80. For example, 300
            // samples use sorted index 210. Lit cells must be strictly above it.
            double thr = vn > 0 ? Math.max(80, vals[(int) Math.floor(vn * 0.7)]) : Double.NaN;
            byte[] mask = new byte[total];
            int fg = 0;
            for (int g = 0; g < total; g++) if ((grid[g] & 0xff) > thr) { mask[g] = 1; fg++; }
            List<int[]> blobs = blobs(mask, cols, rows);
            int nbl = 0, bigA = 0;
            for (int[] b : blobs) { nbl++; if (b[0] > bigA) bigA = b[0]; }
            // A school pattern needs at least 80 blobs, with no blob holding 45% or more of the
            // lit cells.
            boolean blobLike = fg > 0 && (double) bigA / fg < 0.45 && nbl >= 80;
            if (!bigFaint && !blobLike) { kept.add(t); continue; }
            boolean lowBlob = (double) fg / total < 0.15;
            // Every tree that reaches this point is removed. Big faint trees with fewer than 150
            // blobs, and other trees with under 15% of the grid lit, are removed without
            // replacement fish.
            if (bigFaint ? nbl < 150 : lowBlob) continue;
            // Three fish sit at 1/6, 1/2 and 5/6 of the ping range, at 30%, 50% and 70% of the
            // band depth. For example, i0 = 100 and i1 = 160 give pings 110, 130 and 150.
            // Positions without X are skipped.
            for (int s3 = 0; s3 < 3; s3++) {
                int ti = rndI(t.i0 + (t.i1 - t.i0) * (s3 + 0.5) / 3);
                if (Float.isNaN(pings.X[ti])) continue;
                Targets.Fish f = new Targets.Fish();
                f.x = pings.X[ti]; f.y = pings.Y[ti]; f.depth = surfAbs + (botAbs - surfAbs) * (0.3 + 0.2 * s3);
                f.amp = 0.5; f.pings = 6; f.first = Math.max(t.i0, ti - 3); f.lastI = Math.min(t.i1, ti + 3);
                f.thk = 0.02; f.rise = 0; f.sag = 0; f.run = 0.3; f.school = true; f.dir = Double.NaN;
                school.add(f);
            }
        }
        // The school fish are added only together with the tree removal. The count returned is
        // trees removed, not fish added.
        int d = s.trees.size() - kept.size();
        if (d != 0) {
            s.trees.clear();
            s.trees.addAll(kept);
            fish.addAll(school);
        }
        return d;
    }

    /**
     * Drops faint weed whose band is not brighter than the water 25-60 pings to either side
     * (1.20x below con 54, else 1.08x).
     */
    static int pruneSpeckleWeed(Targets.Input in, Pings pings, Targets.Struct s) {
        // Non-faint weed is always kept. The own band is the weed body (top to 0.06 m above its
        // depth) over 7 pings, and the ambient value averages the two side windows. The ambient is
        // floored at 1 to avoid division by zero. For example, own 60 against ambient 48 gives
        // 1.25, which keeps weed under either threshold.
        if (s == null) return 0;
        List<Targets.Weed> kept = new ArrayList<Targets.Weed>();
        for (Targets.Weed w : s.weed) {
            if (!w.faint) { kept.add(w); continue; }
            double surfAbs = w.depth - w.h, botAbs = w.depth - 0.06;
            int i0 = w.i - 3, i1 = w.i + 3;
            double own = mean(in, i0, i1, surfAbs, botAbs);
            double amb = (mean(in, w.i - 60, w.i - 25, surfAbs, botAbs)
                       + mean(in, w.i + 25, w.i + 60, surfAbs, botAbs)) / 2;
            if (own / Math.max(1, amb) >= (orZero(w.con) < 54 ? 1.20 : 1.08)) kept.add(w);
        }
        return replace(s.weed, kept);
    }

    /**
     * Moves weed up to the median strongest-return surface of the 7 pings around it, when that
     * lies 0.1-0.7 m above its depth.
     */
    static int reseatSunkenWeed(Targets.Input in, Pings pings, Targets.Struct s) {
        // Looks at every weed body from its top down to 0.06 m above its depth, over 7 pings. It
        // compares this band with the band 0.02-0.30 m below the weed's depth and with the water
        // 0.3-0.8 m above its top, the shallow end floored at 0.30 m.
        if (s == null) return 0;
        int moved = 0;
        double[] buf = new double[7];
        for (Targets.Weed w : s.weed) {
            double mid = mean(in, w.i - 3, w.i + 3, w.depth - w.h, w.depth - 0.06);
            double above = mean(in, w.i - 3, w.i + 3, w.depth + 0.02, w.depth + 0.30);
            double wb = w.depth - w.h;
            double wbEmpty = mean(in, w.i - 3, w.i + 3, Math.max(0.30, wb - 0.8), wb - 0.3);
            double ratio = mid / Math.max(1, above);
            // A weed is also examined when the deeper band is nearly as bright (ratio >= 0.9),
            // provided the water above its top reads non-zero and the body is less than twice that
            // water's level.
            boolean clearAbove = ratio >= 0.9 && wbEmpty > 0 && mid / wbEmpty < 2.0;
            if (ratio < 1.08 && !clearAbove) continue;
            int n = 0;
            for (int i = w.i - 3; i <= w.i + 3; i++) {
                double abs = surf(in, i, w);
                if (!Double.isNaN(abs)) buf[n++] = abs;
            }
            // At least 3 of the 7 pings must yield a surface. The median is buf[n >> 1], so 7
            // readings take the fourth smallest.
            if (n < 3) continue;
            Arrays.sort(buf, 0, n);
            double bed = buf[n >> 1];
            // The weed is moved only when the median surface is more than 0.10 m and at most 0.7 m
            // shallower than its depth. Only depth changes; h is kept, so the top moves up with
            // it.
            if (bed < w.depth - 0.10) {
                if (w.depth - bed > 0.7) continue;
                w.depth = Targets.toFixed(bed, 3);
                w.reseated = true;
                moved++;
            }
        }
        return moved;
    }

    /** First depth from the weed top down whose return reaches 70% of the local peak. */
    private static double surf(Targets.Input in, int i, Targets.Weed w) {
        // The window spans from 0.6 m above the weed top to 0.30 m below its depth. Scanning
        // downward, the first sample at or above 70% of the window's peak gives the surface depth.
        // The result is NaN for pings outside the data.
        Amp a = in.amp;
        if (i < 0 || i >= a.n) return Double.NaN;
        double r = res(in, i), o = off(in, i);
        int ln = a.len(i);
        int k0 = (int) Math.max(0, rnd((w.depth - w.h - 0.6 - o) / r));
        int k1 = (int) Math.min(ln - 1, rnd((w.depth + 0.30 - o) / r));
        int peakA = 0;
        for (int k = k0; k <= k1; k++) { int v = a.get(i, k) & 0xff; if (v > peakA) peakA = v; }
        for (int k = k0; k <= k1; k++) if ((a.get(i, k) & 0xff) >= peakA * 0.70) return k * r + o;
        return Double.NaN;
    }

    /** Drops reseated weed whose band is dimmer than the water just above it. */
    static int pruneEmptyReseated(Targets.Input in, Pings pings, Targets.Struct s) {
        // Only weed flagged by reseatSunkenWeed is tested. Its body is compared with the water
        // 0.3-0.8 m above its top, floored at 0.30 m. When that water reads 0 the weed is kept.
        if (s == null) return 0;
        List<Targets.Weed> kept = new ArrayList<Targets.Weed>();
        for (Targets.Weed w : s.weed) {
            if (!w.reseated) { kept.add(w); continue; }
            double surfAbs = w.depth - w.h;
            double mid = mean(in, w.i - 3, w.i + 3, surfAbs, w.depth - 0.06);
            double empty = mean(in, w.i - 3, w.i + 3, Math.max(0.30, surfAbs - 0.8), surfAbs - 0.3);
            if (!(empty <= 0 ? false : mid / empty < 1.0)) kept.add(w);
        }
        return replace(s.weed, kept);
    }

    /** Drops weed, trees and rocky targets within 100 pings of a bottom depth jump. */
    static int pruneNearLostBottom(Pings pings, Targets.Struct s) {
        // Jump pairs come from Pings.jumps and are read as [from, to] ping ranges. With no jumps
        // nothing is scanned and 0 is returned. Weed is tested at its own ping and trees over
        // i0..i1.
        if (s == null) return 0;
        List<int[]> jumps = Pings.jumps(pings.D);
        if (jumps.isEmpty()) return 0;
        int nw = 0;
        List<Targets.Weed> weed = new ArrayList<Targets.Weed>();
        for (Targets.Weed w : s.weed) {
            if (!near(jumps, w.i, w.i)) weed.add(w);
        }
        nw += replace(s.weed, weed);
        int nt = 0;
        List<Targets.Tree> trees = new ArrayList<Targets.Tree>();
        for (Targets.Tree t : s.trees) {
            if (!near(jumps, t.i0, t.i1)) trees.add(t);
        }
        nt += replace(s.trees, trees);
        // s.rocky is replaced by a new filtered list rather than changed in place. Java evaluates
        // the left size before the assignment, so the difference is the number removed.
        nt += s.rocky == null ? 0 : (s.rocky.size() - (s.rocky = filter(s.rocky, jumps)).size());
        return nw + nt;
    }

    /**
     * True when [i0, i1] overlaps any jump range widened by 100 pings on each side. For example, a
     * jump at 500-502 catches any target touching pings 400-602.
     */
    private static boolean near(List<int[]> jumps, int i0, int i1) {
        for (int[] j : jumps) if (i1 >= j[0] - 100 && i0 <= j[1] + 100) return true;
        return false;
    }

    private static List<Targets.Rocky> filter(List<Targets.Rocky> rocky, List<int[]> jumps) {
        List<Targets.Rocky> out = new ArrayList<Targets.Rocky>();
        for (Targets.Rocky r : rocky) if (!near(jumps, r.i, r.i)) out.add(r);
        return out;
    }

    /**
     * Turns runs of tall weed (h >= 1.8, not within 40 pings of a tree's centre, gaps of at most
     * 20 pings) into promoted forest trees.
     */
    static int promoteTallWeed(Pings pings, Targets.Struct s) {
        // Candidates need h >= 1.8, so NaN heights are excluded, and must be more than 40 pings
        // from every tree's centre. The trees are checked before any promoted tree is added.
        if (s == null) return 0;
        List<Targets.Weed> cand = new ArrayList<Targets.Weed>();
        for (Targets.Weed w : s.weed) {
            if (!(w.h >= 1.8)) continue;
            boolean centre = false;
            for (Targets.Tree t : s.trees)
                if (Math.abs(w.i - (t.i0 + t.i1) / 2.0) <= 40) { centre = true; break; }
            if (!centre) cand.add(w);
        }
        Collections.sort(cand, new Comparator<Targets.Weed>() {
            public int compare(Targets.Weed x, Targets.Weed y) { return Integer.compare(x.i, y.i); }
        });
        // Candidates sorted by ping form runs. A gap over 20 pings starts a new run: weed at 100,
        // 115 and 130 form one run, while 100 and 125 form two.
        List<List<Targets.Weed>> runs = new ArrayList<List<Targets.Weed>>();
        for (Targets.Weed w : cand) {
            List<Targets.Weed> run = runs.isEmpty() ? null : runs.get(runs.size() - 1);
            if (run == null || w.i - run.get(run.size() - 1).i > 20) {
                run = new ArrayList<Targets.Weed>();
                runs.add(run);
            }
            run.add(w);
        }
        IdentityHashMap<Targets.Weed, Boolean> used = new IdentityHashMap<Targets.Weed, Boolean>();
        int promoted = 0;
        for (List<Targets.Weed> run : runs) {
            Targets.Weed lead = run.get(0);
            // A single weed is promoted only if h >= 2.0, con >= 35 and area >= 2000. Runs of two
            // or more need nothing further.
            if (run.size() < 2 && !(lead.h >= 2.0 && orZero(lead.con) >= 35 && lead.area >= 2000)) continue;
            Targets.Weed shown = lead;
            for (Targets.Weed w : run) if (w.h > shown.h) shown = w;
            int i0 = lead.i, i1 = run.get(run.size() - 1).i;
            // The track length steps are capped at 1 m each. The tree width is that length clamped
            // to 1-4 m, and its height is the tallest weed's h capped at 7 m.
            double len = 0;
            for (int i = i0 + 1; i <= i1; i++)
                if (!Float.isNaN(pings.X[i]) && !Float.isNaN(pings.X[i - 1]))
                    len += Math.min(1.0, HqMath.hypot((double) pings.X[i] - pings.X[i - 1],
                            (double) pings.Y[i] - pings.Y[i - 1]));
            Targets.Tree t = new Targets.Tree();
            t.x = shown.x; t.y = shown.y; t.depth = shown.depth;
            t.h = Math.min(7.0, shown.h); t.w = Math.max(1.0, Math.min(4.0, len));
            t.fill = 0.5;
            // A NaN direction (missing positions at the run ends) becomes 0 through orZero.
            t.dir = orZero(StrictMath.atan2((double) pings.Y[i1] - pings.Y[i0], (double) pings.X[i1] - pings.X[i0]));
            t.i0 = i0; t.i1 = i1; t.area = 0; t.con = Double.NEGATIVE_INFINITY;
            for (Targets.Weed w : run) {
                t.area += w.area;
                t.con = Math.max(t.con, orZero(w.con));
            }
            t.forest = true; t.promoted = true;
            s.trees.add(t);
            // Consumed weed is tracked by identity, so equal-looking weed elsewhere in the list is
            // not removed with it.
            for (Targets.Weed w : run) used.put(w, Boolean.TRUE);
            promoted++;
        }
        if (promoted != 0) {
            List<Targets.Weed> kept = new ArrayList<Targets.Weed>();
            for (Targets.Weed w : s.weed) if (!used.containsKey(w)) kept.add(w);
            s.weed.clear();
            s.weed.addAll(kept);
        }
        return promoted;
    }

    /** Drops faint trees on a slope whose mid-column is dimmer than the water beside them. */
    static int pruneEmptySlopeTrees(Targets.Input in, Pings pings, Targets.Struct s) {
        // Only faint trees are tested. The inside band is 35-75% of the height above the tree's
        // depth, across its own pings. The outside band runs from 0.75h down to 0.06 m above the
        // depth, in windows of at least 30 pings beside it. For example, h = 2 and depth 6 give
        // inside 4.5-5.3 m.
        if (s == null) return 0;
        List<Targets.Tree> kept = new ArrayList<Targets.Tree>();
        for (Targets.Tree t : s.trees) {
            if (!t.faint) { kept.add(t); continue; }
            double h = t.h, bot = t.depth;
            int pad = Math.max(30, t.i1 - t.i0);
            double inside = mean(in, t.i0, t.i1, bot - h * 0.75, bot - h * 0.35);
            double outside = (mean(in, t.i0 - pad, t.i0 - 1, bot - h * 0.75, bot - 0.06)
                            + mean(in, t.i1 + 1, t.i1 + pad, bot - h * 0.75, bot - 0.06)) / 2;
            // A tree is dropped only when both tests fail: inside under 0.8x the outside and a
            // slope of at least 0.2 at its middle ping. An outside level of 0 keeps it.
            if (!(outside <= 0 ? false : inside / outside < 0.8)) kept.add(t);
            else if (!(slopeAt(pings, rndI((t.i0 + t.i1) / 2.0)) >= 0.2)) kept.add(t);
        }
        return replace(s.trees, kept);
    }

    /**
     * Drops weed on a slope (below con 58) whose band is not 1.08x brighter than the water
     * 25-60 pings to either side.
     */
    static int pruneSlopeSpeckleWeed(Targets.Input in, Pings pings, Targets.Struct s) {
        // Weed with con >= 58, or on a slope under 0.2 at its ping, is kept without sampling. The
        // others face the same own-against-ambient test as pruneSpeckleWeed, with the single 1.08
        // threshold.
        if (s == null) return 0;
        List<Targets.Weed> kept = new ArrayList<Targets.Weed>();
        for (Targets.Weed w : s.weed) {
            if (orZero(w.con) >= 58 || slopeAt(pings, w.i) < 0.2) { kept.add(w); continue; }
            double surfAbs = w.depth - w.h, botAbs = w.depth - 0.06;
            double own = mean(in, w.i - 3, w.i + 3, surfAbs, botAbs);
            double amb = (mean(in, w.i - 60, w.i - 25, surfAbs, botAbs)
                       + mean(in, w.i + 25, w.i + 60, surfAbs, botAbs)) / 2;
            if (own / Math.max(1, amb) >= 1.08) kept.add(w);
        }
        return replace(s.weed, kept);
    }

    /**
     * Drops weed whose top lies at a nearby fish's depth, and weak weed (below con 58) within
     * 60 pings of a school.
     */
    static int pruneWeedOnFish(Targets.Struct s, List<Targets.Fish> fish) {
        // The direct test needs the weed within 25 pings of a fish's run and its top (depth - h)
        // within 0.30 m of the fish depth. The school test needs only the fish's school flag, con
        // under 58 and 60 pings.
        if (s == null || fish == null || fish.isEmpty()) return 0;
        final double margin = 0.30, horizontal = 25;
        final double schoolConMax = 58;
        final int schoolMargin = 60;
        List<Targets.Weed> kept = new ArrayList<Targets.Weed>();
        for (Targets.Weed w : s.weed) {
            boolean remove = false;
            for (Targets.Fish f : fish) {
                boolean direct = w.i >= f.first - horizontal && w.i <= f.lastI + horizontal
                        && Math.abs(w.depth - w.h - f.depth) <= margin;
                boolean shallowSchool = f.school && orZero(w.con) < schoolConMax
                        && w.i >= f.first - schoolMargin && w.i <= f.lastI + schoolMargin;
                if (direct || shallowSchool) { remove = true; break; }
            }
            if (!remove) kept.add(w);
        }
        return replace(s.weed, kept);
    }

    /** Stamps rock = 0.9 in a disc around each rocky target that has a rock within 150 pings. */
    static int stampRocky(HQ.Result vis, Targets.Struct s, List<Targets.Rock> rocks) {
        // The grid is vis.W by vis.H with cell size vis.c, indexed row-major as gy * W + gx.
        // Nothing is stamped without rocky targets or rocks.
        if (vis == null || vis.rock == null || s == null || s.rocky == null || s.rocky.isEmpty()) return 0;
        if (rocks == null || rocks.isEmpty()) return 0;
        int nx = vis.W, ny = vis.H;
        double size = vis.c;
        float[] rock = vis.rock;
        byte[] mask = vis.mask;
        int stamped = 0;
        for (Targets.Rocky k : s.rocky) {
            boolean onRock = false;
            // The 150-ping test is inclusive here, while weedNearStonesToRocks uses a strict <
            // 150.
            for (Targets.Rock r : rocks) if (Math.abs(r.i - k.i) <= 150) { onRock = true; break; }
            if (!onRock) continue;
            // The radius is 12% of depth clamped to 0.6-2.2 m, then converted to cells. For
            // example, 10 m depth gives 1.2 m; with 0.5 m cells that is 2.4 cells, so offsets from
            // -3 to 3 are tested against the disc.
            double rM = Math.max(0.6, Math.min(2.2, k.depth * 0.12));
            double rC = rM / size;
            double cx = k.x / size, cy = k.y / size;
            int c0 = (int) Math.ceil(rC);
            for (int oy = -c0; oy <= c0; oy++) {
                for (int ox = -c0; ox <= c0; ox++) {
                    if (ox * ox + oy * oy > rC * rC) continue;
                    int gx = rndI(cx + ox), gy = rndI(cy + oy);
                    if (gx < 0 || gy < 0 || gx >= nx || gy >= ny) continue;
                    int idx = gy * nx + gx;
                    if (mask != null && mask[idx] == 0) continue;
                    // Cells already at 0.9 or above, and cells with a zero mask, are left alone.
                    // The count is the cells actually raised.
                    if (rock[idx] < 0.9) { rock[idx] = 0.9f; stamped++; }
                }
            }
        }
        return stamped;
    }

    /**
     * Drops weak weed whose bright cells near the bottom are mostly not in blobs at least
     * 6 cells tall.
     */
    static int pruneFlatSpeckleWeed(final Targets.Input in, final Pings pings, final Targets.Struct s) {
        // Each weed's decision is stored by index in keep. The kept weed is then collected in the
        // original list order.
        if (s == null) return 0;
        final List<Targets.Weed> weed = s.weed;
        final boolean[] keep = new boolean[weed.size()];
        Textures.par(weed.size(), new Textures.Rows() {
            public void run(int a, int b) {
                for (; a < b; a++) keep[a] = flatSpeckleKeep(in, pings, weed.get(a));
            }
        });
        List<Targets.Weed> out = new ArrayList<Targets.Weed>();
        for (int a = 0; a < keep.length; a++) if (keep[a]) out.add(weed.get(a));
        return replace(s.weed, out);
    }

    /** Threshold is the 90th percentile of the near-bottom samples 25-60 pings to either side. */
    private static boolean flatSpeckleKeep(Targets.Input in, Pings pings, Targets.Weed w) {
        // Faint weed, weed with con >= 42, and weed whose h is not positive are kept. The grid has
        // one cell per centimetre of weed height, at least 10, starting 4 cm above the bottom. For
        // example, h = 0.3 gives 30 cells.
        if (w.faint || orZero(w.con) >= 42 || !(w.h > 0)) return true;
        int vny = Math.max(10, rndI(w.h / 0.01));
        double[] buf = new double[256];
        int vn = 0;
        for (int d = -1; d <= 1; d += 2)
            for (int col = w.i + d * 25; Math.abs(col - w.i) <= 60; col += d)
                if (col >= 0 && col < pings.n && !Float.isNaN(pings.D[col]))
                    for (int g = 0; g < vny; g += 2) {
                        if (vn == buf.length) buf = Arrays.copyOf(buf, vn * 2);
                        buf[vn++] = val(in, col, pings.D[col] - 0.04 - g * 0.01);
                    }
        // With fewer than 50 reference samples the weed is kept. The threshold is the sample at
        // sorted index floor(0.9 * n).
        if (vn < 50) return true;
        Arrays.sort(buf, 0, vn);
        double thr = buf[(int) Math.floor(vn * 0.9)];
        // The tested grid covers the 25 pings from w.i - 12 to w.i + 12. Pings without a bottom
        // stay all zero, and with no lit cell at all the weed is dropped.
        byte[] grid = new byte[25 * vny];
        int fg = 0;
        for (int vi = 0; vi < 25; vi++) {
            int i = w.i - 12 + vi;
            if (i < 0 || i >= pings.n || Float.isNaN(pings.D[i])) continue;
            for (int g = 0; g < vny; g++) {
                int v = (val(in, i, pings.D[i] - 0.04 - g * 0.01) > thr) ? 1 : 0;
                grid[vi * vny + g] = (byte) v;
                fg += v;
            }
        }
        if (fg == 0) return false;
        int en = 0;
        // Only blobs spanning 6 or more cells (6 cm) count as upright growth. The weed is kept
        // when they hold at least 30% of the lit cells.
        for (int[] b : blobs(grid, 25, vny)) if (b[2] - b[1] + 1 >= 6) en += b[0];
        return (double) en / fg >= 0.30;
    }

    /** Drops non-school fish thinner than 0.03 m. */
    static int pruneThinFish(List<Targets.Fish> fish) {
        // School fish are always kept, and so is a fish whose thickness is NaN, since the test is
        // !(thk < 0.03).
        if (fish == null || fish.isEmpty()) return 0;
        List<Targets.Fish> kept = new ArrayList<Targets.Fish>();
        for (Targets.Fish f : fish) {
            if (f.school || !(f.thk < 0.03)) kept.add(f);
        }
        return replace(fish, kept);
    }

    /* Mean of the 3x3 neighbourhood (pings x 1 cm steps) around a sample. */
    private static double val9(Targets.Input in, int col, double abs) {
        // Samples outside the data read as 0 but the divisor stays 9, so values at the edges come
        // out lower.
        double s = 0;
        for (int d = -1; d <= 1; d++)
            s += val(in, col + d, abs - 0.01) + val(in, col + d, abs) + val(in, col + d, abs + 0.01);
        return s / 9;
    }

    /**
     * Turns low non-faint trees (h < 1.2) whose largest bright blob is under 13 cells tall into a
     * fish; the threshold is the 90th percentile of the near-bottom samples 25-80 pings to either side.
     */
    static int reclassLowBlobTrees(final Targets.Input in, final Pings pings, final Targets.Struct s,
                            final List<Targets.Fish> fish) {
        // Only non-faint trees with h < 1.2 are tested. The grid has round((h + 0.10) / 0.01)
        // one-centimetre cells from 3 cm above the bottom. For example, h = 0.5 gives 60 cells.
        if (s == null || fish == null) return 0;
        List<Targets.Tree> kept = new ArrayList<Targets.Tree>();
        List<Targets.Fish> added = new ArrayList<Targets.Fish>();
        for (Targets.Tree t : s.trees) {
            if (t.faint || !(t.h < 1.2)) { kept.add(t); continue; }
            int vny = rndI((t.h + 0.10) / 0.01);
            double[] buf = new double[512];
            int vn = 0;
            for (int d = -1; d <= 1; d += 2)
                for (int col = (d < 0 ? t.i0 : t.i1) + d * 25;
                     Math.abs(col - (d < 0 ? t.i0 : t.i1)) <= 80; col += d)
                    if (col >= 1 && col < pings.n - 1 && !Float.isNaN(pings.D[col]))
                        for (int g = 0; g < vny; g += 2) {
                            if (vn == buf.length) buf = Arrays.copyOf(buf, vn * 2);
                            buf[vn++] = val9(in, col, pings.D[col] - 0.03 - g * 0.01);
                        }
            // With fewer than 100 reference samples the tree is kept. The threshold is the 90th
            // percentile of the smoothed reference samples.
            if (vn < 100) { kept.add(t); continue; }
            Arrays.sort(buf, 0, vn);
            double thr = buf[(int) Math.floor(vn * 0.9)];
            int vw = t.i1 - t.i0 + 1;
            byte[] grid = new byte[vw * vny];
            for (int vi = 0; vi < vw; vi++) {
                int col = t.i0 + vi;
                if (col < 1 || col >= pings.n - 1 || Float.isNaN(pings.D[col])) continue;
                for (int g = 0; g < vny; g++)
                    grid[vi * vny + g] = (byte) (val9(in, col, pings.D[col] - 0.03 - g * 0.01) > thr ? 1 : 0);
            }
            int[] best = null;
            for (int[] b : blobs(grid, vw, vny)) if (best == null || b[0] > best[0]) best = b;
            // The largest blob by area decides. A tree is kept if nothing is lit or that blob
            // spans 13 cells (13 cm) or more.
            if (best == null || best[2] - best[1] + 1 >= 13) { kept.add(t); continue; }
            int ti = t.i0 + ((best[3] + best[4]) >> 1);
            int fl = t.i0 + best[3], ll = t.i0 + best[4];
            if (Float.isNaN(pings.X[ti])) { kept.add(t); continue; }
            {
                Targets.Fish f = new Targets.Fish();
                f.x = pings.X[ti]; f.y = pings.Y[ti];
                // The fish sits at the blob's middle cell. For example, cells 4-10 give a middle
                // of 7 and a depth of D - 0.03 - 0.07. The thickness is half a centimetre per
                // cell, at least 0.04, so those 7 cells give 0.04.
                f.depth = pings.D[ti] - 0.03 - (best[1] + best[2]) / 2.0 * 0.01;
                f.amp = 0.7; f.pings = ll - fl + 1; f.first = fl; f.lastI = ll;
                f.thk = Math.max(0.04, (best[2] - best[1] + 1) * 0.005);
                f.rise = 0; f.sag = 0; f.run = Math.min(0.5, Math.max(0.1, (ll - fl + 1) * 0.01));
                // Missing or zero end coordinates fall back to the centre ping's, and a NaN angle
                // becomes 0.
                f.dir = orZero(StrictMath.atan2(orDefault(pings.Y[ll], pings.Y[ti]) - orDefault(pings.Y[fl], pings.Y[ti]),
                        orDefault(pings.X[ll], pings.X[ti]) - orDefault(pings.X[fl], pings.X[ti])));
                added.add(f);
            }
        }
        // As in reclassSchools, the new fish are added only when trees were removed, and the count
        // is trees removed.
        int d = s.trees.size() - kept.size();
        if (d != 0) {
            s.trees.clear();
            s.trees.addAll(kept);
            fish.addAll(added);
        }
        return d;
    }

    /**
     * Drops rocks where the bottom changes by less than 4 mm between neighbouring pings within
     * 20 pings, given at least 10 valid pairs.
     */
    static int pruneSmoothStones(Pings pings, List<Targets.Rock> stones) {
        // Pairs run from max(1, i - 20) to min(n - 1, i + 20), comparing each depth with the one
        // before it. The rock list is changed in place.
        if (stones == null || stones.isEmpty()) return 0;
        List<Targets.Rock> kept = new ArrayList<Targets.Rock>();
        for (Targets.Rock s : stones) {
            int a = Math.max(1, s.i - 20), c = Math.min(pings.n - 1, s.i + 20);
            double vchg = 0;
            int nv = 0;
            for (int i = a; i <= c; i++) {
                float d0 = pings.D[i], d1 = pings.D[i - 1];
                if (Float.isNaN(d0) || Float.isNaN(d1)) continue;
                nv++;
                vchg = Math.max(vchg, Math.abs((double) d0 - d1));
            }
            // A rock is dropped only with at least 10 valid pairs whose largest step is under 4
            // mm. Sparse data keeps it.
            if (nv >= 10 && vchg < 0.004) continue;
            kept.add(s);
        }
        return replace(stones, kept);
    }

    /** Drops rocky targets with fewer than 4 pings of hardness data within 5 pings. */
    static int pruneRockyNoData(Pings pings, Targets.Struct s) {
        // Counts pings with a non-NaN hard value in the 11-ping window around each target, clipped
        // at the data ends.
        if (s == null || s.rocky == null || s.rocky.isEmpty()) return 0;
        List<Targets.Rocky> kept = new ArrayList<Targets.Rocky>();
        for (Targets.Rocky k : s.rocky) {
            int n = 0;
            for (int i = Math.max(0, k.i - 5); i <= Math.min(pings.n - 1, k.i + 5); i++)
                if (!Float.isNaN(pings.hard[i])) n++;
            if (n >= 4) kept.add(k);
        }
        return replace(s.rocky, kept);
    }

    /** Turns short non-faint, non-bed weed (h < 0.6) within 150 pings of a rock into rocks. */
    static int weedNearStonesToRocks(Pings pings, Targets.Struct s, List<Targets.Rock> stones) {
        // Rock pings are copied before any conversion, so rocks made from weed here never extend
        // the reach to other weed.
        if (s == null || stones == null) return 0;
        int[] rockIds = new int[stones.size()];
        int nr = 0;
        for (Targets.Rock r : stones) rockIds[nr++] = r.i;
        if (nr == 0) return 0;
        List<Targets.Weed> kept = new ArrayList<Targets.Weed>();
        List<Targets.Rock> converted = new ArrayList<Targets.Rock>();
        for (Targets.Weed w : s.weed) {
            boolean nearStone = false;
            for (int ri = 0; ri < nr; ri++)
                if (Math.abs(rockIds[ri] - w.i) < 150) { nearStone = true; break; }
            // The weed's own X must be present. Its rock size is clamped: h to 0.15-0.5 m and
            // width to 0.25-0.8 m from len, with 0.5 used when len is NaN or 0. The direction
            // comes from the track 5 pings either side.
            if (!w.bed && !w.faint && w.h < 0.6 && nearStone && !Float.isNaN(pings.X[w.i])) {
                int a = Math.max(0, w.i - 5), b = Math.min(pings.n - 1, w.i + 5);
                Targets.Rock rock = new Targets.Rock();
                rock.x = w.x; rock.y = w.y; rock.depth = w.depth;
                rock.h = Math.max(0.15, Math.min(0.5, w.h));
                rock.w = Math.max(0.25, Math.min(0.8, orDefault(w.len, 0.5)));
                rock.str = 0.85;
                rock.dir = orZero(StrictMath.atan2(orZero(pings.Y[b]) - orZero(pings.Y[a]),
                        orZero(pings.X[b]) - orZero(pings.X[a])));
                rock.i = w.i; rock.fromWeed = true;
                converted.add(rock);
            } else kept.add(w);
        }
        // Converted rocks are appended only when weed was removed, and the two counts always
        // match, so the return is both weed removed and rocks added.
        int d = s.weed.size() - kept.size();
        if (d != 0) {
            s.weed.clear();
            s.weed.addAll(kept);
            stones.addAll(converted);
        }
        return d;
    }

    /**
     * Drops faint trees whose upper half is no brighter (under 1.2x) than both the water above
     * them and the same band 25 pings and more to either side.
     */
    static int pruneWaterNoiseTrees(Targets.Input in, Pings pings, Targets.Struct s) {
        // Only faint trees are tested. own is 0.5h-0.9h above the bottom, above is the water h+0.3
        // to h+1.5 above the bottom, and side is the same band starting 25 pings beyond each end,
        // at least 20 pings wide.
        if (s == null) return 0;
        List<Targets.Tree> kept = new ArrayList<Targets.Tree>();
        for (Targets.Tree t : s.trees) {
            if (!t.faint) { kept.add(t); continue; }
            double h = t.h;
            int pad = Math.max(20, t.i1 - t.i0);
            double topR = h * 0.5, botR = h * 0.9;
            double own = meanR(in, pings, t.i0, t.i1, topR, botR);
            double above = meanR(in, pings, t.i0, t.i1, h + 0.3, h + 1.5);
            double side = (meanR(in, pings, t.i0 - 25 - pad, t.i0 - 25, topR, botR)
                         + meanR(in, pings, t.i1 + 25, t.i1 + 25 + pad, topR, botR)) / 2;
            // A tree is dropped only when all three levels are positive and own is under 1.2x
            // both. For example, own 50 against above 45 (1.11) and side 48 (1.04) is dropped; a
            // zero level keeps it.
            if (own > 0 && above > 0 && side > 0 && !(own / above >= 1.2) && !(own / side >= 1.2)) continue;
            kept.add(t);
        }
        return replace(s.trees, kept);
    }

    /** Drops trees whose top is less than 0.4 m below the surface. */
    static int pruneSurfaceTrees(Targets.Struct s) {
        // The top is depth - h. A tree whose top is NaN is kept, since the test is negated.
        if (s == null) return 0;
        List<Targets.Tree> kept = new ArrayList<Targets.Tree>();
        for (Targets.Tree t : s.trees) if (!(t.depth - t.h < 0.4)) kept.add(t);
        return replace(s.trees, kept);
    }

    /** Mean of 5 samples 2 cm apart centred on a depth. */
    private static double band(Targets.Input in, int i, double abs) {
        double s = 0;
        // The bound 0.041 rather than 0.04 lets the fifth sample through despite floating-point
        // drift in the repeated 0.02 steps.
        for (double o = -0.04; o <= 0.041; o += 0.02) s += val(in, i, abs + o);
        return s / 5;
    }

    /**
     * Drops trees whose brightest level is a layer at least 0.6 m above the tree's bottom that also
     * shows in 80% of the pings around it, with dim water between the layer and the bed.
     */
    static int pruneFloatingLayerTrees(Targets.Input in, Pings pings, Targets.Struct s) {
        // The bed is the shallowest valid bottom over the tree's pings; a tree with none is kept.
        if (s == null || s.trees.isEmpty()) return 0;
        int n = in.amp.n;
        List<Targets.Tree> kept = new ArrayList<Targets.Tree>();
        for (Targets.Tree t : s.trees) {
            double bed = 1E9;
            for (int i = t.i0; i <= t.i1; i++) if (!Float.isNaN(pings.D[i])) bed = Math.min(bed, pings.D[i]);
            if (!(bed < 1E9)) { kept.add(t); continue; }
            // brightness profile from the tree top down to 0.2 m above the bed, in 2 cm steps
            double[] depths = new double[64];
            double[] levels = new double[64];
            int m = 0;
            double peakAbs = Double.NaN, peak = -1;
            // Each level averages band() over every other ping of the tree. The peak is the first
            // strictly brightest level, and it must lie at least 0.6 m above the tree's depth.
            for (double abs = t.depth - t.h; abs <= bed - 0.2; abs += 0.02) {
                double sum = 0;
                int cnt = 0;
                for (int i = t.i0; i <= t.i1; i += 2) { sum += band(in, i, abs); cnt++; }
                double level = cnt != 0 ? sum / cnt : 0;
                if (m == depths.length) {
                    depths = Arrays.copyOf(depths, m * 2);
                    levels = Arrays.copyOf(levels, m * 2);
                }
                depths[m] = abs;
                levels[m] = level;
                m++;
                if (level > peak) { peakAbs = abs; peak = level; }
            }
            if (!(peak > 0) || t.depth - peakAbs < 0.6) { kept.add(t); continue; }
            // water level 0.5-1.5 m above the layer
            double sum = 0;
            int cnt = 0;
            for (int i = t.i0; i <= t.i1; i += 2)
                for (double abs = Math.max(0.3, peakAbs - 1.5); abs <= peakAbs - 0.5; abs += 0.05) {
                    sum += val(in, i, abs);
                    cnt++;
                }
            // The cut sits halfway between the water base and the peak. For example, base 40 and
            // peak 120 give 80.
            double base = cnt != 0 ? sum / cnt : 0;
            double cut = base + (peak - base) * 0.5;
            int seen = 0, lit = 0;
            // Pings up to 400 beyond each end, every other one, count only if their bottom lies at
            // least 0.3 m below the layer. At least 25 such pings, with 80% of them above the cut,
            // are needed.
            for (int i = t.i0 - 400; i <= t.i1 + 400; i += 2) {
                if (i >= t.i0 && i <= t.i1) continue;
                if (i < 0 || i >= n || Float.isNaN(pings.D[i]) || pings.D[i] < peakAbs + 0.3) continue;
                seen++;
                if (band(in, i, peakAbs) > cut) lit++;
            }
            if (seen < 25 || (double) lit / seen < 0.8) { kept.add(t); continue; }
            // The gap levels lie between 8 cm below the layer and 15 cm above the bed. Their
            // 5-level running mean, over the base floored at 1, must dip under 1.35 to drop the
            // tree. With fewer than 5 levels lo stays infinite and the tree is kept.
            double[] sub = new double[m];
            int k = 0;
            for (int j = 0; j < m; j++)
                if (depths[j] > peakAbs + 0.08 && depths[j] < bed - 0.15) sub[k++] = levels[j];
            double lo = Double.POSITIVE_INFINITY;
            for (int j = 2; j < k - 2; j++)
                lo = Math.min(lo, (sub[j - 2] + sub[j - 1] + sub[j] + sub[j + 1] + sub[j + 2]) / 5 / Math.max(1, base));
            if (!(lo < 1.35)) kept.add(t);
        }
        return replace(s.trees, kept);
    }

    /** Drops trees whose upper half is under 0.7x as bright as the water above them. */
    static int pruneDarkTopTrees(Targets.Input in, Pings pings, Targets.Struct s) {
        // Unlike pruneWaterNoiseTrees, faint and non-faint trees are both tested, with the same
        // top and above bands. Either level at 0 keeps the tree.
        if (s == null || s.trees.isEmpty()) return 0;
        List<Targets.Tree> kept = new ArrayList<Targets.Tree>();
        for (Targets.Tree t : s.trees) {
            double h = t.h;
            double top = meanR(in, pings, t.i0, t.i1, h * 0.5, h * 0.9);
            double above = meanR(in, pings, t.i0, t.i1, 0.3 + h, 1.5 + h);
            if (!(top > 0) || !(above > 0) || !(top / above < 0.7)) kept.add(t);
        }
        return replace(s.trees, kept);
    }

    /**
     * Height in metres of samples brighter than the water floor + 22 above the weed's return edge;
     * NaN when the column shows no return near the weed.
     */
    private static double ext(Targets.Input in, Amp.Reader reader, int i, Targets.Weed w) {
        // The peak is the strongest 5-sample mean from 0.6 m above the weed top to 0.4 m below its
        // depth. When every mean is 0 no peak is found and NaN is returned.
        byte[] col = reader.get(i);
        int ln = col.length;
        double r = res(in, i), o = off(in, i);
        int k0 = (int) Math.max(0, rnd((w.depth - w.h - 0.6 - o) / r));
        int k1 = (int) Math.min(ln - 1, rnd((w.depth + 0.4 - o) / r));
        int peakK = -1;
        double peak = 0;
        for (int k = k0; k <= k1; k++) {
            double v = sm(col, k);
            if (v > peak) { peakK = k; peak = v; }
        }
        if (peakK < 0) return Double.NaN;
        // water floor: median of every third sample from 0.5 m down to 0.6 m above the peak
        int w0 = (int) Math.max(0, rnd((0.5 - o) / r));
        int w1 = Math.max(w0 + 1, peakK - rndI(0.6 / r));
        int[] vals = new int[(w1 - w0 + 2) / 3 + 1];
        int vn = 0, past = 0;
        for (int k = w0; k < w1; k += 3) {
            if (k < ln) vals[vn++] = col[k] & 0xff;
            else past++;
        }
        Arrays.sort(vals, 0, vn);
        int all = past + vn;
        double floor = all == 0 ? 0 : ((all >> 1) < vn ? vals[all >> 1] : Double.NaN);
        // The edge is a quarter of the way from the floor to the peak. For example, floor 20 and
        // peak 100 give an edge of 40 and a lit level of 42. The top then moves upward from the
        // peak to the first sample not above the edge.
        double edge = (peak - floor) * 0.25 + floor;
        int top = peakK;
        while (top > 0 && sm(col, top) > edge) top--;
        double lit = floor + 22;
        double reach = Math.max(0.15, w.h + 0.1);
        int hits = 0;
        // Counting starts 3 cm above that top and goes upward until reach (h + 0.1, at least 0.15
        // m). Hits times the resolution give metres: 5 hits at 1 cm give 0.05.
        for (int k = top - rndI(0.03 / r); k > 0 && (top - k) * r <= reach; k--)
            if (sm(col, k) > lit) hits++;
        return hits * r;
    }

    /** Mean of up to 5 samples centred on index i. */
    private static double sm(byte[] col, int i) {
        // Near the column ends fewer samples are averaged, so the mean is taken over the samples
        // that exist.
        double s = 0;
        int c = 0;
        for (int d = -2; d <= 2; d++) {
            int k = i + d;
            if (k >= 0 && k < col.length) { s += (col[k] & 0xff); c++; }
        }
        return c != 0 ? s / c : 0;
    }

    /** Drops weed with no echo reaching 2 cm above its return edge within 12 pings (needs 5 readings). */
    static int pruneEdgeOnlyWeed(final Targets.Input in, final Pings pings, final Targets.Struct s) {
        // Each worker range makes one Amp.Reader and uses it for all of its weed, and each weed's
        // result goes into its own slot of keep.
        if (s == null || s.weed.isEmpty()) return 0;
        final int n = in.amp.n;
        final List<Targets.Weed> weed = s.weed;
        final boolean[] keep = new boolean[weed.size()];
        Textures.par(weed.size(), new Textures.Rows() {
            public void run(int a, int b) {
                Amp.Reader reader = in.amp.reader();
                for (; a < b; a++) {
                    Targets.Weed w = weed.get(a);
                    double most = 0;
                    int cnt = 0;
                    for (int i = Math.max(0, w.i - 12); i <= Math.min(n - 1, w.i + 12); i++) {
                        double e = ext(in, reader, i, w);
                        if (!Double.isNaN(e)) {
                            cnt++;
                            if (e > most) most = e;
                        }
                    }
                    // Weed with fewer than 5 usable readings among its 25 pings is kept. Otherwise
                    // one ping reaching 2 cm is enough to keep it.
                    keep[a] = cnt < 5 || most >= 0.02;
                }
            }
        });
        List<Targets.Weed> out = new ArrayList<Targets.Weed>();
        for (int a = 0; a < keep.length; a++) if (keep[a]) out.add(weed.get(a));
        return replace(s.weed, out);
    }

    /** Drops weed whose top is less than 0.6 m below the surface. */
    static int pruneSurfaceWeed(Targets.Struct s) {
        // Same test as pruneSurfaceTrees with a 0.6 m limit; a NaN top keeps the weed.
        if (s == null) return 0;
        List<Targets.Weed> kept = new ArrayList<Targets.Weed>();
        for (Targets.Weed w : s.weed) if (!(w.depth - w.h < 0.6)) kept.add(w);
        return replace(s.weed, kept);
    }

    /**
     * v == v is false only for NaN, so both NaN and 0 take the default.
     */
    private static double orDefault(double v, double d) { return (v == v && v != 0) ? v : d; }

    /**
     * Maps NaN to 0 and leaves every other value as it is.
     */
    private static double orZero(double d) { return (d == d && d != 0) ? d : 0; }
}
