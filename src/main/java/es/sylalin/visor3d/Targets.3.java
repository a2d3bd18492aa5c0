/*
 * Finds standing trees and lower weed echoes in a log of sonar amplitude slices and returns them
 * in a Struct. detectApp smooths the reference bottom in 10-slice blocks and resamples every slice
 * onto a fixed 0.02 m depth grid hung from it. It refines the bottom with a dynamic-programming
 * path over 0.05 m steps and shifts the grid so that bottom sits on row yBed. Avg box means over
 * this aligned image then feed the background statistics, per-slice echo heights, and the tree and
 * weed tests. Each stage fills arrays the next reads, and accepted trees are excluded from weed.
 */
package es.sylalin.visor3d;
import java.util.ArrayList;
import java.util.List;

/**
 * Detects trees and weed in sonar amplitude data.
 */
public final class Targets {

    /**
     * Sine and cosine of 10 degrees (the argument is pi/18 radians); they scale depthLocal in the
     * tree height test and the weed slope test.
     */
    private static final double SIN10 = StrictMath.sin(0.17453292519943295);
    private static final double COS10 = StrictMath.cos(0.17453292519943295);

    /**
     * detectApp returns this, adding accepted trees and weed to the two final lists in the order
     * they pass their tests.
     */
    public static final class Struct {
        public double bedC;
        public int bedH;
        public List<Weed> bedHold;
        public byte[] bedHt;
        public byte[] bedP;
        public int bedW;
        public List<Rocky> rocky;
        public double[] roughStats;
        public final List<Tree> trees = new ArrayList<>();
        public final List<Weed> weed = new ArrayList<>();
    }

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

}
