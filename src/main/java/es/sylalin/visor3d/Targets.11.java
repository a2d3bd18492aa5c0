/*
 * Turns per-ping returns into tree and weed picks. For a forest component, forest() ranks column
 * tops by height and grows them into non-overlapping spans that become Tree records. weedOf walks
 * a component ping by ping and filters tops by height over spread, jaggedness, distance from kept
 * tree spans and depth against the bed grid, then attaches a lean fitted from nearby tops.
 * second() averages echo amplitude into columns of 3 pings by 140 rows, blurs them and stores
 * above-threshold cells as runs, then measures each column's top and uses those tops to raise weed
 * heights. Run arrays are built and freed inside second(), so run3 only works during that call.
 */
package es.sylalin.visor3d;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Detection of trees and weeds on the returns.
 */
public final class Targets {

    /**
     * Orders [ping, top] pairs by top value, highest first; forest() relies on this so taller tops
     * claim their along-track slot before shorter neighbours.
     */
    private static final Comparator<int[]> BY_T_DESC = new Comparator<int[]>() {
        public int compare(int[] a, int[] b) { return Integer.compare(b[1], a[1]); }
    };

    /**
     * Connected component summary: i0..i1 is an inclusive ping range, and top maps a ping to its
     * column top t, read as height t * 0.01; sumC / area gives the mean con stored on trees and
     * weeds.
     */
    private static final class PComp { int area; int hiA; int i0; int i1; int maxC; boolean merged; int rmax; int rmin; double sumA; double sumC; boolean trunk; OrdMap top = new OrdMap(); }

    public static final class Tree {
        public double x, y, depth, con, h;
        public boolean fallen;
        public double w, fill, crown;
        /** Bearing of the track across the blob, in radians. */
        public double dir;
        public int[] span;
        public boolean faint, forest, promoted;
        /** Ping index span of the blob. */
        public int i0, i1;
        public int area;
        public double[] prof;
    }

    public static final class Weed {
        public double x, y, depth;
        public double h;
        public boolean bed;
        public int i;
        public double len;
        public boolean slopeTip;
        /**
         * Stay NaN unless lean() finds a clear slope; ld is then a bearing and le a tilt, both in
         * radians.
         */
        public double ld = Double.NaN;
        public double le = Double.NaN;
        public int area;
        public double con;
        public int span;
        public boolean faint, reseated;
        public int hiA, maxC;
    }

    private final static class DS {
        final Pings P; final HQ.Result hq; final List<Tree> trees; final Amp echos;
        final float[] off, res; final int[] be; final byte[] MED; final boolean[] OK; final int n;
        int n3;
        boolean[] OK3; int[] Q3;
        /**
         * Run storage for second(): the runs of bin bn are indices c3Run[bn] to c3Run[bn + 1] - 1
         * in the parallel arrays q3Lo and q3Hi (unsigned row bounds), q3Cell (id of the run's
         * first cell) and q3Sum (summed blurred value); nR3 counts runs and nC3 counts cells.
         */
        int[] cTop; int[] c3Run; byte[] q3Lo, q3Hi; int[] q3Cell; double[] q3Sum; int nC3, nR3;
        final int[] jg;
        final List<Weed> weed;
        /**
         * q3Done marks runs already handed to secondComp; vis3 is a bitset with one bit per cell
         * id.
         */
        boolean[] q3Done; long[] vis3;

