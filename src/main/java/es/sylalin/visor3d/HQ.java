/*
 * Turns scattered ping samples (position, depth, hardness, roughness, object height and shape) and
 * a sky wet-mark grid into a dense fine grid of height, material and confidence fields, then
 * resamples that grid into a coarser regular mesh. preset and appLowGpuPreset pick the grid
 * budgets. build runs buildImpl, which derives the fine cell size from the sky extent and featMax,
 * then proceeds in order: wet mask, Gaussian splats, push-pull gap filling, optional triangulation
 * of bucketed pings, blended blur levels, needle removal, and material fields built through field.
 * meshGrid then samples the Result bilinearly. The static needles counter is overwritten by every
 * build.
 */
package es.sylalin.visor3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * High-quality height-grid pipeline. Turns the ping samples and the sky grid into a dense height
 * grid with blur, needle removal, material (hard/rough/weed/rock) and confidence fields, and
 * decimates it into a regular mesh grid.
 */
public final class HQ {

  /** Quality preset. Mutable so callers may adjust it. */
  public static final class Preset {
    public String q;
    /**
     * featMax bounds the fine grid's sample count along the longer extent, and meshMax bounds the
     * mesh's.
     */
    public int featMax, meshMax, tex, shadow;
    /**
     * blurM is the finest blur level in metres. detailGeo and detailNrm scale residual detail into
     * geo and nrm; every preset sets them to zero, so that detail field is skipped. minCell is the
     * smallest fine cell size in metres.
     */
    public double blurM, detailGeo, detailNrm, sonar, minCell;
    public boolean micro, targets;
    /**
     * When true, the base height comes from a triangulation of bucketed pings, with push-pull
     * filling only where no triangle covers a cell.
     */
    public boolean delaunay = true;

    /**
     * Returns a field-by-field copy, so a caller can adjust a preset without altering the one it
     * came from.
     */
    public Preset copy() {
      Preset p = new Preset();
      p.q = q; p.featMax = featMax; p.meshMax = meshMax; p.tex = tex; p.shadow = shadow;
      p.blurM = blurM; p.detailGeo = detailGeo; p.detailNrm = detailNrm; p.sonar = sonar;
      p.minCell = minCell; p.micro = micro; p.targets = targets; p.delaunay = delaunay;
      return p;
    }
  }

  /** Selects the "lux" preset for the app and enables the extra hard/rough bracketing. */
  public static boolean LUX = true;

  /** Cells replaced by their neighbourhood median in the most recent build. */
  public static volatile int needles = 0;

  private HQ() {}

  /** Builds a preset from a quality name and GPU tier; maxTex caps the texture size. */
  public static Preset preset(String quality, boolean gpuLow, int maxTex) {
    // A non-positive maxTex imposes no cap below the 4096 texture ceiling.
    if (maxTex <= 0) maxTex = 4096;
    Preset p = new Preset();
    // "mega" and "lux" share one budget. The literal is the receiver of equals, so a null quality
    // falls through to "hd" without error.
    if ("mega".equals(quality) || "lux".equals(quality)) {
      p.q = quality;
      p.featMax = gpuLow ? 1280 : 2560;
      p.meshMax = gpuLow ? 800 : 1700;
      p.tex = Math.min(gpuLow ? 2048 : 4096, maxTex);
      p.shadow = gpuLow ? 2048 : 4096;
      p.blurM = 0.25; p.detailGeo = 0.0; p.detailNrm = 0.0;
      p.sonar = 0.9; p.micro = true; p.minCell = 0.02; p.targets = true;
    } else if ("ultra".equals(quality)) {
      p.q = quality;
      p.featMax = gpuLow ? 1280 : 2048;
      p.meshMax = gpuLow ? 800 : 1400;
      p.tex = Math.min(gpuLow ? 2048 : 4096, maxTex);
      p.shadow = gpuLow ? 2048 : 4096;
      p.blurM = 0.25; p.detailGeo = 0.0; p.detailNrm = 0.0;
      p.sonar = 0.85; p.micro = true; p.minCell = 0.025;
    } else {
      // Any unrecognised name, including "hd" itself and null, gets this budget and is renamed
      // "hd".
      p.q = "hd";
      p.featMax = gpuLow ? 768 : 1024;
      p.meshMax = gpuLow ? 520 : 760;
      p.tex = Math.min(gpuLow ? 1024 : 2048, maxTex);
      p.shadow = gpuLow ? 0 : 2048;
      p.blurM = 0.30; p.detailGeo = 0.0; p.detailNrm = 0.0;
      p.sonar = 0.45; p.micro = false; p.minCell = 0.04;
    }
    return p;
  }

  /**
   * Preset for low-GPU devices: "lux" (or "mega" when LUX is off) on the low-GPU budget, without
   * shadows and with the mesh capped at 800.
   */
  public static Preset appLowGpuPreset(int maxTex) {
    // With LUX on, this yields featMax 1280, meshMax 800, tex min(2048, maxTex), with shadow then
    // forced to 0.
    Preset p = preset(LUX ? "lux" : "mega", /*gpuLow*/ true, maxTex);
    p.shadow = 0;
    p.meshMax = Math.min(p.meshMax, 800); // low-GPU mesh cap whatever the quality
    return p;
  }

  /** Source sky grid: wet marks, cell size, geographic origin and depth range. */
  public static final class Sky {
    /**
     * mark is read as mark[gridW*y + x]; any non-zero byte means wet. cell is the sky spacing in
     * metres.
     */
    public int gridW, gridH;
    public double cell;
    public byte[] mark;
    public double originLat, originLon, mPerDegLat, mPerDegLon;
    public double minD, maxD, step;
  }

