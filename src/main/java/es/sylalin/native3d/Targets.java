package es.sylalin.native3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Structure detection (trees, weed, rocky outcrops) on the echo amplitude plane.
 */
public final class Targets {

    public static final class Input {
        public Amp amp;
        /** Range-bin resolution (m/bin), per ping. */
        public double[] res;
        /** First-bin offset (m), per ping. */
        public double[] off;
        /** Bottom depth (m), per ping. */
        public double[] depth;
        /** View depth (m), per ping; preferred over depth when above 0.3 m. */
        public double[] depthView;
        /** True for dual-channel logs. */
        public boolean dualChannel;
        /** Per-ping depth built by depthForCol. */
        public double[] depthCol;
    }

    public static final class Fish {
        public double x;
        public double y;
        public double depth;
        public double amp;      // signal strength 0-1
        // Heading in radians, atan2(dy, dx) from first to last ping; 0.0 when lastI <= first.
        public double dir;
        public double rise;
        public double run;
        public boolean school;
        public double sag;
        public double thk;
        public int pings;       // how many pings this fish appeared in
        public int first;       // first ping index
        public int lastI;       // last ping index
    }

    public static final class Result {
        public List<Fish> fish;
        public Struct struct;
        public List<Rock> rocks;
        /**
         * Insertion-ordered, so iteration follows the order entries were added.
         */
        public final LinkedHashMap<String, Integer> post = new LinkedHashMap<>();
        public final LinkedHashMap<String, Long> postMs = new LinkedHashMap<>();
        public long msFish, msStruct, msRocks, msPost;
    }

    /** State shared by the rock detector and the post passes of one detect call. */
    static final class RockPre {
        int[] idx;
        int m;
        List<Rocky> rocky0;
        float[] baseAt;
        float[] bump;
        double pk70;
        float[] pkA;
        float[] rd;
        double[] roughStats;
        double[] S;
        boolean done;
    }

    /** A run of echo bands at overlapping depths over consecutive pings. */
    private static final class Chain {
        double amp;
        double d0;
        double d1;
        int first;
        int last;
        int miss;
        int n;
        double sd;
        double sx;
        double sy;
        double thr;
        boolean used;
        double w;
    }

    public static boolean OLD_DETECTORS;

    /**
     * StrictMath gives the same values on every platform.
     */
    private static final double SIN10 = StrictMath.sin(10.0 * Math.PI / 180.0), COS10 = StrictMath.cos(10.0 * Math.PI / 180.0);

    /**
     * Sorts int[] entries by element 1, largest first.
     */
    private static final Comparator<int[]> BY_T_DESC = new Comparator<int[]>(){public int compare(int[]a,int[]b){return Integer.compare(b[1],a[1]);}};

    static double ROCKY_R=0.09;

    private Targets() {}

    /** Builds the detector input from a loaded source. */
    public static Input input(KlfLoader.Src src) {
        Input o = new Input();
        o.amp = src.amp;
        o.res = src.resD;
        o.off = src.offD;
        o.depth = src.depthD;
        o.depthView = src.depthViewD;
        o.dualChannel = src.dualChannel;
        o.depthCol = depthForCol(src.depthViewD, src.depthD, src.echoGps, src.trackDepth);
        return o;
    }

    /** Per ping: the first valid of depthView, depthD and |trackDepth[echoGps]|, else NaN. */
    public static double[] depthForCol(double[] dv, double[] d, int[] eg, double[] td) {
        // The ping count comes from d; dv may be shorter, but eg must cover every ping whenever td
        // is non-empty.
        int n = d.length;
        double[] col = new double[n];
        for (int i = 0; i < n; i++) {
            // depthView and depth are accepted only within [0.5, 500) m; trackDepth has no upper
            // limit.
            double v = (dv != null && i < dv.length
                    && !Double.isNaN(dv[i]) && dv[i] >= 0.5 && dv[i] < 500) ? dv[i] : Double.NaN;
            if (Double.isNaN(v) && !Double.isNaN(d[i]) && d[i] >= 0.5 && d[i] < 500) v = d[i];
            if (Double.isNaN(v) && td != null && td.length > 0 && eg != null
                    && eg[i] >= 0 && eg[i] < td.length && Math.abs(td[eg[i]]) >= 0.5) v = Math.abs(td[eg[i]]);
            col[i] = v;
        }
        return col;
    }

