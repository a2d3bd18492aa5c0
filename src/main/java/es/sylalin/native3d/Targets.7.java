package es.sylalin.native3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Target detection.
 */
public final class Targets {

  public static final class Tree {
    public double x, y, depth, crown, w, h, fill, con, dir;
    public int area;
    public int[] span;
    public double[] prof;
    public boolean faint, promoted, forest, fallen;
    public int i0, i1;
  }

  /**
   * This is the minimum roughness for a rocky spot. It is mutable and read on every pass.
   */
  static double ROCKY_R = 0.09;

  public static final class Rocky {
    public double x, y, depth, r, hard;
    public int i;
  }

  public static final class Rock {
    public double x, y, depth, h, w, str, dir;
    public int i;
    public boolean fromWeed;
  }

  public static final class Struct {
    public final List<Tree> trees = new ArrayList<>();
    public List<Rocky> rocky;
    public final List<Weed> weed = new ArrayList<>();
    public double[] roughStats;   // percentiles of the per-ping roughness
  }

  public static final class Input {
    public double[] off, res, depth, depthView, depthCol;
    public Amp amp;
    public boolean dualChannel;
  }

  /** Rocks-out: strong-amplitude / plateau bump peaks of at least 0.10 m that {@code cand} does not mask. */
  private static List<Rock> rocksOut(Input in, Pings p, Struct st, RockPre pre, boolean[] cand, Amp.Reader rd) {
    float[] roughDepth = pre.rd, peakAmp = pre.pkA, bs = pre.bump, baseAt = pre.baseAt;
    int[] idx = pre.idx;
    int M = pre.m;
    double[] sums = pre.S;
    double amp70 = pre.pk70;
    List<Rock> out = new ArrayList<>();
    // rocky ping indices for the plateau branch
    int R = (st != null && st.rocky != null) ? st.rocky.size() : 0;
    int[] rp = new int[R];
    for (int r = 0; r < R; r++) rp[r] = st.rocky.get(r).i;
    int i = 0;
    while (i < M) {
      if (bs[i] < 0.10 || cand[idx[i]]) { i++; continue; }   // strict-HEIGHT rock candidates only (≥10 cm)
      int j = i; double s0 = sums[i];
      while (j + 1 < M && bs[j + 1] >= 0.05 && sums[j + 1] - sums[i] < 1.6) j++;   // ≤1.6 m runs
      int k0 = i, k1 = j;
      // This is the along-track length of the run. A single-ping run gives 0 and fails the 0.10 m
      // minimum.
      double s1 = sums[j] - s0;
      double heavy = 0.0, w0 = 0.0; int pk = i;
      for (int k = i; k <= j; k++) {
        if (bs[k] > w0) { w0 = bs[k]; pk = k; }
        heavy = Math.max(heavy, peakAmp[idx[k]]);
      }
      // Share of echo samples between the surface and the base that exceed half the peak amplitude.
      int hit = 0, m3 = 0;
      for (int k = i; k <= j; k++) {
        int pk2 = idx[k];
        byte[] rw = rd.get(pk2);
        double res = res(in, pk2), off = off(in, pk2);
        // Pings without a base are left out of both counts.
        if (Float.isNaN(baseAt[k])) continue;
        int za = ir((roughDepth[pk2] - off) / res);
        int zb = ir((baseAt[k] - off) / res);
        double a70 = peakAmp[pk2] * 0.5;
        for (int zi = za; zi < zb && zi < rw.length; zi++) { m3++; if ((rw[zi] & 0xff) > a70) hit++; }
      }
      // A run with no samples scores 0 and fails sub >= 0.65.
      double sub = m3 != 0 ? (double) hit / m3 : 0.0;
      // Neighbour rough-levels and peak amps in windows 0.15-0.7 m before and after the run.
      double t0 = sums[i];
      double[] c0 = side(sums, roughDepth, peakAmp, idx, M, i, j, t0 - 0.70, t0 - 0.15);
      double tn = sums[j];
      double[] c1 = side(sums, roughDepth, peakAmp, idx, M, i, j, tn + 0.15, tn + 0.70);
      double rk = roughDepth[idx[pk]];
      // (a) prominence: the peak rises >=0.6x bump-height above both neighbour rough-levels; absent sides fail.
      boolean promA = false;
      // The neighbour depth minus the peak depth must reach 0.6 of the bump height on both sides.
      if (c0 != null && c1 != null)
        promA = (c0[0] - rk >= 0.60 * w0) && (c1[0] - rk >= 0.60 * w0);
      // (b) amp: peak amp >=1.15x both neighbour peaks OR in plateau branch.
      boolean contrastA = false;
      if (c0 != null && c1 != null) {
        double nb = Math.max(c0[1], c1[1]);
        contrastA = heavy >= nb * 1.15;
      }
      // (c) plateau (LUX only): the first rocky spot within 150 pings decides; needs a hot 0.15-0.25 m peak.
      boolean plat = false;
      if (HQ.LUX) {
        for (int r = 0; r < R; r++) {
          // rp keeps the order of st.rocky, so the first listed spot within 150 pings decides, not
          // the nearest one.
          if (Math.abs(rp[r] - idx[pk]) <= 150) {
            plat = heavy >= 225.0 && w0 >= 0.15 && w0 <= 0.25;
            break;
          }
        }
      }
      // Both the run length and the bump height must lie within 0.10 to 1.2 m.
      boolean ok = s1 >= 0.10 && s1 <= 1.2 && w0 >= 0.10 && w0 <= 1.2 && heavy >= amp70
          && sub >= 0.65
          && promA
          && (contrastA || plat);
      if (ok) {
        int bi = idx[pk];
        int si = idx[k0], ei = idx[k1];
        Rock r = new Rock();
        r.x = p.X[bi]; r.y = p.Y[bi]; r.depth = p.D[bi];
        r.h = w0;
        // Width never drops below 0.20 m.
        r.w = Math.max(0.20, s1);
        // Byte amplitudes scale to 0..1.
        r.str = heavy / 255.0;
        // Heading runs from the first to the last ping of the run.
        r.dir = StrictMath.atan2((double) p.Y[ei] - p.Y[si], (double) p.X[ei] - p.X[si]);
        r.i = bi;
        out.add(r);
      }
      // Runs never overlap, because the next one starts after j.
      i = j + 1;
    }
    return out;
  }

