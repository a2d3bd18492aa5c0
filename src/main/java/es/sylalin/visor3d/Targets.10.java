/*
 * Turns labelled echo components into detected trees, fallen trunks and weeds. DS holds the run
 * buffers for each ping, the component list and the per-ping inputs. merge() first joins
 * components whose runs in one ping lie close together, then drops the run buffers. comp() is then
 * applied to each surviving component: it filters by extent and contrast, measures along-track
 * width, smoothness of the top line and height over the spread, and appends Tree or Weed objects
 * to the shared trees and weed lists. slope() separately fills slopeAl from bmed.
 */
package es.sylalin.visor3d;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Target detection: groups echo components into trees and weeds.
 */
public final class Targets {

    /**
     * One component spanning pings i0..i1 and rows rmin..rmax; area, hiA, sumA and sumC are
     * running totals, so merge() can fold one component into another by adding them.
     */
    private static final class PComp {
        int i0;
        int i1;
        int rmin;
        int rmax;
        int area;
        int hiA;
        double sumA;
        double sumC;    // summed contrast over the component
        int maxC;       // peak contrast
        boolean merged;
        /**
         * Entries whose get() returns Integer.MIN_VALUE are treated as absent; merge() keeps the
         * larger top per ping when folding two components.
         */
        OrdMap top = new OrdMap();  // key: ping index; value: top row reached at that ping
        /**
         * Set only by comp() when HQ.LUX is on; it routes a smooth but upright component to the
         * fallen-trunk test instead of discarding it.
         */
        boolean trunk;
    }

    /** A detected TREE. */
    public static final class Tree {
        public double x, y;        // top-weighted centroid
        public double dir;         // direction between the first and last ping (rad)
        public boolean faint;
        public boolean promoted;
        public boolean fallen;     // horizontal trunk
        public boolean forest;
        public double depth;       // top-weighted depth
        public double h;           // height (rmax / 100)
        public double w;           // along-track width
        public double fill;        // component area over the summed top values
        public double con;         // mean contrast
        public int area;           // component pixel count
        /**
         * With HQ.LUX these may be narrowed to pings whose top reaches 30% of rmax, so they can be
         * tighter than span.
         */
        public int i0, i1;         // first/last ping index
        /**
         * Holds {comp.i0, comp.i1}; assigned only for upright trees built under HQ.LUX and left
         * null otherwise.
         */
        public int[] span;         // full ping range of the component
        /**
         * Built by profOf from the component's top map between i0 and i1.
         */
        public double[] prof;
    }

    /** A detected WEED. */
    public static final class Weed {
        public double x, y;
        public double h;
        public double depth;
        public double len;
        /**
         * For slope tips this is the ping of the local top peak.
         */
        public int i;              // ping index
        public int area;           // component pixel count
        public int hiA;
        public double con;         // mean contrast
        public int maxC;           // peak contrast
        public int span;
        public boolean bed;
        public boolean slopeTip;   // a local peak on a sloping bottom
        public boolean faint;
        /**
         * ld and le start as NaN; nothing in this class assigns them.
         */
        public double ld = Double.NaN;
        public double le = Double.NaN;
        public boolean reseated;
    }

    /**
     * Shared state for one detection pass. The run arrays describe the runs of each ping; the
     * per-ping arrays are indexed by ping, from 0 to n-1.
     */
    private static final class DS {
        byte[] rHi;
        int[] rLab;
        byte[] rLo;
        byte[] rMaxA;
        /**
         * Runs of ping p occupy indices rStart[p] up to rStart[p+1]-1, so the array needs n+1
         * entries.
         */
        int[] rStart;
        int[] rSumA;
        /**
         * A component's list index is the label stored in rLab, so this list must stay in order
         * until merge() has finished reading runs.
         */
        final List<PComp> comps;
        final List<Weed> weed;
        final List<Tree> trees;
        final Pings P;
        final HQ.Result hq;
        final Amp echos;
        final int n;
        final int[] be;
        final float[] res;
        final float[] off;
        final byte[] MED;
        final boolean[] OK;
        /**
         * NaN marks pings without a value, and slope() skips those windows.
         */
        final float[] bmed;
        /**
         * slope() writes only entries whose window endpoints are valid; every other entry keeps
         * its earlier value.
         */
        final float[] slopeAl;