    /**
     * Runs fish, structure and rock detection in that order, since rocks need r.struct and the
     * post passes need the rock state in pre; timings are whole milliseconds.
     */
    public static Result detect(Input in, Pings pings, HQ.Result heightAnalysis, boolean hasStruct) {
        Result r = new Result();
        
        long t = System.nanoTime();
        
        r.fish = OLD_DETECTORS ? detectFishOld(in, pings) : detectFish(in, pings);
        
        // Heading of each fish from its first to its last ping.
        for (Fish f : r.fish)
            f.dir = (f.lastI > f.first)
                    ? StrictMath.atan2((double) pings.Y[f.lastI] - pings.Y[f.first], (double) pings.X[f.lastI] - pings.X[f.first])
                    : 0;
        
        r.msFish = (System.nanoTime() - t) / 1_000_000;
        
        t = System.nanoTime();
        
        if (OLD_DETECTORS) r.struct = in.dualChannel ? detectStructuresOld(in, pings, heightAnalysis) : appDetectStructures(in, pings, hasStruct);
        else
            r.struct = detectStructures(in, pings, heightAnalysis);
        
        r.msStruct=(System.nanoTime()-t)/1000000;
        
        t=System.nanoTime();
        
        RockPre pre = new RockPre();
        r.rocks = OLD_DETECTORS ? detectRocksOld(in, pings, r.struct) : detectRocks(in, pings, r.struct, pre);
        r.msRocks = (System.nanoTime()-t)/1000000;
        
        if (HQ.LUX && !OLD_DETECTORS) {
            long t3 = System.nanoTime();
            TargetsLux.post(in, pings, heightAnalysis, r, pre);
            r.msPost = (System.nanoTime() - t3) / 1_000_000;
        }
        // Adds to msPost, which the preceding pass set under the same conditions.
        if (HQ.LUX && !OLD_DETECTORS && TargetsExtra.ENABLED) {
            t = System.nanoTime();
            TargetsExtra.post(in, pings, heightAnalysis, r);
            r.msPost += (System.nanoTime() - t) / 1_000_000;
        }
        return r;
    }

    /** Range resolution (m/bin) of ping i; 0.01 when missing. */
    private static double res(Input in, int i) {
        // A zero or NaN resolution falls back to 0.01 so bin indices never divide by zero.
        double v = in.res[i];
        if (v != 0.0 && !Double.isNaN(v)) {
            return v;
        }
        return 0.01;
    }

    /** First-bin offset (m) of ping i; 0 when missing. */
    private static double off(Input in, int i) {
        double v = in.off[i];
        if (v != 0.0 && !Double.isNaN(v)) {
            return v;
        }
        return 0.0;
    }

    private static double rnd(double v) {
        return HqMath.round(v);
    }

    private static int ir(double v) {
        return (int) HqMath.round(v);
    }

    private static boolean finite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    // ════════════════════════════════════════════════════════════════════
    // FISH DETECTION (older detector, used when OLD_DETECTORS is set)
    // ════════════════════════════════════════════════════════════════════

