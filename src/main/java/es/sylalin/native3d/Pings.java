/*
 * Turns per-echo sonar samples into positions, cleaned depths and per-echo seabed signals. extract
 * first spreads echoes between track fixes, smooths the track, drops stuck and spiky depths and
 * smooths the rest. It then derives a local slope and scans each echo's amplitude trace for the
 * bottom peak, the tail after it, water-column clutter and bright runs above the bottom. Those raw
 * values are normalised by depth, blended into hardness and roughness, and smoothed, and a depth
 * residual is added. Most helpers index the finite samples, sum capped along-track steps, and
 * slide two pointers over that distance.
 */
package es.sylalin.native3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All serial per-echo / per-track preprocessing for the seabed mesh (track interpolation,
 * along-track smoothing, QC drops, depth smoothing) plus the embarrassingly-parallel per-echo
 * signals (hardness/roughness/object) and the depth-aligned residual.
 */
public final class Pings {
    /**
     * n is the echo count; dropped is the total removed by dropStuck plus dropSpikes.
     */
    public int n, dropped;
    /**
     * All arrays are indexed by echo; X/Y are metres from the origin and NaN without a fix, D is
     * NaN for dropped depths, and objH/objS stay 0 where no object was kept.
     */
    public float[] X, Y, D, hard, rough, objH, objS, resid;

    /**
     * Instances are built only by extract.
     */
    private Pings() {}

    /** Inputs for {@link #extract}. */
    public static final class Src {
        /**
         * Consecutive echoes with the same value form one group; a negative or out-of-range index
         * leaves the group's position NaN.
         */
        public int[] echoGps;
        public double originLat, originLon, mPerDegLat, mPerDegLon;
        public double[] trackLat, trackLon;
        /**
         * off and res give each trace's first-sample depth and metres per sample; a zero or NaN
         * value falls back to 0 and 0.01, and depthView may be null.
         */
        public double[] off, res, depthView, depth;
        public Amp amp;
    }