        /** Joins neighbouring components separated by a small gap within a ping, then drops the run buffers. */
        void merge() {
            int count = this.comps.size();
            int kept = 0;
            if (count > 1) {
                int size = this.comps.size();
                // Union-find forest over component labels, with each label starting as its own
                // root.
                int[] parent = new int[size];
                for (int c = 0; c < size; c++) {
                    parent[c] = c;
                }
                int row = 0;
                // Visits each ping's runs in stored order; row is incremented before reading the
                // end offset, which is why rStart needs n+1 entries.
                while (row < n) {
                    int[] rStart = this.rStart;
                    int run = rStart[row];
                    row++;
                    int runEnd = rStart[row];
                    // prevLab of -1 keeps the first run of each ping from linking to the previous
                    // ping's last run.
                    int prevLab = -1;
                    int prevHi = -100;
                    while (run < runEnd) {
                        int lo = rLo[run] & 0xff;
                        int lab = rLab[run];
                        // Only adjacent runs with different labels are linked, and only when both
                        // components pass goodComp.
                        if (prevLab >= 0 && lab != prevLab && Targets.goodComp(this.comps.get(lab))
                                && Targets.goodComp(this.comps.get(prevLab))) {
                            // The gap is this run's low row minus the previous run's high row. For
                            // example, prevHi 40 and lo 48 give a gap of 8, which is at most 12,
                            // so the runs join. A gap of 30 joins only if the upper component
                            // starts at row 10 or above and the lower one has mean contrast of at
                            // least 40.
                            int gap = lo - prevHi;
                            if (gap <= 12 || gap <= 50 && this.comps.get(prevLab).rmin <= 10
                                    && this.comps.get(lab).sumC / this.comps.get(lab).area >= 40.0) {
                                int rootA = Targets.fnd(parent, lab);
                                int rootB = Targets.fnd(parent, prevLab);
                                // The later run's root is attached under the earlier run's root;
                                // the equality check avoids self-loops.
                                if (rootA != rootB) {
                                    parent[rootA] = rootB;
                                }
                            }
                        }
                        prevHi = rHi[run] & 0xff;
                        run++;
                        prevLab = lab;
                    }
                }
                int mergedCount = 0;
                // Each non-root is folded directly into its final root, so chains of links
                // collapse in one pass. Roots satisfy root == c, so they are never marked merged.
                for (int c = 0; c < size; c++) {
                    int root = Targets.fnd(parent, c);
                    if (root != c) {
                        PComp into = this.comps.get(root);
                        PComp from = this.comps.get(c);
                        into.i0 = Math.min(into.i0, from.i0);
                        into.i1 = Math.max(into.i1, from.i1);
                        into.rmin = Math.min(into.rmin, from.rmin);
                        into.rmax = Math.max(into.rmax, from.rmax);
                        into.area += from.area;
                        into.sumA += from.sumA;
                        into.sumC += from.sumC;
                        into.maxC = Math.max(into.maxC, from.maxC);
                        into.hiA += from.hiA;
                        for (int k = 0; k < from.top.size; k++) {
                            int key = from.top.keys[k];
                            int val = from.top.vals[k];
                            int cur = into.top.get(key);
                            // MIN_VALUE means the target has no entry for that ping, so the source
                            // value is always taken there.
                            if (cur == Integer.MIN_VALUE || val > cur) {
                                into.top.set(key, val);
                            }
                        }
                        from.merged = true;
                        mergedCount++;
                    }
                }
                // Rebuilds the list without absorbed components in their original order. Indices
                // then no longer match rLab, which is why the run buffers are dropped right after.
                if (mergedCount != 0) {
                    List<PComp> list = new ArrayList<>(size - mergedCount);
                    for (PComp comp : this.comps) {
                        if (comp != null && !comp.merged) {
                            list.add(comp);
                        }
                    }
                    this.comps.clear();
                    this.comps.addAll(list);
                }
            }
            // Run buffers are released once labels are stale. A second call with more than one
            // component would dereference the null rStart.
            this.rStart = null;
            rLo = null;
            rHi = null;
            rMaxA = null;
            rSumA = null;
            rLab = null;
            // Compacts away null entries in place, which also covers the case where no merge
            // happened and the rebuild above was skipped, then trims the tail.
            for (PComp comp : this.comps) {
                if (comp != null) {
                    this.comps.set(kept, comp);
                    kept++;
                }
            }
            while (this.comps.size() > kept) {
                List<PComp> comps = this.comps;
                comps.remove(comps.size() - 1);
            }
        }