    /** Finds bright echo bands above the bottom in each ping, chains them across pings and
     * hands each finished chain to closeFish. */
    public static List<Fish> detectFishOld(Input in, Pings pings) {
        Amp amp = in.amp;
        Amp.Reader ampR = amp.reader();
        int n = amp.n;
        int[] Eall = new int[n];
        
        List<Fish> fish = new ArrayList<>();// detectFish output list
        List<Chain> prev = new ArrayList<>();// active chains
        int[] hist = new int[256];// per-ping water histogram
        List<double[]> envs = new ArrayList<>();// echo bands found in the current ping
        
        // ── Per-ping: find fish-shaped echoes above the bottom ──
        for (int t = 0; t < n; t++) {
            byte[] row = ampR.get(t);
            // A missing or NaN depth fails the d > 0.8 check below, so the ping adds no bands.
            double d = (in.depthView != null && in.depthView[t] > 0.3) ? in.depthView[t] : in.depth[t];
            envs.clear();
            // Pings without data, in shallow water or without a position add no bands but still age the chains
            if (row != null && d > 0.8 && !Float.isNaN(pings.X[t])) {
                double res = res(in, t), off = off(in, t);
                // Skips the top 20% of the depth (at least 0.8 m) and the last 0.3 m above the
                // bottom; e.g. d = 10, res = 0.02, off = 0 gives fStart 100, fStop 485, wIdx 497.
                int fStart = (int) Math.max(0, rnd((Math.max(0.8, d * 0.2) - off) / res));
                int fStop = (int) Math.min(row.length - 1, rnd((d - 0.3 - off) / res));
                int wIdx = (int) Math.min(row.length - 1, rnd((d - 0.05 - off) / res));
                if (fStop > fStart + 5) {
                    // Median byte of the water column above the bottom, sampled every 2nd bin.
                    Arrays.fill(hist, 0);
                    int hn = 0;
                    for (int s = fStart; s <= fStop; s += 2) {
                        hist[row[s] & 0xFF]++;
                        hn++;
                    }
                    int med = 0, acc = 0;// water median byte
                    for (int v = 0; v < 256; v++) {
                        acc += hist[v];
                        // The median is the lowest byte whose cumulative count reaches half of the
                        // samples.
                        if (acc >= hn / 2.0) {
                            med = v;
                            break;
                        }
                    }
                    // ── Adaptive thresholds: median + 80 (at least 120) for bands, median + 40 (at least 70) for bursts ──
                    double thr = Math.max(med + 80, 120);
                    double trueThr = Math.max(med + 40, 70);
                    // Count separate bursts above the lower threshold; closeFish checks their median over a chain.
                    int nBurst = 0;
                    boolean bprev = false;
                    for (int s = fStart; s <= fStop; s++) {
                        boolean bu = (row[s] & 0xFF) > trueThr;
                        if (bu && !bprev) nBurst++;
                        bprev = bu;
                    }
                    // Pings without data keep a burst count of 0.
                    Eall[t] = nBurst & 0xFFFF;
                    int s = fStart;
                    while (s <= fStop) {
                        if ((row[s] & 0xFF) <= thr) {
                            s++;
                            continue;
                        }
                        // Start of bright echo group
                        int e2 = s, mx = (row[s] & 0xFF);
                        // A band starts above thr but continues while bins stay above 80% of it,
                        // so weaker edges join the band.
                        while (e2 + 1 <= fStop && (row[e2 + 1] & 0xFF) > thr * 0.8) {
                            e2++;
                            if ((row[e2] & 0xFF) > mx) mx = (row[e2] & 0xFF);
                        }
                        double dMin = s * res + off, dMax = e2 * res + off;
                        
                        // Keep bands 2 cm to 0.7 m thick with fewer than 25% loud bins between them and the bottom.
                        int tot = 0, big = 0;
                        for (int s2 = e2 + 1; s2 <= wIdx; s2++) {
                            tot++;
                            if ((row[s2] & 0xFF) > thr * 0.8) big++;
                        }
                        // Band layout: {top depth, bottom depth, peak byte, threshold}.
                        if (dMax - dMin >= 0.02 && dMax - dMin < 0.7 && (tot == 0 || (double) big / tot < 0.25)) envs.add(new double[]{dMin, dMax, mx, thr});
                        s = e2 + 1;
                    }
                }
            }
            
            // ── Match echoes to chains ──
            List<Chain> newFish = new ArrayList<Chain>();
            // Assign each fish candidate to a chain:
            for (double[] e : envs) {
                // Try to match to existing chain at same depth range
                Chain best = null;
                // The first unused chain overlapping within 0.1 m wins, not the closest, and each
                // chain takes at most one band per ping.
                for (Chain cd : prev) {
                    if (cd.used) continue;
                    if (e[0] <= cd.d1 + 0.1 && e[1] >= cd.d0 - 0.1) {
                        best = cd;
                        break;
                    }
                }
                // The peak byte is the weight, so position and depth are amplitude-weighted means.
                double wsz = e[2];
                double cdep = (e[0] + e[1]) / 2;
                if (best != null) {
                    // Extend existing chain
                    best.used = true;
                    best.n++;
                    best.last = t;
                    best.d0 = Math.min(best.d0, e[0]);
                    best.d1 = Math.max(best.d1, e[1]);
                    best.sx += pings.X[t] * wsz;
                    best.sy += pings.Y[t] * wsz;
                    best.sd += cdep * wsz;
                    best.w += wsz;
                    best.amp = Math.max(best.amp, e[2] / 255.0);
                    newFish.add(best);
                } else {
                    // Start new chain
                    Chain ne = new Chain();
                    ne.d0 = e[0];
                    ne.d1 = e[1];
                    ne.sx = pings.X[t] * wsz;
                    ne.sy = pings.Y[t] * wsz;
                    ne.sd = cdep * wsz;
                    ne.w = wsz;
                    ne.amp = e[2] / 255.0;
                    ne.n = 1;
                    ne.first = t;
                    ne.last = t;
                    // The chain keeps the threshold of its first band for all later gates.
                    ne.thr = e[3];
                    newFish.add(ne);
                }
            }
            
            // Close chains not seen for >2 pings
            for (Chain ch : prev)
                if (!ch.used) {
                    ch.miss++;
                    if (ch.miss > 2) {
                        // Chain ended — record fish if significant
                        closeFish(ch, in, pings, Eall, fish);
                    } else {
                        newFish.add(ch);
                    }
                }
            
            // Mark all new-fish chains as unused for next ping
            for (Chain ch : newFish) {
                // Only chains matched on this ping clear their miss count; carried-over chains
                // keep counting.
                if (ch.used) ch.miss = 0; // active this ping
                ch.used = false;  // reset for next ping matching
            }
            // chains still open carry over to the next ping
            prev = newFish;
        }
        
        // Close remaining chains
        for (Chain ch : prev)
            closeFish(ch, in, pings, Eall, fish);
        
        return fish;
    }

