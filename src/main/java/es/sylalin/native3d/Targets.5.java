/*
 * Finds raised structures on the seabed, classed as trees or weed, from the echo amplitudes of
 * each ping. detectStructuresOld finds the bed in each ping from its strongest echo and smooths
 * that over nearby pings. It then samples a 200-cell column above the leading edge of the bed echo
 * and smooths the columns in height and along the track. Cells well above the water-column median
 * are grouped into connected regions, and each region becomes one Tree or a row of Weed points.
 * spreadAt gives the height the bed echo itself can reach, which serves as a floor for both
 * classes.
 */
package es.sylalin.native3d;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public final class Targets {
    /**
     * detectStructuresOld sets only x, y, depth, h, w, fill, dir, i0 and i1; the other fields keep
     * their defaults here.
     */
    public static final class Tree {
        public int i0, i1;                    // ping range of the detection
        public double[] prof;

        public double x, y;                   // height-weighted centre, metres
        public double depth;
        public double h;                      // metres above seabed
        public double w;                      // metres along track
        public boolean forest;

        public double crown;
        public double fill;
        public double con;
        public int area;
        public double dir;
        public boolean fallen;
        public boolean faint;
        public boolean promoted;
        public int[] span;
    }

    /**
     * detectStructuresOld sets only x, y, depth, h and i; ld and le stay NaN unless something else
     * writes them.
     */
    public static final class Weed {
        public double x, y;
        public double depth, h;               // h: metres above seabed
        public double len;
        public int hiA, area, maxC;
        public double con;
        public boolean slopeTip, reseated;
        public int span;
        public boolean faint;
        public int i;
        public double ld = Double.NaN;
        public double le = Double.NaN;
    }

    public static final class Input {
        public Amp amp;
        public double[] depth, off, depthCol, depthView, res;
        public boolean dualChannel;
    }

    /**
     * detectStructuresOld fills only trees and weed, so roughStats and rocky stay null in its
     * result.
     */
    public static final class Struct {
        public final List<Tree> trees = new ArrayList<>();
        public final List<Weed> weed  = new ArrayList<>();
        public double[] roughStats;
        public List<Rocky> rocky;
    }

    // Finds trees and weed in the amplitude column above the seabed echo,
    // tracked locally from the echo data of each ping.
    public static Struct detectStructuresOld(Input in, Pings L, HQ.Result meshOff) {
        EchoAmplitudesReaderHolder: ;
        Amp.Reader R = in.amp.reader();
        final int n = in.amp.n;

        // Holds the bed leading-edge sample per ping; -1 marks a ping for which no column was
        // built.
        final int[] off = new int[n];
        Arrays.fill(off, -1);
        // Row i*200+k is the cell k centimetres above the bed edge of ping i; after thresholding
        // it holds the smoothed amplitude of marked cells and 0 elsewhere.
        byte[] volS = new byte[n * 200];      // amplitude column above the bed, 1 cm per cell
        // bvOk marks pings whose column was built; only those pings feed the along-track smoothing
        // and the thresholding.
        byte[] bv = new byte[n]; boolean[] bvOk = new boolean[n];
        float[]  raw = HqMath.nanArray(n);                            // strongest echo near the expected bed
        for (int i = 0; i < n; i++) {
            var echo = R.get(i);
            // depthView is used only where it exceeds 0.3 m; pings with no echo or a bed under 0.5
            // m keep raw at NaN.
            double dep = (in.depthView != null && in.depthView[i] > 0.3) ? in.depthView[i] : in.depth[i];
            if (echo == null || !(dep > 0.5)) continue;
            double res = res(in, i), os = off(in, i);
            final int NS = echo.length;
            int W = Math.max(1, ir(0.025 / res));
            // Searches from 0.80 m above to 0.30 m below the expected bed, clamped so o±W stays
            // inside the echo; if bo > to, nothing is found and raw stays NaN.
            int bo = (int) Math.max(W, rnd((dep - 0.80 - os) / res));
            int to = (int) Math.min(NS - 1 - W, rnd((dep + 0.30 - os) / res));
            int bestO = -1, bestS = -1;
            // Box sum of 2W+1 samples; the strict comparison keeps the shallowest of equal maxima.
            for (int o = bo; o <= to; o++) {
                int s = 0;
                for (int k = -W; k <= W; k++) s += (echo[o + k] & 0xFF);
                if (s > bestS) { bestS = s; bestO = o; }
            }
            if (bestO >= 0) raw[i] = (float) (bestO * res + os);
        }

        float[] sd = HqMath.nanArray(n);                                            // median over ±10 pings
        float[] tmp = new float[21];
        for (int i = 0; i < n; i++) {
            int m = 0;
            for (int a = Math.max(0, i - 10); a <= Math.min(n - 1, i + 10); a++) {
                if (!Float.isNaN(raw[a])) tmp[m++] = raw[a];
            }
            // At least 5 valid pings out of up to 21 are needed; with an even count, m>>1 takes
            // the upper middle, for example index 3 of 6.
            if (m > 4) {
                Arrays.sort(tmp, 0, m);
                sd[i] = tmp[m >> 1];
            }
        }

        for (int i = 0; i < n; i++) {                                         // column fill
            var echo = R.get(i);
            double bulkJ = sd[i];
            // Needs a smoothed bed deeper than 0.5 m and a known position and depth for the ping.
            if (echo == null || !(bulkJ > 0.5) || Float.isNaN(L.X[i]) || Float.isNaN(L.D[i])) continue;
            double res = res(in, i), os = off(in, i);
            final int NS = echo.length;
            int s0 = ir((bulkJ - os) / res);
            int W = Math.max(3, ir(0.12 / res));
            int from = Math.max(0, s0 - W), to = Math.min(NS - 1, s0 + W);
            int ps = -1, pv = 0;
            for (int k = from; k <= to; k++) {
                int vv = echo[k] & 0xFF;
                if (vv > pv) { pv = vv; ps = k; }
            }
            // Takes the strongest sample within ±W of the smoothed bed; a peak under 40 counts as
            // no bed echo.
            if (ps < 0 || pv < 40) continue;

            // walk up to the leading edge of the bed echo
            int hs = ps;
            while (hs > 0 && (echo[hs - 1] & 0xFF) > pv * 0.5 && ps - hs < W) hs--;

            // median amplitude of the water column, every third sample
            int bs = (int) Math.max(0.0, rnd((0.5 - os) / res));
            // be stops 0.5 m short of the bed edge so the bed echo stays out of the median; it is
            // at least bs+1.
            int be = Math.max(bs + 1, hs - ir(0.5 / res));
            int[] h = new int[256];
            int cnt = 0;
            for (int k = bs; k < be; k += 3) {
                h[echo[k] & 0xFF]++;
                cnt++;
            }
            // The median is the first level whose running count reaches half; for example, cnt=7
            // needs cc≥3.5, so the 4th sorted value. An empty window gives 0.
            int med = 0, cc = 0;
            while (med < 256 && cnt != 0) {
                cc += h[med];
                if (cc >= cnt / 2.0) break;
                med++;
            }

            off[i] = hs;
            bv[i] = (byte) med;
            bvOk[i] = true;
            // Cells that would read samples closer than 0.3 m to the transducer get the median
            // instead.
            final int lim = ir((0.3 - os) / res);
            for (int k = 0; k < 200; k++) {
                // Cell k reads the sample k centimetres above hs, so one centimetre is one cell
                // whatever the sample spacing.
                int src = hs - ir(k * 0.01 / res);
                volS[i * 200 + k] = src >= Math.max(0, lim) ? echo[src] : (byte) med;
            }
        }

        final int NW = 200;
        float[] b2D = new float[n * NW];
        float[] b3D = new float[n * NW];

        // 5-cell vertical mean; near the ends of the column fewer cells go into it.
        for (int i = 0; i < n; i++) {
            int b = i * NW;
            for (int k = 0; k < NW; k++) {
                double s = 0; int m = 0;
                for (int d = -2; d <= 2; d++) {
                    int kk = k + d;
                    if (kk >= 0 && kk < NW) {
                        s += (volS[kk + b] & 0xFF);
                        m++;
                    }
                }
                b2D[b + k] = (float) (s / m);
            }
        }
        // 5-ping mean across the track; it is 0 where none of the neighbouring pings has a column.
        for (int k = 0; k < NW; k++) {
            for (int i = 0; i < n; i++) {
                int m = 0; double s = 0;
                for (int d = -2; d <= 2; d++) {
                    int ii = i + d;
                    if (ii >= 0 && ii < n && bvOk[ii]) {
                        s += b2D[ii * NW + k];
                        m++;
                    }
                }
                b3D[i * NW + k] = m != 0 ? (float) (s / m) : 0;
            }
        }

        // cells clearly above the water-column median
        boolean[] mk = new boolean[n * NW];
        for (int i = 0; i < n; i++) {
            if (!bvOk[i]) continue;
            // A cell is marked only at 22 or more above the ping's water median; the lowest 3 cm
            // are never marked.
            final double cut = (bv[i] & 0xFF) + 22;
            for (int k = 3; k < NW; k++) {
                int o = i * NW + k;
                float v = b3D[o];
                if (v > cut) {
                    mk[o] = true;
                    volS[o] = (byte) Math.min(255, v);
                } else volS[o] = 0;
            }
        }

        // 8-connected flood fill over mk
        int[] comp = new int[n * NW];
        Arrays.fill(comp, -1);
        // Per region, k0..k1 is the ping range, s0..s1 the height range in centimetres, and top
        // the highest cell for each ping.
        class Comp {
            int area; double sumA;
            int k0, k1, s0, s1;
            LinkedHashMap<Integer, Integer> top = new LinkedHashMap<>();
        }
        List<Comp> comps = new ArrayList<>();
        // Cells are labelled when pushed, so none is pushed twice; the stack doubles when full.
        int[] stk = new int[1024];
        for (int i = 0; i < n; i++) {
            for (int k = 3; k < NW; k++) {
                int o = i * NW + k;
                if (!mk[o] || comp[o] >= 0) continue;
                int c = comps.size();
                Comp cp = new Comp();
                cp.k0 = cp.k1 = i; cp.s0 = cp.s1 = k;
                comps.add(cp);
                int sp = 0;
                comp[o] = c; stk[sp++] = o;
                while (sp > 0) {
                    int q = stk[--sp];
                    int i0 = q / NW, j0 = q - i0 * NW;
                    cp.area++; cp.sumA += (volS[q] & 0xFF);
                    if (i0 < cp.k0) cp.k0 = i0;
                    if (i0 > cp.k1) cp.k1 = i0;
                    if (j0 < cp.s0) cp.s0 = j0;
                    if (j0 > cp.s1) cp.s1 = j0;
                    Integer cur = cp.top.get(i0);
                    if (cur == null || j0 > cur) cp.top.put(i0, j0);
                    for (int di = -1; di <= 1; di++) {
                        int i1 = i0 + di;
                        if (i1 < 0 || i1 >= n) continue;
                        for (int dk_ = -1; dk_ <= 1; dk_++) {
                            int k2 = j0 + dk_;
                            if (k2 < 3 || k2 >= NW) continue;       // protect voxel range [3, NW)
                            int o2 = i1 * NW + k2;
                            if (!mk[o2] || comp[o2] >= 0) continue;
                            comp[o2] = c;
                            if (sp == stk.length) stk = Arrays.copyOf(stk, sp * 2);
                            stk[sp++] = o2;
                        }
                    }
                }
            }
        }

        Struct out = new Struct();
        for (Comp cp : comps) {
            // s0 is the lowest cell and s1 the highest; for example, a region spanning 40 to 80 cm
            // is dropped.
            if (cp.s0 > 35 || cp.s1 < 25) continue;         // must start within 35 cm of the bed and reach 25 cm
            // The region must span at least three pings.
            if (cp.k1 - cp.k0 < 2) continue;
            double tv = 0;
            for (int v : cp.top.values()) tv += v;
            // Share of the area under the top line that is marked; for example, tops of 50 and 50
            // with an area of 60 give 0.6.
            double fill = cp.area / Math.max(1.0, tv);

            double len = 0;                                          // track length covered
            // Each step between pings is capped at 1 m, and steps with a missing position are
            // skipped.
            for (int i = cp.k0 + 1; i <= cp.k1; i++) {
                if (!Float.isNaN(L.X[i]) && !Float.isNaN(L.X[i - 1]))
                    len += Math.min(1.0, HqMath.hypot((double) L.X[i] - L.X[i - 1], (double) L.Y[i] - L.Y[i - 1]));
            }
            double tall = cp.s1 * 0.01;
            // mean step of the top line between neighbouring pings
            int srn = 0;
            double srWin = 0;
            int prev = -1;
            for (int i = cp.k0; i <= cp.k1; i++) {
                Integer v = cp.top.get(i);
                if (v == null) { prev = -1; continue; }
                if (prev >= 0) {
                    srn++;
                    srWin += Math.abs(v - prev);
                }
                prev = v;
            }

            // For example, len 2 m with 12 steps totalling 12 cm gives a mean of 1 < 1.5, so the
            // region is dropped.
            if (len >= 1.5 && srn > 10 && srWin / srn < 1.5) continue; // long component with a smooth top line

            final double gate = 0.15;    // must clear the beam spread of the bed by 15 cm
            double roof = 0;
            // The worst bed-echo spread is taken over every third ping of the region.
            for (int i = cp.k0; i <= cp.k1; i += 3) {
                roof = Math.max(roof, spreadAt(L, meshOff, i));
            }
            if (tall < roof + gate) continue;
            // For example, tall 0.7, roof 0.35, len 1 and fill 0.5 pass through the second branch.
            final boolean shortTree =
                    len <= 5 && (
                            tall >= 1.0 && tall >= roof + 0.40
                                    || tall >= 0.60 && tall >= roof + 0.30 && len >= 0.8 && fill < 0.55);
            if (shortTree) {
                double sw = 0, sx = 0, sy = 0, sdep = 0;
                // Each ping's position is weighted by its top height in centimetres, so taller
                // columns pull the centre.
                for (var e : cp.top.entrySet()) {       // centre weighted by column height
                    int i = e.getKey(), k = e.getValue();
                    if (!Float.isNaN(L.X[i])) {
                        sx += L.X[i] * (double) k;
                        sy += L.Y[i] * (double) k;
                        sdep += L.D[i] * (double) k;
                        sw += k;
                    }
                }
                if (sw == 0) continue;
                int s0 = cp.k0, s1 = cp.k1;
                Tree t = new Tree();
                t.x = sx / sw;
                t.y = sy / sw;
                t.depth = sdep / sw;
                t.h = tall;
                t.w = len;
                t.fill = fill;
                // Heading in radians from the first ping of the region to the last.
                t.dir = StrictMath.atan2((double) L.Y[s1] - L.Y[s0], (double) L.X[s1] - L.X[s0]);
                t.i0 = s0;
                t.i1 = s1;
                out.trees.add(t);
                continue;
            }

            // Every other region gives weed points: pings whose top is at least 20 cm and clears
            // spread plus gate, each at least 0.25 m from the last point taken.
            int s0 = cp.k0;
            double wx = Double.NaN, wy = Double.NaN;
            for (int i = s0; i <= cp.k1; i++) {
                Integer k = cp.top.get(i);
                if (k == null || k < 20 || Float.isNaN(L.X[i])) continue;
                if (k * 0.01 < spreadAt(L, meshOff, i) + gate) continue;
                // wx is NaN until the first point is taken, so the first point is never skipped
                // here.
                if (finite(wx) && HqMath.hypot(L.X[i] - wx, L.Y[i] - wy) < 0.25) continue;
                Weed w = new Weed();
                w.x = L.X[i];
                w.y = L.Y[i];
                w.depth = L.D[i];
                w.h = k * 0.01;
                w.i = i;
                out.weed.add(w);
                wx = L.X[i];
                wy = L.Y[i];
            }
        }
        return out;
    }

    // sine and cosine of 10 degrees
    private static final double SIN10 = StrictMath.sin(0.17453292519943295), COS10 = StrictMath.cos(0.17453292519943295);

    // Vertical spread of the bed echo under ping i for a 10 degree beam,
    // widened by the local slope of the result grid where one is given.
    private static double spreadAt(Pings L, HQ.Result meshOff, int i) {
        final double zBed = L.D[i];
        // On a flat bed the spread is zBed(1-cos10); at 10 m that is about 0.152 m.
        if (meshOff == null || Float.isNaN(L.X[i])) return zBed * (1 - COS10);
        double fe = L.X[i] / meshOff.c, fn = L.Y[i] / meshOff.c;
        // The grid cell is clamped to [1, size-2] so that its four neighbours exist.
        int c = (int) Math.max(1, Math.min(meshOff.W - 2, rnd(fe))),
                r = (int) Math.max(1, Math.min(meshOff.H - 2, rnd(fn)));
        // Central differences give the slope, which is capped at 3; a slope of 0.2 at 10 m adds
        // 10*0.174*0.2, about 0.35 m.
        double gx = ((double) meshOff.base[r * meshOff.W + c + 1] - meshOff.base[r * meshOff.W + c - 1])
                / (meshOff.c * 2.0);
        double gy = ((double) meshOff.base[(r + 1) * meshOff.W + c] - meshOff.base[(r - 1) * meshOff.W + c])
                / (meshOff.c * 2.0);
        return zBed * (1 - COS10)
                + zBed * SIN10 * Math.min(3.0, HqMath.hypot(gx, gy));
    }


    // Rounds the exact binary value half up (away from zero) to the given decimals;
    // a negative input rounding to zero gives -0.0.
    static double toFixed(double x, int digits) {
        // NaN, infinities and magnitudes of 1e21 or more are returned unchanged.
        if (Double.isNaN(x) || Double.isInfinite(x) || Math.abs(x) >= 1e21) return x;
        // new BigDecimal(x) keeps the exact binary value, so 1.005, which is stored just below
        // that, rounds to 1.00 at two digits.
        double r = Double.parseDouble(
                new BigDecimal(x).setScale(digits, RoundingMode.HALF_UP).toPlainString());

        return (r == 0 && x < 0) ? -0.0 : r;
    }
}
