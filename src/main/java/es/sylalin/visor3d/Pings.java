/*
 * Derives per-ping track, depth, bottom-echo and object channels from raw sonar records plus a GPS
 * track. extract drives the whole pipeline: positions are spread between GPS fixes and smoothed,
 * depths are range-checked and cleaned of stuck runs and spikes, then each ping's echo record is
 * analysed in parallel to fill e1, e2, roughness and object height. Those raw channels are
 * depth-normalized, combined into hardness, optionally slope-corrected on LUX, and smoothed along
 * the track. Positions must exist before depth is accepted, because every filter measures
 * distances from X/Y. Each parallel worker writes only the entries for its own ping indices.
 */
package es.sylalin.visor3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Per-ping derived quantities: metric track position, cleaned depth, normalized hardness and
 * roughness, piled-object heights and the local depth residual.
 */
public final class Pings {
    /**
     * Ping count taken from amp.n; every per-ping array has this length.
     */
    public int n;
    /** X/Y in metres relative to the origin; D in metres, NaN where depth invalid */
    public float[] X, Y, D, hard, rough;
    /** piled objects: height (m) above the bottom return and its relative level (0 = no object) */
    public float[] objH, objS;
    /** depth minus its local along-track mean (±0.75 m), clamped to ±0.25 m */
    public float[] resid;
    /** pings whose depth was removed as stuck or as a spike */
    public int dropped;

    /**
     * Inputs to extract: echoGps maps each ping to an index into trackLat/trackLon, and depth,
     * depthView, res and off are indexed by ping, where res is metres per sample bin and off the
     * range of bin 0.
     */
    public static final class Src {
        public double[] trackLat, trackLon;
        public int[] echoGps;
        public double originLat, originLon, mPerDegLat, mPerDegLon;
        public double[] depth, depthView, res, off;
        public Amp amp;
    }