    /**
     * The steps run in order, because each one reads what the previous one masked: positions, then
     * depths, then slope, then traces.
     */
    public static Pings extract(Src s) {
        final int n = s.amp.n;
        // position interpolation: echoes sharing a fix are spread towards the neighbouring fixes
        float[] x = HqMath.nanArray(n), y = HqMath.nanArray(n), depths = HqMath.nanArray(n);
        {
            for (int i = 0; i < n; ) {
                int g = s.echoGps[i], j = i;
                while (j + 1 < n && s.echoGps[j + 1] == g) j++;
                if (g >= 0 && g < s.trackLat.length) {
                    // Neighbour indices are clamped, so the first and last fix use themselves and
                    // get a zero offset on that side.
                    int g0 = Math.max(0, g - 1), g1 = Math.min(s.trackLat.length - 1, g + 1);
                    double cx = (s.trackLon[g] - s.originLon) * s.mPerDegLon, cy = (s.trackLat[g] - s.originLat) * s.mPerDegLat;
                    double ax = (s.trackLon[g0] - s.originLon) * s.mPerDegLon - cx, ay = (s.trackLat[g0] - s.originLat) * s.mPerDegLat - cy;
                    double bx = (s.trackLon[g1] - s.originLon) * s.mPerDegLon - cx, by = (s.trackLat[g1] - s.originLat) * s.mPerDegLat - cy;
                    // A neighbour more than 8 m away is ignored, leaving that half of the group at
                    // the fix itself.
                    if (HqMath.hypot(ax, ay) > 8) { ax = 0; ay = 0; }
                    if (HqMath.hypot(bx, by) > 8) { bx = 0; by = 0; }
                    int m = j - i + 1;
                    for (int k = 0; k < m; k++) {
                        // u runs evenly from -0.5 to 0.5; for m = 4 it is -0.375, -0.125, 0.125,
                        // 0.375, so echoes move up to halfway towards the previous or next fix.
                        double u = (k + 0.5) / m - 0.5;
                        if (u < 0) { x[i + k] = (float) (cx - ax * u); y[i + k] = (float) (cy - ay * u); }
                        else { x[i + k] = (float) (cx + bx * u); y[i + k] = (float) (cy + by * u); }
                    }
                }
                i = j + 1;
            }
        }
        // Smoothed before the depth checks, because dropSpikes and the smoothing windows measure
        // distance from these positions.
        smoothTrack(x, y, 1.0);
        for (int i = 0; i < n; i++) {
            double dep = s.depth[i];
            // Depths outside (0.3, 500) or without a position stay NaN and drop out of every later
            // step.
            if (dep > 0.3 && dep < 500 && !Float.isNaN(x[i])) depths[i] = (float) dep;
        }
        // dropStuck runs first so frozen runs are already NaN when the spike medians are taken.
        int dropped = dropStuck(depths) + dropSpikes(depths, x, y);
        float[] dSm = depths.clone();
        alongAvg(dSm, x, y, 0.8);
        for (int i = 0; i < n; i++) if (!Float.isNaN(depths[i])) depths[i] = dSm[i];

        // local bottom slope (metres of depth change per metre along-track)
        float[] slope = new float[n];
        {
            int[] idx = new int[n]; int m = 0;
            for (int i = 0; i < n; i++) if (!Float.isNaN(depths[i]) && !Float.isNaN(x[i])) idx[m++] = i;
            double[] cum = new double[m];
            // Each step is capped at 2 m so a gap in the track cannot stretch a window.
            for (int i = 1; i < m; i++) cum[i] = cum[i - 1] + Math.min(2.0, HqMath.hypot((double) x[idx[i]] - x[idx[i - 1]], (double) y[idx[i]] - y[idx[i - 1]]));
            int lo = 0, hi = 0;
            for (int i = 0; i < m; i++) {
                while (cum[i] - cum[lo] > 1.5) lo++;
                while (hi + 1 < m && cum[hi + 1] - cum[i] <= 1.5) hi++;
                // Slope uses the ends of a ±1.5 m window, with at least 0.5 m as divisor; depths
                // 3.0 and 3.6 over 3 m give 0.2.
                slope[idx[i]] = (float) (Math.abs((double) depths[idx[hi]] - depths[idx[lo]]) / Math.max(0.5, cum[hi] - cum[lo]));
            }
        }

        final float[] d = depths;
        final float[] slp = slope;
        // peak, ratio and tail stay NaN when an echo yields no usable bottom.
        final float[] peak = HqMath.nanArray(n), ratio = HqMath.nanArray(n), tail = HqMath.nanArray(n), objH = new float[n], objS = new float[n];
        final double[] dView = s.depthView;

        // Each echo writes only its own index, so the ranges are independent; each range gets its
        // own reader and histogram.
        Textures.par(n, new Textures.Rows() { public void run(int lo, int hi) {
            Amp.Reader r = s.amp.reader();
            int[] hist = new int[256];
            for (int i = lo; i < hi; i++) {
                if (Float.isNaN(d[i])) continue;
                byte[] sm = r.get(i);
                double res = s.res[i] != 0 && !Double.isNaN(s.res[i]) ? s.res[i] : 0.01;
                double off = s.off[i] != 0 && !Double.isNaN(s.off[i]) ? s.off[i] : 0.0;
                int bn = sm.length;
                // Anchor the adaptive window to the rendered depth when one is given, else the depth.
                double anchor = dView != null && dView[i] > 0.3 ? dView[i] : d[i];
                // Sample index of the anchor depth: anchor 2.0 m, off 0.1, res 0.01 give 190, and
                // hs = 25 gives a window of 165..215.
                int centre = HqMath.iround((anchor - off) / res);
                int hs = Math.max(3, HqMath.iround(0.25 / res));
                // p stays -1 if the window is empty or all zero.
                int p=-1, pv=0, b0=Math.max(0,centre-hs), b1=Math.min(bn-1,centre+hs);
                for(int k=b0;k<=b1;k++){int v=sm[k]&255;if(v>pv){pv=v;p=k;}}
                // Also scan past the window, up to 0.7 m deeper, and adopt that maximum only if it
                // beats the on-trace peak by more than 30 %.
                double upperM=0.70; int u1=Math.min(bn-1,centre+HqMath.iround(upperM/res)), bpv=0,bp=-1;
                for(int k=b1+1;k<=u1;k++){if(k<0)continue;int v=sm[k]&255;if(v>bpv){bpv=v;bp=k;}}
                // With pv 100, a deeper maximum must exceed 130 to replace the peak.
                if(bp>=0 && bpv>pv*1.3){pv=bpv;p=bp;}
                // Peaks below 20 are ignored, so the echo keeps NaN signals.
                if(p>=0&&pv>=20){
                    // bimodal bottom guard: skip the echo if a much brighter return lies 0.7..3 m
                    // beyond the depth, or if the peak does not stand out from the median level of
                    // the water column above the bottom.
                    if (HQ.LUX) {
                        int mid=0, lo18=Math.min(bn-1,centre+HqMath.iround(3.0/res));
                        for(int k=u1+1;k<=lo18;k++){if(k<0)continue;int v=sm[k]&255;if(v>mid)mid=v;}
                        // continue leaves peak NaN, so the echo gets no hardness or roughness.
                        if (mid > pv * 1.5 && mid >= 60) continue;
                        int c0 = Math.max(0, HqMath.iround((0.5 - off) / res));
                        // The water column is sampled from 0.5 m depth down to 0.3 m above the
                        // anchor, every third sample.
                        int c1 = Math.min(bn - 1, HqMath.iround((anchor - 0.30 - off) / res));
                        if (c1 - c0 > 20) {
                            Arrays.fill(hist, 0);
                            int total = 0;
                            for (int k = c0; k <= c1; k += 3) { hist[sm[k] & 255]++; total++; }
                            int half = total >> 1, acc = 0, lvl = 0;
                            // lvl ends at the first level whose cumulative count passes half the
                            // samples, i.e. the median amplitude.
                            for (; lvl < 256; lvl++) { acc += hist[lvl]; if (acc > half) break; }
                            if (pv < Math.max(8, lvl) * 1.6) continue; // no layered water column above
                        }
                    }
                    // Walks to shallower samples while they exceed half the peak, at most hs
                    // steps, to find the leading edge lo0.
                    int lo0=p;while(lo0>0&&(sm[lo0-1]&255)>pv*0.5&&(p-lo0)<hs)lo0--;
                    int w=Math.max(2,HqMath.iround(0.08/res));
                    // The peak is the mean of w samples from lo0; at res 0.01 that is 8 samples,
                    // 0.08 m.
                    int hi0=Math.min(bn,lo0+w);double s=0;int m=0;for(int k=lo0;k<hi0;k++){s+=sm[k]&255;m++;}
                    float pk=m>0?(float)(s/m):Float.NaN;
                    peak[i]=pk;
                    int tw=Math.max(3,HqMath.iround(0.35/res));double s2=0;int m2=0;
                    for(int k=hi0;k<Math.min(bn,hi0+tw);k++){s2+=sm[k]&255;m2++;}
                    // ratio is the mean of the next 0.35 m divided by the peak mean; NaN if either
                    // is missing.
                    ratio[i]=m2>0&&pk>0?(float)(s2/m2/pk):Float.NaN;
                    // water-column clutter: sample around twice the bottom range
                    int st=HqMath.iround(((lo0*res+off)*2-off)/res), w2=HqMath.iround(0.1/res);
                    int a=st-w2,b2=st+HqMath.iround(0.4/res);
                    if(a>hi0&&b2<bn){double sc=0;for(int k=a;k<=b2;k++)sc+=sm[k]&255;tail[i]=(float)(sc/(b2-a+1));}
                    // object: connected run of bright samples just above the bottom
                    double thr=Math.max(40,0.42*pv); int ra=lo0-Math.max(1,HqMath.iround(0.03/res)),miss=0,ra0=ra+1;
                    for(int k=ra;k>=Math.max(0,lo0-HqMath.iround(1.5/res));k--){
                        // Up to two dim samples are bridged; a third in a row ends the run.
                        if((sm[k]&255)>thr){ra0=k;miss=0;} else if(++miss>2)break;}
                    // h is the run's height in metres; with no bright sample Lo is small, e.g. 2
                    // samples at res 0.01, so h stays under 0.10.
                    double Lo=lo0-ra0, h=Lo*res;if(h>=0.10){
                        double s3=0;for(int k=ra0;k<lo0;k++)s3+=sm[k]&255;
                        // sOb is the run's mean brightness relative to the peak; slopeDrop grows
                        // with depth and slope: d 5, slope 0.2 gives 0.21 m.
                        double sOb=s3/Lo/pv, slopeDrop=d[i]*(slp[i]*0.15+0.012);
                        // Strong runs are lowered by slopeDrop; weaker ones keep their height
                        // unless the branch below zeroes it.
                        if(sOb>=0.72)h-=slopeDrop;
                        else if(HQ.LUX && slp[i]>0.15 && d[i]<8.0 && h - slopeDrop < 0.10) h = 0; // sloped-bank mercy
                        // Objects under 0.10 m after the reduction are not stored.
                        if (h >= 0.10){objH[i]=(float)h;objS[i]=(float)sOb;}
                    }
                }
            }
        }});

        // floating-object blobs: sweep the echoes in along-track order, accumulating the
        // along-track distance; runs of strong object echoes spanning 2.5 m or more are
        // cleared by closeStone.
        {
            // cum0 and cumE record the distance at the first and last echo of the current strong
            // run; bs = -1 means no run is open.
            double cum = 0, cum0 = 0, cumE = 0, px = Double.NaN, py = Double.NaN;
            int bs = -1, be = -1;
            for (int i = 0; i < n; i++) {
                if (Float.isNaN(d[i]) || Float.isNaN(x[i])) continue;
                if (!Double.isNaN(px)) cum += Math.min(2.0, HqMath.hypot(x[i] - px, y[i] - py));
                px = x[i]; py = y[i];
                if (objS[i] >= 0.72 && objH[i] > 0f) {
                    if (bs < 0) { bs = i; cum0 = cum; }
                    be = i; cumE = cum;
                } else {
                    // A run closes at the first echo that is not a strong object, and closeStone
                    // gets the distance from its first to its last echo.
                    if (bs >= 0) { closeStone(objH, objS, bs, be, cumE - cum0); bs = -1; }
                }
            }
            // A run still open at the end is measured up to the last positioned echo.
            if (bs >= 0) closeStone(objH, objS, bs, be, cum - cum0);
        }

        float[] peakN = normByDepth(peak, d), tailN = normByDepth(tail, d), ratN = normByDepth(ratio, d);
        float[] hard = HqMath.nanArray(n), rough = HqMath.nanArray(n);
        // least-squares fit of the peak/clutter blend on the peak alone, used where the
        // clutter sample is missing
        {
            double an=0,ax=0,ay=0,axy=0,axx=0;
            for(int i=0;i<n;i++){if(Float.isNaN(peakN[i])||Float.isNaN(tailN[i]))continue;
                double xv=peakN[i],yv=.4*peakN[i]+.6*tailN[i];an++;ax+=xv;ay+=yv;axy+=yv*xv;axx+=xv*xv;}
            double a=1,b=0;
            // The fit needs at least 200 pairs and a nonzero peak variance; otherwise a = 1 and b
            // = 0, so missing-clutter hardness is just the clamped peak.
            if(an>=200 && (axx-ax*ax/an)>1e-6){a=(axy-ax*ay/an)/(axx-ax*ax/an);b=(ay-ax*a)/an;}
            for (int i = 0; i < n; i++) if (!Float.isNaN(peakN[i])) {
                hard[i] = Float.isNaN(tailN[i]) ? (float) HqMath.clamp01(b + a * peakN[i])
                        : (float) (.4 * peakN[i] + .6 * tailN[i]);
                // Roughness falls back to 0.5 when the ratio is missing.
                rough[i] = Float.isNaN(ratN[i]) ? .5f : ratN[i];
            }
        }
        if (HQ.LUX) luxSlopeAndJumps(n, hard, rough, slope, d);
        // Smoothing runs after the slope and jump step, so any NaN it sets stays NaN.
        alongAvg(hard, x, y, 0.6); alongAvg(rough, x, y, 0.6);

        float[] resid = new float[n];
        {
            int[] idx = new int[n]; int m = 0;
            for (int i = 0; i < n; i++) if (!Float.isNaN(d[i])) idx[m++] = i;
            if (m > 10) {
                double[] med = new double[m], cum = new double[m];
                double[] buf = new double[5];
                for (int i = 0; i < m; i++) {
                    // Median of up to five neighbouring finite depths, fewer at the ends.
                    int q = 0; for (int j = Math.max(0, i - 2); j <= Math.min(m - 1, i + 2); j++) buf[q++] = d[idx[j]];
                    med[i] = HqMath.medianOf(buf, q);
                    cum[i] = i == 0 ? 0 : cum[i - 1] + Math.min(2.0, HqMath.hypot((double) x[idx[i]] - x[idx[i - 1]], (double) y[idx[i]] - y[idx[i - 1]]));
                }
                double[] cs = new double[m + 1];
                for (int i = 0; i < m; i++) cs[i + 1] = cs[i] + med[i];
                int lo = 0, hi = 0;
                for (int i = 0; i < m; i++) {
                    while (cum[i] - cum[lo] > 0.75) lo++;
                    while (hi + 1 < m && cum[hi + 1] - cum[i] <= 0.75) hi++;
                    // Residual is the median minus the mean of medians within ±0.75 m, clamped to
                    // ±0.25: 3.10 against 3.00 gives 0.10. Echoes without depth, and all echoes
                    // when m ≤ 10, keep 0.
                    resid[idx[i]] = (float) HqMath.clamp(med[i] - (cs[hi + 1] - cs[lo]) / (hi - lo + 1), -0.25, 0.25);
                }
            }
        }
        Pings r = new Pings();
        r.n = n; r.X = x; r.Y = y; r.D = d; r.hard = hard; r.rough = rough;
        r.objH = objH; r.objS = objS; r.resid = resid; r.dropped = dropped;
        return r;
    }