  /** Data shared by the rock passes; rockyPre fills the rocky candidates and roughness stats once. */
  static final class RockPre {
    double[] S; float[] rd, pkA, bump, baseAt; int[] idx; int m;
    double pk70;   // Rocks-OUT amplitude gate
    List<Rocky> rocky0; double[] roughStats; boolean done;   // pre-veg candidates + roughness percentiles
  }

  private static void rockyPass(Input in, Pings p, Struct st, float[] roughDepth, float[] peakAmp, int[] idx,
      int M, double[] sums, double peak70, RockPre pre) {
    // rockyPre runs once per RockPre; rockyVeg removes from the list, so filter a copy of the cached candidates.
    if (pre.rocky0 == null) rockyPre(in, p, roughDepth, peakAmp, idx, M, sums, peak70, pre);
    // Work on a copy, because rockyVeg removes entries and pre.rocky0 is reused by later passes.
    ArrayList<Rocky> rocky = new ArrayList<>(pre.rocky0);
    rockyVeg(st, rocky);
    if (HQ.LUX) TargetsLux.rockyLux(p, rocky);
    st.rocky = rocky;
    // Cloned so the Struct does not share the cached array.
    st.roughStats = pre.roughStats.clone();
  }

  private static void rockyPre(Input in, Pings p, float[] roughDepth, float[] peakAmp, int[] idx,
      int M, double[] sums, double peak70, RockPre pre) {
    Amp.Reader rd = in.amp.reader();
    int A = in.amp.n;
    float[] wbase = new float[M];       // local baseline depth
    float[] brough = new float[M];      // local roughness
    float[] hardR = new float[M];       // peak amplitude relative to the local median
    boolean[] focal = new boolean[M];   // depth agrees with the local median
    // (0) pings whose depth is within 0.5 m of the median of every second ping within ±15
    Textures.par(M, new Textures.Rows() {
      @Override public void run(int lo, int hi) {
        float[] win = new float[16];
        for (int q = lo; q < hi; q++) {
          boolean told = false; int cnt = 0;
          // Stepping by 2 over ±15 gives at most 16 values, which is the size of win. With an even
          // count, cnt >> 1 takes the upper middle, for example index 8 of 16.
          for (int t = Math.max(0, q - 15); t <= Math.min(M - 1, q + 15); t += 2) win[cnt++] = roughDepth[idx[t]];
          Arrays.sort(win, 0, cnt);
          told = Math.abs((double) roughDepth[idx[q]] - win[cnt >> 1]) <= 0.5;
          focal[q] = told;
        }
      }
    });
    // (1) baseline: quadratic least-squares fit of the agreeing depths within ±1 m, evaluated at the ping
    // (plain mean when fewer than 6 points or a singular system).
    Textures.Rows o = new Textures.Rows() {
      @Override public void run(int lo, int hi) {
        // These two-pointer windows assume sums is nondecreasing. They restart from 0 in every
        // chunk, so results do not depend on how par splits the rows.
        int L = 0, R = 0;
        for (int q = lo; q < hi; q++) {
          while (sums[q] - sums[L] > 1.0) L++;
          while (R + 1 < M && sums[R + 1] - sums[q] <= 1.0) R++;
          double sd = 0, sdG = 0, sdv = 0, sc2 = 0, sd2 = 0, sc3 = 0, sdc = 0, sd2c = 0;
          for (int t = L; t <= R; t++) {
            if (!focal[t]) continue;
            double dt1 = sums[t] - sums[q], dt2 = dt1 * dt1, dd = roughDepth[idx[t]];
            sdG += 1; sc2 += dt1; sd2 += dt2; sc3 += dt2 * dt1; sdv += dt2 * dt2;
            sd += dd; sdc += dt1 * dd; sd2c += dt2 * dd;
          }
          double det3 = det(sdG, sc2, sd2, sc2, sd2, sc3, sd2, sc3, sdv);
          // Cramer's rule on the normal equations of depth = a + b·dt + c·dt², where sdG, sc2,
          // sd2, sc3 and sdv are the sums of dt⁰ to dt⁴. Only the intercept a is kept, because dt
          // is 0 at the ping itself. With no agreeing ping in the window the result is 0/1 = 0.
          float wb = (float) (sdG >= 6 && Math.abs(det3) > 1e-9
              ? det(sd, sc2, sd2, sdc, sd2, sc3, sd2c, sc3, sdv) / det3 : sd / Math.max(1, sdG));
          wbase[q] = wb;
        }
      }
    };
    Textures.par(M, o);
    // (2) roughness: RMS of the agreeing depths about the baseline within ±0.75 m (0 when over 20% disagree);
    // hardness: peak amplitude over the median of every fourth ping within ±5 m.
    Textures.par(M, new Textures.Rows() {
      @Override public void run(int lo, int hi) {
        float[] vals = new float[64];
        double gn = 1.0;
        int L = 0, R = 0, Lrd = 0, Rrd = 0;
        // start at the 16-aligned ping before lo so the median is refreshed at the same pings as a serial pass
        for (int q = lo & ~15; q < hi; q++) {
          while (sums[q] - sums[L] > 0.75) L++;
          while (R + 1 < M && sums[R + 1] - sums[q] <= 0.75) R++;
          if (q >= lo) {
            int gv = 0, un = 0; double sumsq = 0;
            for (int t = L; t <= R; t++) {
              if (!focal[t]) { un++; continue; }
              double gw = (double) wbase[t] - roughDepth[idx[t]]; gv++; sumsq += gw * gw;
            }
            // More than 20% disagreeing gives 0. For example, 3 unfocal of 10 is 3 > 2, so the
            // roughness is 0.
            brough[q] = (float) (un > 0.2 * (un + gv) ? 0.0 : Math.sqrt(sumsq / Math.max(1, gv)));
          }
          while (sums[q] - sums[Lrd] > 5.0) Lrd++;
          while (Rrd + 1 < M && sums[Rrd + 1] - sums[q] <= 5.0) Rrd++;
          // The loop starts at a multiple of 16, so its first pass always refreshes gn, and the
          // initial 1.0 never reaches hardR.
          if ((q & 15) == 0 || q == 0) {
            int cnt = 0;
            for (int t = Lrd; t <= Rrd; t += 4) {
              if (cnt == vals.length) vals = Arrays.copyOf(vals, cnt * 2);
              vals[cnt++] = peakAmp[idx[t]];
            }
            Arrays.sort(vals, 0, cnt);
            // The floor of 1.0 keeps the division in hardR finite when the neighbour amplitudes
            // are all 0.
            gn = Math.max(1.0F, vals[cnt >> 1]);
          }
          if (q >= lo) hardR[q] = (float) (peakAmp[idx[q]] / gn);
        }
      }
    });
    // (3) local bumps: 0.03-0.35 m above the baseline, highest within ±3 pings and >=0.03 m above the pings 3 away
    boolean[] isBump = new boolean[M];
    int[] nb = {-3, -2, -1, 1, 2, 3};
    // Stopping 3 short of each end keeps q±3 in range, so the first and last 3 pings are never
    // bumps. A positive height means shallower than the baseline.
    for (int q = 3; q < M - 3; q++) {
      if (!focal[q]) continue;
      double h = (double) wbase[q] - roughDepth[idx[q]];
      if (h < 0.03 || h > 0.35) continue;
      boolean top = true;
      for (int k = 0; k < 6; k++) {
        int t = nb[k] + q;
        if ((double) wbase[t] - roughDepth[idx[t]] > h) { top = false; break; }
      }
      if (top && h - ((double) wbase[q - 3] - roughDepth[idx[q - 3]]) >= 0.03
          && h - ((double) wbase[q + 3] - roughDepth[idx[q + 3]]) >= 0.03) isBump[q] = true;
    }
    // (4) rocky spots: rough, hard pings at least 0.5 m apart with at least two strong bumps within ±1 m
    List<Rocky> rocky = new ArrayList<>();
    double[] rvals = new double[64];
    double lastEm = -1e9;
    for (int q = 0; q < M; q++) {
      double hv = brough[q];
      // LUX scales the roughness gate with depth. At 10 m it is max(0.09, 0.11) = 0.11.
      double eR = HQ.LUX ? Math.max(ROCKY_R, p.D[idx[q]] * 0.011) : ROCKY_R;
      // lastEm only moves when a spot is added, so rejected pings do not block the next 0.5 m.
      if (hv < eR || hardR[q] < 0.95 || sums[q] - lastEm < 0.5) continue;
      int nv = 0;
      for (int t = q; t >= 0 && sums[q] - sums[t] <= 1.0; t--) if (isBump[t]) { if (nv == rvals.length) rvals = Arrays.copyOf(rvals, nv * 2); rvals[nv++] = (double) wbase[t] - roughDepth[idx[t]]; }
      for (int t = q + 1; t < M && sums[t] - sums[q] <= 1.0; t++) if (isBump[t]) { if (nv == rvals.length) rvals = Arrays.copyOf(rvals, nv * 2); rvals[nv++] = (double) wbase[t] - roughDepth[idx[t]]; }
      if (nv < 2) continue;
      double mpv = Double.NEGATIVE_INFINITY; for (int t = 0; t < nv; t++) mpv = Math.max(mpv, rvals[t]);
      // Needs two bumps reaching at least half of the tallest bump in ±1 m.
      int pkc = 0; for (int t = 0; t < nv; t++) if (rvals[t] >= 0.5 * mpv) pkc++;
      if (pkc < 2) continue;
      double lm = 0; for (int t = q; t >= 0 && sums[q] - sums[t] <= 1.0; t--) if (isBump[t]) lm = Math.max(lm, (double) wbase[t] - roughDepth[idx[t]]);
      for (int t = q + 1; t < M && sums[t] - sums[q] <= 1.0; t++) if (isBump[t]) lm = Math.max(lm, (double) wbase[t] - roughDepth[idx[t]]);
      if (lm < brough[q] * 0.5) continue;
      int bi = idx[q];
      if (Float.isNaN(p.X[bi])) continue;
      // depth agreement over ±12 pings: skip when more than 20% disagree with the sounded depth
      { int cBad = 0, cTot = 0;
        for (int t = Math.max(0, q - 12); t <= Math.min(M - 1, q + 12); t++) {
          cTot++; double d = (double) roughDepth[idx[t]] - p.D[idx[t]];
          // LUX tolerates readings 0.3-0.8 m shallower when the echo is at least peak70 strong
          boolean bad = HQ.LUX
              ? d > 0.3 || d < -0.3 && (!(d >= -0.8) || !(peakAmp[idx[t]] >= peak70)) : Math.abs(d) > 0.3;
          if (bad) cBad++; }
        if (cBad > 0.20 * cTot) continue;
        // echo check over every second ping within ±6: skip when over 40% peak >=0.15 m below the surface
        int cEcho = 0, cDeep = 0;
        // This window is in raw ping numbers around bi, bounded by the amplitude count A, not by
        // positions in idx.
        for (int t = Math.max(0, bi - 6); t <= Math.min(A - 1, bi + 6); t += 2) {
          byte[] rw = rd.get(t);
          if (rw == null || Float.isNaN(roughDepth[t])) continue;
          double res = res(in, t), off = off(in, t);
          // w is the half-width of a 0.02 m box sum, at least 1 bin. At 0.005 m per bin, w = 4,
          // giving a 9-bin box.
          int w = (int) Math.max(1.0, rnd(0.02 / res));
          int sd = (int) Math.max(w, rnd((roughDepth[t] - 0.10 - off) / res));
          // The search runs from 0.10 m above the surface to 1.5 m below it. It is clamped so that
          // sd±w stays inside rw.
          int cap = (int) Math.min(rw.length - 1 - w, rnd((roughDepth[t] + 1.5 - off) / res));
          int peakBin = -1, peakA = 0;
          for (; sd <= cap; sd++) {
            int s = 0; for (int dz = -w; dz <= w; dz++) s += (rw[sd + dz] & 0xff);
            if (s > peakA) { peakA = s; peakBin = sd; }
          }
          if (peakBin < 0) continue;
          cEcho++;
          if ((peakBin * res + off - roughDepth[t]) >= 0.15) cDeep++;
        }
        if (cEcho != 0 && cDeep > 0.40 * cEcho) continue;
      }
      Rocky rk = new Rocky();
      rk.x = p.X[bi];
      rk.y = p.Y[bi];
      rk.depth = p.D[bi];
      rk.r = brough[q];
      rk.hard = hardR[q];
      rk.i = bi;
      rocky.add(rk);
      lastEm = sums[q];
    }
    pre.rocky0 = rocky;
    // roughStats = percentiles of the positive roughness values (floor index, no interpolation).
    float[] per = new float[M];
    int np = 0;
    for (int q = 0; q < M; q++) {
      float pv = brough[q];
      if (pv > 0.0F) per[np++] = pv;
    }
    Arrays.sort(per, 0, np);
    double[] qs = new double[]{0.5, 0.75, 0.9, 0.97, 0.99};
    pre.roughStats = new double[5];
    for (int kk = 0; kk < 5; kk++) {
      // Floor index without interpolation. With np = 10, the 0.5 level takes index 5 and 0.99
      // takes index 9. When no roughness is positive, all five values are 0.
      int qi = (int) Math.floor(np * qs[kk]);
      double pv = qi < np ? per[qi] : 0.0;
      pre.roughStats[kk] = toFixed(or0(pv), 3);
    }
  }