    public static Pings extract(final Src s) {
        final Amp amp = s.amp;
        int n = amp.n;
        float[] X = HqMath.nanArray(n), Y = HqMath.nanArray(n), D = HqMath.nanArray(n);
        float[] e1 = HqMath.nanArray(n), rough = HqMath.nanArray(n), e2 = HqMath.nanArray(n);
        final float[] obj = new float[n];
        final float[] objSurf = new float[n];
        final double lat0 = s.originLat, lon0 = s.originLon, mLat = s.mPerDegLat, mLon = s.mPerDegLon;
        final double[] refLat = s.trackLat, refLon = s.trackLon;
        final int gpsN = refLat.length;

        // 1) metric X/Y: pings sharing one GPS fix are spread towards the neighbouring fixes
        int[] gpsArr = s.echoGps;
        // Groups consecutive pings that share one GPS fix into the span i..j.
        int i = 0;
        while (i < n) {
            int g = gpsArr[i], j = i;
            while (j + 1 < n && gpsArr[j + 1] == g) j++;
            if (g >= 0 && g < gpsN) {
                // Neighbour fixes are clamped at the track ends, so the first or last fix spreads
                // towards one side only.
                int gm = Math.max(0, g - 1), gp2 = Math.min(gpsN - 1, g + 1);
                double rx = (refLon[g] - lon0) * mLon, ry = (refLat[g] - lat0) * mLat;
                double px = (refLon[gm] - lon0) * mLon - rx, py = (refLat[gm] - lat0) * mLat - ry;
                double qx = (refLon[gp2] - lon0) * mLon - rx, qy = (refLat[gp2] - lat0) * mLat - ry;
                // A neighbour offset longer than 8 m is zeroed, so pings on that side stay on the
                // fix instead of being pulled along a jump.
                if (HqMath.hypot(px, py) > 8) { px = 0; py = 0; }                 // suspicious GPS jump
                if (HqMath.hypot(qx, qy) > 8) { qx = 0; qy = 0; }
                int count = j - i + 1;
                for (int k = 0; k < count; k++) {
                    // u is the centre of slot k in (-0.5, 0.5); for count 4 it is -0.375, -0.125,
                    // 0.125, 0.375. With the previous fix 4 m west (px = -4), u = -0.375 puts X at
                    // rx - 1.5. Pings therefore reach at most half way towards each neighbour.
                    double u = (k + 0.5) / count - 0.5;
                    int p = i + k;
                    if (u < 0) { X[p] = (float) (rx - px * u); Y[p] = (float) (ry - u * py); }
                    else { X[p] = (float) (rx + qx * u); Y[p] = (float) (ry + u * qy); }
                }
            } // else X/Y stay NaN
            i = j + 1;
        }
        // Smooths positions over ±1 m of along-track distance, which softens the steps between fix
        // groups.
        smoothTrack(X, Y, 1.0);

        // 2) depth: physical clamp, stuck spans, along-track smooth; outliers NaN but X/Y kept
        for (i = 0; i < n; i++) {
            double z = s.depth[i];
            // Depth is kept only between 0.3 and 500 m and only where the ping has a position,
            // because the later filters need X/Y for distances.
            if (z > 0.3 && z < 500 && !Float.isNaN(X[i])) D[i] = (float) z;
        }
        // Stuck runs are removed first, so the spike medians are taken over depths without them;
        // both counts add up to dropped.
        int dropped = dropStuck(D) + dropSpikes(D, X, Y);
        float[] dSmooth = D.clone();
        alongAvg(dSmooth, X, Y, 0.8);
        for (i = 0; i < n; i++) if (!Float.isNaN(D[i])) D[i] = dSmooth[i];
        // along-track depth slope per ping, unit m/m from depth vs cumulative distance over ±1.5 m
        final float[] slope01;
        {
            // Collects pings that have both depth and position, plus their cumulative distance;
            // each step is capped at 2 m so track gaps do not widen the window.
            int[] vIdx = new int[n]; int mV = 0;
            for (i = 0; i < n; i++) if (!Float.isNaN(D[i]) && !Float.isNaN(X[i])) vIdx[mV++] = i;
            double[] cum = new double[mV];
            for (i = 1; i < mV; i++)
                cum[i] = cum[i - 1] + Math.min(2.0, HqMath.hypot((double) X[vIdx[i]] - X[vIdx[i - 1]], (double) Y[vIdx[i]] - Y[vIdx[i - 1]]));
            // Two-pointer window of ±1.5 m; the slope is |depth change| over the distance spanned,
            // with the distance floored at 0.5 m. Example: 5.0 m and 5.6 m depths 3 m apart give
            // 0.2. Pings without depth keep slope 0.
            slope01 = new float[n]; int lo = 0, hi = 0;
            for (i = 0; i < mV; i++) {
                while (cum[i] - cum[lo] > 1.5) lo++;
                while (hi + 1 < mV && cum[hi + 1] - cum[i] <= 1.5) hi++;
                slope01[vIdx[i]] = (float) (Math.abs((double) D[vIdx[hi]] - D[vIdx[lo]]) / Math.max(0.5, cum[hi] - cum[lo]));
            }
        }

        // 3) per-ping echo channels (parallel over rows)
        final float[] Dref = D;
        final double[] viewRef = s.depthView, resRef = s.res, offRef = s.off;
        // Each worker gets its own reader and histogram and writes only to index g, so the shared
        // output arrays are never written twice.
        Textures.par(n, (from, to) -> {
            Amp.Reader rdr = amp.reader();
            // per-worker histogram for the water-column median estimate
            final int[] hist = new int[256];
            for (int g = from; g < to; g++) {
                float bottomF = Dref[g];
                if (Float.isNaN(bottomF)) continue;
                double bottom = bottomF;
                byte[] rec = rdr.get(g);
                // A missing resolution falls back to 0.01 m per bin, and a missing offset to 0.
                double r = resRef[g]; if (r == 0 || Double.isNaN(r)) r = 0.01;
                double o = offRef[g]; if (o == 0 || Double.isNaN(o)) o = 0;
                int nr = rec.length;
                double df = viewRef != null && viewRef[g] > 0.3 ? viewRef[g] : bottom;
                // Expected bottom bin; df 5 m, o 0 and r 0.01 give bin 500.
                int bIdx = HqMath.iround((df - o) / r);

                // strongest sample within ±0.25 m of the expected bottom
                int peakW = Math.max(3, HqMath.iround(0.25 / r));
                int peakVal = 0, peakBin = -1;
                for (int k = Math.max(0, bIdx - peakW); k <= Math.min(nr - 1, bIdx + peakW); k++) {
                    int v = rec[k] & 0xFF; if (v > peakVal) { peakVal = v; peakBin = k; }
                }
                // a clearly stronger return up to 0.7 m deeper takes over as the bottom peak
                int m30 = Math.min(nr - 1, bIdx + HqMath.iround(0.7 / r));
                int off = -1, offVal = 0;
                for (int k = bIdx + peakW + 1; k <= m30; k++) {
                    if (k >= 0) { int v = rec[k] & 0xFF; if (v > offVal) { offVal = v; off = k; } }
                }
                if (off >= 0 && offVal > peakVal * 1.3) { peakVal = offVal; peakBin = off; }
                // Pings without a peak of at least 20 keep NaN echo channels and no object.
                if (peakBin < 0 || peakVal < 20) continue;

                if (HQ.LUX) {
                    // reject when a much stronger return lies 0.7..3 m below the bottom
                    int outerFrom = bIdx + HqMath.iround(0.7 / r) + 1;
                    int to3 = Math.min(nr - 1, bIdx + HqMath.iround(3.0 / r));
                    int strongOl = 0;
                    for (int k = outerFrom; k <= to3; k++) {
                        if (k >= 0) { int v = rec[k] & 0xFF; if (v > strongOl) strongOl = v; }
                    }
                    // Skipped only when the deeper return is both 1.5 times the peak and at least
                    // 60.
                    if (strongOl > peakVal * 1.5 && strongOl >= 60) continue;
                    // reject when the peak does not stand out from the median level of the water column
                    // between 0.5 m and 0.3 m above the bottom (sampled every third bin)
                    int i0 = Math.max(0, HqMath.iround((0.5 - o) / r));
                    int i1 = Math.min(nr - 1, HqMath.iround((df - 0.3 - o) / r));
                    // The median test runs only when the water-column span holds more than 20
                    // bins.
                    if (i1 - i0 > 20) {
                        Arrays.fill(hist, 0);
                        int cn = 0;
                        for (int k = i0; k <= i1; k += 3) { hist[rec[k] & 0xFF]++; cn++; }
                        // Walks the histogram until the running count exceeds half the samples,
                        // giving the median level; with 9 samples it stops at the value holding
                        // the 5th.
                        int half = cn >> 1, acc = 0, modeEst = 0;
                        for (modeEst = 0; modeEst < 256; modeEst++) {
                            acc += hist[modeEst]; if (acc > half) break;
                        }
                        // Example: a median of 30 needs a peak of at least 48; the floor of 8 sets
                        // a minimum requirement of 12.8.
                        if (peakVal < Math.max(8, modeEst) * 1.6) continue;
                    }
                }

                // walk up from the peak to the start of the main return
                int i2 = peakBin;
                while (i2 > 0 && (rec[i2 - 1] & 0xFF) > peakVal * 0.5 && peakBin - i2 < peakW) i2--;
                // e1: mean level over 0.08 m from the return start
                int s1 = Math.max(2, HqMath.iround(0.08 / r));
                int ePk = i2, sd = 0; double ss0 = 0;
                while (ePk < Math.min(nr, i2 + s1)) { ss0 += rec[ePk] & 0xFF; sd++; ePk++; }
                e1[g] = sd != 0 ? (float) (ss0 / sd) : Float.NaN;
                // roughness 0.35 m past e1 end
                int winR = Math.max(3, HqMath.iround(0.35 / r));
                int crg = 0; double srg = 0;
                for (int k = ePk; k < Math.min(nr, ePk + winR); k++) { srg += rec[k] & 0xFF; crg++; }
                rough[g] = (crg != 0 && e1[g] > 0) ? (float) (srg / crg / e1[g]) : Float.NaN;
                // e2: mean level around the second bottom echo (twice the range of the return start)
                double mirror = HqMath.iround(((i2 * r + o) * 2.0 - o) / r);
                int mL = (int) mirror - HqMath.iround(0.10 / r), mH = (int) mirror + HqMath.iround(0.40 / r);
                if (mL > ePk && mH < nr) {
                    double spx = 0; for (int k = mL; k <= mH; k++) spx += rec[k] & 0xFF;
                    e2[g] = (float) (spx / (mH - mL + 1));
                }
                // height ruler: span of strong samples (gaps of up to 2 allowed) just above the return start
                double hThr = Math.max(40.0, 0.42 * peakVal);
                // Scanning starts at least one bin above the return start and goes up at most 1.5
                // m. segLo6 follows the highest strong sample and the scan stops after three weak
                // samples in a row. With no strong sample the span is the skipped gap less one
                // bin, which at r 0.01 is 0.02 m and is rejected.
                int tWh6 = i2 - Math.max(1, HqMath.iround(0.03 / r));
                int segLo6 = tWh6 + 1, minPath = Math.max(0, i2 - HqMath.iround(1.5 / r)), gap6 = 0;
                for (int tW7 = tWh6; tW7 >= minPath; tW7--) {
                    if ((rec[tW7] & 0xFF) > hThr) { segLo6 = tW7; gap6 = 0; }
                    else if (++gap6 > 2) break;
                }
                double span = i2 - segLo6;
                double hM = span * r;
                if (hM >= 0.10) {
                    double sS = 0; for (int k = segLo6; k < i2; k++) sS += rec[k] & 0xFF;
                    // Mean strength of the span relative to the peak; 0.72 or more counts as
                    // bright.
                    double surf = sS / span / peakVal;
                    // Allowance grows with depth and slope: bottom 10 m with slope 0.2 gives 10 ×
                    // (0.03 + 0.012) = 0.42 m.
                    double hB = bottom * (slope01[g] * 0.15 + 0.012);
                    // bright spans lose the slope/depth allowance; on LUX weak spans on shallow slopes are dropped
                    if (surf >= 0.72) hM -= hB;
                    else if (HQ.LUX && slope01[g] > 0.15 && bottom < 8.0 && hM - hB < 0.10) hM = 0;
                    // The 0.10 m minimum is checked again after the allowance has been subtracted.
                    if (hM >= 0.10) {
                        obj[g] = (float) hM;
                        objSurf[g] = (float) surf;
                    }
                }
            }
        });

        // 4) bright object runs of 2.5 m or more along the track are cleared again
        double lastX = Double.NaN, lastY = Double.NaN, dist = 0.0, startDist = 0.0, endDist = 0.0;
        int first = -1, last = -1;
        for (i = 0; i < n; i++) {
            if (Float.isNaN(D[i]) || Float.isNaN(X[i])) continue;
            if (!Double.isNaN(lastX)) dist += Math.min(2.0, HqMath.hypot(X[i] - lastX, Y[i] - lastY));
            lastX = X[i];
            lastY = Y[i];
            if (objSurf[i] >= 0.72 && obj[i] > 0f) {
                if (first < 0) { first = i; startDist = dist; }
                last = i; endDist = dist;
            } else if (first >= 0) {
                closeStone(obj, objSurf, first, last, endDist - startDist);
                first = -1;
            }
        }
        // A run still open at the last ping is measured up to the final distance.
        if (first >= 0) closeStone(obj, objSurf, first, last, dist - startDist);

        // 5) hardness = 0.6*e2 + 0.4*e1 (depth-normalized); without e2 a linear fit on e1 stands in
        float[] e1n = normByDepth(e1, D);
        float[] e2n = normByDepth(e2, D);
        float[] roughN = normByDepth(rough, D);
        float[] hard = HqMath.nanArray(n);
        float[] roughF = HqMath.nanArray(n);
        // Least-squares fit of the combined hardness on e1n, using only pings where both e1n and
        // e2n exist.
        double cnt = 0, sxx = 0, sx = 0, sxy = 0, sy = 0;
        for (i = 0; i < n; i++) {
            if (Float.isNaN(e1n[i]) || Float.isNaN(e2n[i])) continue;
            double x = e1n[i];
            double y = e2n[i] * 0.6 + e1n[i] * 0.4;
            cnt += 1.0;
            sx += x;
            sy += y;
            sxy += y * x;
            sxx += x * x;
        }
        double varX = sxx - sx * sx / Math.max(1.0, cnt);
        double icpt, fitSlope;
        // The fit is used only with at least 200 pairs and a non-zero spread; otherwise hardness
        // without e2 is just the clamped e1n.
        if (cnt >= 200.0 && varX > 1e-6) {
            fitSlope = (sxy - sx * sy / cnt) / varX;
            icpt = (sy - sx * fitSlope) / cnt;
        } else {
            fitSlope = 1.0;
            icpt = 0.0;
        }
        for (i = 0; i < n; i++) {
            if (Float.isNaN(e1n[i])) continue;
            hard[i] = Float.isNaN(e2n[i])
                    ? (float) HqMath.clamp01(icpt + e1n[i] * fitSlope)
                    : (float) (e2n[i] * 0.6 + e1n[i] * 0.4);
            // Pings with an e1 level but no roughness get the neutral value 0.5.
            roughF[i] = Float.isNaN(roughN[i]) ? 0.5f : roughN[i];
        }
        // The LUX correction runs before smoothing, so the blanked NaN spans are skipped by
        // alongAvg.
        if (HQ.LUX) luxSlopeAndJumps(n, hard, roughF, slope01, D);
        alongAvg(hard, X, Y, 0.6);
        alongAvg(roughF, X, Y, 0.6);

        // 6) residual: 5-ping median depth minus its mean over ±0.75 m along the track
        float[] resid = new float[n];
        int[] dIdx = new int[n];
        int mD = 0;
        for (i = 0; i < n; i++) if (!Float.isNaN(D[i])) dIdx[mD++] = i;
        if (mD > 10) {
            double[] med = new double[mD], cumD = new double[mD], win5 = new double[5];
            for (int t = 0; t < mD; t++) {
                int c = 0;
                // Up to five consecutive valid depths; the window shrinks to three at the first
                // and last entries.
                for (int k = Math.max(0, t - 2); k <= Math.min(mD - 1, t + 2); k++) win5[c++] = D[dIdx[k]];
                med[t] = HqMath.medianOf(win5, c);
                cumD[t] = t != 0
                        ? cumD[t - 1] + Math.min(2.0, HqMath.hypot((double) X[dIdx[t]] - X[dIdx[t - 1]], (double) Y[dIdx[t]] - Y[dIdx[t - 1]]))
                        : 0.0;
            }
            double[] pre = new double[mD + 1];
            for (int t = 0; t < mD; t++) pre[t + 1] = pre[t] + med[t];
            int a = 0, b = 0;
            for (int t = 0; t < mD; t++) {
                while (cumD[t] - cumD[a] > 0.75) a++;
                while (b + 1 < mD && cumD[b + 1] - cumD[t] <= 0.75) b++;
                // Example: a median of 5.30 against a mean of 5.10 gives 0.20; 5.60 against 5.10
                // is clamped to 0.25.
                double mean = (pre[b + 1] - pre[a]) / (b - a + 1);
                resid[dIdx[t]] = (float) HqMath.clamp(med[t] - mean, -0.25, 0.25);
            }
        }

        Pings p = new Pings();
        p.n = n;
        p.X = X;
        p.Y = Y;
        p.D = D;
        p.hard = hard;
        p.rough = roughF;
        p.objH = obj;
        p.objS = objSurf;
        p.resid = resid;
        p.dropped = dropped;
        return p;
    }