  /** Result grids, row-major, W*H. */
  public static final class Result {
    public int W, H;                   // grid dims of the fine result
    public double c;                   // cell size
    public double extX, extY;          // = (W-1)*c, (H-1)*c
    public byte[] mask;                // 1 = wet
    /**
     * geo and nrm may be the very same array as base when the detail weights change nothing, so
     * writing to one can change the others.
     */
    public float[] base, geo, nrm, ao, hard, rough, weed, rock, conf;
    public byte[] shade;
    public double minD, maxD;
    public Sky sky;
  }

  /** Decimated regular mesh grid. */
  public static final class Mesh {
    public int gridW, gridH;
    public double cellSize, originLat, originLon, mPerDegLat, mPerDegLon;
    public double minDepth, maxDepth, levelStep;
    public int levelCount;
    public double texExtX, texExtY;
    /**
     * edgeV holds the blurred wet fraction in [0,1]. fadeAlpha is 1 on wet vertices and 0
     * elsewhere.
     */
    public float[] height, edgeV, fadeAlpha;   // row-major gridW*gridH
    public byte[] mark;                        // 0 dry, 2 wet
  }

  /**
   * Receives fractions that rise from 0.10 to 0.85 during one build.
   */
  public interface Progress { void at(double pct); }

  /** Runs the full pipeline synchronously (call off the UI thread), reporting progress in [0,1]. */
  public static Result build(Pings pings, Sky sky, Preset pr) { return build(pings, sky, pr, null); }

  /**
   * Each call works on a fresh HQ. The only state shared between builds is the static needles
   * field and the LUX switch.
   */
  public static Result build(Pings pings, Sky sky, Preset pr, Progress progress) {
    return new HQ().buildImpl(pings, sky, pr, progress);
  }