        /** Picks the tallest tops of a forest component as trees, skipping ones close to or overlapping others. */
        private void forest(PComp c, List<int[]> spans) {
            OrdMap top = c.top;
            List<double[]> ctr = new ArrayList<double[]>();
            // dst holds cumulative along-track distance per ping, indexed from c.i0; each step is
            // capped at 1, so a gap over NaN pings adds at most 1.
            double[] dst = new double[c.i1 - c.i0 + 1];
            boolean[] has = new boolean[c.i1 - c.i0 + 1];
            double dd = 0; int prev = -1;
            for (int i = c.i0; i <= c.i1; i++) {
                if (Float.isNaN(P.X[i])) continue;
                if (prev >= 0) dd += Math.min(1, HqMath.hypot((double) P.X[i] - P.X[prev], (double) P.Y[i] - P.Y[prev]));
                dst[i - c.i0] = dd; has[i - c.i0] = true; prev = i;
            }
            List<int[]> tops = new ArrayList<int[]>();
            for (int xs = 0; xs < top.size; xs++) {
                int i = top.keys[xs], t = top.vals[xs];
                // A top qualifies only with t of at least 100 (height 1.0) and a height at least
                // 0.4 above spread(i); pings without a position are dropped because they have no
                // dst.
                if (t < 100 || i < c.i0 || i > c.i1 || !has[i - c.i0] || !(t * 0.01 >= spread(i) + 0.4)) continue;
                tops.add(new int[]{i, t});
            }
            Collections.sort(tops, BY_T_DESC);
            for (int[] pk : tops) {
                int idx = pk[0], t = pk[1];
                double cd = dst[idx - c.i0];
                // Rejects a top whose along-track position is within 1.5 of an accepted centre;
                // because tops are sorted, the taller one wins.
                boolean clash = false; for (double[] ex : ctr) if (Math.abs(ex[0] - cd) < 1.5) { clash = true; break; }
                if (clash) continue;
                // Grows the span outward while neighbouring tops stay at or above half of t; pings
                // missing from top read as 0 and end the span.
                int i0 = idx; while (i0 - 1 >= c.i0 && top.getOr0(i0 - 1) >= t * 0.5) i0--;
                int j0 = idx; while (j0 + 1 <= c.i1 && top.getOr0(j0 + 1) >= t * 0.5) j0++;
                for (int[] sp : spans) {
                    int gap = Math.min(sp[3], j0) - Math.max(sp[2], i0) + 1;
                    // Overlap clashes only when it covers more than half of the shorter span:
                    // spans 10..19 and 15..24 share 5 pings, which is not more than 5, so both
                    // stay.
                    if (gap > 0.5 * Math.min(j0 - i0 + 1, sp[3] - sp[2] + 1)) { clash = true; break; }
                }
                if (clash) continue;
                double s0d = has[i0 - c.i0] ? dst[i0 - c.i0] : cd;
                double s1d = has[j0 - c.i0] ? dst[j0 - c.i0] : cd;
                double s = s1d - s0d;
                // Drops spans wider than 3 unless t is at least 150 and at least twice one edge
                // top: with t = 200 and edges 120 and 110, both doubled edges exceed 200 and the
                // span is dropped, while an edge of 100 keeps it.
                if (s > 3 && (t < 150 || (t < top.getOr0(i0) * 2 && t < top.getOr0(j0) * 2))) continue;
                // Width is the span length clamped to 0.30..1.6, so 0.1 gives 0.30 and 2.5 gives
                // 1.6.
                double w = Math.max(0.30, Math.min(1.6, s));
                spans.add(new int[]{idx, t, i0, j0});
                ctr.add(new double[]{cd, w});
                if (spans.size() >= 60) break;
            }
            // Pairs spans and ctr by index, which lines up only when spans enters empty, since
            // both lists grow together in the loop above.
            for (int xs = 0; xs < spans.size(); xs++) {
                int[] sp = spans.get(xs);
                Tree b = new Tree();
                b.x = P.X[sp[0]]; b.y = P.Y[sp[0]]; b.depth = P.D[sp[0]];
                b.h = sp[1] * 0.01;
                b.w = ctr.get(xs)[1];
                b.fill = 0.5;
                // The bearing runs from the span's first ping to its last.
                b.dir = or0(StrictMath.atan2((double) P.Y[sp[3]] - P.Y[sp[2]], (double) P.X[sp[3]] - P.X[sp[2]]));
                b.i0 = sp[2]; b.i1 = sp[3];
                b.area = c.area;
                b.con = c.sumC / c.area;
                b.forest = true;
                b.prof = profOf(top, sp[2], sp[3]);
                trees.add(b);
            }
        }