    /** LUX: lifts hardness / lowers roughness of sloped pings to the flat-bottom median and blanks
     *  both channels within 150 pings of depth jumps. */
    private static void luxSlopeAndJumps(int n, float[] hard, float[] rough, float[] slope, float[] depth) {
        // Five slope bins; a slope of 0.2 falls in bin 2 (0.15..0.3).
        double[] edges = {0.0, 0.05, 0.15, 0.3, 0.5, 1E09};
        for (int ch = 0; ch < 2; ch++) {
            float[] v = ch == 0 ? hard : rough;
            double[] binMed = new double[5];
            float[] tmp = new float[n];
            for (int b = 0; b < 5; b++) {
                int c = 0;
                for (int i = 0; i < n; i++) {
                    if (Float.isNaN(v[i])) continue;
                    float f = slope[i];
                    if (f >= edges[b] && f < edges[b + 1]) tmp[c++] = v[i];
                }
                Arrays.sort(tmp, 0, c);
                // A bin median needs at least 100 samples; with an even count the upper middle
                // element is used.
                binMed[b] = c >= 100 ? tmp[c >> 1] : Double.NaN;
            }
            // Without a flat-bottom median the channel is left unchanged.
            if (Double.isNaN(binMed[0])) continue;
            for (int i = 0; i < n; i++) {
                if (Float.isNaN(v[i])) continue;
                int b = 0;
                while (b < 4 && slope[i] >= edges[b + 1]) b++;
                // Hardness is raised by flat minus bin, but only when the bin median is lower;
                // roughness is lowered only when the bin median is higher. A bin without a median
                // gives NaN, which fails the test. Example: flat 0.60 and bin 0.45 add 0.15.
                double delta = ch == 0 ? binMed[0] - binMed[b] : binMed[b] - binMed[0];
                if (b > 0 && delta > 0.0) {
                    v[i] = (float) HqMath.clamp01(ch == 0 ? v[i] + delta : v[i] - delta);
                }
            }
        }
        // Blanking happens after the slope correction and covers each merged jump plus 150 pings
        // on either side.
        for (int[] jump : jumps(depth)) {
            for (int k = Math.max(0, jump[0] - 150); k <= Math.min(n - 1, jump[1] + 150); k++) {
                hard[k] = Float.NaN;
                rough[k] = Float.NaN;
            }
        }
    }