    /* Lux: for each slope band, raise hardness and lower roughness by the gap between the
     * flat-band median and that band's median (bands need at least 100 values); then clear
     * both within 150 echoes of each depth jump (> 1 m). */
    private static void luxSlopeAndJumps(int n, float[] hard, float[] rough, float[] slope, float[] d) {
        // Five slope bands; band 0 is flat ground below 0.05 and the last has no upper limit.
        double[] edge = {0, .05, .15, .30, .5, 1e9};
        for (int k = 0; k < 2; k++) {
            float[] arr = k == 0 ? hard : rough;
            double[] med = new double[5]; float[] tmp = new float[n];
            for (int b = 0; b < 5; b++) {
                int m = 0; for (int i = 0; i < n; i++)
                    if (!Float.isNaN(arr[i]) && slope[i] >= edge[b] && slope[i] < edge[b + 1]) tmp[m++] = arr[i];
                // The upper-middle value is taken as the median; bands with fewer than 100 values
                // get NaN.
                Arrays.sort(tmp, 0, m); med[b] = m >= 100 ? tmp[m >> 1] : Double.NaN;
            }
            // Without a flat-band median the array is left unchanged.
            if (Double.isNaN(med[0])) continue;
            for (int i = 0; i < n; i++) {
                if (Float.isNaN(arr[i])) continue;
                int b = 0; while (b < 4 && slope[i] >= edge[b + 1]) b++;
                // A NaN band median makes cap NaN, so that band is untouched; flat hardness 0.6
                // and band 0.4 raise the band's hardness by 0.2.
                double cap = k == 0 ? med[0] - med[b] : med[b] - med[0];
                if (b > 0 && cap > 0) arr[i] = (float) HqMath.clamp01(k == 0 ? arr[i] + cap : arr[i] - cap);
            }
        }
        // depth jumps: clear values within 150 echoes of each >1 m neighbour jump
        for (int[] jp : jumps(d)) for (int i = Math.max(0, jp[0] - 150); i <= Math.min(n - 1, jp[1] + 150); i++) {
            hard[i] = Float.NaN; rough[i] = Float.NaN; }
    }

