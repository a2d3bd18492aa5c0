/*
 * Finds rock targets along a sonar track. rocksPre reads each ping's amplitude column near the
 * expected bottom and records the range of the return's leading edge and its peak amplitude. It
 * then builds the along-track distance, a 70th-percentile peak level, and a quadratic bottom fit
 * that gives each ping's bump height. detectRocks caches all of this in a RockPre, marks pings
 * near weed and trees, and lets rockyPass fill struct.rocky and roughStats. rocksOut then groups
 * bump runs into Rock results.
 */
package es.sylalin.visor3d;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Targets {

    public static final class Input {
        public Amp amp;
        public double[] depth;
        public double[] depthCol;
        public double[] depthView;
        public boolean dualChannel;
        public double[] off;
        public double[] res;
    }

    public static final class Struct {
        public final List<Tree> trees = new ArrayList<>();
        public final List<Weed> weed = new ArrayList<>();
        public double bedC;
        public int bedW, bedH;
        public byte[] bedP;
        public byte[] bedHt;
        public List<Weed> bedHold;
        public List<Rocky> rocky;
        public double[] roughStats;
    }

    /**
     * One accepted rock: h is the largest bump in its run and w is the run length, floored at
     * 0.20. str is the crest amplitude divided by 255, dir is the heading between the run's end
     * pings, and i is the index of the peak ping.
     */
    public static final class Rock {
        public double x, y;
        public double depth, h, w, str, dir;
        public int i;
        public boolean fromWeed;
    }

    /**
     * The detector reads only i0 and i1 here, as the ping range that is widened by 15 on each side
     * and excluded from rock starts.
     */
    public static final class Tree {
        public double x, y;
        public double depth, h, crown, dir, w;
        public int i0;
        public int i1;
        public int[] span;
        public double[] prof;
        public int area;
        public double fill, con;
        public boolean forest;
        public boolean fallen;
        public boolean faint;
        public boolean promoted;
    }

    /**
     * The detector reads only i here, as a ping index whose neighbours within 15 pings are
     * excluded from rock starts.
     */
    public static final class Weed {
        public double x, y;
        public double depth, h, len;
        public int i;
        public boolean bed;
        public boolean slopeTip;
        public boolean faint;
        public boolean reseated;
        public int area, hiA;
        public int maxC;
        public int span;
        public double con;
        public double ld = Double.NaN, le = Double.NaN;
    }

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
        struct.roughStats = (double[]) pre.roughStats.clone();
    }

    /**
     * Per-track cache shared by repeated detectRocks calls: done guards rocksPre and rocky0 guards
     * rockyPre. rd and pkA are indexed by ping, while S, bump and baseAt are indexed by position
     * in idx.
     */
    static final class RockPre {
        boolean done;
        List<Rocky> rocky0;
        double[] roughStats;
        double[] S; int m; double pk70;
        float[] rd, bump, pkA, baseAt; int[] idx;
    }
}