    /** Depth steps over 1 m between consecutive valid pings; steps closer than 400 pings are merged. */
    static List<int[]> jumps(float[] d) {
        // Each entry holds the two ping indices on either side of a step.
        List<int[]> list = new ArrayList<>();
        int prev = -1;
        for (int i = 0; i < d.length; i++) {
            if (Float.isNaN(d[i])) continue;
            if (prev >= 0 && Math.abs((double) d[i] - d[prev]) > 1.0) list.add(new int[]{prev, i});
            prev = i;
        }
        // Merging runs from the end, so chains collapse: steps [100,101] and [300,301] become
        // [100,301].
        for (int k = list.size() - 1; k > 0; k--) {
            if (list.get(k)[0] - list.get(k - 1)[1] < 400) {
                list.get(k - 1)[1] = list.get(k)[1];
                list.remove(k);
            }
        }
        return list;
    }

    private static void closeStone(float[] objH, float[] objS, int from, int to, double length) {
        // Runs shorter than 2.5 m keep their objects; longer runs clear only their bright pings.
        if (length < 2.5) return;
        for (int i = from; i <= to; i++) {
            if (objS[i] >= 0.72) {
                objH[i] = 0f;
                objS[i] = 0f;
            }
        }
    }

    // ---- filters ----

    static void alongAvg(float[] v, float[] X, float[] Y, double tau) {
        // Mean over ±tau metres of capped along-track distance, computed with prefix sums and two
        // forward-only pointers. Only entries with a value and a position change, and fewer than 5
        // such entries leave v untouched. At 0.2 m spacing, tau 0.6 averages up to 7 samples.
        int n = v.length;
        int[] idx = new int[n]; int m = 0;
        for (int i = 0; i < n; i++) if (!Float.isNaN(v[i]) && !Float.isNaN(X[i])) idx[m++] = i;
        if (m < 5) return;
        double[] s = new double[m], pre = new double[m + 1];
        for (int t = 0; t < m; t++) {
            if (t != 0) s[t] = s[t - 1] + Math.min(3.0, HqMath.hypot((double) X[idx[t]] - X[idx[t - 1]], (double) Y[idx[t]] - Y[idx[t - 1]]));
            pre[t + 1] = pre[t] + v[idx[t]];
        }
        float[] out = new float[m];
        int a = 0, b = 0;
        for (int t = 0; t < m; t++) {
            while (s[t] - s[a] > tau) a++;
            while (b + 1 < m && s[b + 1] - s[t] <= tau) b++;
            out[t] = (float) ((pre[b + 1] - pre[a]) / (b - a + 1));
        }
        for (int t = 0; t < m; t++) v[idx[t]] = out[t];
    }

