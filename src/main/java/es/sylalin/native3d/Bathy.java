package es.sylalin.native3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that turn per-point depth soundings into a smoothed track, then into a height
 * grid.
 */
public final class Bathy {
  private Bathy() {}
  public static final int DEFAULT_N = 1536;
  public static final double DEFAULT_STEP = 0.5;

  private static final double MAX_GAP = 0.4;

  static List<double[]> pointsFor(double[] lats, double[] lons, int[] pi, double[] nr) {
    return pointsFor(lats, lons, pi, nr, Double.POSITIVE_INFINITY);
  }

  static List<double[]> pointsFor(double[] lats, double[] lons,
      int[] pi, double[] nr, double maxRunM) {
    return pointsFor(lats, lons, pi, nr, maxRunM, null);
  }

  /**
   * Profundidad media por punto GPS, sin valores sueltos que se apartan de sus vecinos,
   * con los tramos sin profundidad rellenados arrastrando el valor vecino (sin límite
   * si maxRunM es infinito; si no, solo los tramos de hasta maxRunM metros).
   * Devuelve null si quedan menos de 10 puntos.
   */
  static List<double[]> pointsFor(double[] lats, double[] lons,
      int[] pi, double[] nr, double maxRunM, boolean[] excl) {
    final int n = lats.length;
    // If the exclusion mask's length does not match the track, no point is excluded rather than
    // indexing out of range.
    if (excl != null && excl.length != n) excl = null; // longitud distinta: no excluir
    final double MIN = 0.5, MAXD = 500;
    final double[] g = new double[n];
    Arrays.fill(g, Double.NaN);
    final double[] sum = new double[n];
    final int[] cnt = new int[n];
    // pi[k] is the GPS point index for sounding nr[k]. Indices outside [0, n) are skipped, and
    // several soundings on one point are averaged.
    for (int k = 0; k < pi.length; k++) {
      final int p = pi[k];
      if (p < 0 || p >= n) continue;
      final double d = nr[k];
      // descarta NaN, puntos excluidos y profundidades fuera de [MIN, MAXD)
      if (Double.isNaN(d) || (excl != null && excl[p]) || d < MIN || d >= MAXD) continue;
      sum[p] += d;
      cnt[p]++;
    }
    for (int i = 0; i < n; i++) {
      if (cnt[i] > 0) g[i] = sum[i] / cnt[i];
    }

    // quita valores que se apartan de la mediana de hasta 8 vecinos casi uniformes
    final double[] raw = g.clone();
    final double[] win = new double[8];
    for (int i = 0; i < n; i++) {
      final double v = raw[i];
      if (Double.isNaN(v)) continue;
      int m = 0;
      for (int j = Math.max(0, i - 4); j <= Math.min(n - 1, i + 4); j++)
        if (j != i && !Double.isNaN(raw[j])) win[m++] = raw[j];
      if (m < 4) continue;
      Arrays.sort(win, 0, m);
      // For an even m this takes the upper middle value.
      final double med = win[m >> 1];
      // A neighbourhood that is not nearly uniform is left alone, so real slopes are not cut. With
      // med = 4, the spread may be at most 0.35·4 + 0.3 = 1.7 m, and v is dropped if it is more
      // than max(1.5, 2.4) = 2.4 m from med.
      if (win[m - 1] - win[0] > 0.35 * med + 0.3) continue;
      if (Math.abs(v - med) > Math.max(1.5, 0.6 * med)) g[i] = Double.NaN;
    }

    if (maxRunM == Double.POSITIVE_INFINITY) {
      double last = Double.NaN;
      for (int i = 0; i < n; i++) {
        // An excluded point breaks the carry: it is never filled and never used as a source. Each
        // segment between exclusions is filled on its own.
        if (excl != null && excl[i]) { last = Double.NaN; continue; }
        if (!Double.isNaN(g[i])) { last = g[i]; }
        else if (!Double.isNaN(last)) g[i] = last;
      }
      // After the forward pass, only the stretch before a segment's first value is still empty.
      // This pass fills it from that value.
      double next = Double.NaN;
      for (int i = n - 1; i >= 0; i--) {
        if (excl != null && excl[i]) { next = Double.NaN; continue; }
        if (!Double.isNaN(g[i])) { next = g[i]; }
        else if (!Double.isNaN(next)) g[i] = next;
      }
    } else {
      // limitar el arrastre: en cada tramo sin profundidad, longitud recorrida
      // entre las dos muestras que lo rodean; ≤ maxRunM se rellena con el valor
      // anterior, más largo se deja vacío (= fuera de la malla).
      final double[] cum = KlfLoader.trackCum(lats, lons);
      // primera muestra válida
      int firstV = -1;
      // If no point has a depth, nothing is filled or logged, and the empty result below returns
      // null.
      for (int i = 0; i < n && firstV < 0; i++) if (!Double.isNaN(g[i])) firstV = i;
      int skippedPts = 0, skippedRuns = 0;
      if (firstV >= 0) {
        // tramo antes de la primera muestra: se rellena hacia atrás si es ≤ maxRunM
        if (cum[firstV] - cum[0] <= maxRunM)
          for (int k = 0; k < firstV; k++) g[k] = g[firstV];
        // Invariant: at each gap start i, g[i-1] holds a depth. It is either an original value, a
        // filled one, or the valid point just after a gap left empty.
        int i = firstV + 1;
        while (i < n) {
          if (!Double.isNaN(g[i])) { i++; continue; }
          int e = i;
          while (e + 1 < n && Double.isNaN(g[e + 1])) e++; // tramo sin prof [i..e]
          // ancla siguiente = primera muestra válida tras el tramo (o el final)
          final double gapEnd = (e + 1 < n) ? cum[e + 1] : cum[e];
          final double gapStart = cum[i - 1]; // ancla anterior = g[i-1] válida
          if (gapEnd - gapStart <= maxRunM) {
            // The gap takes the previous anchor's value as a step, with no interpolation.
            for (int k = i; k <= e; k++) g[k] = g[i - 1];
          } else {
            skippedPts += (e - i + 1);
            skippedRuns++;
          }
          i = e + 1;
        }
        // tramo inicial sin rellenar: cuenta como descartado
        if (cum[firstV] - cum[0] > maxRunM) {
          skippedPts += firstV;
          skippedRuns++;
        }
      }
      if (skippedPts > 0)
        DepthPipeline.info("[bathy] " + skippedPts + " punto(s) GPS sin profundidad en "
            + skippedRuns + " tramo(s) > " + (int) maxRunM
            + " m: fuera de la malla");
    }

    // puntos con profundidad válida (≥ MIN)
    final List<double[]> out = new ArrayList<>();
    // Excluded points are removed after filling, because the limited-carry branch fills across
    // them.
    if (excl != null) {
      for (int i = 0; i < n; i++)
        if (excl[i]) g[i] = Double.NaN;
    }
    for (int i = 0; i < n; i++) {
      final double d = g[i];
      if (!Double.isNaN(d) && d >= MIN) out.add(new double[] { lats[i], lons[i], d });
    }
    if (out.size() < 10) return null;
    return smoothReplayPoints(out);
  }

