/*
 * Holds the records for trees, weed and rocky targets found along a track, plus DS, which runs a
 * second detection pass over the echo data of each ping. In second(), pings are grouped three at a
 * time into columns, and each column is resampled onto 140 cells of 0.05 m above the bottom. The
 * columns are then box-blurred and scanned for runs of cells above 10. Those runs yield a
 * per-column top of the echo starting near the floor, are handed to secondComp, and finally lift
 * the height of non-faint weed. All scratch arrays live in DS fields and are released at the end
 * of second().
 */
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
            // Swapping the arguments to Integer.compare gives descending order without the
            // overflow risk of subtraction.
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
        /**
         * ld and le stay NaN until some code assigns them.
         */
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
        /**
         * OK3[j] is true once column j has at least one valid ping; Q3[j] holds its first valid
         * ping index, or -1.
         */
        boolean[] OK3;
        int[] Q3;
        /**
         * Prefix counts: the runs of column j are indices c3Run[j] up to c3Run[j+1]-1, and
         * c3Run[0] stays 0.
         */
        int[] c3Run;
        int[] cTop;
        int n3;
        /**
         * nC3 counts strong cells over all columns and nR3 counts runs; q3Cell[r] is the global
         * index of the first cell of run r.
         */
        int nC3;
        int nR3;
        int[] q3Cell;
        boolean[] q3Done;
        byte[] q3Hi;
        byte[] q3Lo;
        double[] q3Sum;
        /**
         * One bit per strong cell, so nC3 = 130 needs (130+63)>>6 = 3 longs.
         */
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
            // Rounds up, so n = 10 pings gives 4 columns, the last holding one ping.
            n3 = (n + 2) / 3;
            OK3 = new boolean[n3];
            Q3 = new int[n3];
            Arrays.fill(Q3, -1);
            c3Run = new int[n3 + 1];
            // Runs of strong cells per 3-ping column, 0.05 m per cell.
            int cap = Math.max(1024, n3 / 2);
            q3Lo = new byte[cap]; q3Hi = new byte[cap];
            q3Cell = new int[cap]; q3Sum = new double[cap];
            // Resample each column in blocks, then smooth across neighbouring columns.
            int blockSlices = 2048, guard = 2;
            float[] gb = new float[(blockSlices + 2 * guard) * 140];
            float[] cols = new float[blockSlices * 140];
            for (int j0 = 0; j0 < n3; j0 += blockSlices) {
                int j1 = Math.min(n3, j0 + blockSlices);
                // The guard adds up to 2 columns on each side of the block, so the blur at block
                // edges can read neighbours that secondCol has filled.
                int g0 = Math.max(0, j0 - guard), g1 = Math.min(n3, j1 + guard);
                // secondCol accumulates with +=, so the buffer must be zeroed before each block.
                Arrays.fill(gb, 0f);
                final int g0f = g0, j0f = j0;
                Textures.par(g1 - g0, new Textures.Rows() { @Override public void run(int a, int b) {
                    Amp.Reader rd = echos.reader();
                    int g = g0f + a;
                    while (g < g0f + b) { secondCol(g, gb, (g - g0f) * 140, rd); g += 1; }
                } });
                // This runs after the resampling because the blur reads neighbouring columns of
                // gb, guard columns included.
                Textures.par(j1 - j0, new Textures.Rows() { @Override public void run(int a, int b) {
                    int j = j0f + a;
                    while (j < j0f + b) { if (OK3[j]) secondBlur(j, gb, g0f, cols, (j - j0f) * 140); j++; }
                } });
                for (int j = j0; j < j1; j++) {
                    // Invalid columns still write their prefix entry, so they read as having zero
                    // runs.
                    if (!OK3[j]) { c3Run[j + 1] = nR3; continue; }
                    int base = (j - j0) * 140;
                    boolean open = false;
                    // Cells 0 and 1 are never scanned, so no run starts below cell 2.
                    for (int c = 2; c < 140; c++) {
                        float v = cols[base + c];
                        if (v > 10.0F) {
                            if (!open) {
                                open = true;
                                if (nR3 == q3Lo.length) grow3();
                                q3Lo[nR3] = q3Hi[nR3] = (byte) c;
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
                // The top echo must start in cells 2..8, that is, within 0.1 to 0.4 m of the
                // bottom; otherwise cTop[j] stays 0.
                int sc = 2;
                while (sc <= 8 && run3(j, sc) < 0) sc++;
                if (sc > 8) continue;
                // Gap-tolerant prefix: ride across up to two empty cells along the top echo.
                int miss = 0, end = sc;
                // Example: strong 3..10, empty 11..12, strong 13, then empty 14..16 gives end 13,
                // stopping at 16 when miss reaches 3.
                for (int c = sc + 1; c < 140; c++) {
                    if (run3(j, c) >= 0) { end = c; miss = 0; }
                    else if (++miss > 2) break;
                }
                cTop[j] = end & 0xff;
            }
            q3Done = new boolean[nR3];
            vis3 = new long[(nC3 + 63) >> 6];
            // Index t is shifted by 12, so a weed at ping 100 marks pings 88..112, stored at
            // 100..124.
            boolean[] zs = new boolean[n + 26];
            for (Weed w : weed) for (int i = -12; i <= 12; i++) {
                int t = w.i + i + 12;
                if (t >= 0 && t < zs.length) zs[t] = true;
            }
            // The stack is passed inside a one-element holder so secondComp can replace it with a
            // larger array.
            int[][] stack = { new int[1024] };
            for (int j = 0; j < n3; j++)
                for (int ri = c3Run[j], re = c3Run[j + 1]; ri < re; ri++) {
                    // Runs already marked in q3Done are skipped.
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
                // Example: t = 20 gives h = 1.0 m, which is accepted only if it beats w.h by more
                // than 0.1 m, is at most 2.2 m, clears 1.5 times the local spread plus 0.15, and
                // no tree is busy at w.i.
                double h = t * 0.05;
                if (h > w.h + 0.1 && h <= 2.2
                        && h >= spread(w.i) * 1.5 + 0.15
                        && !Targets.busy(trees, w.i, w.i)) {
                    w.h = h;
                }
            }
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
                // The window is at least one bin each side; at r = 0.01 it is 2 bins each side, 5
                // in all.
                int halfCells = (int) Math.max(1.0, Targets.rnd(0.02 / r));
                // Bins closer than 0.3 m after the offset are excluded, e.g. o = 0 and r = 0.01
                // gives bin 30.
                int minBin = Math.max(0, Targets.ir((0.3 - o) / r));
                int med = MED[s] & 0xff;
                for (int c = 0; c < 140; c++) {
                    // Cell c sits c*0.05 m above the bottom, which moves the centre toward lower
                    // bin indices.
                    int center = be[s] - Targets.ir(c * 0.05 / r);
                    double v = 0;
                    if (center - halfCells >= minBin && center + halfCells < d.length) {
                        double sum = 0;
                        int t = 0;
                        for (int dd = -halfCells; dd <= halfCells; dd++) {
                            int b = center + dd;
                            // A window running past the end of the ping leaves the cell at 0, and
                            // 0 never passes the > 10 test.
                            sum += d[b] & 0xff;
                            t++;
                        }
                        // The ping's median is subtracted, so the cell value is the excess over
                        // that level.
                        v = sum / t - med;
                    }
                    gb[base + c] += v;
                }
                count++;
                if (Q3[j] < 0) Q3[j] = s;
            }
            // A column with no valid ping keeps zeros in gb and OK3 false.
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
                    // Invalid and out-of-range neighbours are left out of both sum and count, so
                    // edge cells average fewer values.
                    if (jj < 0 || jj >= n3 || !OK3[jj]) continue;
                    for (int dc = -1; dc <= 1; dc++) {
                        int cc = c + dc;
                        if (cc < 0 || cc >= 140) continue;
                        // gb is indexed from the block start g0, not from column 0.
                        s += gb[(jj - g0) * 140 + cc];
                        t++;
                    }
                }
                cols[dst + c] = t != 0 ? (float) (s / t) : 0f;
            }
        }

        /**
         * Multiplies, then xors the high bits into the low ones, to scramble an integer.
         */
        private static int spH(int i) { i *= 0x9e3779b9; return i ^ (i >>> 15); }
    }
}