    /**
     * Turns a closed chain into a Fish when it passes the span, size, clear-water,
     * contrast, clutter, burst and flood-fill gates.
     */
    private static void closeFish(Chain ch, Input in, Pings pings, int[] E, List<Fish> fish) {
        Amp amp = in.amp;
        Amp.Reader ampR = amp.reader();
        int n = amp.n;
        
        // Only X is checked for finiteness; a non-finite Y still yields a non-finite span.
        double span = (finite(pings.X[ch.first]) && finite(pings.X[ch.last]))
                ? HqMath.hypot((double) pings.X[ch.last] - pings.X[ch.first],
                (double) pings.Y[ch.last] - pings.Y[ch.first])
                : Double.NaN;
        // Chains longer than 40 pings only count when they stay within 3 m and 600 pings
        if (ch.n > 40 && !(finite(span) && span <= 3 && ch.n <= 600)) return;
        
        // At least 5 pings are needed, and 5 or 6 pings also need a peak of at least 0.7 (about
        // 179).
        if (ch.n < 5 || (ch.n < 7 && ch.amp < 0.7)) return;
        // Reject tall echo bands
        if (ch.d1 - ch.d0 > 0.7) return;
        
        double posX = ch.sx / ch.w;// echo-weighted mean position
        double posY = ch.sy / ch.w;
        // Guards against non-finite ping positions in the weighted sums.
        if (!finite(posX) || !finite(posY)) return;
        
        double depth = ch.sd / ch.w;// echo-weighted mean depth
        
        // Clear water below: the shallowest bottom near the chain must lie at least 0.3 m below it
        int j0 = Math.max(0, ch.first - 5), j1 = Math.min(n - 1, ch.last + 5);
        double fMin = Double.POSITIVE_INFINITY;
        for (int j = j0; j <= j1; j++) {
            if (in.depth[j] > 0.3) fMin = Math.min(fMin, in.depth[j]);
            if (in.depthView != null && in.depthView[j] > 0.3) fMin = Math.min(fMin, in.depthView[j]);
        }
        // When no nearby ping reports a depth above 0.3 m, fMin stays infinite and this gate
        // passes.
        if (!(fMin - ch.d1 >= 0.3)) return;
        
        // Contrast: the chain must be at least 70 above the median byte around its depth on nearby pings
        int hit = 0;
        int[] hN = new int[256];
        for (int s = Math.max(0, ch.first - 30); s <= Math.min(n - 1, ch.last + 30); s += 2) {
            byte[] r = ampR.get(s);
            if (r == null) continue;
            double rs = res(in, s), ofs = off(in, s);
            int a = (int) Math.max(0, rnd((depth - 0.5 - ofs) / rs)), e2 = (int) Math.min(r.length - 1, rnd((depth + 0.5 - ofs) / rs));
            for (int k = a; k <= e2; k += 3) {
                hN[r[k] & 0xFF]++;
                hit++;
            }
        }
        int hcum = 0, hmed = 0;
        for (int v = 0; v < 256; v++) {
            // With no samples hmed stays 0, so the contrast gate only needs a peak of 70.
            if (hit == 0) break;
            hcum += hN[v];
            if (hcum >= hit / 2.0) {
                hmed = v;
                break;
            }
        }
        // ch.amp is the peak byte divided by 255.
        if (ch.amp * 255 < hmed+70) return;
        
        // Loud bins within 0.5 m of the fish depth must mostly lie inside the chain's own band and span
        int nearT0=Math.max(0, ch.first - 20), nearT1 =Math.min(n - 1, ch.last + 20);
        int in1 = 0, out1 = 0;
        for (int s = nearT0; s <= nearT1; s++) {
            byte[] r = ampR.get(s);
            if (r == null) continue;
            double rs = res(in, s), ofs = off(in, s);
            int c0 = (int) Math.max(0, rnd((depth - 0.5 - ofs) / rs)), c1 = (int) Math.min(r.length - 1, rnd((depth + 0.5 - ofs) / rs));
            boolean iniB = s >= ch.first && s <= ch.last;
            for (int c = c0; c <= c1; c++) {
                if ((r[c] & 0xFF) <= ch.thr) continue;
                double hf = c * rs + ofs;
                if (iniB && hf >= ch.d0 - 0.03 && hf <= ch.d1 + 0.03) in1++;
                else out1++;
            }
        }
        // E.g. 50 loud bins inside the band allow at most 60 outside it.
        if (out1 > in1 * 1.2) return;
        // Reject when more than 40% of the chain's pings are loud elsewhere in the water column
        int ncBot = 0;
        for (int s = ch.first; s <= ch.last; s++) {
            byte[] r = ampR.get(s);
            if (r == null) continue;
            double rs = res(in, s), ofs = off(in, s);
            // Scans from 0.5 m down to 0.2 m above fMin, skipping the chain's band ±0.1 m; a ping
            // counts as cluttered when more than 2% of those bins are loud.
            int c0 = (int) Math.max(0, rnd((0.5 - ofs) / rs)), c1 = (int) Math.min(r.length - 1, rnd((fMin - 0.2 - ofs) / rs));
            int ntot = 0, nbig = 0;
            for (int k = c0; k <= c1; k++) {
                double hf = k * rs + ofs;
                if (hf >= ch.d0 - 0.1 && hf <= ch.d1 + 0.1) continue;
                ntot++;
                if ((r[k] & 0xFF) > ch.thr) nbig++;
            }
            if (ntot == 0) continue;
            if ((double) nbig / ntot > 0.02) ncBot++;
        }
        // E.g. a 10-ping span is rejected when more than 4 of its pings are cluttered.
        if (ncBot > (ch.last - ch.first + 1) * 0.4) return;
        // Reject when the median burst count over the chain's pings exceeds 5
        int[] runs = Arrays.copyOfRange(E, ch.first, ch.last + 1);
        Arrays.sort(runs);
        if (runs[runs.length >> 1] > 5) return;
        // Flood-fill the loud region from the chain; reject it when it reaches near the bottom or grows too large
        int gridT0=Math.max(0, ch.first - 60), gridT1 =Math.min(n - 1, ch.last + 60);
        // Every ping in the flood grid is mapped to bins with the first chain ping's resolution
        // and offset, so the grid assumes unchanged range geometry across those pings.
        double rs0 = res(in, ch.first), o0 = off(in, ch.first);
        int c0 = (int) Math.max(0, rnd((depth - 1.2 - o0) / rs0)), bottomBin = ir((fMin + 0.05 - o0) / rs0);
        // The grid has at least one row; cell (ping, bin) sits at (ping - gridT0) * gridH + (bin -
        // c0).
        int gridW = gridT1 - gridT0 + 1, gridH = Math.max(1, bottomBin - c0 + 1);
        byte[] vis = new byte[gridW * gridH];
        double floodThr = ch.thr * 0.7;
        // Holds (column, row) pairs and doubles its size whenever a pair would not fit.
        int[] stk = new int[256];
        int sN = 0;
        for (int f = ch.first; f <= ch.last; f++) {
            int cs = ir((depth - o0) / rs0) - c0;
            if (cs < 0 || cs >= gridH || !loud(amp,f,cs + c0,floodThr)) continue;
            vis[(f - gridT0) * gridH + cs] = 1;
            if (sN + 2 > stk.length) stk = Arrays.copyOf(stk, stk.length * 2);
            stk[sN++] = f-gridT0;
            stk[sN++] = cs;
        }
        boolean single = true; int vn = 0;
        // The fill stops after 4000 visited cells; cells still on the stack are dropped, so vn
        // never exceeds 4000.
        while (sN > 0 && vn < 4000) {
            int cb = stk[--sN];
            int ab = stk[--sN];
            vn++;
            // A cell within 8 bins of bottomBin counts as touching the bottom.
            if (cb + c0 >= bottomBin - 8) single = false;
            for (int nb = 0; nb < 4; nb++) {
                // Neighbour 0 is the next ping, 1 the previous ping, 2 one bin deeper and 3 one
                // bin shallower.
                int nc = (nb == 0) ? ab + 1 : (nb == 1) ? ab - 1 : ab, nb2 = (nb == 2) ? cb + 1 : (nb == 3) ? cb - 1 : cb;
                if (nc < 0 || nc >= gridW || nb2 < 0 || nb2 >= gridH || vis[nc * gridH + nb2] != 0 || !loud(amp,nc + gridT0,nb2 + c0,floodThr)) continue;
                vis[nc * gridH + nb2] = 1;
                if (sN + 2 > stk.length) stk = Arrays.copyOf(stk, stk.length * 2);
                stk[sN++] = nc;
                stk[sN++] = nb2;
            }
        }
        // a region touching the bottom is never a fish
        if (!single || vn > in1*3+60) return;
        
        Fish f = new Fish();
        f.x = posX;
        f.y = posY;
        f.depth = ch.sd / ch.w;
        f.amp = ch.amp;
        f.pings = ch.n;
        f.first = ch.first;
        f.lastI = ch.last;
        fish.add(f);
    }