    /**
     * Returns index pairs of consecutive finite depths more than 1 m apart, merging pairs less
     * than 400 indices apart: [100,101] and [300,302] become [100,302].
     */
    static List<int[]> jumps(float[] d) {
        List<int[]> out = new ArrayList<>(); int last = -1;
        for (int i = 0; i < d.length; i++) {
            if (Float.isNaN(d[i])) continue;
            if (last >= 0 && Math.abs((double) d[i] - d[last]) > 1) out.add(new int[] {last, i});
            last = i;
        }
        // Walking backwards lets a removal leave the not-yet-visited entries in place.
        for (int i = out.size() - 1; i > 0; i--)
            if (out.get(i)[0] - out.get(i - 1)[1] < 400) { out.get(i - 1)[1] = out.get(i)[1]; out.remove(i); }
        return out;
    }

    private static void closeStone(float[] objH, float[] objS, int s, int e, double dist) {
        // Only strong samples of runs spanning 2.5 m or more are cleared; shorter runs keep their
        // objects.
        if (dist >= 2.5) { for (int i = s; i <= e; i++) if (objS[i] >= 0.72) { objH[i] = 0; objS[i] = 0; } }
    }

    /* centred running mean over a distance window along-track between finite values */
    static void alongAvg(float[] v, float[] x, float[] y, double radius) {
        int n = v.length; int[] idx = new int[n]; int m = 0;
        for (int i = 0; i < n; i++) if (!Float.isNaN(v[i]) && !Float.isNaN(x[i])) idx[m++] = i;
        // Fewer than 5 finite values leave the array untouched; NaN entries are never written.
        if (m < 5) return;
        double[] cum = new double[m];
        double[] cs = new double[m + 1];
        for (int i = 0; i < m; i++) {
            // Steps are capped at 3 m so one gap cannot shift the window.
            if (i > 0) cum[i] = cum[i - 1] + Math.min(3.0, HqMath.hypot((double) x[idx[i]] - x[idx[i - 1]], (double) y[idx[i]] - y[idx[i - 1]]));
            cs[i + 1] = cs[i] + v[idx[i]];
        }
        float[] out = new float[m];
        int lo = 0, hi = 0;
        for (int i = 0; i < m; i++) {
            while (cum[i] - cum[lo] > radius) lo++;
            while (hi + 1 < m && cum[hi + 1] - cum[i] <= radius) hi++;
            // Mean of every value within radius on either side, from the prefix sums; values 1, 2,
            // 6 in one window give 3.
            out[i] = (float) ((cs[hi + 1] - cs[lo]) / (hi - lo + 1));
        }
        for (int i = 0; i < m; i++) v[idx[i]] = out[i];
    }

