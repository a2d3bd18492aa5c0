/*
 * Runs a fixed chain of clean-up passes over targets already found in echo amplitude columns:
 * structures (weed, trees, rocky spots) in Targets.Struct, a fish list and a rock list. post is
 * the entry point. It calls each pass in turn, records the pass's count and elapsed milliseconds,
 * and every pass sees the lists that earlier passes left behind, so changing the order changes the
 * results. The passes share private helpers that turn a depth into an amplitude bin through each
 * column's bin size and offset, average bands of samples, measure local slope and find connected
 * bright blobs. Trees can become fish, and weed can become trees or rocks.
 */
package es.sylalin.native3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

//
// Targets: post-passes over the detected targets.
//
// Each pass prunes, reseats or reclassifies entries of the struct, fish and
// rock lists in place and returns a count that the orchestrator logs.
//
final class TargetsLux {
  private TargetsLux() {}

  /**
   * The order carries dependencies. reseatSunkenWeed sets the reseated flag that
   * pruneEmptyReseated reads, both reclass passes add fish before pruneThinFish and
   * pruneWeedOnFish look at them, and the rock passes act on out.rocks only after any redetection.
   * Each timing is System.nanoTime divided down to whole milliseconds, so a pass shorter than 1 ms
   * logs 0.
   */
  static void post(Targets.Input in, Pings track, HQ.Result terrain, Targets.Result out, Targets.RockPre rockPre) {
    Targets.Struct struct = out.struct;
    List<Targets.Fish> fish = out.fish;
    // Each entry maps a pass name to its boxed int result. That is usually the number of entries
    // removed or converted, but for promoteTallWeed it is the number of trees added, for
    // reseatSunkenWeed the number of weed moved, and for stampRocky the number of grid cells
    // raised.
    Map counts = out.post;
    long postT = System.nanoTime();
    counts.put("reclassSchools", reclassSchools(in, track, struct, fish));
    out.postMs.put("reclassSchools", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("pruneSpeckleWeed", pruneSpeckleWeed(in, track, struct));
    out.postMs.put("pruneSpeckleWeed", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("reseatSunkenWeed", reseatSunkenWeed(in, track, struct));
    out.postMs.put("reseatSunkenWeed", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("pruneNearLostBottom", pruneNearLostBottom(track, struct));
    out.postMs.put("pruneNearLostBottom", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("promoteTallWeed", promoteTallWeed(track, struct));
    out.postMs.put("promoteTallWeed", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("pruneEmptySlopeTrees", pruneEmptySlopeTrees(in, track, struct));
    out.postMs.put("pruneEmptySlopeTrees", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("pruneSurfaceTrees", pruneSurfaceTrees(struct));
    out.postMs.put("pruneSurfaceTrees", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("pruneFloatingLayerTrees", pruneFloatingLayerTrees(in, track, struct));
    out.postMs.put("pruneFloatingLayerTrees", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("pruneDarkTopTrees", pruneDarkTopTrees(in, track, struct));
    out.postMs.put("pruneDarkTopTrees", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("pruneWaterNoiseTrees", pruneWaterNoiseTrees(in, track, struct));
    out.postMs.put("pruneWaterNoiseTrees", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("pruneSlopeSpeckleWeed", pruneSlopeSpeckleWeed(in, track, struct));
    out.postMs.put("pruneSlopeSpeckleWeed", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("pruneSurfaceWeed", pruneSurfaceWeed(struct));
    out.postMs.put("pruneSurfaceWeed", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("pruneEdgeOnlyWeed", pruneEdgeOnlyWeed(in, track, struct));
    out.postMs.put("pruneEdgeOnlyWeed", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("pruneFlatSpeckleWeed", pruneFlatSpeckleWeed(in, track, struct));
    out.postMs.put("pruneFlatSpeckleWeed", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("reclassLowBlobTrees", reclassLowBlobTrees(in, track, struct, fish));
    out.postMs.put("reclassLowBlobTrees", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("pruneThinFish", pruneThinFish(fish));
    out.postMs.put("pruneThinFish", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("pruneWeedOnFish", pruneWeedOnFish(struct, fish));
    out.postMs.put("pruneWeedOnFish", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    int emptyReseated = pruneEmptyReseated(in, track, struct);
    counts.put("pruneEmptyReseated", emptyReseated);
    // Rocks are rebuilt from the pruned structure only when pruneEmptyReseated removed something;
    // otherwise out.rocks keeps the earlier detection.
    if (emptyReseated != 0) out.rocks = Targets.detectRocks(in, track, struct, rockPre);
    out.postMs.put("pruneEmptyReseated+detectRocks", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    // Works on whatever list out.rocks holds now, so rocks from a redetection are filtered as
    // well.
    counts.put("pruneSmoothStones", pruneSmoothStones(track, out.rocks));
    out.postMs.put("pruneSmoothStones", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    counts.put("pruneRockyNoData", pruneRockyNoData(track, struct));
    out.postMs.put("pruneRockyNoData", (System.nanoTime() - postT) / 1_000_000L);
    postT = System.nanoTime();
    // Rocks made from weed here are appended to out.rocks, which stampRocky reads next.
    counts.put("weedNearStonesToRocks", weedNearStonesToRocks(track, struct, out.rocks));
    out.postMs.put("weedNearStonesToRocks", (System.nanoTime() - postT) / 1_000_000L);
    counts.put("stampRocky", stampRocky(terrain, struct, out.rocks));
    // Fish without a direction get dir from the chord between
    // their first and last ping.
    for (Targets.Fish shoal : fish) {
      if (Double.isNaN(shoal.dir)) {
        // A fish spanning a single ping, or with lastI not after first, gets heading 0. Fish added
        // by reclassSchools reach this loop with a NaN dir.
        shoal.dir = shoal.lastI > shoal.first ?
            StrictMath.atan2((double) track.Y[shoal.lastI] - track.Y[shoal.first], (double) track.X[shoal.lastI] - track.X[shoal.first]) : 0d;
      }
    }
  }

  /**
   * Falls back to 0.01 m per bin when the column's resolution is zero or NaN, so every
   * depth-to-bin conversion divides by a non-zero value.
   */
  private static double binSize(Targets.Input in, int i) { double r = in.res[i]; return r != 0d && !Double.isNaN(r) ? r : 0.01d; }
  /**
   * A NaN or zero offset counts as 0 m, so bin k then sits at depth k times the bin size.
   */
  private static double offsetAt(Targets.Input in, int i) { double off = in.off[i]; return off != 0d && !Double.isNaN(off) ? off : 0d; }
  private static double roundValue(double value) { return HqMath.round(value); }
  private static int roundToIndex(double value) { return (int) HqMath.round(value); }

  /** Mean amplitude (0..255) over [depthTop, depthBottom] across columns [j0, j1]. */
  private static double meanAmp(Targets.Input in, int j0, int j1, double depthTop, double depthBottom) {
    Amp set = in.amp; double sum = 0; int n = 0;
    // Columns are clipped to the amplitude set, and each column uses its own bin size and offset.
    // Example: offset 0, bin 0.01 m and band 1.0–1.2 m read bins 100 to 120, which is 21 samples.
    int j0c = Math.max(0, j0), j1c = Math.min(set.n - 1, j1);
    for (int j = j0c; j <= j1c; j++) {
      double s = binSize(in, j), off = offsetAt(in, j);
      // When the band lies wholly above or below the stored column, rounding and clipping leave a
      // greater than b, and that column adds nothing.
      int a = (int) Math.max(0, roundValue((depthTop - off) / s)), b = (int) Math.min(set.len(j) - 1, roundValue((depthBottom - off) / s));
      for (int k = a; k <= b; k++) { sum += set.get(j, k) & 0xff; n++; }
    }
    // Returns 0 when no sample fell in range; callers guard against this with "> 0" checks or
    // max(1, ...) divisors.
    return n != 0 ? sum / n : 0d;
  }

  /** Mean amplitude over a depth band measured up from the bottom across [j0, j1]. */
  private static double meanRange(Targets.Input in, Pings track, int j0, int j1, double aboveKeel, double belowKeel) {
    // The band is measured from each column's own bottom depth. Its upper edge is belowKeel above
    // the bottom, never shallower than 0.3 m, and its lower edge is aboveKeel above the bottom.
    // Example: bottom 5 m, h 2, with 0.5h and 0.9h gives the band 3.2–4.0 m.
    Amp set = in.amp;
    int c0 = Math.max(0, j0), c1 = Math.min(set.n - 1, j1);
    double sum = 0; int n = 0;
    for (int c = c0; c <= c1; c++) {
      // A column without a bottom depth has no reference point, so it is skipped rather than
      // counted as zeros.
      if (Float.isNaN(track.D[c])) continue;
      double topDepth = Math.max(0.3d, track.D[c] - belowKeel), bottomDepth = track.D[c] - aboveKeel;
      double s = binSize(in, c), off = offsetAt(in, c);
      int a = (int) Math.max(0, roundValue((topDepth - off) / s)), b = (int) Math.min(set.len(c) - 1, roundValue((bottomDepth - off) / s));
      double rowSum = 0; int rowN = 0;
      for (int k = a; k <= b; k++) { rowSum += set.get(c, k) & 0xff; rowN++; }
      if (rowN != 0) { sum += rowSum; n += rowN; }
    }
    return n != 0 ? sum / n : 0d;
  }

  /**
   * Reads one raw sample at depth d in column j. It returns 0 for a column or bin outside the
   * stored data, so callers can scan past the track ends; those zeros still enter their averages.
   */
  private static int sampleAt(Targets.Input in, int j, double d) {
    Amp set = in.amp; if (j < 0 || j >= set.n) return 0;
    int k = roundToIndex((d - offsetAt(in, j)) / binSize(in, j)); if (k < 0 || k >= set.len(j)) return 0;
    return set.get(j, k) & 0xff;
  }

  /** Local seabed slope at column i: depth change over about 1.5 m of track on each side. */
  static double slopeAt(Pings track, int i) {
    // Walks backward from i until about 1.5 m of horizontal track is covered, then forward the
    // same way. Each step adds at most 2 m, and a step touching a NaN position adds nothing but
    // still moves the index.
    float[] x = track.X, y = track.Y, dep = track.D;
    int s = i; double dS = 0;
    while (s > 0 && dS < 1.5) { if (!Float.isNaN(x[s - 1]) && !Float.isNaN(x[s])) dS += Math.min(2.0, HqMath.hypot((double) x[s] - x[s - 1], (double) y[s] - y[s - 1])); s--; }
    int e = i; double dE = 0;
    while (e < track.n - 1 && dE < 1.5) { if (!Float.isNaN(x[e + 1]) && !Float.isNaN(x[e])) dE += Math.min(2.0, HqMath.hypot((double) x[e + 1] - x[e], (double) y[e + 1] - y[e])); e++; }
    // With no depth at either end the slope reads 0, which every caller treats as flat.
    if (Float.isNaN(dep[s]) || Float.isNaN(dep[e])) return 0d;
    // The distance is floored at 0.5 m. Example: 1.5 m on each side and a 0.6 m depth difference
    // give 0.6 / 3.0 = 0.2, the slope cut used by the tree and weed passes.
    return Math.abs((double) dep[e] - dep[s]) / Math.max(0.5d, dS + dE);
  }

  /** Bottom depth jumps of more than 1 m between valid pings. Returns pairs [fromIndex, toIndex]. */
  private static List<int[]> rawJumps(Pings track) {
    // NaN pings are skipped, so a jump pairs the last valid ping before a gap with the first valid
    // one after it, and the two indices can be several pings apart.
    List<int[]> out = new ArrayList<>();
    int prev = -1;
    for (int c = 0; c < track.n; c++) {
      if (Float.isNaN(track.D[c])) continue;
      if (prev >= 0 && Math.abs((double) track.D[c] - track.D[prev]) > 1) out.add(new int[]{prev, c});
      prev = c;
    }
    return out;
  }

  /** Connected components on a binary mask. 8-connectivity. Returns {area, c0, c1, r0, r1}. */
  private static List<int[]> blobs(byte[] bin, int rows, int w) {
    // Pixels are indexed row * w + col, and a pixel joins a blob through any of its eight
    // neighbours. The c bounds run along w and the r bounds along rows, so a caller passing track
    // columns as rows and depth samples as w gets depth extent in c and along-track extent in r.
    List<int[]> out = new ArrayList<>();
    byte[] vis = new byte[bin.length];
    // An explicit stack replaces recursion; it starts with 256 slots and doubles when full.
    int[] stack = new int[256];
    for (int idx = 0; idx < bin.length; idx++) {
      if (bin[idx] == 0 || vis[idx] != 0) continue;
      int sp = 0; stack[sp++] = idx; vis[idx] = 1;
      int area = 0, c0 = 1_000_000_000, c1 = -1, r0 = 1_000_000_000, r1 = -1;
      while (sp > 0) {
        int t = stack[--sp]; area++;
        int rr = t / w, cc = t % w;
        if (cc < c0) c0 = cc; if (cc > c1) c1 = cc;
        if (rr < r0) r0 = rr; if (rr > r1) r1 = rr;
        for (int dr = -1; dr <= 1; dr++) for (int dc = -1; dc <= 1; dc++) {
          int r2 = rr + dr, c2 = cc + dc;
          if (r2 < 0 || r2 >= rows || c2 < 0 || c2 >= w) continue;
          int i2 = r2 * w + c2;
          // A pixel is marked visited when pushed, not when popped, so each pixel enters the stack
          // at most once.
          if (bin[i2] != 0 && vis[i2] == 0) { vis[i2] = 1; if (sp == stack.length) stack = Arrays.copyOf(stack, sp * 2); stack[sp++] = i2; }
        }
      }
      out.add(new int[]{area, c0, c1, r0, r1});
    }
    return out;
  }

  /** Replace list contents in place; returns the number of removed entries. */
  private static <T> int replace(List<T> list, List<T> kept) {
    // kept must be an ordered subset of list. The count is the size difference, and the caller's
    // list object is rewritten only when that count is non-zero.
    int removed = list.size() - kept.size();
    if (removed != 0) { list.clear(); list.addAll(kept); }
    return removed;
  }

  // ---------------- rock anatomy ----------------

  /**
   * Drops rocky candidates that sit
   *   - on a steep slope
   *   - within 100 pings of either end of the valid track
   *   - within 100 pings of a bottom depth jump
   * Mutates the candidate list in place.
   */
  static void rockyLux(Pings track, List<Targets.Rocky> candidates) {
    // steep-slope rejection.
    for (int i = candidates.size() - 1; i >= 0; i--)
      if (slopeAt(track, candidates.get(i).i) >= 0.35) candidates.remove(i);
    // drop anything within 100 pings of either end of the valid track.
    int firstReal = -1, lastReal = -1;
    // Finds the first and last ping with a bottom depth. With no valid depth both stay -1; every
    // index is then either below 99 or above -101, so all candidates are removed.
    for (int j = 0; j < track.n; j++)
      if (!Float.isNaN(track.D[j])) { if (firstReal < 0) firstReal = j; lastReal = j; }
    for (int i = candidates.size() - 1; i >= 0; i--) {
      int ix = candidates.get(i).i;
      // Example: valid depths over pings 0..999 keep only candidates at indices 100 to 899.
      if (ix < firstReal + 100 || ix > lastReal - 100) candidates.remove(i);
    }
    List<int[]> jumps = rawJumps(track);
    for (int i = candidates.size() - 1; i >= 0; i--) {
      int ix = candidates.get(i).i;
      // A candidate is removed when it lies between 100 pings before a jump's first ping and 100
      // pings after its last ping.
      for (int[] j : jumps) if (ix >= j[0] - 100 && ix <= j[1] + 100) { candidates.remove(i); break; }
    }
  }

  // ---------------- fish-school splitting ----------------

  /** Trees whose interior breaks into many bright blobs are fish schools: replaced by three school fish. */
  static int reclassSchools(Targets.Input in, Pings track, Targets.Struct struct, List<Targets.Fish> fish) {
    // Two kinds of tree are tested. The first is a faint tree at least 6 m wide and 4 m tall with
    // contrast under 30 (strongSplit, which counts as busy without further checks). The second is
    // a non-faint tree with contrast 35 or more and height over 0.3 m. orZero makes a NaN contrast
    // count as 0.
    if (struct == null || fish == null) return 0;
    Amp set = in.amp;
    List<Targets.Tree> kept = new ArrayList<>();
    List<Targets.Fish> added = new ArrayList<>();
    for (Targets.Tree t : struct.trees) {
      boolean strongSplit = t.faint && t.w >= 6.0 && t.h >= 4.0 && orZero(t.con) < 30.0;
      boolean candidate = strongSplit || (!t.faint && orZero(t.con) >= 35.0 && t.h > 0.3);
      if (!candidate) { kept.add(t); continue; }
      // The probe runs from the tree top (depth minus height) down to 0.1 m above its base.
      double shallowD = t.depth - t.h;
      double deepD = t.depth - 0.1d;
      int spanI0 = t.span != null ? t.span[0] : t.i0;
      int spanI1 = t.span != null ? t.span[1] : t.i1;
      int nCol = spanI1 - spanI0 + 1;
      // Trees spanning fewer than five columns are kept unchanged.
      if (nCol < 5) { kept.add(t); continue; }
      int rY = 60; // vertical resolution per column for the brightness probe
      // The grid is column-major with 60 evenly spaced depths per column, so blobs later reads
      // each track column as one row of 60 pixels.
      byte[] grid = new byte[nCol * rY];
      int[] samples = new int[nCol * rY]; int nS = 0;
      for (int c = 0; c < nCol; c++) {
        int j = spanI0 + c;
        // Columns outside the amplitude set leave zeros in the grid but add nothing to samples, so
        // the threshold comes only from stored data.
        if (j < 0 || j >= set.n) continue;
        double s = binSize(in, j), off = offsetAt(in, j);
        int nLocal = set.len(j);
        for (int r = 0; r < rY; r++) {
          double d = shallowD + (deepD - shallowD) * r / (rY - 1);
          int k = roundToIndex((d - off) / s); int vv = 0;
          if (k >= 0 && k < nLocal) vv = set.get(j, k) & 0xff;
          grid[c * rY + r] = (byte) vv;
          samples[nS++] = vv;
        }
      }
      Arrays.sort(samples, 0, nS);
      // The cut is the 70th percentile of the probe samples, never below 80. Example: 10 columns
      // give 600 samples, so sorted index 420 is used. With no samples thr is NaN and no cell
      // counts as bright.
      double thr = nS > 0 ? Math.max(80d, samples[(int) Math.floor(nS * 0.7)]) : Double.NaN;
      byte[] bin = new byte[grid.length]; int hi = 0;
      for (int q = 0; q < bin.length; q++) if ((grid[q] & 0xff) > thr) { bin[q] = 1; hi++; }
      // count connected components and find the largest one
      List<int[]> bs = blobs(bin, nCol, rY);
      int compCount = 0, maxArea = 0;
      for (int[] b : bs) { compCount++; if (b[0] > maxArea) maxArea = b[0]; }
      // Besides strongSplit trees, a tree is busy when its bright cells form at least 80 blobs and
      // the largest blob holds under 45% of them, meaning many small fragments rather than one
      // body.
      boolean busy = strongSplit || (hi > 0 && (double) maxArea / hi < 0.45d && compCount >= 80);
      if (!busy) { kept.add(t); continue; }
      // busy trees that fail the school test are dropped without replacement
      boolean school = strongSplit ? compCount >= 150 : (double) hi / bin.length >= 0.15d;
      if (!school) continue;
      // replace tree with 3 synthetic school fish along t.i0..t.i1
      for (int k = 0; k < 3; k++) {
        // The three fish sit at 1/6, 1/2 and 5/6 of i0..i1, at 30%, 50% and 70% of the probe depth
        // band. A fish whose ping has no position is skipped, so fewer than three may be added.
        int idx2 = roundToIndex(t.i0 + (t.i1 - t.i0) * (k + 0.5d) / 3);
        if (Float.isNaN(track.X[idx2])) continue;
        Targets.Fish f = new Targets.Fish();
        f.x = track.X[idx2];
        f.y = track.Y[idx2];
        f.depth = shallowD + (deepD - shallowD) * (0.3 + 0.2 * k);
        f.amp = 0.5; f.pings = 6;
        // Each fish spans up to three pings on either side of its centre, clipped to the tree's
        // range. Its dir stays NaN for post to fill in.
        f.first = Math.max(t.i0, idx2 - 3); f.lastI = Math.min(t.i1, idx2 + 3);
        f.thk = 0.02; f.rise = 0; f.sag = 0; f.run = 0.3;
        f.school = true; f.dir = Double.NaN;
        added.add(f);
      }
    }
    // The count includes both converted trees and trees dropped outright. New fish are appended to
    // the end of the fish list, and only when some tree left.
    int dropped = struct.trees.size() - kept.size();
    if (dropped != 0) { struct.trees.clear(); struct.trees.addAll(kept); fish.addAll(added); }
    return dropped;
  }

  // ---------------- weed anatomy ----------------

  /** Faint weed columns with no clear contrast vs surroundings. */
  static int pruneSpeckleWeed(Targets.Input in, Pings track, Targets.Struct struct) {
    if (struct == null) return 0;
    List<Targets.Weed> kept = new ArrayList<>();
    for (Targets.Weed w : struct.weed) {
      // Only faint weed is tested; all other weed passes through.
      if (!w.faint) { kept.add(w); continue; }
      // The band runs from the weed top down to 6 cm above its base. It is read near the weed (±3
      // columns) and in two windows 25 to 60 pings away on each side.
      double topDepth = w.depth - w.h, bottomDepth = w.depth - 0.06d;
      double here = meanAmp(in, w.i - 3, w.i + 3, topDepth, bottomDepth);
      double surr = (meanAmp(in, w.i - 60, w.i - 25, topDepth, bottomDepth) + meanAmp(in, w.i + 25, w.i + 60, topDepth, bottomDepth)) / 2d;
      // Contrast under 54 (NaN counting as 0) needs a 20% lift over the surroundings; higher
      // contrast needs only 8%. Example: here 60 and surr 52 give 1.15, which keeps the weed only
      // when its contrast is at least 54. surr is floored at 1 so an empty side reading cannot
      // divide by zero.
      double threshold = orZero(w.con) < 54d ? 1.2 : 1.08;
      if (here / Math.max(1d, surr) >= threshold) kept.add(w);
    }
    return replace(struct.weed, kept);
  }

  /** Depth of the first sample in the weed's band at column j that reaches 70% of the strongest echo there. */
  private static double surfaceAt(Targets.Input in, int j, Targets.Weed w) {
    Amp set = in.amp;
    if (j < 0 || j >= set.n) return Double.NaN;
    double s = binSize(in, j), off = offsetAt(in, j);
    int n = set.len(j);
    // The search band starts 0.6 m above the weed top and ends 0.3 m below its recorded base,
    // clipped to the column.
    int kLo = (int) Math.max(0, roundValue((w.depth - w.h - 0.6d - off) / s));
    int kHi = (int) Math.min(n - 1, roundValue((w.depth + 0.3d - off) / s));
    int best = 0;
    for (int k = kLo; k <= kHi; k++) { int v = set.get(j, k) & 0xff; if (v > best) best = v; }
    // Scanning from the shallow end returns the first bin at 70% of the peak, which is the onset
    // of the echo rather than its strongest point. An all-zero band returns the shallowest bin,
    // since 0 >= 0; an empty band returns NaN.
    for (int k = kLo; k <= kHi; k++) {
      int v = set.get(j, k) & 0xff; if (v >= best * 0.7) return k * s + off;
    }
    return Double.NaN;
  }

  /** Move weed bases up to the median echo onset when it lies 0.1 to 0.7 m above the recorded depth. */
  static int reseatSunkenWeed(Targets.Input in, Pings track, Targets.Struct struct) {
    if (struct == null) return 0;
    // surf holds one onset per column of the ±3 window, which has exactly seven columns.
    double[] surf = new double[7]; int n = 0, moved = 0;
    for (Targets.Weed w : struct.weed) {
      double here = meanAmp(in, w.i - 3, w.i + 3, w.depth - w.h, w.depth - 0.06d);
      double below = meanAmp(in, w.i - 3, w.i + 3, w.depth + 0.02d, w.depth + 0.3d);
      double aboveTop = w.depth - w.h;
      double above = meanAmp(in, w.i - 3, w.i + 3, Math.max(0.3d, aboveTop - 0.8d), aboveTop - 0.3d);
      double hereRatio = here / Math.max(1d, below);
      // The weed is skipped when its body is not clearly brighter than the 0.02–0.3 m below its
      // base (ratio under 1.08) and also any one of the following holds: it is darker than that
      // (under 0.9), there is no reading in the water 0.3–0.8 m above its top, or it is at least
      // twice as bright as that water.
      boolean looksEmpty = hereRatio < 1.08 && (hereRatio < 0.9 || above <= 0 || here / above >= 2);
      if (looksEmpty) continue;
      n = 0;
      for (int q = w.i - 3; q <= w.i + 3; q++) { double s = surfaceAt(in, q, w); if (!Double.isNaN(s)) surf[n++] = s; }
      // At least three of the seven columns must yield an onset.
      if (n < 3) continue;
      Arrays.sort(surf, 0, n);
      // n >> 1 takes the middle onset, or the upper of the two middles when n is even; for
      // example, four onsets give index 2.
      double newD = surf[n >> 1];
      // The base moves up only when the onset is more than 0.1 m and at most 0.7 m shallower.
      // Because h is unchanged, the weed top moves up by the same amount. pruneEmptyReseated later
      // checks the reseated flag set here.
      if (newD < w.depth - 0.1d && w.depth - newD <= 0.7d) { w.depth = Targets.toFixed(newD, 3); w.reseated = true; moved++; }
    }
    return moved;
  }

  /** Reseated weed whose body is darker than the water above it is dropped. */
  static int pruneEmptyReseated(Targets.Input in, Pings track, Targets.Struct struct) {
    if (struct == null) return 0;
    List<Targets.Weed> kept = new ArrayList<>();
    for (Targets.Weed w : struct.weed) {
      // Only weed moved by reseatSunkenWeed is checked.
      if (!w.reseated) { kept.add(w); continue; }
      double top = w.depth - w.h;
      double into = meanAmp(in, w.i - 3, w.i + 3, top, w.depth - 0.06d);
      double outside = meanAmp(in, w.i - 3, w.i + 3, Math.max(0.3d, top - 0.8d), top - 0.3d);
      // The weed is kept when there is no reading in the water 0.3–0.8 m above its top, or when
      // its body is at least as bright as that water.
      if (outside <= 0 || into / outside >= 1.0) kept.add(w);
    }
    return replace(struct.weed, kept);
  }

  /** Drop weed, trees and rocky spots within ±100 pings of a bottom depth jump. */
  static int pruneNearLostBottom(Pings track, Targets.Struct struct) {
    if (struct == null) return 0;
    List<int[]> jump = Pings.jumps(track.D);
    // With no jumps from Pings.jumps, nothing is removed.
    if (jump.isEmpty()) return 0;
    int removed = 0;
    List<Targets.Weed> kW = new ArrayList<>();
    // Weed and rocky spots are tested at their single index; trees are tested over their whole
    // i0..i1 span.
    for (Targets.Weed w : struct.weed) if (!orWithin(jump, w.i, w.i)) kW.add(w);
    removed += replace(struct.weed, kW);
    List<Targets.Tree> kT = new ArrayList<>();
    for (Targets.Tree t : struct.trees) if (!orWithin(jump, t.i0, t.i1)) kT.add(t);
    removed += replace(struct.trees, kT);
    if (struct.rocky != null) {
      List<Targets.Rocky> kR = new ArrayList<>();
      for (Targets.Rocky r : struct.rocky) if (!orWithin(jump, r.i, r.i)) kR.add(r);
      removed += struct.rocky.size() - kR.size();
      // struct.rocky is given a new list object rather than being cleared and refilled.
      struct.rocky = kR;
    }
    return removed;
  }

  private static boolean orWithin(List<int[]> jump, int i0, int i1) {
    // Tests whether [i0, i1] overlaps a jump widened by 100 pings on each side. Example: jump
    // [500, 510] and a tree at 380..420 overlap, because 420 >= 400 and 380 <= 610.
    for (int[] jj : jump) if (i1 >= jj[0] - 100 && i0 <= jj[1] + 100) return true;
    return false;
  }

  /**
   * Promote tall weed away from trees to trees.
   *
   * Weed of 1.8 m or more is grouped by ping gaps of at most 20; groups of
   * two or more, or a single tall, contrasted, large weed, become a promoted
   * tree and the grouped weed is removed. Mutates struct.
   */
  static int promoteTallWeed(Pings track, Targets.Struct struct) {
    if (struct == null) return 0;
    List<Targets.Weed> candidates = new ArrayList<>();
    for (Targets.Weed w : struct.weed) {
      // The negated test also rejects a NaN height.
      if (!(w.h >= 1.8d)) continue;
      boolean nearTree = false;
      for (Targets.Tree t : struct.trees) {
        // Nearness to a tree is judged from the tree's index midpoint, within 40 pings. Trees
        // added later in this pass play no part in that test.
        double ti = (t.i0 + t.i1) / 2.0;
        if (Math.abs((double) w.i - ti) <= 40.0) { nearTree = true; break; }
      }
      if (!nearTree) candidates.add(w);
    }
    if (candidates.isEmpty()) return 0;
    // Sorting by ping index lets the gap grouping below see neighbours in track order.
    candidates.sort(new Comparator<Targets.Weed>() {
      @Override public int compare(Targets.Weed a, Targets.Weed b) { return Integer.compare(a.i, b.i); }
    });

    List<List<Targets.Weed>> groups = new ArrayList<>();
    for (Targets.Weed w : candidates) {
      List<Targets.Weed> group = groups.isEmpty() ? null : groups.get(groups.size() - 1);
      // A weed more than 20 pings after the last member of the current group starts a new group.
      // Example: indices 100, 115 and 140 give groups {100, 115} and {140}.
      if (group == null || w.i - group.get(group.size() - 1).i > 20) {
        group = new ArrayList<>();
        groups.add(group);
      }
      group.add(w);
    }

    // Membership is tested by object identity, not equals.
    Set<Targets.Weed> promoted = Collections.newSetFromMap(new IdentityHashMap<Targets.Weed, Boolean>());
    int added = 0;
    for (List<Targets.Weed> group : groups) {
      Targets.Weed first = group.get(0);
      // A lone weed qualifies only when it is at least 2 m tall, has contrast 35 or more and has
      // area of at least 2000.
      boolean sonarBrightPatch = group.size() >= 2
          || (first.h >= 2.0d && orZero(first.con) >= 35d && first.area >= 2_000);
      if (!sonarBrightPatch) continue;

      // The new tree takes its position and depth from the tallest member; on a tie the earliest
      // member is used.
      Targets.Weed peak = first;
      for (Targets.Weed w : group) if (w.h > peak.h) peak = w;
      int i0 = first.i, i1 = group.get(group.size() - 1).i;
      double along = 0;
      // along is the track length from the first to the last member, with each step capped at 1 m
      // and steps with a NaN position skipped. A single weed gives 0, so its tree width becomes 1
      // m after the 1–4 m clamp.
      for (int j = i0 + 1; j <= i1; j++) {
        if (Float.isNaN(track.X[j]) || Float.isNaN(track.X[j - 1])) continue;
        along += Math.min(1.0, HqMath.hypot((double) track.X[j] - track.X[j - 1], (double) track.Y[j] - track.Y[j - 1]));
      }

      Targets.Tree tree = new Targets.Tree();
      tree.x = peak.x; tree.y = peak.y; tree.depth = peak.depth;
      tree.h = Math.min(7.0d, peak.h);
      tree.w = Math.max(1d, Math.min(4d, along));
      // The heading runs from the first member's ping to the last member's ping, and becomes 0
      // when NaN.
      tree.fill = 0.5d; tree.dir = orZero(StrictMath.atan2((double) track.Y[i1] - track.Y[i0], (double) track.X[i1] - track.X[i0]));
      tree.i0 = i0; tree.i1 = i1;
      int area = 0; double contrast = Double.NEGATIVE_INFINITY;
      // Area is summed over the group, and contrast is the group's maximum.
      for (Targets.Weed w : group) { area += w.area; contrast = Math.max(contrast, orZero(w.con)); }
      tree.area = area; tree.con = contrast; tree.forest = true; tree.promoted = true;
      struct.trees.add(tree);
      for (Targets.Weed w : group) promoted.add(w);
      added++;
    }
    if (!promoted.isEmpty()) {
      List<Targets.Weed> kept = new ArrayList<>();
      for (Targets.Weed w : struct.weed) if (!promoted.contains(w)) kept.add(w);
      struct.weed.clear(); struct.weed.addAll(kept);
    }
    // Returns the number of trees created, not the number of weed removed.
    return added;
  }

  /** Faint trees on a slope whose interior is darker than the water beside them. */
  static int pruneEmptySlopeTrees(Targets.Input in, Pings track, Targets.Struct struct) {
    if (struct == null) return 0;
    List<Targets.Tree> kept = new ArrayList<>();
    for (Targets.Tree t : struct.trees) {
      if (!t.faint) { kept.add(t); continue; }
      // t.depth is the reference here: the interior band runs from 0.75h to 0.35h above it.
      double h = t.h, dTop = t.depth;
      // Each side window is as wide as the tree's index span, at least 30 pings, and lies directly
      // beyond the tree's end.
      double spanMidL = Math.max(30, t.i1 - t.i0);
      double interior = meanAmp(in, t.i0, t.i1, dTop - 0.75 * h, dTop - h * 0.35);
      // The side windows read from 0.75h above the base down to 6 cm above it.
      double nearBase = (meanAmp(in, t.i0 - (int) spanMidL, t.i0 - 1, dTop - 0.75 * h, dTop - 0.06) + meanAmp(in, t.i1 + 1, t.i1 + (int) spanMidL, dTop - 0.75 * h, dTop - 0.06)) / 2;
      // A tree is dropped when its interior is under 80% of the side mean and the slope at its
      // centre is at least 0.2. Example: interior 40 against side 55 gives 0.73.
      boolean slope = nearBase > 0 && interior / nearBase < 0.8 && slopeAt(track, roundToIndex((t.i0 + t.i1) / 2.0)) >= 0.2;
      if (!slope) kept.add(t);
    }
    return replace(struct.trees, kept);
  }

  /** Trees whose top reaches within 0.4 m of the surface. */
  static int pruneSurfaceTrees(Targets.Struct struct) {
    if (struct == null) return 0;
    List<Targets.Tree> kept = new ArrayList<>();
    // A NaN top fails the comparison and is kept. Example: depth 3.0 and h 2.7 put the top at 0.3
    // m, so the tree is dropped.
    for (Targets.Tree t : struct.trees) if (!(t.depth - t.h < 0.4)) kept.add(t);
    return replace(struct.trees, kept);
  }

  /** Low-contrast weed on a slope must stand out from its surroundings. */
  static int pruneSlopeSpeckleWeed(Targets.Input in, Pings track, Targets.Struct struct) {
    if (struct == null) return 0;
    List<Targets.Weed> kept = new ArrayList<>();
    for (Targets.Weed w : struct.weed) {
      // Unlike pruneSpeckleWeed, this tests faint and non-faint weed alike, but only weed with
      // contrast under 58 on a slope of 0.2 or more. The bar is a fixed 8% lift over the side
      // windows.
      if (orZero(w.con) >= 58d || slopeAt(track, w.i) < 0.2d) { kept.add(w); continue; }
      double topZ1 = w.depth - w.h, bottomZ1 = w.depth - 0.06d;
      double here = meanAmp(in, w.i - 3, w.i + 3, topZ1, bottomZ1);
      double surr = (meanAmp(in, w.i - 60, w.i - 25, topZ1, bottomZ1) + meanAmp(in, w.i + 25, w.i + 60, topZ1, bottomZ1)) / 2;
      if (here / Math.max(1d, surr) >= 1.08) kept.add(w);
    }
    return replace(struct.weed, kept);
  }

  /** Drop weed whose top sits on a fish, and low-contrast weed near a school. */
  static int pruneWeedOnFish(Targets.Struct struct, List<Targets.Fish> fish) {
    if (struct == null || fish == null || fish.isEmpty()) return 0;
    List<Targets.Weed> kept = new ArrayList<>();
    for (Targets.Weed w : struct.weed) {
      boolean onFish = false;
      for (Targets.Fish f : fish) {
        // Weed matches a fish when it lies within 25 pings of the fish's ping span and its top is
        // within 0.3 m of the fish's depth. Schools reach 60 pings, but only for weed with
        // contrast under 58. This pass runs after both reclass passes, so their fish count here.
        if (w.i >= f.first - 25 && w.i <= f.lastI + 25 && Math.abs((w.depth - w.h) - f.depth) <= 0.3) { onFish = true; break; }
        if (f.school && orZero(w.con) < 58d && w.i >= f.first - 60 && w.i <= f.lastI + 60) { onFish = true; break; }
      }
      if (!onFish) kept.add(w);
    }
    return replace(struct.weed, kept);
  }

  /** Raise the rock layer to 0.9 in a disc around rocky spots that have a rock within 150 pings. */
  static int stampRocky(HQ.Result terrain, Targets.Struct struct, List<Targets.Rock> smallRocks) {
    int stamped = 0;
    if (terrain == null || terrain.rock == null || struct == null || struct.rocky == null || struct.rocky.isEmpty() || smallRocks == null || smallRocks.isEmpty()) return 0;
    int W2 = terrain.W, H2 = terrain.H; double c = terrain.c;
    float[] h2 = terrain.rock; byte[] mask = terrain.mask;
    for (Targets.Rocky r : struct.rocky) {
      for (Targets.Rock sr : smallRocks) {
        // A rocky spot is stamped once, using the first rock within 150 pings; the inner loop then
        // breaks.
        if (Math.abs(sr.i - r.i) > 150) continue;
        // The radius is 12% of the spot's depth, clamped to 0.6–2.2 m and converted to cells by c.
        // Example: depth 10 m gives 1.2 m; with c 0.5 that is 2.4 cells, so the loop reaches 3
        // cells each way.
        double radius = Math.max(0.6d, Math.min(2.2d, r.depth * 0.12d)) / c;
        double cx = r.x / c, cy = r.y / c;
        int reach = (int) Math.ceil(radius);
        for (int dy = -reach; dy <= reach; dy++) for (int dx = -reach; dx <= reach; dx++) {
          if (dx * dx + dy * dy > radius * radius) continue;
          // Cell coordinates are the position divided by c and rounded, with no origin shift.
          int x = roundToIndex(dx + cx), y = roundToIndex(dy + cy);
          if (x < 0 || y < 0 || x >= W2 || y >= H2) continue;
          int ii = y * W2 + x;
          // Cells outside the mask are left alone. A cell already at 0.9 or more is not counted,
          // so a cell covered by overlapping discs is counted once.
          if ((mask == null || mask[ii] != 0) && h2[ii] < 0.9) { h2[ii] = 0.9f; stamped++; }
        }
        break;
      }
    }
    return stamped;
  }

  // ---------------- weed anatomy batch 2 ----------------

  /** Height (m) of bright echo above the strongest return near the weed at column j. */
  private static double extentAt(Targets.Input in, Amp.Reader rd, int j, Targets.Weed w) {
    byte[] row = rd.get(j); int maxV = row.length;
    double s = binSize(in, j), off = offsetAt(in, j);
    // The search for the strongest smoothed sample runs from 0.6 m above the weed top to 0.4 m
    // below its base. k stays -1, giving NaN, when that range is empty or holds no positive value.
    int bin = (int) Math.max(0, roundValue((w.depth - w.h - 0.6d - off) / s));
    int binHi = (int) Math.min(maxV - 1, roundValue((w.depth + 0.4d - off) / s));
    double col = 0; int k = -1;
    for (int q = bin; q <= binHi; q++) {
      double val = smoothAmp(row, q);
      if (val > col) { col = val; k = q; }
    }
    if (k < 0) return Double.NaN;
    // The background is taken from 0.5 m depth down to 0.6 m above the peak, covering at least one
    // bin.
    int base0 = (int) Math.max(0, roundValue((0.5 - off) / s));
    int stop = Math.max(base0 + 1, k - roundToIndex(0.6 / s));
    // median of stride-3 samples above the echo; out-of-range samples count towards the total only.
    int nn = (stop - base0 + 2) / 3, ii2 = 0;
    int[] buf = new int[nn + 1]; int outOfRange = 0;
    for (int q = base0; q < stop; q += 3) { if (q < maxV) buf[ii2++] = row[q] & 0xff; else outOfRange++; }
    Arrays.sort(buf, 0, ii2);
    double thr2 = 0d;
    int total2 = outOfRange + ii2;
    if (total2 == 0) thr2 = 0d;
    else { int mid = total2 >> 1; if (mid < ii2) thr2 = buf[mid]; else thr2 = Double.NaN; }
    // The echo's top edge is found by walking up from the peak while the smoothed value stays
    // above background plus a quarter of the peak's rise over it. Example: background 40 and peak
    // 200 give a cut of 80.
    double fullTh = thr2 + (col - thr2) * 0.25d;
    while (k > 0 && smoothAmp(row, k) > fullTh) k--;
    // Above that edge, a bin counts as bright when it is more than 22 over background.
    double minBright = thr2 + 22d;
    // Cap the walk at the weed height plus a small margin.
    double maxHeight = Math.max(0.15d, w.h + 0.1d);
    // Counting starts 3 cm above the edge and stops once the distance from the edge passes
    // maxHeight. Bright bins count whether or not they touch, and the count times the bin size
    // gives metres.
    int headBin = k, q2 = k - roundToIndex(0.03d / s); int area = 0;
    while (q2 > 0 && (headBin - q2) * s <= maxHeight) { if (smoothAmp(row, q2) > minBright) area++; q2--; }
    return area * s;
  }

  /**
   * Averages up to five bins centred on binIdx, using only bins inside the row, so the average
   * near an edge covers fewer values.
   */
  private static double smoothAmp(byte[] row, int binIdx) {
    int valid = 0; double total = 0;
    for (int o = -2; o <= 2; o++) { int i2 = binIdx + o; if (i2 >= 0 && i2 < row.length) { total += row[i2] & 0xff; valid++; } }
    return valid != 0 ? total / valid : 0d;
  }

  /**
   * Weed whose bright echo extent stays under 2 cm in every column within
   * ±12 pings (given at least 5 measured columns) is dropped. Runs in
   * parallel over the weed list.
   */
  static int pruneEdgeOnlyWeed(Targets.Input in, Pings track, Targets.Struct struct) {
    if (struct == null || struct.weed.isEmpty()) return 0;
    // maxV is the column count of the amplitude set and clips the ±12 window.
    int maxV = in.amp.n;
    List<Targets.Weed> seg = struct.weed;
    boolean[] keepFlags = new boolean[seg.size()];
    Textures.par(seg.size(), new Textures.Rows() {
      @Override public void run(int r0, int r1) {
        // Each run call makes its own Amp.Reader and writes only the keepFlags slots in [r0, r1).
        // The list is rebuilt afterwards in its original order.
        Amp.Reader rd = in.amp.reader();
        for (int q = r0; q < r1; q++) {
          Targets.Weed w = seg.get(q);
          int c0 = Math.max(0, w.i - 12);
          int c1 = Math.min(maxV - 1, w.i + 12);
          double core = 0; int n = 0;
          for (int j = c0; j <= c1; j++) {
            double extent = extentAt(in, rd, j, w);
            if (Double.isNaN(extent)) continue;
            n++; if (extent > core) core = extent;
          }
          // Weed with fewer than five measured columns is kept whatever its extent. Example: a
          // largest extent of 0.015 m over 20 columns drops the weed.
          keepFlags[q] = n < 5 || core >= 0.02d;
        }
      }
    });
    List<Targets.Weed> kept = new ArrayList<>();
    for (int q = 0; q < keepFlags.length; q++) if (keepFlags[q]) kept.add(seg.get(q));
    return replace(struct.weed, kept);
  }

  /** Weed whose top is within 0.6 m of the surface. */
  static int pruneSurfaceWeed(Targets.Struct struct) {
    if (struct == null) return 0;
    List<Targets.Weed> kept = new ArrayList<>();
    // The bar is 0.6 m, deeper than the 0.4 m used for trees; a NaN top is kept.
    for (Targets.Weed w : struct.weed) if (!(w.depth - w.h < 0.6)) kept.add(w);
    return replace(struct.weed, kept);
  }

  /**
   * x == x is false only for NaN, so both NaN and 0 fall back to d.
   */
  private static double orElse(double x, double d) { return x == x && x != 0 ? x : d; }

  /**
   * Maps NaN to 0 and returns every other value unchanged.
   */
  private static double orZero(double x) { return x == x && x != 0 ? x : 0d; }

  // ---------------- weed anatomy batch 3 ----------------

  /**
   * Trees below a bright water-column layer that also runs past them, with
   * little echo between that layer and the bottom, are dropped.
   */
  static int pruneFloatingLayerTrees(Targets.Input in, Pings track, Targets.Struct struct) {
    if (struct == null || struct.trees.isEmpty()) return 0;
    Amp set = in.amp;
    int n = set.n;
    List<Targets.Tree> kept = new ArrayList<>();
    // Scan buffers for depth and layer brightness, reused across trees and doubled when full.
    double[] spls = new double[64], means = new double[64];
    for (Targets.Tree t : struct.trees) {
      double seabed = 1e9;
      // seabed is the shallowest valid bottom under the tree; a tree with no valid bottom is kept.
      for (int j = t.i0; j <= t.i1; j++) if (!Float.isNaN(track.D[j])) seabed = Math.min(seabed, track.D[j]);
      if (!(seabed < 1e9)) { kept.add(t); continue; }

      int nS = 0; double bestLayer = Double.NaN, bestMean = -1;
      // Scans from the tree top to 0.2 m above the seabed in 2 cm steps, averaging bandMean over
      // every other column, and remembers the brightest depth.
      for (double z = t.depth - t.h; z <= seabed - 0.2; z += 0.02) {
        int c0 = t.i0, c1 = t.i1, nC = 0; double sum = 0;
        for (int j = c0; j <= c1; j += 2) { sum += bandMean(in, j, z); nC++; }
        double m = nC != 0 ? sum / nC : 0;
        if (nS == spls.length) { spls = Arrays.copyOf(spls, nS * 2); means = Arrays.copyOf(means, nS * 2); }
        spls[nS] = z; means[nS] = m; nS++;
        if (m > bestMean) { bestMean = m; bestLayer = z; }
      }
      // The tree is kept when no layer has any brightness, or when the brightest layer is less
      // than 0.6 m above the tree's depth.
      if (bestMean <= 0 || t.depth - bestLayer < 0.6) { kept.add(t); continue; }

      int mInner = 0; double innerSum = 0;
      for (int j = t.i0; j <= t.i1; j += 2)
        for (double z = Math.max(0.3d, bestLayer - 1.5d); z <= bestLayer - 0.5d; z += 0.05d) { innerSum += sampleAt(in, j, z); mInner++; }
      // root is the mean water level 0.5 to 1.5 m above the layer (never shallower than 0.3 m).
      // line sits halfway between root and the layer, so root 30 and layer 90 give 60.
      double root = mInner != 0 ? innerSum / mInner : 0;
      double line = root + (bestMean - root) * 0.5d;
      int c0 = t.i0 - 400, sameL = 0, span = 0;
      // Outside the tree, every other column within 400 pings counts when its bottom lies at least
      // 0.3 m below the layer. The layer must beat line in at least 80% of at least 25 such
      // columns.
      for (int j = c0; j <= t.i1 + 400; j += 2) {
        if (j >= t.i0 && j <= t.i1) continue;
        if (j < 0 || j >= n || Float.isNaN(track.D[j])) continue;
        if (track.D[j] < bestLayer + 0.3d) continue;
        span++;
        if (bandMean(in, j, bestLayer) > line) sameL++;
      }
      if (span < 25 || (double) sameL / span < 0.8d) { kept.add(t); continue; }

      // The shoulder is the scan from 8 cm under the layer to 15 cm above the seabed. The tree is
      // dropped when its darkest 5-point running mean, divided by root, is under 1.35. With fewer
      // than five shoulder values, below stays infinite and the tree is kept.
      double[] shoulder = new double[nS]; int nC2 = 0;
      for (int q = 0; q < nS; q++) if (spls[q] > bestLayer + 0.08 && spls[q] < seabed - 0.15) shoulder[nC2++] = means[q];
      double below = Double.POSITIVE_INFINITY;
      for (int q = 2; q < nC2 - 2; q++) below = Math.min(below, (shoulder[q - 2] + shoulder[q - 1] + shoulder[q] + shoulder[q + 1] + shoulder[q + 2]) / 5d / Math.max(1d, root));
      if (!(below < 1.35)) kept.add(t);
    }
    return replace(struct.trees, kept);
  }

  /**
   * Averages five samples at z − 4, −2, 0, +2 and +4 cm. The 0.041 bound keeps the last step
   * despite floating-point drift in r, and samples outside the column count as 0.
   */
  private static double bandMean(Targets.Input in, int j, double z) { double sum = 0; for (double r = -0.04d; r <= 0.041d; r += 0.02d) sum += (double) sampleAt(in, j, z + r); return sum / 5d; }
  /** Trees whose upper body is darker than the water above them. */
  static int pruneDarkTopTrees(Targets.Input in, Pings track, Targets.Struct struct) {
    if (struct == null || struct.trees.isEmpty()) return 0;
    List<Targets.Tree> kept = new ArrayList<>();
    for (Targets.Tree t : struct.trees) {
      // Applies to every tree. The body band is 0.5h to 0.9h above the bottom, and the water band
      // is 0.3 to 1.5 m above height h. A tree is dropped when both bands have data and the body
      // is under 70% of the water; for example, 35 against 55 gives 0.64.
      double h = t.h; int i0 = t.i0, i1 = t.i1;
      double inTop = meanRange(in, track, i0, i1, h * 0.5d, h * 0.9d);
      double airTop = meanRange(in, track, t.i0, t.i1, h + 0.3d, h + 1.5d);
      boolean fails = inTop > 0 && airTop > 0 && inTop / airTop < 0.7d;
      if (!fails) kept.add(t);
    }
    return replace(struct.trees, kept);
  }

  /** Faint trees no brighter than the water above them or the water beside them. */
  static int pruneWaterNoiseTrees(Targets.Input in, Pings track, Targets.Struct struct) {
    if (struct == null) return 0;
    List<Targets.Tree> kept = new ArrayList<>();
    for (Targets.Tree t : struct.trees) {
      if (!t.faint) { kept.add(t); continue; }
      double h = t.h;
      // Each side window is as wide as the tree, at least 20 pings, and starts 25 pings beyond the
      // tree's end.
      double sideLen = Math.max(20, t.i1 - t.i0);
      double ii = meanRange(in, track, t.i0, t.i1, h * 0.5d, h * 0.9d);
      double ss = meanRange(in, track, t.i0 - 25 - (int) sideLen, t.i0 - 25, h * 0.5d, h * 0.9d);
      double tt = meanRange(in, track, t.i1 + 25, t.i1 + 25 + (int) sideLen, h * 0.5d, h * 0.9d);
      double absv = meanRange(in, track, t.i0, t.i1, h + 0.3d, h + 1.5d);
      double sideMean = (ss + tt) / 2d;
      // A tree is dropped only when all three readings exist and its body is under 1.2 times both
      // the water above and the side mean.
      boolean fails = ii > 0 && absv > 0 && sideMean > 0 && ii / absv < 1.2d && ii / sideMean < 1.2d;
      if (!fails) kept.add(t);
    }
    return replace(struct.trees, kept);
  }

  // ---------------- weed anatomy batch 4 ----------------

  /**
   * Low-contrast weed just above the bottom is kept only when the pixels
   * brighter than the nearby bottom band form tall blobs. Runs in parallel
   * over the weed list.
   */
  static int pruneFlatSpeckleWeed(final Targets.Input in, final Pings track, Targets.Struct struct) {
    if (struct == null) return 0;
    final List<Targets.Weed> seg = struct.weed;
    // keepFlags is indexed by list position, so each weed's decision lands in its own slot and the
    // kept list stays in original order.
    final boolean[] keepFlags = new boolean[seg.size()];
    Textures.par(seg.size(), new Textures.Rows() {
      @Override public void run(int r0, int r1) { for (int q = r0; q < r1; q++) keepFlags[q] = flatSpeckleKeep(in, track, seg.get(q)); }
    });
    List<Targets.Weed> keepSeg = new ArrayList<>();
    for (int i = 0; i < keepFlags.length; i++) if (keepFlags[i]) keepSeg.add(seg.get(i));
    return replace(struct.weed, keepSeg);
  }

  /** Per-col predicate for pruneFlatSpeckleWeed — returns true to keep the weed. */
  private static boolean flatSpeckleKeep(Targets.Input in, Pings track, Targets.Weed w) {
    // Faint weed, weed with contrast 42 or more, and weed without positive height are kept without
    // testing. A NaN contrast counts as 0 and is therefore tested.
    if (w.faint || !(orZero(w.con) < 42d) || !(w.h > 0)) return true;
    // nZ is the weed height in 1 cm rows, at least 10; h 0.25 m gives 25 rows.
    int nZ = Math.max(10, roundToIndex(w.h / 0.01));
    double[] top = new double[256];
    int count = 0;
    // background: columns 25..60 pings away on each side
    for (int sign = -1; sign <= 1; sign += 2) for (int j = w.i + sign * 25; Math.abs(j - w.i) <= 60; j += sign) {
      if (j < 0 || j >= track.n || Float.isNaN(track.D[j])) continue;
      // Background samples are taken every 2 cm starting 4 cm above each column's bottom. With 25
      // rows, each of the 72 columns gives 13 samples, 936 in all; fewer than 50 keeps the weed.
      for (int m = 0; m < nZ; m += 2) {
        if (count == top.length) top = Arrays.copyOf(top, count * 2);
        top[count++] = sampleAt(in, j, track.D[j] - 0.04 - m * 0.01);
      }
    }
    if (count < 50) return true;
    Arrays.sort(top, 0, count);
    // The 90th percentile of the background is the brightness cut.
    double peak = top[(int) Math.floor(count * 0.9)];
    // The weed patch is 25 columns (w.i − 12 to w.i + 12) by nZ rows; columns off the track or
    // without a depth stay dark.
    byte[] bin = new byte[25 * nZ];
    int total = 0;
    for (int dx = 0; dx < 25; dx++) {
      int pj = w.i - 12 + dx;
      if (pj < 0 || pj >= track.n || Float.isNaN(track.D[pj])) continue;
      for (int ba = 0; ba < nZ; ba++) {
        int v = sampleAt(in, pj, track.D[pj] - 0.04 - ba * 0.01);
        bin[dx * nZ + ba] = (byte) (v > peak ? 1 : 0);
        total += v > peak ? 1 : 0;
      }
    }
    // With no pixel above the cut, the weed is dropped.
    if (total == 0) return false;
    int keptBlob = 0;
    // Blobs spanning at least 6 rows (6 cm) in depth must hold at least 30% of the bright pixels
    // for the weed to be kept.
    for (int[] c2 : blobs(bin, 25, nZ))
      if (c2[2] - c2[1] + 1 >= 6) keptBlob += c2[0];
    return (double) keptBlob / total >= 0.3;
  }

  /** Thin fish outside schools are dropped. */
  static int pruneThinFish(List<Targets.Fish> fish) {
    if (fish == null || fish.isEmpty()) return 0;
    List<Targets.Fish> kept = new ArrayList<>();
    // School fish are kept whatever their thickness; other fish need thk of 0.03 or more, and a
    // NaN thk is kept.
    for (Targets.Fish f : fish) if (f.school || !(f.thk < 0.03)) kept.add(f);
    return replace(fish, kept);
  }

  /** Mean of the 3x3 neighbourhood (columns j±1, depths z±1 cm). */
  private static double sampleAvg9(Targets.Input in, int j, double z) {
    double sum = 0;
    // Out-of-range samples add 0, yet the divisor stays 9.
    for (int dj = -1; dj <= 1; dj++) sum += sampleAt(in, j + dj, z - 0.01) + sampleAt(in, j + dj, z) + sampleAt(in, j + dj, z + 0.01);
    return sum / 9d;
  }

  /** Low, non-faint trees whose largest bright blob is short become fish. */
  static int reclassLowBlobTrees(Targets.Input in, Pings track, Targets.Struct struct, List<Targets.Fish> fish) {
    if (struct == null || fish == null) return 0;
    List<Targets.Tree> keep = new ArrayList<>();
    List<Targets.Fish> add = new ArrayList<>();
    for (Targets.Tree t : struct.trees) {
      // Only non-faint trees under 1.2 m tall are tested; a NaN height fails the test and the tree
      // is kept.
      if (t.faint || !(t.h < 1.2)) { keep.add(t); continue; }
      // nZ2 covers the tree height plus 10 cm in 1 cm rows, so h 0.5 gives 60.
      int nZ2 = roundToIndex((t.h + 0.1d) / 0.01d);
      double[] all2 = new double[512];
      int count2 = 0;
      // background: columns 25..80 pings outside the tree on each side
      for (int sign2 = -1; sign2 <= 1; sign2 += 2) {
        int base = sign2 < 0 ? t.i0 : t.i1;
        for (int j = base + sign2 * 25; Math.abs(j - base) <= 80; j += sign2) {
          // Columns stay within 1..n−2 so that sampleAvg9's j ± 1 stays on the track. The
          // background starts 3 cm above the bottom and steps every 2 cm.
          if (j < 1 || j >= track.n - 1 || Float.isNaN(track.D[j])) continue;
          for (int k2 = 0; k2 < nZ2; k2 += 2) {
            if (count2 == all2.length) all2 = Arrays.copyOf(all2, count2 * 2);
            all2[count2++] = sampleAvg9(in, j, track.D[j] - 0.03 - k2 * 0.01);
          }
        }
      }
      // Fewer than 100 background values keep the tree; otherwise the 90th percentile becomes the
      // cut.
      if (count2 < 100) { keep.add(t); continue; }
      Arrays.sort(all2, 0, count2);
      double peak2 = all2[(int) Math.floor(count2 * 0.9)];
      int nC = t.i1 - t.i0 + 1;
      byte[] bin2 = new byte[nC * nZ2];
      for (int dx = 0; dx < nC; dx++) {
        int pj = t.i0 + dx;
        if (pj < 1 || pj >= track.n - 1 || Float.isNaN(track.D[pj])) continue;
        for (int z = 0; z < nZ2; z++) bin2[dx * nZ2 + z] = (byte) (sampleAvg9(in, pj, track.D[pj] - 0.03 - z * 0.01) > peak2 ? 1 : 0);
      }
      int bIdx = -1, bArea = 0;
      List<int[]> bs2 = blobs(bin2, nC, nZ2);
      // The largest blob wins; on equal area the earlier one stays.
      for (int aa = 0; aa < bs2.size(); aa++) if (bIdx < 0 || bs2.get(aa)[0] > bArea) { bIdx = aa; bArea = bs2.get(aa)[0]; }
      // For this grid, entries [1]..[2] bound the depth rows and [3]..[4] the along-track columns.
      // A largest blob 13 rows (13 cm) or deeper keeps the tree.
      if (bIdx < 0 || (bs2.get(bIdx)[2] - bs2.get(bIdx)[1] + 1) >= 13) { keep.add(t); continue; }
      int[] blob = bs2.get(bIdx);
      // The fish sits at the blob's along-track middle and spans its along-track extent. Its depth
      // is 3 cm plus the blob's middle row in cm above that ping's bottom.
      int mAlong = t.i0 + ((blob[3] + blob[4]) >> 1), ma0 = t.i0 + blob[3], ma1 = t.i0 + blob[4];
      if (Float.isNaN(track.X[mAlong])) { keep.add(t); continue; }
      Targets.Fish f = new Targets.Fish();
      f.x = track.X[mAlong]; f.y = track.Y[mAlong];
      f.depth = track.D[mAlong] - 0.03 - (blob[1] + blob[2]) / 2d * 0.01;
      f.amp = 0.7; f.pings = ma1 - ma0 + 1; f.first = ma0; f.lastI = ma1;
      // thk is half a centimetre per row of blob depth, at least 0.04 m, so 10 rows give 0.05. run
      // is 1 cm per ping, clamped to 0.1–0.5.
      f.thk = Math.max(0.04, (blob[2] - blob[1] + 1) * 0.005);
      f.rise = 0; f.sag = 0; f.run = Math.min(0.5, Math.max(0.1, f.pings * 0.01));
      // The heading runs from the blob's first ping to its last. A NaN coordinate is replaced by
      // the centre ping's, and orZero turns a NaN result into 0.
      f.dir = orZero(StrictMath.atan2((double) orElse(track.Y[ma1], track.Y[mAlong]) - orElse(track.Y[ma0], track.Y[mAlong]),
          (double) orElse(track.X[ma1], track.X[mAlong]) - orElse(track.X[ma0], track.X[mAlong])));
      add.add(f);
    }
    // Every tree not kept is replaced by exactly one fish, so the count equals the number of fish
    // added.
    int dropped2 = struct.trees.size() - keep.size();
    if (dropped2 != 0) { struct.trees.clear(); struct.trees.addAll(keep); fish.addAll(add); }
    return dropped2;
  }

  /** Rocks on a smooth bottom trace are dropped. */
  static int pruneSmoothStones(Pings track, List<Targets.Rock> rocks) {
    if (rocks == null || rocks.isEmpty()) return 0;
    List<Targets.Rock> kept = new ArrayList<>();
    for (Targets.Rock r : rocks) {
      // The window covers ±20 pings and starts at 1 so that k − 1 stays valid.
      int c0 = Math.max(1, r.i - 20), c1 = Math.min(track.n - 1, r.i + 20);
      double maxStep = 0; int nT = 0;
      for (int k = c0; k <= c1; k++) {
        float v = track.D[k], w = track.D[k - 1];
        if (Float.isNaN(v) || Float.isNaN(w)) continue;
        nT++;
        maxStep = Math.max(maxStep, Math.abs((double) v - w));
      }
      // A rock is kept when fewer than 10 valid neighbour pairs exist or when the largest step
      // between neighbouring depths reaches 4 mm.
      if (nT < 10 || maxStep >= 0.004d) kept.add(r); // smooth = drop
    }
    return replace(rocks, kept);
  }

  // ---------------- structure clean-up / fusion ----------------

  /** Short, non-faint weed within 150 pings of a rock becomes a rock. */
  static int weedNearStonesToRocks(Pings track, Targets.Struct struct, List<Targets.Rock> smallRocks) {
    if (struct == null || smallRocks == null) return 0;
    // types holds each rock's ping index.
    int[] types = new int[smallRocks.size()]; int nS = 0;
    for (Targets.Rock r : smallRocks) types[nS++] = r.i;
    if (nS == 0) return 0;
    List<Targets.Weed> keepSeg = new ArrayList<>(); List<Targets.Rock> added = new ArrayList<>();
    for (Targets.Weed w : struct.weed) {
      boolean nearT = false;
      for (int k = 0; k < nS; k++) if (Math.abs(types[k] - w.i) < 150) { nearT = true; break; }
      // Weed is converted only when it is non-faint, under 0.6 m tall (NaN fails), within 150
      // pings of a rock and at a ping that has a position.
      if (w.faint || !(w.h < 0.6d) || !nearT || Float.isNaN(track.X[w.i])) { keepSeg.add(w); continue; }

      int c0 = Math.max(0, w.i - 5), c1 = Math.min(track.n - 1, w.i + 5);
      Targets.Rock r = new Targets.Rock();
      r.x = w.x;
      r.y = w.y;
      r.depth = w.depth;
      // Height is clamped to 0.15–0.5 m. Width comes from w.len (0.5 when NaN or 0) clamped to
      // 0.25–0.8 m.
      r.h = Math.max(0.15d, Math.min(0.5d, w.h));
      r.w = Math.max(0.25d, Math.min(0.8d, orElse(w.len, 0.5d)));
      r.str = 0.85d;
      // The heading is taken over ±5 pings, with NaN coordinates read as 0.
      r.dir = orZero(StrictMath.atan2(orZero(track.Y[c1]) - orZero(track.Y[c0]), orZero(track.X[c1]) - orZero(track.X[c0])));
      r.i = w.i;
      r.fromWeed = true;
      added.add(r);
    }
    int dropped = struct.weed.size() - keepSeg.size();
    if (dropped != 0) {
      // New rocks are appended only after the loop, so they cannot make other weed count as near a
      // rock in this pass.
      struct.weed.clear(); struct.weed.addAll(keepSeg); smallRocks.addAll(added);
    }
    return dropped;
  }

  /** Rocky spots with fewer than 4 hardness samples within ±5 pings are dropped. */
  static int pruneRockyNoData(Pings track, Targets.Struct struct) {
    if (struct == null || struct.rocky == null || struct.rocky.isEmpty()) return 0;
    List<Targets.Rocky> kept = new ArrayList<>();
    for (Targets.Rocky r : struct.rocky) {
      int validN = 0;
      // The window holds up to 11 pings, fewer at the track ends.
      for (int k = Math.max(0, r.i - 5); k <= Math.min(track.n - 1, r.i + 5); k++)
        if (!Float.isNaN(track.hard[k])) validN++;
      if (validN >= 4) kept.add(r);
    }
    return replace(struct.rocky, kept);
  }

}
