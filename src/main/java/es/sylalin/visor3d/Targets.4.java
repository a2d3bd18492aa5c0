/*
 * Detects small raised bottom targets ("rocks") along a track of sonar-like pings and defines the
 * plain data holders that pass results around. detectRocksOld drives the work: it finds each
 * ping's bottom echo edge and peak strength, builds an along-track distance, fits a local
 * quadratic to the edge, and scans for short runs that rise above the fit. It then checks each run
 * against the bottom on both sides, using side(). Weeds and trees in a Struct mask nearby pings.
 * Avg and the other private helpers compute box averages, row means and gap filling over byte
 * images.
 */
package es.sylalin.visor3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Targets {

    /**
     * Only i0 and i1 are read in this class: detectRocksOld masks every ping from i0 - 15 through
     * i1 + 15.
     */
    public static final class Tree {
        public double x;
        public double y;
        public double dir;
        public double depth;
        public double h;
        public double w;
        public double con;
        public double fill;
        public boolean forest;
        public int area;
        public double crown;
        public boolean faint;
        public boolean fallen;
        public int i0;
        public int i1;
        public double[] prof;
        public boolean promoted;
        public int[] span;
    }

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

    /**
     * Only i is read here, as the centre of a 31-ping masked window; ld and le start as NaN rather
     * than 0.
     */
    public static final class Weed {
        public double x;
        public double y;
        public double depth;
        public double h;
        public double len;
        public double con;
        public int i;
        public double ld = Double.NaN;
        public double le = Double.NaN;
        public int maxC;
        public int area;
        public int span;
        public boolean reseated;
        public int hiA;
        public boolean slopeTip;
        public boolean faint;
        public boolean bed;
    }

    public static final class Struct {
        /**
         * The weed and trees lists are final and created here, so detectRocksOld can iterate them
         * whenever the Struct itself is not null.
         */
        public final List<Weed> weed = new ArrayList<>();
        public final List<Tree> trees = new ArrayList<>();
        public List<Weed> bedHold;
        public byte[] bedP;
        public double bedC;
        public byte[] bedHt;
        public int bedW;
        public int bedH;
        public List<Rocky> rocky;
        public double[] roughStats;
    }

    /** Box average over a row-major byte image of n rows and R columns. */
    private static final class Avg {
        final byte[] F;
        final int n;
        final int R;

        Avg(byte[] pixels, int rowCount, int columnCount) {
            this.F = pixels;
            this.n = rowCount;
            this.R = columnCount;
        }

        /**
         * Window cells outside the image are skipped rather than clamped, so border pixels average
         * fewer cells; for example, row 0 with rowRadius 1 uses only rows 0 and 1. Bytes are read
         * as unsigned 0..255, and a window lying wholly outside the image yields 0.
         */
        double at(int row, int col, int rowRadius, int colRadius) {
            int count = 0;
            double sum = 0.0;
            for (int r = row - rowRadius; r <= row + rowRadius; r++) {
                if (r < 0 || r >= n) continue;
                int rowStart = R * r;
                for (int c = col - colRadius; c <= col + colRadius; c++) {
                    if (c < 0 || c >= R) continue;
                    sum += F[rowStart + c] & 0xff;
                    count++;
                }
            }
            return count != 0 ? sum / count : 0.0;
        }
    }

    public static final class Input {
        public Amp amp;
        public double[] depth;
        public double[] res;
        public double[] off;
        public double[] depthCol;
        /**
         * detectRocksOld prefers depthView for a ping when it exceeds 0.3, falling back to depth.
         */
        public double[] depthView;
        public boolean dualChannel;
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

}