  private Result buildImpl(Pings P, Sky sky, Preset pr, Progress prog) {
    final double extX = (sky.gridW - 1) * sky.cell, extY = (sky.gridH - 1) * sky.cell;
    // The fine cell spreads featMax samples over the longer extent but never drops below minCell.
    // Example: a 20 m extent with featMax 2560 gives 20/2559 ≈ 0.0078 m, which is raised to 0.02,
    // so fw is about 1001.
    final double diag = Math.max(extX, extY), cell = Math.max(diag / (pr.featMax - 1), pr.minCell);
    final int fw = (int) Math.floor(extX / cell) + 1, fh = (int) Math.floor(extY / cell) + 1, FN = fw * fh;

    // Wet mask from the nearest sky cell.
    final byte[] wet = new byte[FN];
    for (int fyi = 0; fyi < fh; fyi++) {
      // Maps the fine row to the nearest sky row, clamped to the last row so rounding cannot index
      // past the sky grid.
      int sy = (int) Math.min(sky.gridH - 1, HqMath.round(fyi * cell / sky.cell));
      for (int fxi = 0; fxi < fw; fxi++) {
        int sx = (int) Math.min(sky.gridW - 1, HqMath.round(fxi * cell / sky.cell));
        wet[fyi * fw + fxi] = (byte) (sky.mark[sky.gridW * sy + sx] != 0 ? 1 : 0);
      }
    }
    if (prog != null) prog.at(0.10);

    // Per-ping splat sigma, growing with depth.
    final float[] D = P.D;
    // Kernel width is at least 1.2 fine cells and grows as 7% of depth; a 10 m ping gets 0.7 m.
    Sigma sgAt = new Sigma() { public double sigmaAt(int i){ double a=cell*1.2, b=D[i]*0.07; return Math.max(a,b); } };
    // Coarsening factors: halo from the median depth-scaled spread of every 7th ping, basinBlur fixed.
    double[] ds = new double[(P.n + 6) / 7]; int dn = 0;
    for (int i = 0; i < P.n; i += 7) if (!Float.isNaN(D[i])) ds[dn++] = D[i] * 0.07;
    Arrays.sort(ds, 0, dn);
    // Falls back to 0.3 m when no sampled ping has a depth.
    double med = dn > 0 ? ds[dn >> 1] : 0.3;
    // halo is the coarsening factor used by field, clamped to 1..8. Example: a median of 0.7 m
    // with 0.05 m cells gives floor(9.33) = 9, which is clamped to 8.
    final int halo = Math.max(1, Math.min(8, (int) Math.floor(med / cell / 1.5)));
    // Coarsening for the 0.6 m depth statistics: 0.05 m cells give 8, and 0.2 m cells give 2.
    final int basinBlur = Math.max(1, Math.min(8, (int) Math.floor(0.6 / cell / 1.5)));

    float[] numF = new float[FN], denomF = new float[FN];
    final double sgBase = Math.max(cell * 1.2, 0.18);
    // A fixed kernel of at least 0.18 m feeds both the push-pull fill and the confidence and
    // blur-distance weights.
    splat(P, fw, fh, cell, D, new Sigma(){ public double sigmaAt(int i){ return sgBase; } }, numF, denomF);

    // Local depth standard deviation from the splatted depth and depth squared.
    float[] d2 = new float[FN];
    float[] depth2 = new float[P.n];
    for (int i = 0; i < P.n; i++) { double dv = D[i]; depth2[i] = (float) (dv*dv); }
    // With wReturn true, field returns both the mean of depth squared and the upsampled splat
    // weight, which serves as a coverage test below.
    float[][] fy = field(P, fw, fh, cell, depth2, new Sigma(){ public double sigmaAt(int i){ return 0.6; } }, basinBlur, false, 1e-6, true, 0);
    float[] mean = field(P, fw, fh, cell, D, new Sigma(){ public double sigmaAt(int i){ return 0.6; } }, basinBlur, false, 1e-6, false, 0)[0];
    // Standard deviation is sqrt(E[d²] − E[d]²), clamped at zero against rounding. It is set to 0
    // where the coarse weight is 0.05 or less.
    for (int i = 0; i < FN; i++) { double m2 = fy[0][i], m = mean[i]; double v = fy[1][i] > 0.05 ? Math.sqrt(Math.max(0, m2 - m*m)) : 0; d2[i] = (float) v; }

    // Push-pull gives every cell a value, including uncovered and dry ones.
    float[] filled = pushPull(numF, denomF, fw, fh);
    if (prog != null) prog.at(0.18);

    // Base: Delaunay over one averaged point per bucket cell, push-pull fill elsewhere.
    float[] baseTri = HqMath.nanArray(FN);
    if (pr.delaunay) {
      // One averaged point per bucket keeps the triangulation small.
      double tcell = Math.max(cell, "ultra".equals(pr.q) ? 0.12 : 0.22);
      LinkedHashMap<Long, double[]> hashed = new LinkedHashMap<>();
      for (int i = 0; i < P.n; i++) {
        if (Float.isNaN(D[i])) continue;
        // The key is the bucket row times 1e6 plus the bucket column. LinkedHashMap keeps
        // first-seen order, so vertex indices follow ping order.
        long h = (long)(Math.floor(P.Y[i]/tcell)*1_000_000d + Math.floor(P.X[i]/tcell));
        double[] acc = hashed.get(h);
        if (acc != null) { acc[0]+=P.X[i]; acc[1]+=P.Y[i]; acc[2]+=D[i]; acc[3]+=1; }
        else hashed.put(h, new double[]{P.X[i],P.Y[i],D[i],1});
      }
      int m = hashed.size();
      int[] tris = new int[0];
      if (m >= 3) {
        double[] tx = new double[m], ty = new double[m], tz = new double[m];
        int ti = 0;
        // Each bucket becomes its mean position in fine-cell units, so triangle coordinates line
        // up with grid indices, and its mean depth.
        for (double[] b : hashed.values()) { tx[ti]=b[0]/b[3]/cell; ty[ti]=b[1]/b[3]/cell; tz[ti]=b[2]/b[3]; ti++; }
        double[] tc = new double[m*2];
        for (int i = 0; i < m; i++) { tc[2*i]=tx[i]; tc[2*i+1]=ty[i]; }
        // If triangulation throws, there are no triangles and the whole base comes from push-pull.
        try { tris = new Delaunator(tc).triangles; } catch (RuntimeException ex) { tris = new int[0]; }
        for (int t = 0; t < tris.length; t += 3) {
          int ia=tris[t],ib=tris[t+1],ic=tris[t+2];
          double ax=tx[ia],ay=ty[ia],bx=tx[ib],by=ty[ib],cx=tx[ic],cy=ty[ic];
          // Doubled signed area; near-degenerate triangles are skipped to avoid dividing by almost
          // zero.
          double area = HQ.area2(ax,ay,bx,by,cx,cy);
          if (Math.abs(area) < 1e-9) continue;
          // The triangle's bounding box is clamped to the grid so only real cells are visited.
          int mnx=(int)Math.max(0,Math.floor(Math.min(ax,Math.min(bx,cx)))), mxx=(int)Math.min(fw-1,Math.ceil(Math.max(ax,Math.max(bx,cx))));
          int mny=(int)Math.max(0,Math.floor(Math.min(ay,Math.min(by,cy)))), mxy=(int)Math.min(fh-1,Math.ceil(Math.max(ay,Math.max(by,cy))));
          for (int py2 = mny; py2 <= mxy; py2++)
            for (int px2 = mnx; px2 <= mxx; px2++) {
              int idx = py2*fw + px2; if (wet[idx]==0) continue;
              // Barycentric weights as sub-area ratios. The −1e-6 tolerance lets cells exactly on
              // an edge count; where triangles share cells, the later triangle wins.
              double w0 = HQ.area2(bx,by,cx,cy,px2,py2)/area, w1 = HQ.area2(cx,cy,ax,ay,px2,py2)/area, w2 = 1-w0-w1;
              if (w0 < -1e-6 || w1 < -1e-6 || w2 < -1e-6) continue;
              baseTri[idx] = (float)(w0*tz[ia]+w1*tz[ib]+w2*tz[ic]);
            }
        }
      }
    }
    // Cells no triangle reached, and all cells when delaunay is off, take the push-pull value.
    for (int i = 0; i < FN; i++) if (Float.isNaN(baseTri[i])) baseTri[i] = filled[i];
    if (prog != null) prog.at(0.26);

    // Blur level per cell from the distance to covered cells and the local depth spread.
    float[] dist = distField(denomF, fw, fh, cell, 0.3);
    float[] isoSrc = new float[FN], isoW = new float[FN];
    for (int i = 0; i < FN; i++) if (denomF[i] > 0.3) {
        // Maps a depth spread of 0.1..0.4 m onto 0..1, only where coverage is good; push-pull then
        // spreads it into gaps.
        isoSrc[i] = (float) HqMath.clamp01((d2[i] - 0.1)/0.3);
        isoW[i] = 1f;
      }
    float[] iso = pushPull(isoSrc, isoW, fw, fh);
    // Four blur sigmas in metres, the first taken from the preset.
    double[] blurL = {pr.blurM, 0.6, 1.6, 4.0};
    byte[] loI = new byte[FN]; float[] loT = new float[FN];
    for (int i = 0; i < FN; i++) {
      // Example: dist 2 m gives 0.9 and iso 0.5 gives 1.1, so want = 1.1. k stops at 1 because 1.1
      // > 0.6 but not > 1.6, and t = (1.1 − 0.6)/1.0 = 0.5.
      double want = Math.min(blurL[3], Math.max(blurL[0], Math.max(dist[i]*0.45, iso[i]*2.2)));
      // k stays at most 2, so blurL[k+1] always exists.
      int k = 0; while (k < 2 && want > blurL[k+1]) k++;
      loI[i] = (byte) k; loT[i] = (float) HqMath.clamp01((want - blurL[k])/(blurL[k+1] - blurL[k]));
    }
    float[] geoBase = new float[FN];
    for (int k = 0; k < 4; k++) {
      // Each level is blurred with its sigma converted to cells. blur returns the input array
      // itself when sigma is under 0.5 cells.
      float[] lvl = blur(baseTri, fw, fh, blurL[k]/cell);
      for (int i = 0; i < FN; i++) {
        // Level k contributes 1 − t and level k+1 contributes t, so each cell's weights sum to 1.
        if (loI[i]==k) geoBase[i] += lvl[i]*(1.0-loT[i]);
        else if (loI[i]+1==k) geoBase[i] += (double) lvl[i]*loT[i];
      }
    }
    // Needle removal: a cell far from its smoothed value and from the median of a flat
    // neighbourhood takes that median.
    {
      // Window radius is about 0.4 m, at least 2 cells, sampled at a stride of about a third of
      // it. Example: 0.05 m cells give rr 8 and st 3, so offsets −8, −5, −2, 1, 4, 7, a 6×6
      // window.
      int rr = Math.max(2, HqMath.iround(0.4/cell)), st = Math.max(1, HqMath.iround((double)rr/3));
      // Tests read from the unpatched copy, so one patched cell cannot trigger patches in its
      // neighbours.
      float[] original = geoBase.clone();
      float[] smooth = blur(original, fw, fh, rr/2.0);
      int winCount = 0;
      for (int dy3=-rr;dy3<=rr;dy3+=st) winCount++;
      float[] window = new float[winCount*winCount];
      int patched = 0;
      for (int iy = 0; iy < fh; iy++) for (int ix = 0; ix < fw; ix++) {
        int i = iy*fw + ix; if (wet[i]==0) continue;
        // Cells within max(0.1 m, 2.5%) of their smoothed value are kept without sorting anything.
        if (Math.abs((double) original[i] - smooth[i]) < Math.max(0.1, smooth[i]*0.025)) continue;
        int wn = 0;
        for (int dy2=-rr;dy2<=rr;dy2+=st){ int yy=iy+dy2; if(yy<0||yy>=fh) continue;
          for (int dx2=-rr;dx2<=rr;dx2+=st){ int xx=ix+dx2; if(xx<0||xx>=fw||(dx2==0&&dy2==0)) continue;
            int j=yy*fw+xx; if(wet[j]==0) continue; window[wn++]=original[j]; } }
        // Fewer than 8 wet neighbours gives too little evidence, so the cell is left alone.
        if (wn < 8) continue;
        Arrays.sort(window, 0, wn);
        // Median plus the 10th–90th percentile spread, used as a flatness measure.
        double median = window[(int)Math.floor(0.5*wn)], iqr = (double) window[(int)Math.floor(wn*0.9)] - window[(int)Math.floor(wn*0.1)];
        // A cell is patched only if it sits over max(0.25 m, 6%) from the median and the
        // neighbourhood spread is under max(0.3 m, 8%).
        if (Math.abs(original[i] - median) > Math.max(0.25, median*0.06) && iqr < Math.max(0.3, median*0.08)) {
          geoBase[i] = (float) median; patched++;
        }
      }
      // Holds the count from the latest build only.
      needles = patched;
    }
    // Confidence from the splat weight.
    float[] conf = new float[FN];
    // A splat weight of 0.6 or more means full confidence; weight 0.3 gives 0.5.
    for (int i = 0; i < FN; i++) conf[i] = (float) HqMath.clamp01(denomF[i] / 0.6);
    if (prog != null) prog.at(0.3);

    // Detail from the ping residuals, then the hard/rough material fields.
    final float[] gridGeo;
    // With both detail weights zero, the residual field is skipped and zeros are used.
    if (pr.detailGeo == 0 && pr.detailNrm == 0) { gridGeo = new float[FN]; }
    else {
      // Residual detail uses at most 3× coarsening to keep its resolution.
      int halo3 = Math.max(1, Math.min(halo, 3));
      gridGeo = field(P, fw, fh, cell, P.resid, sgAt, halo3, false, 0.35, false, 0)[0];
    }
    if (prog != null) prog.at(0.45);
    // smooth=true fills gaps with push-pull, and the result is blurred by 1.5 m on the coarse grid
    // before upsampling.
    float[] hard = field(P, fw, fh, cell, P.hard, sgAt, halo, true, 0, false, 1.5)[0];
    float[] rough = field(P, fw, fh, cell, P.rough, sgAt, halo, true, 0, false, 1.5)[0];
    // Soft pings cap the hardness; hard and rough pings raise hardness and roughness.
    if (LUX) {
      float[] hb = new float[P.n];
      // Marks soft pings (hard < 0.3) as 1 and others as 0. NaN stays NaN so splat ignores it.
      for (int i = 0; i < P.n; i++) hb[i] = Float.isNaN(P.hard[i]) ? Float.NaN : (P.hard[i] < 0.3 ? 1f : 0f);
      float[] hr = field(P, fw, fh, cell, hb, sgAt, halo, true, 0, false, 1.5)[0];
      // Where over half the nearby weight is soft, hardness is capped at 0.3 falling to 0.15.
      // Example: hr 0.75 gives w 0.5 and a cap of 0.225.
      for (int i = 0; i < FN; i++) if (hr[i] > 0.5) { double w = Math.min(1, (hr[i]-0.5)/0.5); hard[i] = (float) Math.min(hard[i], 0.3 - 0.15*w); }
      float[] rm = new float[P.n];
      for (int i = 0; i < P.n; i++) {
        double h = P.hard[i], r = P.rough[i];
        // Example: h 0.6 and r 0.5 give 0.5 × 0.571 ≈ 0.29 ≥ 0.25, so the ping counts as hard and
        // rough.
        rm[i] = (Double.isNaN(h) || Double.isNaN(r)) ? Float.NaN :
          ((h >= 0.3 && HqMath.clamp01((h-0.45)/0.3)*HqMath.clamp01((r-0.3)/0.35) >= 0.25) ? 1f : 0f);
      }
      float[] rg = field(P, fw, fh, cell, rm, sgAt, halo, true, 0, false, 1.5)[0];
      for (int i = 0; i < FN; i++) if (rg[i] > 0.5) {
        double w = Math.min(1, (rg[i]-0.5)/0.5);
        // Where such pings dominate, hardness is floored at 0.6–0.7 and roughness at 0.65–0.75.
        hard[i] = (float) Math.max(hard[i], 0.6 + w*0.10);
        rough[i] = (float) Math.max(rough[i], 0.65 + w*0.10);
      }
    }
    if (prog != null) prog.at(0.6);

    // Weed and rock fields from object height, split by object shape.
    float[] objW = new float[P.n], objK = new float[P.n];
    for (int i = 0; i < P.n; i++) {
      // Object height saturates at 0.35 m.
      double obj = HqMath.clamp01(P.objH[i]/0.35);
      // Shape values in (0, 0.72) count as weed and 0.72 or more as rock; zero or negative shape
      // feeds neither.
      objW[i] = (float) (P.objS[i] > 0 && P.objS[i] < 0.72 ? obj : 0.0);
      objK[i] = (float) (P.objS[i] >= 0.72 ? obj : 0.0);
    }
    float[] weed = field(P, fw, fh, cell, objW, sgAt, halo, true, 0, false, 1.5)[0];
    // Scaling by 1.6 then clamping means a splatted 0.625 already reads as full weed.
    for (int i = 0; i < FN; i++) weed[i] = (float) HqMath.clamp01(weed[i]*1.6);
    // Rock skips push-pull and divides by max(weight, 0.5), so sparse areas fade toward zero
    // instead of being filled. Its post blur is a narrower 0.8 m.
    float[] rock = field(P, fw, fh, cell, objK, sgAt, halo, false, 0.5, false, 0.8)[0];
    for (int i = 0; i < FN; i++) rock[i] = (float) HqMath.clamp01(rock[i]*1.6);
    if (prog != null) prog.at(0.75);

    float[] Geo = new float[FN], nrmH = new float[FN];
    for (int i = 0; i < FN; i++) {
      // Rock lowers the detail by up to 0.12 m, but only through the detail weights, so with zero
      // weights it has no effect.
      double bumpM = rock[i]*0.12;
      Geo[i] = (float) (geoBase[i] + pr.detailGeo*(gridGeo[i] - bumpM));
      nrmH[i] = (float) (geoBase[i] + pr.detailNrm*(gridGeo[i] - bumpM));
    }
    // Share the base array when the detail left it bit-identical.
    if (sameBits(Geo, geoBase)) Geo = geoBase;
    if (sameBits(nrmH, geoBase)) nrmH = geoBase;
    // Ambient term: base blurred by 1.5 m.
    float[] ao = blur(geoBase, fw, fh, 1.5/cell);
    // Depth range over the wet cells, falling back to the sky's range.
    double minD = Double.POSITIVE_INFINITY, maxD = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < FN; i++) if (wet[i]!=0){ double v=Geo[i]; if(v<minD)minD=v; if(v>maxD)maxD=v; }
    // The negated comparison also catches NaN and the case of no wet cells (infinities), as well
    // as a perfectly flat result.
    if (!(maxD > minD)) { minD = sky.minD; maxD = sky.maxD; }
    if (prog != null) prog.at(0.85);