    /**
     * Bins outside the ping's length count as quiet, so the fill cannot leave a ping's data.
     */
    private static boolean loud(Amp amp,int t,int b,double thr){return b >= 0 && b < amp.len(t) && ( amp.get(t,b)&0xFF)>thr;}

    // ======== STRUCTURE TYPES ========
    public static final class Tree {
        public int i0, i1; public double crown, depth, h; public int area;
        public double con, w, fill;
        public double x, y, dir;
        public boolean faint, forest, fallen, promoted;
        public double[] prof;
        public int[] span;
    }

    public static final class Weed {
        public int i, area; public double depth, h, con, len; public int maxC, span; public double x, y;
        public double ld = Double.NaN, le = Double.NaN;
        public int hiA;
        public boolean slopeTip, reseated, faint;
    }

    /** Detected structures of one run. */
    public static final class Struct {
        public final List<Tree> trees = new ArrayList<>();
        public final List<Weed> weed = new ArrayList<>();
        public List<Rocky> rocky;
        public double[] roughStats;
    }

    /**
     * Runs detectApp on the plane; long runs are downsampled by a step of 2 when requested,
     * and the ping indices of the results are scaled back to the full run.
     */
    public static Struct appDetectStructures(Input in, Pings p, boolean downsample){
        int n=Math.min(in.amp.n, p.n!=0?p.n:in.amp.n);
        int step = (downsample && n>80000) ? 2 : 1;

        if(step==1){
            return detectApp(in.amp, in.res, in.off, p.X, p.Y, n, in.depthCol, 1);
        }

        // Rounds up: n=80001 gives dm=40001, whose last sample is ping 80000.
        int dm=(n+step-1)/step;
        Amp ampD=in.amp.stride(step,dm);
        double[] resD=new double[dm], offD=new double[dm], colD=new double[dm];
        float[] txD=new float[dm], tyD=new float[dm];
        // Takes every step-th ping without averaging.
        for(int i=0;i<dm;i++){ int o=i*step; resD[i]=in.res[o]; offD[i]=in.off[o]; txD[i]=p.X[o]; tyD[i]=p.Y[o]; colD[i]=in.depthCol[o]; }
        Struct s=detectApp(ampD,resD,offD,txD,tyD,dm,colD,step);
        for(Tree t:s.trees){ t.i0*=step; t.i1*=step; }
        for(Weed w:s.weed) w.i*=step;
        return s;
    }