        /** Picks weed tops in a component: columns tall and jagged enough, away from trees and above the bed. */
        private void weedOf(PComp c, List<int[]> keep, double wl) {
            OrdMap top = c.top;
            double px = Double.NaN, py = Double.NaN;
            for (int i = c.i0; i <= c.i1; i++) {
                // Tops under 20 (height 0.2) and pings without a position are never weeds.
                int t = top.get(i); if (t == Integer.MIN_VALUE || t < 20 || Float.isNaN(P.X[i])) continue;
                boolean near = false;
                // Pings within 3 of any kept tree span belong to that tree and are skipped.
                if (!keep.isEmpty()) for (int[] tr : keep) if (i >= tr[2] - 3 && i <= tr[3] + 3) { near = true; break; }
                if (near) continue;
                // Next to trees, tops of 80 or more must pass a stricter jag test: jg[1] of at
                // least 6 and jg[0] / jg[1] of at least 3.
                if (!keep.isEmpty() && t >= 80) { jag(top, c.i0, c.i1, i, jg); if (jg[1] < 6 || !((double) jg[0] / jg[1] >= 3.0)) continue; }
                double h = t * 0.01;
                jag(top, c.i0, c.i1, i, jg);
                // Low tops under 45 with jg[1] of at least 6 and a jag ratio under 1.5 are
                // dropped.
                if (t < 45 && jg[1] >= 6 && (double) jg[0] / jg[1] < 1.5) continue;
                double sp = spread(i);
                // Height must clear spread(i) by 0.15; between that and 1.5 * spread + 0.15 the
                // top also needs jg[1] of at least 4 and a ratio of 3. With spread 0.2, h under
                // 0.35 is dropped and h of 0.35..0.45 needs the jag test.
                if (h < sp + 0.15) continue;
                if (h < 1.5 * sp + 0.15) { jag(top, c.i0, c.i1, i, jg); if (jg[1] < 4) continue; if (!((double) jg[0] / jg[1] >= 3.0)) continue; }
                // Keeps one weed per 0.25 of position; each candidate is measured only against the
                // last weed accepted in this component.
                if (!Double.isNaN(px) && HqMath.hypot(P.X[i] - px, P.Y[i] - py) < 0.25) continue;
                // When a bed grid exists, a ping deeper than its bed cell by more than max(0.30,
                // 0.6 * h) is dropped; for t = 100 the allowance is 0.60.
                if (hq != null) { double gx = rnd(P.X[i] / hq.c), gy = rnd(P.Y[i] / hq.c); if (gx >= 0 && gy >= 0 && gx < hq.W && gy < hq.H && P.D[i] - hq.base[(int) gy * hq.W + (int) gx] > Math.max(0.30, t * 0.6 * 0.01)) continue; }
                Weed wd = new Weed();
                wd.x = P.X[i]; wd.y = P.Y[i]; wd.depth = P.D[i];
                wd.h = h;
                wd.i = i;
                wd.area = c.area;
                wd.con = c.sumC / c.area;
                wd.span = c.i1 - c.i0 + 1;
                wd.len = wl;
                wd.maxC = c.maxC; wd.hiA = c.hiA;
                lean(c, i, wd);
                weed.add(wd);
                px = P.X[i]; py = P.Y[i];
            }
        }