  /**
   * Suaviza la profundidad en el orden del recorrido: [1a] mediana de 7 (corrige las
   * muestras que se apartan más de 1 m) y [1b] dos pasadas de media de 9; [2] inserta
   * hasta 6 muestras interpoladas en los tramos de 1–8 m entre puntos consecutivos.
   */
  static List<double[]> smoothReplayPoints(List<double[]> pts) {
    final int n = pts.size();
    // Fewer than 3 points are returned as a new list without smoothing.
    if (n < 3) return new ArrayList<>(pts);
    final double[] lat = new double[n], lon = new double[n], dep = new double[n];
    for (int i = 0; i < n; i++) {
      lat[i] = pts.get(i)[0]; lon[i] = pts.get(i)[1]; dep[i] = pts.get(i)[2];
    }

    // [1a] mediana 7: cada muestra se corrige solo si se aparta más de 1 m de la mediana local.
    double[] s = dep.clone();
    final double[] m7 = new double[7];
    for (int i = 0; i < n; i++) {
      int c = 0;
      // Near the ends the window is cut to the existing neighbours, so c ranges from 4 to 7.
      for (int j = Math.max(0, i - 3); j <= Math.min(n - 1, i + 3); j++) m7[c++] = dep[j];
      Arrays.sort(m7, 0, c);
      final double med = m7[c >> 1];
      // The comparison reads dep, not s, so one correction does not move the median used for the
      // next sample.
      if (Math.abs(dep[i] - med) > 1.0) s[i] = med;
    }
    // [1b] dos pasadas de media local 9 (en los extremos, con los vecinos que haya).
    for (int pass = 0; pass < 2; pass++) {
      final double[] o = s.clone();
      for (int i = 0; i < n; i++) {
        double sum = 0;
        int c = 0;
        for (int j = Math.max(0, i - 4); j <= Math.min(n - 1, i + 4); j++) { sum += s[j]; c++; }
        o[i] = sum / c;
      }
      s = o;
    }

    // [2] muestras interpoladas solo en tramos de 1–8 m.
    final double mLat = 111320, mLon = JsMath.cos(lat[0] * Math.PI / 180) * 111320;
    final double MIN_STEP = 1.0, MAX_BRIDGE = 8.0;
    final java.util.ArrayList<double[]> out = new java.util.ArrayList<>();
    // This is a one-element holder, so push can update the last added point.
    final double[][] prev = { null };
    for (int i = 0; i < n; i++) {
      if (i > 0) {
        final double d = JsMath.hypot((lat[i - 1] - lat[i]) * mLat,
            (lon[i - 1] - lon[i]) * mLon);
        if (d >= MIN_STEP && d <= MAX_BRIDGE) {
          // A 3.7 m step inserts 3 points at t = 0.25, 0.5 and 0.75. An 8 m step inserts the
          // maximum of 6.
          final int ins = (int) Math.min(6, Math.floor(d));
          for (int k = 1; k <= ins; k++) {
            final double t = k / (double) (ins + 1);
            push(out, prev,
                lat[i - 1] + (lat[i] - lat[i - 1]) * t,
                lon[i - 1] + (lon[i] - lon[i - 1]) * t,
                s[i - 1] + (s[i] - s[i - 1]) * t, mLat, mLon);
          }
        }
      }
      // The original point is pushed after its inserted predecessors, which keeps the output in
      // track order.
      push(out, prev, lat[i], lon[i], s[i], mLat, mLon);
    }
    return out;
  }

