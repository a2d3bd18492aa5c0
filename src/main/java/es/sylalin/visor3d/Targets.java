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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

    /**
     * Orders [ping, top] pairs by top value, highest first; forest() relies on this so taller tops
     * claim their along-track slot before shorter neighbours.
     */
    private static final Comparator<int[]> BY_T_DESC = new Comparator<int[]>() {
        public int compare(int[] a, int[] b) { return Integer.compare(b[1], a[1]); }
    };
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

    /*
     * Detects trees, bed plants and rocks along a ping track. It passes per-ping amplitude, offsets,
     * positions and depths to a detection routine and returns the findings in a Struct. Large tracks
     * are first thinned to every second ping, and ping indices in the result are scaled back to the
     * full track. Private helpers compute binned and smoothed quantile baselines, running medians and
     * prominence-ranked peaks over float profiles.
     */
    public static Struct appDetectStructures(Input in, Pings E, boolean disableWeedCohesion) {
        // pc is the usable ping count: the amplitude length capped by E.n, where an E.n of zero
        // means no cap.
        int pc = Math.min(in.amp.n, E.n != 0 ? E.n : in.amp.n);
        /* Mapas grandes (>80k líneas): detección a MITAD de res (paso 2) sobre datos
         * submuestreados; el resultado se remapea a líneas reales. */
        int factor = (pc > 80000 && disableWeedCohesion) ? 2 : 1;
        if (factor == 1) return detectApp(in.amp, in.res, in.off, E.X, E.Y, pc, in.depthCol, 1);
        // nn rounds up: pc = 100001 with factor 2 gives 50001 samples, the last one taken from
        // ping 100000.
        int nn = (pc + factor - 1) / factor;
        Amp amp2 = in.amp.stride(factor, nn);
        double[] res2 = new double[nn], off2 = new double[nn], dc2 = new double[nn];
        float[] X2 = new float[nn], Y2 = new float[nn];
        for (int i = 0; i < nn; i++) {
            int o = i * factor;
            res2[i] = in.res[o]; off2[i] = in.off[o]; X2[i] = E.X[o]; Y2[i] = E.Y[o]; dc2[i] = in.depthCol[o];
        }
        Struct s = detectApp(amp2, res2, off2, X2, Y2, nn, dc2, factor);
        // Scaling back maps each index to the first ping of its sampled pair, so index 10 becomes
        // ping 20 and odd pings are never referenced.
        for (Tree t : s.trees) { t.i0 *= factor; t.i1 *= factor; }
        for (Weed w : s.weed) w.i *= factor;
        return s;
    }

    /**
     * Sorts the first n values in place, so callers must pass scratch buffers. For even n it
     * returns the upper of the two middle values, and it returns 0 when n is zero.
     */
    private static float median(float[] b, int n) { if (n==0) return 0; Arrays.sort(b,0,n); return b[n>>1]; }
    /** Cuantil por bins de 50 celdas, suavizado después entre bins vecinos. */
    private static float[] smoothMed(float[] v,int bins,double prec) {
        int n=v.length, binSz=50, nb=(n+binSz-1)/binSz;
        float[] bm=new float[nb],buf=new float[Math.max(binSz,nb)];
        for (int b=0;b<nb;b++){ int a=b*binSz,c=Math.min(n,a+binSz); System.arraycopy(v,a,buf,0,c-a); bm[b]=quant(buf,c-a,prec);}
        // Half-width in bins, at least 1. The second pass takes the quantile over up to 2·hw+1
        // neighbouring bin values, clipped at the ends, and each cell then gets its own bin's
        // smoothed value.
        int hw=(int)Math.max(1.0,rnd((double)bins/binSz/2.0));
        float[] bs=new float[nb];
        for (int b=0;b<nb;b++){ int a=Math.max(0,b-hw),c=Math.min(nb,b+hw+1); System.arraycopy(bm,a,buf,0,c-a); bs[b]=quant(buf,c-a,prec);}
        float[] out=new float[n]; for(int i=0;i<n;i++) out[i]=bs[Math.min(nb-1,i/binSz)]; return out;
    }
    /** Cuantil prec de los n primeros valores; prec negativo da la mediana. */
    private static float quant(float[] b,int n,double prec){ if(prec<0) return median(b,n); if(n==0) return 0; Arrays.sort(b,0,n); return b[(int)Math.floor((n-1)*prec)]; }
    private static float[] medFilt(float[] v,int w){
        int n=v.length,h=w>>1; float[] out=new float[n],buf=new float[w];
        // The window covers 2h+1 samples around i. Indices past either end are clamped, so edge
        // values repeat.
        for(int i=0;i<n;i++){ int k=0; for(int d=-h;d<=h;d++) buf[k++]=v[Math.max(0,Math.min(n-1,i+d))]; out[i]=median(buf,k); }
        return out;
    }
    /** Picos por prominencia; se conservan los más altos, con exclusión de excl celdas alrededor. */
    private static List<Peak> findPeaks(float[] d,double mh,double prom,int excl){
        int n=d.length; List<Peak> all=new ArrayList<>();
        // A candidate must reach mh, exceed its left neighbour and not fall below its right one,
        // so a flat top is reported at its leftmost cell.
        for(int i=1;i<n-1;i++){ double v=d[i]; if(v<mh||v<=d[i-1]||v<d[i+1]) continue;
            // Each side is walked until a strictly higher value, keeping the lowest point seen.
            // Prominence is the height above the higher of the two minima: for d = {0,3,1,5,0},
            // the peak at index 1 stops before the 5, with minima 0 and 1, giving 2.
            int l=i; float L=d[i]; while(l>0&&d[l-1]<=d[i]){l--;if(d[l]<L)L=d[l];}
            int r=i; float R=d[i]; while(r<n-1&&d[r+1]<=d[i]){r++;if(d[r]<R)R=d[r];}
            if((double)d[i]-Math.max(L,R)>=prom){Peak p=new Peak();p.i=i;p.l=l;p.r=r;all.add(p);} }
        all.sort((a,b)->{double da=d[a.i],db=d[b.i]; return db<da?-1:db>da?1:0;});
        List<Peak> kept=new ArrayList<>(); boolean[] blk=new boolean[n];
        // Peaks are taken greedily by descending height, so one inside the ±excl zone of a taller
        // kept peak is dropped. The survivors are returned in index order.
        for(Peak p:all){ if(blk[p.i]) continue; kept.add(p);
            for(int k=Math.max(0,p.i-excl);k<=Math.min(n-1,p.i+excl);k++) blk[k]=true; }
        kept.sort((a,b)->Integer.compare(a.i,b.i)); return kept;
    }

    /*
     * Finds standing trees and lower weed echoes in a log of sonar amplitude slices and returns them
     * in a Struct. detectApp smooths the reference bottom in 10-slice blocks and resamples every slice
     * onto a fixed 0.02 m depth grid hung from it. It refines the bottom with a dynamic-programming
     * path over 0.05 m steps and shifts the grid so that bottom sits on row yBed. Avg box means over
     * this aligned image then feed the background statistics, per-slice echo heights, and the tree and
     * weed tests. Each stage fills arrays the next reads, and accepted trees are excluded from weed.
     */
    /**
     * One accepted tree: x and y are the mean finite position over slices i0..i1, h the smoothed
     * echo height, depth the local bottom, w the planar length of the span (at least 0.3), and dir
     * the heading from slice i0 to i1 in radians from atan2.
     */
    public static final class Tree {
        public int area;
        public double con;
        public double crown;
        public double depth;
        public double dir;
        public boolean faint;
        public boolean fallen;
        public double fill;
        public boolean forest;
        public double h;
        public int i0;
        public int i1;
        public double[] prof;
        public boolean promoted;
        public int[] span;
        public double w;
        public double x;
        public double y;
    }

    /**
     * One weed hit at slice i, with position, local bottom depth and smoothed echo height all
     * taken from that single slice.
     */
    public static final class Weed {
        public int area;
        public boolean bed;
        public double con;
        public double depth;
        public boolean faint;
        public double h;
        public int hiA;
        public int i;
        public double len;
        public int maxC;
        public boolean reseated;
        public boolean slopeTip;
        public int span;
        public double x;
        public double y;
        /**
         * ld and le start as NaN rather than zero, and nothing in detectApp assigns them.
         */
        public double ld = Double.NaN;
        public double le = Double.NaN;
    }

    /**
     * Peak from findPeaks: i is the peak slice, and l..r bound how far the tree span may be
     * widened around it.
     */
    private static final class Peak {
        int i;
        int l;
        int r;
    }

    /**
     * Box mean over a slice-by-row byte image.
     */
    private static final class Avg {
        /**
         * Image stored slice-major: cell (slice r, row c) is at F[R * r + c], with n slices of R
         * rows each.
         */
        final byte[] F;
        final int n;
        final int R;

        Avg(byte[] data, int rows, int cols) {
            F = data;
            n = rows;
            R = cols;
        }

        /**
         * Averages the unsigned bytes in a (2*rowRadius+1) by (2*colRadius+1) window, skipping
         * cells outside the image, so edge windows average fewer cells; e.g. at(0, 0, 1, 2) covers
         * slices 0..1 and rows 0..2, six cells.
         */
        double at(int centerRow, int centerCol, int rowRadius, int colRadius) {
            int count = 0;
            double sum = 0.0;
            for (int r = centerRow - rowRadius; r <= centerRow + rowRadius; r++) {
                if (r < 0 || r >= n) continue;
                int base = R * r;
                for (int c = centerCol - colRadius; c <= centerCol + colRadius; c++) {
                    if (c < 0 || c >= R) continue;
                    sum += F[base + c] & 0xff;
                    count++;
                }
            }
            // Returns 0 when the window lies wholly outside the image instead of dividing by zero.
            return count != 0 ? sum / count : 0.0;
        }
    }

    /**
     * @param upToIndex no objects are looked for past this slice; 0 = whole log.
     */
    private static Struct detectApp(Amp amp, double[] resLat, double[] offLat,
                                    float[] xs, float[] ys, int upToIndex,
                                    double[] bottomLat, int startIndex) {
        // Capping at amp.n keeps every later reader.get and array index inside the log even when
        // upToIndex is larger.
        final int n = Math.min(amp.n, upToIndex != 0 ? upToIndex : amp.n);
        Amp.Reader reader = amp.reader();
        final int R = ir(375.0);
        final int yBed = ir(300.0);

        // resample a window around the reference bottom, bottom at row yBed
        byte[] S = new byte[n * R];
        // trv holds the raw bottom with NaN turned into 0, so the later z > 0.3 tests reject
        // missing depths; tru will hold the smoothed coarse bottom.
        float[] tru = new float[n];
        float[] trv = new float[n];
        for (int i = 0; i < n; i++) {
            double d = bottomLat[i];
            if (Double.isNaN(d) || d == 0.0) d = 0.0;
            trv[i] = (float) d;
        }
        // Coarse bottom per block of 10 slices: the median of raw depths above 0.3 m, taken every
        // 3rd slice over slices (bb-15)*10 up to (bb+16)*10. That window spans 310 slices, so at
        // most 104 samples, which fits bwin's 107 entries; blocks with no sample get 0.
        int bblocks = (n + 9) / 10;
        float[] bbone = new float[bblocks];
        float[] bwin = new float[107];
        for (int bb = 0; bb < bblocks; bb++) {
            int k = 0;
            for (int i = Math.max(0, (bb - 15) * 10);
                 i < Math.min(n, (bb + 16) * 10); i += 3) {
                float z = trv[i];
                if (z > 0.3) bwin[k++] = z;
            }
            bbone[bb] = k != 0 ? median(bwin, k) : 0f;
        }
        for (int i = 0; i < n; i++) {
            // The block value caps how shallow a measured depth may be: tru = max(z, block - 0.4),
            // so z 2.0 with block 3.0 gives 2.6. Slices with no valid depth take the block value
            // as is.
            double fallback = bbone[i / 10];
            float z = trv[i];
            if (z > 0.3) fallback = Math.max(z, fallback - 0.4);
            tru[i] = (float) fallback;
        }
        for (int i = 0; i < n; i++) {
            double b = tru[i];
            // Slices whose coarse bottom is not above 0.3 m, NaN included, keep an all-zero column
            // in S and are also left out of the bottom fit.
            if (!(b > 0.3)) continue;
            byte[] row = reader.get(i);
            double resi = rz(resLat[i]), offi = oz(offLat[i]);
            int dst = i * R;
            for (int idx = 0; idx < R; idx++) {
                // Row idx samples depth b - 6.0 + idx*0.02, so row 300 falls on the coarse bottom;
                // bins outside the slice's range read as 0.
                double z = b - 6.0 + idx * 0.02;
                int bins = ir((z - offi) / resi);
                S[dst + idx] = (bins >= 0 && bins < row.length) ? row[bins] : 0;
            }
        }

        // precise bottom: dynamic-programming seabed line that follows the measured ridge
        int M = ir(90.0);
        // Each fitted slice has L states, where state t means depth refCorr[i] + t*0.05; pen
        // charges 0.06 per 0.05 m step for moves of up to PEN = 6 steps between consecutive fitted
        // slices.
        int L = M + 1;
        final int PEN = 6;
        float[] pen = new float[2 * PEN + 1];
        for (int t = -PEN; t <= PEN; t++) pen[t + PEN] = (float) (0.06 * StrictMath.abs(t));
        float[] refCorr = new float[n];
        boolean[] fitBot = new boolean[n];
        float[] cur = new float[L], nxt = new float[L], vdif = new float[L + 1];
        float[] vcol = new float[L + 1], vsum = new float[L + 31], scope = new float[L];
        float[] colTmp = new float[L + 30];
        // back stores one byte per slice and state: the move taken, 125 for a restart, or 0x7E at
        // the first fitted slice.
        byte[] back = new byte[n * L];
        short[] chosenPrev = new short[n];
        boolean fresh = true;
        double prevBRef = 0;

        for (int i = 0; i < n; i++) {
            if (!(tru[i] > 0.3)) continue;
            fitBot[i] = true;
            // The search starts 3 m above the coarse bottom, but never shallower than 0.2 m.
            refCorr[i] = (float) StrictMath.max(0.2, tru[i] - 3.0);
        }
        for (int i = 0; i < n; i++) {
            if (!fitBot[i]) continue;
            byte[] row = reader.get(i);
            double resi = rz(resLat[i]), offi = oz(offLat[i]);
            double bref = refCorr[i];
            int rlen = row.length;
            // colTmp[idx] is the mean raw amplitude between bref + (idx-6)*0.05 and 0.05 m deeper,
            // with bin limits clipped to the row. The 6-cell offset puts state j at colTmp[j + 6],
            // leaving six cells above the first state and spare cells below the last for the sums
            // below.
            for (int idx = 0; idx < colTmp.length; idx++) {
                double z = bref + (idx - 6) * 0.05;
                int b0 = ir((z - offi) / resi);
                int b1 = ir((z + 0.05 - offi) / resi);
                if (b0 < 0) b0 = 0;
                if (b1 > rlen) b1 = rlen;
                double s = 0.0;
                for (int bb = b0; bb < b1; bb++) s += row[bb] & 0xff;
                colTmp[idx] = b1 > b0 ? (float) (s / (b1 - b0)) : 0f;
            }
            double peakCol = 0.0;
            for (float v : colTmp) if (v > peakCol) peakCol = v;
            // Scores are divided by the column's peak, floored at 30, so weak slices do not yield
            // inflated scores.
            double gain = 1.0 / StrictMath.max(30.0, peakCol);
            vsum[0] = 0f;
            for (int idx = 0; idx < colTmp.length; idx++) vsum[idx + 1] = (float) ((double) vsum[idx] + colTmp[idx]);
            // vsum is a prefix sum of colTmp. vcol[j] is the mean rise from the six cells above
            // state j to the six cells from state j down, scaled by gain and cut at 0, so it marks
            // where the echo steps up.
            for (int j = 0; j < L; j++) {
                float mid = vsum[j + 6];
                double above = (double) mid - vsum[j];
                vcol[j] = (float) (StrictMath.max(0.0, ((double) vsum[j + 12] - mid - above) / 6.0) * gain);
            }
            vdif[L] = 0f;
            // vdif[t] is the largest vcol at or below state t; vdif[L] = 0 starts the suffix
            // maximum.
            for (int t = L - 1; t >= 0; t--) vdif[t] = StrictMath.max(vdif[t + 1], vcol[t]);
            for (int t = 0; t < L; t++) {
                // The score adds 0.6 times the mean of the 18 cells from the state down to the
                // edge itself. It subtracts 1.2 times the strongest edge at least 8 states (0.4 m)
                // deeper, so a state above a stronger deeper step scores low.
                double ridge = (double) vsum[t + 24] - vsum[t + 6];
                double vert = t + 8 < L ? vdif[t + 8] : 0.0;
                scope[t] = (float) (vcol[t] + ridge * 0.6 / 18.0 * gain - vert * 1.2);
            }
            // The first fitted slice seeds cur with its own scores and marks every back entry
            // 0x7E, where the backtrack stops.
            if (fresh) {
                System.arraycopy(scope, 0, cur, 0, L);
                prevBRef = refCorr[i];
                for (int t = 0; t < L; t++) back[i * L + t] = (byte) 0x7E;
                fresh = false;
                continue;
            }
            double prevBest = -1e9;
            // chosenPrev[i] keeps the best state of the previous fitted slice, the predecessor
            // used when a state restarts.
            for (int t = 0; t < L; t++) if (cur[t] > prevBest) {
                prevBest = cur[t];
                chosenPrev[i] = (short) t;
            }
            // Dj turns the change of reference depth into 0.05 m steps, so state t here and state
            // q = t + Dj of the previous slice lie at the same absolute depth. lo and hi keep q +
            // j inside 0..L-1.
            int Dj = ir((refCorr[i] - prevBRef) / 0.05);
            for (int t = 0; t < L; t++) {
                int q = t + Dj;
                int lo = Math.max(-PEN, -q), hi = Math.min(PEN, L - 1 - q);
                double best = -1e9;
                int tk = 0;
                for (int j = lo; j <= hi; j++) {
                    double val = (double) cur[q + j] - pen[j + PEN];
                    if (val > best) {
                        best = val;
                        tk = j;
                    }
                }
                // If q is so far out of range that lo > hi, best stays at -1e9. The restart then
                // costs 0.72, the penalty of a 12-step move, and tk = 125 sends the backtrack to
                // chosenPrev.
                if (best < -1e8) {
                    // no reachable predecessor: restart from the best previous state
                    double restart = -1e9;
                    for (float v : cur) if (v > restart) restart = v;
                    best = restart - 0.72;
                    tk = 125;
                }
                nxt[t] = (float) (best + scope[t]);
                // Moves of -6..6 and the markers 125 and 0x7E (126) all fit in a byte without
                // colliding.
                back[i * L + t] = (byte) tk;
            }
            System.arraycopy(nxt, 0, cur, 0, L);
            prevBRef = refCorr[i];
        }
        float[] trb = HqMath.nanArray(n);
        double best = -1e9;
        int tbest = 0;
        // The backtrack starts from the best final state. If no slice was fitted, cur is all zero
        // and the loop below writes nothing.
        for (int t = 0; t < L; t++) if (cur[t] > best) {
            best = cur[t];
            tbest = t;
        }
        for (int i = n - 1; i >= 0; i--) {
            if (!fitBot[i]) continue;
            // trb is the refined bottom depth; slices that were not fitted keep NaN.
            trb[i] = (float) (refCorr[i] + tbest * 0.05);
            byte b = back[i * L + tbest];
            if (b == 0x7E) break;
            // A restarted state continues at the previous slice's best state. Otherwise the
            // predecessor is tbest + Dj + move, clamped to 0..L-1, matching the forward step
            // because refCorr[ip] is the prevBRef used then.
            if (b == 125) {
                tbest = chosenPrev[i];
                continue;
            }
            int ip = i - 1;
            while (ip >= 0 && !fitBot[ip]) ip--;
            if (ip < 0) break;
            int Dj = ir((refCorr[i] - refCorr[ip]) / 0.05);
            tbest = Math.max(0, Math.min(L - 1, tbest + Dj + b));
        }
        float[] tsh = new float[n];
        for (int i = 0; i < n; i++) {
            if (finite(trb[i])) {
                // tsh is the S row of the refined bottom, (trb - (tru - 6.0)) / 0.02 clamped to
                // the grid; e.g. tru 10.0 and trb 10.3 give row 315. Unfitted slices use yBed.
                tsh[i] = (float) StrictMath.max(0.0,
                        StrictMath.min(R - 1, (trb[i] - (tru[i] - 6.0)) / 0.02));
            } else {
                tsh[i] = yBed;
            }
        }
        byte[] Ss = new byte[n * R];
        for (int i = 0; i < n; i++) {
            // Shifting each column by delta moves its refined bottom onto row yBed of Ss; with tsh
            // 315, Ss row yBed reads S row 315. Rows shifted past either end become 0.
            int delta = ir(tsh[i]) - yBed;
            int dst = i * R;
            for (int idx = 0; idx < R; idx++) {
                int sp = idx + delta;
                Ss[dst + idx] = (sp >= 0 && sp < R) ? S[sp + dst] : 0;
            }
        }
        // Every later box mean reads this bottom-aligned image, with slices as Avg rows and depth
        // rows as Avg columns.
        Avg box = new Avg(Ss, n, R);

        // background speckle floor (median) and spread (robust sigma) of plain water,
        // sampled every 6th slice and then smoothed along track
        float[] speckB = HqMath.nanArray(n), sigmaB = HqMath.nanArray(n);
        float[] speckA = HqMath.nanArray(n), sigmaA = HqMath.nanArray(n);
        float[] vsel = new float[R], v2 = new float[R], mtmp = new float[R];
        for (int i = 0; i < n; i++) {
            // bot is the refined bottom depth rebuilt from tru and tsh. Slices with shallow
            // bottoms, slices off the 6-slice grid, and bands thinner than 0.3 m are skipped.
            double bot = tru[i] - 6.0 + tsh[i] * 0.02;
            if (bot <= 0.6) continue;
            // The water band runs from dmin to dmax above the bottom and keeps clear of the
            // surface; bot 4.0 gives dmax = min(5, 4.0 - 1.0) = 3.0 and dmin = 1.5.
            double dmax = StrictMath.min(5.0, bot - StrictMath.max(0.8, bot * 0.25));
            double dmin = StrictMath.min(2.5, dmax * 0.5);
            if (dmax - dmin < 0.3 || (i % 6) != 0) continue;
            int rTop = row(yBed, dmax, 0.02);
            int rBot = row(yBed, dmin, 0.02);
            int cnt = (rBot - rTop + 1) / 2 + 1;
            double[] rowA = new double[cnt];
            double[] rowB = new double[cnt];
            int k = 0;
            // Every second band row is sampled with a 3-slice by 5-row window (A) and a 5-slice by
            // 15-row window (B); cnt leaves room for one more sample than the loop takes.
            for (int r = rTop; r < rBot; r += 2) {
                rowA[k] = box.at(i, r, 1, 2);
                rowB[k] = box.at(i, r, 2, 7);
                k++;
            }
            for (int idx = 0; idx < k; ++idx) {
                vsel[idx] = (float) rowA[idx];
                v2[idx] = (float) rowB[idx];
            }
            float spv = median(vsel, k);
            float spk = speckB[i] = median(v2, k);
            speckA[i] = spv;
            for (int idx = 0; idx < k; ++idx) mtmp[idx] = (float) StrictMath.abs(rowB[idx] - spk);
            // Spread is 1.48 times the median absolute deviation from the median, floored at 2 so
            // flat water never yields a zero threshold.
            sigmaB[i] = (float) StrictMath.max(2.0, median(mtmp, k) * 1.48);
            for (int idx = 0; idx < k; ++idx) mtmp[idx] = (float) StrictMath.abs(rowA[idx] - spv);
            sigmaA[i] = (float) StrictMath.max(2.0, median(mtmp, k) * 1.48);
        }
        // Before these calls only sampled slices hold values; the smoothed arrays produced below
        // are read at every slice.
        fillGaps(speckB, 0.0);
        fillGaps(sigmaB, 2.0);
        fillGaps(speckA, 0.0);
        fillGaps(sigmaA, 2.0);
        float[] speckBs = smoothMed(speckB, 601, 0.25), sigmaBs = smoothMed(sigmaB, 301, -1);
        float[] speckAs = smoothMed(speckA, 601, 0.25), sigmaAs = smoothMed(sigmaA, 301, -1);

        // per-height background reference, sampled every 6th slice
        int nAng = ir(40.0);
        // One reference column per 6 slices, narr = ceil(n/6), so n = 13 uses slices 0, 6 and 12.
        // Height t is taken at (t + 0.5)*0.1 + 0.08 m, passed to row.
        int narr = (n + 6 - 1) / 6;
        float[][] refA = new float[nAng][], refB = new float[nAng][];
        for (int t = 0; t < nAng; t++) {
            float[] a = new float[narr], b = new float[narr];
            int idx = row(yBed, (t + 0.5) * 0.1 + 0.08, 0.02);
            for (int k = 0; k < narr; k++) {
                int i = k * 6;
                a[k] = (float) box.at(i, idx, 1, 2);
                b[k] = (float) box.at(i, idx, 2, 7);
            }
            refA[t] = smoothMed(a, 101, 0.3);
            refB[t] = smoothMed(b, 101, 0.3);
        }

        // trees: height of a raised echo above the background reference
        final int yMin = row(yBed, 0.08, 0.02);
        final int SUST = ir(15.0);
        final int SCAN = ir(36.0);
        final int BRIDGE = ir(30.0);
        float[] pick = new float[n];
        for (int i = 0; i < n; i++) {
            // Per-slice floors are the background median plus four robust sigmas, at least 18 for
            // window A and 8 for window B; tSq combines them with the per-height references.
            double fA = Math.max(18.0, sigmaAs[i] * 4.0);
            double fB = Math.max(8.0, sigmaBs[i] * 4.0);
            double micronA = speckAs[i] + fA;
            double micronB = speckBs[i] + fB;
            int acol = Math.min(narr - 1, i / 6);
            double bot = tru[i] - 6.0 + tsh[i] * 0.02;
            // dreal limits the rows scanned above yMin - 1 so they stay max(0.8, 20%) of the
            // bottom depth below the surface; bot 5.0 allows rnd(3.92/0.02) rows. Fewer than 4
            // rows gives no pick.
            int dreal = (int) Math.min(yMin, rnd((bot - StrictMath.max(0.8, bot * 0.2) - 0.08) / 0.02));
            if (dreal < 4) continue;
            int top = -1;
            // idx counts rows upward from just above the bottom. The first A exceedance within
            // SCAN rows becomes top, and at least 20% of the next SUST rows must also exceed.
            for (int idx = 0; idx < Math.min(dreal, SCAN); idx++) {
                if (box.at(i, yMin - 1 - idx, 1, 2) > tSq(micronA, fA, refA, nAng, acol, idx, 0.02, 0.1)) {
                    top = idx;
                    break;
                }
            }
            if (top < 0) continue;
            int cnt = 0;
            for (int idx = top; idx < Math.min(dreal, top + SUST); idx++) {
                if (box.at(i, yMin - 1 - idx, 1, 2) > tSq(micronA, fA, refA, nAng, acol, idx, 0.02, 0.1)) cnt++;
            }
            if (cnt < SUST * 0.2) continue;
            byte[] anm = new byte[dreal + 1];
            int deep = top, zero = 0, run = 0, lrun = 0;
            // Walking up from top, deep follows the last row where A or B exceeds, bridging gaps
            // of up to BRIDGE empty rows, while anm marks the A hits. run is never reset, so lrun
            // is the total hit count up to deep.
            for (int idx = deep; idx < dreal; idx++) {
                boolean aok = box.at(i, yMin - 1 - idx, 1, 2) > tSq(micronA, fA, refA, nAng, acol, idx, 0.02, 0.1);
                boolean bok = box.at(i, yMin - 1 - idx, 2, 7) > tSq(micronB, fB, refB, nAng, acol, idx, 0.02, 0.1);
                if (aok) anm[idx] = 1;
                if (aok || bok) {
                    deep = idx;
                    run++;
                    lrun = run;
                    zero = 0;
                } else if (++zero > BRIDGE) break;
            }
            int sumBow = 0;
            for (int idx = top; idx <= deep; idx++) sumBow += anm[idx] & 0xff;
            // deep is pulled back while A hits cover under 25% of top..deep, then while all hits
            // cover under 45%, dropping one from lrun per hit row removed. Both loops stop 4 rows
            // above top.
            while (deep > top + 4 && sumBow / (double) (deep - top + 1) < 0.25) {
                sumBow -= anm[deep];
                deep--;
            }
            while (deep > top + 4 && lrun / (double) (deep - top + 1) < 0.45) {
                boolean aok = box.at(i, yMin - 1 - deep, 1, 2) > tSq(micronA, fA, refA, nAng, acol, deep, 0.02, 0.1);
                boolean bok = box.at(i, yMin - 1 - deep, 2, 7) > tSq(micronB, fB, refB, nAng, acol, deep, 0.02, 0.1);
                if (aok || bok) lrun--;
                deep--;
            }
            // The pick is the kept extent plus rnd(4.0) rows, at 0.02 m per row; slices failing
            // any test keep 0.
            pick[i] = (float) ((deep + rnd(4.0)) * 0.02);
        }
        float[] topmed = medFilt(pick, 5);
        boolean[] inShadowEdge = new boolean[n];
        // Marks each run of at least 50 consecutive dark slices plus 400 slices on either side. i
        // runs to n so a run reaching the log end is closed too; dark slices 100..159 mark slices
        // 0..559.
        for (int i = 0, lo = 0; i <= n; i++) {
            if (i < n && dark(reader.get(i))) lo++;
            else {
                if (lo >= 50) {
                    for (int j = Math.max(0, i - lo - 400); j < Math.min(n, i + 400); j++) {
                        inShadowEdge[j] = true;
                    }
                }
                lo = 0;
            }
        }
        Struct res = new Struct();
        List<Peak> treePeaks = findPeaks(topmed, 0.9, 0.35, 6);
        boolean[] isT = new boolean[n];
        for (Peak p : treePeaks) {
            // Peaks inside an already accepted tree span are skipped.
            if (isT[p.i]) continue;
            int i = p.i;
            // topDepth is 35% of the peak height; the span a..b later widens over neighbours at or
            // above it, within p.l..p.r.
            double hh = topmed[i], topDepth = hh * 0.35;
            double depthLocal = bottomAbs(tru, tsh, i, 6.0, 0.02);
            // Shallow water is rejected, as are tops reaching within max(0.8, 20%) of the surface;
            // depth 5.0 allows heights up to 4.05.
            if (!(depthLocal > 1.2)) continue;
            // relief test: the measured top must rise well above the local bottom
            if (hh > depthLocal - StrictMath.max(0.8, depthLocal * 0.2) + 0.05) continue;
            // i0 and i1 walk outward while the track stays within 1.2 m of slice i. Their bottom
            // difference over that distance gives the slope, taken as 0 below 0.5 m.
            int i0 = i, i1 = i;
            while (i0 > 0 && HqMath.hypot((double) xs[i] - xs[i0], (double) ys[i] - ys[i0]) < 1.2) i0--;
            while (i1 < n - 1 && HqMath.hypot((double) xs[i1] - xs[i], (double) ys[i1] - ys[i]) < 1.2) i1++;
            double dist = HqMath.hypot((double) xs[i1] - xs[i0], (double) ys[i1] - ys[i0]);
            double slopeLocal = dist > 0.5 ? StrictMath.abs(bottomAbs(tru, tsh, i1, 6.0, 0.02) - bottomAbs(tru, tsh, i0, 6.0, 0.02)) / dist : 0.0;
            // Minimum height over a tilted bottom: depth 10 m with slope 0 needs 0.152 + 0.4 =
            // 0.55 m, and slope 0.5 adds about 0.87 m.
            if (hh < (1 - COS10) * depthLocal + SIN10 * depthLocal * StrictMath.min(slopeLocal, 3.0) + 0.4) continue;
            int a = i, b = i;
            while (a > p.l && topmed[a - 1] >= topDepth) a--;
            while (b < p.r && topmed[b + 1] >= topDepth) b++;
            // SPAN, the width of the side patches, is the tree span but at least 15 slices.
            int widx = b - a + 1, SPAN = Math.max(15, widx);
            boolean clear = true;
            // The 40 slices either side must all have a coarse bottom, and every 4th must average
            // at least 4 over every 8th raw byte; slices near dark runs are refused next.
            for (int ii = Math.max(0, a - 40); ii <= Math.min(n - 1, b + 40) && clear; ii++) {
                if (!(tru[ii] > 0.3)) {
                    clear = false;
                } else if (ii % 4 == 0) {
                    byte[] row = reader.get(ii);
                    double s = 0;
                    int cc = 0;
                    for (int bb = 0; bb < row.length; bb += 8) {
                        s += row[bb] & 0xff;
                        cc++;
                    }
                    if (cc == 0 || s / cc < 4) clear = false;
                }
            }
            if (!clear) continue;
            if (inShadowEdge[i]) continue;
            // contrast of the crown band against its sides and the band above it
            double crownLo = depthLocal - StrictMath.max(0.3, hh * 0.8);
            double crownHi = depthLocal - 0.15;
            double candAbove = depthLocal - hh - 0.3;
            double crownClear = StrictMath.max(StrictMath.max(0.8, depthLocal * 0.2),
                    candAbove - 1.0);
            double offAbove = sideM(reader, resLat, offLat, n, a, b, SPAN, crownLo, crownHi);
            double sideCru =
                    candAbove - crownClear > 0.3 ? rawM(reader, resLat, offLat, n, a, b,
                            crownClear, candAbove) : Double.NaN;
            double offCru = rawM(reader, resLat, offLat, n, a, b, crownLo, crownHi);
            // The reference is the lower of the side value and the band above the top when both
            // exist, else whichever exists. A peak without a reference or crown value is dropped.
            if (finite(offAbove) && finite(sideCru)) offAbove = StrictMath.min(offAbove, sideCru);
            else if (!finite(offAbove)) offAbove = sideCru;
            if (!finite(offCru) || !finite(offAbove)) continue;
            double fill = 0.3;
            double contrast = offCru - offAbove;
            // Crown contrast must exceed max(6, 1.2 sigma B). If a 2 m band above the top still
            // contrasts with its sides by over 60% of that, the echo continues upward and the peak
            // is dropped.
            if (contrast > StrictMath.max(6.0, sigmaBs[i] * 1.2)) {
                double crownClear2 = StrictMath.max(StrictMath.max(0.8, depthLocal * 0.2),
                        candAbove - 2.0);
                if (candAbove - crownClear2 > 0.5) {
                    double offCru2 = rawM(reader, resLat, offLat, n, a, b,
                            crownClear2, candAbove);
                    double sideCru2 = sideM(reader, resLat, offLat, n, a, b, SPAN,
                            crownClear2, candAbove);
                    if (finite(offCru2) && finite(sideCru2)
                            && offCru2 - sideCru2 > contrast * 0.6) continue;
                }
            } else continue;
            // Position is the mean over the span's finite positions; a span with none is dropped.
            double x = 0, y = 0;
            int okn = 0;
            for (int ii = a; ii <= b; ii++) {
                if (finite(xs[ii]) && finite(ys[ii])) {
                    x += xs[ii];
                    y += ys[ii];
                    okn++;
                }
            }
            if (okn == 0) continue;
            // The planar length of the span becomes the width, with NaN or zero replaced by 0.3.
            double dir = HqMath.hypot((double) xs[b] - xs[a], (double) ys[b] - ys[a]);
            if (Double.isNaN(dir) || dir == 0) dir = 0.3;
            // fill between the top and 5 m below it, compared with the lateral patches
            // and with the band above the top
            int rdFrom = yMin - 1 - ir(hh / 0.02);
            int rdTo = yMin - 1 - ir(5.0);
            // fillFrac is the share of single-slice, 5-row box means above the A floor, every 2nd
            // row from rdFrom to rdTo over a..b. When rdFrom > rdTo it is 0 and the tree fails.
            double fillFrac;
            {
                int wu = 0, dn = 0;
                for (int ii = a; ii <= b; ii++) {
                    double micronA = speckAs[ii] + Math.max(18.0, sigmaAs[ii] * 4.0);
                    for (int idx = Math.max(0, rdFrom); idx <= rdTo; idx += 2) {
                        wu++;
                        if (box.at(ii, idx, 0, 2) > micronA) dn++;
                    }
                }
                fillFrac = wu != 0 ? (double) dn / wu : 0.0;
            }
            // Side patches start 8 slices beyond each end and are SPAN wide. The lower is used; a
            // missing patch falls back to the other, and both missing gives 0.
            double fillLeft = fside(box, speckAs, sigmaAs, n, a - 8 - SPAN, a - 8, rdFrom, rdTo);
            double fillSide = fside(box, speckAs, sigmaAs, n, b + 8, b + 8 + SPAN, rdFrom, rdTo);
            if (finite(fillLeft) && finite(fillSide)) fillSide = Math.min(fillLeft, fillSide);
            else if (finite(fillLeft)) fillSide = fillLeft;
            else if (!finite(fillSide)) fillSide = 0.0;
            // The band above the top, from rdFrom - ir(65.0) to rdFrom - ir(15.0), can lower the
            // reference further when it starts inside the image.
            int upFrom = rdFrom - ir(65.0);
            int upTo = rdFrom - ir(15.0);
            if (upFrom >= 0) {
                int wu = 0, dn = 0;
                for (int ii = a; ii <= b; ii++) {
                    double micronA = speckAs[ii] + Math.max(18.0, sigmaAs[ii] * 4.0);
                    for (int idx = upFrom; idx <= upTo; idx += 2) {
                        wu++;
                        if (box.at(ii, idx, 0, 2) > micronA) dn++;
                    }
                }
                if (wu != 0) fillSide = Math.min(fillSide, (double) dn / wu);
            }
            // The span must be at least 30% filled and beat the reference by 0.24; 0.5 against 0.3
            // fails.
            if (fillFrac < 0.3 || fillFrac - fillSide < 0.24) continue;
            Tree t = new Tree();
            t.x = x / okn;
            t.y = y / okn;
            t.depth = bottomAbs(tru, tsh, i, 6.0, 0.02);
            t.h = hh;
            t.w = Math.max(0.3, dir);
            t.fill = fill;
            t.dir = StrictMath.atan2((double) ys[b] - ys[a], (double) xs[b] - xs[a]);
            t.i0 = a;
            t.i1 = b;
            res.trees.add(t);
            // Marking the span keeps later peaks and the weed pass off this tree.
            for (int ii = a; ii <= b; ii++) isT[ii] = true;
        }

        // weed: lower raised echoes that are not part of a detected tree
        double lx = Double.NaN, ly = Double.NaN;
        for (int i = 0; i < n; i++) {
            // Candidates are slices outside trees with a smoothed height from 0.15 up to below
            // 0.9, the value passed to findPeaks; NaN fails both tests.
            if (isT[i] || !(topmed[i] >= 0.15) || !(topmed[i] < 0.9)) continue;
            if (!finite(xs[i])) continue;
            double depthLocal = bottomAbs(tru, tsh, i, 6.0, 0.02);
            if (!(depthLocal > 0.6)) continue;
            // The top must stay max(0.5, 20%) of the depth below the surface.
            if (topmed[i] > depthLocal - StrictMath.max(0.5, depthLocal * 0.2)) continue;
            int i0 = i, i1 = i;
            while (i0 > 0 && HqMath.hypot((double) xs[i] - xs[i0], (double) ys[i] - ys[i0]) < 1.2) i0--;
            while (i1 < n - 1 && HqMath.hypot((double) xs[i1] - xs[i], (double) ys[i1] - ys[i]) < 1.2) i1++;
            double dist = HqMath.hypot((double) xs[i1] - xs[i0], (double) ys[i1] - ys[i0]);
            double slopeLocal = dist > 0.5 ? StrictMath.abs(bottomAbs(tru, tsh, i1, 6.0, 0.02) - bottomAbs(tru, tsh, i0, 6.0, 0.02)) / dist : 0;
            // On slopes above 0.08 the height must reach depth * sin 10° * min(slope, 3) + 0.15;
            // depth 4 m and slope 0.2 need 0.139 + 0.15 = 0.29 m.
            if (slopeLocal > 0.08 && topmed[i] < depthLocal * SIN10 * StrictMath.min(slopeLocal, 3.0)
                    + 0.15) continue;
            if (finite(lx) && HqMath.hypot(xs[i] - lx, ys[i] - ly) < 0.25) continue;
            // yTop is the row of the smoothed top. The fill counts 1-slice by 3-row box means
            // above the A floor over slices i-3..i+3 and rows yTop..yEnd, and must reach 30%.
            int yEnd = yMin - 1;
            int yTop = yEnd - ir(topmed[i] / 0.02);
            int icol = Math.max(0, i - 3), cu = 0, dn = 0;
            double threshold = speckAs[i] + Math.max(18.0, sigmaAs[i] * 4.0);
            for (; icol <= Math.min(n - 1, i + 3); icol++)
                for (int r = Math.max(0, yTop); r <= yEnd; r++) {
                    cu++;
                    if (box.at(icol, r, 0, 1) > threshold) dn++;
                }
            double fillHere = cu != 0 ? (double) dn / cu : 0;
            if (fillHere < 0.3) continue;
            int cu2 = 0, dn2 = 0;
            // Reference patches lie 12 and 16 slices either side, over the rows 10 to 25 above the
            // top row. The weed must fill at least 0.2 more than them, so 0.5 against 0.35 fails.
            for (int off : new int[]{-16, -12, 12, 16}) {
                int o = i + off;
                if (o < 0 || o >= n) continue;
                for (int r = Math.max(0, yTop - 10); r >= Math.max(0, yTop - 25); r--) {
                    cu2++;
                    if (box.at(o, r, 0, 1) > threshold) dn2++;
                }
            }
            if (fillHere - (cu2 != 0 ? (double) dn2 / cu2 : 0) < 0.2) continue;
            // Only position, depth, height and slice are set; the other Weed fields keep their
            // defaults.
            Weed w = new Weed();
            w.x = xs[i];
            w.y = ys[i];
            w.depth = bottomAbs(tru, tsh, i, 6.0, 0.02);
            w.h = topmed[i];
            w.i = i;
            res.weed.add(w);
            lx = xs[i];
            ly = ys[i];
        }
        return res;
    }

    /*
     * Detects small raised bottom targets ("rocks") along a track of sonar-like pings and defines the
     * plain data holders that pass results around. detectRocksOld drives the work: it finds each
     * ping's bottom echo edge and peak strength, builds an along-track distance, fits a local
     * quadratic to the edge, and scans for short runs that rise above the fit. It then checks each run
     * against the bottom on both sides, using side(). Weeds and trees in a Struct mask nearby pings.
     * Avg and the other private helpers compute box averages, row means and gap filling over byte
     * images.
     */
    /**
     * Filled by detectRocksOld from the top ping of an accepted run: h is the peak prominence in
     * edge units, w is the run length floored at 0.2, str is peak strength scaled to 0..1, and dir
     * is the heading from the run's first ping to its last.
     */
    public static final class Rock {
        public double x;
        public double y;
        public double depth;
        public double h;
        public double w;
        public double str;
        public double dir;
        public int i;
        public boolean fromWeed;
    }

    private static double rz(double value) {
        // Turns a zero or NaN resolution into 0.01 so it can safely divide; infinities pass
        // through unchanged.
        return value != 0 && !Double.isNaN(value) ? value : 0.01;
    }

    private static double oz(double value) {
        // Zero and NaN both map to an offset of 0.0.
        return value != 0 && !Double.isNaN(value) ? value : 0.0;
    }

    private static int row(int index, double value, double scale) {
        return ir(index - value / scale);
    }

    private static double bottomAbs(float[] starts, float[] sizes, int index, double offset, double scale) {
        return starts[index] - offset + sizes[index] * scale;
    }

    private static double tSq(double base, double delta, float[][] grid, int lastRow, int col, int count, double step, double divisor) {
        // The grid row is floor(count * step / divisor), capped at lastRow - 1, and the result
        // never drops below base; for example, count 10, step 2 and divisor 4 read row 5.
        return Math.max(base, grid[(int) Math.min(lastRow - 1, Math.floor(count * step / divisor))][col] + delta);
    }

    /** True when the buffer is missing, empty or its sampled mean (every 16th byte) is below 8. */
    private static boolean dark(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return true;
        double sum = 0.0;
        int count = 0;
        for (int k = 0; k < bytes.length; k += 16) {
            sum += bytes[k] & 0xff;
            count++;
        }
        return count == 0 || sum / count < 8.0;
    }

    /**
     * Averages every second sample inside the [lo, hi] window of each row from startRow to endRow,
     * after clamping the rows to 0..count-1. Metres become sample indices via (value - off) / res.
     * A row whose mean is below 3, or which has no samples in the window, still counts toward
     * rows. The result is NaN unless at least half the rows are good; for example, 4 good rows out
     * of 10 give NaN.
     */
    private static double rawM(Amp.Reader reader, double[] depths, double[] offs, int count, int startRow, int endRow, double lo, double hi) {
        int row = Math.max(0, startRow);
        int goodRows = 0;
        int rows = 0;
        int means = 0;
        double sum = 0.0;
        for (; row <= Math.min(count - 1, endRow); row++) {
            rows++;
            byte[] bytes = reader.get(row);
            double res = rz(depths[row]);
            double off = oz(offs[row]);
            int first = (int) Math.max(0.0, rnd((lo - off) / res));
            int last = (int) Math.min(bytes.length - 1, rnd((hi - off) / res));
            int elements = 0;
            double total = 0.0;
            for (; first <= last; first += 2) {
                total += bytes[first] & 0xff;
                elements++;
            }
            if (elements != 0) {
                double mean = total / elements;
                if (mean < 3.0) continue;
                sum += mean;
                means++;
                goodRows++;
            }
        }
        if (goodRows < rows * 0.5 || means == 0) return Double.NaN;
        return sum / means;
    }

    private static double sideM(Amp.Reader reader, double[] depths, double[] offs, int count, int startRow, int endRow, int span, double lo, double hi) {
        // Each side window spans span + 1 rows and sits 8 rows away from the target. The smaller
        // of the two means wins; if only one is finite that one is returned, and if neither is,
        // NaN.
        double left = rawM(reader, depths, offs, count, startRow - 8 - span, startRow - 8, lo, hi);
        double right = rawM(reader, depths, offs, count, endRow + 8, endRow + 8 + span, lo, hi);
        if (finite(left) && finite(right)) return Math.min(left, right);
        return finite(left) ? left : right;
    }

    private static double fside(Avg avg, float[] tops, float[] heights, int count, int startRow, int endRow, int startCol, int endCol) {
        int row = Math.max(0, startRow);
        int elements = 0;
        int above = 0;
        for (; row <= Math.min(count - 1, endRow); row++) {
            // The threshold is at least 18 above the top; for example, a height of 2 gives top +
            // 18, and a height of 6 gives top + 24. Columns past the image width average to 0 in
            // Avg.at, so they never count as above but still add to elements.
            double threshold = tops[row] + Math.max(18.0, heights[row] * 4.0);
            for (int col = Math.max(0, startCol); col <= endCol; col += 2) {
                elements++;
                if (avg.at(row, col, 0, 2) > threshold) above++;
            }
        }
        return elements != 0 ? (double) above / elements : Double.NaN;
    }

    /**
     * Fills in place: each non-finite value takes the last finite value before it. Leading gaps
     * take the median of all finite values, or fallback when there are none. For example, [NaN, 2,
     * NaN, 5] becomes [median, 2, 2, 5].
     */
    private static void fillGaps(float[] values, double fallback) {
        int length = values.length;
        float[] finiteValues = new float[length];
        int index = 0;
        int finiteCount = 0;
        double last = Double.NaN;
        for (int k = 0; k < length; k++) {
            if (finite(values[k])) finiteValues[finiteCount++] = values[k];
        }
        double med = finiteCount != 0 ? median(finiteValues, finiteCount) : fallback;
        for (; index < length; index++) {
            if (finite(values[index])) {
                last = values[index];
            } else {
                values[index] = (float) (finite(last) ? last : med);
            }
        }
    }

    /**
     * Returns an empty list when fewer than 50 pings yield an edge. struct may be null, in which
     * case no pings are masked. Pings X, Y and D, and input.depth, must each hold at least amp.n
     * entries.
     */
    public static List<Rock> detectRocksOld(Input input, Pings pings, Struct struct) {
        final Amp amp = input.amp;
        final Amp.Reader reader = amp.reader();
        final int n = amp.n;

        // Per ping: leading edge of the strongest echo near the bottom, and its peak amplitude.
        final float[] edge = HqMath.nanArray(n);
        final float[] strength = HqMath.nanArray(n);

        for (int i = 0; i < n; i++) {
            byte[] amps = reader.get(i);
            double depth = input.depthView != null && input.depthView[i] > 0.3 ? input.depthView[i] : input.depth[i];
            // A NaN depth fails the > 0.5 test, so such pings are skipped along with those lacking
            // amplitudes or position.
            if (amps == null || !(depth > 0.5) || Float.isNaN(pings.X[i]) || Float.isNaN(pings.D[i])) continue;

            double res = res(input, i);
            double off = off(input, i);
            int m = amps.length;
            // This is a half-width of 0.025 m in samples, at least 1; for example, res 0.005 gives
            // a 5-sample half-width and an 11-sample box.
            int half = Math.max(1, ir(0.025 / res));
            // The search band runs from 0.8 m above to 0.3 m below the depth, clamped so that k ±
            // half stays inside the array. When the band is empty, bp stays -1 and the ping is
            // skipped.
            int rangeStart = (int) Math.max(half, rnd((depth - 0.8 - off) / res));
            int last = m - 1;
            int rangeEnd = (int) Math.min(last - half, rnd((depth + 0.3 - off) / res));
            int bp = -1, bpSum = -1;
            for (int k = rangeStart; k <= rangeEnd; k++) {
                int sum = 0;
                for (int h2 = -half; h2 <= half; h2++) sum += amps[k + h2] & 0xff;
                if (sum > bpSum) {
                    bpSum = sum;
                    bp = k;
                }
            }
            if (bp < 0) continue;
            // Refines the box-sum peak to the single strongest sample within ±2·half of it.
            int neighbors = half * 2;
            int neighborhoodStart = Math.max(0, bp - neighbors);
            int best = bp;
            int bestV = 0;
            for (int k = neighborhoodStart; k <= Math.min(last, bp + neighbors); k++) {
                if ((amps[k] & 0xff) > bestV) {
                    bestV = amps[k] & 0xff;
                    best = k;
                }
            }
            // Walk up to where the echo drops below half of its peak.
            int peakK = best;
            while (peakK > 0 && (amps[peakK - 1] & 0xff) > bestV * 0.5 && best - peakK < 30) peakK--;
            // The walk is capped at 30 samples above the peak, then converted back to metres as
            // sample · res + off.
            edge[i] = (float) (peakK * res + off);
            strength[i] = bestV;
        }

        // seq lists, in order, the pings that have an edge; dist, prominence and fit are indexed
        // by position in seq, while edge and strength are indexed by ping.
        int[] seq = new int[n];
        int seqCount = 0;
        for (int i = 0; i < n; i++) if (!Float.isNaN(edge[i])) seq[seqCount++] = i;
        List<Rock> out = new ArrayList<>();
        if (seqCount >= 50) {
            // Along-track distance, each step capped at 2 m.
            double[] dist = new double[seqCount];
            for (int k = 1; k < seqCount; k++) {
                int prev = k - 1;
                dist[k] = dist[prev] + Math.min(2.0,
                        HqMath.hypot((double) pings.X[seq[k]] - pings.X[seq[prev]],
                        (double) pings.Y[seq[k]] - pings.Y[seq[prev]]));
            }

            // Strength threshold: 70th percentile over every third ping.
            double[] sample = new double[(seqCount + 2) / 3];
            int sampleCount = 0;
            for (int k = 0; k < seqCount; k += 3) sample[sampleCount++] = strength[seq[k]];
            Arrays.sort(sample, 0, sampleCount);
            // For example, 10 samples give index 7, the eighth smallest; floor(0.7 · c) is always
            // below c, so the index stays in range.
            double minStrength = sample[(int) Math.floor(sampleCount * 0.7)];

            // Local quadratic fit of the edge within ±2 m (skipping the central ±0.5 m);
            // prominence is the fitted bottom minus the measured edge.
            float[] prominence = new float[seqCount];
            float[] fit = HqMath.nanArray(seqCount);
            int lo = 0;
            int hi = 0;
            // Because dist never decreases, lo and hi only move forward, keeping the window scan
            // linear. Only every second ping in the window enters the sums.
            for (int k = 0; k < seqCount; k++) {
                while (dist[k] - dist[lo] > 2.0) lo++;
                while (hi + 1 < seqCount && dist[hi + 1] - dist[k] <= 2.0) hi++;
                double sy = 0.0;
                double sxy = 0.0;
                double count = 0.0;
                double sx = 0.0;
                double sx2 = 0.0;
                double sx3 = 0.0;
                double sx4 = 0.0;
                double sx2y = 0.0;
                for (int j = lo; j <= hi; j += 2) {
                    double dx = dist[j] - dist[k];
                    if (Math.abs(dx) < 0.5) continue;
                    double z = edge[seq[j]];
                    double dx2 = dx * dx;
                    count += 1.0;
                    sx += dx;
                    sx2 += dx2;
                    sx3 += dx2 * dx;
                    sx4 += dx2 * dx2;
                    sy += z;
                    sxy += dx * z;
                    sx2y += z * dx2;
                }
                // With fewer than 8 points, or a near-singular system, fit stays NaN and
                // prominence stays 0, which can never start a run. The ratio of det calls follows
                // Cramer's rule for the constant term, the fitted edge at dx = 0. A positive
                // prominence means the measured edge is smaller than the fit.
                if (!(count < 8.0)) {
                    double den = det(count, sx, sx2, sx, sx2, sx3, sx2, sx3, sx4);
                    if (!(Math.abs(den) < 1e-09)) {
                        double base = det(sy, sx, sx2, sxy, sx2, sx3, sx2y, sx3, sx4) / den;
                        fit[k] = (float) base;
                        prominence[k] = (float) (base - edge[seq[k]]);
                    }
                }
            }

            // Pings within 15 of a weed or tree are not considered.
            boolean[] masked = new boolean[n];
            if (struct != null) {
                for (Weed weed : struct.weed) {
                    for (int p = Math.max(0, weed.i - 15); p <= Math.min(n - 1, weed.i + 15); p++) {
                        masked[p] = true;
                    }
                }
                for (Tree tree : struct.trees) {
                    for (int p = Math.max(0, tree.i0 - 15); p <= Math.min(n - 1, tree.i1 + 15); p++) {
                        masked[p] = true;
                    }
                }
            }

            // A run starts at an unmasked ping with prominence ≥ 0.1 and grows while the next ping
            // keeps prominence ≥ 0.05 and stays within 1.6 m of the start. Masked pings after the
            // start are not checked. Scanning resumes after the run, so runs never overlap.
            int start = 0;
            while (start < seqCount) {
                if (prominence[start] < 0.1 || masked[seq[start]]) {
                    start++;
                    continue;
                }
                int end = start;
                int next;
                while (true) {
                    next = end + 1;
                    if (next >= seqCount || !(prominence[next] >= 0.05) || !(dist[next] - dist[start] < 1.6)) {
                        break;
                    }
                    end = next;
                }
                int top = start;
                double maxStrength = 0.0;
                double maxRise = 0.0;
                for (int j = start; j <= end; j++) {
                    float f = prominence[j];
                    if (f > maxRise) {
                        maxRise = f;
                        top = j;
                    }
                    maxStrength = Math.max(maxStrength, strength[seq[j]]);
                }
                double length = dist[end] - dist[start];

                // Share of samples between the edge and the fitted bottom that carry echo.
                int samples = 0;
                int filled = 0;
                for (int j = start; j <= end; j++) {
                    int p = seq[j];
                    byte[] amps = reader.get(p);
                    double res = res(input, p);
                    double off = off(input, p);
                    // Pings with NaN fit are skipped. Samples are counted from the edge down to
                    // the fitted bottom, and when the fit lies above the edge nothing is counted.
                    // With no samples, fillRatio is 0, which fails the 0.65 test.
                    if (Float.isNaN(fit[j])) continue;
                    int from = ir((edge[p] - off) / res);
                    int to = ir((fit[j] - off) / res);
                    double threshold = strength[p] * 0.5;
                    for (; from < to; from++) {
                        if (from >= amps.length) break;
                        samples++;
                        if ((amps[from] & 0xff) > threshold) filled++;
                    }
                }
                double fillRatio = samples != 0 ? (double) filled / samples : 0.0;

                double startDist = dist[start];
                // The side windows lie 0.15 to 0.7 m beyond each run end, so the run itself is
                // excluded. A null from side makes both raised and stronger false.
                double[] left = side(dist, edge, strength, seq, seqCount, start, end, startDist - 0.7, startDist - 0.15);
                double endDist = dist[end];
                double[] right = side(dist, edge, strength, seq, seqCount, start, end, endDist + 0.15, endDist + 0.7);
                double topEdge = edge[seq[top]];
                // The bottom on both sides lies deeper than the top by at least 60 % of the prominence.
                boolean raised = left != null && right != null
                        && left[0] - topEdge >= 0.6 * maxRise && right[0] - topEdge >= 0.6 * maxRise;
                // The echo is clearly stronger than on both sides.
                boolean stronger = left != null && right != null
                        && maxStrength >= Math.max(left[1], right[1]) * 1.15;

                // For example, a run 0.5 m long with maxRise 0.3 and sides 0.25 deeper than the
                // top passes the raised test, since 0.25 ≥ 0.18, provided the other limits also
                // hold.
                if (length >= 0.1 && length <= 1.2 && maxRise >= 0.1 && maxRise <= 1.2 && maxStrength >= minStrength
                        && fillRatio >= 0.65 && raised && stronger) {
                    int topPing = seq[top];
                    int firstPing = seq[start];
                    int lastPing = seq[end];
                    Rock rock = new Rock();
                    rock.x = pings.X[topPing];
                    rock.y = pings.Y[topPing];
                    rock.depth = pings.D[topPing];
                    rock.h = maxRise;
                    // Since length must be at least 0.1, the floor only lifts runs between 0.1 and
                    // 0.2 m long.
                    rock.w = Math.max(0.2, length);
                    rock.str = maxStrength / 255.0;
                    // When the first and last pings share a position, atan2(0, 0) gives a
                    // direction of 0.
                    rock.dir = StrictMath.atan2((double) pings.Y[lastPing] - pings.Y[firstPing],
                            (double) pings.X[lastPing] - pings.X[firstPing]);
                    rock.i = topPing;
                    out.add(rock);
                }
                // next is the first position after end, so the scan continues just past the run.
                start = next;
            }
        }
        return out;
    }

    /** Medians of edge and strength over pings whose distance lies in [lo, hi]; null if fewer than 3. */
    private static double[] side(double[] distances, float[] depths, float[] levels, int[] indexes, int count, int startPos, int endPos, double lo, double hi) {
        // Only seq positions within 400 of the run are scanned; pings farther away never enter a
        // side window, even if their distance fits.
        int from = Math.max(0, startPos - 400);
        int to = Math.min(count - 1, endPos + 400);
        int size = to - from + 1;
        float[] depthSample = new float[size];
        float[] levelSample = new float[size];
        int kept = 0;
        for (; from <= to; from++) {
            double dist = distances[from];
            if (!(dist >= lo && dist <= hi)) continue;
            int pingIdx = indexes[from];
            depthSample[kept] = depths[pingIdx];
            levelSample[kept] = levels[pingIdx];
            kept++;
        }
        if (kept < 3) return null;
        Arrays.sort(depthSample, 0, kept);
        Arrays.sort(levelSample, 0, kept);
        // Depths and levels are sorted separately, so the two medians may come from different
        // pings. For even counts the upper middle is taken; for example, kept 4 gives index 2.
        int mid = kept >> 1;
        return new double[]{depthSample[mid], levelSample[mid]};
    }

    /*
     * Finds underwater structures and fish in the per-ping echo amplitude rows. detectStructuresOld
     * first locates the bottom in each ping and takes a running median of it. It then resamples the
     * echo into a 2 m profile of 1 cm cells above the bottom top, smooths it and keeps the cells above
     * the water background. It groups those cells into 8-connected components and sorts them into
     * trees or weed tips, comparing each against the beam-footprint height from spreadAt. detectFish
     * takes the per-ping segments built by fishSegs, computed in parallel batches, and links them from
     * ping to ping into chains by depth overlap; each finished chain goes to closeFishP.
     */
    /** Results of the analysis of structures. */
    public static final class Struct {
        public double bedC;
        public int bedH;
        public List<Weed> bedHold;
        public byte[] bedHt;
        public byte[] bedP;
        public int bedW;
        public List<Rocky> rocky;
        public double[] roughStats;
        /**
         * detectStructuresOld fills only trees and weed; the bed fields, rocky and roughStats keep
         * their defaults on that path.
         */
        public final List<Tree> trees = new ArrayList<>();
        public final List<Weed> weed = new ArrayList<>();
    }

    /** Fish echo chain being followed from ping to ping. */
    private static final class PChain {
        /**
         * Largest segment amplitude so far, scaled by 1/255 into 0..1.
         */
        double amp;
        /**
         * d0 and d1 are the depth envelope over all merged segments; it only widens, so later
         * overlap tests get looser.
         */
        double d0;
        double d1;
        double dFirst;
        double dLast;
        double dPk;
        int first;
        int last;
        int n;
        /**
         * Strongest segment amplitude, kept as an int; thk and dPk are the thickness and mid depth
         * of the segment that set it.
         */
        int pk;
        /**
         * sd, sx and sy are sums of mid depth and ping X and Y, each weighted by segment
         * amplitude; w is the total weight, so sx / w gives the centroid.
         */
        double sd;
        double sx;
        double sy;
        double thk;
        double thr;
        /**
         * Set when a segment continues this chain in the current ping; cleared before the next
         * ping starts.
         */
        boolean used;
        double w;
    }

    /**
     * Returns a Struct with trees and weed filled in. result may be null, in which case spreadAt
     * uses the flat-bottom footprint only. Pings whose row is missing, whose depth is not above
     * 0.5, or whose X or D is NaN add nothing to the analysis.
     */
    public static Struct detectStructuresOld(Input input, Pings pings, HQ.Result result) {
        Amp amp = input.amp;
        Amp.Reader reader = amp.reader();
        int n = amp.n;
        int[] baseBin = new int[n];
        Arrays.fill(baseBin, -1);
        // The grid has 200 height cells per ping, stored at index p * 200 + h, where h is
        // centimetres above the bottom top; for example, 1000 pings give 200000 cells.
        int cells = n * 200;
        byte[] mask = new byte[cells];
        // column first holds the resampled raw echo and is later overwritten with the thresholded
        // smoothed values.
        byte[] column = new byte[cells];
        byte[] background = new byte[n];
        boolean[] valid = new boolean[n];
        // Stays NaN for pings where no bottom was found.
        float[] bottom = HqMath.nanArray(n);
        // strongest smoothed echo around the expected bottom
        for (int p = 0; p < n; p++) {
            byte[] row = reader.get(p);
            double depth;
            if (input.depthView != null && input.depthView[p] > 0.3) {
                depth = input.depthView[p];
            } else {
                depth = input.depth[p];
            }
            // A missing row, or a depth of 0.5 or less, leaves bottom[p] as NaN.
            if (row != null && depth > 0.5) {
                double res = res(input, p);
                double off = off(input, p);
                int length = row.length;
                // Half-width of the box sum, at least 1, so the window always covers 2 * half + 1
                // bins.
                int half = Math.max(1, ir(0.025 / res));
                // The search runs from 0.8 m above to 0.3 m below the expected depth. bin is
                // clamped to at least half, and end to at most length - 1 - half, so row[bin + k]
                // stays inside the row.
                int bin = (int) Math.max(half, rnd((depth - 0.8 - off) / res));
                int end = (int) Math.min(length - 1 - half, rnd((depth + 0.3 - off) / res));
                int bestBin = -1;
                int bestSum = -1;
                for (; bin <= end; bin++) {
                    int sum = 0;
                    for (int k = -half; k <= half; k++) {
                        sum += row[bin + k] & 0xff;
                    }
                    // The strict comparison keeps the shallowest bin when several bins have the
                    // same sum.
                    if (sum > bestSum) {
                        bestBin = bin;
                        bestSum = sum;
                    }
                }
                if (bestBin >= 0) {
                    bottom[p] = (float) (bestBin * res + off);
                }
            }
        }
        // running median of the bottom over 21 pings
        float[] bottomMed = HqMath.nanArray(n);
        float[] window = new float[21];
        // Needs at least 5 valid values in the window. For an even count, count >> 1 picks the
        // upper of the two middle values; with 6 values it takes the fourth smallest.
        for (int p = 0; p < n; p++) {
            int count = 0;
            for (int q = Math.max(0, p - 10); q <= Math.min(n - 1, p + 10); q++) {
                if (!Float.isNaN(bottom[q])) {
                    window[count] = bottom[q];
                    count++;
                }
            }
            if (count > 4) {
                Arrays.sort(window, 0, count);
                bottomMed[p] = window[count >> 1];
            }
        }
        // echo profile above the bottom top in 1 cm steps, plus the water background level
        for (int p = 0; p < n; p++) {
            byte[] row = reader.get(p);
            double depth = bottomMed[p];
            if (row != null && depth > 0.5 && (!Float.isNaN(pings.X[p]) && !Float.isNaN(pings.D[p]))) {
                double res = res(input, p);
                double off = off(input, p);
                int length = row.length;
                int center = ir((depth - off) / res);
                // Search half-width around the median bottom, at least 3 bins.
                int reach = Math.max(3, ir(0.12 / res));
                int peak = 0;
                int peakBin = -1;
                for (int b = Math.max(0, center - reach); b <= Math.min(length - 1, center + reach); b++) {
                    byte v = row[b];
                    if ((v & 0xff) > peak) {
                        peakBin = b;
                        peak = v & 0xff;
                    }
                }
                // Pings whose strongest echo near the bottom is below 40 are skipped and stay
                // invalid.
                if (peakBin >= 0 && peak >= 40) {
                    int top;
                    // Moves up from the peak while the shallower bin stays above half the peak,
                    // for at most reach bins; top ends at the upper edge of the bottom echo.
                    for (top = peakBin; top > 0 && ((row[top - 1] & 0xff) > peak * 0.5 && peakBin - top < reach); top--) {}
                    int b = (int) Math.max(0.0, rnd((0.5 - off) / res));
                    // The water sample runs from 0.5 m depth to 0.5 m above top and takes every
                    // third bin. waterEnd is at least b + 1, so at least one sample is taken.
                    int waterEnd = Math.max(b + 1, top - ir(0.5 / res));
                    int[] hist = new int[256];
                    int samples = 0;
                    for (; b < waterEnd; b += 3) {
                        hist[row[b] & 0xff]++;
                        samples++;
                    }
                    int median = 0;
                    int cum = 0;
                    // Takes the first value at which the cumulative count reaches half the
                    // samples. With counts hist[10] = 2 and hist[12] = 3, the half mark is 2.5:
                    // the count is 2 at value 10 and 5 at value 12, so the median is 12. With no
                    // samples the median is 0.
                    while (true) {
                        if (median >= 256 || samples == 0) {
                            median = 0;
                            break;
                        }
                        cum += hist[median];
                        if (cum >= samples / 2.0) {
                            break;
                        }
                        median++;
                    }
                    baseBin[p] = top;
                    byte bg = background[p] = (byte) median;
                    valid[p] = true;
                    // Cells that map shallower than 0.3 m, or outside the row, get the background
                    // value, so echoes near the surface cannot form targets.
                    int surface = ir((0.3 - off) / res);
                    for (int h = 0; h < 200; h++) {
                        int src = top - ir(h * 0.01 / res);
                        column[p * 200 + h] = src >= Math.max(0, surface) ? row[src] : bg;
                    }
                }
            }
        }
        // 5x5 box smoothing: first along height, then across pings
        float[] smoothH = new float[cells];
        float[] smooth = new float[cells];
        for (int p = 0; p < n; p++) {
            int base = p * 200;
            for (int h = 0; h < 200; h++) {
                double sum = 0.0;
                int count = 0;
                for (int k = -2; k <= 2; k++) {
                    int hh = h + k;
                    if (hh >= 0 && hh < 200) {
                        sum += (double) (column[hh + base] & 0xff);
                        count++;
                    }
                }
                smoothH[base + h] = (float) (sum / count);
            }
        }
        for (int h = 0; h < 200; h++) {
            for (int p = 0; p < n; p++) {
                int count = 0;
                double sum = 0.0;
                for (int k = -2; k <= 2; k++) {
                    int q = p + k;
                    if (q >= 0 && q < n && valid[q]) {
                        sum += (double) smoothH[q * 200 + h];
                        count++;
                    }
                }
                smooth[p * 200 + h] = count != 0 ? (float) (sum / count) : 0.0F;
            }
        }
        // cells clearly above the water background
        for (int p = 0; p < n; p++) {
            if (valid[p]) {
                // A cell counts as a target only if its smoothed value is more than 22 above the
                // ping's water median. h starts at 3, so the lowest 3 cm never enter the mask.
                double thr = (background[p] & 0xff) + 22;
                for (int h = 3; h < 200; h++) {
                    int idx = p * 200 + h;
                    float v = smooth[idx];
                    if (v > thr) {
                        mask[idx] = 1;
                        // Masked cells keep the smoothed value capped at 255; all other cells of
                        // valid pings are set to 0.
                        column[idx] = (byte) (int) Math.min(255.0F, v);
                    } else {
                        column[idx] = 0;
                    }
                }
            }
        }
        // One connected component. i0 and i1 give its ping range; rmin and rmax give its height
        // range in cm; top maps each ping to that ping's highest cell.
        final class Comp {
            int area;
            int i0;
            int i1;
            int rmax;
            int rmin;
            double sumA;
            LinkedHashMap<Integer, Integer> top = new LinkedHashMap<>();
        }
        // 8-connected components of the mask
        int[] label = new int[cells];
        Arrays.fill(label, -1);
        List<Comp> comps = new ArrayList<>();
        // Explicit stack that doubles when full. A cell is labelled when it is pushed, so each
        // cell is pushed only once.
        int[] stack = new int[1024];
        for (int p = 0; p < n; p++) {
            for (int h = 3; h < 200; h++) {
                int idx = p * 200 + h;
                if (mask[idx] != 0 && label[idx] < 0) {
                    int id = comps.size();
                    Comp comp = new Comp();
                    comp.i0 = p;
                    comp.i1 = p;
                    comp.rmin = h;
                    comp.rmax = h;
                    comps.add(comp);
                    label[idx] = id;
                    stack[0] = idx;
                    int sp = 1;
                    while (sp > 0) {
                        sp--;
                        int cell = stack[sp];
                        int cp = cell / 200;
                        int ch = cell - cp * 200;
                        comp.area++;
                        comp.sumA += (double) (column[cell] & 0xff);
                        if (cp < comp.i0) {
                            comp.i0 = cp;
                        }
                        if (cp > comp.i1) {
                            comp.i1 = cp;
                        }
                        if (ch < comp.rmin) {
                            comp.rmin = ch;
                        }
                        if (ch > comp.rmax) {
                            comp.rmax = ch;
                        }
                        Integer top = comp.top.get(cp);
                        if (top == null || ch > top.intValue()) {
                            comp.top.put(cp, ch);
                        }
                        for (int dp = -1; dp <= 1; dp++) {
                            int q = cp + dp;
                            if (q >= 0 && q < n) {
                                for (int dh = -1; dh <= 1; dh++) {
                                    int r = ch + dh;
                                    // Neighbours are limited to heights 3..199, the same band the
                                    // mask uses.
                                    if (r >= 3 && r < 200) {
                                        int nb = q * 200 + r;
                                        if (mask[nb] != 0 && label[nb] < 0) {
                                            label[nb] = id;
                                            if (sp == stack.length) {
                                                stack = Arrays.copyOf(stack, sp * 2);
                                            }
                                            stack[sp] = nb;
                                            sp++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        Struct struct = new Struct();
        for (Comp comp : comps) {
            // Keeps components that start within 35 cm of the bottom, reach at least 25 cm and
            // span at least three pings.
            if (comp.rmin <= 35 && comp.rmax >= 25 && comp.i1 - comp.i0 >= 2) {
                double topSum = 0.0;
                for (Integer top : comp.top.values()) {
                    topSum += (double) top.intValue();
                }
                // Cell count divided by the sum of per-ping top heights. For example, three pings
                // with tops of 50 and an area of 60 give a fill of 0.4, which means a sparse
                // outline.
                double fill = comp.area / Math.max(1.0, topSum);
                double width = 0.0;
                // Along-track length: each step between consecutive pings that both have positions
                // adds at most 1 m.
                for (int p = comp.i0 + 1; p <= comp.i1; p++) {
                    if (!Float.isNaN(pings.X[p])) {
                        int prevPing = p - 1;
                        if (!Float.isNaN(pings.X[prevPing])) {
                            width += Math.min(1.0,
                                    HqMath.hypot((double) pings.X[p] - pings.X[prevPing],
                                    (double) pings.Y[p] - pings.Y[prevPing]));
                        }
                    }
                }
                double height = comp.rmax * 0.01;
                // Mean absolute change in top height between adjacent pings that both have a top;
                // a ping with no top breaks the run.
                int steps = 0;
                double jump = 0.0;
                int prev = -1;
                for (int p = comp.i0; p <= comp.i1; p++) {
                    Integer top = comp.top.get(p);
                    if (top == null) {
                        prev = -1;
                    } else {
                        if (prev >= 0) {
                            jump += (double) Math.abs(top.intValue() - prev);
                            steps++;
                        }
                        prev = top;
                    }
                }
                // a long band with a flat top is the bottom itself
                if (!(width >= 1.5) || steps <= 10 || !(jump / steps < 1.5)) {
                    double spread = 0.0;
                    // Every third ping is sampled, and the largest footprint spread is kept.
                    for (int p = comp.i0; p <= comp.i1; p += 3) {
                        spread = Math.max(spread, spreadAt(pings, result, p));
                    }
                    if (!(height < spread + 0.15)) {
                        // Tree test. Width must be at most 5 m, and the component must be either
                        // at least 1 m tall and 0.4 m above spread, or at least 0.6 m tall, 0.3 m
                        // above spread, at least 0.8 m wide and sparse (fill below 0.55). For
                        // example, height 1.2 with spread 0.5 passes the first branch, since 1.2
                        // >= 0.9.
                        if (width <= 5.0 && (height >= 1.0 && height >= spread + 0.4
                                || height >= 0.6 && height >= spread + 0.3 && width >= 0.8 && fill < 0.55)) {
                            double sumW = 0.0;
                            double sumX = 0.0;
                            double sumY = 0.0;
                            double sumD = 0.0;
                            // Weights are top heights in cm and are always at least 3, so sumW is
                            // 0 only when no ping in the component has a position.
                            for (Map.Entry<Integer, Integer> entry : comp.top.entrySet()) {
                                int p = entry.getKey().intValue();
                                int top = entry.getValue().intValue();
                                if (!Float.isNaN(pings.X[p])) {
                                    float x = pings.X[p];
                                    double w = top;
                                    sumX += x * w;
                                    sumY += pings.Y[p] * w;
                                    sumD += pings.D[p] * w;
                                    sumW += w;
                                }
                            }
                            if (sumW != 0.0) {
                                int first = comp.i0;
                                int last = comp.i1;
                                Tree tree = new Tree();
                                tree.x = sumX / sumW;
                                tree.y = sumY / sumW;
                                tree.depth = sumD / sumW;
                                tree.h = height;
                                tree.w = width;
                                tree.fill = fill;
                                // Heading in radians from the component's first ping with a
                                // position to its last.
                                int f0 = first, l0 = last;
                                while (f0 < l0 && Float.isNaN(pings.X[f0])) f0++;
                                while (l0 > f0 && Float.isNaN(pings.X[l0])) l0--;
                                tree.dir = StrictMath.atan2((double) pings.Y[l0] - pings.Y[f0],
                                        (double) pings.X[l0] - pings.X[f0]);
                                tree.i0 = first;
                                tree.i1 = last;
                                struct.trees.add(tree);
                            }
                        } else {
                            // weed tips, at least 25 cm apart
                            double lastX = Double.NaN;
                            double lastY = Double.NaN;
                            for (int p = comp.i0; p <= comp.i1; p++) {
                                Integer top = comp.top.get(p);
                                // A tip must be at least 20 cm tall, have a position, stand at
                                // least 0.15 m above the local spread, and be at least 25 cm from
                                // the last tip kept. The first qualifying tip always passes the
                                // distance test because lastX is NaN.
                                if (top != null && top.intValue() >= 20 && !Float.isNaN(pings.X[p])
                                        && !(top.intValue() * 0.01 < spreadAt(pings, result, p) + 0.15)
                                        && (!finite(lastX)
                                        || !(HqMath.hypot(pings.X[p] - lastX, pings.Y[p] - lastY) < 0.25))) {
                                    Weed weed = new Weed();
                                    weed.x = pings.X[p];
                                    weed.y = pings.Y[p];
                                    weed.depth = pings.D[p];
                                    weed.h = top.intValue() * 0.01;
                                    weed.i = p;
                                    struct.weed.add(weed);
                                    lastX = pings.X[p];
                                    lastY = pings.Y[p];
                                }
                            }
                        }
                    }
                }
            }
        }
        return struct;
    }

    /** Apparent height of the bottom inside the beam footprint, from the depth and the local slope. */
    private static double spreadAt(Pings pings, HQ.Result result, int i) {
        // With no slope grid, or no position, only the flat term applies; at 10 m depth that is 10
        // * (1 - cos 10°), about 0.152 m.
        double depth = pings.D[i];
        if (result != null && !Float.isNaN(pings.X[i])) {
            double gx = pings.X[i] / result.c;
            double gy = pings.Y[i] / result.c;
            // The grid cell is clamped to the interior so that the central differences below
            // always have neighbours on both sides.
            int col = (int) Math.max(1.0, Math.min(result.W - 2, rnd(gx)));
            int rowIdx = (int) Math.max(1.0, Math.min(result.H - 2, rnd(gy)));
            float[] base = result.base;
            int stride = result.W;
            int idx = rowIdx * stride + col;
            double slopeX = ((double) base[idx + 1] - base[idx - 1]) / (result.c * 2.0);
            double slopeY = ((double) base[(rowIdx + 1) * stride + col] - base[(rowIdx - 1) * stride + col]) / (result.c * 2.0);
            // Slope magnitude is capped at 3. At 10 m depth with slope 0.2 the result is 0.152 +
            // 10 * 0.1736 * 0.2, about 0.50 m.
            return (1.0 - COS10) * depth + depth * SIN10 * Math.min(3.0, HqMath.hypot(slopeX, slopeY));
        }
        return depth * (1.0 - COS10);
    }

    /** Rounds half up to the given number of decimals, keeping the sign of negative zero. */
    static double toFixed(double value, int digits) {
        // NaN, infinities and magnitudes of 1e21 or more are returned unchanged. new
        // BigDecimal(double) takes the exact binary value, so 1.005, stored slightly below 1.005,
        // rounds to 1.0 at 2 digits. A negative value such as -0.004 at 2 digits returns -0.0.
        if (!Double.isNaN(value) && !Double.isInfinite(value) && !(Math.abs(value) >= 1E21)) {
            double rounded = Double.parseDouble(new BigDecimal(value).setScale(digits, RoundingMode.HALF_UP).toPlainString());
            if (rounded == 0.0 && value < 0.0) {
                return -0.0;
            }
            return rounded;
        }
        return value;
    }

    /**
     * Processes pings in order. Each ping's flat segment array holds four values per segment:
     * seg[0] and seg[1] are the upper and lower depths, seg[2] is the amplitude and seg[3] is
     * stored as the chain threshold. Segments are matched greedily to the chains open from the
     * previous ping, and fish are returned in the order their chains close.
     */
    public static List<Fish> detectFish(Input in, Pings P) {
        Amp amp = in.amp;
        int n = amp.n;
        int[] frags = new int[n];
        ArrayList<Fish> fish = new ArrayList<>();
        List<PChain> open = new ArrayList<>();
        List<double[]> segs = new ArrayList<>();
        double[][] segBuf = new double[4096][];
        int base = 0;
        int loaded = 0;
        int ping = 0;
        while (ping < n) {
            // segments are computed in parallel, 4096 pings at a time
            if (ping >= loaded) {
                int min = Math.min(n, loaded + 4096);
                Amp echos = amp;
                int a0 = loaded;
                double[][] segOf = segBuf;
                int[] frag = frags;
                // Each worker has its own reader and histogram buffer and handles pings a0 + from
                // up to a0 + to - 1. The frags array is shared by all workers and passed on to
                // closeFishP.
                Textures.par(min - loaded, new Textures.Rows() {
                    @Override
                    public void run(int from, int to) {
                        Amp.Reader reader = echos.reader();
                        int[] buf = new int[256];
                        int p = a0 + from;
                        while (true) {
                            int start = a0;
                            if (p >= start + to) {
                                return;
                            }
                            segOf[p - start] = Targets.fishSegs(in, P, reader.get(p), p, buf, frag);
                            p++;
                        }
                    }
                });
                base = loaded;
                loaded = min;
            }
            segs.clear();
            double[] flat = segBuf[ping - base];
            if (flat != null) {
                for (int k = 0; k < flat.length; k += 4) {
                    segs.add(new double[]{flat[k], flat[k + 1], flat[k + 2], flat[k + 3]});
                }
            }
            List<PChain> next = new ArrayList<>();
            // Each segment takes the first unused open chain whose depth range overlaps it within
            // 0.1 m, so a chain grows by at most one segment per ping. Any other segments start
            // new chains.
            for (double[] seg : segs) {
                // first free chain overlapping this segment in depth
                PChain chain = null;
                // open keeps the order in which chains were added to next in the previous ping, so
                // older matched chains are tried first.
                for (PChain c : open) {
                    if (!c.used && seg[0] <= c.d1 + 0.1 && seg[1] >= c.d0 - 0.1) {
                        chain = c;
                        break;
                    }
                }
                double weight = seg[2];
                double mid = (seg[0] + seg[1]) / 2.0;
                if (chain != null) {
                    chain.used = true;
                    chain.n++;
                    chain.last = ping;
                    chain.dLast = mid;
                    // Amplitude is the weight for the position and depth sums, so stronger echoes
                    // pull the centroid toward them.
                    if (seg[2] > chain.pk) {
                        chain.pk = (int) seg[2];
                        chain.thk = seg[1] - seg[0];
                        chain.dPk = mid;
                    }
                    chain.d0 = Math.min(chain.d0, seg[0]);
                    chain.d1 = Math.max(chain.d1, seg[1]);
                    chain.sx += P.X[ping] * weight;
                    chain.sy += P.Y[ping] * weight;
                    chain.sd += mid * weight;
                    chain.w += weight;
                    chain.amp = Math.max(chain.amp, seg[2] / 255.0);
                    next.add(chain);
                } else {
                    PChain created = new PChain();
                    created.d0 = seg[0];
                    created.d1 = seg[1];
                    created.sx = P.X[ping] * weight;
                    created.sy = P.Y[ping] * weight;
                    created.sd = mid * weight;
                    created.w = weight;
                    created.amp = seg[2] / 255.0;
                    created.n = 1;
                    created.first = ping;
                    created.last = ping;
                    // thr comes only from the segment that starts the chain.
                    created.thr = seg[3];
                    created.dFirst = mid;
                    created.dLast = mid;
                    created.pk = (int) seg[2];
                    created.thk = seg[1] - seg[0];
                    created.dPk = mid;
                    next.add(created);
                }
            }
            // chains not continued in this ping are finished
            for (PChain chain : open) {
                if (!chain.used) {
                    closeFishP(chain, in, P, frags, fish);
                }
            }
            // Flags must be cleared before the next ping, or every carried-over chain would look
            // taken.
            for (PChain chain : next) {
                chain.used = false;
            }
            ping++;
            open = next;
        }
        // Chains still open after the last ping are closed as well.
        for (PChain chain : open) {
            closeFishP(chain, in, P, frags, fish);
        }
        return fish;
    }

    /*
     * Finds fish traces and bed structures in per-ping echo amplitude rows, where sample k of ping i
     * lies at depth k·res + off. fishSegs scans one ping's water column for short bright segments and
     * records that ping's echo-group count in bandC. closeFishP then runs a finished PChain of such
     * segments through ordered rejection tests and adds a Fish only if all of them pass.
     * detectStructures drives the structure stages in a fixed order and copies their output into a
     * Struct. The remaining static helpers cover union-find, profiles, overlap checks and row
     * smoothing.
     */
    /**
     * Returns a flat array of quadruples (top depth, bottom depth, peak byte, threshold), or null
     * when the row is missing, the bed is not above 0.8 m (NaN included), X is NaN, or nothing
     * qualifies.
     */
    private static double[] fishSegs(Input in, Pings pings, byte[] row, int i, int[] hist, int[] bandC) {
        double bed = (in.depthView != null && in.depthView[i] > 0.3) ? in.depthView[i] : in.depth[i];
        if (row == null || !(bed > 0.8) || Float.isNaN(pings.X[i])) return null;
        double r = res(in, i), off = off(in, i);
        // The window starts at max(0.8 m, 20% of bed) and ends 0.3 m above the bed; with bed 10,
        // off 0 and r 0.05 that covers 2 m to 9.7 m, roughly samples 40 to 194.
        int lo = (int) Math.max(0, rnd((Math.max(0.8, bed * 0.2) - off) / r));
        int hi = (int) Math.min(row.length - 1, rnd((bed - 0.3 - off) / r));
        int lobe = (int) Math.min(row.length - 1, rnd((bed - 0.05 - off) / r));
        // Windows of six samples or fewer give no segments and also leave bandC[i] unwritten.
        if (hi <= lo + 5) return null;
        // Umbral adaptativo a partir de la mediana de la columna de agua.
        Arrays.fill(hist, 0); int tot = 0;
        // The histogram takes every second sample, and the median is the first bin whose running
        // count reaches half the total.
        for (int k = lo; k <= hi; k += 2) { hist[row[k] & 255]++; tot++; }
        int c = 0, acc = 0; double med = 0;
        for (int q = 0; q < 256; q++) { acc += hist[q]; if (acc >= tot / 2.0) { med = q; break; } }
        // Median 20 gives thr 120 (the floor), and median 60 gives thr 140.
        double thr = Math.max(med + 80, 120);
        // Umbral más bajo para contar los grupos de eco de la columna.
        double thrL = Math.max(med + 40, 70);
        // Counts rising edges above thrL, so each separate echo group adds one; bandC gets this
        // count even when no segment passes.
        boolean prev = false;
        for (int j = lo; j <= hi; j++) {
            boolean lob = (row[j] & 255) > thrL;
            if (lob && !prev) c++;
            prev = lob;
        }
        bandC[i] = c & 0xFFFF;
        double[] segs = null; int ns = 0;
        int j = lo;
        while (j <= hi) {
            if ((row[j] & 255) <= thr) { j++; continue; }
            int e = j, top = row[j] & 255;
            // Hysteresis: a segment opens above thr but continues while samples exceed 0.8·thr,
            // tracking the peak byte as it goes.
            while (e + 1 <= hi && (row[e + 1] & 255) > thr * 0.8) {
                e++; if ((row[e] & 255) > top) top = row[e] & 255;
            }
            double ya = j * r + off, yb = e * r + off;
            int bright = 0, spill = 0;
            // Measures what share of the samples between the segment end and 5 cm above the bed
            // stay bright; 25% or more means the echo merges into the bottom.
            for (int q = e + 1; q <= lobe; q++) { spill++; if ((row[q] & 255) > thr * 0.8) bright++; }
            double h = yb - ya;
            // Segmento de espesor plausible que no se prolonga brillante hasta el fondo.
            if (h >= 0.02 && h < 0.7 && (spill == 0 || bright / (double) spill < 0.25)) {
                // The buffer starts at 16 doubles and doubles in size when four more will not fit;
                // the final copy trims it to ns.
                if (segs == null) segs = new double[16];
                else if (ns + 4 > segs.length) segs = java.util.Arrays.copyOf(segs, segs.length * 2);
                segs[ns++] = ya; segs[ns++] = yb; segs[ns++] = top;
                segs[ns++] = thr;
            }
            j = e + 1;
        }
        return segs == null ? null : java.util.Arrays.copyOf(segs, ns);
    }

    /**
     * Each test returns early, so only a chain surviving all of them is appended; it must span
     * 5–40 pings, and chains under 7 pings also need amp ≥ 0.7.
     */
    private static void closeFishP(PChain ch, Input in, Pings pings, int[] bandC, List<Fish> list) {
        Amp amp = in.amp; Amp.Reader rd = amp.reader(); int n = amp.n;
        if (ch.n > 40 || ch.n < 5 || (ch.n < 7 && ch.amp < 0.7)) return;
        if (ch.d1 - ch.d0 > 0.7) return;   // demasiado extenso en vertical
        double mx = ch.sx / ch.w, my = ch.sy / ch.w;
        if (!finite(mx) || !finite(my)) return;
        double mdepth = ch.sd / ch.w;
        // The shallowest valid bed within ±5 pings; the negated comparison below also rejects when
        // the difference is NaN.
        double bed = Double.POSITIVE_INFINITY;  // fondo más somero en el entorno del rastro
        for (int q = Math.max(0, ch.first - 5); q <= Math.min(n - 1, ch.last + 5); q++) {
            if (in.depth[q] > 0.3) bed = Math.min(bed, in.depth[q]);
            if (in.depthView != null && in.depthView[q] > 0.3) bed = Math.min(bed, in.depthView[q]);
        }
        if (!(bed - ch.d1 >= 0.30)) return; // exige separación del fondo
        // Mediana del entorno (-30..+30 pings) alrededor de la profundidad media.
        int[] hist = new int[256]; int tot = 0, med = 0;
        for (int q = Math.max(0, ch.first - 30); q <= Math.min(n - 1, ch.last + 30); q += 2) {
            byte[] row = rd.get(q); if (row == null) continue;
            double rr = res(in, q), off = off(in, q);
            for (int k = (int) Math.max(0, rnd((mdepth - 0.5 - off) / rr));
                 k <= Math.min(row.length - 1, rnd((mdepth + 0.5 - off) / rr)); k += 3) { hist[row[k] & 255]++; tot++; }
        }
        for (int q = 0, acc = 0; q < 256 && tot > 0; q++) { acc += hist[q]; if (acc >= tot / 2.0) { med = q; break; } }
        if (ch.amp * 255 < med + 70) return;
        // Un eco que continúa en línea más allá de los extremos del rastro no es un pez.
        int span = Math.max(1, ch.last - ch.first);
        double slope = (ch.dLast - ch.dFirst) / span;
        double frac = contLine(ch, in, slope, ch.last + 3, ch.last + 42, +1);
        if (frac > 0.45) return;
        frac = contLine(ch, in, slope, ch.first - 3, ch.first - 42, -1);
        if (frac > 0.45) return;
        // Ecos fuertes en el entorno, fuera del rastro, frente a los del propio rastro.
        int gaps = 0, gapP = 0;
        for (int q = Math.max(0, ch.first - 20); q <= Math.min(n - 1, ch.last + 20); q++) {
            byte[] row = rd.get(q); if (row == null) continue;
            double rr = res(in, q), off = off(in, q);
            int k0 = (int) Math.max(0, rnd((mdepth - 0.5 - off) / rr));
            int k1 = (int) Math.min(row.length - 1, rnd((mdepth + 0.5 - off) / rr));
            boolean inside = q >= ch.first && q <= ch.last;
            for (int k = k0; k <= k1; k++) {
                if ((row[k] & 255) <= ch.thr) continue;
                double dep = k * rr + off;
                if (inside && dep >= ch.d0 - 0.03 && dep <= ch.d1 + 0.03) gapP++;
                else gaps++;
            }
        }
        if (gaps > gapP * 1.2) return;
        // Pings del rastro con eco fuerte en el resto de la columna.
        int bad = 0;
        for (int pp = ch.first; pp <= ch.last; pp++) {
            byte[] r2 = rd.get(pp); if (r2 == null) continue;
            double res2 = res(in, pp), off2 = off(in, pp);
            int k0 = (int) Math.max(0, rnd((0.5 - off2) / res2));
            int k1 = (int) Math.min(r2.length - 1, rnd((bed - 0.2 - off2) / res2));
            int cnt = 0, sig = 0;
            for (int k = k0; k <= k1; k++) {
                double dep = k * res2 + off2;
                if (dep >= ch.d0 - 0.10 && dep <= ch.d1 + 0.10) continue;
                cnt++; if ((r2[k] & 255) > ch.thr) sig++;
            }
            if (cnt != 0 && sig / (double) cnt > 0.02) bad++;
        }
        if (bad > (ch.last - ch.first + 1) * 0.4) return;
        // Mediana del número de grupos de eco por ping a lo largo del rastro.
        int[] side = java.util.Arrays.copyOfRange(bandC, ch.first, ch.last + 1);
        java.util.Arrays.sort(side);
        if (side[side.length >> 1] > 5) return;
        // Relleno por conexidad desde el rastro: si llega cerca del fondo o crece
        // demasiado, el eco no es un pez aislado.
        int r0 = Math.max(0, ch.first - 60), r1 = Math.min(n - 1, ch.last + 60);
        double rr = res(in, ch.first), off = off(in, ch.first);
        int c0 = (int) Math.max(0, rnd((mdepth - 1.2 - off) / rr));
        int c1 = ir((bed + 0.05 - off) / rr);
        int W = r1 - r0 + 1, H = Math.max(1, c1 - c0 + 1);
        byte[] vis = new byte[W * H];
        double vt = ch.thr * 0.7;
        // The stack holds (ping, row) pairs, pushed ping first and popped in reverse; each chain
        // ping seeds its mean-depth row when that cell is loud at 0.7·thr.
        int[] st = new int[256]; int sp = 0;
        for (int p = ch.first; p <= ch.last; p++) {
            int cc = ir((mdepth - off) / rr) - c0;
            if (cc < 0 || cc >= H || !loud(amp, p, cc + c0, vt)) continue;
            vis[(p - r0) * H + cc] = 1;
            if (sp + 2 > st.length) st = java.util.Arrays.copyOf(st, st.length * 2);
            st[sp++] = p - r0; st[sp++] = cc;
        }
        int sz = 0; boolean touch = false;
        // Four-neighbour fill capped at 4000 popped cells; touch is set once a cell comes within 8
        // rows of the grid bottom.
        while (sp > 0 && sz < 4000) {
            int cc = st[--sp], pp = st[--sp]; sz++;
            if (cc + c0 >= c1 - 8) touch = true;
            for (int nd = 0; nd < 4; nd++) {
                int np = pp + (nd == 0 ? 1 : nd == 1 ? -1 : 0), nc = cc + (nd == 2 ? 1 : nd == 3 ? -1 : 0);
                if (np < 0 || np >= W || nc < 0 || nc >= H || vis[np * H + nc] != 0) continue;
                if (!loud(amp, np + r0, nc + c0, vt)) continue;
                vis[np * H + nc] = 1;
                if (sp + 2 > st.length) st = java.util.Arrays.copyOf(st, st.length * 2);
                st[sp++] = np; st[sp++] = nc;
            }
        }
        // Con HQ.LUX se admite un relleno grande si el espacio bajo el rastro está
        // poco ocupado y el pico es fuerte.
        if (HQ.LUX && (touch || sz > gapP * 3 + 60) && sz < 1500) {
            int ti = ch.first + (int) Math.floor((ch.last - ch.first) * 0.3);
            int ei = ch.last - (int) Math.floor((ch.last - ch.first) * 0.3);
            int tot0 = 0, bright0 = 0;
            for (int p = ti; p <= ei; p++)
                for (int k = ir((ch.d1 + 0.06 - off) / rr),
                     k1 = ir((bed - 0.08 - off) / rr); k <= k1; k++) {
                    tot0++; if (loud(amp, p, k, vt)) bright0++;
                }
            boolean named = tot0 >= 8 && bright0 / (double) tot0 < 0.40 && ch.pk >= 155;
            if (!named) return;
        } else if (touch || sz > gapP * 3 + 60) return;
        // Traces thinner than 3.5 cm need a peak of at least 172.
        if (ch.thk < 0.035 && ch.pk < 172) return;
        // Straight-line distance between the first and last ping positions, or 0 when either X is
        // NaN.
        double run = Float.isNaN(pings.X[ch.first]) || Float.isNaN(pings.X[ch.last]) ? 0
                : HqMath.hypot((double) pings.X[ch.last] - pings.X[ch.first],
                (double) pings.Y[ch.last] - pings.Y[ch.first]);
        Fish fish = new Fish();
        fish.x = mx; fish.y = my; fish.depth = ch.sd / ch.w;
        fish.amp = ch.amp; fish.pings = ch.n; fish.first = ch.first; fish.lastI = ch.last;
        fish.thk = toFixed(ch.thk, 3);   // espesor vertical del rastro
        fish.rise = toFixed(ch.dFirst - ch.dLast, 3);  // negativo = se hunde
        // dFirst 5.0, dLast 5.2 and dPk 5.0 give sag 0.1, meaning the peak sits above the chord.
        fish.sag = toFixed((ch.dFirst + ch.dLast) / 2.0 - ch.dPk, 3);
        fish.run = toFixed(run, 2);
        list.add(fish);
    }

    /**
     * Extrapolates the line from the nearer end and takes the maximum within ±4 cm of it; a hit
     * needs more than max(0.6·thr, 0.62·amp·255). Null rows are skipped without being counted, the
     * loop stops at the array edge, and fewer than 10 counted rows return 0.
     */
    private static double contLine(PChain ch, Input in, double slope, int from, int to, int dir) {
        Amp amp = in.amp; Amp.Reader rd = amp.reader(); int n = amp.n;
        int hit = 0, tot = 0;
        for (int q = from; dir > 0 ? q <= to : q >= to; q += dir) {
            if (q < 0 || q >= n) break;
            byte[] row = rd.get(q);
            if (row == null) continue;
            double rr = res(in, q), off = off(in, q);
            double d = (dir > 0 ? ch.dLast : ch.dFirst) + (q - (dir > 0 ? ch.last : ch.first)) * slope;
            int k0 = (int) Math.max(0, rnd((d - 0.04 - off) / rr));
            int k1 = (int) Math.min(row.length - 1, rnd((d + 0.04 - off) / rr));
            int mx = 0;
            for (int k = k0; k <= k1; k++) if ((row[k] & 255) > mx) mx = row[k] & 255;
            tot++;
            if (mx > Math.max(ch.thr * 0.6, ch.amp * 255 * 0.62)) hit++;
        }
        return tot < 10 ? 0 : hit / (double) tot;
    }

    /**
     * Maps pings a..b onto 9 columns, keeps the largest value per column, and divides by the
     * overall maximum; with a = 0 and b = 17, ping 5 lands in column floor(5/18·9) = 2. Returns
     * null when no value in range is positive.
     */
    private static double[] profOf(OrdMap img, int a, int b) {  // perfil de alturas normalizado
        int[] col = new int[9]; int max = 0;             // 9 columnas
        for (int e = 0; e < img.size; e++) {
            int p = img.keys[e], v = img.vals[e];
            if (p < a || p > b) continue;
            int c = (int) Math.min(8, Math.floor((p - a) / (double) Math.max(1, b - a + 1) * 9));
            if (v > col[c]) col[c] = v;
            if (v > max) max = v;
        }
        if (max == 0) return null;
        double[] pr = new double[9];
        for (int c = 0; c < 9; c++) pr[c] = toFixed(col[c] / (double) max, 2);
        return pr;
    }

    // Suma de saltos entre pings contiguos en una ventana de ±8 pings alrededor de center.
    private static void jag(OrdMap img, int i0, int i1, int center, int[] out) {
        // A missing row (MIN_VALUE) resets prev, so no jump is measured across a gap; out[0] holds
        // the sum and out[1] the number of jumps.
        int s = 0, nd = 0, prev = -1, half = 8;
        for (int p = Math.max(i0, center - half); p <= Math.min(i1, center + half); p++) {
            int row = img.get(p);
            if (row == Integer.MIN_VALUE) { prev = -1; continue; }
            if (prev >= 0) { s += Math.abs(row - prev); nd++; }
            prev = row;
        }
        out[0] = s; out[1] = nd;
    }

    /**
     * Each stage works on state held by ds, so the call order matters; comp runs once per
     * component between slope and second. Only weed, trees and the bed grid are copied, and the
     * bed fields stay at their defaults when bedHt is null.
     */
    public static Struct detectStructures(Input in, Pings pings, HQ.Result result) {
        DS ds = new DS(in, pings, result);
        ds.bottom();
        ds.blur();
        ds.label();
        ds.merge();
        ds.slope();
        for (PComp comp : ds.comps) ds.comp(comp);
        ds.second();
        ds.cleanup();
        ds.beds();
        Struct struct = new Struct();
        struct.weed.addAll(ds.weed);
        struct.trees.addAll(ds.trees);
        if (ds.bedHt != null) {
            struct.bedC = ds.bedC;
            struct.bedW = ds.bedW;
            struct.bedH = ds.bedH;
            struct.bedHt = ds.bedHt;
            struct.bedP = ds.bedP;
        }
        return struct;
    }

    /**
     * Accepts a component with area ≥ 200 and a mean sumC per cell of at least 30; null fails.
     */
    private static boolean goodComp(PComp comp) {
        return comp != null && comp.area >= 200 && comp.sumC / comp.area >= 30.0;
    }

    /**
     * Finds the union-find root, halving the path along the way.
     */
    private static int fnd(int[] uf, int x) {
        while (uf[x] != x) { uf[x] = uf[uf[x]]; x = uf[x]; }
        return x;
    }

    /**
     * Segment 100..120 blocks any range overlapping 90..130.
     */
    private static boolean busy(List<Tree> segs, int i0, int i1) {
        for (int k = 0, m = segs.size(); k < m; k++) {
            Tree seg = segs.get(k);
            if (i1 >= seg.i0 - 10 && i0 <= seg.i1 + 10) return true;
        }
        return false;
    }

    /**
     * Uses ring slot ping % smooth.length; returns 0 for pings out of range or absent. When offset
     * > 0 the slot gets a moving average whose divisor shrinks at the row edges (radius 2 at k = 0
     * averages 3 samples); otherwise the slot's existing contents are added to sum as they are.
     */
    private static int addB(byte[] row, int off, boolean[] present, int nb, int ib,
                             int radius, int ping, int offset, float[][] smooth, double[] sum) {
        if (ping < 0 || ping >= nb || !present[ping]) return 0;
        float[] dst = smooth[ping % smooth.length];
        if (offset > 0) {
            // media móvil de radio radius sobre la fila
            double window = 0; int hi = Math.min(radius, ib - 1);
            for (int k = 0; k <= hi; k++) window += row[off + k] & 255;
            for (int k = 0; k < ib; k++) {
                int lo = Math.max(0, k - radius), u = Math.min(ib - 1, k + radius);
                dst[k] = (float) (window / (u - lo + 1));
                if (k + radius + 1 < ib) window += row[off + k + radius + 1] & 255;
                if (k - radius >= 0) window -= row[off + k - radius] & 255;
            }
        }
        for (int k = 0; k < ib; k++) sum[k] += (double) offset * dst[k];
        return offset;
    }

    /*
     * Finds rock targets along a sonar track. rocksPre reads each ping's amplitude column near the
     * expected bottom and records the range of the return's leading edge and its peak amplitude. It
     * then builds the along-track distance, a 70th-percentile peak level, and a quadratic bottom fit
     * that gives each ping's bump height. detectRocks caches all of this in a RockPre, marks pings
     * near weed and trees, and lets rockyPass fill struct.rocky and roughStats. rocksOut then groups
     * bump runs into Rock results.
     */
    private static int extTop(Amp amp, boolean[] valid, float[] slope, float[] offset,
                              byte[] floor, int[] strongest, int n, int i, int j) {
        if (!valid[j]) return i - 1;
        double f = slope[j], off = offset[j], thr = (floor[j] & 255) + 22.0;
        int kStart = ir((0.30 - off) / f);
        int bandYHalf = (int) Math.max(1.0, rnd(0.02 / f));
        int bandXHalf = 2;
        int miss = 0, best = i - 1;

        // Climb upwards from the strongest return while the averaged band stays above the floor level
        for (int k = i; k <= 450; k++) {
            double headOff = 0.01 * k / f;
            int r = strongest[j] - ir(headOff);
            if (r - bandYHalf < Math.max(0, kStart)) break;

            double sum = 0; int cnt = 0;
            for (int di = -bandXHalf; di <= bandXHalf; di++) {
                int col = j + di;
                if (col < 0 || col >= n || !valid[col]) continue;
                int len = amp.len(col);
                for (int dk = -bandYHalf; dk <= bandYHalf; dk++) {
                    int kk = r + dk;
                    if (kk < 0 || kk >= len) continue;
                    sum += amp.get(col, kk) & 255;
                    cnt++;
                }
            }
            double mean = cnt != 0 ? sum / cnt : 0;
            if (mean > thr) {
                best = k;
                miss = 0;
            } else {
                miss++; if (miss > 4) return best;
            }
        }
        return best;
    }

    private static double spreadCalc(Pings pings, HQ.Result hires, float[] slopeLocal,
                                     int i, double spreadTilt, double spreadFloor) {
        double surf = pings.D[i];
        if (hires == null || Float.isNaN(pings.X[i])) {
            return surf * (1.0 - spreadFloor) + surf * spreadTilt * slopeLocal[i];
        }

        double hx = pings.X[i] / hires.c;
        double hy = pings.Y[i] / hires.c;
        int hcx = (int) Math.max(1, Math.min(hires.W - 2, rnd(hx)));
        int hcy = (int) Math.max(1, Math.min(hires.H - 2, rnd(hy)));

        float[] a = hires.base;
        int hw = hires.W;
        double bdx = ((double) a[hcy * hw + hcx + 1] - a[hcy * hw + hcx - 1]) / (2.0 * hires.c);
        double bdy = ((double) a[(hcy + 1) * hw + hcx] - a[(hcy - 1) * hw + hcx]) / (2.0 * hires.c);

        // Wider baseline slope over roughly one metre on each side
        int bspan = (int) Math.max(2, rnd(1.0 / hires.c));
        int xa = Math.max(0, hcx - bspan), xb = Math.min(hw - 1, hcx + bspan);
        int ya = Math.max(0, hcy - bspan), yb = Math.min(hires.H - 1, hcy + bspan);
        double wdx = ((double) a[hcy * hw + xb] - a[hcy * hw + xa]) / ((xb - xa) * hires.c);
        double wdy = ((double) a[yb * hw + hcx] - a[ya * hw + hcx]) / ((yb - ya) * hires.c);
        double below = Math.max(slopeLocal[i], Math.min(3.0, Math.max(HqMath.hypot(bdx, bdy), HqMath.hypot(wdx, wdy))));
        return surf * (1.0 - spreadFloor) + surf * spreadTilt * below;
    }

    /**
     * Uses a fresh RockPre, so every call repeats the preprocessing and the rocky pass.
     */
    public static List<Rock> detectRocks(Input in, Pings pings, Struct struct) {
        return detectRocks(in, pings, struct, new RockPre());
    }

    static List<Rock> detectRocks(Input in, Pings pings, Struct struct, RockPre pre) {
        Amp amp = in.amp;
        final Amp.Reader R0 = amp.reader();
        final int n = amp.n;

        if (!pre.done) rocksPre(in, pings, pre);
        final float[] radius = pre.rd, peakAmp = pre.pkA, bump = pre.bump, baseAt = pre.baseAt;
        final int[] idx = pre.idx;
        final int M = pre.m; final double[] S = pre.S; final double peak70 = pre.pk70;
        ArrayList<Rock> found = new ArrayList<>();
        // When fewer than 50 pings have a radius, rocksPre stops before building S and bump, so
        // this must return before either is read; struct.rocky is left untouched in that case.
        if (M < 50) return found;

        // Pings near weed and trees are excluded from rock detection
        boolean[] valid = new boolean[n];
        // Marked pings are clamped to [0, n-1]; rocksOut never starts a run at a marked ping,
        // although a run may extend over one.
        if (struct != null) {
            for (Weed w : struct.weed)
                for (int k = Math.max(0, w.i - 15); k <= Math.min(n - 1, w.i + 15); k++) valid[k] = true;
            for (Tree t : struct.trees)
                for (int k = Math.max(0, t.i0 - 15); k <= Math.min(n - 1, t.i1 + 15); k++) valid[k] = true;
        }

        if (struct != null) rockyPass(in, pings, struct, radius, peakAmp, idx, M, S, peak70, pre);

        // rockyPass runs first so that the LUX check in rocksOut sees the rocky list from this
        // call.
        return rocksOut(in, pings, struct, pre, valid, R0);
    }

    /**
     * pre.done is set before the parallel work, so later calls on the same RockPre reuse radius
     * and peakAmp.
     */
    private static void rocksPre(Input in, Pings pings, RockPre pre) {
        Amp amp = in.amp;
        final int n = amp.n;

        final float[] radius = HqMath.nanArray(n), peakAmp = HqMath.nanArray(n);
        pre.done = true; pre.rd = radius; pre.pkA = peakAmp;
        Textures.par(n, new Textures.Rows() {
            @Override
            public void run(int lo, int hi) {
                Amp.Reader R = amp.reader();
                for (int i = lo; i < hi; i++) {
                    byte[] col = R.get(i);
                    // depthView is used only above 0.3 m; the !(dep > 0.5) test also rejects a NaN
                    // depth.
                    double dep = in.depthView != null && in.depthView[i] > 0.3 ? in.depthView[i] : in.depth[i];
                    if (col == null || !(dep > 0.5) || Float.isNaN(pings.X[i]) || Float.isNaN(pings.D[i])) continue;
                    double oN = Targets.res(in, i), oO = Targets.off(in, i);
                    int len = col.length;
                    // bw is the half-width, in samples, of a 2.5 cm window; at 0.005 m per sample
                    // it is about 5 samples.
                    int bw = Math.max(1, Targets.ir(0.025 / oN));
                    // The search window runs from 0.8 m above to 0.3 m below the depth, as sample
                    // indices, clamped so that the ±bw window never leaves the column.
                    int lo0 = (int) Math.max(bw, Targets.rnd((dep - 0.8 - oO) / oN)), hi0 = (int) Math.min(len - 1 - bw, Targets.rnd((dep + 0.3 - oO) / oN));
                    // Strongest windowed return near the expected bottom depth
                    int best = -1; double run = 0;
                    if (lo0 <= hi0) {
                        // This is a sliding sum over 2*bw+1 samples: each step adds sample iv+bw+1
                        // and drops iv-bw. The strict > keeps the first maximum on ties, and iv <
                        // hi0 stops the final update from reading past the column.
                        for (int k = -bw; k <= bw; k++) run += col[lo0 + k] & 255;
                        double bestR = -1;
                        for (int iv = lo0; iv <= hi0; iv++) {
                            if (run > bestR) { bestR = run; best = iv; }
                            if (iv < hi0) run += (col[iv + bw + 1] & 255) - (col[iv - bw] & 255);
                        }
                    }
                    if (best < 0) continue;
                    // The window centre is refined to the single strongest sample within ±2*bw; if
                    // every sample is zero, pos stays at best.
                    int lo2 = Math.max(0, best - 2 * bw), hi2 = Math.min(len - 1, best + 2 * bw), pos = best; int pa = 0;
                    for (int k = lo2; k <= hi2; k++) if ((col[k] & 255) > pa) { pa = col[k] & 255; pos = k; }

                    // Leading edge: walk up while above half the peak amplitude
                    int es = pos; while (es > 0 && (col[es - 1] & 255) > pa * 0.5 && pos - es < 30) es--;
                    radius[i] = (float) (es * oN + oO);
                    peakAmp[i] = pa;
                }
            }
        });

        int[] idx = new int[n]; int m = 0;
        // idx compacts the pings that have a radius, so the arrays indexed by k or j below are
        // positions in idx, not ping numbers.
        for (int i = 0; i < n; i++) if (!Float.isNaN(radius[i])) idx[m++] = i;
        pre.idx = idx; pre.m = m;
        if (m < 50) return;

        double[] S = new double[m];
        // Each step is capped at 2 m so that a gap in the track cannot stretch the fit windows.
        for (int j = 1; j < m; j++) S[j] = S[j - 1] + Math.min(2.0,
                HqMath.hypot((double) pings.X[idx[j]] - pings.X[idx[j - 1]], (double) pings.Y[idx[j]] - pings.Y[idx[j - 1]]));
        // Every third peak is sampled; with m = 300, pc = 100 and peak70 = ps[70].
        double[] ps = new double[(m + 2) / 3]; int pc = 0;
        for (int j = 0; j < m; j += 3) ps[pc++] = peakAmp[idx[j]];
        Arrays.sort(ps, 0, pc);
        double peak70 = ps[(int) Math.floor(pc * 0.70)];

        float[] bump = new float[m], baseAt = HqMath.nanArray(m);
        pre.S = S; pre.pk70 = peak70; pre.bump = bump; pre.baseAt = baseAt;
        final int M = m;
        // Quadratic fit of the bottom over +-2 m of track, leaving out the central 0.5 m
        Textures.par(M, new Textures.Rows() {
            @Override
            public void run(int lo, int hi) {
                // The two pointers start at 0 for each chunk and only move forward, because S
                // never decreases and i rises.
                int left = 0, right = 0;
                for (int i = lo; i < hi; i++) {
                    while (S[i] - S[left] > 2.0) left++;
                    while (right + 1 < M && S[right + 1] - S[i] <= 2.0) right++;
                    double a = 0, b = 0, c = 0, d = 0, e = 0, f = 0, g = 0, ww = 0;
                    // Least-squares sums for radius = A + B*dd + C*dd² use every other neighbour
                    // and skip those within 0.5 m, so that a target does not pull the fitted base
                    // toward itself.
                    for (int k = left; k <= right; k += 2) {
                        double dd = S[k] - S[i]; if (Math.abs(dd) < 0.5) continue;
                        double rr = radius[idx[k]], dd2 = dd * dd;
                        ww++; a += dd; b += dd2; c += dd2 * dd; d += dd2 * dd2; e += rr; f += dd * rr; g += dd2 * rr;
                    }
                    // Fewer than 8 samples, or a near-singular system, leaves baseAt NaN and bump
                    // 0, so that ping cannot start a run.
                    if (ww < 8) continue;
                    double det = Targets.det(ww, a, b, a, b, c, b, c, d);
                    if (Math.abs(det) < 1e-9) continue;
                    // Cramer's rule gives the intercept A at dd = 0, which is the fitted bottom
                    // under ping i. bump is positive when the return is closer than the fit.
                    double A2 = Targets.det(e, a, b, f, b, c, g, c, d) / det;
                    baseAt[i] = (float) A2; bump[i] = (float) (A2 - radius[idx[i]]);
                }
            }
        });
    }

    private static List<Rock> rocksOut(Input in, Pings pings, Struct struct, RockPre pre,
                                       boolean[] valid, Amp.Reader R0) {
        final float[] radius = pre.rd, peakAmp = pre.pkA, bump = pre.bump, baseAt = pre.baseAt;
        final int[] idx = pre.idx;
        final int M = pre.m; final double[] S = pre.S; final double peak70 = pre.pk70;
        ArrayList<Rock> found = new ArrayList<>();
        int nr = struct != null && struct.rocky != null ? struct.rocky.size() : 0;
        // The rocky ping indices are gathered once for the LUX proximity test.
        int[] rockyIdx = new int[nr]; for (int s = 0; s < nr; s++) rockyIdx[s] = struct.rocky.get(s).i;

        int i = 0;
        while (i < M) {
            if (bump[i] < 0.10 || valid[idx[i]]) { i++; continue; }
            // A run needs bump ≥ 0.10 to start but only ≥ 0.05 to continue, and it is capped at
            // 1.6 m from its start. For example, bumps 0.12, 0.07, 0.04 stop after the second
            // ping.
            int j = i; while (j + 1 < M && bump[j + 1] >= 0.050 && (S[j + 1] - S[i]) < 1.6) j++;
            int pos = i; double bump0 = 0, crest = 0;
            for (int k = i; k <= j; k++) { if (bump[k] > bump0) { bump0 = bump[k]; pos = k; } crest = Math.max(crest, peakAmp[idx[k]]); }
            double span = S[j] - S[i];

            // Fraction of strong samples between the leading edge and the fitted bottom
            int solid = 0, nb = 0;
            for (int k = i; k <= j; k++) {
                int ci = idx[k]; byte[] col = R0.get(ci);
                double oN = res(in, ci), oO = off(in, ci);
                // Pings without a fitted base add nothing; if none has one, frac stays 0 and the
                // run is rejected.
                if (Float.isNaN(baseAt[k])) continue;
                // The samples counted lie between the leading edge and the fitted bottom, and each
                // counts as solid when it is above half of that ping's peak.
                int ga = ir((radius[ci] - oO) / oN), gb = ir((baseAt[k] - oO) / oN);
                double mid = peakAmp[ci] * 0.50;
                for (int b = ga; b < gb && b < col.length; b++) { nb++; if ((col[b] & 255) > mid) solid++; }
            }
            double frac = nb != 0 ? (double) solid / nb : 0;
            double sLo = S[i];
            // The side windows span 0.15 to 0.7 m beyond each end of the run. Element 0 is
            // compared with the peak radius and element 1 with the crest.
            double[] eL = side(S, radius, peakAmp, idx, M, i, j, sLo - 0.7, sLo - 0.15);
            double sHi = S[j];
            double[] eR = side(S, radius, peakAmp, idx, M, i, j, sHi + 0.15, sHi + 0.7);
            double pr = radius[idx[pos]];
            // Both sides must lie at least 60% of the bump beyond the peak radius; with bump0 =
            // 0.3 that is 0.18 m.
            boolean enclosed = eL != null && eR != null && eL[0] - pr >= 0.60 * bump0 && eR[0] - pr >= 0.60 * bump0;
            // Proud means the crest is at least 15% above the stronger side's amplitude.
            boolean proud = eL != null && eR != null && crest >= 1.15 * Math.max(eL[1], eR[1]);
            boolean keep = false;
            if (HQ.LUX) {
                for (int s = 0; s < nr; s++) {
                    // Only the first rocky index within 150 pings is considered. It can stand in
                    // for proud when the crest is at least 225 and the bump lies in [0.15, 0.25].
                    if (Math.abs(rockyIdx[s] - idx[pos]) <= 150) {
                        keep = crest >= 225 && bump0 >= 0.15 && bump0 <= 0.25;
                        break;
                    }
                }
            }
            // Span and bump must both lie in [0.10, 1.2] m. The crest must reach the 70th
            // percentile, and at least 65% of the counted samples must be solid.
            if (span >= 0.10 && span <= 1.2 && bump0 >= 0.10 && bump0 <= 1.2
                    && crest >= peak70 && frac >= 0.65 && enclosed && (proud || keep)) {
                int ci = idx[pos], s0 = idx[i], s1 = idx[j];
                Rock rk = new Rock();
                rk.x = pings.X[ci]; rk.y = pings.Y[ci]; rk.depth = pings.D[ci];
                rk.h = bump0; rk.w = Math.max(0.20, span); rk.str = crest / 255.0;
                rk.dir = StrictMath.atan2((double) pings.Y[s1] - pings.Y[s0], (double) pings.X[s1] - pings.X[s0]);
                rk.i = ci;
                found.add(rk);
            }
            // The scan resumes after the run, so runs never overlap.
            i = j + 1;
        }
        return found;
    }

    private static void rockyPass(Input in, Pings pings, Struct struct, float[] radius,
            float[] peakAmp, int[] idx, int M, double[] S, double peak70, RockPre pre) {
        if (pre.rocky0 == null) rockyPre(in, pings, radius, peakAmp, idx, M, S, peak70, pre);
        // rocky0 is computed once per RockPre and copied, so rockyVeg and rockyLux change only
        // this struct's list; roughStats is cloned for the same reason.
        ArrayList<Rocky> out = new ArrayList<>(pre.rocky0);
        rockyVeg(struct, out);
        if (HQ.LUX) TargetsLux.rockyLux(pings, out);
        struct.rocky = out;
        struct.roughStats = pre.roughStats.clone();
    }

    /*
     * Finds rock candidates along a survey track from per-ping bottom ranges and echo columns, then
     * drops candidates that lie near detected weed or trees, and defines the data holders used around
     * that search. rockyPre works over n columns visited through idx, with sm as the along-track
     * distance of each column. It marks trusted columns, fits a local quadratic base, derives
     * roughness and a hardness ratio, flags proud up-steps, and turns qualifying columns into Rocky
     * seeds, which it stores with roughness quantiles in a RockPre. rockyVeg later prunes that seed
     * list in place against a Struct's weed and tree lists. OrdMap is an insertion-ordered int map,
     * and Avg averages boxes of a byte grid.
     */
  // Rock candidate proposed by rockyPre; rockyVeg may veto it later.
  public static final class Rocky {
    public double x, y, depth, r, hard;
    // Ping index where this rock was found.
    public int i;
  }

  /**
   * R, peak and the fields of P are indexed by ping, reached as idx[q] for column q, while sm[q]
   * is indexed by column. Every sliding window below only moves its edges forward, so sm must be
   * non-decreasing.
   */
  private static void rockyPre(Input in, Pings P, float[] R, float[] peak, int[] idx,
      int n, double[] sm, double peak70, RockPre p) {
    Amp amp = in.amp;
    Amp.Reader ar = amp.reader();
    int h = amp.n;
    float[] baseAt = new float[n], bump = new float[n], hardR = new float[n];
    boolean[] ok = new boolean[n];
    // Trusted columns: range within 0.5 of the local median
    Textures.par(n, new Textures.Rows() { public void run(int a, int b) {
      float[] w = new float[16];
      for (int q = a; q < b; q++) {
        int m = 0;
        // The window runs from q-15 to q+15 in steps of 2, at most 16 samples, which is why w has
        // length 16. At q=0 it holds columns 0, 2, ..., 14, so m=8 and the median taken is w[4].
        for (int w0 = Math.max(0, q - 15); w0 <= Math.min(n - 1, q + 15); w0 += 2) w[m++] = R[idx[w0]];
        java.util.Arrays.sort(w, 0, m);
        ok[q] = Math.abs((double) R[idx[q]] - w[m >> 1]) <= 0.5;
      }
    } });
    // Quadratic-fit base per column
    Textures.par(n, new Textures.Rows() { public void run(int a, int b) {
      // lo and hi start at 0 and persist across q within this slice, so [lo, hi] covers every
      // column within 1.0 of sm[q] on each side.
      int lo = 0, hi = 0;
      for (int q = a; q < b; q++) {
        while (sm[q] - sm[lo] > 1.0) lo++;
        while (hi + 1 < n && sm[hi + 1] - sm[q] <= 1.0) hi++;
        double sw = 0, sx = 0, sxx = 0, sxxx = 0, sxxxx = 0, sy = 0, sxy = 0, sxxy = 0;
        for (int w = lo; w <= hi; w++) {
          if (!ok[w]) continue;
          double dx = sm[w] - sm[q], dx2 = dx * dx, rr = R[idx[w]];
          sw += 1; sx += dx; sxx += dx2; sxxx += dx2 * dx; sxxxx += dx2 * dx2;
          sy += rr; sxy += dx * rr; sxxy += dx2 * rr;
        }
        // Solves the normal equations of a least-squares parabola in dx by Cramer's rule; because
        // dx is measured from sm[q], the constant term is the fitted range at column q.
        double den = det(sw, sx, sxx, sx, sxx, sxxx, sxx, sxxx, sxxxx);
        // Needs at least 6 trusted points and a non-singular system; otherwise it falls back to
        // the plain mean of trusted ranges, and to 0 when none are trusted.
        baseAt[q] = (float) (sw >= 6 && Math.abs(den) > 1e-9 ? det(sy, sx, sxx, sxy, sxx, sxxx, sxxy, sxxx, sxxxx) / den : sy / Math.max(1, sw));
      }
    } });
    // Texture: near RMS + adaptive hard ratio
    Textures.par(n, new Textures.Rows() { public void run(int a, int b) {
      int lo = 0, hi = 0, lo2 = 0, hi2 = 0;
      // Starting at the multiple of 16 at or below a refreshes norm at the same columns however
      // [0, n) is split, so hardR does not depend on slice boundaries; columns before a only
      // advance the windows.
      int block = a & ~15;
      float[] win = new float[64]; double norm = 1.0;
      for (int q = block; q < b; q++) {
        while (sm[q] - sm[lo] > 0.75) lo++;
        while (hi + 1 < n && sm[hi + 1] - sm[q] <= 0.75) hi++;
        if (q >= a) {
          double ss = 0; int bad = 0, good = 0;
          for (int w = lo; w <= hi; w++) if (!ok[w]) bad++; else { double dv = (double) baseAt[w] - R[idx[w]]; ss += dv * dv; good++; }
          // Example: 3 untrusted columns out of 12 exceed 20%, so bump is 0.
          bump[q] = (float) (bad > (bad + good) * 0.20 ? 0 : Math.sqrt(ss / Math.max(1, good)));
        }
        while (sm[q] - sm[lo2] > 5) lo2++;
        while (hi2 + 1 < n && sm[hi2 + 1] - sm[q] <= 5) hi2++;
        // norm is the median of every fourth peak within ±5, never below 1. It is recomputed every
        // 16 columns and reused in between, and win doubles whenever it fills.
        if ((q & 15) == 0 || q == 0) {
          int m = 0;
          for (int w = lo2; w <= hi2; w += 4) { if (m == win.length) win = Arrays.copyOf(win, m * 2); win[m++] = peak[idx[w]]; }
          Arrays.sort(win, 0, m); norm = Math.max(1, win[m >> 1]);
        }
        if (q >= a) hardR[q] = (float) (peak[idx[q]] / norm);
      }
    } });
    // Proud up-steps: the local maximum within ±3 columns, clearing both ±3
    // neighbours by >= 0.03, base up to 0.35.
    boolean[] jump = new boolean[n];
    int[] offs = {-3, -2, -1, 1, 2, 3};
    // Starting at 3 and stopping at n-4 keeps q±3 in range. rs is positive when the range is
    // shorter than the fitted base.
    for (int q = 3; q < n - 3; q++) {
      if (!ok[q]) continue;
      double rs = (double) baseAt[q] - R[idx[q]];
      if (rs < 0.03 || rs > 0.35) continue;
      boolean bump2 = true;
      for (int w : offs) if ((double) baseAt[q + w] - R[idx[q + w]] > rs) { bump2 = false; break; }
      // Example: rs 0.10 with ±3 neighbours at 0.05 and 0.06 passes with margins of 0.05 and 0.04,
      // but a neighbour at 0.08 fails with a margin of 0.02.
      if (bump2 && rs - ((double) baseAt[q - 3] - R[idx[q - 3]]) >= 0.03 && rs - ((double) baseAt[q + 3] - R[idx[q + 3]]) >= 0.03) jump[q] = true;
    }
    // Rock seeds: rough and hard enough, at least two strong up-steps within
    // 1 m, at least 0.5 m since the last seed.
    List<Rocky> out = new ArrayList<>();
    double lastRock = -1e9; double[] nbs = new double[64];
    for (int q = 0; q < n; q++) {
      // With HQ.LUX set, the threshold grows with depth, e.g. at 12 it is 0.132 rather than 0.09.
      double thr = HQ.LUX ? Math.max(ROCKY_R, P.D[idx[q]] * 0.011) : ROCKY_R;
      if (bump[q] < thr) continue;
      if (hardR[q] < 0.95) continue;
      if (sm[q] - lastRock < 0.5) continue;
      int k = 0;
      // Collects the step heights of flagged columns within 1.0 on both sides, including q itself
      // when flagged; nbs doubles as needed.
      for (int w = q; w >= 0 && sm[q] - sm[w] <= 1.0; w--) if (jump[w]) { if (k == nbs.length) nbs = Arrays.copyOf(nbs, k * 2); nbs[k++] = (double) baseAt[w] - R[idx[w]]; }
      for (int w = q + 1; w < n && sm[w] - sm[q] <= 1.0; w++) if (jump[w]) { if (k == nbs.length) nbs = Arrays.copyOf(nbs, k * 2); nbs[k++] = (double) baseAt[w] - R[idx[w]]; }
      if (k < 2) continue;
      double sep = Double.NEGATIVE_INFINITY;
      for (int w = 0; w < k; w++) sep = Math.max(sep, nbs[w]);
      int k2 = 0;
      // At least two steps must reach half the tallest; heights 0.20, 0.12 and 0.06 give k2=2 and
      // pass.
      for (int w = 0; w < k; w++) if (nbs[w] >= sep * 0.5) k2++;
      if (k2 < 2) continue;
      double near = 0;
      for (int w = q; w >= 0 && sm[q] - sm[w] <= 1.0; w--) if (jump[w]) near = Math.max(near, (double) baseAt[w] - R[idx[w]]);
      for (int w = q + 1; w < n && sm[w] - sm[q] <= 1.0; w++) if (jump[w]) near = Math.max(near, (double) baseAt[w] - R[idx[w]]);
      if (near < bump[q] * 0.5) continue;
      int pi = idx[q];
      if (Float.isNaN(P.X[pi])) continue;
      // Too many nearby columns straying from the bottom depth -> no seed.
      int stray = 0, seen = 0;
      for (int w = Math.max(0, q - 12); w <= Math.min(n - 1, q + 12); w++) {
        seen++;
        double dd = (double) R[idx[w]] - P.D[idx[w]];
        // With HQ.LUX, a range exceeding the depth by more than 0.3 always strays. One falling
        // short by more than 0.3 strays only if it is beyond 0.8, is NaN, or has a peak below
        // peak70. Without HQ.LUX, any difference over 0.3 counts, and a NaN difference never does.
        if (HQ.LUX ? dd > 0.3 || dd < -0.3 && (!(dd >= -0.8) || !(peak[idx[w]] >= peak70)) : Math.abs(dd) > 0.3) stray++;
      }
      // Example: 25 columns seen allow at most 5 strays.
      if (stray > seen * 0.2) continue;
      // Strongest return from just above to 1.5 m below the bottom; too many
      // pings with it >= 0.15 m below the bottom -> no seed.
      int found = 0, deep = 0;
      // Samples every second ping within ±6 of the seed ping, at most 7 echo columns, and skips
      // missing columns and NaN ranges.
      for (int c = Math.max(0, pi - 6); c <= Math.min(h - 1, pi + 6); c += 2) {
        byte[] col = ar.get(c);
        if (col == null || Float.isNaN(R[c])) continue;
        double res = res(in, c), off = off(in, c);
        // half is the box half-width in samples and is at least 1; top and bot are clipped so that
        // r±half stays inside col.
        int half = (int) Math.max(1.0, rnd(0.02 / res));
        int top = (int) Math.max(half, rnd((R[c] - 0.1 - off) / res));
        int bot = (int) Math.min(col.length - 1 - half, rnd((R[c] + 1.5 - off) / res));
        int best = -1, bestSum = 0;
        for (int r = top; r <= bot; r++) {
          int sum = 0;
          for (int t = -half; t <= half; t++) sum += col[r + t] & 0xff;
          // Strict > keeps the shallowest of equal sums, and a window summing to 0 never sets
          // best, so such a ping does not count as found.
          if (sum > bestSum) { bestSum = sum; best = r; }
        }
        if (best >= 0) { found++; if (best * res + off - R[c] >= 0.15) deep++; }
      }
      // Rejects when more than 40% of found pings peak deep, e.g. 3 of 7; when no ping was found,
      // the seed is kept.
      if (found != 0 && deep > found * 0.4) continue;
      // lastRock stores this seed's distance, so the 0.5 spacing check measures from the last
      // accepted seed.
      Rocky f = new Rocky(); f.x = P.X[pi]; f.y = P.Y[pi]; f.depth = P.D[pi]; f.r = bump[q]; f.hard = hardR[q]; f.i = pi; out.add(f); lastRock = sm[q];
    }
    p.rocky0 = out;
    // Roughness quantiles
    float[] rs7 = new float[n]; int rk = 0;
    // Only columns with nonzero roughness enter the quantiles.
    for (int q = 0; q < n; q++) if (bump[q] > 0) rs7[rk++] = bump[q];
    java.util.Arrays.sort(rs7, 0, rk);
    double[] qs = {0.5, 0.75, 0.9, 0.97, 0.99};
    p.roughStats = new double[qs.length];
    // The index is floor(rk·q), so rk=200 gives indices 100, 150, 180, 194 and 198; with no
    // nonzero bumps every entry is 0.
    for (int w = 0; w < qs.length; w++) { int iq = (int) Math.floor(rk * qs[w]); p.roughStats[w] = toFixed(or0(iq < rk ? rs7[iq] : 0), 3); }
  }

  private static void rockyVeg(Struct S, List<Rocky> rocky) {
    // Hard veto: near weed/tree -> never a rock
    int nw = S.weed.size(); int[] wix = new int[nw];
    // Sorting the weed ping indices lets the binary search below find the first weed at or after
    // ix-60.
    for (int q = 0; q < nw; q++) wix[q] = S.weed.get(q).i; java.util.Arrays.sort(wix);
    // Walks backwards so that remove(q) does not shift the candidates still to visit.
    for (int q = rocky.size() - 1; q >= 0; q--) {
      int ix = rocky.get(q).i;
      // Veto window is ±60 ping indices: three or more weeds, or any tree.
      int neighbors = 0;
      int lo = 0, hi = nw;
      while (lo < hi) { int mid = (lo + hi) >> 1; if (wix[mid] < ix - 60) lo = mid + 1; else hi = mid; }
      for (int w = lo; w < nw && wix[w] <= ix + 60; w++) neighbors++;
      boolean trimmed = false;
      // Trees are scanned linearly, with each i0..i1 span widened by 60 on both sides.
      for (Tree t : S.trees) if (ix >= t.i0 - 60 && ix <= t.i1 + 60) { trimmed = true; break; }
      if (neighbors >= 3 || trimmed) rocky.remove(q);
    }
  }

  /**
   * Determinant of the 3x3 matrix with rows (a,b,c), (d,e,f) and (gg,hh,k), expanded along the
   * first row.
   */
  private static double det(double a, double b, double c, double d, double e, double f, double gg, double hh, double k) {
    return a * (e * k - f * hh) - b * (d * k - f * gg) + c * (d * hh - e * gg);
  }

  // Maps NaN and (negative) zero to 0.
  private static double or0(double x) { return x == x && x != 0 ? x : 0; }

  // Insertion-ordered open-addressing int->int map (LinkedHashMap semantics:
  // first-insertion order, value overwrite keeps position).
  // get() returns NONE when absent.
  static final class OrdMap {
    static final int NONE = Integer.MIN_VALUE;
    // Keys/vals compact in first-insert order; an open-addressing table of
    // insertion-index+1 gives O(1) get/set.
    int size; int[] keys = new int[8]; int[] vals = new int[8];
    private int[] tab = new int[16]; private int shift = 28;
    /**
     * Multiplicative hash that keeps the top bits: shift 28 yields 4 bits for 16 slots, and each
     * rehash lowers shift as the table doubles so that slots stay in range.
     */
    private int slot(int k) { return (k * 0x9E3779B9) >>> shift; }
    int get(int k) {
      int mask = tab.length - 1, s = slot(k);
      // tab holds insertion index plus one, so 0 marks an empty slot and ends the probe; probing
      // is linear and wraps around.
      for (;;) { int t = tab[s]; if (t == 0) return NONE; if (keys[t - 1] == k) return vals[t - 1]; s = (s + 1) & mask; }
    }
    boolean has(int k) { return get(k) != NONE; }
    int getOr0(int k) { int v = get(k); return v == NONE ? 0 : v; }
    void set(int k, int v) {
      int mask = tab.length - 1, s = slot(k);
      for (;;) {
        int t = tab[s];
        if (t == 0) {
          if (size == keys.length) { keys = Arrays.copyOf(keys, size * 2); vals = Arrays.copyOf(vals, size * 2); }
          // The table doubles once it is more than half full, which keeps an empty slot for every
          // probe to stop at.
          keys[size] = k; vals[size] = v; tab[s] = ++size; if (size * 2 > tab.length) rehash(); return;
        }
        // Overwriting keeps the key's original position in keys and vals.
        if (keys[t - 1] == k) { vals[t - 1] = v; return; }
        s = (s + 1) & mask;
      }
    }
    private void rehash() {
      // Reinserts keys in insertion order without moving keys or vals, so iteration order is
      // preserved.
      tab = new int[tab.length * 2]; shift--;
      int mask = tab.length - 1;
      for (int i = 0; i < size; i++) {
        int s = slot(keys[i]);
        while (tab[s] != 0) s = (s + 1) & mask;
        tab[s] = i + 1;
      }
    }
  }

    /*
     * Finds regions of strong echo that rise from the bottom in per-ping amplitude data. DS first
     * derives a smoothed bottom depth per ping (bottom). It then builds, for each ping, a 200-cell
     * column of samples aligned on the bottom edge, averages it over five neighbouring pings and keeps
     * above-threshold cells as packed vertical runs (blur). Finally it joins the runs into 8-connected
     * components with per-component statistics and discards weak or misplaced ones (label). The calls
     * must come in that order: bottomPing reads bmed, label needs the runs and cell numbering from
     * blur, and label releases vis and rCell.
     */
  private static final class DS {
    static final int D3 = 3, RR = 140;
    int[] lab;
    final Input in;
    final Pings P;
    final HQ.Result hq;
    final Amp echos;
    final Amp.Reader ar;
    /**
     * Row d of a column sits d * 0.01 m above the bottom edge, so a column spans 2 m; rows are
     * stored in bytes read with & 0xff, which holds because R is below 256.
     */
    final int R = 200;
    final int n;
    final int[] be;                                // bottom edge sample per ping (-1 none)
    final float[] res, off;
    final byte[] MED, LOWP;                        // floor median + 20th percentile per ping
    final boolean[] OK;
    final byte[] PKB;                              // bottom peak amplitude per ping
    /**
     * Allocated only under HQ.LUX; blur fills them per ping with the top row of the
     * above-threshold stack, its cell count and its strong-cell count.
     */
    short[] topR0, cntR0, nsR0;

    // packed runs per ping
    int[] rStart; byte[] rLo, rHi, rMaxA;
    /**
     * rStart[p]..rStart[p+1] indexes ping p's runs, sorted by row; rCell is the global number of a
     * run's first cell, so cell d of run r is bit rCell[r] + d - rLo[r]; rLab is the component id
     * per run.
     */
    int[] rSumA, rCell, rLab;
    int nRuns, nCells;
    long[] vis;
    final float[] bmed;                            // per-ping smoothed bottom (NaN = none)
    final float[] slopeAl;
    /**
     * Sine and cosine of 10 degrees (pi/18 rad), passed to spreadCalc.
     */
    final double SB = StrictMath.sin(0.17453292519943295);
    final double CB = StrictMath.cos(0.17453292519943295);
    /**
     * Indexed by the component id kept in rLab; dropped components stay as null entries so later
     * ids keep their positions.
     */
    final List<PComp> comps = new ArrayList<>();
    final List<Weed> weed = new ArrayList<>();
    final List<Tree> trees = new ArrayList<>();
    final int[] jg = new int[2];

    DS(Input in, Pings pings, HQ.Result hq) {
      this.in = in; this.P = pings; this.hq = hq; this.echos = in.amp; this.ar = echos.reader(); this.n = echos.n;
      // Per-ping results start unset (be -1, OK false) and stay that way for pings bottomPing
      // skips.
      this.be = new int[n]; Arrays.fill(be, -1);
      this.res = new float[n]; this.off = new float[n]; this.MED = new byte[n]; this.OK = new boolean[n];
      this.PKB = new byte[n]; this.LOWP = new byte[n];
      if (HQ.LUX) { this.topR0 = new short[n]; this.cntR0 = new short[n]; this.nsR0 = new short[n]; }
      this.bmed = HqMath.nanArray(n); this.slopeAl = new float[n];
    }

    /**
     * Keys are stored as ping+1 so 0 can mark an empty slot; the size stays a power of two so h &
     * cap wraps the probe.
     */
    private int[] spK = new int[4096]; // ping+1, 0 = empty, open addressing
    private double[] spV = new double[4096]; private int spN;
    double spread(int p) {
      // Memoized spreadCalc per ping.
      int cap = spK.length - 1;
      int h = spH(p);
      for (;; h++) { h &= cap; int k = spK[h];
        if (k == 0) break;
        if (k == p + 1) return spV[h]; }
      double v = spreadCalc(P, hq, slopeAl, p, SB, CB);
      spK[h] = p + 1; spV[h] = v;
      // Doubles once more than half the slots are used, e.g. on the 2049th distinct ping with 4096
      // slots, and reinserts every key by linear probing; keeping the load at or below one half
      // means the probe loop always finds an empty slot.
      if (++spN * 2 > spK.length) {
        int[] ok = spK; double[] ov = spV;
        spK = new int[ok.length * 2]; spV = new double[ok.length * 2];
        cap = spK.length - 1;
        for (int i = 0; i < ok.length; i++) if (ok[i] != 0) {
          int p1 = ok[i] - 1; int hh = spH(p1);
          for (; spK[hh & cap] != 0; hh++) {}
          spK[hh & cap] = ok[i]; spV[hh & cap] = ov[i]; }
      }
      return v;
    }

    void bottom() {
      // Pass 1: per ping, the box-summed peak near the bottom depth.
      // Pass 2: 21-ping running median of those picks.
      final float[] bm = HqMath.nanArray(n);
      Textures.par(n, new Textures.Rows() {
        @Override public void run(int lo, int hi) {
          Amp.Reader rd = echos.reader();
          for (int p = lo; p < hi; p++) {
            byte[] rr = rd.get(p);
            // depthView is used only when present and above 0.3; the !(dep > 0.5) test also skips
            // NaN depths.
            double dep = (in.depthView != null && in.depthView[p] > 0.3) ? in.depthView[p] : in.depth[p];
            if (rr == null || !(dep > 0.5)) continue;
            double rs = res(in, p), offp = off(in, p); int len = rr.length;
            // The search runs from 0.8 m above to 0.3 m below the depth, clamped so a box of
            // 2*half+1 samples centred on any candidate stays inside the ping.
            int half = Math.max(1, ir(0.025 / rs)), best = -1, bestSum = -1, t0 = (int) Math.max(half, rnd((dep - 0.8 - offp) / rs)), t1 = (int) Math.min(len - 1 - half, rnd((dep + 0.3 - offp) / rs));
            // Sliding box sum: each step adds the sample entering below and drops the one leaving
            // above; strict > keeps the shallowest of equal sums.
            if (t0 <= t1) { int s = 0; for (int c = -half; c <= half; c++) s += (rr[t0 + c] & 0xff); for (int c = t0; c <= t1; c++) { if (s > bestSum) { bestSum = s; best = c; } if (c < t1) s += (rr[c + half + 1] & 0xff) - (rr[c - half] & 0xff); } }
            if (best >= 0) bm[p] = (float) (best * rs + offp);
          }
        }
      });
      Textures.par(n, new Textures.Rows() {
        @Override public void run(int lo, int hi) {
          float[] v = new float[21];
          for (int p = lo; p < hi; p++) {
            int i0 = Math.max(0, p - 10), k = 0;
            for (int q = i0; q <= Math.min(n - 1, p + 10); q++) if (!Float.isNaN(bm[q])) v[k++] = bm[q];
            // At least 5 valid picks are needed; v[k >> 1] is the upper middle for even k, e.g. k
            // = 6 takes v[3]. Pings with fewer keep NaN in bmed.
            if (k > 4) { Arrays.sort(v, 0, k); bmed[p] = v[k >> 1]; }
          }
        }
      });
    }

    // Per-ping bottom pick: the strongest sample near the smoothed bottom, plus floor statistics
    // and a 200-cell column of samples above the bottom edge.
    private void bottomPing(int p, int[] h, byte[] out, int off0, Amp.Reader rd) {
      byte[] rr = rd.get(p); double dep = bmed[p];
      // Skipped pings keep OK false and be -1, and their slot in out is left unwritten.
      if (rr == null || !(dep > 0.5) || Float.isNaN(P.X[p]) || Float.isNaN(P.D[p])) return;
      double rs = res(in, p), offp = off(in, p); int len = rr.length;
      int c0 = ir((dep - offp) / rs), half = Math.max(3, ir(0.12 / rs)), best = -1, bestV = 0;
      for (int idx = Math.max(0, c0 - half); idx <= Math.min(len - 1, c0 + half); idx++) {
        int v = rr[idx] & 0xff; if (v > bestV) { bestV = v; best = idx; } }
      // A peak below 40 is not taken as bottom.
      if (best < 0 || bestV < 40) return;
      int top = best; // walk up from the peak while samples stay above half of it
      while (top > 0 && (rr[top - 1] & 0xff) > bestV * 0.5 && best - top < half) top--;
      int floorC = Math.max(0, (int) rnd((0.5 - offp) / rs));
      // Floor statistics use every third sample from 0.5 m depth down to 0.5 m above the edge;
      // winEnd is kept past floorC so at least one sample is read.
      int winEnd = Math.max(floorC + 1, top - ir(0.5 / rs));
      Arrays.fill(h, 0); int cells = 0;
      for (int idx = floorC; idx < winEnd; idx += 3) { h[rr[idx] & 0xff]++; cells++; }
      // The median is the first value where the cumulative count reaches half the samples; the
      // next loop takes the 20th percentile the same way.
      int median = 0, acc = 0; for (int v = 0; v < 256 && cells > 0; v++) { acc += h[v]; if (acc >= cells / 2.0) { median = v; break; } }
      int floor = 0; acc = 0; for (int v = 0; v < 256 && cells > 0; v++) { acc += h[v]; if (acc >= cells * 0.2) { floor = v; break; } }
      LOWP[p] = (byte) floor;
      be[p] = top; res[p] = (float) rs; off[p] = (float) offp; MED[p] = (byte) median;
      OK[p] = true; PKB[p] = (byte) bestV;
      // cell d lies d * 0.01 m above the bottom edge; samples shallower than 0.3 m read as the floor median
      int minC = ir((0.3 - offp) / rs);
      for (int d = 0; d < R; d++) {
        int k = top - ir(d * 0.01 / rs);
        // Cells that fall above minC or before index 0 take the floor median instead of a sample.
        out[off0 + d] = (k >= Math.max(0, minC)) ? rr[k] : (byte) median;
      }
    }

    private void bottomChunk(final int lo, int bEnd, byte[] bBuf) {
      // Each worker gets its own reader and histogram; ping p writes its column at (p - lo) * R,
      // so bBuf must hold R bytes for every ping of the chunk.
      final int count = bEnd - lo;
      Textures.par(count, new Textures.Rows() {
        @Override public void run(int a, int b) {
          Amp.Reader rd = echos.reader(); int[] h = new int[256];
          for (int p = lo + a; p < lo + b; p++) bottomPing(p, h, bBuf, (p - lo) * R, rd);
        }
      });
    }

    void blur() {
      final float[][] rows = new float[6][R];
      final double[] sums = new double[R]; final float[] avg = new float[R];
      // bottom-aligned columns of up to 4096 pings, starting at ping bufBase
      final byte[] buf = new byte[4096 * R];
      // One entry more than pings so rStart[p + 1] closes ping p's run range; the run arrays grow
      // in growRuns.
      rStart = new int[n + 1]; int cap = Math.max(1024, n / 2);
      rLo = new byte[cap]; rHi = new byte[cap]; rMaxA = new byte[cap]; rSumA = new int[cap]; rCell = new int[cap];
      int loadedEnd = 0, bufBase = 0, count = 0;
      // prime the sliding window with the first pings
      for (int p = 0; p <= Math.min(2, n - 1); p++) {
        if (p >= loadedEnd) { int end = Math.min(n, loadedEnd + 4096); bottomChunk(loadedEnd, end, buf); bufBase = loadedEnd; loadedEnd = end; }
        count += addB(buf, (p - bufBase) * R, OK, n, R, 2, p, 1, rows, sums);
      }
      // After priming, sums holds pings 0..2; each step adds ping p+3 and removes ping p-2, so
      // ping p is averaged over p-2..p+2 clipped to the data, with count the number of pings
      // summed.
      for (int p = 0; p < n; p++) {
        // With no ping in the window the average is zero, so no cell passes.
        if (count > 0) for (int d = 0; d < R; d++) avg[d] = (float) (sums[d] / count); else Arrays.fill(avg, 0f);
        if (OK[p]) {
          int med = MED[p] & 0xff;
          // Under HQ.LUX the threshold also rises with the bottom peak, e.g. median 30 and peak
          // 230 give max(52, 30 + 200 * 0.15) = 60.
          double thr = HQ.LUX ? Math.max(med + 22, med + ((PKB[p] & 0xff) - med) * 0.15) : med + 22;
          boolean inRun = false;
          // Rows 0..2 next to the edge never form runs; cells inside runs get consecutive global
          // numbers from nCells.
          for (int d = 3; d < R; d++) {
            float f = avg[d];
            if (!(f > thr)) { inRun = false; continue; }
            int a = (int) Math.min(255f, f) & 0xff;
            if (!inRun) {
              if (nRuns == rLo.length) growRuns();
              int r = nRuns++;
              rLo[r] = (byte) d; rHi[r] = (byte) d; rSumA[r] = a; rMaxA[r] = (byte) a; rCell[r] = nCells;
              inRun = true;
            } else {
              int r = nRuns - 1;
              rHi[r] = (byte) d; rSumA[r] += a; if (a > (rMaxA[r] & 0xff)) rMaxA[r] = (byte) a;
            }
            nCells++;
          }
          if (topR0 != null) {
            // top of the above-threshold stack, stopping after a gap of more than 12 rows
            int gap = 0, cnt = 0, strong = 0, last = 0;
            for (int d = 3; d < R; d++) {
              float f = avg[d];
              if (f > thr) { cnt++; if ((int) Math.min(255f, f) - med > 50) strong++; last = d; gap = 0; }
              else if (++gap > 12) break;
            }
            // last is the highest row reached before a gap of more than 12 rows, and strong counts
            // cells more than 50 above the median.
            topR0[p] = (short) last;
            cntR0[p] = (short) cnt;
            nsR0[p] = (short) strong;
          }
        }
        // Set for every ping, so a ping that is not OK gets an empty run range.
        rStart[p + 1] = nRuns;
        int next = p + 3;
        // Loading the next chunk overwrites buf, so the removal of ping p-2 passes no buffer: its
        // chunk may already be gone.
        if (next < n && next >= loadedEnd) { int end = Math.min(n, loadedEnd + 4096); bottomChunk(loadedEnd, end, buf); bufBase = loadedEnd; loadedEnd = end; }
        count += addB(buf, (next - bufBase) * R, OK, n, R, 2, next, 1, rows, sums)
            + addB(null, 0, OK, n, R, 2, p - 2, -1, rows, sums);
      }
    }

    /**
     * Grows all five run arrays together by half, keeping their indices in step.
     */
    private void growRuns() { int nc = rLo.length + (rLo.length >> 1); rLo = Arrays.copyOf(rLo, nc); rHi = Arrays.copyOf(rHi, nc); rMaxA = Arrays.copyOf(rMaxA, nc); rSumA = Arrays.copyOf(rSumA, nc); rCell = Arrays.copyOf(rCell, nc); }
    // ---- per-ping run containing cell d (linear scan over the ping's sorted runs), -1 if none ----
    private int runOf(int p, int d) { int a = rStart[p], b = rStart[p + 1]; for (int q = a; q < b; q++) { if (d < (rLo[q] & 0xff)) return -1; if (d <= (rHi[q] & 0xff)) return q; } return -1; }

    void label() {
      // Label the runs into 8-connected components.
      rLab = new int[nRuns]; Arrays.fill(rLab, -1);
      vis = new long[(nCells + 63) >> 6];
      int[][] stack = {new int[1024]};
      // Component ids follow the first ping and lowest run each component touches; runs reached by
      // an earlier flood are skipped.
      for (int p = 0; p < n; p++) { int rStart1 = rStart[p], rStart2 = rStart[p + 1]; for (int r = rStart1; r < rStart2; r++) { if (rLab[r] >= 0) continue; flood(r, p, rLo[r] & 0xff, stack); } }
      // Released after labelling, so flood cannot run again.
      vis = null; rCell = null;
    }

    /**
     * Called once per run, when the flood first reaches one of its cells; contrast is measured
     * against the floor median MED. A run over rows 15..24 adds 5 to hiA.
     */
    private void join(PComp rg, int rid, int r, int p) { rLab[r] = rid; int a = rLo[r] & 0xff, b = rHi[r] & 0xff, len = b - a + 1; int floor = MED[p] & 0xff; rg.area += len; rg.sumA += rSumA[r]; rg.sumC += rSumA[r] - len * floor; int mxc = (rMaxA[r] & 0xff) - floor; if (mxc > rg.maxC) rg.maxC = mxc; if (b >= 20) rg.hiA += b - Math.max(a, 20) + 1; if (p < rg.i0) rg.i0 = p; if (p > rg.i1) rg.i1 = p; if (a < rg.rmin) rg.rmin = a; if (b > rg.rmax) rg.rmax = b; }

    // Stack flood fill over cells; stk[0] holds the shared, growable stack.
    private void flood(int seedR, int seedP, int seedD, int[][] stk) {
      int rid = comps.size(); PComp rg = new PComp();
      rg.i0 = seedP; rg.i1 = seedP; rg.rmin = seedD; rg.rmax = seedD; comps.add(rg);
      int sc = rCell[seedR] + seedD - (rLo[seedR] & 0xff);
      vis[sc >> 6] |= 1L << sc; join(rg, rid, seedR, seedP);
      int[] st = stk[0];
      // Stack entries pack a cell as p * R + d; each popped cell raises rg.top for its ping to the
      // highest row seen.
      st[0] = seedP * R + seedD; int sp = 1;
      while (sp > 0) { int cd = st[--sp], p = cd / R, d = cd - p * R; int cur = rg.top.get(p); if (cur == Integer.MIN_VALUE || d > cur) rg.top.set(p, d);
        // Neighbours form the 3x3 block around the cell; the cell itself is already marked visited
        // and fails the bit test.
        for (int dp = -1; dp <= 1; dp++) { int q = p + dp; if (q < 0 || q >= n) continue;
          int rStart1 = rStart[q], rStart2 = rStart[q + 1];
          for (int dd = -1; dd <= 1; dd++) { int e = d + dd; if (e < 3 || e >= R) continue;
            // advance the run cursor monotonically (runs are sorted by row)
            while (rStart1 < rStart2 && (rHi[rStart1] & 0xff) < e) rStart1++;
            if (rStart1 >= rStart2) continue; int r = rStart1; if (e < (rLo[r] & 0xff)) continue;
            int bc = rCell[r] + e - (rLo[r] & 0xff); if ((vis[bc >> 6] & (1L << bc)) != 0) continue; vis[bc >> 6] |= 1L << bc;
            if (rLab[r] < 0) join(rg, rid, r, q);
            // The doubled stack is stored back in stk[0] so later floods start with the larger
            // array.
            if (sp == st.length) { st = Arrays.copyOf(st, sp * 2); stk[0] = st; }
            st[sp++] = q * R + e;
          } } }
      // Nulling instead of removing keeps rid equal to the index that rLab refers to; dropped
      // decides only for components goodComp rejects.
      if (!goodComp(rg) && dropped(rg)) comps.set(rid, null);
    }

    private static boolean dropped(PComp rg) {
      // Rejects components whose lowest row is above 35, that never reach row 25, or that span
      // fewer than 3 pings.
      if (rg.rmin > 35 || rg.rmax < 25 || rg.i1 - rg.i0 < 2) return true;
      double meanC = rg.sumC / Math.max(1, rg.area);
      // Then requires a lowest row at or below 10 (25 from 1500 cells), a height of 20 rows, and
      // one of three area and mean-contrast pairs; e.g. 200 cells with sumC 7000 have mean 35 and
      // pass the 120/30 pair.
      if (rg.rmin > (rg.area < 1500 ? 10 : 25) || rg.rmax - rg.rmin < 20 || !((rg.area >= 120 && meanC >= 30.0) || (rg.area >= 40 && meanC >= 45.0) || (rg.area >= 1500 && meanC >= 22.0))) return true;
      // Finally drops components with under 22% of cells at row 20 or above and mean contrast
      // below 40; the example above with hiA 40 gives 0.2 and is dropped.
      return rg.hiA / (double) Math.max(1, rg.area) < 0.22 && rg.sumC / Math.max(1, rg.area) < 40;
    }

    /*
     * Turns labelled echo components into detected trees, fallen trunks and weeds. DS holds the run
     * buffers for each ping, the component list and the per-ping inputs. merge() first joins
     * components whose runs in one ping lie close together, then drops the run buffers. comp() is then
     * applied to each surviving component: it filters by extent and contrast, measures along-track
     * width, smoothness of the top line and height over the spread, and appends Tree or Weed objects
     * to the shared trees and weed lists. slope() separately fills slopeAl from bmed.
     */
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
                                            // Heading from the first to the last chosen ping with a
                                            // position, as atan2 of the P.Y and P.X differences.
                                            int f0 = first, l0 = last;
                                            while (f0 < l0 && Float.isNaN(P.X[f0])) f0++;
                                            while (l0 > f0 && Float.isNaN(P.X[l0])) l0--;
                                            tree.dir = StrictMath.atan2((double) P.Y[l0] - P.Y[f0],
                                                    (double) P.X[l0] - P.X[f0]);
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
                                                int f0 = first, l0 = last;
                                                while (f0 < l0 && Float.isNaN(P.X[f0])) f0++;
                                                while (l0 > f0 && Float.isNaN(P.X[l0])) l0--;
                                                tree.dir = StrictMath.atan2((double) P.Y[l0] - P.Y[f0],
                                                        (double) P.X[l0] - P.X[f0]);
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

    /*
     * Turns per-ping returns into tree and weed picks. For a forest component, forest() ranks column
     * tops by height and grows them into non-overlapping spans that become Tree records. weedOf walks
     * a component ping by ping and filters tops by height over spread, jaggedness, distance from kept
     * tree spans and depth against the bed grid, then attaches a lean fitted from nearby tops.
     * second() averages echo amplitude into columns of 3 pings by 140 rows, blurs them and stores
     * above-threshold cells as runs, then measures each column's top and uses those tops to raise weed
     * heights. Run arrays are built and freed inside second(), so run3 only works during that call.
     */
        int n3;
        boolean[] OK3; int[] Q3;
        /**
         * Run storage for second(): the runs of bin bn are indices c3Run[bn] to c3Run[bn + 1] - 1
         * in the parallel arrays q3Lo and q3Hi (unsigned row bounds), q3Cell (id of the run's
         * first cell) and q3Sum (summed blurred value); nR3 counts runs and nC3 counts cells.
         */
        int[] cTop; int[] c3Run; byte[] q3Lo, q3Hi; int[] q3Cell; double[] q3Sum; int nC3, nR3;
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
            n3 = (n + D3 - 1) / D3;
            OK3 = new boolean[n3]; Q3 = new int[n3];
            Arrays.fill(Q3, -1);
            c3Run = new int[n3 + 1];
            q3Lo = new byte[Math.max(1024, n3 / 2)]; q3Hi = new byte[q3Lo.length];
            q3Cell = new int[q3Lo.length]; q3Sum = new double[q3Lo.length];
            // Bins go in blocks of 2048. gb holds a block plus 2 halo bins on each side, so the
            // blur sees neighbours across block edges; cols holds the blurred block.
            float[] gb = new float[(2048 + 4) * RR], cols = new float[2048 * RR];
            for (int bn0 = 0; bn0 < n3; bn0 += 2048) {
                final int blockStart = bn0, gFrom = Math.max(0, bn0 - 2), gTo = Math.min(n3, blockStart + 2048 + 2);
                // gb must be zeroed because secondCol adds into it.
                Arrays.fill(gb, 0f);
                // Halo bins are filled here too, so a bin near a block edge is computed in two
                // blocks; Q3 keeps its first value.
                Textures.par(gTo - gFrom, new Textures.Rows() { public void run(int a, int b) { Amp.Reader rd = echos.reader(); for (int bn = gFrom + a; bn < gFrom + b; bn++) secondCol(bn, gb, (bn - gFrom) * RR, rd); } });
                // The blur reads gb at offsets relative to gFrom and writes cols relative to the
                // block start.
                Textures.par(Math.min(n3, blockStart + 2048) - bn0, new Textures.Rows() { public void run(int a, int b) { for (int bn = blockStart + a; bn < blockStart + b; bn++) if (OK3[bn]) secondBlur(bn, gb, gFrom, cols, (bn - blockStart) * RR); } });
                for (int bn = blockStart; bn < Math.min(n3, blockStart + 2048); bn++) {
                    // Bins without data get an empty run range, so c3Run stays cumulative.
                    if (!OK3[bn]) { c3Run[bn + 1] = nR3; continue; }
                    int off = (bn - blockStart) * RR; boolean on = false;
                    for (int c = 2; c < RR; c++) {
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
                    for (int c = topC + 1; c < RR; c++) {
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
                    secondComp(bn * RR + (q3Lo[k] & 0xFF), near, cellsBox);
                }
            }
            for (Weed wd : weed) {
                if (wd.faint) continue;
                int blk = wd.i / D3, bestC = 0;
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
            int c = bn * D3; int valid = 0;
            for (int ce = c; ce < Math.min(n, c + D3); ce++) {
                if (!OK[ce]) continue;
                byte[] ln = rd.get(ce);
                // near0 is the half-width of the averaging window in samples, at least 1, so r0 =
                // 0.01 gives 2 (5 samples). first0 is the sample for 0.30 given offset o0, clipped
                // at 0.
                double r0 = res[ce], o0 = off[ce]; int near0 = (int) Math.max(1.0, rnd(0.02 / r0));
                int first0 = Math.max(0, ir((0.30 - o0) / r0)); int med0 = MED[ce] & 255;
                for (int di = 0; di < RR; di++) {
                    // Row di sits di * 0.05 above sample be[ce], counted toward smaller sample
                    // indices.
                    int s = be[ce] - ir(di * 0.05 / r0);
                    double dBs = 0;
                    // A row whose window would dip below first0 or run past the line's end adds 0;
                    // otherwise it adds the window mean minus the ping's MED value.
                    if (s - near0 >= first0 && s + near0 < ln.length) { double sm = 0; int nn = 0; for (int t = -near0; t <= near0; t++) { sm += ln[s + t] & 255; nn++; } dBs = sm / nn - med0; }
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
            for (int di = 0; di < RR; di++) g[o + di] = (float) ((double) g[o + di] / valid);
        }

        private void secondBlur(int bn, float[] g, int gb, float[] cols, int o) {
            for (int di = 0; di < RR; di++) {
                double sum = 0; int nn = 0;
                // Box mean over 5 bins by 3 rows that skips bins without data and rows outside
                // 0..139: an interior cell with all neighbours usable averages 15 values, and a
                // cell on row 0 averages at most 10.
                for (int dn = -2; dn <= 2; dn++) { int nb = bn + dn; if (nb < 0 || nb >= n3 || !OK3[nb]) continue;
                    for (int t = -1; t <= 1; t++) { int d = di + t; if (d < 0 || d >= RR) continue; sum += g[(nb - gb) * RR + d]; nn++; } }
                cols[o + di] = nn > 0 ? (float) (sum / nn) : 0f;
            }
        }

        /** Flood-fills one component of strong cells and turns it into faint weed or tree candidates. */
        private void secondComp(int seed, boolean[] zs, int[][] stack) {
            OrdMap colCenter = new OrdMap();
            int[] stk = stack[0];
            int sp = 0;
            int aj = seed / RR, ac = seed % RR;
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
                int js = cs / RR, cc = cs % RR;
                int prev = colCenter.get(js);
                // colCenter keeps the highest cell reached in each column.
                if (prev == Integer.MIN_VALUE || cc > prev) colCenter.set(js, cc);
                for (int dj = -1; dj <= 1; dj++) {
                    int jj = js + dj;
                    if (jj < 0 || jj >= n3) continue;
                    int ri = c3Run[jj], re = c3Run[jj + 1]; // pointer-merged 3x3 sweep
                    for (int dc = -1; dc <= 1; dc++) {
                        int gc = cc + dc;
                        if (gc < 2 || gc >= RR) continue;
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
                            int runLo = q3Lo[ri] & 0xff, runHi = q3Hi[ri] & 0xff;
                            acc += runHi - runLo + 1; coneSum += q3Sum[ri];
                            if (runLo < csli0) csli0 = runLo;
                            if (runHi > csli1) csli1 = runHi;
                            if (jj < flop0) flop0 = jj;
                            if (jj > flop1) flop1 = jj;
                        }
                        // The stack doubles in size, and the grown array is written back so the
                        // holder keeps it.
                        if (sp == stk.length) stack[0] = stk = Arrays.copyOf(stk, sp * 2);
                        stk[sp++] = jj * RR + gc;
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

    /*
     * Defines plain records for detected targets and a per-track working state, DS, whose beds() finds
     * weed beds along the track and replaces scattered targets with them. beds() builds per-ping
     * validity and cumulative distance, measures coverage and splits the track into runs with bedRuns.
     * When unflagged runs make up much of the track, it measures again after bedRelaxPass, which
     * streams columns through a five-column window and fills topR0/cntR0/nsR0 via bedRelaxCol. Bed
     * runs then drop overlapping trees and weeds, add sampled bed Weed records and splat every ping
     * into a 0.5-cell grid stored in the bed fields. The b-prefixed scratch arrays only live during
     * one beds() call.
     */
    private float[] bBase;
    private float[] bColH;
    private float[] bColS;
    private float[] bCov;
    private boolean[] bFlat;
    private boolean[] bOk;
    private float[] bS;
    /**
     * After beds(), bedHt and bedP are row-major bedW by bedH grids indexed y*bedW+x, with cells
     * bedC wide.
     */
    double bedC;
    int bedH;
    byte[] bedHt;
    byte[] bedP;
    int bedW;

    /** Splits the track into runs of covered columns; each run is {first, last, length, flag}. */
    private List<double[]> bedRuns(double minCov, double minLen) {
      float[] bColH = this.bColH, bColS = this.bColS, bCov = this.bCov;
      float[] bS = this.bS;
      List<double[]> runs = new ArrayList<>();
      float[] bBuf = new float[64];
      int a = 0;
      while (a < n) {
        // !(x >= minCov) also skips NaN cover, which a plain < test would let through.
        if (!(bCov[a] >= minCov)) { a++; continue; }
        int b = a;
        while (b + 1 < n && bCov[b + 1] >= minCov) b++;
        // bS is cumulative track distance, so the length is measured along the track, not in
        // columns.
        double runLen = (double) bS[b] - bS[a];
        if (runLen >= minLen) {
          int nb = 0;
          double bWig = 0; int bWigN = 0; double bLast = -1;
          for (int k = a; k <= b; k++) {
            double h = bColH[k];
            // Wiggle only counts steps between neighbouring columns that both have a positive
            // height; a non-positive height resets bLast.
            if (h > 0) {
              if (nb == bBuf.length) bBuf = Arrays.copyOf(bBuf, nb * 2);
              bBuf[nb++] = bColS[k];
              if (bLast >= 0) { bWig += Math.abs(h - bLast); bWigN++; }
              bLast = h;
            } else bLast = -1;
          }
          // Only the first nb entries are sorted; bBuf[nb >> 1] is the upper median, e.g. index 2
          // when nb is 4.
          Arrays.sort(bBuf, 0, nb);
          // flagged when there is no height sample at all, or when cover is high and the height barely wiggles
          boolean pasture = nb == 0 || (bBuf[nb >> 1] >= 0.7 && bWig / Math.max(1, bWigN) < 0.045);
          // Example: heights 0.30, 0.32, 0.31 give steps 0.02 and 0.01, mean 0.015 < 0.045, so
          // with a median bColS of 0.8 the run is flagged 1.
          runs.add(new double[]{a, b, runLen, pasture ? 1 : 0});
        }
        a = b + 1;
      }
      return runs;
    }

    private void bedRelaxPass(short[] topOut, short[] cntOut, short[] nsOut) {
      int[] hist = new int[256];
      int nOk = 0;
      for (int i = 0; i < n; i++) if (OK[i]) {
        hist[Math.max(0, (MED[i] & 0xff) - (LOWP[i] & 0xff))]++; nOk++;
      }
      // median of the gap between median and low pick
      int thr = 0, cum = 0;
      // Example: nOk 10 with bins 0..7 summing to 5 gives thr 7; with no OK column the loop is
      // skipped and thr stays 0.
      for (; thr < 256 && nOk > 0; thr++) {
        cum += hist[thr];
        if (cum >= nOk / 2.0) break;
      }
      float[][] sums = new float[6][200];
      double[] tot = new double[200];
      float[] mean = new float[200];
      // One block of up to 4096 columns by 200 rows, refilled by bottomChunk as the window moves
      // forward.
      byte[] colBlk = new byte[4096 * 200];
      int blkA = 0, blkB = 0;
      // Ring buffers indexed c % 5 hold flags for exactly the five columns col-2..col+2 that
      // bedRelaxCol reads.
      boolean[][] cFlat = new boolean[5][200], cRed = new boolean[5][200];
      int tot200 = 0;
      // Primes the window with columns 0..2 (fewer when n < 3), so at c = 0 the sums cover
      // c-2..c+2 clipped to the track.
      for (int z = 0; z <= Math.min(2, n - 1); z++) {
        if (z >= blkB) { blkA = blkB; blkB = Math.min(n, blkB + 4096); bottomChunk(blkA, blkB, colBlk); }
        tot200 += Targets.addB(colBlk, (z - blkA) * 200, OK, n, 200, 2, z, +1, sums, tot);
      }
      for (int c = 0; c < n; c++) {
        // With an empty window the means are zero, so no row can be flagged.
        if (tot200 > 0) for (int r = 0; r < 200; r++) mean[r] = (float) (tot[r] / tot200);
        else Arrays.fill(mean, 0);
        boolean[] f = cFlat[c % 5], r0 = cRed[c % 5];
        Arrays.fill(f, false); Arrays.fill(r0, false);
        if (OK[c]) {
          int med = MED[c] & 0xff, hh = PKB[c] & 0xff;
          int pgT = Math.min(med, (LOWP[c] & 0xff) + thr);
          double yF = Math.max(med + 22, med + (hh - med) * 0.15);
          // Example: med 100, hh 200, LOWP 90, thr 7 gives yF max(122, 115) = 122 and pgT 97, yR
          // max(119, 112.45) = 119.
          double yR = Math.max(pgT + 22, pgT + (hh - pgT) * 0.15);
          for (int r = 3; r < 200; r++) {
            if (mean[r] > yR) f[r] = true;
            if (mean[r] > yF && (int) Math.min(255, mean[r]) - med > 50) r0[r] = true;
          }
        }
        // Flags for column c now exist, so column c-2 has all its neighbours up to c.
        if (c >= 2) bedRelaxCol(c - 2, cFlat, cRed, topOut, cntOut, nsOut);
        int cNext = c + 3;
        // The next block must be loaded before addB reads column cNext from it; this works because
        // cNext advances by one per step.
        if (cNext < n && cNext >= blkB) { blkA = blkB; blkB = Math.min(n, blkB + 4096); bottomChunk(blkA, blkB, colBlk); }
        // Column c+3 enters the window with +1 and column c-2 leaves with -1, keeping the window
        // at c-1..c+3 for the next iteration.
        tot200 += Targets.addB(colBlk, (cNext - blkA) * 200, OK, n, 200, 2, cNext, +1, sums, tot);
        tot200 += Targets.addB(null, 0, OK, n, 200, 2, c - 2, -1, sums, tot);
      }
      // The last two columns never get right-hand neighbours from the loop, so they are finished
      // here with what is in the ring.
      for (int c = Math.max(0, n - 2); c < n; c++) bedRelaxCol(c, cFlat, cRed, topOut, cntOut, nsOut);
    }

    private void bedRelaxCol(int col, boolean[][] cFlat, boolean[][] cRed, short[] topOut, short[] cntOut, short[] nsOut) {
      int up = 0, r0 = 0, red = 0;
      // Outputs are zeroed first, so columns rejected by bOk read as 0.
      topOut[col] = 0; cntOut[col] = 0; nsOut[col] = 0;
      if (!bOk[col]) return;
      boolean[] mid = cFlat[col % 5];
      // A neighbour column counts only when it is inside the track and OK.
      boolean[] ua = col >= 2 && OK[col - 2] ? cFlat[(col - 2) % 5] : null;
      boolean[] va = col >= 1 && OK[col - 1] ? cFlat[(col - 1) % 5] : null;
      boolean[] vb = col + 1 < n && OK[col + 1] ? cFlat[(col + 1) % 5] : null;
      boolean[] ub = col + 2 < n && OK[col + 2] ? cFlat[(col + 2) % 5] : null;
      int streak = 0;
      // scan up the column until more than 12 rows in a row are clear in all five neighbouring columns
      for (int r = 3; r < 200; r++) {
        if (mid[r] || (va != null && va[r]) || (vb != null && vb[r]) || (ua != null && ua[r]) || (ub != null && ub[r])) { up = r; r0++; streak = 0; }
        else if (++streak > 12) break;
      }
      boolean[] rd = cRed[col % 5];
      // If nothing was flagged, up is 0 and the red loop does not run, leaving red at 0.
      int hi = Math.min(up, 199);
      for (int r = 3; r <= hi; r++) if (rd[r]) red++;
      topOut[col] = (short) up; cntOut[col] = (short) r0; nsOut[col] = (short) red;
    }

    /**
     * Per-ping bed from the column stacks (top row, filled rows, strong rows; row d is d * 0.01 m
     * above the bottom edge): bColH is the stack height when it clears the beam spread like the
     * weed tests do (1.5 * spread + 0.15), else 0; bColS is how full and strong the stack is (0..1);
     * bCov is the share of ok pings within 1 m of track either side that carry a bed. The relaxed
     * pass only counts flat pings and takes the spread from bBase.
     */
    private void bedMeasure(boolean relaxed, short[] top, short[] cnt, short[] ns) {
      float[] colH = bColH, colS = bColS, cov = bCov, s = bS;
      for (int i = 0; i < n; i++) {
        colH[i] = 0; colS[i] = 0;
        int t = top[i];
        if (!bOk[i] || t < 3 || (relaxed && !bFlat[i])) continue;
        double h = t * 0.01, sp = relaxed ? bBase[i] : spread(i);
        if (h < 1.5 * sp + 0.15) continue;
        colH[i] = (float) h;
        // rows 3..t: e.g. 40 filled of 48 with 20 strong gives (40 + 20) / 96 = 0.625
        colS[i] = (float) Math.min(1.0, (cnt[i] + ns[i]) / (2.0 * (t - 2)));
      }
      int a = 0, b = 0, nOk = 0, nOn = 0;
      for (int i = 0; i < n; i++) {
        while (b < n && s[b] - s[i] <= 1.0) { if (bOk[b]) { nOk++; if (colH[b] > 0) nOn++; } b++; }
        while (s[i] - s[a] > 1.0) { if (bOk[a]) { nOk--; if (colH[a] > 0) nOn--; } a++; }
        cov[i] = bOk[i] && nOk > 0 ? (float) nOn / nOk : 0;
      }
    }

    /** Before the relaxed pass: bBase is the beam spread at each ok ping and bFlat marks gentle
     *  bottom (slope under 0.1), where the lower threshold does not pick up a slope's smear. */
    private void bedBase() {
      bBase = new float[n];
      bFlat = new boolean[n];
      for (int i = 0; i < n; i++) {
        if (!bOk[i]) continue;
        bBase[i] = (float) spread(i);
        bFlat[i] = slopeAl[i] < 0.1;
      }
    }

    void beds() {
      // The local n shadows the field with the same value.
      if (!HQ.LUX || topR0 == null || n < 10) return;
      int n = this.n;
      boolean[] ok = bOk = new boolean[n];
      for (int i = 0; i < n; i++) ok[i] = OK[i] && !Float.isNaN(P.X[i]);
      float[] dFirst = bS = new float[n];
      int a = -1;
      double d = 0;
      // Steps between consecutive ok pings are capped at 1; other pings copy the running total.
      // Example: ok pings at x 0, 0.6, 3 give 0, 0.6, 1.6.
      for (int i = 0; i < n; i++) {
        if (ok[i]) {
          if (a >= 0) d += Math.min(1, HqMath.hypot((double) P.X[i] - P.X[a], (double) P.Y[i] - P.Y[a]));
          a = i;
        }
        dFirst[i] = (float) d;
      }
      float[] colH = this.bColH = new float[n];
      bColS = new float[n];
      bCov = new float[n];
      bedMeasure(false, topR0, cntR0, nsR0);
      List<double[]> runs = bedRuns(0.7, 3.0);
      double weedLen = 0;
      for (double[] r : runs) if (r[3] == 0) weedLen += r[2];
      double total = dFirst[n - 1];
      // Example: 120 of 1000 track units in unflagged runs is 12%, so the lake path runs; 150
      // units qualify regardless of total.
      boolean lake = total > 0 && (weedLen / total >= 0.1 || weedLen >= 150);
      if (lake) {
        bedBase();
        bedRelaxPass(topR0, cntR0, nsR0);
        bedMeasure(true, topR0, cntR0, nsR0);
        runs = bedRuns(0.5, 2.0);
        bBase = null; bFlat = null;
      }
      boolean[] inBed = new boolean[n];
      int nRuns = 0;
      double bedM = 0;
      for (double[] r : runs) {
        // Outside the lake path, flagged runs and runs shorter than 6 are ignored; in the lake
        // path every run from the second pass counts.
        if (!lake && (r[3] != 0 || r[2] < 6)) continue;
        for (int i = (int) r[0]; i <= (int) r[1]; i++) inBed[i] = true;
        nRuns++; bedM += r[2];
      }
      nsR0 = cntR0 = topR0 = null;
      // With no runs, scratch arrays are dropped and the bed grid fields stay unset.
      if (nRuns == 0) { bS = null; bCov = null; bColS = null; bColH = null; bOk = null; return; }
      int nTreeDown = 0;
      // Iterating backwards lets remove(t) work without shifting entries not yet visited.
      for (int t = trees.size() - 1; t >= 0; t--) {
        Tree tr = trees.get(t);
        int c0 = Math.max(0, tr.i0), n0 = 0, nIn = 0;
        for (int i = c0; i <= Math.min(n - 1, tr.i1); i++) {
          n0++;
          if (inBed[i]) nIn++;
        }
        // Example: a tree spanning columns 10..13 with 2 of them in bed has ratio 0.5 and is
        // removed.
        if (n0 != 0 && nIn / (double) n0 >= 0.5) {
          trees.remove(t);
          nTreeDown++;
        }
      }
      int nWeedDown = 0;
      for (int t = weed.size() - 1; t >= 0; t--) {
        int sp = weed.get(t).i;
        // A weed is judged only by its single column i.
        if (sp >= 0 && sp < n && inBed[sp]) {
          weed.remove(t);
          nWeedDown++;
        }
      }
      // one bed sample every 0.4 m of track, height from the 75th percentile of its neighbours
      float[] lvl = new float[13];
      double last = -1e9;
      int nBeds = 0;
      for (int i = 0; i < n; i++) {
        if (!inBed[i] || colH[i] <= 0) continue;
        if (dFirst[i] - last < 0.4) continue;
        // Column i itself always contributes, so k is at least 1; floor(k * 0.75) picks index 9
        // when all 13 neighbours have a height.
        int k = 0;
        for (int s = -6; s <= 6; s++) {
          int j = i + s;
          if (j < 0 || j >= n || !inBed[j]) continue;
          float h = colH[j];
          if (h > 0) lvl[k++] = h;
        }
        Arrays.sort(lvl, 0, k);
        Weed w = new Weed();
        w.x = P.X[i];
        w.y = P.Y[i];
        w.depth = P.D[i];
        w.h = lvl[(int) Math.floor(k * 0.75)];
        w.i = i;
        w.area = 4000;
        w.con = 50;
        w.bed = true;
        weed.add(w);
        last = dFirst[i];
        nBeds++;
      }
      double rx, ry;
      // The grid spans the hq extent, or the largest ok X and Y plus 1; the bounds checks below
      // drop cells with negative coordinates.
      if (hq != null) {
        rx = hq.W * hq.c;
        ry = hq.H * hq.c;
      } else {
        rx = 0;
        ry = 0;
        for (int i = 0; i < n; i++) {
          if (ok[i]) {
            rx = P.X[i] > rx ? P.X[i] : rx;
            ry = P.Y[i] > ry ? P.Y[i] : ry;
          }
        }
        rx += 1;
        ry += 1;
      }
      final double BED_CELL = 0.5;
      int bw = (int) Math.ceil(rx / BED_CELL) + 1, bh = (int) Math.ceil(ry / BED_CELL) + 1;
      float[] hit = new float[bw * bh], htw = new float[bw * bh], wgt = new float[bw * bh];
      // rad is 3 cells, i.e. 1.5 units either side.
      int rad = (int) Math.ceil(2.4);
      // splat every ping onto the bed grid with a gaussian weight
      for (int i = 0; i < n; i++) {
        if (!ok[i]) continue;
        boolean on = inBed[i] && colH[i] > 0;
        double ht = on ? colH[i] : 0;
        double fx = P.X[i], fy = P.Y[i];
        double tx = fx / BED_CELL, ty = fy / BED_CELL;
        int cx = (int) rnd(tx), cy = (int) rnd(ty);
        for (int gy = -rad; gy <= rad; gy++) {
          int y = cy + gy;
          if (y < 0 || y >= bh) continue;
          for (int gx = -rad; gx <= rad; gx++) {
            int x = cx + gx;
            if (x < 0 || x >= bw) continue;
            double dx = (x - tx) * BED_CELL, dy = (y - ty) * BED_CELL;
            // Example: a cell centre 0.5 away gets exp(-0.25 * 1.389) ≈ 0.71; beyond about 1.68
            // the weight falls under 0.02 and is skipped.
            double wt = Math.exp((dx * dx + dy * dy) * -1.3888888888888888);
            if (wt < 0.02) continue;
            int j = y * bw + x;
            wgt[j] += wt;
            // wgt collects every ok ping, hit only bed pings, and htw weight times height, so htw
            // / hit later gives a weighted height.
            hit[j] += (on ? 1 : 0) * wt;
            htw[j] += wt * ht;
          }
        }
      }
      hit = HQ.blur(HQ.pushPull(hit, wgt, bw, bh), bw, bh, 2.0);
      htw = HQ.blur(HQ.pushPull(htw, wgt, bw, bh), bw, bh, 2.0);
      final double BED_FADE = 8, BED_REACH = 14;
      float[] reach = HQ.distField(wgt, bw, bh, BED_CELL, 0.05);
      byte[] alga = new byte[bw * bh], hMap = new byte[bw * bh];
      int nDense = 0;
      for (int i = 0; i < bw * bh; i++) {
        double rc = reach[i];
        // Example: reach 11 gives fade 1 - 3/6 = 0.5.
        double fade = rc <= BED_FADE ? 1 : rc >= BED_REACH ? 0 : 1 - (rc - BED_FADE) / (BED_REACH - BED_FADE);
        double p = Math.max(0.0, Math.min(1.0, hit[i])) * fade;
        if (p < 0.04) continue;
        alga[i] = (byte) rnd(255 * p);
        // Height is stored in 0.02 steps clamped to 1..250; e.g. htw 0.24 over hit 0.8 is 0.3,
        // stored as 15.
        hMap[i] = (byte) Math.max(1.0, Math.min(250.0, rnd(htw[i] / Math.max(0.04, hit[i]) / 0.02)));
        // Dense cells feed the logged area, each counting BED_CELL squared.
        if (p >= 0.5) nDense++;
      }
      bedC = BED_CELL;
      bedW = bw;
      bedH = bh;
      bedHt = hMap;
      bedP = alga;
      bS = null; bCov = null; bColS = null; bColH = null;
      bOk = null;
      SceneBuilder.log(String.format(Locale.ROOT, "praderas de algas: %d tramos, %.0f m de recorrido, %.0f m2 \u00b7 %d arboles y %d matas sueltas pasan a pradera (%d muestras)%s", nRuns, bedM, nDense * BED_CELL * BED_CELL, nTreeDown, nWeedDown, nBeds, lake ? " \u00b7 lago de algas" : ""));
    }

    private static int spH(int k) {
      k *= -1640531527;
      return k ^ (k >>> 15);
    }
  }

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
}
