/*
 * Collects per-ping sonar amplitudes and depths into an Input bundle, then runs the fish,
 * structure and rock detectors in that order and records each stage's time in a Result. Rocks
 * always run after structure because they take the finished r.struct. A RockPre is handed to both
 * rock detection and the optional lux pass. In the old fish path, each ping's mid-water band is
 * scanned for short bright runs, which are linked across pings into Chain records by depth
 * overlap. closeFish then filters each finished chain through several checks before it emits a
 * Fish.
 */
package es.sylalin.visor3d;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Detectors for underwater objects — structure, individual rocks, single fish.
 */
public final class Targets {
    /**
     * Static holder only; the private constructor blocks instances.
     */
    private Targets() {}

    /** Everything the detectors need, in one parallel-index bundle. */
    public static final class Input {
        /**
         * Sample source: the old fish path reads whole rows through reader(), and loud probes
         * single samples with len and get.
         */
        public Amp amp;
        public double[] depth;      // bottom depth per ping (m)
        public double[] depthCol;   // plot depth per column (m), see depthForCol
        public double[] depthView;  // screen-depth tracking per ping (m)
        public double[] res;        // metres/sample per ping
        public double[] off;        // first-sample offset per ping (m)
        public boolean dualChannel;
    }

    /** Rock features shared between rock detection and the post pass. */
    static final class RockPre {
        double[] S;
        float[] baseAt;
        float[] bump;
        boolean done;
        int[] idx;
        int m;
        double pk70;
        float[] pkA;
        float[] rd;
        List<Rocky> rocky0;
        double[] roughStats;
    }

    /** One mid-column return followed across consecutive pings. */
    private static final class Chain {
        /**
         * Strongest peak seen so far, scaled to 0..1 by dividing the 0..255 byte value by 255.
         */
        double amp;
        /**
         * d0 and d1 only ever widen: they hold the union of all matched depth spans in metres.
         */
        double d0;
        double d1;
        /**
         * first and last are ping indices, so last - first + 1 is the ping span even when some
         * pings in between were missed.
         */
        int first;
        int last;
        /**
         * Consecutive pings without a match; the chain is closed on the third miss in a row.
         */
        int miss;
        int n;
        double sd;
        /**
         * sx, sy and sd are sums weighted by peak amplitude; dividing each by w gives the weighted
         * mean position and depth.
         */
        double sx;
        double sy;
        /**
         * Contrast threshold taken from the ping that started the chain; later matches never
         * change it.
         */
        double thr;
        /**
         * Marks a chain already matched in the current ping, so one chain takes at most one
         * detection per ping; reset after every ping.
         */
        boolean used;
        double w;
    }

    /**
     * When set, detect takes the old fish, structure and rock paths and skips both post passes.
     */
    public static boolean OLD_DETECTORS;
    /**
     * Sine and cosine of ten degrees, computed with StrictMath so the values match on every
     * platform.
     */
    private static final double SIN10 = StrictMath.sin(0.17453292519943295);
    private static final double COS10 = StrictMath.cos(0.17453292519943295);
    /** Sorts int pairs by their second value, largest first. */
    private static final Comparator<int[]> BY_T_DESC = (a, b) -> Integer.compare(b[1], a[1]);
    static double ROCKY_R = 0.09;