    /* along-track position smoothing over a distance window */
    static void smoothTrack(float[] x, float[] y, double radius) {
        int n = x.length; int[] idx = new int[n]; int m = 0;
        for (int i = 0; i < n; i++) if (!Float.isNaN(x[i])) idx[m++] = i;
        // Fewer than 5 positioned echoes leave the track unchanged.
        if (m < 5) return;
        double[] cum = new double[m];
        double[] cx = new double[m + 1], cy = new double[m + 1];
        for (int i = 0; i < m; i++) {
            if (i > 0) cum[i] = cum[i - 1] + Math.min(3.0, HqMath.hypot((double) x[idx[i]] - x[idx[i - 1]], (double) y[idx[i]] - y[idx[i - 1]]));
            cx[i + 1] = cx[i] + x[idx[i]];
            cy[i + 1] = cy[i] + y[idx[i]];
        }
        float[] ox = new float[m], oy = new float[m];
        int lo = 0, hi = 0;
        for (int i = 0; i < m; i++) {
            while (cum[i] - cum[lo] > radius) lo++;
            while (hi + 1 < m && cum[hi + 1] - cum[i] <= radius) hi++;
            // symmetric window so the mean stays centred near the ends of the track
            int half = Math.min(i - lo, hi - i);
            // The window is cut to equal counts each side, so the end points stay fixed; with lo 0
            // and hi 4, i = 1 averages indices 0..2.
            int sLo = i - half, sHi = i + half;
            int cnt = sHi - sLo + 1;
            ox[i] = (float) ((cx[sHi + 1] - cx[sLo]) / cnt);
            oy[i] = (float) ((cy[sHi + 1] - cy[sLo]) / cnt);
        }
        for (int i = 0; i < m; i++) { x[idx[i]] = ox[i]; y[idx[i]] = oy[i]; }
    }

