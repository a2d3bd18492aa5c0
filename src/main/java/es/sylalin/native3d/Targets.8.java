/*
 * Holds the input, result and intermediate records for target detection over a sequence of pings,
 * each a column of byte amplitudes, plus the working state DS that turns those columns into
 * bottom-relative runs. On DS, bottom() must run first: it picks a coarse bottom depth per ping
 * and median-smooths it into bmed. blur() comes next: chunk by chunk, bottomPing() locks onto each
 * ping's bottom edge and copies 200 samples upward, and those rows are averaged over neighbouring
 * pings to record above-threshold runs. label() then floods connected runs into labels. OrdMap and
 * Avg are small helpers: an insertion-ordered int-to-int map and a block mean over a byte grid.
 */
package es.sylalin.native3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public final class Targets {

    public static final class Input {
        /**
         * bottom() prefers depthView for a ping when it is non-null and above 0.3, and falls back
         * to depth otherwise.
         */
        public Amp amp; public double[] depth, depthView, depthCol;
        public double[] res, off; public boolean dualChannel;
    }

    public static final class Fish {
        public int first, lastI, pings; public double x, y, depth, rise, sag, dir, run, amp, thk; public boolean school;
    }
    public static final class Weed {
        public int span, area, i; public double x, y, depth, len, h, con; public boolean faint, reseated;  public boolean slopeTip;
        public int maxC, hiA;
        /**
         * These start as NaN, so until they are set every comparison against them is false.
         */
        public double le = Double.NaN, ld = Double.NaN;
    }
    public static final class Rock {
        public double x, y, depth, w, h, str, dir;
        public int i; public boolean fromWeed;
    }
    public static final class Rocky {
        public double x, y, depth, r, hard; public int i;
    }
    public static final class Tree {
        public double x, y, h, w, depth, dir, fill, crown, con;
        public boolean faint, forest, promoted;
        public int i0, i1, area;
        public double[] prof; public boolean fallen;
        public int[] span;
    }
    public static final class Struct {
        public final List<Weed> weed = new ArrayList<>();
        public final List<Tree> trees = new ArrayList<>();
        public List<Rocky> rocky; public double[] roughStats;
    }

    public static final class Result {
        public List<Fish> fish; public Struct struct; public List<Rock> rocks;
        /**
         * Linked maps keep keys in insertion order, so entries are read back in the order they
         * were added.
         */
        public final LinkedHashMap<String, Integer> post = new LinkedHashMap<>();
        public final LinkedHashMap<String, Long> postMs = new LinkedHashMap<>();
        public long msStruct, msRocks, msFish, msPost;
    }

    static final class RockPre {
        double[] S; int[] idx; float[] rd, pkA, bump, baseAt; double[] roughStats;
        double pk70; int m;
        List<Rocky> rocky0; boolean done;
    }

    /**
     * Maps NaN (the only value for which v == v is false) and both signed zeros to positive 0.0;
     * every other value passes through unchanged.
     */
    private static double or0(double v) { return (!(v == v) || v == 0) ? 0.0 : v; }

    /**
     * Open-addressing map from int to int; tab holds 1-based indices into keys and vals, with 0
     * marking an empty slot, so entries sit in keys[0..size) in insertion order and are never
     * removed.
     */
    static final class OrdMap {
        private int[] tab; int[] keys, vals; int size; private int shift;
        OrdMap() { tab = new int[16]; keys = new int[8]; vals = new int[8]; shift = 28; }
        /**
         * Returned by get for an absent key, so a stored value equal to NONE reads back as absent
         * through has and getOr0.
         */
        static final int NONE = Integer.MIN_VALUE;
        /**
         * Multiplies by the 32-bit golden-ratio constant and keeps the top 32 - shift bits; shift
         * 28 gives 4 bits for the initial 16 slots, and each rehash lowers shift by one as the
         * table doubles.
         */
        private int slot(int k) { return (k * -1640531527) >>> shift; }

        int get(int k) {
            int mask = tab.length - 1, p = slot(k);
            // Linear probing stops at the first empty slot; the table is never more than half
            // full, so an empty slot always exists and the loop ends.
            for (;;) { int t = tab[p]; if (t == 0) return NONE; if (keys[t - 1] == k) return vals[t - 1]; p = (p + 1) & mask; }
        }
        boolean has(int k) { return get(k) != NONE; }
        int getOr0(int k) { int v = get(k); return v == NONE ? 0 : v; }
        void set(int k, int v) {
            int mask = tab.length - 1, p = slot(k);
            for (;;) {
                int t = tab[p];
                if (t == 0) {
                    // keys and vals double when full, independently of the index table.
                    if (size == keys.length) { keys = java.util.Arrays.copyOf(keys, size * 2); vals = java.util.Arrays.copyOf(vals, size * 2); }
                    keys[size] = k; vals[size] = v; tab[p] = ++size;
                    // Keeps the load at most one half: the 9th key in a 16-slot table triggers
                    // growth to 32 slots.
                    if (size * 2 > tab.length) rehash();
                    return;
                }
                if (keys[t - 1] == k) { vals[t - 1] = v; return; }
                p = (p + 1) & mask;
            }
        }
        private void rehash() {
            // Only the index table is rebuilt; keys and vals stay where they are, so insertion
            // order survives.
            tab = new int[tab.length * 2]; shift--; int mask = tab.length - 1;
            for (int i = 0; i < size; i++) {
                int p = slot(keys[i]); while (tab[p] != 0) p = (p + 1) & mask; tab[p] = i + 1;
            }
        }
    }

    private static final class PChain {
        int first, last, pk, n; double amp, thk, sd, thr, w, d0, d1, dPk, dFirst, dLast;
        double sx, sy;
        boolean used;
    }

    private static final class PComp {
        int area, maxC, rmin, rmax, hiA, i0, i1; double sumC, sumA;
        OrdMap top = new OrdMap(); boolean merged, trunk;
    }

    private static final class Peak { int i, l, r; }

    private static final class Chain { int first, last, n, miss; double sx, sy, sd, d0, d1, amp, thr, w; boolean used; }

    private static final class Avg {
        final byte[] F; final int R, n;
        Avg(byte[] F, int n, int R) { this.F = F; this.n = n; this.R = R; }
        /** Mean of the cells in the (2Ry+1)×(2Rx+1) block around (cy,cx), skipping cells outside the grid. */
        double at(int cy, int cx, int Ry, int Rx) {
            // F is row-major with n rows of R bytes, read unsigned; cells outside the grid count
            // in neither sum nor count, and a block lying wholly outside yields 0.
            double s = 0; int cnt = 0;
            for (int y = cy - Ry; y <= cy + Ry; y++) { if (y < 0 || y >= n) continue;
                int o = y * R;
                for (int x = cx - Rx; x <= cx + Rx; x++) { if (x < 0 || x >= R) continue;
                    s += F[o + x] & 0xff; cnt++; } }
            return cnt != 0 ? s / cnt : 0;
        }
    }

    private static final class DS {
        static final int D3 = 3;
        static final int RR = 140;
        boolean[] OK3;
        int[] Q3;
        int[] c3Run;
        int[] cTop;
        int[] lab;
        int n3;
        int nC3;
        int nCells;
        int nR3;
        int nRuns;
        int[] q3Cell;
        boolean[] q3Done;
        byte[] q3Hi;
        byte[] q3Lo;
        double[] q3Sum;
        int[] rCell;
        byte[] rHi;
        int[] rLab;
        byte[] rLo;
        byte[] rMaxA;
        int[] rStart;
        int[] rSumA;
        private int spN;
        long[] vis;
        long[] vis3;
        final int R;
        final List<PComp> comps;
        final double SB;
        final double CB;
        private int[] spK;
        private double[] spV;
        final List<Weed> weed;
        final List<Tree> trees;
        final int[] jg;
        final Input in;
        final Pings P;
        final HQ.Result hq;
        final Amp echos;
        final Amp.Reader ar;
        final int n;
        final int[] be;
        final float[] res;
        final float[] off;
        final byte[] MED;
        final boolean[] OK;
        final byte[] PKB;
        final float[] bmed;
        final float[] slopeAl;

        DS(Input in, Pings pings, HQ.Result hq) {
            // Each bottom-aligned row holds R = 200 samples, matching the 200-sample rows built in
            // bottomPing and scanned in blur.
            R = 200;
            comps = new ArrayList<>();
            // sine and cosine of 10 degrees
            SB = StrictMath.sin(0.17453292519943295);
            CB = StrictMath.cos(0.17453292519943295);
            // The memo table length must stay a power of two, because spread masks probe positions
            // with length - 1.
            spK = new int[4096];
            spV = new double[4096];
            weed = new ArrayList<>();
            trees = new ArrayList<>();
            jg = new int[2];
            this.in = in;
            P = pings;
            this.hq = hq;
            echos = in.amp;
            ar = echos.reader();
            n = echos.n;
            // be stays -1 for any ping whose bottom edge was not found; res, off, MED, OK and PKB
            // are filled by bottomPing for exactly the pings where be is set.
            be = new int[n];
            Arrays.fill(be, -1);
            res = new float[n];
            off = new float[n];
            MED = new byte[n];
            OK = new boolean[n];
            PKB = new byte[n];
            // bmed starts as NaN and keeps NaN for every ping that bottom() cannot smooth.
            bmed = HqMath.nanArray(n);
            slopeAl = new float[n];
        }

        /** Memoised spreadCalc per ping, kept in an open-addressing table keyed by ping + 1. */
        double spread(int i) {
            // Keys are stored as ping + 1 so that 0 can mark an empty slot while ping 0 is still
            // cacheable. On a miss the loop leaves slot on the empty position, where the new value
            // is stored. Once more than half the slots are used, both arrays double and every live
            // key is reinserted by hashing key - 1 with the new mask.
            int mask = spK.length - 1;
            int slot = spH(i);
            while (true) {
                slot &= mask;
                int key = spK[slot];
                if (key == 0) {
                    break;
                }
                if (key == i + 1) {
                    return spV[slot];
                }
                slot++;
            }
            // Computed only on a miss, so each ping's value is fixed at its first request.
            double v = Targets.spreadCalc(P, hq, slopeAl, i, SB, CB);
            int[] oldK = spK;
            oldK[slot] = i + 1;
            double[] oldV = spV;
            oldV[slot] = v;
            if (++spN * 2 > oldK.length) {
                spK = new int[oldK.length * 2];
                spV = new double[oldK.length * 2];
                int newMask = spK.length - 1;
                for (int j = 0; j < oldK.length; j++) {
                    int key = oldK[j];
                    if (key != 0) {
                        int s = spH(key - 1);
                        while (true) {
                            s &= newMask;
                            if (spK[s] == 0) {
                                break;
                            }
                            s++;
                        }
                        spK[s] = oldK[j];
                        spV[s] = oldV[j];
                    }
                }
            }
            return v;
        }

        /** Finds the bottom per ping by the strongest windowed sum near the depth, then median-smooths it into bmed. */
        void bottom() {
            // bm collects the raw per-ping pick, left NaN where none is found, before the median
            // pass.
            float[] bm = HqMath.nanArray(n);
            Textures.par(n, new Textures.Rows() {
                @Override
                public void run(int from, int to) {
                    // Each worker range obtains its own reader.
                    Amp.Reader reader = DS.this.echos.reader();
                    for (int p = from; p < to; p++) {
                        byte[] col = reader.get(p);
                        double depth;
                        if (DS.this.in.depthView != null && DS.this.in.depthView[p] > 0.3) {
                            depth = DS.this.in.depthView[p];
                        } else {
                            depth = DS.this.in.depth[p];
                        }
                        // Pings with no column, or with a depth of 0.5 or less, keep NaN.
                        if (col != null && depth > 0.5) {
                            double r = Targets.res(DS.this.in, p);
                            double o = Targets.off(DS.this.in, p);
                            int len = col.length;
                            // half is the half-width in samples of a window spanning about 0.025
                            // on each side, and is at least 1.
                            int half = Math.max(1, Targets.ir(0.025 / r));
                            // The search runs from 0.8 above to 0.3 below the depth, converted to
                            // sample indices by (d - o) / r and clamped so the window never leaves
                            // the column.
                            int lo = (int) Math.max(half, Targets.rnd((depth - 0.8 - o) / r));
                            int hi = (int) Math.min(len - 1 - half, Targets.rnd((depth + 0.3 - o) / r));
                            int best = -1;
                            if (lo <= hi) {
                                int sum = 0;
                                for (int k = -half; k <= half; k++) {
                                    sum += col[lo + k] & 0xff;
                                }
                                int bestSum = -1;
                                // The running sum slides one sample per step by adding the sample
                                // entering at s + half + 1 and dropping the one leaving at s -
                                // half. The strict comparison keeps the shallowest of equal
                                // maxima, and the s < hi guard stops the update from reading past
                                // the last window.
                                for (int s = lo; s <= hi; s++) {
                                    if (sum > bestSum) {
                                        best = s;
                                        bestSum = sum;
                                    }
                                    if (s < hi) {
                                        sum += (col[s + half + 1] & 0xff) - (col[s - half] & 0xff);
                                    }
                                }
                            }
                            if (best >= 0) {
                                // Converts the best sample index back to a depth with the same
                                // resolution and offset.
                                bm[p] = (float) (best * r + o);
                            }
                        }
                    }
                }
            });
            // The second pass reads bm across neighbouring pings, so it relies on the first pass
            // having filled all of bm.
            Textures.par(n, new Textures.Rows() {
                @Override
                public void run(int from, int to) {
                    float[] win = new float[21];
                    for (int p = from; p < to; p++) {
                        int cnt = 0;
                        // The window is the 21 pings p - 10 .. p + 10, clipped at both ends, and
                        // NaN picks are skipped.
                        for (int k = Math.max(0, p - 10); k <= Math.min(DS.this.n - 1, p + 10); k++) {
                            if (!Float.isNaN(bm[k])) {
                                win[cnt] = bm[k];
                                cnt++;
                            }
                        }
                        // At least 5 valid picks are needed, else bmed stays NaN; for an even
                        // count the upper middle value is taken, so 6 sorted values give win[3].
                        if (cnt > 4) {
                            Arrays.sort(win, 0, cnt);
                            DS.this.bmed[p] = win[cnt >> 1];
                        }
                    }
                }
            });
        }

        /** Locates the bottom edge of one ping, records its water-column median and copies 200 samples upward from it into rows. */
        private void bottomPing(int p, int[] hist, byte[] rows, int base, Amp.Reader reader) {
            byte[] col = reader.get(p);
            double depth = bmed[p];
            // Needs a smoothed depth from bottom() and finite X and D; otherwise the ping stays
            // not OK and be stays -1.
            if (col != null && depth > 0.5 && !Float.isNaN(P.X[p]) && !Float.isNaN(P.D[p])) {
                double r = Targets.res(in, p);
                double o = Targets.off(in, p);
                int len = col.length;
                int center = Targets.ir((depth - o) / r);
                // Searches at least 3 samples, or about 0.12, on each side of the smoothed depth
                // for the strongest sample.
                int half = Math.max(3, Targets.ir(0.12 / r));
                int pk = -1;
                int pkAmp = 0;
                for (int s = Math.max(0, center - half); s <= Math.min(len - 1, center + half); s++) {
                    int a = col[s] & 0xff;
                    if (a > pkAmp) {
                        pkAmp = a;
                        pk = s;
                    }
                }
                // A peak weaker than 40 counts as no bottom.
                if (pk >= 0 && pkAmp >= 40) {
                    int edge;
                    // Walks shallower from the peak while the previous sample stays above half the
                    // peak and within half samples of it; for a peak of 100 at 500 with 80, 60 and
                    // 45 above it, edge stops at 498.
                    for (edge = pk; edge > 0 && ((col[edge - 1] & 0xff) > pkAmp * 0.5 && pk - edge < half); edge--) {}
                    // The background median samples every third value from depth 0.5 down to 0.5
                    // above the edge; end is at least s + 1, so at least one sample is counted.
                    int s = (int) Math.max(0.0, Targets.rnd((0.5 - o) / r));
                    int end = Math.max(s + 1, edge - Targets.ir(0.5 / r));
                    Arrays.fill(hist, 0);
                    int total = 0;
                    for (; s < end; s += 3) {
                        hist[col[s] & 0xff]++;
                        total++;
                    }
                    // Scans the histogram for the smallest value whose cumulative count reaches
                    // half the total; a total of 0 gives 0.
                    int med = 0;
                    int acc = 0;
                    while (true) {
                        if (med >= 256 || total == 0) {
                            med = 0;
                            break;
                        }
                        acc += hist[med];
                        if (acc >= total / 2.0) {
                            break;
                        }
                        med++;
                    }
                    be[p] = edge;
                    res[p] = (float) r;
                    off[p] = (float) o;
                    byte medB = MED[p] = (byte) med;
                    OK[p] = true;
                    PKB[p] = (byte) pkAmp;
                    // Samples shallower than 0.3, or before the column start, are filled with the
                    // median so they read as background.
                    int top = Targets.ir((0.3 - o) / r);
                    for (int k = 0; k < 200; k++) {
                        // Row entry k is taken k × 0.01 above the edge, so the 200 entries cover
                        // 2.0 upward from the bottom.
                        int src = edge - Targets.ir(k * 0.01 / r);
                        rows[base + k] = src >= Math.max(0, top) ? col[src] : medB;
                    }
                }
            }
        }

        private void bottomChunk(int from, int to, byte[] rows) {
            // rows is indexed from the chunk start as (p - from) × 200, so it must hold (to -
            // from) × 200 bytes; blur loads at most 4096 pings, exactly its 819200-byte buffer.
            // Each worker keeps its own reader and histogram, and bottomPing overwrites the
            // histogram on every ping.
            Textures.par(to - from, new Textures.Rows() {
                @Override
                public void run(int lo, int hi) {
                    Amp.Reader reader = DS.this.echos.reader();
                    int[] hist = new int[256];
                    for (int p = from + lo; p < from + hi; p++) {
                        DS.this.bottomPing(p, hist, rows, (p - from) * 200, reader);
                    }
                }
            });
        }

        /** Averages the bottom-aligned rows over a sliding window of pings and collects runs above the threshold per ping. */
        void blur() {
            // ring and colSum carry the sliding-window state that addB updates; rows is refilled
            // 4096 pings at a time, with the ping at chunk0 mapped to offset 0.
            float[][] ring = new float[6][200];
            double[] colSum = new double[200];
            float[] avg = new float[200];
            byte[] rows = new byte[819200];
            int n = this.n;
            rStart = new int[n + 1];
            // Run arrays start at max(1024, n / 2) entries and grow through growRuns.
            int cap = Math.max(1024, n / 2);
            rLo = new byte[cap];
            rHi = new byte[cap];
            rMaxA = new byte[cap];
            rSumA = new int[cap];
            rCell = new int[cap];
            int loaded = 0;
            int chunk0 = 0;
            int count = 0;
            // Primes the window with pings 0 to 2 before the main loop, loading the first chunk on
            // the way.
            for (int p = 0; p <= Math.min(2, this.n - 1); p++) {
                if (p >= loaded) {
                    int next = Math.min(this.n, loaded + 4096);
                    bottomChunk(loaded, next, rows);
                    chunk0 = loaded;
                    loaded = next;
                }
                count += Targets.addB(rows, (p - chunk0) * 200, OK, this.n, 200, 2, p, 1, ring, colSum);
            }
            for (int p = 0; p < this.n; p++) {
                // avg is the per-sample mean of the rows currently in the window; count is built
                // from addB's return values, and an empty window gives all zeros.
                if (count > 0) {
                    for (int k = 0; k < 200; k++) {
                        avg[k] = (float) (colSum[k] / count);
                    }
                } else {
                    Arrays.fill(avg, 0.0F);
                }
                if (OK[p]) {
                    double thr;
                    // With HQ.LUX the threshold may rise to 15% of the way from median to peak: a
                    // median of 30 and a peak of 230 give max(52, 60) = 60.
                    if (HQ.LUX) {
                        int med = MED[p] & 0xff;
                        thr = Math.max(med + 22, med + ((PKB[p] & 0xff) - med) * 0.15);
                    } else {
                        thr = (MED[p] & 0xff) + 22;
                    }
                    boolean inRun = false;
                    // Samples 0 to 2, right at the edge, are skipped. Each maximal stretch above
                    // thr becomes one run, so a ping's runs are ordered by sample and never
                    // overlap. rCell records the cell index of a run's first sample, and every
                    // above-threshold sample adds one to nCells.
                    for (int k = 3; k < 200; k++) {
                        float v = avg[k];
                        if (!(v > thr)) {
                            inRun = false;
                        } else {
                            // Amplitudes are clamped to 255 so they fit in a byte.
                            int a = (int) Math.min(255.0F, v) & 0xff;
                            if (!inRun) {
                                if (nRuns == rLo.length) {
                                    growRuns();
                                }
                                int run = nRuns++;
                                rLo[run] = rHi[run] = (byte) k;
                                rSumA[run] = a;
                                rMaxA[run] = (byte) a;
                                rCell[run] = nCells;
                                inRun = true;
                            } else {
                                int run = nRuns - 1;
                                rHi[run] = (byte) k;
                                rSumA[run] += a;
                                if (a > (rMaxA[run] & 0xff)) {
                                    rMaxA[run] = (byte) a;
                                }
                            }
                            nCells++;
                        }
                    }
                }
                // The runs of ping p are rStart[p] .. rStart[p + 1] - 1, which is empty for pings
                // that are not OK.
                rStart[p + 1] = nRuns;
                // The window then slides: ping p + 3 is added and p - 2 is removed, so the average
                // used for ping p covers p - 2 .. p + 2, clipped at the ends. A new chunk is
                // loaded only when the ping to add lies past the loaded range.
                int ahead = p + 3;
                if (ahead < this.n && ahead >= loaded) {
                    int next = Math.min(this.n, loaded + 4096);
                    bottomChunk(loaded, next, rows);
                    chunk0 = loaded;
                    loaded = next;
                }
                int at = (ahead - chunk0) * 200;
                // Removal passes null rows, so it cannot read the buffer, which may already hold a
                // later chunk.
                count = count + Targets.addB(rows, at, OK, this.n, 200, 2, ahead, 1, ring, colSum)
                        + Targets.addB(null, 0, OK, this.n, 200, 2, p - 2, -1, ring, colSum);
            }
        }

        private void growRuns() {
            // Capacity grows by half each time, for example from 1024 to 1536.
            int cap = rLo.length + (rLo.length >> 1);
            rLo = Arrays.copyOf(rLo, cap);
            rHi = Arrays.copyOf(rHi, cap);
            rMaxA = Arrays.copyOf(rMaxA, cap);
            rSumA = Arrays.copyOf(rSumA, cap);
            rCell = Arrays.copyOf(rCell, cap);
        }

        /** Index of the run of ping p that covers sample s, or -1. */
        private int runOf(int p, int s) {
            // Relies on runs being in increasing sample order, so a sample below the current run's
            // start cannot lie in any later run.
            int end = rStart[p + 1];
            for (int run = rStart[p]; run < end; run++) {
                if (s < (rLo[run] & 0xff)) {
                    return -1;
                }
                if (s <= (rHi[run] & 0xff)) {
                    return run;
                }
            }
            return -1;
        }

        /**
         * Labels every run by calling flood on each still-unlabelled run in ping order, passing
         * its ping and first sample; rLab uses -1 for unlabelled. vis is a bitset with one bit per
         * cell, (nCells + 63) >> 6 longs, and the one-element array lets a callee swap in a larger
         * stack. vis and rCell are dropped afterwards, so anything that needs cell indices must
         * run before label.
         */
        void label() {
            rLab = new int[nRuns];
            Arrays.fill(rLab, -1);
            vis = new long[nCells + 63 >> 6];
            int[][] stack = {new int[1024]};
            for (int p = 0; p < n; p++) {
                int end = rStart[p + 1];
                for (int run = rStart[p]; run < end; run++) {
                    if (rLab[run] < 0) {
                        flood(run, p, rLo[run] & 0xff, stack);
                    }
                }
            }
            vis = null;
            rCell = null;
        }
    }

}