    /** Along-track smooth of the metric X/Y channels over ±tau metres, with a window kept
     *  symmetric in sample count. */
    static void smoothTrack(float[] X, float[] Y, double tau) {
        int n = X.length, m = 0;
        int[] idx = new int[n];
        for (int i = 0; i < n; i++) if (!Float.isNaN(X[i])) idx[m++] = i;
        if (m < 5) return;
        double[] s = new double[m], pxs = new double[m + 1], pys = new double[m + 1];
        for (int t = 0; t < m; t++) {
            if (t != 0) s[t] = s[t - 1] + Math.min(3.0, HqMath.hypot((double) X[idx[t]] - X[idx[t - 1]], (double) Y[idx[t]] - Y[idx[t - 1]]));
            pxs[t + 1] = pxs[t] + X[idx[t]];
            pys[t + 1] = pys[t] + Y[idx[t]];
        }
        float[] nx = new float[m], ny = new float[m];
        int a = 0, b = 0;
        for (int t = 0; t < m; t++) {
            while (s[t] - s[a] > tau) a++;
            while (b + 1 < m && s[b + 1] - s[t] <= tau) b++;
            // k is the smaller reach on either side, so the window stays centred: t 2 with a 0 and
            // b 6 averages samples 0..4, and the first sample keeps its value.
            int k = Math.min(t - a, b - t);
            nx[t] = (float) ((pxs[t + k + 1] - pxs[t - k]) / (2 * k + 1));
            ny[t] = (float) ((pys[t + k + 1] - pys[t - k]) / (2 * k + 1));
        }
        for (int t = 0; t < m; t++) { X[idx[t]] = nx[t]; Y[idx[t]] = ny[t]; }
    }