    /* Drops runs of at least 15 identical depths that sit far from the median of up to 200
     * samples on each side (a frozen depth output); returns the number of dropped depths. */
    static int dropStuck(float[] d) {
        int n = d.length, dropped = 0;
        double[] buf = new double[400];
        for (int i = 0; i < n; ) {
            if (Float.isNaN(d[i])) { i++; continue; }
            // A run continues while values stay within 0.001 of its first; a NaN ends it because
            // the comparison is false.
            int j = i; while (j + 1 < n && Math.abs((double) d[j + 1] - d[i]) < 0.001) j++;
            int runLen = j - i + 1;
            if (runLen >= 15) {
                int m = 0;
                for (int k = Math.max(0, i - 200); k < i; k++) if (!Float.isNaN(d[k])) buf[m++] = d[k];
                for (int k = j + 1; k <= Math.min(n - 1, j + 200); k++) if (!Float.isNaN(d[k])) buf[m++] = d[k];
                // Fewer than 10 finite neighbours means no median, and the run is kept.
                double med = m < 10 ? Double.NaN : HqMath.medianOf(buf, m);
                double dev = d[i];
                // The limit is max(1 m, 25 % of the median): median 8 allows 2 m, so a run stuck
                // at 11 is dropped.
                if (!Double.isNaN(med) && Math.abs(dev - med) > Math.max(1.0, med * 0.25)) {
                    for (int k = i; k <= j; k++) d[k] = Float.NaN;
                    dropped += runLen;
                }
            }
            i = j + 1;
        }
        return dropped;
    }