    // ======== PROFILE HELPERS ========

    private static float median(float[] a, int n) { if (n == 0) return 0; Arrays.sort(a, 0, n); return a[n >> 1]; }

    private static float[] smoothMed(float[] x, int D, double q) {
        int n = x.length, B = 50, nb = (n + B - 1) / B;
        float[] bl = new float[nb];
        // The second pass copies up to 2u+1 block values, never more than nb.
        float[] buf = new float[Math.max(B, nb)];
        for (int b = 0; b < nb; b++) {
            int lo = b * B, hi = Math.min(n, lo + B), k = hi - lo;
            // quant sorts in place, so blocks are copied into the scratch buffer first.
            System.arraycopy(x, lo, buf, 0, k);
            bl[b] = quant(buf, k, q);
        }
        int u = (int) Math.max(1, rnd((D / (double) B) / 2));
        float[] sm = new float[nb];
        for (int b = 0; b < nb; b++) {
            int lo = Math.max(0, b - u), hi = Math.min(nb, b + u + 1), k = hi - lo;
            System.arraycopy(bl, lo, buf, 0, k);
            sm[b] = quant(buf, k, q);
        }
        float[] out = new float[n];
        for (int i = 0; i < n; i++) out[i] = sm[Math.min(nb - 1, i / B)];
        return out;
    }