    /**
     * Finds runs of at least 15 pings within 0.001 m of the run's first depth; a NaN ends a run.
     * The background is the median of up to 200 valid depths on each side, and at least 10 are
     * needed. A run is removed when it differs from the background by more than max(1 m, 25 %),
     * e.g. 2 m at a background of 8 m. Returns the number of pings set to NaN.
     */
    static int dropStuck(float[] d) {
        int n = d.length, removed = 0;
        double[] miniBuf = new double[400];
        int i = 0;
        while (i < n) {
            if (Float.isNaN(d[i])) { i++; continue; }
            int j = i;
            while (j + 1 < n && Math.abs((double) d[j + 1] - d[i]) < 0.001) j++;
            int run = j - i + 1;
            if (run >= 15) {
                int m = 0;
                for (int k = Math.max(0, i - 200); k < i; k++)
                    if (!Float.isNaN(d[k])) miniBuf[m++] = d[k];
                for (int k = j + 1; k <= Math.min(n - 1, j + 200); k++)
                    if (!Float.isNaN(d[k])) miniBuf[m++] = d[k];
                double bg = m >= 10 ? HqMath.medianOf(miniBuf, m) : Double.NaN;
                if (!Double.isNaN(bg) && Math.abs(d[i] - bg) > Math.max(1.0, bg * 0.25)) {
                    for (int k = i; k <= j; k++) d[k] = Float.NaN;
                    removed += run;
                }
            }
            i = j + 1;
        }
        return removed;
    }

