/*
 * Cleans up a finished target-detection result from echogram amplitude data. It drops trees and
 * weed whose echoes look like horizontal layer noise, turns groups of hard-looking trees into
 * rocks, and adds fish seen as short loud streaks that earlier stages did not report. post runs
 * the three passes in that order and records, for each pass, a count in result.post and whole
 * milliseconds in result.postMs. Each target is judged in parallel through Textures.par, with one
 * Amp.Reader per worker range; list edits happen afterwards on one thread. Fish recovery runs
 * last, so its overlap test sees only the trees that survived pruning.
 */
package es.sylalin.visor3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class TargetsExtra {
    /**
     * Public and mutable; when false, post returns before touching the result.
     */
    public static boolean ENABLED = true;
    /**
     * Height of one averaging band in depth units. binMean averages the samples from depth to
     * depth + BIN, and most scans step through depth by this amount.
     */
    static final double BIN = 0.05;
    /**
     * Column stride for fish work: candidates are traced on every second ping. close multiplies
     * the match count by it to estimate coverage, and clearFish's side and deep scans also step by
     * it.
     */
    static final int FS = 2;

    private TargetsExtra() {
    }

    static void post(final Targets.Input input,
                     final Pings pings,
                     HQ.Result disto,
                     final Targets.Result result) {
        // struct is required by all three passes; result.rocks and result.fish may still be null,
        // and the tree and fish passes check those themselves.
        if (!ENABLED || result.struct == null) {
            return;
        }
        // Elapsed nanoseconds are reduced to milliseconds by integer division, so a pass under 1
        // ms is recorded as 0.
        long t = System.nanoTime();
        int[] cTree = pruneLayerNoiseTrees(input, pings, result.struct, result.rocks);
        // cTree[0] counts every removed tree, including those merged into rocks; cTree[1] counts
        // rocks added, one per group; cTree[2] counts the trees merged into those rocks.
        result.post.put("extraFalseTrees", cTree[0] - cTree[2]);
        result.post.put("extraTreesToRocks", cTree[1]);
        result.postMs.put("extraFalseTrees", (System.nanoTime() - t) / 1_000_000L);

        t = System.nanoTime();
        // The weed count is the number of weed entries removed from struct.weed.
        result.post.put("extraFalseWeed", pruneLayerNoiseWeed(input, pings, result.struct));
        result.postMs.put("extraFalseWeed", (System.nanoTime() - t) / 1_000_000L);

        t = System.nanoTime();
        // The recorded count is fish actually appended, after duplicates and overlaps with trees
        // are skipped.
        result.post.put("extraClearFish", recoverClearFish(input, pings, result.struct, result.fish));
        result.postMs.put("extraClearFish", (System.nanoTime() - t) / 1_000_000L);
    }

    static int[] pruneLayerNoiseTrees(final Targets.Input input,
                                      final Pings pings,
                                      final Targets.Struct struct,
                                      final List<Targets.Rock> rocks) {
        final List<Targets.Tree> trees = struct.trees;
        // drop and score share the index order of trees. Each worker writes only its own [a, b)
        // range, so the arrays need no locking.
        final boolean[] drop = new boolean[trees.size()];
        final int[] score = new int[trees.size()];
        Textures.par(trees.size(), new Textures.Rows() {
            @Override
            public void run(int a, int b) {
                Amp.Reader r = input.amp.reader();
                for (int t = a; t < b; t++) {
                    score[t] = judgeTree(input, pings, r, trees.get(t));
                    if (score[t] != 0) drop[t] = true;
                }
            }
        });
        int promoted = 0;
        int promotedTrees = 0;
        // Without a rock list, score-2 trees are simply dropped like score-1 trees and both
        // promotion counts stay 0.
        if (rocks != null) {
            List<Targets.Tree> strong = new ArrayList<>();
            for (int i = 0; i < trees.size(); i++)
                if (score[i] == 2) strong.add(trees.get(i));
            // i0 + i1 is twice the midpoint ping, so sorting on it puts neighbours along the track
            // next to each other for the grouping scan.
            Collections.sort(strong, new Comparator<Targets.Tree>() {
                @Override
                public int compare(Targets.Tree a, Targets.Tree b) {
                    return Integer.compare(a.i0 + a.i1, b.i0 + b.i1);
                }
            });
            // Group neighbouring strong trees and turn each group into one rock.
            for (int i = 0; i < strong.size(); ) {
                int j = i + 1;
                // A group grows while consecutive midpoints are under 150 pings apart and depths
                // differ by under 1.0. For example, midpoints 100, 220 and 400 at equal depth give
                // groups {100, 220} and {400}. Because links are chained, one group can span far
                // more than 150 pings end to end.
                while (j < strong.size()
                        && (strong.get(j).i0 + strong.get(j).i1) / 2
                        - (strong.get(j - 1).i0 + strong.get(j - 1).i1) / 2 < 150
                        && Math.abs(strong.get(j).depth - strong.get(j - 1).depth) < 1.0) {
                    j++;
                }
                // Position and depth are plain means over the group, height is the tallest member,
                // and the ping span runs from the smallest i0 to the largest i1.
                double x = 0.0, y = 0.0, depth = 0.0, h = 0.0;
                int s0 = Integer.MAX_VALUE, s1 = 0;
                for (int k = i; k < j; k++) {
                    Targets.Tree tr = strong.get(k);
                    x += tr.x;
                    y += tr.y;
                    depth += tr.depth;
                    h = Math.max(h, tr.h);
                    s0 = Math.min(s0, tr.i0);
                    s1 = Math.max(s1, tr.i1);
                }
                x /= j - i;
                y /= j - i;
                depth /= j - i;
                int mid = (s0 + s1) / 2;
                // A group is skipped when its midpoint is within 150 pings and its depth within
                // 1.0 of any rock in the list, including rocks added earlier in this loop. Its
                // trees are still removed by keep.
                boolean dup = false;
                for (Targets.Rock r : rocks) {
                    if (Math.abs(r.i - mid) < 150 && Math.abs(r.depth - depth) < 1.0) {
                        dup = true;
                        break;
                    }
                }
                if (!dup) {
                    Targets.Rock r = new Targets.Rock();
                    // The span is clamped to valid ping indices before positions are read.
                    int a = Math.max(0, s0);
                    int b = Math.min(pings.n - 1, s1);
                    // Length is the straight-line distance between the span's end positions, or
                    // 0.6 when either end has no position.
                    double length = (!Float.isNaN(pings.X[a]) && !Float.isNaN(pings.X[b]))
                            ? HqMath.hypot((double) pings.X[b] - pings.X[a], (double) pings.Y[b] - pings.Y[a])
                            : 0.6;
                    r.x = x;
                    r.y = y;
                    r.depth = depth;
                    // Height is clamped to [0.3, 1.5] and width to [0.4, 1.5]; a group 3.2 long
                    // gets width 1.5.
                    r.h = Math.max(0.3, Math.min(1.5, h));
                    r.w = Math.max(0.4, Math.min(1.5, length));
                    r.str = 0.9;
                    r.i = mid;
                    // Heading runs from the first to the last span ping. It is 0 when a position
                    // is missing or the span is a single ping.
                    r.dir = (!Float.isNaN(pings.X[a]) && !Float.isNaN(pings.X[b]) && b > a)
                            ? StrictMath.atan2((double) pings.Y[b] - pings.Y[a], (double) pings.X[b] - pings.X[a])
                            : 0.0;
                    rocks.add(r);
                    promoted++;
                    promotedTrees += j - i;
                }
                // Jumping to j visits each strong tree exactly once.
                i = j;
            }
        }
        // keep runs only after grouping, because compacting trees earlier would break the index
        // match between score and trees.
        return new int[]{keep(trees, drop), promoted, promotedTrees};
    }

    // 0 keeps the tree, 1 drops it as layer noise, 2 drops it and promotes it to a rock.
    static int judgeTree(Targets.Input input,
                         Pings pings,
                         Amp.Reader reader,
                         Targets.Tree tree) {
        // z is the top of the tree; every feature examines the water from z down to the tree's
        // base depth.
        double z = tree.depth - tree.h;
        double contrast = contrast(input, pings, reader, tree.i0, tree.i1, z, tree.depth);
        double texture = texture(input, pings, reader, tree.i0, tree.i1, z, tree.depth);
        // A missing texture becomes 1.0, which is above every texture limit below, so it never
        // counts as smooth.
        if (Double.isNaN(texture)) texture = 1.0;
        double[] hard = hardness(input, pings, reader, tree.i0, tree.i1, z, tree.depth);
        double[] relief = relief(pings, tree.i0, tree.i1, z, 3.0);
        // Rock test: the band is moderately bright against the water-to-bottom scale (hard[0] in
        // [1.38, 3)), nearly every band sample is hotter than the reference (hard[1] >= 0.98),
        // texture is smooth, and the steepest bottom slope is at least 0.2.
        if (hard[0] >= 1.38 && hard[0] < 3.0 && hard[1] >= 0.98 && texture < 0.13 && relief[0] >= 0.2) {
            return 2;
        }
        // A steep bottom together with a hot or very smooth band is treated as layer noise.
        if (relief[0] >= 0.38 && (hard[1] >= 0.60 || texture < 0.10)) {
            return 1;
        }
        // relief[2] is the mean bottom under the tree minus the mean bottom around it. At -0.42 or
        // below, the bottom under the tree is a bump at least 0.42 shallower than its
        // surroundings.
        if (relief[2] <= -0.42) return 1;
        // Without a contrast value the remaining tests cannot run, so the tree is kept.
        if (Double.isNaN(contrast)) return 0;
        if (contrast < 1.35) return 1;
        // For example, contrast 1.8 with texture 0.08 is dropped by the first half. Contrast 1.8
        // with texture 0.12 fails both halves and goes on to the next tests.
        if (contrast < 2.1 && texture < 0.10 || contrast < 1.6 && texture < 0.13) {
            return 1;
        }
        if (contrast < 4.0 && texture < 0.09 && hard[1] < 0.75) return 1;
        // The layer search runs from 0.3 above the top to 0.2 above the base. The tree is dropped
        // when, at some depth band, at least half of the sampled nearby pings show a bright thin
        // line there.
        if (contrast < 3.0 && texture < 0.22 && layer(input, pings, reader,
                tree.i0, tree.i1, z - 0.3, tree.depth - 0.2) >= 0.5) {
            return 1;
        }
        return 0;
    }

    static int pruneLayerNoiseWeed(final Targets.Input input,
                                   final Pings pings,
                                   Targets.Struct struct) {
        final List<Targets.Weed> weed = struct.weed;
        final boolean[] drop = new boolean[weed.size()];
        // Weed is judged in parallel like trees; removal again happens afterwards in keep.
        Textures.par(weed.size(), new Textures.Rows() {
            @Override
            public void run(int a, int b) {
                Amp.Reader r = input.amp.reader();
                for (int i = a; i < b; i++) {
                    drop[i] = judgeWeed(input, pings, r, weed.get(i));
                }
            }
        });
        return keep(weed, drop);
    }

    static boolean judgeWeed(Targets.Input input,
                             Pings pings,
                             Amp.Reader reader,
                             Targets.Weed weed) {
        double z = weed.depth - weed.h;
        // The weed is judged over a window of 8 pings on each side of weed.i; the feature
        // functions clamp that window to the data.
        double contrast = contrast(input, pings, reader, weed.i - 8, weed.i + 8, z, weed.depth);
        if (Double.isNaN(contrast)) return false;
        // A contrast of about 1, meaning the band is roughly as bright as the far reference, marks
        // the weed as background.
        if (contrast >= 0.97 && contrast < 1.30) return true;
        // The layer share required here is 0.65, stricter than the 0.5 used for trees.
        if (contrast < 2.5 && layer(input, pings, reader, weed.i - 8, weed.i + 8, z - 0.3, weed.depth - 0.2) >= 0.65) {
            return true;
        }
        // Texture and anisotropy are computed only when the cheaper tests have not already
        // decided. A NaN from either makes its comparison false, so the weed is kept.
        double texture = texture(input, pings, reader, weed.i - 8, weed.i + 8, z, weed.depth);
        return weed.h >= 1.30
                && texture < 0.09
                && aniso(input, pings, reader, weed.i - 20, weed.i + 20, z, weed.depth) >= 0.42;
    }

    /**
     * Compacts the list in place, preserving order, and returns how many entries were removed. The
     * list is left untouched when nothing is dropped; drop must cover every index of values.
     */
    private static <T> int keep(List<T> values, boolean[] drop) {
        List<T> out = new ArrayList<>(values.size());
        int removed = 0;
        for (int i = 0; i < values.size(); i++) {
            if (drop[i]) removed++;
            else out.add(values.get(i));
        }
        if (removed > 0) {
            values.clear();
            values.addAll(out);
        }
        return removed;
    }

    /**
     * Sample spacing of ping i; 0 or NaN falls back to 0.01 so that divisions by it stay finite.
     */
    static double res(Targets.Input input, int i) {
        double r = input.res[i];
        return r != 0.0 && !Double.isNaN(r) ? r : 0.01;
    }

    /**
     * Depth of the first sample of ping i; 0 or NaN gives 0.
     */
    static double off(Targets.Input input, int i) {
        double r = input.off[i];
        return r != 0.0 && !Double.isNaN(r) ? r : 0.0;
    }

    /**
     * Averages the unsigned samples covering [depth, depth + BIN). With res 0.015625 and off 0,
     * depth 1.0 gives j = 64 and k = 67, so samples 64 to 66 are averaged.
     */
    static double binMean(byte[] bins, double res, double off, double depth) {
        int j = (int) Math.floor((depth - off) / res);
        int k = (int) Math.floor((depth + BIN - off) / res);
        // When res exceeds BIN, j and k can coincide, for example j = k = 16 at res 0.0625. At
        // least one sample is then forced.
        if (k <= j) k = j + 1;
        // -1 marks a band outside the ping; real means are never negative, so callers test v >= 0.
        if (j < 0 || k > bins.length) return -1.0;
        int sum = 0;
        for (int h = j; h < k; h++) sum += bins[h] & 0xff;
        return sum / (double) (k - j);
    }

    /**
     * Tries a 1500-ping reference window with a 0.4 bottom gate first, and accepts it when it has
     * a value and covers at least 30% of the bands. Otherwise it retries with 6000 pings and a
     * 0.25 gate, falling back to the first result, which may be NaN.
     */
    static double contrast(Targets.Input input,
                           Pings pings,
                           Amp.Reader reader,
                           int i0,
                           int i1,
                           double z,
                           double depth) {
        double[] a = feats(input, pings, reader, i0, i1, z, depth, 1500, 0.4, 0.20);
        if (!Double.isNaN(a[0]) && a[1] >= 0.3) {
            return a[0];
        }
        double[] b = feats(input, pings, reader, i0, i1, z, depth, 6000, 0.25, 0.20);
        return !Double.isNaN(b[0]) ? b[0] : a[0];
    }

    /**
     * Returns {summed band means over the target divided by summed q-quantiles of the same bands
     * in far pings, fraction of bands that had both}. Bands run from z in BIN steps down to 0.12
     * above the target depth.
     */
    static double[] feats(Targets.Input input,
                          Pings pings,
                          Amp.Reader reader,
                          int i0,
                          int i1,
                          double z,
                          double depth,
                          int far,
                          double gate,
                          double q) {
        int n = input.amp.n;
        i0 = Math.max(0, i0);
        i1 = Math.min(n - 1, i1);
        if (i1 < i0) return new double[]{Double.NaN, 0.0};
        // For example, z = 2.0 and depth = 3.0 give ceil(0.88 / 0.05) = 18 bands.
        int nb = Math.max(1, (int) Math.ceil((depth - 0.12 - z) / BIN));
        double[] sumTop = new double[nb];
        int[] cntTop = new int[nb];
        // At most about 40 target pings are sampled, whatever the span length.
        int step = Math.max(1, (i1 - i0 + 1) / 40);
        for (int i = i0; i <= i1; i += step) {
            double dep = Float.isNaN(pings.D[i]) ? depth : pings.D[i];
            byte[] bins = reader.get(i);
            double res = res(input, i);
            double off = off(input, i);
            for (int b = 0; b < nb; b++) {
                double d = z + b * BIN;
                // Bands stop 0.12 above this ping's own bottom, which keeps the bottom echo out of
                // the target level.
                if (d + 0.12 > dep) break;
                double v = binMean(bins, res, off, d);
                if (v >= 0.0) {
                    sumTop[b] += v;
                    cntTop[b]++;
                }
            }
        }
        // Pings within 60 of the target are left out of the reference so the target's own edges do
        // not count as background.
        int ignore0 = i0 - 60;
        int ignore1 = i1 + 60;
        double[][] far0 = new double[nb][];
        int[] farCnt = new int[nb];
        for (int i = Math.max(0, i0 - far), stop = Math.min(n - 1, i1 + far),
             step2 = Math.max(1, (stop - i + 1) / 300); i <= stop; i += step2) {
            if (i >= ignore0 && i <= ignore1 || Float.isNaN(pings.D[i])) continue;
            double dep = pings.D[i];
            // Reference pings whose bottom lies within gate of z are skipped, and bands stop gate
            // above the bottom.
            if (z + gate > dep) continue;
            byte[] bins = reader.get(i);
            double res = res(input, i);
            double off = off(input, i);
            for (int b = 0; b < nb; b++) {
                double d = z + b * BIN;
                if (d + gate > dep) break;
                double v = binMean(bins, res, off, d);
                if (v >= 0.0) {
                    // Per-band arrays are allocated only when needed and hold at most 301 values;
                    // any extra values are ignored.
                    if (far0[b] == null) far0[b] = new double[301];
                    if (farCnt[b] < far0[b].length) far0[b][farCnt[b]++] = v;
                }
            }
        }
        double sum = 0.0;
        double ref = 0.0;
        int count = 0;
        for (int b = 0; b < nb; b++) {
            // A band counts only if it has a target value and at least 15 reference values.
            if (cntTop[b] == 0 || farCnt[b] < 15) continue;
            count++;
            Arrays.sort(far0[b], 0, farCnt[b]);
            sum += sumTop[b] / cntTop[b];
            // The reference is the value at index floor(count * q); with q 0.20 and 40 values that
            // is index 8. Summing before dividing gives a ratio of sums, so brighter bands weigh
            // more.
            ref += far0[b][(int) (farCnt[b] * q)];
        }
        double cover = count / (double) nb;
        // ref stays 0 when no band qualified, which yields NaN.
        return new double[]{ref > 0.0 ? sum / ref : Double.NaN, cover};
    }

    /**
     * Returns the mean, over 0.10-deep slabs, of each slab's standard deviation across pings
     * divided by its mean (at least 1). Each slab sample averages two adjacent BIN means. NaN when
     * fewer than 3 pings are in range or no slab has 3 values.
     */
    static double texture(Targets.Input input,
                          Pings pings,
                          Amp.Reader reader,
                          int i0,
                          int i1,
                          double z,
                          double depth) {
        int n = input.amp.n;
        i0 = Math.max(0, i0);
        i1 = Math.min(n - 1, i1);
        // For example, z = 2.0 and depth = 3.0 give floor(0.85 / 0.10) = 8 slabs.
        int nb = Math.max(1, (int) Math.floor((depth - 0.15 - z) / 0.10));
        if (i1 - i0 + 1 < 3) return Double.NaN;
        double[] sum = new double[nb];
        double[] sq = new double[nb];
        int[] count = new int[nb];
        for (int i = i0; i <= i1; i++) {
            byte[] bins = reader.get(i);
            double res = res(input, i);
            double off = off(input, i);
            double dep = Float.isNaN(pings.D[i]) ? depth : pings.D[i];
            for (int b = 0; b < nb; b++) {
                double z0 = z + b * 0.10;
                // A slab is used only while it stays 0.20 clear of this ping's bottom.
                if (z0 + 0.20 > dep) break;
                double a = binMean(bins, res, off, z0);
                double c = binMean(bins, res, off, z0 + BIN);
                if (a < 0.0 || c < 0.0) continue;
                double v = (a + c) / 2.0;
                sum[b] += v;
                sq[b] += v * v;
                count[b]++;
            }
        }
        double rough = 0.0;
        int used = 0;
        for (int b = 0; b < nb; b++) {
            if (count[b] < 3) continue;
            double mean = sum[b] / count[b];
            // Population variance from running sums, clamped at 0 against rounding error.
            double var = Math.max(0.0, sq[b] / count[b] - mean * mean);
            // Dividing by a mean of at least 1 keeps near-silent slabs from inflating the result.
            rough += Math.sqrt(var) / Math.max(1.0, mean);
            used++;
        }
        return used > 0 ? rough / used : Double.NaN;
    }

    /**
     * Scans 1500 pings on each side, sampled down to about 300, and returns the best share of
     * pings showing a thin bright line at one depth band between z and depth. A band counts only
     * if at least 30 pings saw it; the result is 0 when none did.
     */
    static double layer(Targets.Input input,
                         Pings pings,
                         Amp.Reader reader,
                         int i0,
                         int i1,
                         double z,
                         double depth) {
        int n = input.amp.n;
        i0 = Math.max(0, i0 - 1500);
        i1 = Math.min(n - 1, i1 + 1500);
        int step = Math.max(1, (i1 - i0 + 1) / 300);
        // The extra band makes the range reach the base depth itself.
        int nb = Math.max(1, (int) Math.ceil((depth - z) / BIN) + 1);
        int[] hit = new int[nb];
        int[] seen = new int[nb];
        for (int i = i0; i <= i1; i += step) {
            if (Float.isNaN(pings.D[i])) continue;
            double dep = pings.D[i];
            // A ping needs its bottom at least 0.7 beyond z, or no band can fit.
            if (dep < z + 0.7) continue;
            byte[] bins = reader.get(i);
            double res = res(input, i);
            double off = off(input, i);
            for (int b = 0; b < nb; b++) {
                double d = z + b * BIN;
                if (d + 0.7 >= dep) break;
                // Bands shallower than 0.8 are skipped.
                if (d < 0.8) continue;
                double top = (binMean(bins, res, off, d - BIN)
                        + binMean(bins, res, off, d)
                        + binMean(bins, res, off, d + BIN)) / 3.0;
                double below = 0.0;
                int nb2 = 0;
                for (double z2 = d - 0.7; z2 <= d - 0.35; z2 += BIN) {
                    double v = binMean(bins, res, off, z2);
                    if (v >= 0.0) {
                        below += v;
                        nb2++;
                    }
                }
                double lower = 0.0;
                int nb3 = 0;
                for (double z2 = d + 0.3; z2 <= d + 0.5; z2 += BIN) {
                    double v = binMean(bins, res, off, z2);
                    if (v >= 0.0) {
                        lower += v;
                        nb3++;
                    }
                }
                // A ping counts as having seen the band only when both comparison ranges had data.
                if (nb2 == 0 || nb3 == 0) continue;
                seen[b]++;
                below /= nb2;
                lower /= nb3;
                // For example, a line level of 100, a level of 60 at 0.35 to 0.7 less depth and 85
                // at 0.3 to 0.5 more depth: 100 >= 75 and 100 >= 93.5, so it is a hit.
                if (top >= Math.max(1.0, below) * 1.25 && top >= lower * 1.10) {
                    hit[b]++;
                }
            }
        }
        double best = 0.0;
        for (int b = 0; b < nb; b++) {
            if (seen[b] >= 30) best = Math.max(best, hit[b] / (double) seen[b]);
        }
        return best;
    }

    /**
     * Running state of one streak traced across sampled columns. Depth and position sums are
     * weighted by each segment's peak amplitude; med holds the column median from the first
     * segment. used marks a match in the current column, and gap counts consecutive sampled
     * columns without a match.
     */
    private static final class FishCluster {
        int first;
        int last;
        int peak;
        int med;
        int count;
        double depthMin;
        double depthMax;
        double sumDepthWeighted;
        double weight;
        double dFirst;
        double dLast;
        double sumX;
        double sumY;
        double thkSum;
        boolean used;
        int gap;
    }

    /**
     * Bottom depth of ping i: depthView when it exists and exceeds 0.3, otherwise input.depth.
     */
    static double bd(Targets.Input input, int i) {
        return input.depthView != null && input.depthView[i] > 0.3 ? input.depthView[i] : input.depth[i];
    }

    /**
     * Finds short loud runs in one ping's water column. Returns a flat array of 4-tuples {top
     * depth, bottom depth, peak amplitude, column median}, or null. h is caller-owned 256-entry
     * scratch that is cleared here.
     */
    static double[] segs(Targets.Input input,
                         Pings pings,
                         byte[] bins,
                         int col,
                         int[] h) {
        double dep = bd(input, col);
        // Skips columns with no samples, no position, or a bottom not deeper than 1.0; the negated
        // test also rejects a NaN bottom.
        if (bins == null || !(dep > 1.0) || Float.isNaN(pings.X[col])) return null;
        double res = res(input, col);
        double off = off(input, col);
        // The search runs from max(0.6, 12% of the bottom) down to 0.35 above the bottom; a bottom
        // of 10 gives 1.2 to 9.65.
        int t0 = (int) Math.max(0, Math.round((Math.max(0.6, 0.12 * dep) - off) / res));
        int t1 = (int) Math.min(bins.length - 1, Math.round((dep - 0.35 - off) / res));
        // Fewer than about 11 samples leaves too little water to judge.
        if (t1 <= t0 + 10) return null;
        Arrays.fill(h, 0);
        int n = 0;
        // The histogram uses every third sample, so n counts those samples only.
        for (int t = t0; t <= t1; t += 3, n++) h[bins[t] & 0xff]++;
        double half = n / 2.0;
        int median = 0;
        int acc = 0;
        while (median < 256 && (acc += h[median]) < half) median++;
        if (median >= 256) median = 0;
        // Loud means 45 above the median and at least 75; median 20 gives 75, median 40 gives 85.
        double thr = Math.max(median + 45, 75);
        double[] out = null;
        int len = 0;
        for (int t = t0; t <= t1; t++) {
            if ((bins[t] & 0xff) <= thr) continue;
            int top = bins[t] & 0xff;
            int hole = 0;
            int t2 = t;
            // Extend the loud run, bridging at most one quiet sample.
            while (t2 + 1 <= t1) {
                int v = bins[t2 + 1] & 0xff;
                // The one-sample hole is accepted only if the sample after it is loud. The hole
                // flag resets on each loud sample, and two quiet samples in a row end the run.
                if (v > thr) hole = 0;
                else if (hole == 0 && t2 + 2 <= t1 && (bins[t2 + 2] & 0xff) > thr) hole = 1;
                else break;
                if (v > top) top = v;
                t2++;
            }
            double y0 = off + t * res;
            double y1 = off + t2 * res;
            // Runs 0.6 deep or more are dropped, but t still jumps past them so they are not
            // rescanned.
            if (y1 - y0 < 0.6) {
                if (out == null) out = new double[16];
                else if (len + 4 > out.length) out = Arrays.copyOf(out, out.length * 2);
                out[len++] = y0;
                out[len++] = y1;
                out[len++] = top;
                out[len++] = median;
            }
            t = t2;
        }
        return out == null ? null : Arrays.copyOf(out, len);
    }

    /**
     * Computes segments for every FS-th ping in parallel, then links them in column order on one
     * thread. A segment joins the first unused active cluster whose depth range overlaps within
     * 0.06 and whose last midpoint is within 0.12; otherwise it starts a new cluster. Clusters
     * finished by close pass its filters into the 13-value output.
     */
    static List<double[]> fishCandidates(final Targets.Input input, final Pings pings) {
        final Amp amp = input.amp;
        final int n = amp.n;
        ArrayList<double[]> out = new ArrayList<>();
        List<FishCluster> active = new ArrayList<>();
        // With FS = 2 there are ceil(n / 2) sampled columns, and column j is ping 2j.
        int n2 = (n + 1) / 2;
        final double[][] segOf = new double[n2][];
        Textures.par(n2, new Textures.Rows() {
            @Override
            public void run(int a, int b) {
                Amp.Reader r = amp.reader();
                int[] h = new int[256];
                for (int j = a; j < b; j++) {
                    int col = j * FS;
                    segOf[j] = segs(input, pings, r.get(col), col, h);
                }
            }
        });
        for (int j = 0; j < n2; j++) {
            int col = j * FS;
            double[] ss = segOf[j];
            // Each column's segments are released once consumed.
            segOf[j] = null;
            List<FishCluster> next = new ArrayList<>();
            if (ss != null) {
                for (int t = 0; t < ss.length; t += 4) {
                    double yMid = (ss[t] + ss[t + 1]) / 2.0;
                    double w = ss[t + 2];
                    FishCluster match = null;
                    for (FishCluster cl : active) {
                        // used limits each cluster to one segment per column; the first match in
                        // list order wins.
                        if (!cl.used && ss[t] <= cl.depthMax + 0.06 && ss[t + 1] >= cl.depthMin - 0.06
                                && Math.abs(yMid - cl.dLast) < 0.12) {
                            match = cl;
                            break;
                        }
                    }
                    if (match == null) {
                        match = new FishCluster();
                        match.depthMin = ss[t];
                        match.depthMax = ss[t + 1];
                        match.first = col;
                        match.dFirst = yMid;
                        match.med = (int) ss[t + 3];
                    }
                    match.used = true;
                    match.count++;
                    match.last = col;
                    match.dLast = yMid;
                    match.gap = 0;
                    match.depthMin = Math.min(match.depthMin, ss[t]);
                    match.depthMax = Math.max(match.depthMax, ss[t + 1]);
                    // Weights are segment peak amplitudes, so loud columns dominate the centre
                    // depth and position.
                    match.sumDepthWeighted += yMid * w;
                    match.weight += w;
                    match.thkSum += ss[t + 1] - ss[t];
                    match.sumX += pings.X[col] * w;
                    match.sumY += pings.Y[col] * w;
                    if (ss[t + 2] > match.peak) match.peak = (int) ss[t + 2];
                    next.add(match);
                }
            }
            for (FishCluster cl : active) {
                if (cl.used) continue;
                // A cluster survives one missed column; a second consecutive miss closes it. Hits
                // at columns 10, 12 and 16 keep one cluster, while misses at both 14 and 16 close
                // it.
                if (++cl.gap <= 1) next.add(cl);
                else close(cl, out);
            }
            // Flags are reset for the next column, including those of clusters carried over by
            // gap.
            for (FishCluster cl : next) cl.used = false;
            active = next;
        }
        // Clusters still open after the last column are closed here.
        for (FishCluster cl : active) close(cl, out);
        return out;
    }

    private static void close(FishCluster cl,
                              List<double[]> out) {
        // span is in pings. For example, first 100 and last 139 give span 40, and count * 2 must
        // reach 28, meaning 14 of the 20 sampled columns matched.
        int span = cl.last - cl.first + 1;
        if (span < 8 || span > 200 || cl.count * FS < 0.7 * span) return;
        // Mean segment thickness must be at least 0.04.
        if (cl.thkSum / cl.count < 0.04) return;
        if (cl.depthMax - cl.depthMin > 0.6) return;
        // Drift may be at most 0.005 per ping, which is 0.2 over 40 pings.
        if (Math.abs(cl.dFirst - cl.dLast) / span > 0.005) return;
        // Layout: first, last, depthMin, depthMax, weighted depth, peak, med, mean thickness,
        // span, dFirst, dLast, weighted x, weighted y. Weight is positive because every segment
        // peak exceeds its threshold.
        out.add(new double[]{
                cl.first, cl.last, cl.depthMin, cl.depthMax,
                cl.sumDepthWeighted / cl.weight, cl.peak, cl.med,
                cl.thkSum / cl.count, span, cl.dFirst, cl.dLast,
                cl.sumX / cl.weight, cl.sumY / cl.weight
        });
    }

    // 0 means the candidate is a clear fish; any other value is the reason it was rejected.
    static int clearFish(Targets.Input input,
                         Pings pings,
                         Amp.Reader reader,
                         double[] cand) {
        int n = input.amp.n;
        int first = (int) cand[0];
        int last = (int) cand[1];
        double depthMin = cand[2];
        double depthMax = cand[3];
        double depth = cand[4];
        double peak = cand[5];
        double med0 = cand[6];
        double localBottom = Double.POSITIVE_INFINITY;
        // The local bottom is the shallowest valid bottom within 5 pings of the candidate.
        for (int i = Math.max(0, first - 5); i <= Math.min(n - 1, last + 5); i++) {
            double bd = bd(input, i);
            if (bd > 0.3) localBottom = Math.min(localBottom, bd);
        }
        // Written as a negation so that a NaN difference rejects as well; an infinite local
        // bottom, where no bottom was found, passes.
        if (!(localBottom - depthMax >= 0.40)) return 4;
        // The fish must lie below 20% of the bottom depth and below 1.0: a bottom of 10 needs
        // depth 2.0, a bottom of 3 needs 1.0.
        if (depth < Math.max(1.0, localBottom * 0.20)) return 10;

        int[] h = new int[256];
        int total = 0;
        // The histogram covers 0.5 above and below the fish depth, over 30 pings each side, on
        // every second ping and every third sample.
        for (int i = Math.max(0, first - 30); i <= Math.min(n - 1, last + 30); i += 2) {
            byte[] bins = reader.get(i);
            double res = res(input, i);
            double off = off(input, i);
            for (long t = Math.max(0, Math.round((depth - 0.5 - off) / res)),
                 t1 = Math.min(bins.length - 1, Math.round((depth + 0.5 - off) / res));
                 t <= t1; t += 3) {
                h[bins[(int) t] & 0xff]++;
                total++;
            }
        }
        int med = 0;
        int acc = 0;
        while (med < 256 && total > 0 && (acc += h[med]) < total / 2.0) med++;
        // The peak must stand 75 above this local median, stricter than the 45 used to find
        // segments.
        if (peak < med + 75) return 5;
        // A local median more than 12 above the median recorded when the streak started rejects
        // the candidate.
        if (med > med0 + 12.0) return 11;
        double loud = med + 45;

        int inside = 0;
        int outside = 0;
        // Loud samples within 0.5 of the fish depth and 25 pings of it count as inside only in the
        // core columns and within 0.03 of the depth box.
        for (int i = Math.max(0, first - 25); i <= Math.min(n - 1, last + 25); i++) {
            byte[] bins = reader.get(i);
            double res = res(input, i);
            double off = off(input, i);
            boolean core = i >= first && i <= last;
            for (int t = (int) Math.max(0, Math.round((depth - 0.5 - off) / res)),
                 t1 = (int) Math.min(bins.length - 1, Math.round((depth + 0.5 - off) / res));
                 t <= t1; t++) {
                if ((bins[t] & 0xff) <= loud) continue;
                double dep = t * res + off;
                if (core && dep >= depthMin - 0.03 && dep <= depthMax + 0.03) inside++;
                else outside++;
            }
        }
        // For example, 100 inside samples tolerate at most 45 outside.
        if (outside > inside * 0.45) return 6;

        int hotSeagrass = 0;
        int checked = 0;
        // Columns 8 to 80 pings beyond each end, stepping by FS, are checked for a loud sample
        // within 0.08 of the fish depth.
        for (int side = -1; side <= 1; side += 2) {
            for (int dist = 8; dist <= 80; dist += FS) {
                int col = side < 0 ? first - dist : last + dist;
                if (col < 0 || col >= n) continue;
                byte[] bins = reader.get(col);
                double res = res(input, col);
                double off = off(input, col);
                int max = 0;
                int t0 = (int) Math.max(0, Math.round((depth - 0.08 - off) / res));
                int t1 = (int) Math.min(bins.length - 1, Math.round((depth + 0.08 - off) / res));
                for (int t = t0; t <= t1; t++) max = Math.max(max, bins[t] & 0xff);
                checked++;
                if (max > loud) hotSeagrass++;
            }
        }
        // This rule applies only when more than 10 columns were checked; 19 hot out of 74 (0.257)
        // rejects.
        if (checked > 10 && hotSeagrass / (double) checked > 0.25) return 7;

        int deep = 0;
        int deepTotal = 0;
        for (int i = first; i <= last; i++) {
            byte[] bins = reader.get(i);
            double res = res(input, i);
            double off = off(input, i);
            double dep = bd(input, i);
            // Scans from 0.06 below the box to 0.10 above the bottom on every FS-th sample;
            // deepTotal is counted in the loop update.
            for (long t = Math.max(0, Math.round((depthMax + 0.06 - off) / res)),
                 t1 = Math.min(bins.length - 1, Math.round((dep - 0.10 - off) / res));
                 t <= t1; t += FS, deepTotal++) {
                if ((bins[(int) t] & 0xff) > loud) deep++;
            }
        }
        if (deepTotal > 0 && deep / (double) deepTotal > 0.10) return 8;

        int seagrassCols = 0;
        for (int i = first; i <= last; i++) {
            byte[] bins = reader.get(i);
            double res = res(input, i);
            double off = off(input, i);
            double dep = bd(input, i);
            int got = 0;
            int overloud = 0;
            // Scans from 0.60 down to 0.30 above the bottom, skipping 0.15 around the box. A
            // column is flagged when more than 2% of its samples are loud.
            for (long t = Math.max(0, Math.round((0.60 - off) / res)),
                 t1 = Math.min(bins.length - 1, Math.round((dep - 0.30 - off) / res));
                 t <= t1; t += 1) {
                double dep2 = t * res + off;
                if (dep2 >= depthMin - 0.15 && dep2 <= depthMax + 0.15) continue;
                got++;
                if ((bins[(int) t] & 0xff) > loud) overloud++;
            }
            if (got > 0 && overloud / (double) got > 0.02) seagrassCols++;
        }
        // The candidate is rejected when more than 10% of its core columns are flagged.
        if (seagrassCols > (last - first + 1) * 0.10) return 9;
        return 0;
    }

    static int recoverClearFish(final Targets.Input input,
                                final Pings pings,
                                Targets.Struct struct,
                                List<Targets.Fish> out) {
        // Without a fish list nothing is added and candidates are not even searched.
        if (out == null) return 0;
        final List<double[]> candidates = fishCandidates(input, pings);
        final boolean[] ok = new boolean[candidates.size()];
        Textures.par(candidates.size(), new Textures.Rows() {
            @Override
            public void run(int a, int b) {
                Amp.Reader r = input.amp.reader();
                for (int j = a; j < b; j++) {
                    ok[j] = clearFish(input, pings, r, candidates.get(j)) == 0;
                }
            }
        });
        List<double[]> keep = new ArrayList<>();
        for (int j = 0; j < candidates.size(); j++) {
            if (ok[j]) keep.add(candidates.get(j));
        }
        // Longest span first, so when two candidates overlap the longer one is accepted.
        Collections.sort(keep, new Comparator<double[]>() {
            @Override
            public int compare(double[] a, double[] b) {
                return Double.compare(b[8], a[8]);
            }
        });
        List<double[]> accepted = new ArrayList<>();
        int added = 0;
        for (double[] cand : keep) {
            int first = (int) cand[0];
            int last = (int) cand[1];
            double depth = cand[4];
            boolean dup = false;
            for (Targets.Fish fish : out) {
                // Overlap means ping ranges meet within 15 pings and depths differ by under 0.40;
                // both existing fish and fish accepted in this loop count.
                if (first <= fish.lastI + 15 && last >= fish.first - 15 && Math.abs(fish.depth - depth) < 0.40) {
                    dup = true;
                    break;
                }
            }
            for (double[] kept : accepted) {
                if (first <= kept[1] + 15 && last >= kept[0] - 15 && Math.abs(kept[4] - depth) < 0.40) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                for (Targets.Tree tree : struct.trees) {
                    // A tree's span array, when present, replaces i0 and i1.
                    int p0 = tree.span != null ? tree.span[0] : tree.i0;
                    int p1 = tree.span != null ? tree.span[1] : tree.i1;
                    p1 += 20;
                    p0 -= 20;
                    // Candidates within 20 pings of a tree and deeper than 0.30 above its top are
                    // treated as part of the tree.
                    if (first <= p1 && last >= p0 && depth > tree.depth - tree.h - 0.30) {
                        dup = true;
                        break;
                    }
                }
            }
            // Candidates without a weighted position cannot become fish.
            if (dup || Double.isNaN(cand[11]) || Double.isNaN(cand[12])) continue;
            accepted.add(cand);
            Targets.Fish fish = new Targets.Fish();
            fish.x = cand[11];
            fish.y = cand[12];
            fish.depth = depth;
            // Peak amplitude is scaled from 0..255 to 0..1, and pings holds the span.
            fish.amp = cand[5] / 255.0;
            fish.pings = (int) cand[8];
            fish.first = first;
            fish.lastI = last;
            // Thickness and rise are rounded to three decimals; rise is dFirst - dLast, positive
            // when the streak ends shallower.
            fish.thk = Math.round((cand[3] - cand[2]) * 1000.0) / 1000.0;
            fish.rise = Math.round((cand[9] - cand[10]) * 1000.0) / 1000.0;
            fish.sag = 0.0;
            // Run is the straight-line distance between end positions, rounded to two decimals, or
            // 0 when one is missing.
            fish.run = !Float.isNaN(pings.X[first]) && !Float.isNaN(pings.X[last])
                    ? Math.round(HqMath.hypot((double) pings.X[last] - pings.X[first],
                    (double) pings.Y[last] - pings.Y[first]) * 100.0) / 100.0
                    : 0.0;
            fish.dir = last > first && !Float.isNaN(pings.X[first]) && !Float.isNaN(pings.X[last])
                    ? StrictMath.atan2((double) pings.Y[last] - pings.Y[first],
                    (double) pings.X[last] - pings.X[first])
                    : 0.0;
            out.add(fish);
            added++;
        }
        return added;
    }

    /**
     * Returns {band level scaled between water and bottom, share of band samples hotter than the
     * reference, mean step at the top edge on the same scale}. near covers 0.15 from the bottom,
     * above covers 1.0 to 0.3 above z (not shallower than 0.5), and band runs from z to 0.1 above
     * the bottom.
     */
    static double[] hardness(Targets.Input input,
                             Pings pings,
                             Amp.Reader reader,
                             int i0,
                             int i1,
                             double z,
                             double depth) {
        int n = input.amp.n;
        i0 = Math.max(0, i0);
        i1 = Math.min(n - 1, i1);
        int step = Math.max(1, (i1 - i0 + 1) / 40);
        double near = 0.0, above = 0.0, band = 0.0, ratio = 0.0;
        int kNear = 0, kAbove = 0, kBand = 0, kRatio = 0;
        List<double[]> pref = new ArrayList<>();
        for (int i = i0; i <= i1; i += step) {
            if (Float.isNaN(pings.D[i])) continue;
            byte[] bins = reader.get(i);
            double res = res(input, i);
            double off = off(input, i);
            double dep = pings.D[i];
            for (double d = dep; d < dep + 0.15; d += BIN) {
                double v = binMean(bins, res, off, d);
                if (v >= 0.0) {
                    near += v;
                    kNear++;
                }
            }
            for (double d = Math.max(0.5, z - 1.0); d < z - 0.3; d += BIN) {
                double v = binMean(bins, res, off, d);
                if (v >= 0.0) {
                    above += v;
                    kAbove++;
                }
            }
            // Pings with room for less than one band are skipped here, after their near and above
            // values were already counted.
            int nb = (int) ((dep - 0.1 - z) / BIN);
            if (nb < 1) continue;
            double[] row = new double[nb];
            for (int b = 0; b < nb; b++) {
                double v = binMean(bins, res, off, z + b * BIN);
                row[b] = v;
                if (v >= 0.0) {
                    band += v;
                    kBand++;
                }
            }
            pref.add(row);
            double a = binMean(bins, res, off, z - 0.15);
            double c = binMean(bins, res, off, z + BIN);
            if (a >= 0.0 && c >= 0.0) {
                ratio += c - a;
                kRatio++;
            }
        }
        // Empty sums keep 0 instead of dividing by zero.
        near /= kNear > 0 ? kNear : 1;
        above /= kAbove > 0 ? kAbove : 1;
        double ref = (near + above) / 2.0;
        int got = 0;
        int hot = 0;
        for (double[] row : pref) {
            for (double v : row) {
                if (v < 0.0) continue;
                got++;
                if (v > ref) hot++;
            }
        }
        // For example, band 80, above 20 and near 60 give (80 - 20) / 40 = 1.5. The reference for
        // hotness is the midpoint of near and above.
        return new double[]{
                near > 0.0 ? (band / Math.max(1, kBand) - above) / Math.max(1.0, near - above) : Double.NaN,
                got > 0 ? hot / (double) got : Double.NaN,
                kRatio > 0 ? ratio / kRatio / Math.max(1.0, near - above) : Double.NaN
        };
    }

    /**
     * Returns {steepest slope over about 10 span pings, z minus the shallowest bottom around the
     * span, mean bottom under the span minus mean bottom around it}. The surroundings extend on
     * each side until the walked distance reaches radius.
     */
    static double[] relief(Pings pings,
                           int i0,
                           int i1,
                           double z,
                           double radius) {
        int n = pings.n;
        i0 = Math.max(0, i0);
        i1 = Math.min(n - 1, i1);
        int step = Math.max(1, (i1 - i0 + 1) / 10);
        double slope = 0.0;
        for (int i = i0; i <= i1; i += step) {
            slope = Math.max(slope, TargetsLux.slopeAt(pings, i));
        }
        int mid = (i0 + i1) / 2;
        // Without a position at the midpoint, only the slope is returned.
        if (Float.isNaN(pings.X[mid])) return new double[]{slope, Double.NaN, Double.NaN};
        double localBottom = Double.POSITIVE_INFINITY;
        double farBottom = 0.0;
        int farCount = 0;
        int runningCount = 0;
        double running = 0.0;
        // Walk outwards on both sides until the travelled distance reaches the radius.
        for (int sign = -1; sign <= 1; sign += 2) {
            double walk = 0.0;
            // Each step adds at most 2.0, so a position jump cannot end the walk at once. Steps
            // with missing positions add nothing, and the walk also stops at the data edges.
            for (int i = sign < 0 ? i0 : i1;
                 i > 0 && i < n - 1 && walk < radius;
                 i += sign) {
                int near = i + sign;
                if (!Float.isNaN(pings.X[near]) && !Float.isNaN(pings.X[i])) {
                    walk += Math.min(2.0, HqMath.hypot(
                            (double) pings.X[near] - pings.X[i], (double) pings.Y[near] - pings.Y[i]));
                }
                if (!Float.isNaN(pings.D[near])) {
                    localBottom = Math.min(localBottom, pings.D[near]);
                    farBottom += pings.D[near];
                    farCount++;
                }
            }
        }
        for (int i = i0; i <= i1; i++) {
            if (Float.isNaN(pings.D[i])) continue;
            running += pings.D[i];
            runningCount++;
        }
        // Element 1 is negative infinity when no surrounding bottom was seen.
        return new double[]{
                slope,
                z - localBottom,
                farCount > 0 ? (runningCount > 0 ? running / runningCount : Double.NaN) - farBottom / farCount : Double.NaN
        };
    }

    /**
     * Builds a grid of BIN-band means per ping, leaving NaN where a band nears the bottom. Returns
     * mean horizontal change between three-ping windows one ping apart, divided by mean vertical
     * change between adjacent bands. Values near 0 mean horizontally uniform, layer-like
     * structure.
     */
    static double aniso(Targets.Input input,
                        Pings pings,
                        Amp.Reader reader,
                        int i0,
                        int i1,
                        double z,
                        double depth) {
        int n = input.amp.n;
        i0 = Math.max(0, i0);
        i1 = Math.min(n - 1, i1);
        int nb = (int) ((depth - 0.1 - z) / 0.05);
        int nr = i1 - i0 + 1;
        // At least 3 bands and 5 pings are needed.
        if (nb < 3 || nr < 5) return Double.NaN;
        double[][] sm = new double[nr][nb];
        for (int i = i0; i <= i1; i++) {
            byte[] bins = reader.get(i);
            double res = res(input, i);
            double off = off(input, i);
            double dep = Float.isNaN(pings.D[i]) ? depth : pings.D[i];
            for (int b = 0; b < nb; b++) {
                double d = z + b * 0.05;
                sm[i - i0][b] = d + 0.05 > dep - 0.05 ? Double.NaN : binMean(bins, res, off, d);
            }
        }
        double hor = 0.0;
        double ver = 0.0;
        int kh = 0;
        int kv = 0;
        // The loop ends at nr - 3 so that i + 2 stays inside the grid.
        for (int i = 1; i < nr - 2; i++) {
            for (int b = 0; b < nb - 1; b++) {
                double a0 = (sm[i - 1][b] + sm[i][b] + sm[i + 1][b]) / 3.0;
                double a1 = (sm[i][b] + sm[i + 1][b] + sm[i + 2][b]) / 3.0;
                double bb = (sm[i - 1][b + 1] + sm[i][b + 1] + sm[i + 1][b + 1]) / 3.0;
                // Windows containing a NaN cell, or whose average is negative, are skipped.
                if (!Double.isNaN(a0) && !Double.isNaN(a1) && a0 >= 0.0 && a1 >= 0.0) {
                    hor += Math.abs(a1 - a0);
                    kh++;
                }
                if (!Double.isNaN(a0) && !Double.isNaN(bb) && a0 >= 0.0 && bb >= 0.0) {
                    ver += Math.abs(bb - a0);
                    kv++;
                }
            }
        }
        // NaN when either direction had no pairs or there was no vertical change.
        return kh > 0 && kv > 0 && ver > 0.0 ? hor / kh / (ver / kv) : Double.NaN;
    }
}
