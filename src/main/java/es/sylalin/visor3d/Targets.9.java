/*
 * Finds regions of strong echo that rise from the bottom in per-ping amplitude data. DS first
 * derives a smoothed bottom depth per ping (bottom). It then builds, for each ping, a 200-cell
 * column of samples aligned on the bottom edge, averages it over five neighbouring pings and keeps
 * above-threshold cells as packed vertical runs (blur). Finally it joins the runs into 8-connected
 * components with per-component statistics and discards weak or misplaced ones (label). The calls
 * must come in that order: bottomPing reads bmed, label needs the runs and cell numbering from
 * blur, and label releases vis and rCell.
 */
package es.sylalin.visor3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public final class Targets {

  /** Settings the detector needs; built once per pass by the caller. */
  public static final class Input {
    public Amp amp;
    public double[] depth;
    public double[] depthCol;
    public double[] depthView;
    public boolean dualChannel;
    public double[] res, off;      // per-ping sample resolution + column offset
  }

  /** Detector output: fish, structure, rocks and per-stage timings. */
  public static final class Result {
    public List<Fish> fish;
    public Struct struct;
    public List<Rock> rocks;
    public long msFish, msStruct, msRocks, msPost;
    /**
     * Insertion-ordered, so entries come back in the order they were recorded.
     */
    public final LinkedHashMap<String, Integer> post = new LinkedHashMap<>();
    public final LinkedHashMap<String, Long> postMs = new LinkedHashMap<>();
  }

  /** Single-component region record (accumulator filled during flood). */
  private static final class PComp {
    int area;        // cells
    int hiA;         // cells at row >= 20
    int i0;          // first ping
    int i1;          // last ping
    int rmin;        // row window
    int rmax;
    double sumA;     // amplitude sum
    double sumC;     // contrast (amp - floor) sum
    int maxC;        // peak contrast
    OrdMap top = new OrdMap(); // ping -> topmost row in that ping
    boolean merged;
    boolean trunk;
  }

  public static final class Weed {
    public double x, y, h;
    public double len;
    public double con;
    public double depth;
    /**
     * Both start as NaN, so a value never assigned stays distinguishable from zero.
     */
    public double ld = Double.NaN, le = Double.NaN;
    public boolean slopeTip;
    public boolean faint;
    public int span;
    public int i;
    public int area;
    public int hiA;
    public int maxC;
    public boolean bed;
    public boolean reseated;
  }

  public static final class Tree {
    public double x, y, h;
    public double w;
    public double depth;
    public double con;
    public double[] prof;
    public double crown;
    public double dir;
    public double fill;
    public int i0, i1;
    public int area;
    public boolean faint;
    public boolean promoted;
    public boolean fallen;
    public boolean forest;
    public int[] span;
  }

  private static final class DS {
    final Input in;
    final Pings P;
    final HQ.Result hq;
    final Amp echos;
    final Amp.Reader ar;
    /**
     * Row d of a column sits d * 0.01 m above the bottom edge, so a column spans 2 m; rows are
     * stored in bytes read with & 0xff, which holds because R is below 256.
     */
    final int R = 200;
    final int n;
    final int[] be;                                // bottom edge sample per ping (-1 none)
    final float[] res, off;
    final byte[] MED, LOWP;                        // floor median + 20th percentile per ping
    final boolean[] OK;
    final byte[] PKB;                              // bottom peak amplitude per ping
    /**
     * Allocated only under HQ.LUX; blur fills them per ping with the top row of the
     * above-threshold stack, its cell count and its strong-cell count.
     */
    short[] topR0, cntR0, nsR0;

    // packed runs per ping
    int[] rStart; byte[] rLo, rHi, rMaxA;
    /**
     * rStart[p]..rStart[p+1] indexes ping p's runs, sorted by row; rCell is the global number of a
     * run's first cell, so cell d of run r is bit rCell[r] + d - rLo[r]; rLab is the component id
     * per run.
     */
    int[] rSumA, rCell, rLab;
    int nRuns, nCells;
    long[] vis, vis3;
    final float[] bmed;                            // per-ping smoothed bottom (NaN = none)

    double[] q3Sum;
    final float[] slopeAl;
    /**
     * Sine and cosine of 10 degrees (pi/18 rad), passed to spreadCalc.
     */
    final double SB = StrictMath.sin(0.17453292519943295);
    final double CB = StrictMath.cos(0.17453292519943295);
    /**
     * Indexed by the component id kept in rLab; dropped components stay as null entries so later
     * ids keep their positions.
     */
    final List<PComp> comps = new ArrayList<>();
    final List<Weed> weed = new ArrayList<>();
    final List<Tree> trees = new ArrayList<>();
    final int[] jg = new int[2];

    DS(Input in, Pings pings, HQ.Result hq) {
      this.in = in; this.P = pings; this.hq = hq; this.echos = in.amp; this.ar = echos.reader(); this.n = echos.n;
      // Per-ping results start unset (be -1, OK false) and stay that way for pings bottomPing
      // skips.
      this.be = new int[n]; Arrays.fill(be, -1);
      this.res = new float[n]; this.off = new float[n]; this.MED = new byte[n]; this.OK = new boolean[n];
      this.PKB = new byte[n]; this.LOWP = new byte[n];
      if (HQ.LUX) { this.topR0 = new short[n]; this.cntR0 = new short[n]; this.nsR0 = new short[n]; }
      this.bmed = HqMath.nanArray(n); this.slopeAl = new float[n];
    }

    /**
     * Keys are stored as ping+1 so 0 can mark an empty slot; the size stays a power of two so h &
     * cap wraps the probe.
     */
    private int[] spK = new int[4096]; // ping+1, 0 = empty, open addressing
    private double[] spV = new double[4096]; private int spN;
    double spread(int p) {
      // Memoized spreadCalc per ping.
      int cap = spK.length - 1;
      int h = spH(p);
      for (;; h++) { h &= cap; int k = spK[h];
        if (k == 0) break;
        if (k == p + 1) return spV[h]; }
      double v = spreadCalc(P, hq, slopeAl, p, SB, CB);
      spK[h] = p + 1; spV[h] = v;
      // Doubles once more than half the slots are used, e.g. on the 2049th distinct ping with 4096
      // slots, and reinserts every key by linear probing; keeping the load at or below one half
      // means the probe loop always finds an empty slot.
      if (++spN * 2 > spK.length) {
        int[] ok = spK; double[] ov = spV;
        spK = new int[ok.length * 2]; spV = new double[ok.length * 2];
        cap = spK.length - 1;
        for (int i = 0; i < ok.length; i++) if (ok[i] != 0) {
          int p1 = ok[i] - 1; int hh = spH(p1);
          for (; spK[hh & cap] != 0; hh++) {}
          spK[hh & cap] = ok[i]; spV[hh & cap] = ov[i]; }
      }
      return v;
    }

    void bottom() {
      // Pass 1: per ping, the box-summed peak near the bottom depth.
      // Pass 2: 21-ping running median of those picks.
      final float[] bm = HqMath.nanArray(n);
      Textures.par(n, new Textures.Rows() {
        @Override public void run(int lo, int hi) {
          Amp.Reader rd = echos.reader();
          for (int p = lo; p < hi; p++) {
            byte[] rr = rd.get(p);
            // depthView is used only when present and above 0.3; the !(dep > 0.5) test also skips
            // NaN depths.
            double dep = (in.depthView != null && in.depthView[p] > 0.3) ? in.depthView[p] : in.depth[p];
            if (rr == null || !(dep > 0.5)) continue;
            double rs = res(in, p), offp = off(in, p); int len = rr.length;
            // The search runs from 0.8 m above to 0.3 m below the depth, clamped so a box of
            // 2*half+1 samples centred on any candidate stays inside the ping.
            int half = Math.max(1, ir(0.025 / rs)), best = -1, bestSum = -1, t0 = (int) Math.max(half, rnd((dep - 0.8 - offp) / rs)), t1 = (int) Math.min(len - 1 - half, rnd((dep + 0.3 - offp) / rs));
            // Sliding box sum: each step adds the sample entering below and drops the one leaving
            // above; strict > keeps the shallowest of equal sums.
            if (t0 <= t1) { int s = 0; for (int c = -half; c <= half; c++) s += (rr[t0 + c] & 0xff); for (int c = t0; c <= t1; c++) { if (s > bestSum) { bestSum = s; best = c; } if (c < t1) s += (rr[c + half + 1] & 0xff) - (rr[c - half] & 0xff); } }
            if (best >= 0) bm[p] = (float) (best * rs + offp);
          }
        }
      });
      Textures.par(n, new Textures.Rows() {
        @Override public void run(int lo, int hi) {
          float[] v = new float[21];
          for (int p = lo; p < hi; p++) {
            int i0 = Math.max(0, p - 10), k = 0;
            for (int q = i0; q <= Math.min(n - 1, p + 10); q++) if (!Float.isNaN(bm[q])) v[k++] = bm[q];
            // At least 5 valid picks are needed; v[k >> 1] is the upper middle for even k, e.g. k
            // = 6 takes v[3]. Pings with fewer keep NaN in bmed.
            if (k > 4) { Arrays.sort(v, 0, k); bmed[p] = v[k >> 1]; }
          }
        }
      });
    }

    // Per-ping bottom pick: the strongest sample near the smoothed bottom, plus floor statistics
    // and a 200-cell column of samples above the bottom edge.
    private void bottomPing(int p, int[] h, byte[] out, int off0, Amp.Reader rd) {
      byte[] rr = rd.get(p); double dep = bmed[p];
      // Skipped pings keep OK false and be -1, and their slot in out is left unwritten.
      if (rr == null || !(dep > 0.5) || Float.isNaN(P.X[p]) || Float.isNaN(P.D[p])) return;
      double rs = res(in, p), offp = off(in, p); int len = rr.length;
      int c0 = ir((dep - offp) / rs), half = Math.max(3, ir(0.12 / rs)), best = -1, bestV = 0;
      for (int idx = Math.max(0, c0 - half); idx <= Math.min(len - 1, c0 + half); idx++) {
        int v = rr[idx] & 0xff; if (v > bestV) { bestV = v; best = idx; } }
      // A peak below 40 is not taken as bottom.
      if (best < 0 || bestV < 40) return;
      int top = best; // walk up from the peak while samples stay above half of it
      while (top > 0 && (rr[top - 1] & 0xff) > bestV * 0.5 && best - top < half) top--;
      int floorC = Math.max(0, (int) rnd((0.5 - offp) / rs));
      // Floor statistics use every third sample from 0.5 m depth down to 0.5 m above the edge;
      // winEnd is kept past floorC so at least one sample is read.
      int winEnd = Math.max(floorC + 1, top - ir(0.5 / rs));
      Arrays.fill(h, 0); int cells = 0;
      for (int idx = floorC; idx < winEnd; idx += 3) { h[rr[idx] & 0xff]++; cells++; }
      // The median is the first value where the cumulative count reaches half the samples; the
      // next loop takes the 20th percentile the same way.
      int median = 0, acc = 0; for (int v = 0; v < 256 && cells > 0; v++) { acc += h[v]; if (acc >= cells / 2.0) { median = v; break; } }
      int floor = 0; acc = 0; for (int v = 0; v < 256 && cells > 0; v++) { acc += h[v]; if (acc >= cells * 0.2) { floor = v; break; } }
      LOWP[p] = (byte) floor;
      be[p] = top; res[p] = (float) rs; off[p] = (float) offp; MED[p] = (byte) median;
      OK[p] = true; PKB[p] = (byte) bestV;
      // cell d lies d * 0.01 m above the bottom edge; samples shallower than 0.3 m read as the floor median
      int minC = ir((0.3 - offp) / rs);
      for (int d = 0; d < R; d++) {
        int k = top - ir(d * 0.01 / rs);
        // Cells that fall above minC or before index 0 take the floor median instead of a sample.
        out[off0 + d] = (k >= Math.max(0, minC)) ? rr[k] : (byte) median;
      }
    }

    private void bottomChunk(final int lo, int bEnd, byte[] bBuf) {
      // Each worker gets its own reader and histogram; ping p writes its column at (p - lo) * R,
      // so bBuf must hold R bytes for every ping of the chunk.
      final int count = bEnd - lo;
      Textures.par(count, new Textures.Rows() {
        @Override public void run(int a, int b) {
          Amp.Reader rd = echos.reader(); int[] h = new int[256];
          for (int p = lo + a; p < lo + b; p++) bottomPing(p, h, bBuf, (p - lo) * R, rd);
        }
      });
    }

    void blur() {
      final float[][] rows = new float[6][R];
      final double[] sums = new double[R]; final float[] avg = new float[R];
      // bottom-aligned columns of up to 4096 pings, starting at ping bufBase
      final byte[] buf = new byte[4096 * R];
      // One entry more than pings so rStart[p + 1] closes ping p's run range; the run arrays grow
      // in growRuns.
      rStart = new int[n + 1]; int cap = Math.max(1024, n / 2);
      rLo = new byte[cap]; rHi = new byte[cap]; rMaxA = new byte[cap]; rSumA = new int[cap]; rCell = new int[cap];
      int loadedEnd = 0, bufBase = 0, count = 0;
      // prime the sliding window with the first pings
      for (int p = 0; p <= Math.min(2, n - 1); p++) {
        if (p >= loadedEnd) { int end = Math.min(n, loadedEnd + 4096); bottomChunk(loadedEnd, end, buf); bufBase = loadedEnd; loadedEnd = end; }
        count += addB(buf, (p - bufBase) * R, OK, n, R, 2, p, 1, rows, sums);
      }
      // After priming, sums holds pings 0..2; each step adds ping p+3 and removes ping p-2, so
      // ping p is averaged over p-2..p+2 clipped to the data, with count the number of pings
      // summed.
      for (int p = 0; p < n; p++) {
        // With no ping in the window the average is zero, so no cell passes.
        if (count > 0) for (int d = 0; d < R; d++) avg[d] = (float) (sums[d] / count); else Arrays.fill(avg, 0f);
        if (OK[p]) {
          int med = MED[p] & 0xff;
          // Under HQ.LUX the threshold also rises with the bottom peak, e.g. median 30 and peak
          // 230 give max(52, 30 + 200 * 0.15) = 60.
          double thr = HQ.LUX ? Math.max(med + 22, med + ((PKB[p] & 0xff) - med) * 0.15) : med + 22;
          boolean inRun = false;
          // Rows 0..2 next to the edge never form runs; cells inside runs get consecutive global
          // numbers from nCells.
          for (int d = 3; d < R; d++) {
            float f = avg[d];
            if (!(f > thr)) { inRun = false; continue; }
            int a = (int) Math.min(255f, f) & 0xff;
            if (!inRun) {
              if (nRuns == rLo.length) growRuns();
              int r = nRuns++;
              rLo[r] = (byte) d; rHi[r] = (byte) d; rSumA[r] = a; rMaxA[r] = (byte) a; rCell[r] = nCells;
              inRun = true;
            } else {
              int r = nRuns - 1;
              rHi[r] = (byte) d; rSumA[r] += a; if (a > (rMaxA[r] & 0xff)) rMaxA[r] = (byte) a;
            }
            nCells++;
          }
          if (topR0 != null) {
            // top of the above-threshold stack, stopping after a gap of more than 12 rows
            int gap = 0, cnt = 0, strong = 0, last = 0;
            for (int d = 3; d < R; d++) {
              float f = avg[d];
              if (f > thr) { cnt++; if ((int) Math.min(255f, f) - med > 50) strong++; last = d; gap = 0; }
              else if (++gap > 12) break;
            }
            // last is the highest row reached before a gap of more than 12 rows, and strong counts
            // cells more than 50 above the median.
            topR0[p] = (short) last;
            cntR0[p] = (short) cnt;
            nsR0[p] = (short) strong;
          }
        }
        // Set for every ping, so a ping that is not OK gets an empty run range.
        rStart[p + 1] = nRuns;
        int next = p + 3;
        // Loading the next chunk overwrites buf, so the removal of ping p-2 passes no buffer: its
        // chunk may already be gone.
        if (next < n && next >= loadedEnd) { int end = Math.min(n, loadedEnd + 4096); bottomChunk(loadedEnd, end, buf); bufBase = loadedEnd; loadedEnd = end; }
        count += addB(buf, (next - bufBase) * R, OK, n, R, 2, next, 1, rows, sums)
            + addB(null, 0, OK, n, R, 2, p - 2, -1, rows, sums);
      }
    }

    /**
     * Grows all five run arrays together by half, keeping their indices in step.
     */
    private void growRuns() { int nc = rLo.length + (rLo.length >> 1); rLo = Arrays.copyOf(rLo, nc); rHi = Arrays.copyOf(rHi, nc); rMaxA = Arrays.copyOf(rMaxA, nc); rSumA = Arrays.copyOf(rSumA, nc); rCell = Arrays.copyOf(rCell, nc); }
    // ---- per-ping run containing cell d (linear scan over the ping's sorted runs), -1 if none ----
    private int runOf(int p, int d) { int a = rStart[p], b = rStart[p + 1]; for (int q = a; q < b; q++) { if (d < (rLo[q] & 0xff)) return -1; if (d <= (rHi[q] & 0xff)) return q; } return -1; }

    void label() {
      // Label the runs into 8-connected components.
      rLab = new int[nRuns]; Arrays.fill(rLab, -1);
      vis = new long[(nCells + 63) >> 6];
      int[][] stack = {new int[1024]};
      // Component ids follow the first ping and lowest run each component touches; runs reached by
      // an earlier flood are skipped.
      for (int p = 0; p < n; p++) { int rStart1 = rStart[p], rStart2 = rStart[p + 1]; for (int r = rStart1; r < rStart2; r++) { if (rLab[r] >= 0) continue; flood(r, p, rLo[r] & 0xff, stack); } }
      // Released after labelling, so flood cannot run again.
      vis = null; rCell = null;
    }

    /**
     * Called once per run, when the flood first reaches one of its cells; contrast is measured
     * against the floor median MED. A run over rows 15..24 adds 5 to hiA.
     */
    private void join(PComp rg, int rid, int r, int p) { rLab[r] = rid; int a = rLo[r] & 0xff, b = rHi[r] & 0xff, len = b - a + 1; int floor = MED[p] & 0xff; rg.area += len; rg.sumA += rSumA[r]; rg.sumC += rSumA[r] - len * floor; int mxc = (rMaxA[r] & 0xff) - floor; if (mxc > rg.maxC) rg.maxC = mxc; if (b >= 20) rg.hiA += b - Math.max(a, 20) + 1; if (p < rg.i0) rg.i0 = p; if (p > rg.i1) rg.i1 = p; if (a < rg.rmin) rg.rmin = a; if (b > rg.rmax) rg.rmax = b; }

    // Stack flood fill over cells; stk[0] holds the shared, growable stack.
    private void flood(int seedR, int seedP, int seedD, int[][] stk) {
      int rid = comps.size(); PComp rg = new PComp();
      rg.i0 = seedP; rg.i1 = seedP; rg.rmin = seedD; rg.rmax = seedD; comps.add(rg);
      int sc = rCell[seedR] + seedD - (rLo[seedR] & 0xff);
      vis[sc >> 6] |= 1L << sc; join(rg, rid, seedR, seedP);
      int[] st = stk[0];
      // Stack entries pack a cell as p * R + d; each popped cell raises rg.top for its ping to the
      // highest row seen.
      st[0] = seedP * R + seedD; int sp = 1;
      while (sp > 0) { int cd = st[--sp], p = cd / R, d = cd - p * R; int cur = rg.top.get(p); if (cur == Integer.MIN_VALUE || d > cur) rg.top.set(p, d);
        // Neighbours form the 3x3 block around the cell; the cell itself is already marked visited
        // and fails the bit test.
        for (int dp = -1; dp <= 1; dp++) { int q = p + dp; if (q < 0 || q >= n) continue;
          int rStart1 = rStart[q], rStart2 = rStart[q + 1];
          for (int dd = -1; dd <= 1; dd++) { int e = d + dd; if (e < 3 || e >= R) continue;
            // advance the run cursor monotonically (runs are sorted by row)
            while (rStart1 < rStart2 && (rHi[rStart1] & 0xff) < e) rStart1++;
            if (rStart1 >= rStart2) continue; int r = rStart1; if (e < (rLo[r] & 0xff)) continue;
            int bc = rCell[r] + e - (rLo[r] & 0xff); if ((vis[bc >> 6] & (1L << bc)) != 0) continue; vis[bc >> 6] |= 1L << bc;
            if (rLab[r] < 0) join(rg, rid, r, q);
            // The doubled stack is stored back in stk[0] so later floods start with the larger
            // array.
            if (sp == st.length) { st = Arrays.copyOf(st, sp * 2); stk[0] = st; }
            st[sp++] = q * R + e;
          } } }
      // Nulling instead of removing keeps rid equal to the index that rLab refers to; dropped
      // decides only for components goodComp rejects.
      if (!goodComp(rg) && dropped(rg)) comps.set(rid, null);
    }

    private static boolean dropped(PComp rg) {
      // Rejects components whose lowest row is above 35, that never reach row 25, or that span
      // fewer than 3 pings.
      if (rg.rmin > 35 || rg.rmax < 25 || rg.i1 - rg.i0 < 2) return true;
      double meanC = rg.sumC / Math.max(1, rg.area);
      // Then requires a lowest row at or below 10 (25 from 1500 cells), a height of 20 rows, and
      // one of three area and mean-contrast pairs; e.g. 200 cells with sumC 7000 have mean 35 and
      // pass the 120/30 pair.
      if (rg.rmin > (rg.area < 1500 ? 10 : 25) || rg.rmax - rg.rmin < 20 || !((rg.area >= 120 && meanC >= 30.0) || (rg.area >= 40 && meanC >= 45.0) || (rg.area >= 1500 && meanC >= 22.0))) return true;
      // Finally drops components with under 22% of cells at row 20 or above and mean contrast
      // below 40; the example above with hiA 40 gives 0.2 and is dropped.
      return rg.hiA / (double) Math.max(1, rg.area) < 0.22 && rg.sumC / Math.max(1, rg.area) < 40;
    }

  }
}