    /**
     * Needs at least 20 valid depths. Each ping is compared with the median of its ±1.5 m window,
     * which is subsampled so a range of 100 uses every 2nd sample. Deviations above max(0.45 m, 12
     * %) are flagged, e.g. 1.2 m at a median of 10 m.
     */
    static int dropSpikes(float[] z, float[] X, float[] Y) {
        int n = z.length, m = 0;
        int[] idx = new int[n];
        for (int i = 0; i < n; i++) if (!Float.isNaN(z[i])) idx[m++] = i;
        if (m < 20) return 0;
        double[] s = new double[m];
        for (int t = 1; t < m; t++) s[t] = s[t - 1] + Math.min(2.0, HqMath.hypot((double) X[idx[t]] - X[idx[t - 1]], (double) Y[idx[t]] - Y[idx[t - 1]]));
        boolean[] bad = new boolean[m];
        final int mm = m;
        Textures.par(mm, (from, to) -> {
            int a = 0, b = 0, tot = mm, ix[] = idx;
            double[] win = new double[64];
            for (int t = from; t < to; t++) {
                while (s[t] - s[a] > 1.5) a++;
                while (b + 1 < tot && s[b + 1] - s[t] <= 1.5) b++;
                int range = b - a + 1, step = Math.max(1, range / 41), cnt = 0;
                for (int k = a; k <= b; k += step) {
                    // The sample buffer doubles whenever it fills.
                    if (cnt == win.length) win = Arrays.copyOf(win, cnt * 2);
                    win[cnt++] = z[ix[k]];
                }
                double med = HqMath.medianOf(win, cnt);
                if (Math.abs(z[ix[t]] - med) > Math.max(0.45, med * 0.12)) bad[t] = true;
            }
        });
        int removed = 0;
        // NaN is written only after every window has been evaluated, so all medians see the same
        // input depths.
        for (int t = 0; t < mm; t++) if (bad[t]) { z[idx[t]] = Float.NaN; removed++; }
        return removed;
    }