        /** Fits height against along-track distance around i; a clear slope sets the weed's lean direction and angle. */
        private void lean(PComp c, int i, Weed wd) {
            OrdMap top = c.top;
            // Up to 13 points behind i and 12 ahead fit in the 26 slots.
            double[] s = new double[26], z = new double[26];
            int m = 0; double acc = 0; int pv = -1;
            // Walks back from i with negative along-track distance, so points behind i get s <= 0;
            // pings without a top still advance the distance.
            for (int k = i; k >= Math.max(c.i0, i - 12); k--) {
                if (Float.isNaN(P.X[k])) continue;
                if (pv >= 0) acc -= HqMath.hypot((double) P.X[k] - P.X[pv], (double) P.Y[k] - P.Y[pv]);
                int t = top.get(k);
                if (t != Integer.MIN_VALUE) { s[m] = acc; z[m] = t * 0.01; m++; }
                pv = k;
            }
            acc = 0; pv = i;
            for (int k = i + 1; k <= Math.min(c.i1, i + 12); k++) {
                if (Float.isNaN(P.X[k])) continue;
                acc += HqMath.hypot((double) P.X[k] - P.X[pv], (double) P.Y[k] - P.Y[pv]);
                int t = top.get(k);
                if (t != Integer.MIN_VALUE) { s[m] = acc; z[m] = t * 0.01; m++; }
                pv = k;
            }
            double Ss = 0, St = 0, Sss = 0, Stt = 0, Sst = 0; int cnt = 0;
            for (int k = 0; k < m; k++) { double u = s[k], v = z[k]; cnt++; Ss += u; St += v; Sss += u * u; Sst += u * v; Stt += v * v; }
            double vv = Sss - Ss * Ss / Math.max(1, cnt), vt = Stt - St * St / Math.max(1, cnt), cv = Sst - Ss * St / Math.max(1, cnt);
            // Needs at least 8 points and real spread in both distance and height, otherwise ld
            // and le stay NaN.
            if (!(cnt >= 8 && vv > 1e-4 && vt > 1e-5)) return;
            // g is the least-squares slope of height over distance, and r2 is the squared
            // correlation.
            double g = cv / vv, r2 = cv * cv / (vv * vt);
            double rlo = Double.POSITIVE_INFINITY, rhi = Double.NEGATIVE_INFINITY;
            for (int k = 0; k < m; k++) { if (z[k] < rlo) rlo = z[k]; if (z[k] > rhi) rhi = z[k]; }
            // Only a moderate slope (0.15 < |g| < 1.2), a good fit (r2 >= 0.75) and a height range
            // of at least 0.2 count as lean.
            if (!(Math.abs(g) < 1.2 && Math.abs(g) > 0.15 && r2 >= 0.75 && rhi - rlo >= 0.2)) return;
            int lo = Math.max(c.i0, i - 12), hi = Math.min(c.i1, i + 12);
            // Direction follows the track from the window's first ping to its last and is flipped
            // by pi when height falls along it; g = 0.5 gives le = atan(0.5), about 0.464.
            wd.ld = toFixed(StrictMath.atan2((double) P.Y[hi] - P.Y[lo], (double) P.X[hi] - P.X[lo]) + (g < 0 ? Math.PI : 0), 3);
            wd.le = toFixed(StrictMath.atan(Math.abs(g)), 3);
        }

        /**
         * Runs of a cell are stored in rising row order, so the scan stops once row c lies below a
         * run's start; & 255 reads row bytes as unsigned, since rows reach 139.
         */
        private int run3(int cell, int c) { for (int k = c3Run[cell]; k < c3Run[cell + 1]; k++) { if (c < (q3Lo[k] & 255)) return -1; if (c <= (q3Hi[k] & 255)) return k; } return -1; }
        /**
         * Grows all four run arrays together by half, e.g. 1024 to 1536, since they share the run
         * index.
         */
        private void grow3() { int len = q3Lo.length + (q3Lo.length >> 1); q3Lo = Arrays.copyOf(q3Lo, len); q3Hi = Arrays.copyOf(q3Hi, len); q3Cell = Arrays.copyOf(q3Cell, len); q3Sum = Arrays.copyOf(q3Sum, len); }

