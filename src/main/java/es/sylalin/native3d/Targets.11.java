package es.sylalin.native3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Targets {

    /** Orders {column, top} pairs by descending top. */
    private static final Comparator<int[]> BY_T_DESC = new Comparator<int[]>() {
        @Override
        public int compare(int[] a, int[] b) {
            return Integer.compare(b[1], a[1]);
        }
    };

    public static final class Tree {
        public double x, y;
        public double depth;
        /** Height above the floor, capped at 7 m. */
        public double h;
        public double w;
        public double fill;
        /** Heading in radians along the track segment the tree covers. */
        public double dir;
        /** First and last along-track indices the tree covers. */
        public int i0;
        public int i1;
        public boolean promoted;
        public boolean fallen;
        public int area;
        public double con;
        public boolean forest;
        public boolean faint;

        public double[] prof;
        public double crown;
        public int[] span;
    }

    public static final class Weed {
        public double x, y;
        public double depth;
        public double h;
        /** Along-track index of the weed. */
        public int i;
        public int span;
        public int maxC;
        public boolean slopeTip;
        public boolean reseated;
        public double len;
        public int area;
        public double con;
        public int hiA;
        public boolean faint;
        public double ld = Double.NaN;
        public double le = Double.NaN;
    }

    public static final class Rocky {
        public double x, y;
        public double depth;
        public double hard;
        public int i;
        public double r;
    }

    /** State for the second detection pass over 3-ping columns of echo cells. */
    private static final class DS {
        boolean[] OK3;
        int[] Q3;
        int[] c3Run;
        int[] cTop;
        int n3;
        int nC3;
        int nR3;
        int[] q3Cell;
        boolean[] q3Done;
        byte[] q3Hi;
        byte[] q3Lo;
        double[] q3Sum;
        long[] vis3;
        final List<Weed> weed;
        final List<Tree> trees;
        final Pings P;
        final Amp echos;
        final int n;
        final int[] be;
        final float[] res;
        final float[] off;
        final byte[] MED;
        final boolean[] OK;

        void second() {
            // Ceiling division: n = 7 gives 3 columns, and the last one holds only ping 6.
            n3 = (n + 2) / 3;
            OK3 = new boolean[n3];
            Q3 = new int[n3];
            Arrays.fill(Q3, -1);
            // Prefix offsets: the runs of column j lie from c3Run[j] up to c3Run[j + 1], and an
            // invalid column gets an empty range.
            c3Run = new int[n3 + 1];
            // Runs of strong cells per 3-ping column, 0.05 m per cell.
            int cap = Math.max(1024, n3 / 2);
            q3Lo = new byte[cap]; q3Hi = new byte[cap];
            q3Cell = new int[cap]; q3Sum = new double[cap];
            // Resample each column in blocks, then smooth across neighbouring columns.
            int blockSlices = 2048, guard = 2;
            // Two guard columns on each side let the blur reach 2 columns past the block edge, so
            // guard must not be smaller than the blur radius.
            float[] gb = new float[(blockSlices + 2 * guard) * 140];
            float[] cols = new float[blockSlices * 140];
            for (int j0 = 0; j0 < n3; j0 += blockSlices) {
                int j1 = Math.min(n3, j0 + blockSlices);
                int g0 = Math.max(0, j0 - guard), g1 = Math.min(n3, j1 + guard);
                // secondCol adds into gb, so every block starts from zeros.
                Arrays.fill(gb, 0f);
                final int g0f = g0, j0f = j0;
                Textures.par(g1 - g0, new Textures.Rows() { @Override public void run(int a, int b) {
                    Amp.Reader rd = echos.reader();
                    int g = g0f + a;
                    while (g < g0f + b) { secondCol(g, gb, (g - g0f) * 140, rd); g += 1; }
                } });
                // This must run after the resampling pass, because blurring reads the gb and OK3
                // values of guard columns that pass filled.
                Textures.par(j1 - j0, new Textures.Rows() { @Override public void run(int a, int b) {
                    int j = j0f + a;
                    while (j < j0f + b) { if (OK3[j]) secondBlur(j, gb, g0f, cols, (j - j0f) * 140); j++; }
                } });
                for (int j = j0; j < j1; j++) {
                    if (!OK3[j]) { c3Run[j + 1] = nR3; continue; }
                    int base = (j - j0) * 140;
                    boolean open = false;
                    // Cells 0 and 1 never start or join a run, and secondComp skips them too.
                    for (int c = 2; c < 140; c++) {
                        float v = cols[base + c];
                        if (v > 10.0F) {
                            if (!open) {
                                open = true;
                                if (nR3 == q3Lo.length) grow3();
                                // Cells go up to 139, which is beyond the signed byte range, so
                                // every read masks with 0xff.
                                q3Lo[nR3] = q3Hi[nR3] = (byte) c;
                                // q3Cell gives each run's first position in a dense numbering of
                                // all strong cells. Cell c of the run is q3Cell + c - lo, which is
                                // the index vis3 uses.
                                q3Cell[nR3] = nC3; q3Sum[nR3] = v; nR3++;
                            } else { q3Hi[nR3 - 1] = (byte) c; q3Sum[nR3 - 1] += v; }
                            nC3++;
                        } else { open = false; }
                    }
                    c3Run[j + 1] = nR3;
                }
            }
            // Top of the echo that starts near the floor, per column.
            cTop = new int[n3];
            for (int j = 0; j < n3; j++) {
                if (!OK3[j]) continue;
                int sc = 2;
                while (sc <= 8 && run3(j, sc) < 0) sc++;
                // Only a column with a strong cell in cells 2 to 8 (0.10 to 0.40 m) gets a top;
                // other columns keep 0.
                if (sc > 8) continue;
                // Gap-tolerant prefix: ride across up to two empty cells along the top echo.
                int miss = 0, end = sc;
                // Two empty cells in a row are bridged, but a third ends the top echo.
                for (int c = sc + 1; c < 140; c++) {
                    if (run3(j, c) >= 0) { end = c; miss = 0; }
                    else if (++miss > 2) break;
                }
                cTop[j] = end & 0xff;
            }
            q3Done = new boolean[nR3];
            // One bit per strong cell, rounded up to whole longs: nC3 = 65 needs 2.
            vis3 = new long[(nC3 + 63) >> 6];
            // Marks pings within 12 of an existing weed, shifted by 12 so negative offsets stay in
            // range. A weed at ping 5 sets zs[5..29], which zs[idx + 12] reads as pings -7 to 17.
            boolean[] zs = new boolean[n + 26];
            for (Weed w : weed) for (int i = -12; i <= 12; i++) {
                int t = w.i + i + 12;
                if (t >= 0 && t < zs.length) zs[t] = true;
            }
            // The stack is wrapped in an array so that a stack grown inside secondComp is kept for
            // later components.
            int[][] stack = { new int[1024] };
            for (int j = 0; j < n3; j++)
                for (int ri = c3Run[j], re = c3Run[j + 1]; ri < re; ri++) {
                    if (q3Done[ri]) continue;
                    secondComp(j * 140 + (q3Lo[ri] & 0xff), zs, stack);
                }
            // Raise non-faint weed to the local column top where that top is plausible.
            for (Weed w : weed) {
                if (w.faint) continue;
                int cj = w.i / 3;
                int t = 0;
                for (int dj = -1; dj <= 1; dj++) {
                    int j = cj + dj;
                    if (j >= 0 && j < n3) t = Math.max(t, cTop[j]);
                }
                double h = t * 0.05;
                // Weed is raised only by at least 0.1 m and never above 2.2 m. For example, a top
                // at cell 30 gives 1.5 m.
                if (h > w.h + 0.1 && h <= 2.2
                        && h >= spread(w.i) * 1.5 + 0.15
                        && !Targets.busy(trees, w.i, w.i)) {
                    w.h = h;
                }
            }
            // The run arrays are dropped after this pass, while cTop, OK3 and Q3 are kept.
            this.c3Run = null;
            q3Cell = null; q3Lo = null; q3Hi = null; q3Sum = null;
            q3Done = null; vis3 = null;
        }

        /** Resamples the pings of one 3-ping column onto 0.05 m cells above the bottom, averaged over its valid pings. */
        private void secondCol(int j, float[] gb, int base, Amp.Reader rd) {
            int count = 0;
            for (int s = j * 3; s < Math.min(n, j * 3 + 3); s++) {
                if (!OK[s]) continue;
                byte[] d = rd.get(s);
                double r = res[s], o = off[s];
                // halfCells is never below 1, so each cell averages at least 3 bins.
                int halfCells = (int) Math.max(1.0, Targets.rnd(0.02 / r));
                int minBin = Math.max(0, Targets.ir((0.3 - o) / r));
                int med = MED[s] & 0xff;
                for (int c = 0; c < 140; c++) {
                    int center = be[s] - Targets.ir(c * 0.05 / r);
                    double v = 0;
                    if (center - halfCells >= minBin) {
                        double sum = 0;
                        int t = 0;
                        for (int dd = -halfCells; dd <= halfCells; dd++) {
                            int b = center + dd;
                            // A window running past the end of the ping makes the cell NaN, and
                            // NaN never passes the > 10 test.
                            sum += b < d.length ? (d[b] & 0xff) : Double.NaN;
                            t++;
                        }
                        // The value is the excess over the ping's median, MED.
                        v = sum / t - med;
                    }
                    gb[base + c] += v;
                }
                count++;
                // Q3 keeps the first valid ping of the column, and weed and tree positions are
                // taken from it.
                if (Q3[j] < 0) Q3[j] = s;
            }
            // A column with no valid ping stays not OK3 and keeps the zeros gb was cleared to.
            if (count != 0) {
                OK3[j] = true;
                for (int c = 0; c < 140; c++) gb[base + c] = (float) ((double) gb[base + c] / count);
            }
        }

        /** Box average over 2 columns and 1 cell either way, skipping invalid columns. */
        private void secondBlur(int j, float[] gb, int g0, float[] cols, int dst) {
            for (int c = 0; c < 140; c++) {
                double s = 0; int t = 0;
                for (int dj = -2; dj <= 2; dj++) {
                    int jj = j + dj;
                    if (jj < 0 || jj >= n3 || !OK3[jj]) continue;
                    for (int dc = -1; dc <= 1; dc++) {
                        int cc = c + dc;
                        if (cc < 0 || cc >= 140) continue;
                        // The index stays inside gb because jj is within 2 columns of the block
                        // and guard is 2. An interior cell averages 5 × 3 = 15 values.
                        s += gb[(jj - g0) * 140 + cc];
                        t++;
                    }
                }
                cols[dst + c] = t != 0 ? (float) (s / t) : 0f;
            }
        }

        /** Flood-fills one component of strong cells and turns it into faint weed or tree candidates. */
        private void secondComp(int seed, boolean[] zs, int[][] stack) {
            OrdMap colCenter = new OrdMap();
            int[] stk = stack[0];
            int sp = 0;
            int aj = seed / 140, ac = seed % 140;
            int ari = run3(aj, ac);
            int ac0 = q3Cell[ari] + ac - (q3Lo[ari] & 0xff);
            // Java masks a long shift to its low 6 bits, so 1L << ac0 sets bit ac0 mod 64 inside
            // word ac0 >> 6.
            vis3[ac0 >> 6] |= (1L << ac0);
            q3Done[ari] = true;
            int small = q3Lo[ari] & 0xff, big = q3Hi[ari] & 0xff;
            int acc = big - small + 1;
            double coneSum = q3Sum[ari];
            int csli0 = small, csli1 = big;
            int flop0 = aj, flop1 = aj;
            stk[sp++] = seed;
            while (sp > 0) {
                int cs = stk[--sp];
                // Seeds and stack entries encode a cell as column × 140 + cell.
                int js = cs / 140, cc = cs % 140;
                int prev = colCenter.get(js);
                // colCenter keeps the highest cell reached in each column.
                if (prev == Integer.MIN_VALUE || cc > prev) colCenter.set(js, cc);
                for (int dj = -1; dj <= 1; dj++) {
                    int jj = js + dj;
                    if (jj < 0 || jj >= n3) continue;
                    int ri = c3Run[jj], re = c3Run[jj + 1]; // pointer-merged 3x3 sweep
                    for (int dc = -1; dc <= 1; dc++) {
                        int gc = cc + dc;
                        if (gc < 2 || gc >= 140) continue;
                        while (ri < re && (q3Hi[ri] & 0xff) < gc) ri++;
                        if (ri >= re) break;
                        if (gc < (q3Lo[ri] & 0xff)) continue;
                        int idx = q3Cell[ri] + gc - (q3Lo[ri] & 0xff);
                        // Cells are marked when pushed, so each strong cell enters the stack at
                        // most once and the stack never holds more than nC3 entries.
                        if ((vis3[idx >> 6] & (1L << idx)) != 0) continue;
                        vis3[idx >> 6] |= (1L << idx);
                        // A whole run is counted the first time any of its cells is reached. A
                        // run's cells are vertically adjacent, so the fill visits them all anyway
                        // and acc equals the component's cell count.
                        if (!q3Done[ri]) {
                            q3Done[ri] = true;
                            int new_ = q3Lo[ri] & 0xff, newA = q3Hi[ri] & 0xff;
                            acc += newA - new_ + 1; coneSum += q3Sum[ri];
                            if (new_ < csli0) csli0 = new_;
                            if (newA > csli1) csli1 = newA;
                            if (jj < flop0) flop0 = jj;
                            if (jj > flop1) flop1 = jj;
                        }
                        // The stack doubles in size, and the grown array is written back so the
                        // holder keeps it.
                        if (sp == stk.length) stack[0] = stk = Arrays.copyOf(stk, sp * 2);
                        stk[sp++] = jj * 140 + gc;
                    }
                }
            }
            // In metres at 0.05 m per cell: 8 is 0.40 m, 16 is 0.80 m, 30 is 1.50 m, 60 is 3 m and
            // 80 is 4 m.
            boolean needScar = csli0 > (csli1 >= 60 ? 16 : 8)
                    && csli1 >= 80 && csli1 - csli0 >= 40 && csli0 <= 60
                    && acc >= 800 && coneSum / acc >= 15;
            boolean needShrub = acc >= 400 && coneSum / acc >= 20;
            boolean dm2 = csli0 <= 8 && csli1 >= 10 && csli1 < (needShrub ? 26 : 30)
                    && acc >= 40 && coneSum / acc >= 19;
            // A component that matches here returns as weed and is never considered for trees.
            if (dm2) {
                // A low, dense component: report it as faint weed, at least 8 pings apart.
                double last = -1e9;
                for (int j = flop0; j <= flop1; j++) {
                    int t = colCenter.get(j);
                    if (t == Integer.MIN_VALUE || t < 10) continue;
                    int idx = Q3[j];
                    if (idx < 0 || Float.isNaN(P.X[idx]) || idx - last < 8) continue;
                    double h = t * 0.05;
                    if (h < spread(idx) * 1.5 + 0.15) continue;
                    // idx + 12 undoes the shift used when zs was filled.
                    if (zs[idx + 12] || Targets.busy(trees, idx, idx)) continue;
                    Weed w = new Weed();
                    w.x = P.X[idx]; w.y = P.Y[idx]; w.depth = P.D[idx];
                    w.h = h; w.i = idx; w.area = acc * 15;
                    w.con = 30 + coneSum / acc;
                    w.faint = true;
                    weed.add(w); last = idx;
                }
                return;
            }
            boolean whole = (csli0 <= (csli1 < 60 && !needShrub ? 8 : 16) || needScar)
                    && csli1 >= (needShrub ? 26 : 30) && acc >= 60;
            if (!whole) return;
            secondTrees(colCenter, csli0, flop0, flop1, acc, coneSum, needScar, needShrub);
        }

        private void secondTrees(OrdMap colCenter, int csli0, int flop0, int flop1, int area, double coneSum,
                                 boolean needScar, boolean needShrub) {
            int flopLen = flop1 - flop0 + 1;
            double[] wrun = new double[flopLen];
            boolean[] rimSeen = new boolean[flopLen];
            int prevPing = -1;
            double cyc = 0;
            // Cumulative along-track distance per column, each step capped at 1 m.
            for (int j = flop0; j <= flop1; j++) {
                int i = Q3[j];
                // Columns with no usable ping keep rimSeen false and a distance of 0. Step gaps of
                // 0.4, 2.5 and 0.3 m give 0.4, 1.4 and 1.7.
                if (i < 0 || Float.isNaN(P.X[i])) continue;
                if (prevPing >= 0)
                    cyc += Math.min(1.0, HqMath.hypot((double) P.X[i] - P.X[prevPing], (double) P.Y[i] - P.Y[prevPing]));
                wrun[j - flop0] = cyc; rimSeen[j - flop0] = true;
                prevPing = i;
            }
            List<int[]> keys = new ArrayList<>();
            for (int j = 0; j < colCenter.size; j++)
                if (colCenter.vals[j] >= (needShrub ? 26 : 30) && rimSeen[colCenter.keys[j] - flop0])
                    keys.add(new int[] { colCenter.keys[j], colCenter.vals[j] });
            // Descending take, so each survivor shields its neighbours.
            Collections.sort(keys, Targets.BY_T_DESC);
            // Dedup by along-track distance (2 m).
            List<Double> taken = new ArrayList<>();
            for (int[] c : keys) {
                int j = c[0], t = c[1];
                double w = wrun[j - flop0];
                boolean dup = false;
                for (double x : taken) if (Math.abs(x - w) < 2.0) { dup = true; break; }
                if (dup) continue;
                // The crown edges extend while a neighbour's top is at least 75% of the peak, so t
                // = 40 needs 30 cells. A column missing from colCenter reads 0 and stops the walk.
                int jl = j; while (jl - 1 >= flop0 && colCenter.getOr0(jl - 1) >= t * 0.75) jl--;
                int jh = j; while (jh + 1 <= flop1 && colCenter.getOr0(jh + 1) >= t * 0.75) jh++;
                double whi = rimSeen[jh - flop0] ? wrun[jh - flop0] : w;
                double wlo = rimSeen[jl - flop0] ? wrun[jl - flop0] : w;
                double crw = Math.max(0.3, whi - wlo);
                double canopy = t * 0.05;
                boolean scalloped = needShrub && !needScar && canopy < crw * 0.6
                        && canopy >= crw * 0.3 && crw <= 6;
                boolean misfit = needScar ? (canopy < crw * 0.5 || crw > 12)
                        : canopy >= 3 ? (canopy < crw * 0.45 || crw > 10)
                        : (canopy < crw * 0.6 || crw > 6);
                if (!scalloped && misfit) continue;
                // jl and jh are colCenter keys, so their columns hold strong cells, are OK3 and
                // have Q3 set.
                int isLo = Q3[j], isHi = Q3[jl];
                // This is the last ping of column jh, capped at n - 1.
                int isEnd = Math.min(n - 1, Q3[jh] + 2);
                if (isLo < 0 || Float.isNaN(P.X[isLo])) continue;
                if (Targets.busy(trees, isHi, isEnd)) continue;
                if (canopy < spread(isLo) * 1.5 + 0.6) continue;
                // D must exceed the canopy height by at least 1 m, so 2.5 m of canopy needs D of
                // 3.5 or more.
                if (P.D[isLo] - canopy < 1.0) continue;
                // Only accepted trees shield their neighbours; a rejected candidate blocks
                // nothing.
                taken.add(w);
                Tree tr = new Tree();
                tr.x = P.X[isLo]; tr.y = P.Y[isLo];
                tr.depth = P.D[isLo];
                tr.h = Math.min(7, canopy);
                tr.w = needScar ? Math.min(8, crw)
                        : scalloped ? Math.min(6, crw)
                        : Math.min(canopy >= 3 ? 4 : 1.6, crw);
                tr.fill = 0.4;
                tr.dir = Targets.or0(StrictMath.atan2((double) P.Y[isEnd] - P.Y[isHi],
                        (double) P.X[isEnd] - P.X[isHi]));
                tr.i0 = isHi; tr.i1 = isEnd;
                tr.area = area;
                tr.con = coneSum / area;
                tr.forest = !needScar && !scalloped;
                tr.faint = true;
                tr.crown = needScar ? csli0 * 0.05 : 0;
                tr.prof = Targets.profOf(colCenter, jl, jh);
                trees.add(tr);
                // At most 60 trees are made per component.
                if (taken.size() >= 60) return;
            }
        }

        void cleanup() {
            // The loop walks backwards so that remove(i) only shifts entries already checked.
            for (int i = weed.size() - 1; i >= 0; i--) {
                Weed w = weed.get(i);
                for (Tree t : trees) {
                    if (w.i < t.i0 - 3 || w.i > t.i1 + 3) continue;
                    if (t.crown > 0 && w.h < t.crown) continue; // weed under a crown stays
                    // A weed within 3 pings of a tree's span and taller than half the tree is
                    // dropped, so a 3 m tree removes weed above 1.5 m.
                    if (w.h > t.h * 0.5) {
                        weed.remove(i);
                        break;
                    }
                }
            }
            // Drop trees whose surrounding depth range is comparable to their height.
            for (int i = trees.size() - 1; i >= 0; i--) {
                Tree t = trees.get(i);
                double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
                for (int s = Math.max(0, t.i0 - 40); s <= Math.min(n - 1, t.i1 + 40); s++) {
                    double d = P.D[s];
                    if (!Double.isNaN(d)) { if (d < lo) lo = d; if (d > hi) hi = d; }
                }
                // A 2 m tree is dropped when depths within 40 pings range over 1.7 m or more. With
                // no valid depth, hi - lo is negative infinity and the tree stays.
                if (hi - lo >= t.h * 0.85) trees.remove(i);
            }
        }

        private static int spH(int i) { i *= 0x9e3779b9; return i ^ (i >>> 15); }
    }
}
