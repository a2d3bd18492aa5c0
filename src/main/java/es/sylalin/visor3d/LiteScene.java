package es.sylalin.visor3d;

import java.util.ArrayList;

/**
 * Escena ligera: superficie reducida y suavizada a partir de Bathy, sin
 * objetivos ni capas de textura.
 */
final class LiteScene {

  private LiteScene() {}

  /** Radio de suavizado en metros; configurable con -Dlite.smooth. */
  static double SMOOTH_M = Double.parseDouble(System.getProperty("lite.smooth", "2.0"));

  /** Preset «hd» sin sombras, microrrelieve, sonar ni objetivos. */
  static HQ.Preset preset(boolean hibrido) {
    HQ.Preset p = HQ.preset("hd", hibrido, hibrido ? 1024 : 2048);
    p.meshMax = hibrido ? 400 : 640;
    p.shadow = 0; p.micro = false; p.sonar = 0; p.targets = false;
    return p;
  }

  /**
   * Rejilla reducida por bloques a partir de las alturas de Bathy, suavizada
   * con SMOOTH_M; los huecos se rellenan con un suavizado más ancho o con la
   * profundidad media.
   */
  static HQ.Result fromBathy(Bathy.Result r, boolean hibrido) {
    HQ.Sky sky = r.sky;
    int SW = sky.gridW, SH = sky.gridH;
    int CAP_LADO = hibrido ? 640 : 1024;
    // DS makes the longer side fit CAP_LADO. For example, 3000 × 1200 with a cap of 1024 gives DS
    // = 3, W = 1000 and H = 400. Partial blocks at the right and bottom edges are kept.
    int DS = Math.max(1, (int) Math.ceil(Math.max(SW, SH) / (double) CAP_LADO));
    int W = (SW + DS - 1) / DS, H = (SH + DS - 1) / DS;
    double cellSize = sky.cell * DS;
    float[] av = new float[W * H];
    float[] aw = new float[W * H];
    byte[] mask = new byte[W * H];
    for (int y = 0; y < H; y++)
      for (int x = 0; x < W; x++) {
        // Media de las celdas válidas del bloque DS×DS; exige al menos un
        // tercio de celdas válidas.
        double s = 0; int n = 0, tot = 0;
        for (int yy = y * DS; yy < Math.min(SH, y * DS + DS); yy++)
          for (int xx = x * DS; xx < Math.min(SW, x * DS + DS); xx++) {
            // tot counts only cells inside the grid, so clipped edge blocks need a third of their
            // own size.
            tot++;
            int sid = yy * SW + xx;
            if (sky.mark[sid] != 0 && !Float.isNaN(r.height[sid])) { s += r.height[sid]; n++; }
          }
        if (n > 0 && n * 3 >= tot) {
          av[y * W + x] = (float) (s / n); aw[y * W + x] = 1; mask[y * W + x] = 1;
        }
      }
    // The radius is in reduced cells and is never below 1; 2 m at 0.5 m cells is 4 cells.
    double RADIO_SMOOTH = Math.max(1.0, SMOOTH_M / cellSize);
    float[] sum = new float[W * H];
    for (int i = 0; i < sum.length; i++) sum[i] = av[i] * aw[i];
    // Blurring value × weight and weight separately, then dividing, averages valid cells only.
    // Empty cells hold 0 with weight 0, so they do not pull depths toward zero.
    float[] bs = HQ.blur(sum, W, H, RADIO_SMOOTH);
    float[] bw = HQ.blur(aw, W, H, RADIO_SMOOTH);
    // Radio ×6 para rellenar los huecos que el suavizado normal no alcanza.
    double RADIO_VALLE = RADIO_SMOOTH * 6;
    float[] bsV = HQ.blur(sum, W, H, RADIO_VALLE);
    float[] bwV = HQ.blur(aw, W, H, RADIO_VALLE);
    float[] geo = new float[W * H];
    float fallback = (float) ((sky.minD + sky.maxD) / 2);
    // Rango de profundidad solo sobre celdas con datos.
    double vmin = Double.POSITIVE_INFINITY, vmax = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < geo.length; i++) {
      float v;
      if (bw[i] > 1e-4f) v = bs[i] / bw[i];
      else if (bwV[i] > 1e-4f) v = bsV[i] / bwV[i];
      else v = fallback;
      // Depths must be positive; NaN or non-positive results take the middle of the sky depth
      // range.
      if (Float.isNaN(v) || v <= 0) v = fallback;
      geo[i] = v;
      if (mask[i] != 0) { vmin = Math.min(vmin, v); vmax = Math.max(vmax, v); }
    }
    // The negated test also catches the ±infinity left when no cell has data. If the sky range is
    // flat as well, a span of 1 keeps the range nonzero.
    if (!(vmax > vmin)) { vmin = sky.minD; vmax = sky.maxD; if (!(vmax > vmin)) vmax = vmin + 1; }
    // Capas no usadas: ceros.
    float[] z = new float[W * H];
    HQ.Result res = new HQ.Result();
    res.W = W; res.H = H; res.c = cellSize;
    // The extent runs between the first and last cell centres, hence W - 1.
    res.extX = (W - 1) * cellSize; res.extY = (H - 1) * cellSize;
    // These four layers share one array, as do the zero layers below; writing into one changes the
    // others.
    res.mask = mask; res.base = geo; res.geo = geo; res.nrm = geo; res.ao = geo;
    res.hard = z; res.rough = z; res.weed = z; res.rock = z; res.conf = z;
    res.minD = vmin; res.maxD = vmax; res.sky = sky;
    return res;
  }

  /** Targets vacío. */
  static Targets.Result emptyTargets() {
    Targets.Result t = new Targets.Result();
    t.fish = new ArrayList<>();
    t.rocks = new ArrayList<>();
    t.struct = new Targets.Struct();
    t.struct.rocky = new ArrayList<>();
    t.struct.roughStats = new double[5];
    return t;
  }

  /**
   * XY en metros por eco (NaN sin punto GPS): los ecos de un mismo punto se
   * reparten entre los puntos vecinos de la traza.
   */
  static float[][] pingXY(KlfLoader.Src src) {
    int n = src.amp.n;
    float[] ex = HqMath.nanArray(n), ny = HqMath.nanArray(n);
    double oLat = src.originLat, oLon = src.originLon,
        mLat = src.mPerDegLat, mLon = src.mPerDegLon;
    double[] tLat = src.trackLat, tLon = src.trackLon;
    int pmax = tLat.length;
    int[] egps = src.echoGps;
    // Consecutive echoes with the same GPS index are placed as one run. Echoes whose index falls
    // outside the track stay NaN.
    for (int s = 0; s < n; ) {
      int g = egps[s], e = s;
      while (e + 1 < n && egps[e + 1] == g) e++;
      if (g >= 0 && g < pmax) {
        int a = Math.max(0, g - 1), b = Math.min(pmax - 1, g + 1);
        double gx = (tLon[g] - oLon) * mLon, gy = (tLat[g] - oLat) * mLat;
        double ax = (tLon[a] - oLon) * mLon - gx, ay = (tLat[a] - oLat) * mLat - gy;
        double bx = (tLon[b] - oLon) * mLon - gx, by = (tLat[b] - oLat) * mLat - gy;
        // A neighbour more than 8 m away is ignored, so the run stays at g on that side. At the
        // track ends the neighbour is g itself, which gives a zero vector.
        if (HqMath.hypot(ax, ay) > 8) { ax = 0; ay = 0; }
        if (HqMath.hypot(bx, by) > 8) { bx = 0; by = 0; }
        int k = e - s + 1;
        for (int q = 0; q < k; q++) {
          // f spreads the run evenly over -0.5..0.5; k = 4 gives -0.375, -0.125, 0.125 and 0.375.
          // Negative values move toward the previous point and positive ones toward the next, at
          // most half way, so adjacent runs meet near the midpoints.
          double f = (q + 0.5) / k - 0.5, xx, yy;
          if (f < 0) { xx = gx - f * ax; yy = gy - f * ay; }
          else { xx = gx + f * bx; yy = gy + f * by; }
          ex[s + q] = (float) xx; ny[s + q] = (float) yy;
        }
      }
      s = e + 1;
    }
    // Suaviza la traza resultante.
    Pings.smoothTrack(ex, ny, 1.0);
    return new float[][] { ex, ny };
  }
}