    /* Trajectory-local depth de-spike: drops depths that deviate from the along-track median
     * within ±1.5 m by more than max(0.45 m, 12 %). Returns the drop count. */
    static int dropSpikes(float[] d, float[] x, float[] y) {
        int n = d.length, dropped = 0;
        int m = 0; int[] ix = new int[n];
        for (int i = 0; i < n; i++) if (!Float.isNaN(d[i])) ix[m++] = i;
        // Fewer than 20 finite depths drop nothing.
        if (m < 20) return 0;
        double[] cum = new double[m];
        for (int i = 1; i < m; i++)
            cum[i] = cum[i - 1] + Math.min(2.0, HqMath.hypot((double) x[ix[i]] - x[ix[i - 1]], (double) y[ix[i]] - y[ix[i - 1]]));
        // Flags are collected first and applied afterwards, so every median sees the original
        // depths.
        boolean[] bad = new boolean[m];
        final int total = m;
        Textures.par(total, new Textures.Rows() { public void run(int lo, int hi) {
            // Window pointers start at zero in each range and only move forward; w doubles when
            // full.
            double[] w = new double[64]; int lo2 = 0, hi2 = 0;
            for (int i = lo; i < hi; i++) {
                while (cum[i] - cum[lo2] > 1.5) lo2++;
                while (hi2 + 1 < total && cum[hi2 + 1] - cum[i] <= 1.5) hi2++;
                // The window is thinned to roughly 41 samples: 200 depths give step 4 and 50
                // values.
                int step = Math.max(1, (hi2 - lo2 + 1) / 41), c = 0;
                for (int q = lo2; q <= hi2; q += step) {
                    if (c == w.length) w = Arrays.copyOf(w, c * 2);
                    w[c++] = d[ix[q]];
                }
                double med = HqMath.medianOf(w, c);
                // A median of 5 m allows max(0.45, 0.6) = 0.6 m.
                if (Math.abs(d[ix[i]] - med) > Math.max(0.45, med * 0.12)) bad[i] = true;
            }
        }});
        for (int i = 0; i < m; i++) if (bad[i]) { d[ix[i]] = Float.NaN; dropped++; }
        return dropped;
    }