        /** Builds the grid of 3-ping columns above the bed, links its components and raises weed heights to the column tops. */
        void second() {
            // One bin per 3 pings, rounded up: n = 10 gives 4 bins, and the last holds ping 9
            // alone.
            n3 = (n + 3 - 1) / 3;
            OK3 = new boolean[n3]; Q3 = new int[n3];
            Arrays.fill(Q3, -1);
            c3Run = new int[n3 + 1];
            q3Lo = new byte[Math.max(1024, n3 / 2)]; q3Hi = new byte[q3Lo.length];
            q3Cell = new int[q3Lo.length]; q3Sum = new double[q3Lo.length];
            // Bins go in blocks of 2048. gb holds a block plus 2 halo bins on each side, so the
            // blur sees neighbours across block edges; cols holds the blurred block.
            float[] gb = new float[(2048 + 4) * 140], cols = new float[2048 * 140];
            for (int bn0 = 0; bn0 < n3; bn0 += 2048) {
                final int binCount0 = bn0, gFrom = Math.max(0, bn0 - 2), gTo = Math.min(n3, binCount0 + 2048 + 2);
                // gb must be zeroed because secondCol adds into it.
                Arrays.fill(gb, 0f);
                // Halo bins are filled here too, so a bin near a block edge is computed in two
                // blocks; Q3 keeps its first value.
                Textures.par(gTo - gFrom, new Textures.Rows() { public void run(int a, int b) { Amp.Reader rd = echos.reader(); for (int bn = gFrom + a; bn < gFrom + b; bn++) secondCol(bn, gb, (bn - gFrom) * 140, rd); } });
                final int binCount0b = bn0;
                // The blur reads gb at offsets relative to gFrom and writes cols relative to the
                // block start.
                Textures.par(Math.min(n3, binCount0b + 2048) - bn0, new Textures.Rows() { public void run(int a, int b) { for (int bn = binCount0b + a; bn < binCount0b + b; bn++) if (OK3[bn]) secondBlur(bn, gb, gFrom, cols, (bn - binCount0b) * 140); } });
                for (int bn = binCount0; bn < Math.min(n3, binCount0 + 2048); bn++) {
                    // Bins without data get an empty run range, so c3Run stays cumulative.
                    if (!OK3[bn]) { c3Run[bn + 1] = nR3; continue; }
                    int off = (bn - binCount0) * 140; boolean on = false;
                    for (int c = 2; c < 140; c++) {
                        float v = cols[off + c];
                        // A run is a stretch of rows whose blurred value exceeds 10; each such row
                        // takes the next cell id, and the run records the id of its first cell.
                        if (!(v > 10)) { on = false; continue; }
                        if (!on) { if (nR3 == q3Lo.length) grow3(); q3Lo[nR3] = q3Hi[nR3] = (byte) c; q3Cell[nR3] = nC3; q3Sum[nR3] = v; nR3++; on = true; }
                        else { q3Hi[nR3 - 1] = (byte) c; q3Sum[nR3 - 1] += v; }
                        nC3++;
                    }
                    c3Run[bn + 1] = nR3;
                }
            }
            cTop = new int[n3];
            for (int bn = 0; bn < n3; bn++) {
                if (!OK3[bn]) continue;
                // The first occupied row among 2..8 starts the column top, which climbs while at
                // most 2 consecutive rows are empty. Rows 3,4,5,7,8,12 give a top of 8, and bins
                // with nothing in 2..8 keep top 0.
                int topC = 2; while (topC <= 8 && run3(bn, topC) < 0) topC++;
                if (topC <= 8) {
                    int misses = 0;
                    for (int c = topC + 1; c < 140; c++) {
                        if (run3(bn, c) >= 0) { topC = c; misses = 0; } else if (++misses > 2) break;
                    }
                    cTop[bn] = topC & 0xFF;
                }
            }
            q3Done = new boolean[nR3]; vis3 = new long[(nC3 + 63) >> 6];
            boolean[] near = new boolean[n + 26];
            // near is indexed by ping + 12 and marks pings within 12 of any weed.
            for (Weed wd : weed) for (int k = -12; k <= 12; k++) if (wd.i + k + 12 >= 0 && wd.i + k + 12 < near.length) near[wd.i + k + 12] = true;
            int[][] cellsBox = new int[1][1024];
            // Every run not yet claimed seeds secondComp at its first cell, with the id bin * 140
            // + row.
            for (int bn = 0; bn < n3; bn++) {
                for (int k = c3Run[bn]; k < c3Run[bn + 1]; k++) {
                    if (q3Done[k]) continue;
                    secondComp(bn * 140 + (q3Lo[k] & 0xFF), near, cellsBox);
                }
            }
            for (Weed wd : weed) {
                if (wd.faint) continue;
                int blk = wd.i / 3, bestC = 0;
                for (int o = -1; o <= 1; o++) if (blk + o >= 0 && blk + o < n3) bestC = Math.max(bestC, cTop[blk + o]);
                // Rows are 0.05 apart, so the highest top among the weed's bin and its two
                // neighbours becomes a height. bestC = 30 gives 1.5, which replaces a height of
                // 1.2 if it is at most 2.2, clears 1.5 * spread + 0.15 and no tree claims the
                // ping.
                double hq2 = bestC * 0.05;
                if (hq2 > wd.h + 0.1 && hq2 <= 2.2 && hq2 >= spread(wd.i) * 1.5 + 0.15 && !busy(trees, wd.i, wd.i)) wd.h = hq2;
            }
            // Run storage is released here; cTop, OK3 and Q3 stay.
            c3Run = null; q3Cell = null; q3Lo = q3Hi = null; q3Sum = null; q3Done = null; vis3 = null;
        }

