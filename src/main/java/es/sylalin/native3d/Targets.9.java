/*
 * Finds tree-like targets in a grid of echo amplitudes indexed by ping and row (200 rows per ping)
 * by labelling connected bright cells, then judging each labelled group. DS holds the row runs of
 * each ping, a visited bitset and the growing component list. flood labels one component at a
 * time, and join adds each newly reached run's statistics. merge then unites components across
 * small row gaps, compacts the list and releases the run arrays, so it must run after every flood
 * call. comp judges one finished component and appends any upright or fallen tree to the shared
 * trees list, or hands the component to the forest and weed routines.
 */
package es.sylalin.native3d;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Point targets found by connected-component analysis of the echo grid. */
public final class Targets {

  /** One connected component of above-median echo cells (pings x rows). */
  private static final class PComp {
    /**
     * Cell count of the component, summed run by run in join and added across unions in merge.
     */
    int area;
    /**
     * Cells lying at row 20 or deeper; divided by area, this is the deep-cell fraction used in
     * dropped and comp.
     */
    int hiA;
    /**
     * First ping the component touches; i1 is the last.
     */
    int i0;
    int i1;
    /**
     * Largest peak amplitude of any run above its ping median.
     */
    int maxC;
    /**
     * Set by merge on components folded into another one, so the list rebuild leaves them out.
     */
    boolean merged;
    /**
     * Deepest row reached; rmin is the shallowest.
     */
    int rmax;
    int rmin;
    double sumA;
    /**
     * Sum of amplitude above each ping's median; sumC divided by area is the mean contrast that
     * the thresholds test.
     */
    double sumC;
    /**
     * Set in comp for a tall, smooth outline, which then takes the fallen-trunk branch.
     */
    boolean trunk;
    /**
     * Maps each ping to the highest row reached in it; the code treats Integer.MIN_VALUE from get
     * as no entry.
     */
    OrdMap top = new OrdMap();
  }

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
    /**
     * Height, as the deepest row divided by 100.
     */
    public double h;
    public int i0;
    public int i1;
    public double[] prof;
    public boolean promoted;
    public int[] span;
    /**
     * Track length covered by the component, with each ping step capped at 1.
     */
    public double w;
    public double x;
    public double y;
  }

  /** Detection state: run-length cache of the echo grid, the flood's components and the trees found. */
  private static final class DS {
    /**
     * Index in vis of each run's first cell, so a run's cell at row r has bit rCell + r - lo.
     */
    int[] rCell;
    /**
     * Last row of each run, stored as an unsigned byte; rLo holds the first row.
     */
    byte[] rHi;
    /**
     * Component label of each run; a negative value means no flood has reached the run yet.
     */
    int[] rLab;
    byte[] rLo;
    byte[] rMaxA;
    /**
     * Offsets into the run arrays per ping: ping p owns runs rStart[p] up to rStart[p+1], so the
     * array has n+1 entries.
     */
    int[] rStart;
    int[] rSumA;
    /**
     * One bit per run cell, set as soon as the cell is pushed, so no cell is pushed twice.
     */
    long[] vis;
    /**
     * Indexed by label while flooding; dropped components stay as null until merge compacts the
     * list.
     */
    final List<PComp> comps;
    final List<Tree> trees;
    final Pings P;
    final Amp echos;
    final int n;
    final int[] be;
    final float[] res;
    final float[] off;
    /**
     * Median amplitude of each ping as an unsigned byte, subtracted to get contrast.
     */
    final byte[] MED;
    final boolean[] OK;
    final float[] bmed;
    final float[] slopeAl;

    /** Labels a run with the component and adds its stats to it. */
    private void join(PComp comp, int label, int run, int ping) {
      // For example, a run on rows 18 to 25 with amplitude sum 500 and median 40 gives width 8,
      // sumC += 500 - 320 = 180, and hiA += 25 - 20 + 1 = 6.
      rLab[run] = label;
      int lo = rLo[run] & 0xff;
      int hi = rHi[run] & 0xff;
      int width = hi - lo + 1;
      int med = MED[ping] & 0xff;
      comp.area += width;
      comp.sumA += (double) rSumA[run];
      comp.sumC += (double) (rSumA[run] - width * med);
      int contrast = (rMaxA[run] & 0xff) - med;
      if (contrast > comp.maxC) {
        comp.maxC = contrast;
      }
      if (hi >= 20) {
        comp.hiA += hi - Math.max(lo, 20) + 1;
      }
      if (ping < comp.i0) {
        comp.i0 = ping;
      }
      if (ping > comp.i1) {
        comp.i1 = ping;
      }
      if (lo < comp.rmin) {
        comp.rmin = lo;
      }
      if (hi > comp.rmax) {
        comp.rmax = hi;
      }
    }

    /** 8-connected flood from one cell; stackRef[0] is a reusable stack of packed ping*200+row cells. */
    private void flood(int run, int ping, int row, int[][] stackRef) {
      // The label is the component's index in comps, so labels stay valid while dropped entries
      // are nulled rather than removed.
      int label = comps.size();
      PComp comp = new PComp();
      comp.i0 = ping;
      comp.i1 = ping;
      comp.rmin = row;
      comp.rmax = row;
      comps.add(comp);
      // Marks the seed cell visited before the loop, so the seed is neither pushed twice nor
      // joined twice.
      int bit = rCell[run] + row - (rLo[run] & 0xff);
      vis[bit >> 6] |= 1L << bit;
      join(comp, label, run, ping);
      int[] stack = stackRef[0];
      stack[0] = ping * 200 + row;
      int sp = 1;
      while (sp > 0) {
        sp--;
        int cell = stack[sp];
        // Unpacks the cell, for example 1234 gives ping 6 and row 34; this relies on every row
        // being below 200.
        int p = cell / 200;
        int r = cell - p * 200;
        int top = comp.top.get(p);
        if (top == Integer.MIN_VALUE || r > top) {
          comp.top.set(p, r);
        }
        for (int dp = -1; dp <= 1; dp++) {
          int np = p + dp;
          if (np >= 0 && np < n) {
            // Runs in a ping are scanned in row order, and nr rises from r-1 to r+1, so k only
            // moves forward. One pass over the neighbour ping's runs serves all three rows.
            int k = rStart[np];
            int end = rStart[np + 1];
            for (int dr = -1; dr <= 1; dr++) {
              int nr = r + dr;
              // Rows 0 to 2 are never entered by the flood.
              if (nr >= 3 && nr < 200) {
                while (k < end && (rHi[k] & 0xff) < nr) {
                  k++;
                }
                if (k < end) {
                  int lo = rLo[k] & 0xff;
                  // nr may fall in the gap before run k; in that case there is no cell to visit.
                  if (nr >= lo) {
                    int nb = rCell[k] + nr - lo;
                    int word = nb >> 6;
                    long bits = vis[word];
                    long mask = 1L << nb;
                    if ((bits & mask) == 0L) {
                      vis[word] = bits | mask;
                      // A run is joined only once, when its first cell is reached; later cells of
                      // the same run just extend the flood.
                      if (rLab[k] < 0) {
                        join(comp, label, k, np);
                      }
                      if (sp == stack.length) {
                        // Doubles the stack and writes it back through stackRef, so the caller
                        // reuses the larger array on the next flood.
                        stack = Arrays.copyOf(stack, sp * 2);
                        stackRef[0] = stack;
                      }
                      stack[sp++] = np * 200 + nr;
                    }
                  }
                }
              }
            }
          }
        }
      }
      // The label slot is kept, holding null, so runs already labelled with it still index
      // correctly in merge.
      if (!Targets.goodComp(comp) && dropped(comp)) {
        comps.set(label, null);
      }
    }

    /**
     * Returns false only when the shape tests pass and either at least 22 % of cells lie at row 20
     * or deeper or the mean contrast is at least 40. This is the same test that comp applies on
     * entry.
     */
    private static boolean dropped(PComp comp) {
      if (comp.rmin <= 35) {
        if (comp.rmax >= 25 && comp.i1 - comp.i0 >= 2) {
          double con = comp.sumC / Math.max(1, comp.area);
          // Shallow tops are required within row 10 for areas under 1500 and within row 25 for
          // larger ones. Any of three area and contrast pairs passes, for example 200 cells with
          // contrast 30.
          if (comp.rmin <= (comp.area < 1500 ? 10 : 25) && comp.rmax - comp.rmin >= 20 && (comp.area >= 120
              && con >= 30.0 || comp.area >= 40 && con >= 45.0 || comp.area >= 1500 && con >= 22.0)) {
            return (double) comp.hiA / Math.max(1, comp.area) < 0.22
                && comp.sumC / Math.max(1, comp.area) < 40.0;
          }
        }
      }
      return true;
    }

    /** Unites good components separated by a small row gap within a ping, then drops the run cache. */
    void merge() {
      int count = comps.size();
      if (count > 1) {
        // Union-find parents over label indices; fnd returns a label's root.
        int[] parent = new int[count];
        for (int c = 0; c < count; c++) {
          parent[c] = c;
        }
        int ping = 0;
        while (ping < n) {
          int k = rStart[ping];
          ping++;
          int end = rStart[ping];
          int prevLab = -1;
          // The -1 start for prevLab ensures the first run of each ping has nothing to link with.
          int prevHi = -100;
          while (k < end) {
            int lo = rLo[k] & 0xff;
            int lab = rLab[k];
            if (prevLab >= 0 && lab != prevLab && Targets.goodComp(comps.get(lab))
                && Targets.goodComp(comps.get(prevLab))) {
              // For example, an upper run ending at row 30 and the next starting at row 40 give
              // gap 10, which is within 12 and unites the two components.
              int gap = lo - prevHi;
              // Gaps of up to 50 are also bridged when the upper component starts within row 10
              // and the lower one has a mean contrast of 40 or more.
              if (gap <= 12 || gap <= 50 && comps.get(prevLab).rmin <= 10
                  && comps.get(lab).sumC / comps.get(lab).area >= 40.0) {
                int a = Targets.fnd(parent, lab);
                int b = Targets.fnd(parent, prevLab);
                if (a != b) {
                  parent[a] = b;
                }
              }
            }
            prevHi = rHi[k] & 0xff;
            k++;
            prevLab = lab;
          }
        }
        int mergedCount = 0;
        for (int c = 0; c < count; c++) {
          int root = Targets.fnd(parent, c);
          if (root != c) {
            // Folds each non-root component's bounds, sums and per-ping tops into its root,
            // keeping the higher top where both have one.
            PComp into = comps.get(root);
            PComp from = comps.get(c);
            into.i0 = Math.min(into.i0, from.i0);
            into.i1 = Math.max(into.i1, from.i1);
            into.rmin = Math.min(into.rmin, from.rmin);
            into.rmax = Math.max(into.rmax, from.rmax);
            into.area += from.area;
            into.sumA += from.sumA;
            into.sumC += from.sumC;
            into.maxC = Math.max(into.maxC, from.maxC);
            into.hiA += from.hiA;
            for (int t = 0; t < from.top.size; t++) {
              int key = from.top.keys[t];
              int val = from.top.vals[t];
              int cur = into.top.get(key);
              if (cur == Integer.MIN_VALUE || val > cur) {
                into.top.set(key, val);
              }
            }
            from.merged = true;
            mergedCount++;
          }
        }
        if (mergedCount != 0) {
          List<PComp> list = new ArrayList<>(count - mergedCount);
          for (PComp comp : comps) {
            if (comp != null && !comp.merged) {
              list.add(comp);
            }
          }
          comps.clear();
          comps.addAll(list);
        }
      }
      // The run cache is released here, so flood and merge cannot run again on this state.
      rStart = null;
      rLo = null;
      rHi = null;
      rMaxA = null;
      rSumA = null;
      rLab = null;
      // compact away dropped (null) components
      int kept = 0;
      // Also runs when nothing was merged, which clears nulls left by flood's drops.
      for (PComp comp : comps) {
        if (comp != null) {
          comps.set(kept, comp);
          kept++;
        }
      }
      while (comps.size() > kept) {
        comps.remove(comps.size() - 1);
      }
    }

    /** Bottom slope per ping over a window of +-15 pings, capped at 3. */
    void slope() {
      for (int i = 0; i < n; i++) {
        // The window is clipped at the track ends, so the first ping compares ping 0 with ping 15.
        int a = Math.max(0, i - 15);
        int b = Math.min(n - 1, i + 15);
        if (!Float.isNaN(bmed[a]) && !Float.isNaN(bmed[b]) && !Float.isNaN(P.X[a])
            && !Float.isNaN(P.X[b])) {
          // The distance is floored at 0.15. For example, a bottom difference of 1.2 over 0.1
          // gives 1.2/0.15 = 8, which is capped to 3.
          double dist = Math.max(0.15,
              HqMath.hypot((double) P.X[b] - P.X[a], (double) P.Y[b] - P.Y[a]));
          // Pings whose window ends lack depth or position keep their previous value.
          slopeAl[i] = (float) Math.min(3.0, Math.abs((double) bmed[b] - bmed[a]) / dist);
        }
      }
    }

    /** Classifies one component: upright tree, fallen trunk, forest/weed, or nothing. */
    void comp(PComp comp) {
      if (comp.rmin <= 35) {
        if (comp.rmax >= 25 && comp.i1 - comp.i0 >= 2) {
          double con = comp.sumC / Math.max(1, comp.area);
          // The same shape test as dropped, so only components that dropped would keep reach this
          // point.
          if (comp.rmin <= (comp.area < 1500 ? 10 : 25) && comp.rmax - comp.rmin >= 20 && (comp.area >= 120
              && con >= 30.0 || comp.area >= 40 && con >= 45.0 || comp.area >= 1500 && con >= 22.0)
              && (!((double) comp.hiA / Math.max(1, comp.area) < 0.22)
              || !(comp.sumC / Math.max(1, comp.area) < 40.0))) {
            // track length along the component, each step capped at 1 m
            double width = 0.0;
            for (int i = comp.i0 + 1; i <= comp.i1; i++) {
              if (!Float.isNaN(P.X[i]) && !Float.isNaN(P.X[i - 1])) {
                // Steps next to a missing position are skipped, not bridged.
                width += Math.min(1.0,
                    HqMath.hypot((double) P.X[i] - P.X[i - 1], (double) P.Y[i] - P.Y[i - 1]));
              }
            }
            // Gives up only on a shallow (rmax below 60), long (over 2.5), low-contrast component
            // with no peak contrast of 95 or more.
            if (comp.rmax >= 60 || !(width > 2.5) || !(comp.sumC / Math.max(1, comp.area) < 40.0)
                || comp.maxC >= 95) {
              long topSum = 0L;
              for (int t = 0; t < comp.top.size; t++) {
                topSum += (long) comp.top.vals[t];
              }
              // Fill is the area over the summed tops; above 0.85 with rmax 60 or more the
              // component is a near-solid column, which goes to slopeTips only when it spans 40 or
              // more pings.
              if ((double) comp.area / Math.max(1L, topSum) > 0.85 && comp.rmax >= 60) {
                if (comp.i1 - comp.i0 >= 40) {
                  slopeTips(comp);
                  return;
                }
              } else {
                double fill = (double) comp.area / Math.max(1L, topSum);
                // Row 197 or deeper means the outline met the grid bottom, so each clipped top is
                // re-measured by extTop and rmax is recomputed from the tops.
                if (comp.rmax >= 197) {
                  // tops clipped at the grid's last rows: extend them
                  for (int t = 0; t < comp.top.size; t++) {
                    int ping = comp.top.keys[t];
                    int row = comp.top.vals[t];
                    if (row >= 197) {
                      int ext = Targets.extTop(echos, OK, res, off, MED, be, n, 200, ping);
                      if (ext > row) {
                        comp.top.vals[t] = ext;
                      }
                    }
                  }
                  int rmax = 0;
                  for (int t = 0; t < comp.top.size; t++) {
                    if (comp.top.vals[t] > rmax) {
                      rmax = comp.top.vals[t];
                    }
                  }
                  comp.rmax = rmax;
                }
                // For example, a deepest row of 150 gives h = 1.5.
                double h = comp.rmax * 0.01;
                // roughness of the top outline: summed row jumps between neighbouring pings
                int prevTop = -1;
                int steps = 0;
                int jumps = 0;
                // A ping without a top resets prevTop, so jumps are counted only between
                // consecutive pings that both have tops.
                for (int ping = comp.i0; ping <= comp.i1; ping++) {
                  int top = comp.top.get(ping);
                  if (top == Integer.MIN_VALUE) {
                    prevTop = -1;
                  } else {
                    if (prevTop >= 0) {
                      jumps += Math.abs(top - prevTop);
                      steps++;
                    }
                    prevTop = top;
                  }
                }
                if (HQ.LUX) {
                  int topMin = 1000000000;
                  int topMax = -1;
                  for (int t = 0; t < comp.top.size; t++) {
                    int val = comp.top.vals[t];
                    if (val < topMin) {
                      topMin = val;
                    }
                    if (val > topMax) {
                      topMax = val;
                    }
                  }
                  // Under HQ.LUX, a tall outline needs half its cells at row 20 or deeper and tops
                  // varying by at least 35 rows.
                  boolean tall = comp.rmax >= 60
                      && ((double) comp.hiA / Math.max(1, comp.area) >= 0.5 && topMax - topMin >= 35);
                  comp.trunk = tall && width >= 1.5 && steps > 10 && (double) jumps / steps < 1.5;
                  // A smooth outline (more than 10 steps, averaging under 1.5 rows per step) over
                  // a width of 1.5 or more is rejected, unless it is tall under HQ.LUX.
                  if (width >= 1.5 && steps > 10 && (double) jumps / steps < 1.5 && !tall) {
                    return;
                  }
                } else if (width >= 1.5 && steps > 10 && (double) jumps / steps < 1.5) {
                  return;
                }
                // Sized for every third ping: i0 10 to i1 20 samples 10, 13, 16 and 19, which is 4
                // = 10/3 + 1.
                double[] spreads = new double[(comp.i1 - comp.i0) / 3 + 1];
                double maxSpread = 0.0;
                int count = 0;
                for (int ping = comp.i0; ping <= comp.i1; ping += 3) {
                  double spread = spread(ping);
                  spreads[count++] = spread;
                  if (spread > maxSpread) {
                    maxSpread = spread;
                  }
                }
                Arrays.sort(spreads, 0, count);
                double medSpread;
                if (count != 0) {
                  // With an even count this takes the upper middle value.
                  medSpread = spreads[count >> 1];
                } else {
                  medSpread = 0.0;
                }
                // The height must stand at least 0.15 above the median spread.
                if (!(h < medSpread + 0.15)) {
                  if (HQ.LUX && count != 0 && medSpread < 0.2) {
                    // For example, 8 samples give index 6, the upper quartile, so one wide sample
                    // does not block a narrow target.
                    maxSpread = spreads[Math.min(count - 1, (int) Math.floor(count * 0.75))];
                  }
                  // A tall target needs a height of 1 and 0.4 above the spread. A shorter one
                  // needs 0.6, a margin of 0.3, a width of at least 0.8 and a fill under 0.55.
                  if (width <= 5.0 && (h >= 1.0 && h >= maxSpread + 0.4
                      || h >= 0.6 && h >= maxSpread + 0.3 && width >= 0.8 && fill < 0.55)) {
                    OrdMap top = comp.top;
                    double weight = 0.0;
                    double sx = 0.0;
                    double sy = 0.0;
                    double sd = 0.0;
                    for (int t = 0; t < top.size; t++) {
                      int ping = top.keys[t];
                      int row = top.vals[t];
                      if (!Float.isNaN(P.X[ping])) {
                        // Each ping is weighted by its top row, so taller parts pull the centre
                        // more; pings without a position are skipped.
                        double wt = row;
                        sx += P.X[ping] * wt;
                        sy += P.Y[ping] * wt;
                        sd += P.D[ping] * wt;
                        weight += wt;
                      }
                    }
                    // A zero weight means no ping with a top had a position, and no tree is added.
                    if (weight != 0.0) {
                      int from = comp.i0;
                      int to = comp.i1;
                      if (HQ.LUX) {
                        // span of the pings whose top reaches 30 % of the height
                        from = comp.i1;
                        to = comp.i0;
                        for (int t = 0; t < top.size; t++) {
                          int ping = top.keys[t];
                          if (top.vals[t] >= comp.rmax * 0.3) {
                            if (ping < from) {
                              from = ping;
                            }
                            if (ping > to) {
                              to = ping;
                            }
                          }
                        }
                        if (to < from) {
                          from = comp.i0;
                          to = comp.i1;
                        }
                      }
                      Tree tree = new Tree();
                      tree.x = sx / weight;
                      tree.y = sy / weight;
                      tree.depth = sd / weight;
                      tree.h = h;
                      tree.w = width;
                      tree.fill = fill;
                      int dirFrom = from;
                      // Trims pings without a position from both ends, so the heading uses valid
                      // end points.
                      while (dirFrom < to && Float.isNaN(P.X[dirFrom])) {
                        dirFrom++;
                      }
                      int dirTo = to;
                      while (dirTo > dirFrom && Float.isNaN(P.X[dirTo])) {
                        dirTo--;
                      }
                      tree.dir = StrictMath.atan2((double) P.Y[dirTo] - P.Y[dirFrom],
                          (double) P.X[dirTo] - P.X[dirFrom]);
                      tree.i0 = from;
                      tree.i1 = to;
                      tree.area = comp.area;
                      tree.con = comp.sumC / comp.area;
                      tree.prof = Targets.profOf(top, from, to);
                      if (HQ.LUX) {
                        tree.span = new int[]{comp.i0, comp.i1};
                      }
                      trees.add(tree);
                      return;
                    }
                  } else if (comp.trunk) {
                    // A trunk lying along the track may be up to 12 wide.
                    if (width <= 12.0 && h >= 0.6 && h >= maxSpread + 0.3) {
                      OrdMap top = comp.top;
                      double weight = 0.0;
                      double sx = 0.0;
                      double sy = 0.0;
                      double sd = 0.0;
                      for (int t = 0; t < top.size; t++) {
                        int ping = top.keys[t];
                        int row = top.vals[t];
                        if (!Float.isNaN(P.X[ping])) {
                          double px = P.X[ping];
                          double wt = row;
                          sx += px * wt;
                          sy += P.Y[ping] * wt;
                          sd += P.D[ping] * wt;
                          weight += wt;
                        }
                      }
                      if (weight != 0.0) {
                        int from = comp.i0;
                        int to = comp.i1;
                        Tree tree = new Tree();
                        tree.x = sx / weight;
                        tree.y = sy / weight;
                        tree.depth = sd / weight;
                        tree.h = h;
                        tree.w = width;
                        tree.fill = fill;
                        int dirFrom = from, dirTo = to;
                        while (dirFrom < dirTo && Float.isNaN(P.X[dirFrom])) dirFrom++;
                        while (dirTo > dirFrom && Float.isNaN(P.X[dirTo])) dirTo--;
                        tree.dir = StrictMath.atan2((double) P.Y[dirTo] - P.Y[dirFrom],
                            (double) P.X[dirTo] - P.X[dirFrom]);
                        tree.i0 = from;
                        tree.i1 = to;
                        tree.area = comp.area;
                        tree.con = comp.sumC / comp.area;
                        tree.prof = Targets.profOf(top, from, to);
                        tree.fallen = true;
                        trees.add(tree);
                        return;
                      }
                    }
                  } else {
                    List<int[]> list = new ArrayList<>();
                    // Wide, tall components are offered to forest first, and every component
                    // reaching here then goes to weedOf with the same list.
                    if (width > 5.0 && h >= 1.0) {
                      forest(comp, list);
                    }
                    weedOf(comp, list, width);
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}
