/*
 * Finds small seabed rocks in sonar amplitude lines. For each ping it locates the strongest bottom
 * return near the tracked depth and that return's leading edge. It then fits a local quadratic to
 * the edge along track, in distance units. Runs of pings where the measured edge sits shallower
 * than the fit become candidates, and each candidate must pass width, height, strength, fill,
 * ridge and reflectivity tests. The nested classes carry per-ping inputs and detection records,
 * and the weed and tree entries in Struct mask nearby pings out of the rock search.
 */
package es.sylalin.native3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Targets {

    /**
     * Weed record; detectRocksOld reads only its ping index i, clearing pings within 15 of it
     * before searching.
     */
    public static final class Weed {
        public int i;
        public double x;
        public double y;
        public double depth;
        public double len;
        public double con;
        public int maxC;
        public double h;
        public int area;
        public boolean faint;
        public boolean slopeTip;
        public boolean reseated;
        public int span;
        public int hiA;
        /**
         * NaN defaults mark ld and le as not yet assigned.
         */
        public double ld = Double.NaN;
        public double le = Double.NaN;
    }

    /**
     * Rock record filled by detectRocksOld: position and depth come from the peak ping i; h is the
     * bump height and w the width, floored at 0.2; str is peak amplitude divided by 255; dir is
     * the heading in radians from the run's first to last ping.
     */
    public static final class Rock {
        public int i;
        public double x;
        public double y;
        public double depth;
        public double h;
        public double w;
        public double str;
        public double dir;
        public boolean fromWeed;
    }

    /**
     * Tree record; detectRocksOld reads only i0 and i1, clearing that ping range plus 15 pings on
     * each side.
     */
    public static final class Tree {
        public boolean promoted;
        public boolean fallen;
        public boolean forest;
        public double x;
        public double y;
        public double depth;
        public double h;
        public double w;
        public double dir;
        public double con;
        public double fill;
        public double crown;
        public int area;
        public int i0;
        public int i1;
        public double[] prof;
        public boolean faint;
        public int[] span;
    }

    /**
     * The two lists are final and created empty, so detectRocksOld can loop over them with only a
     * null check on the Struct itself.
     */
    public static final class Struct {
        public final List<Tree> trees = new ArrayList<>();
        public final List<Weed> weed = new ArrayList<>();
        public List<Rocky> rocky;
        public double[] roughStats;
    }

    /**
     * Per-ping inputs indexed by ping number; detectRocksOld prefers depthView over depth when
     * depthView exceeds 0.3 at that ping.
     */
    public static final class Input {
        public Amp amp;
        public double[] res;
        public double[] off;
        public double[] depth;
        public double[] depthView;
        public double[] depthCol;
        public boolean dualChannel;
    }

    /**
     * Replaces a zero or NaN resolution with 0.01 so that divisions by it stay finite.
     */
    private static double rz(double value) {
        return value != 0.0 && !Double.isNaN(value) ? value : 0.01;
    }

    /**
     * Maps NaN to 0.0; zero and every other value pass through unchanged.
     */
    private static double oz(double value) {
        return value != 0.0 && !Double.isNaN(value) ? value : 0.0;
    }

    /**
     * Rows minus the offset expressed in samples; for example, rows 100, offset 2 and resolution
     * 0.05 give ir(60.0).
     */
    private static int row(int rows, double offset, double resolution) {
        return ir((double) rows - offset / resolution);
    }

    /**
     * Depth at the row, minus the offset, plus the height at the row scaled by the resolution.
     */
    private static double bottomAbs(float[] depth, float[] height, int row, double offset, double resolution) {
        return (double) depth[row] - offset + (double) height[row] * resolution;
    }

    /**
     * The row index is rows*offset/resolution floored and capped at maxRow-1; the result is the
     * larger of width and that row's depth plus height.
     */
    private static double tSq(double width, double height, float[][] depth, int maxRow, int ping, int rows, double offset, double resolution) {
        int idx = (int) Math.min(maxRow - 1, Math.floor((double) rows * offset / resolution));
        return Math.max(width, (double) depth[idx][ping] + height);
    }

    /**
     * Reads every 16th byte, so a 40-byte line samples indices 0, 16 and 32; a mean below 8 counts
     * as dark, and a null or empty line is dark too.
     */
    private static boolean dark(byte[] line) {
        if (line == null || line.length == 0) {
            return true;
        }
        double sum = 0.0;
        int count = 0;
        for (int i = 0; i < line.length; i += 16) {
            sum += line[i] & 255;
            ++count;
        }
        return count == 0 || sum / (double) count < 8.0;
    }

    /**
     * Mean amplitude of the window between start and end, converted to sample indices with each
     * ping's own resolution and offset. Every second sample is read, and pings whose mean is below
     * 3 are dropped. The result is NaN unless at least half of the pings in the clamped range
     * qualify; with 10 pings, 4 valid gives NaN and 5 valid gives their average.
     */
    private static double rawM(Amp.Reader r, double[] res, double[] off, int pings, int lo, int hi, double start, double end) {
        lo = Math.max(0, lo);
        hi = Math.min(pings - 1, hi);
        double sum = 0.0;
        int valid = 0;
        int count = 0;
        for (int p = lo; p <= hi; ++p) {
            ++count;
            byte[] amp = r.get(p);
            double rr = Targets.rz(res[p]);
            double oo = Targets.oz(off[p]);
            int s0 = (int) Math.max(0.0, Targets.rnd((start - oo) / rr));
            // When the window falls outside the line, s0 exceeds s1, n stays 0 and the ping is
            // skipped as invalid.
            int s1 = (int) Math.min(amp.length - 1, Targets.rnd((end - oo) / rr));
            double local = 0.0;
            int n = 0;
            for (int s = s0; s <= s1; s += 2) {
                local += (double) (amp[s] & 255);
                ++n;
            }
            if (n == 0 || local / (double) n < 3.0) continue;
            sum += local / (double) n;
            ++valid;
        }
        if (valid < count * 0.5 || valid == 0) {
            return Double.NaN;
        }
        return sum / (double) valid;
    }

    /**
     * Measures two windows of shadowWindow+1 pings, each beginning 8 pings beyond the run. When
     * both are finite the darker one wins; otherwise the finite one is used, and right may itself
     * be NaN.
     */
    private static double sideM(Amp.Reader r, double[] res, double[] off, int pings, int lo, int hi, int shadowWindow, double start, double end) {
        double left = Targets.rawM(r, res, off, pings, lo - 8 - shadowWindow, lo - 8, start, end);
        double right = Targets.rawM(r, res, off, pings, hi + 8, hi + 8 + shadowWindow, start, end);
        if (finite(left) && finite(right)) {
            return Math.min(left, right);
        }
        if (finite(left)) {
            return left;
        }
        return right;
    }

    /**
     * Fraction of samples, every second one from sampleLo to sampleHi, whose 1x5 box mean exceeds
     * depth plus max(18, 4*height) at that ping. It is NaN when no sample is visited.
     */
    private static double fside(Avg avg, float[] depth, float[] height, int pings, int lo, int hi, int sampleLo, int sampleHi) {
        lo = Math.max(0, lo);
        hi = Math.min(pings - 1, hi);
        int total = 0;
        int bright = 0;
        for (int i = lo; i <= hi; ++i) {
            double bottom = (double) depth[i] + Math.max(18.0, (double) height[i] * 4.0);
            int s0 = Math.max(0, sampleLo);
            int s1 = sampleHi;
            for (int s = s0; s <= s1; s += 2) {
                ++total;
                // The negated comparison counts a mean equal to the threshold as not bright.
                if (!(avg.at(i, s, 0, 2) > bottom)) continue;
                ++bright;
            }
        }
        return total == 0 ? Double.NaN : (double) bright / (double) total;
    }

    /**
     * The anchor is the median of the finite entries, or fallback when there are none. Each
     * non-finite entry takes the last finite value before it, and leading gaps take the anchor;
     * [NaN, 2, NaN, 5] becomes [anchor, 2, 2, 5].
     */
    private static void fillGaps(float[] a, double fallback) {
        int n = a.length;
        double anchor = fallback;
        float[] tmp = new float[n];
        int count = 0;
        for (int i = 0; i < n; ++i) {
            if (!finite(a[i])) continue;
            tmp[count] = a[i];
            ++count;
        }
        if (count != 0) {
            anchor = Targets.median(tmp, count);
        }
        double hold = Double.NaN;
        for (int j = 0; j < n; ++j) {
            if (finite(a[j])) {
                hold = a[j];
                continue;
            }
            a[j] = (float) (finite(hold) ? hold : anchor);
        }
    }

    /**
     * Row-major view of a frame with n rows of R bytes each.
     */
    private static final class Avg {
        final byte[] F;
        final int n;
        final int R;

        Avg(byte[] frame, int n, int rowLength) {
            this.F = frame;
            this.n = n;
            this.R = rowLength;
        }

        /** Mean amplitude over the in-bounds cells of a (2*rr+1) x (2*ss+1) box. */
        double at(int p, int sp, int rr, int ss) {
            double total = 0.0;
            int count = 0;
            for (int r0 = p - rr; r0 <= p + rr; ++r0) {
                if (r0 < 0 || r0 >= this.n) continue;
                int base = this.R * r0;
                for (int s = sp - ss; s <= sp + ss; ++s) {
                    if (s < 0 || s >= this.R) continue;
                    total += (double) (this.F[base + s] & 255);
                    ++count;
                }
            }
            // A box lying wholly outside the frame averages to 0.0.
            return count == 0 ? 0.0 : total / (double) count;
        }
    }

    /**
     * Works in stages: per-ping edge extraction, along-track distance, an amplitude cutoff, a
     * local fit with bump measure, masking, then run grouping and testing. It returns an empty
     * list when fewer than 50 pings yield an edge.
     */
    public static List<Rock> detectRocksOld(Input input, Pings pings, Struct struct) {
        Amp amp = input.amp;
        Amp.Reader reader = amp.reader();
        int pingCount = amp.n;
        float[] leading = HqMath.nanArray(pingCount);
        float[] strength = HqMath.nanArray(pingCount);
        // Leading edge and amplitude of the strongest bottom return in each ping
        for (int ping = 0; ping < pingCount; ++ping) {
            byte[] line = reader.get(ping);
            // A NaN depth fails the > 0.5 test, so that ping is skipped along with pings that have
            // a NaN position or depth.
            double trackedDepth = input.depthView != null && input.depthView[ping] > 0.3 ? input.depthView[ping] : input.depth[ping];
            if (line == null || !(trackedDepth > 0.5) || Float.isNaN(pings.X[ping]) || Float.isNaN(pings.D[ping])) continue;
            double resolution = Targets.res(input, ping);
            double offset = Targets.off(input, ping);
            int cells = line.length;
            // At resolution 0.005 this gives halfWin 5, so each candidate sums an 11-sample
            // window.
            int halfWin = Math.max(1, Targets.ir(0.025 / resolution));
            // The search spans from 0.8 above to 0.3 below the tracked depth and is clamped so the
            // summing window never leaves the line.
            int lower = (int) Math.max(halfWin, Targets.rnd((trackedDepth - 0.8 - offset) / resolution));
            int lastCell = cells - 1;
            int upper = (int) Math.min(lastCell - halfWin, Targets.rnd((trackedDepth + 0.3 - offset) / resolution));
            int best = -1;
            int bestSum = -1;
            for (int i = lower; i <= upper; ++i) {
                int total = 0;
                for (int local = -halfWin; local <= halfWin; ++local) {
                    total += line[i + local] & 255;
                }
                // The strict comparison keeps the shallowest window when sums tie.
                if (total > bestSum) {
                    best = i;
                    bestSum = total;
                }
            }
            if (best < 0) continue;
            int radius = halfWin * 2;
            int peak = best;
            int peakAmp = 0;
            for (int s = Math.max(0, best - radius); s <= Math.min(lastCell, best + radius); ++s) {
                if ((line[s] & 255) > peakAmp) {
                    peakAmp = line[s] & 255;
                    peak = s;
                }
            }
            int tail = peak;
            // Walks upward while the previous sample exceeds half the peak, for at most 30
            // samples; with peak 200 it stops before the first sample at or below 100.
            while (tail > 0 && (line[tail - 1] & 255) > (double) peakAmp * 0.5 && peak - tail < 30) {
                --tail;
            }
            leading[ping] = (float) ((double) tail * resolution + offset);
            strength[ping] = peakAmp;
        }
        int[] usable = new int[pingCount];
        int validCount = 0;
        for (int ping = 0; ping < pingCount; ++ping) {
            if (Float.isNaN(leading[ping])) continue;
            usable[validCount++] = ping;
        }
        List<Rock> rocks = new ArrayList<Rock>();
        if (validCount < 50) {
            return rocks;
        }
        // Cumulative along-track distance, each step capped at 2
        double[] along = new double[validCount];
        for (int i = 1; i < validCount; ++i) {
            // Capping each step at 2 keeps a position jump from opening a false gap between
            // neighbouring pings.
            along[i] = along[i - 1] + Math.min(2.0, HqMath.hypot((double) pings.X[usable[i]] - (double) pings.X[usable[i - 1]], (double) pings.Y[usable[i]] - (double) pings.Y[usable[i - 1]]));
        }
        double[] ampSample = new double[(validCount + 2) / 3];
        int count = 0;
        for (int j = 0; j < validCount; j += 3) {
            ampSample[count++] = strength[usable[j]];
        }
        Arrays.sort(ampSample, 0, count);
        // Takes the 70th percentile of every third strength; with 60 samples, index 42 of the
        // sorted values.
        double ampCut = ampSample[(int) Math.floor((double) count * 0.7)];
        // Local quadratic fit of the bottom line; bump is how far the fit lies below the measured edge
        float[] bump = new float[validCount];
        float[] aimDepth = HqMath.nanArray(validCount);
        int localStart = 0;
        int localEnd = 0;
        // Both window bounds only advance, giving a span of pings within 2 along-track distance on
        // either side of the current ping.
        for (int ping = 0; ping < validCount; ++ping) {
            while (along[ping] - along[localStart] > 2.0) {
                ++localStart;
            }
            while (localEnd + 1 < validCount && along[localEnd + 1] - along[ping] <= 2.0) {
                ++localEnd;
            }
            double sumW = 0.0;
            double sX = 0.0;
            double sXX = 0.0;
            double sXXX = 0.0;
            double sXXXX = 0.0;
            double sY = 0.0;
            double sXY = 0.0;
            double sXXY = 0.0;
            for (int j = localStart; j <= localEnd; j += 2) {
                double x = along[j] - along[ping];
                // Skipping points within 0.5 keeps the rock itself from pulling the fitted bottom
                // toward it.
                if (Math.abs(x) < 0.5) continue;
                double y = (double) leading[usable[j]];
                double x2 = x * x;
                sumW += 1.0;
                sX += x;
                sXX += x2;
                sXXX += x2 * x;
                sXXXX += x2 * x2;
                sY += y;
                sXY += x * y;
                sXXY += x2 * y;
            }
            // At least 8 points are required. Where no fit is made, bump stays 0 and aimDepth
            // stays NaN, so that ping can neither seed nor extend a run.
            if (sumW >= 8.0) {
                // The sums form the normal equations of a quadratic least-squares fit. Replacing
                // the first column with the y sums gives the constant term by Cramer's rule, which
                // is the fitted depth at the current ping, where x is 0.
                double det = Targets.det(sumW, sX, sXX, sX, sXX, sXXX, sXX, sXXX, sXXXX);
                if (!(Math.abs(det) < 1.0E-9)) {
                    double aim = Targets.det(sY, sX, sXX, sXY, sXX, sXXX, sXXY, sXXX, sXXXX) / det;
                    aimDepth[ping] = (float) aim;
                    bump[ping] = (float) (aim - (double) leading[usable[ping]]);
                }
            }
        }
        // Pings near known weed and trees are not considered
        boolean[] cleared = new boolean[pingCount];
        if (struct != null) {
            for (Weed weed : struct.weed) {
                for (int p = Math.max(0, weed.i - 15); p <= Math.min(pingCount - 1, weed.i + 15); ++p) {
                    cleared[p] = true;
                }
            }
            for (Tree tree : struct.trees) {
                for (int p = Math.max(0, tree.i0 - 15); p <= Math.min(pingCount - 1, tree.i1 + 15); ++p) {
                    cleared[p] = true;
                }
            }
        }
        int ping = 0;
        while (ping < validCount) {
            // A run starts only at a ping with bump of at least 0.1 that is not cleared. Extension
            // accepts bumps of at least 0.05 within 1.6 of the first ping and does not check the
            // mask.
            if (bump[ping] < 0.1 || cleared[usable[ping]]) {
                ++ping;
                continue;
            }
            int first = ping;
            int last = ping;
            int next;
            while (true) {
                next = last + 1;
                if (next >= validCount || !(bump[next] >= 0.05) || !(along[next] - along[first] < 1.6)) break;
                last = next;
            }
            int peakIdx = first;
            double heightBump = 0.0;
            double peakStrength = 0.0;
            // The strict comparison keeps the first ping that has the largest bump.
            for (int i2 = first; i2 <= last; ++i2) {
                if (bump[i2] > heightBump) {
                    heightBump = bump[i2];
                    peakIdx = i2;
                }
                peakStrength = Math.max(peakStrength, (double) strength[usable[i2]]);
            }
            double rockWidth = along[last] - along[first];
            int insideHits = 0;
            int insideCount = 0;
            // Fill test: counts samples between the leading edge and the fitted depth that are
            // brighter than half that ping's peak.
            for (int j = first; j <= last; ++j) {
                int p = usable[j];
                byte[] line = reader.get(p);
                double resolution = Targets.res(input, p);
                double offset = Targets.off(input, p);
                if (Float.isNaN(aimDepth[j])) continue;
                int lower = Targets.ir(((double) leading[p] - offset) / resolution);
                int upper = Targets.ir(((double) aimDepth[j] - offset) / resolution);
                double limit = (double) strength[p] * 0.5;
                for (int sample = lower; sample < upper; ++sample) {
                    if (sample >= line.length) break;
                    ++insideCount;
                    if ((line[sample] & 255) > limit) {
                        ++insideHits;
                    }
                }
            }
            double borderRatio = insideCount != 0 ? (double) insideHits / (double) insideCount : 0.0;
            // Each side profile comes from pings 0.15 to 0.7 along-track beyond either end of the
            // run.
            double[] sideBefore = Targets.side(along, leading, strength, usable, validCount, first, last, along[first] - 0.7, along[first] - 0.15);
            double[] sideAfter = Targets.side(along, leading, strength, usable, validCount, first, last, along[last] + 0.15, along[last] + 0.7);
            double floor = leading[usable[peakIdx]];
            // On each side the median edge must lie at least 60% of the bump height deeper than
            // the edge at the peak ping.
            boolean ridge = sideBefore != null && sideAfter != null && sideBefore[0] - floor >= 0.6 * heightBump && sideAfter[0] - floor >= 0.6 * heightBump;
            // The peak must be at least 15% brighter than the brighter of the two side medians.
            boolean reflective = sideBefore != null && sideAfter != null && peakStrength >= Math.max(sideBefore[1], sideAfter[1]) * 1.15;
            // For example, width 0.5, height 0.3, fill 0.7 and strength at the cutoff pass,
            // provided both side tests hold.
            if (rockWidth >= 0.1 && rockWidth <= 1.2 && heightBump >= 0.1 && heightBump <= 1.2 && peakStrength >= ampCut && borderRatio >= 0.65 && ridge && reflective) {
                Rock rock = new Rock();
                int cSample = usable[peakIdx];
                int firstPing = usable[first];
                int lastPing = usable[last];
                rock.x = pings.X[cSample];
                rock.y = pings.Y[cSample];
                rock.depth = pings.D[cSample];
                rock.h = heightBump;
                rock.w = Math.max(0.2, rockWidth);
                rock.str = peakStrength / 255.0;
                rock.dir = StrictMath.atan2((double) pings.Y[lastPing] - (double) pings.Y[firstPing], (double) pings.X[lastPing] - (double) pings.X[firstPing]);
                rock.i = cSample;
                rocks.add(rock);
            }
            // The next scan resumes just past the run, whether or not it was accepted, so every
            // loop pass advances.
            ping = next;
        }
        return rocks;
    }

    /**
     * Scans at most 400 indices beyond each end of the run and returns null with fewer than 3
     * matches. Edge and amplitude are sorted separately, so the two medians can come from
     * different pings; for even n the upper middle element is taken.
     */
    private static double[] side(double[] rng, float[] lead, float[] amp, int[] usable, int count, int rockFirst, int rockLast, double aLo, double aHi) {
        int first = Math.max(0, rockFirst - 400);
        int last = Math.min(count - 1, rockLast + 400);
        float[] leadSample = new float[last - first + 1];
        float[] ampSample = new float[leadSample.length];
        int n = 0;
        for (int j = first; j <= last; ++j) {
            if (!(rng[j] >= aLo) || !(rng[j] <= aHi)) continue;
            leadSample[n] = lead[usable[j]];
            ampSample[n] = amp[usable[j]];
            ++n;
        }
        if (n < 3) {
            return null;
        }
        Arrays.sort(leadSample, 0, n);
        Arrays.sort(ampSample, 0, n);
        int mid = n >> 1;
        return new double[]{leadSample[mid], ampSample[mid]};
    }
}