    /** Plot depth per column: screen depth when valid, else echo depth, else track depth. */
    public static double[] depthForCol(double[] depthView, double[] depth,
            int[] echoGps, double[] trackDepth) {
        // The column count comes from depth; depthView may be shorter or null, and the loop guards
        // both.
        int n = depth.length;
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            // Screen depth is accepted only in [0.5, 500) m; for example 0.3 or NaN falls through
            // to the echo depth.
            double sd = (depthView != null && i < depthView.length && !Double.isNaN(depthView[i])
                    && depthView[i] >= 0.5 && depthView[i] < 500.0) ? depthView[i] : Double.NaN;
            if (Double.isNaN(sd)
                    && !Double.isNaN(depth[i]) && depth[i] >= 0.5 && depth[i] < 500.0) sd = depth[i];
            // Last fallback: echoGps maps the column to a track index, and that track depth is
            // used by magnitude if at least 0.5.
            if (Double.isNaN(sd) && trackDepth != null && trackDepth.length > 0 && echoGps != null) {
                int g = echoGps[i];
                if (g >= 0 && g < trackDepth.length && Math.abs(trackDepth[g]) >= 0.5)
                    sd = Math.abs(trackDepth[g]);
            }
            // NaN remains when all three sources fail, so callers must handle NaN columns.
            out[i] = sd;
        }
        return out;
    }

    /** Builds detector input from a loaded source; depthCol from its recorded depths. */
    public static Input input(KlfLoader.Src src) {
        Input k = new Input();
        k.amp = src.amp;
        k.res = src.resD;
        k.off = src.offD;
        k.depth = src.depthD;
        k.depthView = src.depthViewD;
        k.dualChannel = src.dualChannel;
        // depthCol is built from the same source arrays as depth and depthView, so all index alike
        // by ping.
        k.depthCol = depthForCol(src.depthViewD, src.depthD, src.echoGps, src.trackDepth);
        return k;
    }

    public static final class Fish {
        public double x, y;
        public double depth;
        public double amp;
        public int pings;
        public int first, lastI;
        /**
         * Heading in radians from the first ping to the last ping, set in detect; 0 for a
         * single-ping fish.
         */
        public double dir;
        /** Water-column relief traits for classification. */
        public double rise, run, sag, thk;
        public boolean school;
    }

    /** Coleccion de todos los detectos para una pasada. */
    public static final class Result {
        public Struct struct;
        public List<Rock> rocks;
        public List<Fish> fish;
        /** Conteos y tiempos del post-proceso, por clave. */
        public final java.util.LinkedHashMap<String, Integer> post = new java.util.LinkedHashMap<>();
        public final java.util.LinkedHashMap<String, Long> postMs = new java.util.LinkedHashMap<>();
        /** Tiempo de cada etapa, en milisegundos. */
        public long msFish, msStruct, msRocks, msPost;
    }

    public static Result detect(Input in, Pings P, HQ.Result hg, boolean trackOnly) {
        Result r = new Result();
        long tFish = System.nanoTime();
        // Fish run first and use neither structure nor rocks.
        r.fish = OLD_DETECTORS ? detectFishOld(in, P) : detectFish(in, P);
        // Rumbo de la pasada (ultimo - primer ping)
        for (Fish f : r.fish)
            f.dir = f.lastI > f.first
                    ? StrictMath.atan2((double) P.Y[f.lastI] - P.Y[f.first], (double) P.X[f.lastI] - P.X[f.first]) : 0;
        // Integer division truncates, so a stage under one millisecond reports 0.
        r.msFish = (System.nanoTime() - tFish) / 1_000_000L;
        long tStruct = System.nanoTime();
        // On the old path, single-channel input uses the app structure detector, the only one that
        // takes trackOnly.
        r.struct = OLD_DETECTORS ? (in.dualChannel ? detectStructuresOld(in, P, hg) : appDetectStructures(in, P, trackOnly))
                : detectStructures(in, P, hg);
        r.msStruct = (System.nanoTime() - tStruct) / 1_000_000L;
        // Rocas tras detectStructures: usan la estructura ya detectada.
        long tRocks = System.nanoTime();
        // rp is passed to detectRocks and then to TargetsLux.post, so it carries rock state from
        // one to the other.
        RockPre rp = new RockPre();
        r.rocks = OLD_DETECTORS ? detectRocksOld(in, P, r.struct) : detectRocks(in, P, r.struct, rp);
        r.msRocks = (System.nanoTime() - tRocks) / 1_000_000L;
        // Suplemento lux opcional (solo con HQ.LUX).
        if (HQ.LUX && !OLD_DETECTORS) {
            long tPost = System.nanoTime();
            TargetsLux.post(in, P, hg, r, rp);
            r.msPost = (System.nanoTime() - tPost) / 1_000_000L;
        }
        // Extra opcional tras struct+rocks; requiere HQ.LUX y TargetsExtra.ENABLED.
        if (HQ.LUX && !OLD_DETECTORS && TargetsExtra.ENABLED) {
            long tExtra = System.nanoTime();
            // bedOut and bedIn bracket TargetsExtra.post on the same struct; keep the pair
            // together and in this order.
            TargetsLux.bedOut(r.struct);
            TargetsExtra.post(in, P, hg, r);
            TargetsLux.bedIn(r.struct);
            // Added to msPost, so msPost covers both the lux and the extra passes.
            r.msPost += (System.nanoTime() - tExtra) / 1_000_000L;
        }
        return r;
    }

    /**
     * Zero or NaN resolution falls back to 0.01 m per sample, so the sample-index divisions never
     * divide by zero.
     */
    private static double res(Input in, int p) { double v = in.res[p]; return (v == 0 || Double.isNaN(v)) ? 0.01 : v; }
    /**
     * Zero or NaN offset counts as no offset.
     */
    private static double off(Input in, int p) { double v = in.off[p]; return (v == 0 || Double.isNaN(v)) ? 0 : v; }
    private static double rnd(double v) { return HqMath.round(v); }
    private static int ir(double v) { return (int) HqMath.round(v); }
    private static boolean finite(double v) { return !Double.isNaN(v) && !Double.isInfinite(v); }

    /**
     * Original behavioural single-fish detector, used when OLD_DETECTORS is set. Tracks consistent
     * mid-column returns across pings; rejects anything touching the bottom or structure.
     */
    public static List<Fish> detectFishOld(Input in, Pings P) {
        Amp amp = in.amp;
        Amp.Reader amps = amp.reader();
        int n = amp.n;
        // Number of separate above-threshold runs per ping; closeFish takes the median over a
        // chain's pings.
        int[] blobsAtPing = new int[n];
        List<Fish> fishes = new ArrayList<Fish>();
        List<Chain> prev = new ArrayList<Chain>();
        int[] hist = new int[256];
        List<double[]> local = new ArrayList<double[]>();

        for (int p = 0; p < n; p++) {
            byte[] row = amps.get(p);
            // Screen depth is preferred when above 0.3 m; otherwise the recorded bottom depth is
            // used.
            double dep = (in.depthView != null && in.depthView[p] > 0.3) ? in.depthView[p] : in.depth[p];
            local.clear();
            if (row != null && dep > 0.8 && !Float.isNaN(P.X[p])) {
                double r = res(in, p);
                double ofs = off(in, p);
                // Search band in sample indices. Example: dep 10, res 0.02, offset 0 gives iTop =
                // max(0.8, 2.0) / 0.02 = 100, iNear = 9.7 / 0.02 = 485, iBot = 9.95 / 0.02 = 497.
                int iTop = (int) Math.max(0, rnd((Math.max(0.8, dep * 0.20) - ofs) / r));
                int iNear = (int) Math.min(row.length - 1, rnd((dep - 0.30 - ofs) / r));
                int iBot = (int) Math.min(row.length - 1, rnd((dep - 0.05 - ofs) / r)); // skip bottom band
                // Needs more than five samples in the band to form a useful median.
                if (iNear > iTop + 5) {
                    Arrays.fill(hist, 0);
                    int total = 0;
                    // Every second sample is enough for the background histogram.
                    for (int s = iTop; s <= iNear; s += 2) { hist[row[s] & 0xFF]++; total++; }
                    int med = 0, acc = 0;
                    // Median is the first value whose running count reaches half the total.
                    for (int v = 0; v < 256; v++) { acc += hist[v]; if (acc >= total / 2.0) { med = v; break; } }
                    // Example: median 30 gives contrast max(110, 120) = 120 and localThr max(70,
                    // 70) = 70.
                    int contrast = Math.max(med + 80, 120);
                    int localThr = Math.max(med + 40, 70);
                    int bigBlobs = 0;
                    boolean in2 = false;
                    // Counts rising edges above localThr, that is, separate runs.
                    for (int s = iTop; s <= iNear; s++) {
                        boolean on = (row[s] & 0xFF) > localThr;
                        if (on && !in2) bigBlobs++;
                        in2 = on;
                    }
                    blobsAtPing[p] = bigBlobs & 0xFFFF;

                    for (int s = iTop; s <= iNear; s++) {
                        if ((row[s] & 0xFF) <= contrast) continue;
                        int e = s, peak = row[s] & 0xFF;
                        // A run starts above contrast and grows while samples stay above 80% of
                        // it, tracking the peak.
                        while (e + 1 <= iNear && (row[e + 1] & 0xFF) > contrast * 0.8) {
                            e++;
                            int v = row[e] & 0xFF;
                            if (v > peak) peak = v;
                        }
                        double dLo = s * r + ofs, dHi = e * r + ofs;
                        int near = 0, cnt = 0;
                        // Measures how much of the water below the run, down to iBot, is also
                        // loud; 25% or more means the return reaches toward the bottom.
                        for (int t = e + 1; t <= iBot; t++) {
                            cnt++;
                            if ((row[t] & 0xFF) > contrast * 0.8) near++;
                        }
                        double height = dHi - dLo;
                        // Height is (e - s) * res, so a one-sample run has height 0 and is
                        // rejected.
                        if (height >= 0.02 && height < 0.7 && (cnt == 0 || near / (double) cnt < 0.25))
                            local.add(new double[]{dLo, dHi, peak, contrast});
                        // Jumps past the run; the loop increment then moves to the next sample.
                        s = e;
                    }
                }
            }

            List<Chain> live = new ArrayList<Chain>();
            for (double[] d : local) {
                Chain hit = null;
                for (Chain c : prev)
                    if (!c.used && d[0] <= c.d1 + 0.10 && d[1] >= c.d0 - 0.10) { hit = c; break; }
                double amplitude = d[2], mid = (d[0] + d[1]) / 2.0;
                if (hit != null) {
                    hit.used = true;
                    hit.n++;
                    hit.last = p;
                    hit.d0 = Math.min(hit.d0, d[0]);
                    hit.d1 = Math.max(hit.d1, d[1]);
                    // Peak amplitude weights the position and depth sums, so brighter pings pull
                    // the centroid.
                    hit.sx += P.X[p] * amplitude;
                    hit.sy += P.Y[p] * amplitude;
                    hit.sd += mid * amplitude;
                    hit.w += amplitude;
                    hit.amp = Math.max(hit.amp, d[2] / 255.0);
                    live.add(hit);
                } else {
                    Chain c = new Chain();
                    c.d0 = d[0];
                    c.d1 = d[1];
                    c.sx = P.X[p] * amplitude;
                    c.sy = P.Y[p] * amplitude;
                    c.sd = mid * amplitude;
                    c.w = amplitude;
                    c.amp = d[2] / 255.0;
                    c.n = 1;
                    c.first = p;
                    c.last = p;
                    c.thr = d[3];
                    live.add(c);
                }
            }
            for (Chain c : prev) {
                // An unmatched chain survives two missed pings and is closed on the third.
                if (!c.used && ++c.miss > 2) closeFish(c, in, P, blobsAtPing, fishes);
                else if (!c.used) live.add(c);
            }
            for (Chain c : live) {
                // Only matched chains reset miss; carried chains keep counting.
                if (c.used) c.miss = 0;
                c.used = false;
            }
            prev = live;
        }
        // Chains still open at the end are closed as if they had ended.
        for (Chain c : prev) closeFish(c, in, P, blobsAtPing, fishes);
        return fishes;
    }

    /** Muestra fuerte en (ping,row); row es el indice de muestra dentro del ping. */
    private static boolean loud(Amp amp, int p, int row, double thr) {
        // Rows past amp.len(p) count as quiet, so the flood fill can run past short pings.
        return row >= 0 && row < amp.len(p) && (amp.get(p, row) & 0xFF) > thr;
    }

    private static void closeFish(Chain c, Input in, Pings P, int[] blobsAtPing, List<Fish> fishes) {
        Amp amp = in.amp;
        Amp.Reader amps = amp.reader();
        int n = amp.n;
        // Straight-line distance between the first and last ping positions; NaN if either X is not
        // finite.
        double advance = finite(P.X[c.first]) && finite(P.X[c.last])
                ? HqMath.hypot((double) P.X[c.last] - P.X[c.first], (double) P.Y[c.last] - P.Y[c.first])
                : Double.NaN;
        // Chains over 40 pings are kept only if they moved 3 m or less and have at most 600 pings.
        // Example: 50 pings over 5 m is rejected.
        if (c.n > 40 && (!finite(advance) || advance > 3.0 || c.n > 600)) return;
        // Needs at least 5 pings, or 7 if the peak is under 0.7, and a depth span of 0.7 m or
        // less.
        if (c.n < 5 || (c.n < 7 && c.amp < 0.7) || c.d1 - c.d0 > 0.7) return;
        double mx = c.sx / c.w, my = c.sy / c.w;
        if (!finite(mx) || !finite(my)) return;
        double meanDepth = c.sd / c.w;

        // Shallowest valid bottom within 5 pings of the chain.
        double bottom = Double.POSITIVE_INFINITY;
        for (int p = Math.max(0, c.first - 5); p <= Math.min(n - 1, c.last + 5); p++) {
            if (in.depth[p] > 0.3) bottom = Math.min(bottom, in.depth[p]);
            if (in.depthView != null && in.depthView[p] > 0.3) bottom = Math.min(bottom, in.depthView[p]);
        }
        // Negated test, so a NaN difference rejects. If no valid bottom was found, bottom stays
        // infinite and the test passes.
        if (!(bottom - c.d1 >= 0.30)) return;

        // Contraste local de fondo alrededor del objeto.
        int[] hist = new int[256];
        int total = 0;
        // Background median over a 1 m window around the mean depth, using every second ping and
        // every third sample within 30 pings.
        for (int p = Math.max(0, c.first - 30); p <= Math.min(n - 1, c.last + 30); p += 2) {
            byte[] row = amps.get(p);
            if (row == null) continue;
            double r = res(in, p);
            double ofs = off(in, p);
            for (int s = (int) Math.max(0, rnd((meanDepth - 0.5 - ofs) / r)),
                    last = (int) Math.min(row.length - 1, rnd((meanDepth + 0.5 - ofs) / r)); s <= last; s += 3) {
                hist[row[s] & 0xFF]++;
                total++;
            }
        }
        int med = 0, acc = 0;
        for (int v = 0; v < 256 && total > 0; v++) { acc += hist[v]; if (acc >= total / 2.0) { med = v; break; } }
        // Peak must clear the background median by 70. Example: amp 0.6 is 153; with median 90 the
        // target is 160, so the chain is rejected.
        if (c.amp * 255.0 < med + 70) return;

        // Compares loud samples inside the chain's pings and span (band) with loud samples
        // elsewhere in the window (outside).
        int band = 0, outside = 0;
        for (int p = Math.max(0, c.first - 20); p <= Math.min(n - 1, c.last + 20); p++) {
            byte[] row = amps.get(p);
            if (row == null) continue;
            double r = res(in, p);
            double ofs = off(in, p);
            int s0 = (int) Math.max(0, rnd((meanDepth - 0.5 - ofs) / r));
            int s1 = (int) Math.min(row.length - 1, rnd((meanDepth + 0.5 - ofs) / r));
            boolean inChain = p >= c.first && p <= c.last;
            for (int s = s0; s <= s1; s++) {
                if ((row[s] & 0xFF) <= c.thr) continue;
                double d = s * r + ofs;
                if (inChain && d >= c.d0 - 0.03 && d <= c.d1 + 0.03) band++;
                else outside++;
            }
        }
        if (outside > band * 1.2) return;
        // A ping is a strike when more than 2% of its water, outside the chain span plus 0.10 m,
        // is loud; more than 40% strike pings rejects the chain.
        int strike = 0;
        for (int p = c.first; p <= c.last; p++) {
            byte[] row = amps.get(p);
            if (row == null) continue;
            double r = res(in, p);
            double ofs = off(in, p);
            int near = 0, far = 0;
            for (int s = (int) Math.max(0, rnd((0.5 - ofs) / r)),
                    last = (int) Math.min(row.length - 1, rnd((bottom - 0.20 - ofs) / r)); s <= last; s++) {
                double d = s * r + ofs;
                if (d >= c.d0 - 0.10 && d <= c.d1 + 0.10) continue;
                far++;
                if ((row[s] & 0xFF) > c.thr) near++;
            }
            if (far != 0 && near / (double) far > 0.02) strike++;
        }
        if (strike > (c.last - c.first + 1) * 0.40) return;
        int[] ns = Arrays.copyOfRange(blobsAtPing, c.first, c.last + 1);
        Arrays.sort(ns);
        // The median over the sorted counts is taken at index length / 2.
        if (ns[ns.length >> 1] > 5) return; // rock swath, not a fish

        // Flood-fill the blob in (ping,row) to measure its size and whether it reaches the bottom.
        int pRad = 60;
        // The fill box reaches 60 pings past each end of the chain.
        int p0 = Math.max(0, c.first - pRad), p1 = Math.min(n - 1, c.last + pRad);
        // The first ping's resolution and offset map rows for every ping in the box.
        double r = res(in, c.first);
        double ofs = off(in, c.first);
        // Rows run from 1.2 m above the mean depth to 0.05 m below the bottom; only the top is
        // clamped, and H is at least 1.
        int r0 = (int) Math.max(0, rnd((meanDepth - 1.2 - ofs) / r));
        int r1 = ir((bottom + 0.05 - ofs) / r);
        int W = p1 - p0 + 1, H = Math.max(1, r1 - r0 + 1);
        // Indexed as ping column times H plus row.
        byte[] mask = new byte[W * H];
        // Looser threshold for growing the blob.
        double thr = c.thr * 0.7;
        int[] q = new int[256]; // flat stack (px,py,px,py,...) — grows on demand
        int qt = 0;
        boolean touchesBottom = false;
        for (int p = c.first; p <= c.last; p++) {
            // One seed per chain ping, at the mean-depth row, taken only if loud at the looser
            // threshold.
            int seed = ir((meanDepth - ofs) / r) - r0;
            if (seed < 0 || seed >= H || !loud(amp, p, seed + r0, thr)) continue;
            mask[(p - p0) * H + seed] = 1;
            if (qt + 2 > q.length) q = java.util.Arrays.copyOf(q, q.length * 2);
            q[qt++] = p - p0; q[qt++] = seed;
        }
        int area = 0;
        // Depth-first fill on the stack; the area cap of 4000 stops large regions early.
        while (qt > 0 && area < 4000) {
            int py = q[--qt], px = q[--qt];
            area++;
            // Reaching within 8 rows of r1 counts as touching the bottom.
            if (py + r0 >= r1 - 8) touchesBottom = true;
            for (int dir = 0; dir < 4; dir++) {
                int nx = px + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
                int ny = py + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
                if (nx < 0 || nx >= W || ny < 0 || ny >= H) continue;
                int idx = nx * H + ny;
                if (mask[idx] != 0 || !loud(amp, nx + p0, ny + r0, thr)) continue;
                mask[idx] = 1;
                if (qt + 2 > q.length) q = java.util.Arrays.copyOf(q, q.length * 2);
                q[qt++] = nx; q[qt++] = ny;
            }
        }
        // Example: band 100 allows an area up to 360.
        if (touchesBottom || area > band * 3 + 60) return; // merged with bottom or too large

        Fish f = new Fish();
        f.x = mx;
        f.y = my;
        // Same weighted mean depth as meanDepth.
        f.depth = c.sd / c.w;
        f.amp = c.amp;
        f.pings = c.n;
        f.first = c.first;
        f.lastI = c.last;
        fishes.add(f);
    }

}