  /** Drops rocky spots with at least 3 weed within 60 pings or within 60 pings of a tree. */
  private static void rockyVeg(Struct st, List<Rocky> rocky) {
    int W = st.weed.size();
    int[] wR = new int[W];
    for (int r = 0; r < W; r++) wR[r] = st.weed.get(r).i;
    java.util.Arrays.sort(wR);
    // Walking backwards means remove(ro) never shifts entries that have not been visited yet.
    for (int ro = rocky.size() - 1; ro >= 0; ro--) {
      int rj = rocky.get(ro).i;
      boolean rm = false;
      // At least 3 weed within 60 pings.
      boolean nearWeed = false;
      { int lo = 0, hi = W;
        // Lower bound: the first weed index at or after rj - 60.
        while (lo < hi) { int m = (lo + hi) >> 1; if (wR[m] < rj - 60) lo = m + 1; else hi = m; }
        int wc = 0;
        while (lo < W && wR[lo] <= rj + 60) { wc++; lo++; }
        nearWeed = wc >= 3; }
      if (nearWeed) rm = true;
      else for (Tree t : st.trees) {
        // Rocks overlapping tree ranges within 60 idx.
        if (rj >= t.i0 - 60 && rj <= t.i1 + 60) { rm = true; break; }
      }
      if (rm) rocky.remove(ro);
    }
  }

  private static double det(double a, double b, double c, double d, double e, double f, double g, double h, double i) {
    // 3x3 determinant of the row-major matrix a..i
    return a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
  }

}