    Result R = new Result();
    // Extents are recomputed from fw and fh, so they can fall slightly short of the sky extent
    // because of the floor.
    R.W=fw; R.H=fh; R.c=cell; R.extX=(fw-1)*cell; R.extY=(fh-1)*cell;
    R.mask=wet; R.base=geoBase; R.geo=Geo; R.nrm=nrmH; R.ao=ao; R.hard=hard; R.rough=rough;
    R.weed=weed; R.rock=rock; R.conf=conf; R.minD=minD; R.maxD=maxD; R.sky=sky;
    return R;
  }

  private static boolean sameBits(float[] a, float[] b) {
    if (a.length != b.length) return false;
    for (int i = 0; i < a.length; i++) if (Float.floatToRawIntBits(a[i]) != Float.floatToRawIntBits(b[i])) return false;
    return true;
  }

  /**
   * Twice the signed area of triangle abc; its sign gives the winding.
   */
  private static double area2(double ax,double ay,double bx,double by,double cx,double cy){ return (bx-ax)*(cy-ay)-(cx-ax)*(by-ay); }

  private interface Sigma { double sigmaAt(int i); }

  /**
   * Gaussian splat of the ping values onto the grid: num[] += w*value, den[] += w, with the kernel
   * cut off at 2 sigma.
   */
  private void splat(Pings P, int sw, int sh, double cell, float[] value, Sigma sigmaAt, float[] numOut, float[] denOut) {
    // Adds into numOut and denOut rather than overwriting them, so callers pass zeroed arrays.
    Textures.par(sh, new Textures.Rows() {
      @Override
      public void run(int y0, int y1) {
        HQ.splatRows(P, sw, sh, cell, value, sigmaAt, numOut, denOut, y0, y1);
      }
    });
  }

  /** Splats into the rows [y0,y1) only. */
  private static void splatRows(Pings P, int sw, int sh, double cell, float[] value,
                                Sigma sigmaAt, float[] numOut, float[] denOut, int y0, int y1) {
    float[] PX = P.X, PY = P.Y;
    float[] axv = new float[64], ayv = new float[64];
    for (int i = 0; i < P.n; i++) {
      // Pings with NaN value or NaN X are skipped, which is how field inputs mark missing data.
      double v = value[i]; if (Double.isNaN(v)) continue; if (Float.isNaN(PX[i])) continue;
      double sigma = sigmaAt.sigmaAt(i) / cell; if (Double.isNaN(sigma)) continue;
      // Kernel radius in cells, cut at 2 sigma.
      int R = (int) Math.ceil(2*sigma);
      float Pxi = PX[i], Pyi = PY[i];
      // Ping X and Y are in metres from the grid origin; dividing by cell gives fractional grid
      // coordinates.
      double goff = Pxi / cell, rn = Pyi / cell;
      int Ix = (int) HqMath.round(goff), Iy = (int) HqMath.round(rn);
      // Skip pings whose kernel misses this band.
      if (Iy + R < y0 || Iy - R >= y1) continue;
      double inv = -0.5 / (sigma * sigma);
      int span = 2 * R + 1;
      // Scratch arrays grow to twice the needed span, so they are rarely reallocated.
      if (axv.length < span) { axv = new float[span*2]; ayv = new float[span*2]; }
      for (int o = -R; o <= R; o++) {
        // Separable weights: the 2-D weight is the product of the x and y terms.
        double dx = (Ix + o) - goff; axv[o + R] = (float) HqMath.exp(dx * dx * inv);
        double dy = (Iy + o) - rn; ayv[o + R] = (float) HqMath.exp(dy * dy * inv);
      }
      for (int o2 = -R; o2 <= R; o2++) {
        int iy = Iy + o2; if (iy < y0 || iy >= y1) continue;
        // Weights below 0.01 are dropped, first per row and then per cell.
        double wy = ayv[o2 + R]; if (wy < 0.01) continue;
        for (int o1 = -R; o1 <= R; o1++) {
          int ix = Ix + o1; if (ix < 0 || ix >= sw) continue;
          double wx = axv[o1 + R], w = wx * wy; if (w < 0.01) continue;
          int idx = iy*sw + ix;
          numOut[idx] += w*v; denOut[idx] += w;
        }
      }
    }
  }

  /** Push-pull fill: empty cells take the weighted mean of populated averages down the pyramid. */
  static float[] pushPull(float[] num, float[] den, int w, int h) {
    // Each level stores {num, den, width, height}; level 0 is the caller's arrays, which are only
    // read.
    ArrayList<Object[]> lv = new ArrayList<>();
    lv.add(new Object[]{num, den, w, h});
    do {
      Object[] top = lv.get(lv.size()-1);
      int cw = (Integer)top[2], ch = (Integer)top[3];
      // Downsampling stops at 2×2 or at 17 levels, whichever comes first.
      if (cw <= 2 && ch <= 2) break;
      float[] cn = (float[]) top[0], cd = (float[]) top[1];
      int nw = (cw+1)/2, nh = (ch+1)/2, N = nw*nh;
      float[] outn = new float[N], outd = new float[N];
      // Sums, not averages, each 2×2 block, so den keeps the total weight and num/den stays a
      // weighted mean.
      for (int y=0;y<ch;y++) for (int x=0;x<cw;x++){ int ii=y*cw+x, o=(y>>1)*nw+(x>>1); outn[o]+=cn[ii]; outd[o]+=cd[ii]; }
      lv.add(new Object[]{outn, outd, nw, nh});
    } while (lv.size() <= 16);
    Object[] topl = lv.get(lv.size()-1);
    float[] cn = (float[]) topl[0], cd = (float[]) topl[1];
    int tn = ((Integer)topl[2])*((Integer)topl[3]);
    float[] val = new float[tn];
    double gs=0, gd=0; for (int i=0;i<cn.length;i++){ gs+=cn[i]; gd+=cd[i]; }
    // Top cells without weight take the global mean, or 0 if there is no weight at all.
    double gm = gd>0 ? gs/gd : 0;
    for (int i=0;i<val.length;i++) val[i] = cd[i] > 0 ? cn[i]/cd[i] : (float)gm;
    // Walks from the coarsest level back to level 0.
    for (int li = lv.size()-2; li >= 0; li--) {
      Object[] coarse = lv.get(li), fine = lv.get(li+1);
      float[] vc = (float[])coarse[0], dc = (float[])coarse[1];
      int w2=(Integer)coarse[2], h2=(Integer)coarse[3];
      int fw=(Integer)fine[2], fh=(Integer)fine[3];
      float[] n = new float[w2*h2];
      for (int y=0;y<h2;y++) {
        // Maps a row on this level to (y − 0.5)/2 on the next coarser level, clamped to it, with
        // yj as the following row.
        double fyv = Math.min(fh-1, Math.max(0.0, (y-0.5)/2.0)); int yi=(int)Math.floor(fyv); int yj=Math.min(fh-1,yi+1); double fy=fyv-yi;
        for (int x=0;x<w2;x++) {
          double fxv = Math.min(fw-1, Math.max(0.0, (x-0.5)/2.0)); int xi=(int)Math.floor(fxv); int xj=Math.min(fw-1,xi+1); double fx=fxv-xi;
          double up = val[yi*fw+xi]*(1-fx)+val[yi*fw+xj]*fx; double um = val[yj*fw+xi]*(1-fx)+val[yj*fw+xj]*fx; double u = up*(1-fy)+um*fy;
          // claim = min(1, weight) blends the cell's own mean with the upsampled estimate. Weight
          // 0.4 keeps 40% own, and weight 1 or more keeps only its own mean.
          int cidx=y*w2+x; double dw=dc[cidx]; double claim=Math.min(1,dw); if (dw>0) u = (vc[cidx]/dw)*claim + u*(1-claim);
          n[cidx] = (float)u;
        }
      }
      val = n;
    }
    return val;
  }

  /** 3-4 chamfer distance to the cells whose weight exceeds the threshold, in metres (1000 if none). */
  static float[] distField(float[] num, int w, int h, double cell, double sigma) {
    int N = w*h; float[] d = new float[N];
    // The parameter named sigma is the weight threshold; cells above it are distance 0.
    for (int i=0;i<N;i++) d[i] = num[i] > sigma ? 0 : 1e9f;
    for (int y=0;y<h;y++) for (int x=0;x<w;x++) { int i=y*w+x; double c=d[i];
      // Forward pass from the top-left neighbours: 3 per axial step, 4 per diagonal step.
      if (x>0) c=Math.min(c,d[i-1]+3.0); if (y>0) { int u=i-w; c=Math.min(c,d[u]+3.0); if(x>0)c=Math.min(c,d[u-1]+4.0); if(x<w-1)c=Math.min(c,d[u+1]+4.0);} d[i]=(float)c; }
    for (int y=h-1;y>=0;y--) for (int x=w-1;x>=0;x--) { int i=y*w+x; double c=d[i];
      if (x<w-1) c=Math.min(c,d[i+1]+3.0); if (y<h-1) { int dn=i+w; c=Math.min(c,d[dn]+3.0); if(x<w-1)c=Math.min(c,d[dn+1]+4.0); if(x>0)c=Math.min(c,d[dn-1]+4.0);} d[i]=(float)c; }
    // Dividing by 3 gives cells and multiplying by cell gives metres; two diagonal steps give 8/3
    // cells. Unreached cells become 1000.
    for (int i=0;i<N;i++) d[i] = d[i] >= 1e9f ? 1000f : (float)(d[i]/3.0*cell);
    return d;
  }

  /** Separable 3-pass box blur approximating a Gaussian of the given sigma. */
  static float[] blur(float[] src, int w, int h, double sigma) {
    // Below 0.5 cells, the input array itself is returned, not a copy.
    if (sigma < 0.5) return src;
    // Box radius for three passes is sqrt(4σ² + 1)/2. Example: sigma 4 gives sqrt(65)/2 ≈ 4.03,
    // rounded to 4, a 9-wide box.
    int r = Math.max(1, (int) HqMath.round(Math.sqrt(12 * sigma * sigma / 3 + 1) / 2));
    // Works on a copy, so src is left unchanged when sigma is 0.5 or more.
    float[] a = src.clone(), b = new float[src.length];
    int W = w, H = h, R = r; double div = 2*R+1;
    for (int p = 0; p < 3; p++) {
      final float[] fa = a, fb = b;
      Textures.par(H, new Textures.Rows() {
        @Override
        public void run(int y0, int y1) {
          for (int y=y0;y<y1;y++) {
            int row=W*y; double s=0;
            // Edges are clamped, repeating the border value.
            for (int x=-R;x<=R;x++) s+=fa[row + (x<0?0:(x>W-1?W-1:x))];
            // The running sum slides one cell, adding the entering sample and dropping the leaving
            // one.
            for (int x=0;x<W;x++){ fb[row+x]=(float)(s/div); s+= (double) fa[row + Math.min(W-1,x+R+1)] - fa[row + Math.max(0,x-R)]; }
          }
        }
      });
      final int fW=W,fH=H,fR=R; final double fdiv=div;
      // Vertical pass, banded over columns, back into the source buffer.
      Textures.par(fW, new Textures.Rows() {
        @Override
        public void run(int x0, int x1) {
          double[] s = new double[x1-x0];
          for (int yy=-fR;yy<=fR;yy++){ int yc=yy<0?0:(yy>fH-1?fH-1:yy); int row=fW*yc; for (int x=x0;x<x1;x++) s[x-x0]+=fb[row+x]; }
          for (int y=0;y<fH;y++){ int row=fW*y, addRow=fW*Math.min(fH-1,y+fR+1), subRow=fW*Math.max(0,y-fR); for(int x=x0;x<x1;x++){ fa[row+x]=(float)(s[x-x0]/fdiv); s[x-x0] += (double) fb[addRow+x]-fb[subRow+x]; } }
        }
      });
    }
    return a;
  }

  /** Bilinear upsampling by an integer factor. */
  static float[] upBil(float[] v, int sw, int sh, int tw, int th, int s) {
    float[] out = new float[tw*th];
    final int fsh=sh, fsw=sw, fs=s;
    int[] ix0=new int[tw], ix1=new int[tw]; float[] fxa=new float[tw];
    // Column indices and fractions are computed once per target column.
    for (int x=0;x<tw;x++){ double fx=x/(double)fs; int x0=(int)Math.min(sw-1,Math.max(0.0,Math.floor(fx))); ix0[x]=x0; ix1[x]=Math.min(sw-1,x0+1); fxa[x]=(float)HqMath.clamp01(fx-x0); }
    Textures.par(th, new Textures.Rows() {
      @Override
      public void run(int y0, int y1) {
        for (int y=y0;y<y1;y++){
          // Target row y samples source row y/s. Example: s = 4 and y = 6 gives 1.5, so rows 1 and
          // 2 are weighted 0.5 each.
          double fy=y/(double)fs; int j0=(int)Math.min(fsh-1,Math.max(0.0,Math.floor(fy))); int j1=Math.min(fsh-1,j0+1); double fyc=HqMath.clamp01(fy-j0);
          int j0w=j0*fsw, j1w=j1*fsw, tw0=tw*y;
          for (int x=0;x<tw;x++){ int x0=ix0[x],x1=ix1[x]; double fxc=fxa[x];
            out[tw0+x] = (float)((v[j0w+x0]*(1-fxc)+v[j0w+x1]*fxc)*(1-fyc)+(v[j1w+x0]*(1-fxc)+v[j1w+x1]*fxc)*fyc);
          }
        }
      }
    });
    return out;
  }

  static double bil(float[] src, int w, int h, double x, double y) {
    // Coordinates are clamped to the grid, so out-of-range samples read the border.
    int x0=(int)Math.min(w-1,Math.max(0.0,Math.floor(x))), y0=(int)Math.min(h-1,Math.max(0.0,Math.floor(y))), x1=Math.min(w-1,x0+1), y1=Math.min(h-1,y0+1);
    double fx=HqMath.clamp01(x-x0), fy=HqMath.clamp01(y-y0);
    return (src[y0*w+x0]*(1-fx)+src[y0*w+x1]*fx)*(1-fy)+(src[y1*w+x0]*(1-fx)+src[y1*w+x1]*fx)*fy;
  }

  // ---- Mesh decimation ----

  /** Decimates the result to a regular mesh grid of about meshMax vertices along the longer side. */
  public static Mesh meshGrid(Result R, int meshMax) {
    int fw=R.W, fh=R.H; double fcell=R.c;
    // ms is fine cells per mesh cell, at least 1, so the mesh never gets finer than the result.
    // Example: 2560 and meshMax 1700 give about 1.506.
    double ms = Math.max(1, (double)(Math.max(fw,fh)-1)/(meshMax-1));
    double mcell = fcell*ms;
    int mmw=(int)Math.floor(R.extX/mcell)+1, mmh=(int)Math.floor(R.extY/mcell)+1, MN = mmw*mmh;
    float[] H=new float[MN], fade=new float[MN], edgeV=new float[MN];
    byte[] outMsk=new byte[MN];
    float[] msk=new float[R.W*R.H]; for(int i=0;i<msk.length;i++) msk[i]=R.mask[i]!=0?1f:0f;
    // The 0/1 mask is blurred by at least one cell or 0.3 m; the 0.5 level gives a smoothed
    // shoreline.
    float[] mblur=blur(msk, R.W, R.H, Math.max(1, 0.3/fcell));
    for (int iy=0; iy<mmh; iy++) for (int ix=0; ix<mmw; ix++) {
      int i=iy*mmw+ix; double fx=ix*ms, fy=iy*ms;
      // A vertex is wet when the blurred mask is at least 0.5; the raw fraction also goes to
      // edgeV.
      double w=HQ.bil(mblur, R.W, R.H, fx, fy); boolean wet=w>=0.5;
      edgeV[i]=(float)w; H[i]=(float)HQ.bil(R.geo, R.W, R.H, fx, fy);
      outMsk[i]=(byte)(wet?2:0); fade[i]=wet?1f:0f;
    }
    Sky sky = R.sky;
    Mesh M = new Mesh();
    M.gridW=mmw; M.gridH=mmh; M.cellSize=mcell; M.originLat=sky.originLat; M.originLon=sky.originLon;
    M.mPerDegLat=sky.mPerDegLat; M.mPerDegLon=sky.mPerDegLon;
    // Example: depths 2..12 m with a 1 m step give 11 levels; the count is never below 1.
    M.minDepth=R.minD; M.maxDepth=R.maxD; M.levelStep=sky.step; M.levelCount=Math.max(1,(int)Math.floor((R.maxD-R.minD)/sky.step)+1);
    M.texExtX=R.extX; M.texExtY=R.extY; M.height=H; M.mark=outMsk; M.fadeAlpha=fade; M.edgeV=edgeV;
    return M;
  }

  private float[][] field(Pings P, int fw, int fh, double cell, float[] value, Sigma sigmaAt,
                          int halo, boolean smooth, double eps, boolean wReturn, double postSigma) {
    // The coarse grid has ceil(fw/halo) + 1 columns, so upsampling by halo spans all fw columns.
    // Example: fw 1001 and halo 4 give 252.
    int lw = (int)Math.ceil((double)fw/halo)+1, lh = (int)Math.ceil((double)fh/halo)+1;
    double lcell = cell*halo; int LN = lw*lh;
    float[] n = new float[LN], d = new float[LN];
    // The kernel is at least 0.8 coarse cells wide, so the coarse grid has no gaps between pings.
    splat(P, lw, lh, lcell, value, new Sigma(){ public double sigmaAt(int i){ return Math.max(lcell*0.8, sigmaAt.sigmaAt(i)); } }, n, d);
    float[] lo = smooth ? pushPull(n, d, lw, lh) : new float[LN];
    // Without smoothing this is a plain ratio with a floor of eps; eps 0.5 scales values down
    // where weight is small.
    if (!smooth) for (int i=0;i<LN;i++) lo[i] = (float)(n[i]/Math.max(d[i], eps));
    float[] src = postSigma != 0 ? blur(lo, lw, lh, postSigma/lcell) : lo;
    float[] outF = upBil(src, lw, lh, fw, fh, halo);
    // The coarse weight is upsampled too when the caller needs a coverage measure.
    float[] outW = wReturn ? upBil(d, lw, lh, fw, fh, halo) : null;
    if (wReturn) return new float[][]{outF, outW};
    return new float[][]{outF};
  }
}