    // Quantile q of the first k values; a negative q means the median.
    private static float quant(float[] a, int k, double q) {
        if (q < 0) return median(a, k);
        if (k == 0) return 0;
        Arrays.sort(a, 0, k);
        // q runs from 0 to 1; for k=50 and q=0.9 this picks index 44 of the sorted values.
        return a[(int) Math.floor((k - 1) * q)];
    }

    private static float[] medFilt(float[] x, int w) {
        int n = x.length, r = w >> 1;
        float[] out = new float[n];
        float[] buf = new float[w];
        for (int i = 0; i < n; i++) {
            int k = 0;
            // The window holds 2r+1 samples and buf holds w, so w must be odd; indices past the
            // ends repeat the edge samples.
            for (int j = i - r; j <= i + r; j++) buf[k++] = x[Math.max(0, Math.min(n - 1, j))];
            out[i] = median(buf, k);
        }
        return out;
    }

    // ======== PEAK FINDING ========

    private static final class Peak {
        int i, l, r;
    }

    private static List<Peak> findPeaks(float[] x, double minProm, double minDist, int sep) {
        int n = x.length;
        List<Peak> peaks = new ArrayList<>();
        for (int i = 1; i < n - 1; i++) {
            float v = x[i];
            // A flat top is reported only at its first sample: it must beat the left neighbour and
            // at least equal the right one.
            if (!(v >= minProm && v > x[i - 1] && v >= x[i + 1])) continue;
            int l = i;
            float lv = v;
            while (l > 0 && x[l - 1] <= x[i]) {
                l--;
                if (x[l] < lv) lv = x[l];
            }
            int r = i;
            float rv = v;
            while (r < n - 1 && x[r + 1] <= x[i]) {
                r++;
                if (x[r] < rv) rv = x[r];
            }
            // Prominence is the peak height minus the higher of the two minima reached while
            // walking out on each side until a sample exceeds the peak.
            double prom = (double) v - Math.max(lv, rv);
            if (prom < minDist) continue;
            Peak p = new Peak();
            p.i = i;
            p.l = l;
            p.r = r;
            peaks.add(p);
        }
        // Highest first, so that each peak suppresses its lower neighbours within sep
        peaks.sort((a, b) -> { double d = (double) x[b.i] - x[a.i]; return d < 0 ? -1 : (d > 0 ? 1 : 0); });
        List<Peak> kept = new ArrayList<>();
        boolean[] taken = new boolean[n];
        for (Peak p : peaks) {
            if (taken[p.i]) continue;
            kept.add(p);
            // Marks sep samples on each side inclusively, so any lower peak within sep of a kept
            // one is dropped.
            for (int ii = Math.max(0, p.i - sep); ii <= Math.min(n - 1, p.i + sep); ii++) taken[ii] = true;
        }
        kept.sort((a, b) -> Integer.compare(a.i, b.i));
        return kept;
    }
}
