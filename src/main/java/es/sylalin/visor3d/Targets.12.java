/*
 * Defines plain records for detected targets and a per-track working state, DS, whose beds() finds
 * weed beds along the track and replaces scattered targets with them. beds() builds per-ping
 * validity and cumulative distance, measures coverage and splits the track into runs with bedRuns.
 * When unflagged runs make up much of the track, it measures again after bedRelaxPass, which
 * streams columns through a five-column window and fills topR0/cntR0/nsR0 via bedRelaxCol. Bed
 * runs then drop overlapping trees and weeds, add sampled bed Weed records and splat every ping
 * into a 0.5-cell grid stored in the bed fields. The b-prefixed scratch arrays only live during
 * one beds() call.
 */
package es.sylalin.visor3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class Targets {

  public static final class Result {
    public List<Fish>  fish;
    public long msFish, msPost, msRocks, msStruct;
    public List<Rock>  rocks;
    public Struct struct;
    /**
     * LinkedHashMap keeps keys in insertion order, so iterating post or postMs follows the order
     * entries were put.
     */
    public final LinkedHashMap<String, Integer> post = new LinkedHashMap<>();
    public final LinkedHashMap<String, Long>    postMs = new LinkedHashMap<>();
  }

  public static final class Tree {
    public int area;
    public double con, crown, depth, dir;
    public boolean faint, fallen;
    public double fill;
    public boolean forest;
    public double h;
    public int i0, i1;
    public double[] prof;
    public boolean promoted;
    public int[] span;
    public double w, x, y;
  }

  public static final class Weed {
    public int area;
    public boolean bed;
    public double con, depth;
    public boolean faint;
    public double h;
    public int hiA, i;
    public double len;
    public int maxC;
    public boolean reseated, slopeTip;
    public int span;
    public double x, y;
    /**
     * Unlike the other numeric fields, ld and le default to NaN instead of 0.
     */
    public double ld = Double.NaN;
    public double le = Double.NaN;
  }

  private static final class DS {
    private float[] bBase;
    private float[] bColH;
    private float[] bColS;
    private float[] bCov;
    private boolean[] bFlat;
    private boolean[] bOk;
    private float[] bS;
    /**
     * After beds(), bedHt and bedP are row-major bedW by bedH grids indexed y*bedW+x, with cells
     * bedC wide.
     */
    double bedC;
    int bedH;
    byte[] bedHt;
    byte[] bedP;
    int bedW;
    final List<Weed> weed;
    final List<Tree> trees;
    final Pings P;
    final HQ.Result hq;
    final int n;
    final byte[] MED;
    final boolean[] OK;
    final byte[] PKB;
    final byte[] LOWP;
    /**
     * beds() needs topR0 to be non-null, and it nulls all three once the runs are chosen.
     */
    short[] topR0, cntR0, nsR0;

    /** Splits the track into runs of covered columns; each run is {first, last, length, flag}. */
    private List<double[]> bedRuns(double minCov, double minLen) {
      float[] bColH = this.bColH, bColS = this.bColS, bCov = this.bCov;
      float[] bS = this.bS;
      List<double[]> runs = new ArrayList<>();
      float[] bBuf = new float[64];
      int a = 0;
      while (a < n) {
        // !(x >= minCov) also skips NaN cover, which a plain < test would let through.
        if (!(bCov[a] >= minCov)) { a++; continue; }
        int b = a;
        while (b + 1 < n && bCov[b + 1] >= minCov) b++;
        // bS is cumulative track distance, so the length is measured along the track, not in
        // columns.
        double runLen = (double) bS[b] - bS[a];
        if (runLen >= minLen) {
          int nb = 0;
          double bWig = 0; int bWigN = 0; double bLast = -1;
          for (int k = a; k <= b; k++) {
            double h = bColH[k];
            // Wiggle only counts steps between neighbouring columns that both have a positive
            // height; a non-positive height resets bLast.
            if (h > 0) {
              if (nb == bBuf.length) bBuf = Arrays.copyOf(bBuf, nb * 2);
              bBuf[nb++] = bColS[k];
              if (bLast >= 0) { bWig += Math.abs(h - bLast); bWigN++; }
              bLast = h;
            } else bLast = -1;
          }
          // Only the first nb entries are sorted; bBuf[nb >> 1] is the upper median, e.g. index 2
          // when nb is 4.
          Arrays.sort(bBuf, 0, nb);
          // flagged when there is no height sample at all, or when cover is high and the height barely wiggles
          boolean pasture = nb == 0 || (bBuf[nb >> 1] >= 0.7 && bWig / Math.max(1, bWigN) < 0.045);
          // Example: heights 0.30, 0.32, 0.31 give steps 0.02 and 0.01, mean 0.015 < 0.045, so
          // with a median bColS of 0.8 the run is flagged 1.
          runs.add(new double[]{a, b, runLen, pasture ? 1 : 0});
        }
        a = b + 1;
      }
      return runs;
    }

    private void bedRelaxPass(short[] topOut, short[] cntOut, short[] nsOut) {
      int[] hist = new int[256];
      int nOk = 0;
      for (int i = 0; i < n; i++) if (OK[i]) {
        hist[Math.max(0, (MED[i] & 0xff) - (LOWP[i] & 0xff))]++; nOk++;
      }
      // median of the gap between median and low pick
      int thr = 0, cum = 0;
      // Example: nOk 10 with bins 0..7 summing to 5 gives thr 7; with no OK column the loop is
      // skipped and thr stays 0.
      for (; thr < 256 && nOk > 0; thr++) {
        cum += hist[thr];
        if (cum >= nOk / 2.0) break;
      }
      float[][] sums = new float[6][200];
      double[] tot = new double[200];
      float[] mean = new float[200];
      // One block of up to 4096 columns by 200 rows, refilled by bottomChunk as the window moves
      // forward.
      byte[] colBlk = new byte[4096 * 200];
      int blkA = 0, blkB = 0;
      // Ring buffers indexed c % 5 hold flags for exactly the five columns col-2..col+2 that
      // bedRelaxCol reads.
      boolean[][] cFlat = new boolean[5][200], cRed = new boolean[5][200];
      int tot200 = 0;
      // Primes the window with columns 0..2 (fewer when n < 3), so at c = 0 the sums cover
      // c-2..c+2 clipped to the track.
      for (int z = 0; z <= Math.min(2, n - 1); z++) {
        if (z >= blkB) { blkA = blkB; blkB = Math.min(n, blkB + 4096); bottomChunk(blkA, blkB, colBlk); }
        tot200 += Targets.addB(colBlk, (z - blkA) * 200, OK, n, 200, 2, z, +1, sums, tot);
      }
      for (int c = 0; c < n; c++) {
        // With an empty window the means are zero, so no row can be flagged.
        if (tot200 > 0) for (int r = 0; r < 200; r++) mean[r] = (float) (tot[r] / tot200);
        else Arrays.fill(mean, 0);
        boolean[] f = cFlat[c % 5], r0 = cRed[c % 5];
        Arrays.fill(f, false); Arrays.fill(r0, false);
        if (OK[c]) {
          int med = MED[c] & 0xff, hh = PKB[c] & 0xff;
          int pgT = Math.min(med, (LOWP[c] & 0xff) + thr);
          double yF = Math.max(med + 22, med + (hh - med) * 0.15);
          // Example: med 100, hh 200, LOWP 90, thr 7 gives yF max(122, 115) = 122 and pgT 97, yR
          // max(119, 112.45) = 119.
          double yR = Math.max(pgT + 22, pgT + (hh - pgT) * 0.15);
          for (int r = 3; r < 200; r++) {
            if (mean[r] > yR) f[r] = true;
            if (mean[r] > yF && (int) Math.min(255, mean[r]) - med > 50) r0[r] = true;
          }
        }
        // Flags for column c now exist, so column c-2 has all its neighbours up to c.
        if (c >= 2) bedRelaxCol(c - 2, cFlat, cRed, topOut, cntOut, nsOut);
        int cNext = c + 3;
        // The next block must be loaded before addB reads column cNext from it; this works because
        // cNext advances by one per step.
        if (cNext < n && cNext >= blkB) { blkA = blkB; blkB = Math.min(n, blkB + 4096); bottomChunk(blkA, blkB, colBlk); }
        // Column c+3 enters the window with +1 and column c-2 leaves with -1, keeping the window
        // at c-1..c+3 for the next iteration.
        tot200 += Targets.addB(colBlk, (cNext - blkA) * 200, OK, n, 200, 2, cNext, +1, sums, tot);
        tot200 += Targets.addB(null, 0, OK, n, 200, 2, c - 2, -1, sums, tot);
      }
      // The last two columns never get right-hand neighbours from the loop, so they are finished
      // here with what is in the ring.
      for (int c = Math.max(0, n - 2); c < n; c++) bedRelaxCol(c, cFlat, cRed, topOut, cntOut, nsOut);
    }

    private void bedRelaxCol(int col, boolean[][] cFlat, boolean[][] cRed, short[] topOut, short[] cntOut, short[] nsOut) {
      int up = 0, r0 = 0, red = 0;
      // Outputs are zeroed first, so columns rejected by bOk read as 0.
      topOut[col] = 0; cntOut[col] = 0; nsOut[col] = 0;
      if (!bOk[col]) return;
      boolean[] mid = cFlat[col % 5];
      // A neighbour column counts only when it is inside the track and OK.
      boolean[] ua = col >= 2 && OK[col - 2] ? cFlat[(col - 2) % 5] : null;
      boolean[] va = col >= 1 && OK[col - 1] ? cFlat[(col - 1) % 5] : null;
      boolean[] vb = col + 1 < n && OK[col + 1] ? cFlat[(col + 1) % 5] : null;
      boolean[] ub = col + 2 < n && OK[col + 2] ? cFlat[(col + 2) % 5] : null;
      int streak = 0;
      // scan up the column until more than 12 rows in a row are clear in all five neighbouring columns
      for (int r = 3; r < 200; r++) {
        if (mid[r] || (va != null && va[r]) || (vb != null && vb[r]) || (ua != null && ua[r]) || (ub != null && ub[r])) { up = r; r0++; streak = 0; }
        else if (++streak > 12) break;
      }
      boolean[] rd = cRed[col % 5];
      // If nothing was flagged, up is 0 and the red loop does not run, leaving red at 0.
      int hi = Math.min(up, 199);
      for (int r = 3; r <= hi; r++) if (rd[r]) red++;
      topOut[col] = (short) up; cntOut[col] = (short) r0; nsOut[col] = (short) red;
    }

    void beds() {
      // The local n shadows the field with the same value.
      if (!HQ.LUX || topR0 == null || n < 10) return;
      int n = this.n;
      boolean[] ok = bOk = new boolean[n];
      for (int i = 0; i < n; i++) ok[i] = OK[i] && !Float.isNaN(P.X[i]);
      float[] dFirst = bS = new float[n];
      int a = -1;
      double d = 0;
      // Steps between consecutive ok pings are capped at 1; other pings copy the running total.
      // Example: ok pings at x 0, 0.6, 3 give 0, 0.6, 1.6.
      for (int i = 0; i < n; i++) {
        if (ok[i]) {
          if (a >= 0) d += Math.min(1, HqMath.hypot((double) P.X[i] - P.X[a], (double) P.Y[i] - P.Y[a]));
          a = i;
        }
        dFirst[i] = (float) d;
      }
      float[] colH = this.bColH = new float[n];
      bColS = new float[n];
      bCov = new float[n];
      bedMeasure(false, topR0, cntR0, nsR0);
      List<double[]> runs = bedRuns(0.7, 3.0);
      double weedLen = 0;
      for (double[] r : runs) if (r[3] == 0) weedLen += r[2];
      double total = dFirst[n - 1];
      // Example: 120 of 1000 track units in unflagged runs is 12%, so the lake path runs; 150
      // units qualify regardless of total.
      boolean lake = total > 0 && (weedLen / total >= 0.1 || weedLen >= 150);
      if (lake) {
        bedBase();
        bedRelaxPass(topR0, cntR0, nsR0);
        bedMeasure(true, topR0, cntR0, nsR0);
        runs = bedRuns(0.5, 2.0);
        bBase = null; bFlat = null;
      }
      boolean[] inBed = new boolean[n];
      int nRuns = 0;
      double bedM = 0;
      for (double[] r : runs) {
        // Outside the lake path, flagged runs and runs shorter than 6 are ignored; in the lake
        // path every run from the second pass counts.
        if (!lake && (r[3] != 0 || r[2] < 6)) continue;
        for (int i = (int) r[0]; i <= (int) r[1]; i++) inBed[i] = true;
        nRuns++; bedM += r[2];
      }
      nsR0 = cntR0 = topR0 = null;
      // With no runs, scratch arrays are dropped and the bed grid fields stay unset.
      if (nRuns == 0) { bS = null; bCov = null; bColS = null; bColH = null; bOk = null; return; }
      int nTreeDown = 0;
      // Iterating backwards lets remove(t) work without shifting entries not yet visited.
      for (int t = trees.size() - 1; t >= 0; t--) {
        Tree tr = trees.get(t);
        int c0 = Math.max(0, tr.i0), n0 = 0, nIn = 0;
        for (int i = c0; i <= Math.min(n - 1, tr.i1); i++) {
          n0++;
          if (inBed[i]) nIn++;
        }
        // Example: a tree spanning columns 10..13 with 2 of them in bed has ratio 0.5 and is
        // removed.
        if (n0 != 0 && nIn / (double) n0 >= 0.5) {
          trees.remove(t);
          nTreeDown++;
        }
      }
      int nWeedDown = 0;
      for (int t = weed.size() - 1; t >= 0; t--) {
        int sp = weed.get(t).i;
        // A weed is judged only by its single column i.
        if (sp >= 0 && sp < n && inBed[sp]) {
          weed.remove(t);
          nWeedDown++;
        }
      }
      // one bed sample every 0.4 m of track, height from the 75th percentile of its neighbours
      float[] lvl = new float[13];
      double last = -1e9;
      int nBeds = 0;
      for (int i = 0; i < n; i++) {
        if (!inBed[i] || colH[i] <= 0) continue;
        if (dFirst[i] - last < 0.4) continue;
        // Column i itself always contributes, so k is at least 1; floor(k * 0.75) picks index 9
        // when all 13 neighbours have a height.
        int k = 0;
        for (int s = -6; s <= 6; s++) {
          int j = i + s;
          if (j < 0 || j >= n || !inBed[j]) continue;
          float h = colH[j];
          if (h > 0) lvl[k++] = h;
        }
        Arrays.sort(lvl, 0, k);
        Weed w = new Weed();
        w.x = P.X[i];
        w.y = P.Y[i];
        w.depth = P.D[i];
        w.h = lvl[(int) Math.floor(k * 0.75)];
        w.i = i;
        w.area = 4000;
        w.con = 50;
        w.bed = true;
        weed.add(w);
        last = dFirst[i];
        nBeds++;
      }
      double rx, ry;
      // The grid spans the hq extent, or the largest ok X and Y plus 1; the bounds checks below
      // drop cells with negative coordinates.
      if (hq != null) {
        rx = hq.W * hq.c;
        ry = hq.H * hq.c;
      } else {
        rx = 0;
        ry = 0;
        for (int i = 0; i < n; i++) {
          if (ok[i]) {
            rx = P.X[i] > rx ? P.X[i] : rx;
            ry = P.Y[i] > ry ? P.Y[i] : ry;
          }
        }
        rx += 1;
        ry += 1;
      }
      final double BED_CELL = 0.5;
      int bw = (int) Math.ceil(rx / BED_CELL) + 1, bh = (int) Math.ceil(ry / BED_CELL) + 1;
      float[] hit = new float[bw * bh], htw = new float[bw * bh], wgt = new float[bw * bh];
      // rad is 3 cells, i.e. 1.5 units either side.
      int rad = (int) Math.ceil(2.4);
      // splat every ping onto the bed grid with a gaussian weight
      for (int i = 0; i < n; i++) {
        if (!ok[i]) continue;
        boolean on = inBed[i] && colH[i] > 0;
        double ht = on ? colH[i] : 0;
        double fx = P.X[i], fy = P.Y[i];
        double tx = fx / BED_CELL, ty = fy / BED_CELL;
        int cx = (int) rnd(tx), cy = (int) rnd(ty);
        for (int gy = -rad; gy <= rad; gy++) {
          int y = cy + gy;
          if (y < 0 || y >= bh) continue;
          for (int gx = -rad; gx <= rad; gx++) {
            int x = cx + gx;
            if (x < 0 || x >= bw) continue;
            double dx = (x - tx) * BED_CELL, dy = (y - ty) * BED_CELL;
            // Example: a cell centre 0.5 away gets exp(-0.25 * 1.389) ≈ 0.71; beyond about 1.68
            // the weight falls under 0.02 and is skipped.
            double wt = Math.exp((dx * dx + dy * dy) * -1.3888888888888888);
            if (wt < 0.02) continue;
            int j = y * bw + x;
            wgt[j] += wt;
            // wgt collects every ok ping, hit only bed pings, and htw weight times height, so htw
            // / hit later gives a weighted height.
            hit[j] += (on ? 1 : 0) * wt;
            htw[j] += wt * ht;
          }
        }
      }
      hit = HQ.blur(HQ.pushPull(hit, wgt, bw, bh), bw, bh, 2.0);
      htw = HQ.blur(HQ.pushPull(htw, wgt, bw, bh), bw, bh, 2.0);
      final double BED_FADE = 8, BED_REACH = 14;
      float[] reach = HQ.distField(wgt, bw, bh, BED_CELL, 0.05);
      byte[] alga = new byte[bw * bh], hMap = new byte[bw * bh];
      int nDense = 0;
      for (int i = 0; i < bw * bh; i++) {
        double rc = reach[i];
        // Example: reach 11 gives fade 1 - 3/6 = 0.5.
        double fade = rc <= BED_FADE ? 1 : rc >= BED_REACH ? 0 : 1 - (rc - BED_FADE) / (BED_REACH - BED_FADE);
        double p = Math.max(0.0, Math.min(1.0, hit[i])) * fade;
        if (p < 0.04) continue;
        alga[i] = (byte) rnd(255 * p);
        // Height is stored in 0.02 steps clamped to 1..250; e.g. htw 0.24 over hit 0.8 is 0.3,
        // stored as 15.
        hMap[i] = (byte) Math.max(1.0, Math.min(250.0, rnd(htw[i] / Math.max(0.04, hit[i]) / 0.02)));
        // Dense cells feed the logged area, each counting BED_CELL squared.
        if (p >= 0.5) nDense++;
      }
      bedC = BED_CELL;
      bedW = bw;
      bedH = bh;
      bedHt = hMap;
      bedP = alga;
      bS = null; bCov = null; bColS = null; bColH = null;
      bOk = null;
      SceneBuilder.log(String.format(Locale.ROOT, "praderas de algas: %d tramos, %.0f m de recorrido, %.0f m2 \u00b7 %d arboles y %d matas sueltas pasan a pradera (%d muestras)%s", nRuns, bedM, nDense * BED_CELL * BED_CELL, nTreeDown, nWeedDown, nBeds, lake ? " \u00b7 lago de algas" : ""));
    }

    private static int spH(int k) {
      k *= -1640531527;
      return k ^ (k >>> 15);
    }
  }

  public static final class Rocky {
    public double depth, hard;
    public int i;
    public double r, x, y;
  }
}