  /** Añade un punto salvo que casi coincida con el anterior (< 0,3 m y < 0,05 m de profundidad). */
  private static void push(List<double[]> out, double[][] prev,
      final double lat, final double lon, final double d,
      final double mLat, final double mLon) {
    if (prev[0] != null
        && JsMath.hypot((lat - prev[0][0]) * mLat, (lon - prev[0][1]) * mLon) < 0.3
        && Math.abs(d - prev[0][2]) < 0.05) return;
    prev[0] = new double[] { lat, lon, d };
    out.add(prev[0]);
  }

  public static final class Result {
    public HQ.Sky sky;
    public float[] height; // gridW×gridH, NaN = sin dato
    public int N;
    public int cellCount; // celdas con mark != 0
    // límites geográficos de la malla (bbox de los puntos con un margen del 5 %)
    public double south, west, north, east;
  }

  /**
   * Malla de alturas a partir de puntos (lat, lon, prof.): agrupa los puntos en bins,
   * triangula sus medias, rasteriza los triángulos sin aristas largas, pinta alrededor
   * de las pasadas que la triangulación no cubre y suaviza 8 veces con un núcleo 3×3.
   * Devuelve null si no hay datos suficientes.
   */
  public static Result build(List<double[]> pts, int N, double step) {
    // Points are {lat, lon, depth}. Fewer than 10 points gives null.
    final int n = pts == null ? 0 : pts.size();
    if (n < 10) return null;

    double minLat = Double.POSITIVE_INFINITY, maxLat = Double.NEGATIVE_INFINITY;
    double minLon = Double.POSITIVE_INFINITY, maxLon = Double.NEGATIVE_INFINITY;
    double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
    for (final double[] p : pts) {
      if (p[0] < minLat) minLat = p[0];
      if (p[0] > maxLat) maxLat = p[0];
      if (p[1] < minLon) minLon = p[1];
      if (p[1] > maxLon) maxLon = p[1];
      if (p[2] < minZ) minZ = p[2];
      if (p[2] > maxZ) maxZ = p[2];
    }
    // Zero extent in latitude or longitude gives null, which also avoids a zero cell size below.
    if (!(maxLat > minLat && maxLon > minLon)) return null;
    final double pad = 0.05;
    final double s0 = minLat - (maxLat - minLat) * pad;
    final double n0 = maxLat + (maxLat - minLat) * pad;
    final double w0 = minLon - (maxLon - minLon) * pad;
    final double e0 = maxLon + (maxLon - minLon) * pad;
    final double mLat = 111320;
    final double cosA = JsMath.cos(((s0 + n0) / 2) * Math.PI / 180);
    final double mLon = mLat * cosA;
    final double spanX = (e0 - w0) * mLon, spanY = (n0 - s0) * mLat, maxSpan = Math.max(spanX, spanY);
    // N must be above 1. With N = 1536 and a 3070 m long side, cell = 2 m and the long side gets N
    // cells.
    final double cell = maxSpan / (N - 1);
    final int gridW = (int) Math.max(2, JsMath.round(spanX / cell) + 1);
    final int gridH = (int) Math.max(2, JsMath.round(spanY / cell) + 1);
    // N = 1536 gives round(384), clamped to 120 bins per side.
    final int nb = (int) Math.max(60, Math.min(120, JsMath.round(N / 4.0)));
    // rejilla de nb×nb bins: cada bin promedia posición (en celdas) y profundidad
    final double bw = gridW / (double) nb, bh = gridH / (double) nb;
    // Insertion order keeps the triangulation input in first-seen order for the same input.
    final Map<Integer, double[]> bins = new LinkedHashMap<>();
    for (final double[] p : pts) {
      final double x = (p[1] - w0) * mLon / cell;
      final double y = (p[0] - s0) * mLat / cell;
      // Positions are in cell units. The clamp keeps points on the far edge, where x / bw reaches
      // nb, inside the last bin.
      int bx = (int) Math.min(nb - 1, Math.floor(x / bw));
      int by = (int) Math.min(nb - 1, Math.floor(y / bh));
      final int key = by * nb + bx;
      final double[] acc = bins.get(key);
      if (acc != null) {
        acc[0] += x;
        acc[1] += y;
        acc[2] += p[2];
        acc[3] += 1;
      } else {
        bins.put(key, new double[] { x, y, p[2], 1 });
      }
    }
    final int np = bins.size();
    // Triangulation needs at least 3 distinct bin centres.
    if (np < 3) return null;

    final double[] xs = new double[np], ys = new double[np], zs = new double[np];
    int bi = 0;
    for (final double[] acc : bins.values()) {
      xs[bi] = acc[0] / acc[3];
      ys[bi] = acc[1] / acc[3];
      zs[bi] = acc[2] / acc[3];
      bi++;
    }
    final double[] coords = new double[np * 2];
    for (int i = 0; i < np; i++) {
      coords[i * 2] = xs[i];
      coords[i * 2 + 1] = ys[i];
    }
    final int[] tri;
    try {
      tri = new Delaunator(coords).triangles;
    } catch (final RuntimeException ignore) {
      return null;
    }
    // longitud máxima de arista (en celdas) de un triángulo que se rasteriza
    final double longEdge = Math.max(3.0 / nb, Math.min(0.2, 0.4)) * N;
    final int plen = gridW * gridH;
    float[] height = new float[plen];
    Arrays.fill(height, Float.NaN);
    final byte[] mark = new byte[plen];
    for (int t = 0; t < tri.length; t += 3) {
      final int a = tri[t], b = tri[t + 1], c = tri[t + 2];
      final double ax = xs[a], ay = ys[a];
      final double bx = xs[b], by = ys[b];
      final double cx = xs[c], cy = ys[c];
      if (Math.max(Math.max(JsMath.hypot(ax - bx, ay - by), JsMath.hypot(bx - cx, by - cy)), JsMath.hypot(cx - ax, cy - ay)) > longEdge) continue;
      final double area = area2(ax, ay, bx, by, cx, cy);
      if (Math.abs(area) < 1e-9) continue; // colineal: nada que rellenar
      final int minX = (int) Math.max(0, Math.floor(Math.min(ax, Math.min(bx, cx))));
      final int maxX = (int) Math.min(gridW - 1, Math.ceil(Math.max(ax, Math.max(bx, cx))));
      final int minY = (int) Math.max(0, Math.floor(Math.min(ay, Math.min(by, cy))));
      final int maxY = (int) Math.min(gridH - 1, Math.ceil(Math.max(ay, Math.max(by, cy))));
      for (int j = minY; j <= maxY; j++) {
        for (int i = minX; i <= maxX; i++) {
          // coordenadas baricéntricas de la celda (i, j)
          final double wa = area2(bx, by, cx, cy, i, j) / area;
          final double wb = area2(cx, cy, ax, ay, i, j) / area;
          final double wc = 1 - wa - wb;
          // A small tolerance keeps cells that lie exactly on shared edges. Later triangles
          // overwrite any cell they share.
          if (wa < -1e-6 || wb < -1e-6 || wc < -1e-6) continue;
          final int idx = j * gridW + i;
          height[idx] = (float) (wa * zs[a] + wb * zs[b] + wc * zs[c]);
          mark[idx] = 1;
        }
      }
    }
    // Pintado bajo las pasadas que la triangulación apenas cubre: círculo de radio
    // max(1,5, min(4, 0,35·prof)) m; en cada celda gana el punto más cercano.
    {
      // This snapshot of triangulated cells keeps cells painted for one point from counting as
      // coverage for later points.
      final byte[] triMark = mark.clone();
      final float[] best = new float[plen];
      Arrays.fill(best, Float.POSITIVE_INFINITY);
      int pintadas = 0;
      for (final double[] p : pts) {
        final double x = (p[1] - w0) * mLon / cell;
        final double y = (p[0] - s0) * mLat / cell;
        final int cx0 = (int) Math.floor(x + 0.5), cy0 = (int) Math.floor(y + 0.5);
        if (cx0 < 0 || cy0 < 0 || cx0 >= gridW || cy0 >= gridH) continue;
        // The radius is in metres and converted to cells on the next line. A depth of 2 m gives
        // 1.5 m, and 10 m gives 3.5 m.
        final double rCelda = Math.max(1.5, Math.min(4, p[2] * 0.35));
        final double r = rCelda / cell;
        final double r2 = r * r;
        final int ri = (int) Math.ceil(r);
        // cobertura: fracción de una muestra 7×7 del círculo que ya está triangulada
        int tap = 0, tcl = 0;
        for (int ty = -3; ty <= 3; ty++) {
          for (int tx = -3; tx <= 3; tx++) {
            // This keeps 29 sample positions in a disk, so painting is skipped once 9 or more of
            // them are triangulated.
            if (tx * tx + ty * ty > 9.5) continue;
            final int cwx = (int) Math.floor(x + tx * r / 3 + 0.5);
            final int cwy = (int) Math.floor(y + ty * r / 3 + 0.5);
            tcl++;
            if (cwx >= 0 && cwy >= 0 && cwx < gridW && cwy < gridH
                && triMark[cwy * gridW + cwx] != 0) tap++;
          }
        }
        if (tap > tcl * 0.3) continue;
        for (int dy = -ri; dy <= ri; dy++) {
          for (int dx = -ri; dx <= ri; dx++) {
            final int ix = cx0 + dx, iy = cy0 + dy;
            if (ix < 0 || iy < 0 || ix >= gridW || iy >= gridH) continue;
            final double ddx = ix - x, ddy = iy - y;
            final double d2 = ddx * ddx + ddy * ddy;
            if (d2 > r2) continue; // fuera del círculo
            final int i = iy * gridW + ix;
            if (triMark[i] != 0) continue; // celda triangulada: no se pinta
            if (d2 >= best[i]) continue;  // ya la pintó un punto más cercano
            best[i] = (float) d2;
            height[i] = (float) p[2];
            if (mark[i] == 0) {
              mark[i] = 1;
              pintadas++;
            }
          }
        }
      }
      if (pintadas > 0)
        DepthPipeline.info("[bathy] pasadas sueltas: " + pintadas
                + " celdas pintadas a lo largo del recorrido");
    }

    int count = 0;
    for (int i = 0; i < plen; i++) if (mark[i] != 0) count++;
    // Fewer than 16 filled cells gives null.
    if (count < 16) return null;

    // 8 pasadas de suavizado 3×3 ponderado solo sobre las celdas marcadas
    float[] nh = new float[plen]; // búfer alterno del suavizado
    // pesos 1-2-1 / 2-4-2 / 1-2-1
    final int[] ker = { 1, 2, 1, 2, 4, 2, 1, 2, 1 };
    for (int it = 0; it < 8; it++) {
      for (int j = 0; j < gridH; j++) {
        for (int i = 0; i < gridW; i++) {
          final int idx = j * gridW + i;
          if (mark[idx] == 0) {
            nh[idx] = Float.NaN;
            continue;
          }
          double sum = 0;
          int k = 0, w = 0;
          for (int gj = -1; gj <= 1; gj++) {
            for (int gi = -1; gi <= 1; gi++, k++) {
              final int li = i + gi, lj = j + gj;
              if (li < 0 || lj < 0 || li >= gridW || lj >= gridH) continue;
              final int o = lj * gridW + li;
              if (mark[o] == 0) continue;
              // Only marked neighbours contribute, so NaN never enters the sum and edges are not
              // pulled toward empty cells.
              sum += ker[k] * (double) height[o];
              w += ker[k];
            }
          }
          nh[idx] = w != 0 ? (float) (sum / w) : height[idx];
        }
      }
      // The buffers are swapped, so after each pass height holds the newest values.
      final float[] sw = height; height = nh; nh = sw;
    }

    final var sk = new HQ.Sky();
    sk.gridW = gridW;
    sk.gridH = gridH;
    sk.cell = cell;
    sk.mark = mark;
    // The depth range comes from the input points, before any smoothing.
    sk.minD = minZ;
    sk.maxD = maxZ;
    sk.step = step;
    sk.originLat = s0;
    sk.originLon = w0;
    sk.mPerDegLat = mLat;
    sk.mPerDegLon = mLon;
    final var rslt = new Result();
    rslt.sky = sk;
    rslt.height = height;
    rslt.N = N;
    rslt.cellCount = count;
    rslt.south = s0;
    rslt.west = w0;
    rslt.north = n0;
    rslt.east = e0;
    return rslt;
  }

  // doble del área con signo del triángulo (a, b, c)
  private static double area2(final double ax, final double ay, final double bx,
                                 final double by, final double cx, final double cy) {
    return (bx - ax) * (cy - ay) - (cx - ax) * (by - ay);
  }
}