        private void secondCol(int bn, float[] g, int o, Amp.Reader rd) {
            int c = bn * 3; int valid = 0;
            for (int ce = c; ce < Math.min(n, c + 3); ce++) {
                if (!OK[ce]) continue;
                byte[] ln = rd.get(ce);
                // near0 is the half-width of the averaging window in samples, at least 1, so r0 =
                // 0.01 gives 2 (5 samples). first0 is the sample for 0.30 given offset o0, clipped
                // at 0.
                double r0 = res[ce], o0 = off[ce]; int near0 = (int) Math.max(1.0, rnd(0.02 / r0));
                int first0 = Math.max(0, ir((0.30 - o0) / r0)); int med0 = MED[ce] & 255;
                for (int di = 0; di < 140; di++) {
                    // Row di sits di * 0.05 above sample be[ce], counted toward smaller sample
                    // indices.
                    int s = be[ce] - ir(di * 0.05 / r0);
                    double dBs = 0;
                    // A row whose window would dip below first0 adds 0; otherwise it adds the
                    // window mean minus the ping's MED value. A window past the line's end yields
                    // NaN, which then fails the v > 10 test in second().
                    if (s - near0 >= first0) { double sm = 0; int nn = 0; for (int t = -near0; t <= near0; t++) { int si = s + t; sm += si < ln.length ? (ln[si] & 255) : Double.NaN; nn++; } dBs = sm / nn - med0; }
                    int twD = o + di; g[twD] = (float) (g[twD] + dBs);
                }
                valid++;
                // Q3 keeps the first usable ping of the bin.
                if (Q3[bn] < 0) Q3[bn] = ce;
            }
            if (valid == 0) return;
            OK3[bn] = true;
            // The column is the mean over usable pings; OK3 is set only when there was at least
            // one.
            for (int di = 0; di < 140; di++) g[o + di] = (float) ((double) g[o + di] / valid);
        }

        private void secondBlur(int bn, float[] g, int gb, float[] cols, int o) {
            for (int di = 0; di < 140; di++) {
                double sum = 0; int nn = 0;
                // Box mean over 5 bins by 3 rows that skips bins without data and rows outside
                // 0..139: an interior cell with all neighbours usable averages 15 values, and a
                // cell on row 0 averages at most 10.
                for (int dn = -2; dn <= 2; dn++) { int nb = bn + dn; if (nb < 0 || nb >= n3 || !OK3[nb]) continue;
                    for (int t = -1; t <= 1; t++) { int d = di + t; if (d < 0 || d >= 140) continue; sum += g[(nb - gb) * 140 + d]; nn++; } }
                cols[o + di] = nn > 0 ? (float) (sum / nn) : 0f;
            }
        }
    }
}