    // ---- hardness normalization ----

    static float[] normByDepth(float[] v, float[] depth) {
        // Returns all NaN when fewer than 20 pings have both value and depth. Otherwise pings are
        // sorted by depth and split into equal-count bins, and each value is divided by its bin's
        // median, interpolated between bin-centre depths. The results are then stretched so the
        // 5th to 95th percentile maps to 0..1, clamped.
        int n = v.length;
        float[] out = HqMath.nanArray(n);
        int valid = 0;
        for (int i = 0; i < n; i++) if (!Float.isNaN(v[i]) && !Float.isNaN(depth[i])) valid++;
        if (valid < 20) return out;
        long[] keys = new long[valid];
        int m = 0;
        for (int i = 0; i < n; i++) {
            if (Float.isNaN(v[i]) || Float.isNaN(depth[i])) continue;
            int bits = depth[i] == 0f ? 0 : Float.floatToIntBits(depth[i]);
            // Turns the float bits into an int that orders like the float, including for negative
            // values; the ping index in the low 32 bits is recovered after sorting.
            int mono = bits ^ ((bits >> 31) & 0x7FFFFFFF);
            keys[m++] = ((long) mono << 32) | i;
        }
        Arrays.sort(keys);
        int[] ord = new int[valid];
        for (int t = 0; t < valid; t++) ord[t] = (int) keys[t];
        // One bin per 200 pings, from 1 to 10; 1000 valid pings give 5 bins of 200.
        int B = Math.min(10, Math.max(1, valid / 200));
        double[] binDepth = new double[B], binScale = new double[B];
        double[] tmp = new double[valid];
        for (int b = 0; b < B; b++) {
            int i0 = (int) Math.floor((double) b * valid / B);
            int i1 = (int) Math.floor((double) (b + 1) * valid / B);
            int cnt = 0;
            for (int t = i0; t < i1; t++) tmp[cnt++] = v[ord[t]];
            Arrays.sort(tmp, 0, cnt);
            binDepth[b] = depth[ord[(i0 + i1) >> 1]];
            // The scale is floored at 1, so small medians never inflate values.
            binScale[b] = Math.max(1.0, tmp[cnt >> 1]);
        }
        float[] scaled = new float[valid];
        for (int t = 0; t < valid; t++) {
            double dd = depth[ord[t]], scale;
            // Depths above the first bin centre use the first scale, and depths past the last
            // centre use the last scale.
            if (dd <= binDepth[0]) scale = binScale[0];
            else {
                scale = binScale[B - 1];
                for (int b = 1; b < B; b++) {
                    if (dd <= binDepth[b]) {
                        double f = (dd - binDepth[b - 1]) / Math.max(1e-6, binDepth[b] - binDepth[b - 1]);
                        scale = binScale[b - 1] + f * (binScale[b] - binScale[b - 1]);
                        break;
                    }
                }
            }
            scaled[t] = (float) (v[ord[t]] / scale);
        }
        float[] sorted = scaled.clone();
        Arrays.sort(sorted);
        // With 100 values, lo and hi are the 6th and 96th smallest.
        double lo = sorted[(int) Math.floor(sorted.length * 0.05)];
        double hi = sorted[(int) Math.floor(sorted.length * 0.95)];
        double span = Math.max(1e-6, hi - lo);
        for (int t = 0; t < valid; t++) out[ord[t]] = (float) HqMath.clamp01((scaled[t] - lo) / span);
        return out;
    }

    private Pings() {}
}