        /** Bottom slope over a window of +-15 pings, capped at 3. */
        void slope() {
            // The window is clamped at both ends; for example, i = 5 gives lo = 0 and hi = 20.
            for (int i = 0; i < n; i++) {
                int lo = Math.max(0, i - 15);
                int hi = Math.min(n - 1, i + 15);
                if (!Float.isNaN(this.bmed[lo]) && !Float.isNaN(this.bmed[hi]) && !Float.isNaN(P.X[lo])
                        && !Float.isNaN(P.X[hi])) {
                    // Distance is the hypot of the P.X/P.Y differences between the window ends,
                    // floored at 0.15. For example, a bmed change of 0.3 over a distance of 0.05
                    // is divided by 0.15, giving 2.0 rather than 6.0.
                    double dist = Math.max(0.15,
                            HqMath.hypot((double) P.X[hi] - P.X[lo], (double) P.Y[hi] - P.Y[lo]));
                    float[] slopeAl = this.slopeAl;
                    float[] bmed = this.bmed;
                    slopeAl[i] = (float) Math.min(3.0, Math.abs((double) bmed[hi] - bmed[lo]) / dist);
                }
            }
        }

        /** Classifies one component as a tree, a fallen trunk, slope tips or weeds. */
        void comp(PComp comp) {
            // Only components starting at row 35 or above, reaching row 25 or below and covering
            // at least three pings are considered; anything else yields nothing.
            if (comp.rmin <= 35) {
                int rmax = comp.rmax;
                int deepRmin = 25;
                if (rmax >= 25 && comp.i1 - comp.i0 >= 2) {
                    double meanCon = comp.sumC / Math.max(1, comp.area);
                    // The start-row limit is 10 below 1500 pixels and 25 above. The component must
                    // be at least 20 rows tall and pass one size and contrast pair: at least 120
                    // pixels with mean contrast 30, at least 40 with 45, or at least 1500 with 22.
                    // It is rejected only when both the hiA share is below 0.22 and mean contrast
                    // is below 40.
                    if (comp.rmin <= (comp.area < 1500 ? 10 : deepRmin) && comp.rmax - comp.rmin >= 20 && (comp.area >= 120
                            && meanCon >= 30.0 || comp.area >= 40 && meanCon >= 45.0 || comp.area >= 1500 && meanCon >= 22.0)
                            && (!((double) comp.hiA / Math.max(1, comp.area) < 0.22)
                            || !(comp.sumC / Math.max(1, comp.area) < 40.0))) {
                        // len is the summed hypot between consecutive pings that both have a P.X
                        // value, with each step capped at 1.0. For example, steps of 0.4, 2.0 and
                        // 0.5 give 1.9.
                        int k = comp.i0 + 1;
                        double len = 0.0;
                        for (; k <= comp.i1; k++) {
                            if (!Float.isNaN(P.X[k])) {
                                float[] xs = P.X;
                                int prev = k - 1;
                                if (!Float.isNaN(xs[prev])) {
                                    len += Math.min(1.0,
                                            HqMath.hypot((double) P.X[k] - P.X[prev], (double) P.Y[k] - P.Y[prev]));
                                }
                            }
                        }
                        // Drops short, low-contrast stretches longer than 2.5 (rmax below 60, mean
                        // contrast below 40) unless the peak contrast reaches 95.
                        if (comp.rmax >= 60 || !(len > 2.5) || !(comp.sumC / Math.max(1, comp.area) < 40.0)
                                || comp.maxC >= 95) {
                            long topSum = 0L;
                            for (int j = 0; j < comp.top.size; j++) {
                                topSum += (long) comp.top.vals[j];
                            }
                            // Area over summed tops; for example, area 900 with tops summing to
                            // 1000 gives 0.9. Above 0.85 with rmax of at least 60, only spans of
                            // 40 or more pings go on to slopeTips; shorter ones yield nothing.
                            if ((double) comp.area / Math.max(1L, topSum) > 0.85 && comp.rmax >= 60) {
                                if (comp.i1 - comp.i0 >= 40) {
                                    slopeTips(comp);
                                    return;
                                }
                            } else {
                                long topSum1 = 0L;
                                for (int j = 0; j < comp.top.size; j++) {
                                    topSum1 += (long) comp.top.vals[j];
                                }
                                double fill = (double) comp.area / Math.max(1L, topSum1);
                                // width uses the same capped step sum as len.
                                int m = comp.i0 + 1;
                                double width = 0.0;
                                for (; m <= comp.i1; m++) {
                                    if (!Float.isNaN(P.X[m])) {
                                        float[] xs = P.X;
                                        int prev = m - 1;
                                        if (!Float.isNaN(xs[prev])) {
                                            width += Math.min(1.0,
                                                    HqMath.hypot((double) P.X[m] - P.X[prev], (double) P.Y[m] - P.Y[prev]));
                                        }
                                    }
                                }
                                // tops near the window edge: extend them beyond the raster
                                if (comp.rmax >= 197) {
                                    for (int j = 0; j < comp.top.size; j++) {
                                        int key = comp.top.keys[j];
                                        int val = comp.top.vals[j];
                                        if (val >= 197) {
                                            int ext = Targets.extTop(echos, OK, res, off, MED, be, n, 200, key);
                                            if (ext > val) {
                                                comp.top.vals[j] = ext;
                                            }
                                        }
                                    }
                                    int maxTop = 0;
                                    for (int j = 0; j < comp.top.size; j++) {
                                        if (comp.top.vals[j] > maxTop) {
                                            maxTop = comp.top.vals[j];
                                        }
                                    }
                                    comp.rmax = maxTop;
                                }
                                // For example, rmax 150 gives a height of 1.5.
                                double height = comp.rmax * 0.01;
                                int p = comp.i0;
                                int topMax = -1;
                                int prevTop = -1;
                                int steps = 0;
                                int jumps = 0;
                                // Sums absolute top changes between consecutive pings that both
                                // have a top; an absent ping resets prevTop so no step spans the
                                // gap. For example, tops 100, 102, 101 give jumps 3 over 2 steps,
                                // a mean of 1.5, which is not below 1.5.
                                for (; p <= comp.i1; p++) {
                                    int top = comp.top.get(p);
                                    if (top == Integer.MIN_VALUE) {
                                        prevTop = -1;
                                    } else {
                                        if (prevTop >= 0) {
                                            jumps += Math.abs(top - prevTop);
                                            steps++;
                                        }
                                        prevTop = top;
                                    }
                                }
                                // a long, smooth top is bottom, unless it looks like a trunk
                                if (HQ.LUX) {
                                    // Large sentinel so the first top always becomes topMin;
                                    // topMax is filled only on this branch.
                                    int topMin = 1000000000;
                                    for (int j = 0; j < comp.top.size; j++) {
                                        int v = comp.top.vals[j];
                                        if (v < topMin) {
                                            topMin = v;
                                        }
                                        if (v > topMax) {
                                            topMax = v;
                                        }
                                    }
                                    int upright;
                                    if (comp.rmax >= 60
                                            && ((double) comp.hiA / Math.max(1, comp.area) >= 0.5 && topMax - topMin >= 35)) {
                                        upright = 1;
                                    } else {
                                        upright = 0;
                                    }
                                    comp.trunk = upright != 0 && width >= 1.5 && steps > 10 && (double) jumps / steps < 1.5;
                                    if (width >= 1.5 && steps > 10 && (double) jumps / steps < 1.5 && upright == 0) {
                                        return;
                                    }
                                } else if (width >= 1.5 && steps > 10 && (double) jumps / steps < 1.5) {
                                    return;
                                }
                                // Samples spread at every third ping starting at i0. The array
                                // size matches the sample count; for example, i0 10 and i1 20
                                // sample pings 10, 13, 16 and 19, and (20-10)/3+1 = 4.
                                double[] spreads = new double[(comp.i1 - comp.i0) / 3 + 1];
                                int q = comp.i0;
                                double maxSpread = 0.0;
                                int cnt = 0;
                                while (q <= comp.i1) {
                                    double spread = spread(q);
                                    int next = cnt + 1;
                                    spreads[cnt] = spread;
                                    if (spread > maxSpread) {
                                        maxSpread = spread;
                                    }
                                    q += 3;
                                    cnt = next;
                                }
                                // Takes the upper median for an even count; for example, 4 samples
                                // use index 2.
                                Arrays.sort(spreads, 0, cnt);
                                double medSpread;
                                if (cnt != 0) {
                                    medSpread = spreads[cnt >> 1];
                                } else {
                                    medSpread = 0.0;
                                }
                                // Components no taller than the median spread plus 0.15 yield
                                // nothing.
                                if (!(height < medSpread + 0.15)) {
                                    // With a low median spread, maxSpread falls back to the
                                    // 75th-percentile sample so one wide sample cannot block the
                                    // tests below; for example, cnt 8 uses index 6.
                                    if (HQ.LUX && cnt != 0 && medSpread < 0.2) {
                                        maxSpread = spreads[Math.min(cnt - 1, (int) Math.floor(cnt * 0.75))];
                                    }
                                    // Upright tree test: width at most 5, and either height at
                                    // least 1.0 and 0.4 above maxSpread, or height at least 0.6
                                    // and 0.3 above maxSpread with width at least 0.8 and fill
                                    // below 0.55.
                                    if (width <= 5.0 && (height >= 1.0 && height >= maxSpread + 0.4
                                            || height >= 0.6 && height >= maxSpread + 0.3 && width >= 0.8 && fill < 0.55)) {
                                        OrdMap top = comp.top;
                                        double weight = 0.0;
                                        double sx = 0.0;
                                        double sy = 0.0;
                                        double sd = 0.0;
                                        // Centroid and depth are averages weighted by each ping's
                                        // top row, skipping pings without a P.X value. A zero
                                        // total weight produces no tree and no weed.
                                        for (int j = 0; j < top.size; j++) {
                                            int key = top.keys[j];
                                            int val = top.vals[j];
                                            if (!Float.isNaN(P.X[key])) {
                                                float x = P.X[key];
                                                double wt = val;
                                                sx += x * wt;
                                                sy += P.Y[key] * wt;
                                                sd += P.D[key] * wt;
                                                weight += wt;
                                            }
                                        }
                                        if (weight != 0.0) {
                                            int first = comp.i0;
                                            int last = comp.i1;
                                            if (HQ.LUX) {
                                                // limit the extent to pings whose top reaches 30% of rmax
                                                first = comp.i1;
                                                last = comp.i0;
                                                for (int j = 0; j < top.size; j++) {
                                                    int key = top.keys[j];
                                                    if (top.vals[j] >= comp.rmax * 0.3) {
                                                        if (key < first) {
                                                            first = key;
                                                        }
                                                        if (key > last) {
                                                            last = key;
                                                        }
                                                    }
                                                }
                                                if (last < first) {
                                                    first = comp.i0;
                                                    last = comp.i1;
                                                }
                                            }
                                            Tree tree = new Tree();
                                            tree.x = sx / weight;
                                            tree.y = sy / weight;
                                            tree.depth = sd / weight;
                                            tree.h = height;
                                            tree.w = width;
                                            tree.fill = fill;
                                            // Heading from the first to the last chosen ping, as
                                            // atan2 of the P.Y and P.X differences.
                                            tree.dir = StrictMath.atan2((double) P.Y[last] - P.Y[first],
                                                    (double) P.X[last] - P.X[first]);
                                            tree.i0 = first;
                                            tree.i1 = last;
                                            tree.area = comp.area;
                                            tree.con = comp.sumC / comp.area;
                                            tree.prof = Targets.profOf(top, first, last);
                                            if (HQ.LUX) {
                                                tree.span = new int[]{comp.i0, comp.i1};
                                            }
                                            trees.add(tree);
                                            return;
                                        }
                                    } else if (comp.trunk) {
                                        if (width <= 12.0 && height >= 0.6 && height >= maxSpread + 0.3) {
                                            OrdMap top = comp.top;
                                            double weight = 0.0;
                                            double sx = 0.0;
                                            double sy = 0.0;
                                            double sd = 0.0;
                                            for (int j = 0; j < top.size; j++) {
                                                int key = top.keys[j];
                                                int val = top.vals[j];
                                                if (!Float.isNaN(P.X[key])) {
                                                    double x = P.X[key];
                                                    double wt = val;
                                                    sx += x * wt;
                                                    sy += P.Y[key] * wt;
                                                    sd += P.D[key] * wt;
                                                    weight += wt;
                                                }
                                            }
                                            if (weight != 0.0) {
                                                int first = comp.i0;
                                                int last = comp.i1;
                                                Tree tree = new Tree();
                                                tree.x = sx / weight;
                                                tree.y = sy / weight;
                                                tree.depth = sd / weight;
                                                tree.h = height;
                                                tree.w = width;
                                                tree.fill = fill;
                                                tree.dir = StrictMath.atan2((double) P.Y[last] - P.Y[first],
                                                        (double) P.X[last] - P.X[first]);
                                                tree.i0 = first;
                                                tree.i1 = last;
                                                tree.area = comp.area;
                                                tree.con = comp.sumC / comp.area;
                                                tree.prof = Targets.profOf(top, first, last);
                                                tree.fallen = true;
                                                trees.add(tree);
                                                return;
                                            }
                                        }
                                    } else {
                                        // Components that fail every tree test end here. Wide and
                                        // tall ones (width above 5, height at least 1) first let
                                        // forest fill the list, and weedOf then receives it,
                                        // possibly empty, with the width.
                                        List<int[]> list = new ArrayList<>();
                                        if (width > 5.0 && height >= 1.0) {
                                            forest(comp, list);
                                        }
                                        weedOf(comp, list, width);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /** Marks local top peaks that rise above the median of their neighbourhood as slope-tip weeds. */
        private void slopeTips(PComp comp) {
            // Holds the samples from -30 to +30 in steps of 2, which is at most 31 values.
            int[] around = new int[31];
            int k = comp.i0;
            // Far-negative sentinel so the first candidate passes the rule that accepted peaks lie
            // at least 6 pings apart.
            int lastK = -1000000000;
            double lastX = Double.NaN;
            double lastY = Double.NaN;
            for (; k <= comp.i1; k++) {
                int top = comp.top.get(k);
                if (top != Integer.MIN_VALUE && !Float.isNaN(P.X[k]) && k - lastK >= 6) {
                    boolean peak = true;
                    // A peak must have no present top strictly higher within ±4 pings; equal tops
                    // do not disqualify it.
                    for (int d = -4; d <= 4 && peak; d++) {
                        int other = comp.top.get(k + d);
                        if (other != Integer.MIN_VALUE && other > top) {
                            peak = false;
                        }
                    }
                    if (peak) {
                        int cnt = 0;
                        for (int d = -30; d <= 30; d += 2) {
                            int other = comp.top.get(k + d);
                            if (other != Integer.MIN_VALUE) {
                                around[cnt] = other;
                                cnt++;
                            }
                        }
                        // Needs at least 12 of the 31 neighbourhood samples. rise is the peak's
                        // top minus the median sample, scaled by 0.01; for example, 150 against a
                        // median of 110 gives 0.4.
                        if (cnt >= 12) {
                            Arrays.sort(around, 0, cnt);
                            double rise = (top - around[cnt >> 1]) * 0.01;
                            // rise must reach max(0.25, 5% of P.D); for example, P.D 8 needs 0.4.
                            // The peak must also lie at least 0.25 from the last accepted one by
                            // P.X/P.Y hypot.
                            if (!(rise < Math.max(0.25, P.D[k] * 0.05))
                                    && (Double.isNaN(lastX) || !(HqMath.hypot(P.X[k] - lastX, P.Y[k] - lastY) < 0.25))) {
                                // skip peaks where the bottom grid is flat
                                if (hq != null) {
                                    // gx and gy index the row-major hq.base grid, whose width is
                                    // hq.W. r is at least 2 cells; peaks within r cells of any
                                    // grid edge are skipped so the ±r lookups stay inside the
                                    // grid.
                                    int gx = Targets.ir(P.X[k] / hq.c);
                                    int gy = Targets.ir(P.Y[k] / hq.c);
                                    int r = (int) Math.max(2.0, Targets.rnd(1.5 / hq.c));
                                    int gw = hq.W;
                                    float[] base = hq.base;
                                    if (gx < r || gy < r || gx >= gw - r || gy >= hq.H - r) {
                                        continue;
                                    }
                                    int cell = gy * gw + gx;
                                    // Gradient from central differences over ±r cells in both
                                    // directions, divided by 2·r·hq.c. Below 0.15 the peak is
                                    // skipped, and because continue bypasses the updates at the
                                    // end, it does not reset the spacing checks.
                                    if (HqMath.hypot((double) base[cell + r] - base[cell - r],
                                            (double) base[(gy + r) * gw + gx] - base[(gy - r) * gw + gx])
                                            / (r * 2 * hq.c) < 0.15) {
                                        continue;
                                    }
                                }
                                Weed weed = new Weed();
                                weed.x = P.X[k];
                                weed.y = P.Y[k];
                                weed.depth = P.D[k];
                                // Height is capped at 1.5; the weed carries the area and mean
                                // contrast of the whole component.
                                weed.h = Math.min(1.5, rise);
                                weed.i = k;
                                weed.area = comp.area;
                                weed.con = comp.sumC / comp.area;
                                weed.slopeTip = true;
                                this.weed.add(weed);
                                // Only accepted peaks update the spacing state used by the 6-ping
                                // and 0.25-distance checks.
                                lastX = P.X[k];
                                lastY = P.Y[k];
                                lastK = k;
                            }
                        }
                    }
                }
            }
        }
    }
}