    /* depth-bucketed median normalisation, then a 5–95 % percentile stretch to 0..1 */
    static float[] normByDepth(float[] v, float[] d) {
        int n = v.length; float[] out = HqMath.nanArray(n);
        int m = 0; for (int i = 0; i < n; i++) if (!Float.isNaN(v[i]) && !Float.isNaN(d[i])) m++;
        // Fewer than 20 valid pairs return all NaN.
        if (m < 20) return out;
        long[] key = new long[m]; int m2 = 0;
        for (int i = 0; i < n; i++) if (!Float.isNaN(v[i]) && !Float.isNaN(d[i])) {
            // sortable key from the depth's float bits (-0 folded to 0), index in the low bits
            float f = d[i];
            int bits = f == 0f ? 0 : Float.floatToIntBits(f);
            // Negative floats get their bits flipped so long order matches float order; the echo
            // index in the low bits travels with the sort.
            key[m2++] = ((long) (bits ^ (bits >> 31 & 0x7fffffff)) << 32) | i;
        }
        Arrays.sort(key);
        int[] ord = new int[m]; for (int i = 0; i < m; i++) ord[i] = (int) key[i];
        // One bucket per 200 values, between 1 and 10: 1000 values give 5 buckets.
        int nb = Math.min(10, Math.max(1, m / 200));
        double[] edgeD = new double[nb], edgeP = new double[nb];
        double[] tmp = new double[m];
        for (int b = 0; b < nb; b++) {
            int lo = (int) Math.floor(b * (double) m / nb), hi = (int) Math.floor((b + 1) * (double) m / nb), c = 0;
            for (int i = lo; i < hi; i++) tmp[c++] = v[ord[i]];
            Arrays.sort(tmp, 0, c);
            edgeD[b] = d[ord[(lo + hi) >> 1]];
            // Each bucket keeps its middle depth and its median value, at least 1 so the division
            // stays bounded.
            edgeP[b] = Math.max(1, tmp[c >> 1]);
        }
        float[] norm = new float[m];
        for (int i = 0; i < m; i++) {
            double dd = d[ord[i]];
            double per;
            // Below the first bucket centre the first median is used, above the last the last, and
            // between centres it is linearly interpolated.
            if (dd <= edgeD[0]) per = edgeP[0];
            else {
                per = edgeP[nb - 1];
                for (int b = 1; b < nb; b++) {
                    if (dd <= edgeD[b]) {
                        double t = (dd - edgeD[b - 1]) / Math.max(1e-6, edgeD[b] - edgeD[b - 1]);
                        per = edgeP[b - 1] + t * (edgeP[b] - edgeP[b - 1]);
                        break;
                    }
                }
            }
            norm[i] = (float) (v[ord[i]] / per);
        }
        float[] sorted = norm.clone(); Arrays.sort(sorted);
        // The 5th and 95th percentiles map to 0 and 1, and values beyond them are clamped.
        double lo = sorted[(int) Math.floor(0.05 * m)], hi = sorted[(int) Math.floor(0.95 * m)];
        double denom = Math.max(1e-6, hi - lo);
        for (int i = 0; i < m; i++) out[ord[i]] = (float) HqMath.clamp01((norm[i] - lo) / denom);
        return out;
    }
}
