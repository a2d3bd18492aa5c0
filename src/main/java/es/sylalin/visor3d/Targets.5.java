/*
 * Finds underwater structures and fish in the per-ping echo amplitude rows. detectStructuresOld
 * first locates the bottom in each ping and takes a running median of it. It then resamples the
 * echo into a 2 m profile of 1 cm cells above the bottom top, smooths it and keeps the cells above
 * the water background. It groups those cells into 8-connected components and sorts them into
 * trees or weed tips, comparing each against the beam-footprint height from spreadAt. detectFish
 * takes the per-ping segments built by fishSegs, computed in parallel batches, and links them from
 * ping to ping into chains by depth overlap; each finished chain goes to closeFishP.
 */
package es.sylalin.visor3d;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Detection of structures and fish in the echo amplitudes. */
public final class Targets {
    // sin/cos of 10 degrees, used for the slope footprint model
    private static final double SIN10 = StrictMath.sin(0.17453292519943295);
    private static final double COS10 = StrictMath.cos(0.17453292519943295);

    /**
     * Per-run inputs. For each ping, detectStructuresOld uses depthView instead of depth when
     * depthView exists and exceeds 0.3. The res and off values are read through the res and off
     * helpers, and a bin index maps to depth as bin * res + off.
     */
    public static final class Input {
        public Amp amp;
        public double[] depth;
        public double[] depthCol;
        public double[] depthView;
        public boolean dualChannel;
        public double[] off;
        public double[] res;
    }

    /**
     * One fish or school result; detectFish collects these through closeFishP.
     */
    public static final class Fish {
        public double amp;
        public double depth;
        public double dir;
        public int first;
        public int lastI;
        public int pings;
        public double rise;
        public double run;
        public double sag;
        public boolean school;
        public double thk;
        public double x;
        public double y;
    }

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

    /**
     * A tall echo component. detectStructuresOld sets x, y and depth as a centroid weighted by top
     * height, and also h, w, fill, dir, i0 and i1; the other fields keep their defaults there.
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
     * A single weed tip. detectStructuresOld sets only x, y, depth, h and i.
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
         * ld and le start as NaN so that an unset value differs from a real zero.
         */
        public double ld = Double.NaN;
        public double le = Double.NaN;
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
                                // Heading in radians from the component's first ping position to
                                // its last.
                                tree.dir = StrictMath.atan2((double) pings.Y[last] - pings.Y[first],
                                        (double) pings.X[last] - pings.X[first]);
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
}
