/*
 * Finds rock candidates along a survey track from per-ping bottom ranges and echo columns, then
 * drops candidates that lie near detected weed or trees, and defines the data holders used around
 * that search. rockyPre works over n columns visited through idx, with sm as the along-track
 * distance of each column. It marks trusted columns, fits a local quadratic base, derives
 * roughness and a hardness ratio, flags proud up-steps, and turns qualifying columns into Rocky
 * seeds, which it stores with roughness quantiles in a RockPre. rockyVeg later prunes that seed
 * list in place against a Struct's weed and tree lists. OrdMap is an insertion-ordered int map,
 * and Avg averages boxes of a byte grid.
 */
package es.sylalin.visor3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public final class Targets {
  /**
   * in.amp supplies the echo columns, and res and off are read through res(in, c) and off(in, c).
   */
  public static final class Input {
    public Amp amp;
    public double[] depth, depthCol, depthView;
    public double[] res, off;
    public boolean dualChannel;
  }

  // Rock candidate proposed by rockyPre; rockyVeg may veto it later.
  public static final class Rocky {
    public double x, y, depth, r, hard;
    // Ping index where this rock was found.
    public int i;
  }

  /**
   * trees and weed are what rockyVeg checks seeds against, using each tree's i0..i1 span and each
   * weed's i.
   */
  public static final class Struct {
    public final List<Tree> trees = new ArrayList<>();
    public final List<Weed> weed = new ArrayList<>();
    public List<Weed> bedHold;
    public List<Rocky> rocky;
    public int bedW, bedH;
    public byte[] bedHt, bedP;
    public double bedC;
    public double[] roughStats;
  }
  public static final class Rock {
    public double x, y, depth, h, w, str, dir;
    public boolean fromWeed;
    public int i;
  }
  public static final class Tree { public double x, y, depth, h, w, con, crown, fill, dir; public boolean fallen, faint, forest, promoted; public int area, i0, i1; public double[] prof; public int[] span; }
  public static final class Weed { public double x, y, depth, h, len, con; public boolean bed, reseated, slopeTip, faint; public int area, maxC, span, hiA, i; public double ld = Double.NaN, le = Double.NaN; }
  public static final class Fish { public double x, y, depth, rise, thk, amp, dir, run, sag; public int first, pings; public boolean school; public int lastI; }

  public static final class Result { public List<Fish> fish; public List<Rock> rocks; public Struct struct; public final LinkedHashMap<String, Integer> post = new LinkedHashMap<>();
    // Per-stage wall-time (postMs) and per-filter removal counts (post).
    public final LinkedHashMap<String, Long> postMs = new LinkedHashMap<>();
    public long msStruct, msFish, msPost, msRocks; }
  /**
   * Default roughness threshold for rock seeds; it is not final, so it can be changed at run time.
   */
  static double ROCKY_R = 0.09;

  /**
   * rockyPre fills only rocky0 and roughStats; it writes none of the other fields.
   */
  static final class RockPre { double[] S; float[] baseAt, bump; boolean done; int[] idx; int m; double pk70; float[] pkA, rd; List<Rocky> rocky0; double[] roughStats; }

  /**
   * R, peak and the fields of P are indexed by ping, reached as idx[q] for column q, while sm[q]
   * is indexed by column. Every sliding window below only moves its edges forward, so sm must be
   * non-decreasing.
   */
  private static void rockyPre(Input in, Pings P, float[] R, float[] peak, int[] idx,
      int n, double[] sm, double peak70, RockPre p) {
    Amp amp = in.amp;
    Amp.Reader ar = amp.reader();
    int h = amp.n;
    float[] baseAt = new float[n], bump = new float[n], hardR = new float[n];
    boolean[] ok = new boolean[n];
    // Trusted columns: range within 0.5 of the local median
    Textures.par(n, new Textures.Rows() { public void run(int a, int b) {
      float[] w = new float[16];
      for (int q = a; q < b; q++) {
        int m = 0;
        // The window runs from q-15 to q+15 in steps of 2, at most 16 samples, which is why w has
        // length 16. At q=0 it holds columns 0, 2, ..., 14, so m=8 and the median taken is w[4].
        for (int w0 = Math.max(0, q - 15); w0 <= Math.min(n - 1, q + 15); w0 += 2) w[m++] = R[idx[w0]];
        java.util.Arrays.sort(w, 0, m);
        ok[q] = Math.abs((double) R[idx[q]] - w[m >> 1]) <= 0.5;
      }
    } });
    // Quadratic-fit base per column
    Textures.par(n, new Textures.Rows() { public void run(int a, int b) {
      // lo and hi start at 0 and persist across q within this slice, so [lo, hi] covers every
      // column within 1.0 of sm[q] on each side.
      int lo = 0, hi = 0;
      for (int q = a; q < b; q++) {
        while (sm[q] - sm[lo] > 1.0) lo++;
        while (hi + 1 < n && sm[hi + 1] - sm[q] <= 1.0) hi++;
        double sw = 0, sx = 0, sxx = 0, sxxx = 0, sxxxx = 0, sy = 0, sxy = 0, sxxy = 0;
        for (int w = lo; w <= hi; w++) {
          if (!ok[w]) continue;
          double dx = sm[w] - sm[q], dx2 = dx * dx, rr = R[idx[w]];
          sw += 1; sx += dx; sxx += dx2; sxxx += dx2 * dx; sxxxx += dx2 * dx2;
          sy += rr; sxy += dx * rr; sxxy += dx2 * rr;
        }
        // Solves the normal equations of a least-squares parabola in dx by Cramer's rule; because
        // dx is measured from sm[q], the constant term is the fitted range at column q.
        double den = det(sw, sx, sxx, sx, sxx, sxxx, sxx, sxxx, sxxxx);
        // Needs at least 6 trusted points and a non-singular system; otherwise it falls back to
        // the plain mean of trusted ranges, and to 0 when none are trusted.
        baseAt[q] = (float) (sw >= 6 && Math.abs(den) > 1e-9 ? det(sy, sx, sxx, sxy, sxx, sxxx, sxxy, sxxx, sxxxx) / den : sy / Math.max(1, sw));
      }
    } });
    // Texture: near RMS + adaptive hard ratio
    Textures.par(n, new Textures.Rows() { public void run(int a, int b) {
      int lo = 0, hi = 0, lo2 = 0, hi2 = 0;
      // Starting at the multiple of 16 at or below a refreshes norm at the same columns however
      // [0, n) is split, so hardR does not depend on slice boundaries; columns before a only
      // advance the windows.
      int block = a & ~15;
      float[] win = new float[64]; double norm = 1.0;
      for (int q = block; q < b; q++) {
        while (sm[q] - sm[lo] > 0.75) lo++;
        while (hi + 1 < n && sm[hi + 1] - sm[q] <= 0.75) hi++;
        if (q >= a) {
          double ss = 0; int bad = 0, good = 0;
          for (int w = lo; w <= hi; w++) if (!ok[w]) bad++; else { double dv = (double) baseAt[w] - R[idx[w]]; ss += dv * dv; good++; }
          // Example: 3 untrusted columns out of 12 exceed 20%, so bump is 0.
          bump[q] = (float) (bad > (bad + good) * 0.20 ? 0 : Math.sqrt(ss / Math.max(1, good)));
        }
        while (sm[q] - sm[lo2] > 5) lo2++;
        while (hi2 + 1 < n && sm[hi2 + 1] - sm[q] <= 5) hi2++;
        // norm is the median of every fourth peak within ±5, never below 1. It is recomputed every
        // 16 columns and reused in between, and win doubles whenever it fills.
        if ((q & 15) == 0 || q == 0) {
          int m = 0;
          for (int w = lo2; w <= hi2; w += 4) { if (m == win.length) win = Arrays.copyOf(win, m * 2); win[m++] = peak[idx[w]]; }
          Arrays.sort(win, 0, m); norm = Math.max(1, win[m >> 1]);
        }
        if (q >= a) hardR[q] = (float) (peak[idx[q]] / norm);
      }
    } });
    // Proud up-steps: the local maximum within ±3 columns, clearing both ±3
    // neighbours by >= 0.03, base up to 0.35.
    boolean[] jump = new boolean[n];
    int[] offs = {-3, -2, -1, 1, 2, 3};
    // Starting at 3 and stopping at n-4 keeps q±3 in range. rs is positive when the range is
    // shorter than the fitted base.
    for (int q = 3; q < n - 3; q++) {
      if (!ok[q]) continue;
      double rs = (double) baseAt[q] - R[idx[q]];
      if (rs < 0.03 || rs > 0.35) continue;
      boolean bump2 = true;
      for (int w : offs) if ((double) baseAt[q + w] - R[idx[q + w]] > rs) { bump2 = false; break; }
      // Example: rs 0.10 with ±3 neighbours at 0.05 and 0.06 passes with margins of 0.05 and 0.04,
      // but a neighbour at 0.08 fails with a margin of 0.02.
      if (bump2 && rs - ((double) baseAt[q - 3] - R[idx[q - 3]]) >= 0.03 && rs - ((double) baseAt[q + 3] - R[idx[q + 3]]) >= 0.03) jump[q] = true;
    }
    // Rock seeds: rough and hard enough, at least two strong up-steps within
    // 1 m, at least 0.5 m since the last seed.
    List<Rocky> out = new ArrayList<>();
    double lastRock = -1e9; double[] nbs = new double[64];
    for (int q = 0; q < n; q++) {
      // With HQ.LUX set, the threshold grows with depth, e.g. at 12 it is 0.132 rather than 0.09.
      double thr = HQ.LUX ? Math.max(ROCKY_R, P.D[idx[q]] * 0.011) : ROCKY_R;
      if (bump[q] < thr) continue;
      if (hardR[q] < 0.95) continue;
      if (sm[q] - lastRock < 0.5) continue;
      int k = 0;
      // Collects the step heights of flagged columns within 1.0 on both sides, including q itself
      // when flagged; nbs doubles as needed.
      for (int w = q; w >= 0 && sm[q] - sm[w] <= 1.0; w--) if (jump[w]) { if (k == nbs.length) nbs = Arrays.copyOf(nbs, k * 2); nbs[k++] = (double) baseAt[w] - R[idx[w]]; }
      for (int w = q + 1; w < n && sm[w] - sm[q] <= 1.0; w++) if (jump[w]) { if (k == nbs.length) nbs = Arrays.copyOf(nbs, k * 2); nbs[k++] = (double) baseAt[w] - R[idx[w]]; }
      if (k < 2) continue;
      double sep = Double.NEGATIVE_INFINITY;
      for (int w = 0; w < k; w++) sep = Math.max(sep, nbs[w]);
      int k2 = 0;
      // At least two steps must reach half the tallest; heights 0.20, 0.12 and 0.06 give k2=2 and
      // pass.
      for (int w = 0; w < k; w++) if (nbs[w] >= sep * 0.5) k2++;
      if (k2 < 2) continue;
      double near = 0;
      for (int w = q; w >= 0 && sm[q] - sm[w] <= 1.0; w--) if (jump[w]) near = Math.max(near, (double) baseAt[w] - R[idx[w]]);
      for (int w = q + 1; w < n && sm[w] - sm[q] <= 1.0; w++) if (jump[w]) near = Math.max(near, (double) baseAt[w] - R[idx[w]]);
      if (near < bump[q] * 0.5) continue;
      int pi = idx[q];
      if (Float.isNaN(P.X[pi])) continue;
      // Too many nearby columns straying from the bottom depth -> no seed.
      int stray = 0, seen = 0;
      for (int w = Math.max(0, q - 12); w <= Math.min(n - 1, q + 12); w++) {
        seen++;
        double dd = (double) R[idx[w]] - P.D[idx[w]];
        // With HQ.LUX, a range exceeding the depth by more than 0.3 always strays. One falling
        // short by more than 0.3 strays only if it is beyond 0.8, is NaN, or has a peak below
        // peak70. Without HQ.LUX, any difference over 0.3 counts, and a NaN difference never does.
        if (HQ.LUX ? dd > 0.3 || dd < -0.3 && (!(dd >= -0.8) || !(peak[idx[w]] >= peak70)) : Math.abs(dd) > 0.3) stray++;
      }
      // Example: 25 columns seen allow at most 5 strays.
      if (stray > seen * 0.2) continue;
      // Strongest return from just above to 1.5 m below the bottom; too many
      // pings with it >= 0.15 m below the bottom -> no seed.
      int found = 0, deep = 0;
      // Samples every second ping within ±6 of the seed ping, at most 7 echo columns, and skips
      // missing columns and NaN ranges.
      for (int c = Math.max(0, pi - 6); c <= Math.min(h - 1, pi + 6); c += 2) {
        byte[] col = ar.get(c);
        if (col == null || Float.isNaN(R[c])) continue;
        double res = res(in, c), off = off(in, c);
        // half is the box half-width in samples and is at least 1; top and bot are clipped so that
        // r±half stays inside col.
        int half = (int) Math.max(1.0, rnd(0.02 / res));
        int top = (int) Math.max(half, rnd((R[c] - 0.1 - off) / res));
        int bot = (int) Math.min(col.length - 1 - half, rnd((R[c] + 1.5 - off) / res));
        int best = -1, bestSum = 0;
        for (int r = top; r <= bot; r++) {
          int sum = 0;
          for (int t = -half; t <= half; t++) sum += col[r + t] & 0xff;
          // Strict > keeps the shallowest of equal sums, and a window summing to 0 never sets
          // best, so such a ping does not count as found.
          if (sum > bestSum) { bestSum = sum; best = r; }
        }
        if (best >= 0) { found++; if (best * res + off - R[c] >= 0.15) deep++; }
      }
      // Rejects when more than 40% of found pings peak deep, e.g. 3 of 7; when no ping was found,
      // the seed is kept.
      if (found != 0 && deep > found * 0.4) continue;
      // lastRock stores this seed's distance, so the 0.5 spacing check measures from the last
      // accepted seed.
      Rocky f = new Rocky(); f.x = P.X[pi]; f.y = P.Y[pi]; f.depth = P.D[pi]; f.r = bump[q]; f.hard = hardR[q]; f.i = pi; out.add(f); lastRock = sm[q];
    }
    p.rocky0 = out;
    // Roughness quantiles
    float[] rs7 = new float[n]; int rk = 0;
    // Only columns with nonzero roughness enter the quantiles.
    for (int q = 0; q < n; q++) if (bump[q] > 0) rs7[rk++] = bump[q];
    java.util.Arrays.sort(rs7, 0, rk);
    double[] qs = {0.5, 0.75, 0.9, 0.97, 0.99};
    p.roughStats = new double[qs.length];
    // The index is floor(rk·q), so rk=200 gives indices 100, 150, 180, 194 and 198; with no
    // nonzero bumps every entry is 0.
    for (int w = 0; w < qs.length; w++) { int iq = (int) Math.floor(rk * qs[w]); p.roughStats[w] = toFixed(or0(iq < rk ? rs7[iq] : 0), 3); }
  }

  private static void rockyVeg(Struct S, List<Rocky> rocky) {
    // Hard veto: near weed/tree -> never a rock
    int nw = S.weed.size(); int[] wix = new int[nw];
    // Sorting the weed ping indices lets the binary search below find the first weed at or after
    // ix-60.
    for (int q = 0; q < nw; q++) wix[q] = S.weed.get(q).i; java.util.Arrays.sort(wix);
    // Walks backwards so that remove(q) does not shift the candidates still to visit.
    for (int q = rocky.size() - 1; q >= 0; q--) {
      int ix = rocky.get(q).i;
      // Veto window is ±60 ping indices: three or more weeds, or any tree.
      int neighbors = 0;
      int lo = 0, hi = nw;
      while (lo < hi) { int mid = (lo + hi) >> 1; if (wix[mid] < ix - 60) lo = mid + 1; else hi = mid; }
      for (int w = lo; w < nw && wix[w] <= ix + 60; w++) neighbors++;
      boolean trimmed = false;
      // Trees are scanned linearly, with each i0..i1 span widened by 60 on both sides.
      for (Tree t : S.trees) if (ix >= t.i0 - 60 && ix <= t.i1 + 60) { trimmed = true; break; }
      if (neighbors >= 3 || trimmed) rocky.remove(q);
    }
  }

  /**
   * Determinant of the 3x3 matrix with rows (a,b,c), (d,e,f) and (gg,hh,k), expanded along the
   * first row.
   */
  private static double det(double a, double b, double c, double d, double e, double f, double gg, double hh, double k) {
    return a * (e * k - f * hh) - b * (d * k - f * gg) + c * (d * hh - e * gg);
  }

  // Maps NaN and (negative) zero to 0.
  private static double or0(double x) { return x == x && x != 0 ? x : 0; }

  // Insertion-ordered open-addressing int->int map (LinkedHashMap semantics:
  // first-insertion order, value overwrite keeps position).
  // get() returns NONE when absent.
  static final class OrdMap {
    static final int NONE = Integer.MIN_VALUE;
    // Keys/vals compact in first-insert order; an open-addressing table of
    // insertion-index+1 gives O(1) get/set.
    int size; int[] keys = new int[8]; int[] vals = new int[8];
    private int[] tab = new int[16]; private int shift = 28;
    /**
     * Multiplicative hash that keeps the top bits: shift 28 yields 4 bits for 16 slots, and each
     * rehash lowers shift as the table doubles so that slots stay in range.
     */
    private int slot(int k) { return (k * 0x9E3779B9) >>> shift; }
    int get(int k) {
      int mask = tab.length - 1, s = slot(k);
      // tab holds insertion index plus one, so 0 marks an empty slot and ends the probe; probing
      // is linear and wraps around.
      for (;;) { int t = tab[s]; if (t == 0) return NONE; if (keys[t - 1] == k) return vals[t - 1]; s = (s + 1) & mask; }
    }
    boolean has(int k) { return get(k) != NONE; }
    int getOr0(int k) { int v = get(k); return v == NONE ? 0 : v; }
    void set(int k, int v) {
      int mask = tab.length - 1, s = slot(k);
      for (;;) {
        int t = tab[s];
        if (t == 0) {
          if (size == keys.length) { keys = Arrays.copyOf(keys, size * 2); vals = Arrays.copyOf(vals, size * 2); }
          // The table doubles once it is more than half full, which keeps an empty slot for every
          // probe to stop at.
          keys[size] = k; vals[size] = v; tab[s] = ++size; if (size * 2 > tab.length) rehash(); return;
        }
        // Overwriting keeps the key's original position in keys and vals.
        if (keys[t - 1] == k) { vals[t - 1] = v; return; }
        s = (s + 1) & mask;
      }
    }
    private void rehash() {
      // Reinserts keys in insertion order without moving keys or vals, so iteration order is
      // preserved.
      tab = new int[tab.length * 2]; shift--;
      int mask = tab.length - 1;
      for (int i = 0; i < size; i++) {
        int s = slot(keys[i]);
        while (tab[s] != 0) s = (s + 1) & mask;
        tab[s] = i + 1;
      }
    }
  }

  /**
   * top is an OrdMap, so its entries keep first-insertion order.
   */
  private static final class PComp { OrdMap top = new OrdMap(); int i0, i1, area, rmin, rmax, maxC, hiA; double sumC, sumA; boolean trunk, merged; }

  private static final class Chain { double amp, d0, d1; int first, last, miss, n; double sd, sx, sy, thr; boolean used; double w; }

  private static final class PChain { double amp, d0, d1, dFirst, dLast, dPk; int first, last, n, pk; double sd, sx, sy, thk, thr; boolean used; double w; }

  private static final class Peak { int i, l, r; }

  private static final class Avg {
    /**
     * F is row-major, with n rows of R bytes each; at(0, 0, 1, 1) averages only 4 cells because
     * row -1 and column -1 are clipped.
     */
    final byte[] F; final int n, R;
    Avg(byte[] bs, int n, int r) { F = bs; this.n = n; R = r; }
    // Mean of the byte grid (R values per row) over a box of ±dr rows and ±dc
    // columns around (row, col), clipped to the grid; 0 when empty.
    double at(int row, int col, int dr, int dc) {
      int cnt = 0; double sum = 0;
      for (int y = row - dr; y <= row + dr; y++) {
        if (y < 0 || y >= n) continue;
        int base = R * y;
        for (int x = col - dc; x <= col + dc; x++) if (x >= 0 && x < R) { sum += F[base + x] & 0xff; cnt++; }
      }
      return cnt != 0 ? sum / cnt : 0;
    }
  }

  private static final class DS {
    static final int D3 = 3, RR = 140;
    boolean[] OK3; int[] Q3;
    private float[] bBase, bColH, bColS, bCov; private boolean[] bFlat, bOk; private float[] bS;
    /**
     * These have the same names and types as the bed fields of Struct.
     */
    double bedC; int bedH; byte[] bedHt, bedP; int bedW;
    int[] c3Run, cTop, lab; int n3, nC3, nCells, nR3, nRuns;
    int[] q3Cell; boolean[] q3Done; byte[] q3Hi, q3Lo;
  }
}
