/*
 * Builds triangle meshes for three fish shapes: a common carp, a mirror carp and a bleak. Each
 * body is swept from elliptical cross-sections whose top and bottom heights come from tabulated
 * profiles through a Hermite spline, so all parameters below are profile coordinates. Fins,
 * barbels and eyes are then appended to the same MeshBuilder. finish turns the builder's lists
 * into an Objects3D.Batch, computes normals and evens them out only over the skin vertices added
 * before the fins. Only build is reachable from outside; it picks carp or bleak from an integer
 * kind.
 */
package es.sylalin.visor3d;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Geometría procedural de la carpa (común y de espejo) y del alburno. Los perfiles
 * de dorso y vientre se interpolan con splines Hermite; cada sección del cuerpo es
 * una elipse alrededor del eje longitudinal y las aletas se construyen con radios,
 * abanicos y tiras a doble cara.
 */
final class FishGeo {

  /**
   * Profile station just past x = 1.0 that closes the carp tables; carp rings start here at the
   * tail end and the tail cap is placed here.
   */
  private static final double S_END = 1.03;
  /**
   * Uniform scale applied by mapX, mapY and to carp z values, so profile units and model units
   * differ by this factor on every axis.
   */
  private static final double SLM = 0.7843137254901962;
  /**
   * Vertical shift added before scaling in mapY; it moves the whole carp down in the model.
   */
  private static final double YOFF = -0.02;

  // {x, ysup, yinf}
  private static final double[][] COMMON = {
    {+0.000, +0.002, -0.006}, {+0.004, +0.010, -0.014}, {+0.010, +0.022, -0.025},
    {+0.020, +0.033, -0.036}, {+0.035, +0.044, -0.046}, {+0.050, +0.056, -0.051},
    {+0.075, +0.074, -0.057}, {+0.100, +0.090, -0.063}, {+0.130, +0.106, -0.070},
    {+0.160, +0.121, -0.079}, {+0.200, +0.144, -0.095}, {+0.250, +0.170, -0.114},
    {+0.300, +0.186, -0.130}, {+0.350, +0.193, -0.142}, {+0.400, +0.199, -0.151},
    {+0.450, +0.202, -0.158}, {+0.500, +0.202, -0.164}, {+0.550, +0.199, -0.169},
    {+0.600, +0.190, -0.172}, {+0.650, +0.174, -0.168}, {+0.700, +0.159, -0.160},
    {+0.750, +0.147, -0.153}, {+0.800, +0.136, -0.145}, {+0.850, +0.119, -0.133},
    {+0.900, +0.097, -0.116}, {+0.950, +0.077, -0.094}, {+1.000, +0.066, -0.074},
    {S_END, +0.064, -0.070}};

  /**
   * Same layout as COMMON with x increasing toward the tail; ringYZ also widens sections of this
   * table by 1.17, so it is told apart by reference identity.
   */
  private static final double[][] MIRROR = {
    {+0.000, +0.002, -0.008}, {+0.004, +0.010, -0.017}, {+0.010, +0.022, -0.029},
    {+0.020, +0.034, -0.040}, {+0.035, +0.046, -0.051}, {+0.050, +0.058, -0.058},
    {+0.075, +0.077, -0.066}, {+0.100, +0.094, -0.074}, {+0.130, +0.112, -0.084},
    {+0.160, +0.128, -0.096}, {+0.200, +0.151, -0.114}, {+0.250, +0.175, -0.138},
    {+0.300, +0.190, -0.165}, {+0.350, +0.197, -0.190}, {+0.400, +0.200, -0.207},
    {+0.450, +0.200, -0.215}, {+0.500, +0.197, -0.212}, {+0.550, +0.190, -0.205},
    {+0.600, +0.178, -0.200}, {+0.650, +0.165, -0.185}, {+0.700, +0.152, -0.167},
    {+0.750, +0.139, -0.149}, {+0.800, +0.126, -0.131}, {+0.850, +0.113, -0.115},
    {+0.900, +0.100, -0.100}, {+0.950, +0.087, -0.087}, {+1.000, +0.076, -0.077},
    {S_END, +0.074, -0.074}};

  // {x, fracción de media-altura usada para la media-anchura}
  private static final double[][] WR = {
    {0.000, 0.50}, {0.030, 0.50}, {0.100, 0.50}, {0.200, 0.47}, {0.300, 0.44},
    {0.450, 0.41}, {0.600, 0.39}, {0.800, 0.35}, {1.000, 0.30}, {S_END, 0.29}};

  // {x, ysup, yinf, rseccion} del alburno; x decrece del hocico a la cola
  private static final double[][] BLEAK = {
    {+0.50, +0.012, -0.004, 0.005}, {+0.48, +0.030, -0.025, 0.018},
    {+0.44, +0.050, -0.045, 0.030}, {+0.38, +0.068, -0.063, 0.038},
    {+0.30, +0.082, -0.080, 0.043}, {+0.20, +0.092, -0.094, 0.045},
    {+0.10, +0.095, -0.102, 0.045}, {+0.00, +0.090, -0.100, 0.042},
    {-0.10, +0.078, -0.086, 0.036}, {-0.20, +0.058, -0.062, 0.028},
    {-0.27, +0.040, -0.042, 0.020}, {-0.32, +0.028, -0.028, 0.014},
    {-0.345, +0.025, -0.025, 0.012}};

  /**
   * No instances; every member is static.
   */
  private FishGeo() {
  }

  // ---- Interpolación Hermite sobre perfiles de x decreciente ----

  private static double prof(final double[][] pts, final int idx, final double x) {
    // The table must be sorted by strictly decreasing x, because the search and clamps rely on it;
    // a repeated x would give w = 0 and divide by zero.
    final int n = pts.length;
    // Outside the table the end value is held constant rather than extrapolated.
    if (x >= pts[0][0]) {
      return pts[0][idx];
    }
    if (x <= pts[n - 1][0]) {
      return pts[n - 1][idx];
    }
    int j = 0;
    // Linear scan stops at the segment with pts[j][0] >= x > pts[j+1][0]; for BLEAK and x = 0.05
    // that is j = 6 (0.10 to 0.00).
    while (j + 1 < n && pts[j + 1][0] > x) {
      j++;
    }
    final double x0 = pts[j][0];
    final double x1 = pts[j + 1][0];
    final double y0 = pts[j][idx];
    final double y1 = pts[j + 1][idx];
    // w is negative for this table order, yet t = (x - x0) / w still runs 0 to 1; for x = 0.05 in
    // BLEAK, w = -0.10 and t = 0.5.
    final double w = x1 - x0;
    final double t = (x - x0) / w;
    // Tangents are finite differences across the neighbouring stations, falling back to the
    // segment slope at either end, so adjacent segments share slopes and the curve stays C1.
    final double m0 = j > 0 ? (y1 - pts[j - 1][idx]) / (x1 - pts[j - 1][0]) : (y1 - y0) / w;
    final double m1 = j + 2 < n ? (pts[j + 2][idx] - y0) / (pts[j + 2][0] - x0) : (y1 - y0) / w;
    final double u2 = t * t;
    final double u3 = u2 * t;
    final double h00 = 2 * u3 - 3 * u2 + 1;
    final double h10 = u3 - 2 * u2 + t;
    final double h01 = -2 * u3 + 3 * u2;
    final double h11 = u3 - u2;
    // Cubic Hermite blend: tangents are multiplied by w because the basis is written in t, not x,
    // so at t = 0 and t = 1 it returns exactly y0 and y1.
    return h00 * y0 + h10 * (w * m0) + h01 * y1 + h11 * (w * m1);
  }

  /** Spline Hermite sobre perfiles de x creciente. */
  private static double sp(final double[][] pts, final int idx, final double x) {
    // Mirror of prof for tables sorted by increasing x, used for COMMON, MIRROR and WR.
    final int n = pts.length;
    if (x <= pts[0][0]) {
      return pts[0][idx];
    }
    if (x >= pts[n - 1][0]) {
      return pts[n - 1][idx];
    }
    int j = 0;
    // Worked case, COMMON column 1 at x = 0.475: j = 15, t = 0.5, y0 = y1 = 0.202, m0 = 0.03, m1 =
    // -0.03, w = 0.05, giving 0.202 + 0.125·0.05·0.03·2 ≈ 0.202375.
    while (j + 1 < n && pts[j + 1][0] < x) {
      j++;
    }
    final double x0 = pts[j][0];
    final double x1 = pts[j + 1][0];
    final double y0 = pts[j][idx];
    final double y1 = pts[j + 1][idx];
    final double w = x1 - x0;
    final double t = (x - x0) / w;
    final double m0 = j > 0 ? (y1 - pts[j - 1][idx]) / (x1 - pts[j - 1][0]) : (y1 - y0) / w;
    final double m1 = j + 2 < n ? (pts[j + 2][idx] - y0) / (pts[j + 2][0] - x0) : (y1 - y0) / w;
    final double u2 = t * t;
    final double u3 = u2 * t;
    final double h00 = 2 * u3 - 3 * u2 + 1;
    final double h10 = u3 - 2 * u2 + t;
    final double h01 = -2 * u3 + 3 * u2;
    final double h11 = u3 - u2;
    return h00 * y0 + h10 * (w * m0) + h01 * y1 + h11 * (w * m1);
  }

  /**
   * Component-wise linear blend of two 3-vectors (colours or points); t outside 0..1 extrapolates.
   */
  private static double[] mix(final double[] a, final double[] b, final double t) {
    return new double[]{a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]), a[2] + t * (b[2] - a[2])};
  }

  /**
   * Same result as mix, used where the operands are points.
   */
  private static double[] lerp(final double[] a, final double[] b, final double t) {
    return mix(a, b, t);
  }

  private static double[] mul(final double[] c, final double s) {
    return new double[]{c[0] * s, c[1] * s, c[2] * s};
  }

  /**
   * Returns a + s·b, used to push points along a direction.
   */
  private static double[] add(final double[] a, final double[] b, final double s) {
    return new double[]{a[0] + s * b[0], a[1] + s * b[1], a[2] + s * b[2]};
  }

  // ---- Fábrica de mesh ----

  private static final class MeshBuilder {

    /**
     * positions, colors and uvs grow in step, three, three and two floats per vertex, so a vertex
     * index addresses all three lists; indices holds three entries per triangle.
     */
    final ArrayList<Float> positions = new ArrayList<>();

    final ArrayList<Float> colors = new ArrayList<>();

    final ArrayList<Float> uvs = new ArrayList<>();

    final ArrayList<Integer> indices = new ArrayList<>();

    int vertex(final double x, final double y, final double z, final double[] color,
      final double u, final double v) {
      positions.add((float) x);
      positions.add((float) y);
      positions.add((float) z);
      colors.add((float) color[0]);
      colors.add((float) color[1]);
      colors.add((float) color[2]);
      uvs.add((float) u);
      uvs.add((float) v);
      // Index of the vertex just added, counting from zero.
      return positions.size() / 3 - 1;
    }

    int vertex(final double[] p, final double[] color) {
      // Points added this way carry uv (-1, -1), as do all fin, eye and barbel vertices; only body
      // rings and caps get real coordinates.
      return vertex(p[0], p[1], p[2], color, -1, -1);
    }

    void triangle(final int a, final int b, final int c) {
      indices.add(a);
      indices.add(b);
      indices.add(c);
    }

    /** Aleta plana en abanico: un vértice central unido a cada punto del contorno,
     * a ambas caras con un pequeño desfase en z. El color va de {@code hueso} a
     * {@code tip} según la distancia al centro. Un punto del contorno sin z propio
     * usa {@code zcenter}. */
    void fin(final double[] cen, final double[][] outline, final double[] hueso,
      final double[] tip, final double zcenter) {
      // Each pass writes its own copy of every vertex, offset ±0.0006 in z and wound in reverse,
      // so the two faces get opposite normals instead of sharing and cancelling them.
      for (int c = 0; c < 2; c++) {
        final double dz = c == 0 ? 0.0006 : -0.0006;
        final int co = vertex(cen[0], cen[1], zcenter + dz, hueso, -1, -1);
        final int[] ro = new int[outline.length];
        for (int i = 0; i < outline.length; i++) {
          final double dxc = outline[i][0] - cen[0];
          final double dyc = outline[i][1] - cen[1];
          // Colour weight is the distance to the centre over 0.12, capped at 1; a point 0.06 away
          // gets the colour halfway between hueso and tip.
          final double rn = Math.min(1.0, Math.sqrt(dxc * dxc + dyc * dyc) / 0.12);
          final double[] o = outline[i];
          final double ox = o[0];
          final double oy = o[1];
          final double oz = (o.length > 2 ? o[2] : zcenter) + dz;
          ro[i] = vertex(ox, oy, oz, mix(hueso, tip, rn), -1, -1);
        }
        // Fans only between consecutive outline points; no triangle joins the last point back to
        // the first.
        for (int i = 0; i + 1 < outline.length; i++) {
          if (c == 0) {
            triangle(co, ro[i], ro[i + 1]);
          } else {
            triangle(co, ro[i + 1], ro[i]);
          }
        }
      }
    }

    /** Tira de aleta entre un borde de anclaje y un borde libre, a ambas caras. */
    void strip(final double[][] hebras, final double[][] survivors, final double[] cedge,
      final double[] cfree) {
      // Vertices lie at z = ±0.0006, so the strip sits in the mid-plane; both arrays are read with
      // the hebras index, pairing anchor i with free point i.
      for (int c = 0; c < 2; c++) {
        final double dz = c == 0 ? 0.0006 : -0.0006;
        final int[] ho = new int[hebras.length];
        final int[] fo = new int[survivors.length];
        for (int i = 0; i < hebras.length; i++) {
          ho[i] = vertex(hebras[i][0], hebras[i][1], dz, cedge, -1, -1);
          fo[i] = vertex(survivors[i][0], survivors[i][1], dz, cfree, -1, -1);
        }
        for (int i = 0; i + 1 < hebras.length; i++) {
          if (c == 0) {
            // Each pair of stations forms a quad split into two triangles; the second pass
            // reverses winding for the back face.
            triangle(ho[i], fo[i], fo[i + 1]);
            triangle(ho[i], fo[i + 1], ho[i + 1]);
          } else {
            triangle(ho[i], fo[i + 1], fo[i]);
            triangle(ho[i], ho[i + 1], fo[i + 1]);
          }
        }
      }
    }

    /** Cuadrilátero a doble cara: a y b con {@code colCore}, c y d con {@code colTip}. */
    void quad(final double[] a, final double[] b, final double[] c,
      final double[] d, final double[] colCore, final double[] colTip) {
      final int a1 = vertex(a[0], a[1], a[2], colCore, -1, -1);
      final int b1 = vertex(b[0], b[1], b[2], colCore, -1, -1);
      final int c1 = vertex(c[0], c[1], c[2], colTip, -1, -1);
      final int d1 = vertex(d[0], d[1], d[2], colTip, -1, -1);
      triangle(a1, b1, c1);
      triangle(a1, c1, d1);
      // Second copy of the four corners with reversed winding gives the back face its own normals.
      final int a2 = vertex(a[0], a[1], a[2], colCore, -1, -1);
      final int b2 = vertex(b[0], b[1], b[2], colCore, -1, -1);
      final int c2 = vertex(c[0], c[1], c[2], colTip, -1, -1);
      final int d2 = vertex(d[0], d[1], d[2], colTip, -1, -1);
      triangle(a2, c2, b2);
      triangle(a2, d2, c2);
    }

    /** Aleta de radios: entre cada par de radios consecutivos se forma una membrana
     * con una escotadura en el borde libre ({@code bank}) y un ligero volumen a lo
     * largo de {@code zdir} ({@code pinch}). */
    void rays(final double[][] from, final double[][] to, final double bank,
      final double pinch, final double[] zdir, final double[] cfrom,
      final double[] cbank, final double[] cto) {
      // from and to are read with the same index, ray base i paired with ray tip i.
      final int n = from.length;
      final int[] fo = new int[n];
      final int[] to2 = new int[n];
      for (int i = 0; i < n; i++) {
        fo[i] = vertex(from[i], mul(cfrom, 0.8));
        final double[] rr = add(to[i], zdir, pinch);
        // Ray tips are pushed +pinch along zdir and colours are darkened (0.8 at base, 0.75 at
        // tip) so ray lines read darker than the membrane.
        to2[i] = vertex(rr, mul(cto, 0.75));
      }
      for (int i = 0; i + 1 < n; i++) {
        final double[] ca = lerp(from[i], from[i + 1], 0.5);
        final double[] cb = lerp(to[i], to[i + 1], 0.5);
        // Notch point: starts at the midpoint of the free edge and moves toward the base midpoint
        // by the bank fraction; with bank 0.04 it sits 4% of the way in.
        final double[] tip = lerp(cb, ca, bank);
        // Notch and mid points are pushed the other way along zdir (-pinch, -0.3·pinch,
        // -0.8·pinch), so each membrane sags between rays that stand out at +pinch.
        final double[] tipZ = add(tip, zdir, -pinch);
        final double[] midLeading = add(ca, zdir, -pinch * 0.3);
        final double[] bankPt = add(lerp(ca, tipZ, 0.55), zdir, -pinch * 0.8);
        final int m = vertex(midLeading, cfrom);
        final int t = vertex(tipZ, mix(cbank, cto, 0.5));
        final int b = vertex(bankPt, mix(cfrom, cbank, 0.6));
        // Six triangles tile the gap between rays i and i+1 through the three extra points,
        // keeping the notch on the free edge.
        triangle(fo[i], to2[i], t);
        triangle(fo[i], t, b);
        triangle(fo[i], b, m);
        triangle(m, b, fo[i + 1]);
        triangle(b, t, fo[i + 1]);
        triangle(fo[i + 1], t, to2[i + 1]);
      }
    }
  }

  // ---- Carpa ----

  /** Construye el pez: 2 alburno, 1 carpa de espejo, cualquier otro valor carpa común. */
  static Objects3D.Batch build(final int kind) {
    // Kind 2 gives the bleak, 1 the mirror carp and any other value, including negatives, the
    // common carp.
    switch (kind) {
      case 2:
        return bleak();
      case 1:
        return carp(true);
      default:
        return carp(false);
    }
  }

  private static void eyes(final MeshBuilder mb, final double cx, final double cy,
    final double sz, final double r, final double[] scl) {
    final double[] irisC = {0.02, 0.02, 0.02};
    // side runs +1 then -1, one eye per flank.
    for (int side = 1; side >= -1; side -= 2) {
      for (int k = 0; k < 2; k++) {
        // k = 0 is the white disc with radius r; k = 1 is the dark iris at 0.55·r, set 0.0006
        // further out so it draws over the disc.
        final double rr = k == 0 ? r : r * 0.55;
        final double zz = side * (sz + 0.0015 + k * 0.0006);
        final double[] col = k == 0 ? scl : irisC;
        final int cc = mb.vertex(cx, cy, zz, col, -1, -1);
        final int[] rim = new int[12];
        for (int i = 0; i < 12; i++) {
          final double a = i / 12.0 * Math.PI * 2;
          // Only the white disc's rim is pulled 0.0012 back toward the body, giving it a slight
          // dome; the iris stays flat.
          rim[i] = mb.vertex(cx + Math.cos(a) * rr, cy + Math.sin(a) * rr,
            zz - 0.0012 * side * (k == 0 ? 1 : 0), col, -1, -1);
        }
        for (int i = 0; i < 12; i++) {
          // Winding flips on the negative side so both eyes face away from the body.
          if (side > 0) {
            mb.triangle(cc, rim[i], rim[(i + 1) % 12]);
          } else {
            mb.triangle(cc, rim[(i + 1) % 12], rim[i]);
          }
        }
      }
    }
  }

  /**
   * seam is the number of skin vertices; normals must exist before smoothSeam averages them, so
   * the order of these two calls matters.
   */
  private static Objects3D.Batch finish(final MeshBuilder mb, final int seam) {
    final Objects3D.Batch b = new Objects3D.Batch();
    b.pos = toFloatArray(mb.positions);
    b.vcol = toFloatArray(mb.colors);
    b.uv = toFloatArray(mb.uvs);
    b.idx = new int[mb.indices.size()];
    for (int i = 0; i < b.idx.length; i++) {
      b.idx[i] = mb.indices.get(i);
    }
    b.nor = Objects3D.normals(b.pos, b.idx);
    smoothSeam(b, seam);
    final float[] warmGlow = {0.22745098f, 0.20392157f, 0.09411765f};
    // Emission is the glow colour after Objects3D.lin, scaled to 45%.
    final float[] glow = Objects3D.lin(warmGlow);
    b.emissR = glow[0] * 0.45f;
    b.emissG = glow[1] * 0.45f;
    b.emissB = glow[2] * 0.45f;
    // Drawn from both sides, which the single-layer fins and eyes need.
    b.doubleSide = true;
    return b;
  }

  /**
   * Returns {y, z, cos φ} for angle φ around a section at x: φ = 0 is the back, π the belly, π/2
   * one flank. Upper points use the top half-height, lower points the bottom one, so the section
   * is two half-ellipses joined at the centre line.
   */
  private static double[] ringYZ(final double[][] c, final double x, final double phi) {
    final double yT = sp(c, 1, x);
    final double yB = sp(c, 2, x);
    final double yC = (yT + yB) / 2.0;
    final double dT = yT - yC;
    final double dB = yC - yB;
    // Half-width is the half-height times the WR fraction at x.
    double w = (yT - yB) * 0.5 * sp(WR, 1, x);
    if (c == MIRROR) {
      w *= 1.17;
    }
    final double cs = Math.cos(phi);
    final double sn = Math.sin(phi);
    final double y = yC + (cs > 0 ? dT : dB) * cs;
    // Shapes the width by height: at cos φ = 0 the factor is 1/1.053 ≈ 0.95, so a flank point sits
    // at z ≈ 0.95·w; the upper terms narrow the back and the last term narrows the belly once cos
    // φ < -0.35.
    final double zr = (1 - cs * 0.35) / 1.053 * (1 - Math.max(0, cs) * 0.18 * Math.max(0, cs))
      * (1 - Math.pow(Math.max(0, -cs - 0.35) / 0.65, 1.5) * 0.30);
    return new double[]{y, sn * w * zr, cs};
  }

  /**
   * Takes the section's cos φ, not a body x, and returns the x of the gill line there: 0.280 at
   * mid-height, 0.248 at the back and 0.203 at the belly, so the line curves forward toward the
   * belly.
   */
  private static double gill(final double x) {
    return (1 - x * x) * 0.032 + 0.248
      - Math.max(0, -x) * 0.045 * Math.max(0, -x);
  }

  private static Objects3D.Batch carp(final boolean mirror) {
    final double[][] c = mirror ? MIRROR : COMMON;
    final double[] escM = mirror ? new double[]{0.055, 0.065, 0.045} : new double[]{0.110, 0.105, 0.060};
    final double[] espD = mirror ? new double[]{0.130, 0.140, 0.085} : new double[]{0.300, 0.270, 0.130};
    final double[] cresta = mirror ? new double[]{0.580, 0.400, 0.075} : new double[]{0.480, 0.400, 0.190};
    final double[] vientre = mirror ? new double[]{0.800, 0.680, 0.380} : new double[]{0.720, 0.660, 0.500};
    final double[] branq = mirror ? new double[]{0.100, 0.110, 0.075} : new double[]{0.160, 0.150, 0.090};
    final double[] scl = mirror ? new double[]{0.500, 0.360, 0.100} : new double[]{0.360, 0.310, 0.170};
    final double[] barbel = mirror ? new double[]{0.550, 0.320, 0.180} : new double[]{0.600, 0.360, 0.170};

    final MeshBuilder mb = new MeshBuilder();
    // 54 intervals along the body and 24 around each ring.
    final int N = 54;
    final int RNG = 24;
    // Secciones más densas hacia el hocico; cada sección es un anillo elíptico y los
    // anillos consecutivos se unen con quads.
    final double[] xs = new double[N + 1];
    for (int i = 0; i <= N; i++) {
      // i = 0 gives S_END at the tail; the exponent 1.30 makes steps shrink toward the snout, and
      // the floor of 0.0035 keeps the last ring from collapsing to a point.
      xs[i] = Math.max(0.0035, Math.pow(1 - (double) i / N, 1.30) * S_END);
    }
    // Each ring has RNG + 1 vertices: the last repeats the first position at φ = 2π so the
    // texture's v coordinate can reach 1; smoothSeam later makes their normals agree.
    final int[][] ringA = new int[N + 1][RNG + 1];
    for (int i = 0; i <= N; i++) {
      final double x = xs[i];
      final double px = mapX(x);
      final double mid = (sp(c, 1, x) + sp(c, 2, x)) / 2.0;
      for (int k = 0; k <= RNG; k++) {
        final double u = (double) k / RNG;
        final double phi = Math.PI * 2.0 * u;
        final double[] r = ringYZ(c, x, phi);
        final double zz = r[2];
        final double cs = Math.cos(phi);
        final double th0 = gill(zz);
        // gDist > 0 means the vertex lies ahead of the gill line (toward the snout).
        final double gDist = th0 - x;
        // Abultamiento del opérculo justo por delante de la línea branquial.
        final double ow = x < th0 ? smoothstep(0.12, 0, gDist) * 0.012 * (1 - Math.abs(zz) * 0.6) : 0.0;
        // The opercle bulge scales the ring about its centre by up to 1.2% at the flank and 0.48%
        // at back and belly, peaking at the gill line and fading out 0.12 ahead of it; z grows 1.4
        // times as much.
        final double py = mid + (r[0] - mid) * (1 + ow);
        final double pz = r[1] * (1 + ow * 1.4);
        double[] col;
        if (mirror) {
          if (cs > 0) {
            final double nearBack = smoothstep(0.45, 0.95, cs);
            final double[] top = mix(espD, escM, nearBack);
            col = mix(cresta, top, smoothstep(-0.02, 0.30, cs));
          } else {
            col = mix(cresta, vientre, smoothstep(-0.35, -0.85, cs));
          }
        } else if (cs > 0) {
          final double topBlend = smoothstep(0.40, 0.95, cs);
          col = mix(espD, escM, topBlend);
          col = mix(cresta, col, smoothstep(0.00, 0.45, cs));
        } else {
          col = mix(cresta, vientre, smoothstep(-0.30, -0.80, cs));
        }
        // Common carp only: behind x = 0.72 the lower flank is tinted toward a warmer colour, up
        // to 35%.
        if (!mirror && x > 0.72 && cs < 0.10) {
          final double fin2 = smoothstep(0.72, 0.90, x) * 0.35 * smoothstep(0.10, -0.50, cs);
          col = mix(col, new double[]{0.550, 0.400, 0.070}, fin2);
        }
        // Opérculo: color propio por delante de la línea branquial.
        final double[] scaleCol = cs > -0.2 ? mix(scl, branq, smoothstep(-0.20, 0.55, cs)) : mix(scl, vientre, smoothstep(-0.20, -0.85, cs));
        // Switches to the head colour over a 0.008-wide band centred on the gill line; it is 1 in
        // front and 0 behind.
        final double caudal = smoothstep(th0 + 0.004, th0 - 0.004, x);
        col = mix(col, scaleCol, caudal);

        double sh = 1;
        // Dark band just behind the gill line, up to 0.016 toward the tail, and a light band up to
        // 0.006 in front of it.
        if (gDist > -0.016 && gDist < 0.0) {
          sh *= 0.60;
        }
        if (gDist >= 0.0 && gDist < 0.006) {
          sh *= 1.12;
        }
        if (x < 0.024 && cs < 0.35) {
          final double at = smoothstep(0.024, 0.008, x) * 0.75;
          col = mix(col, barbel, at);
        }
        // Darkens the lower-front of the snout where the mouth sits, 0.45 at x = 0.030 or less,
        // rising to full brightness at 0.045.
        if (x < 0.045 && cs < -0.25 && cs > -0.62) {
          sh *= 0.45 + 0.55 * smoothstep(0.030, 0.045, x);
        }
        col = mul(col, sh);
        // Texture u follows model x (shifted by 0.5) and v the angle around the ring.
        ringA[i][k] = mb.vertex(px, mapY(py), pz * SLM, col, px + 0.5, u);
      }
    }
    for (int i = 0; i < N; i++) {
      for (int k = 0; k < RNG; k++) {
        final int a = ringA[i][k];
        final int bv = ringA[i + 1][k];
        final int cv = ringA[i + 1][k + 1];
        final int d = ringA[i][k + 1];
        // Two triangles per quad between ring i and ring i+1; ring 0 is the tail end.
        mb.triangle(a, cv, bv);
        mb.triangle(a, d, cv);
      }
    }
    // Tapas: hocico y extremo del pedúnculo.
    {
      final double xf = xs[N];
      // The snout tip sits 0.004 below the centre of the last ring and at profile x = 0, ahead of
      // the 0.0035 ring, closing the head.
      final double yf = (sp(c, 1, xf) + sp(c, 2, xf)) / 2.0 - 0.004;
      final int tip = mb.vertex(mapX(0.0), mapY(yf), 0.0, barbel, 1.0, 0.5);
      for (int k = 0; k < RNG; k++) {
        mb.triangle(ringA[N][k], ringA[N][k + 1], tip);
      }
    }
    {
      final double xb = S_END;
      final double yb = (sp(c, 1, xb) + sp(c, 2, xb)) / 2.0;
      // Tail cap vertex sits 0.002 behind the first ring; the fan is wound opposite to the snout
      // cap so both face outward.
      final int tail = mb.vertex(mapX(xb) - 0.002, mapY(yb), 0.0, escM, 0.0, 0.5);
      for (int k = 0; k < RNG; k++) {
        mb.triangle(ringA[0][k + 1], ringA[0][k], tail);
      }
    }

    // Every vertex index below this belongs to the skin; fins added later duplicate positions on
    // two faces and must stay out of the normal merge.
    final int skinEnd = mb.positions.size() / 3;

    // Colores de las aletas.
    final double[] cetZm = new double[3];
    if (mirror) {
      cetZm[0] = 0.130;
      cetZm[1] = 0.130;
      cetZm[2] = 0.110;
    } else {
      cetZm[0] = 0.100;
      cetZm[1] = 0.100;
      cetZm[2] = 0.100;
    }
    final double[] pecRay = new double[3];
    if (mirror) {
      pecRay[0] = 0.070;
      pecRay[1] = 0.075;
      pecRay[2] = 0.070;
    } else {
      pecRay[0] = 0.050;
      pecRay[1] = 0.050;
      pecRay[2] = 0.060;
    }
    final double[] pecBank = new double[3];
    if (mirror) {
      pecBank[0] = 0.600;
      pecBank[1] = 0.330;
      pecBank[2] = 0.060;
    } else {
      pecBank[0] = 0.450;
      pecBank[1] = 0.200;
      pecBank[2] = 0.090;
    }
    final double[] cDocel = new double[3];
    if (mirror) {
      cDocel[0] = 0.500;
      cDocel[1] = 0.170;
      cDocel[2] = 0.035;
    } else {
      cDocel[0] = 0.360;
      cDocel[1] = 0.100;
      cDocel[2] = 0.060;
    }
    final double[] cEvC = new double[3];
    if (mirror) {
      cEvC[0] = 0.500;
      cEvC[1] = 0.300;
      cEvC[2] = 0.060;
    } else {
      cEvC[0] = 0.120;
      cEvC[1] = 0.110;
      cEvC[2] = 0.100;
    }
    final double[] cEvDocel = new double[3];
    if (mirror) {
      cEvDocel[0] = 0.480;
      cEvDocel[1] = 0.130;
      cEvDocel[2] = 0.030;
    } else {
      cEvDocel[0] = 0.080;
      cEvDocel[1] = 0.060;
      cEvDocel[2] = 0.090;
    }
    // Default membrane bulge direction for fins lying in the mid-plane.
    final double[] zOut = {0, 0, 1};

    // ---- Aleta dorsal: radios sobre el perfil superior ----
    final double xLead = 0.465;
    // Dorsal: 21 rays spread from x 0.465 to 0.875 along the back.
    final int nRay = 21;
    final double[][] pFrom = new double[nRay][];
    final double[][] pTo = new double[nRay][];
    for (int i = 0; i < nRay; i++) {
      final double t = (double) i / (nRay - 1);
      final double x = 0.41 * t + xLead;
      // Ray length falls off exponentially then shrinks over the last 15%; the first three rays
      // get fixed longer lengths, forming the leading edge.
      double rr = Math.exp(-((t - 0.10) * 10)) * 0.032 + 0.030 - smoothstep(0.85, 1, t) * 0.012;
      if (i == 0) {
        rr = 0.080;
      } else if (i == 1) {
        rr = 0.086;
      } else if (i == 2) {
        rr = 0.068;
      }
      // Rays lean back by 54° to 70° from vertical: sin moves the tip toward the tail, cos moves
      // it up.
      final double ang = Math.toRadians(t * 16 + 54);
      // Bases start 0.006 inside the back profile, and tips add that back, so the fin root is
      // buried in the skin.
      final double py = sp(c, 1, x) - 0.006;
      pFrom[i] = point(x, py, 0);
      pTo[i] = point(x + Math.sin(ang) * rr, py + 0.006 + rr * Math.cos(ang), 0);
    }
    mb.rays(pFrom, pTo, 0.04, 0.0035, zOut, cetZm, pecRay, pecRay);

    // ---- Aleta anal: radios sobre el perfil inferior ----
    final double xVL = 0.845;
    final double[][] vFrom = new double[7][];
    final double[][] vTo = new double[7][];
    for (int i = 0; i < 7; i++) {
      final double t = (double) i / 6;
      final double x = 0.07 * t + xVL;
      // Anal: 7 rays over x 0.845 to 0.915, shrinking from 0.140 to 0.040, with the base 0.006
      // inside the belly.
      final double rr = 0.140 - Math.pow(t, 0.80) * 0.100;
      final double ang = Math.toRadians(t * 12 + 64);
      final double py = sp(c, 2, x) + 0.006;
      vFrom[i] = point(x, py, 0);
      vTo[i] = point(x + Math.sin(ang) * rr, py - 0.006 - rr * Math.cos(ang), 0);
    }
    mb.rays(vFrom, vTo, 0.10, 0.0030, zOut, pecBank, cDocel, cDocel);

    // ---- Cola (aleta caudal) ----
    final double[][] tfan = {
      {1.200, +0.158}, {1.236, +0.166}, {1.258, +0.152}, {1.251, +0.122}, {1.228, +0.084},
      {1.204, +0.047}, {1.193, +0.016}, {1.188, -0.008}, {1.193, -0.036}, {1.204, -0.068},
      {1.226, -0.106}, {1.246, -0.146}, {1.250, -0.174}, {1.228, -0.186}, {1.192, -0.176}};
    final int nT = tfan.length;
    final double[][] tlf = new double[nT][];
    final double[][] ttp = new double[nT][];
    // Tail base runs from just inside the top profile at x = 1.0 (u = 0) to just inside the bottom
    // (u = 1).
    final double yC = sp(c, 1, 1.0) - 0.008;
    final double yCmax = sp(c, 2, 1.0) + 0.008;
    for (int i = 0; i < nT; i++) {
      final double u = (double) i / (nT - 1);
      final double yU = yC + (yCmax - yC) * u;
      // The base bows tailward: x = 0.975 at both ends and 1.005 at u = 0.5.
      final double fx = Math.sin(Math.PI * u) * 0.030 + 0.975;
      tlf[i] = point(fx, yU, 0);
      ttp[i] = point(tfan[i][0], tfan[i][1], 0);
    }
    mb.rays(tlf, ttp, 0.060, 0.0040, zOut, cEvC, cEvDocel, cEvDocel);

    // ---- Aletas pares y barbillas, una de cada por lado ----
    for (int side = -1; side <= 1; side += 2) {
      // Aleta pectoral.
      final double xPev = 0.262;
      // Pectoral root sits 0.050 above the belly profile at x 0.262; surfZ finds the skin's
      // half-width at that height, and 0.96 sets the root just inside it.
      final double bancryDorsal = sp(c, 2, xPev) + 0.050;
      final double zSigma = surfZ(c, xPev, bancryDorsal) * 0.96;
      final int nArm2 = 10;
      final double[][] pvF = new double[nArm2][];
      final double[][] pvT = new double[nArm2][];
      for (int i = 0; i < nArm2; i++) {
        final double t = (double) i / (nArm2 - 1);
        final double rr = 0.175 - t * 0.075;
        // Rays sweep from 14° to 40° below horizontal, pointing toward the tail, from 0.175 long
        // down to 0.100.
        final double ang = Math.toRadians(-14 - 26 * t);
        final double xx = xPev + t * 0.008;
        final double yy = bancryDorsal - 0.026 * t;
        pvF[i] = point(xx, yy, side * zSigma);
        // Tips move outward from the body by a share of the ray length, so the fin flares away
        // from the flank.
        pvT[i] = point(xx + Math.cos(ang) * rr, yy + Math.sin(ang) * rr, side * (zSigma + rr * SLM * 0.13));
      }
      // The bulge direction tilts mostly sideways with a little up, its z sign following the side.
      mb.rays(pvF, pvT, 0.090, 0.0030, new double[]{0, 0.12, 0.99 * side}, pecBank, mix(pecBank, cetZm, 0.40), cDocel);

      // Aleta ventral.
      final int nPar = 8;
      final double[][] sF = new double[nPar][];
      final double[][] sT = new double[nPar][];
      for (int i = 0; i < nPar; i++) {
        final double t = (double) i / (nPar - 1);
        // Ventral: 8 rays from x 0.465 to 0.500, rooted 0.012 above the belly and 0.012 to 0.016
        // off the mid-plane.
        final double xx = 0.035 * t + 0.465;
        final double rr = 0.135 - t * 0.060;
        final double ang = Math.toRadians(-24 - 12 * t);
        final double yy = sp(c, 2, xx) + 0.012;
        final double zz = side * (t * 0.004 + 0.012);
        sF[i] = point(xx, yy, zz);
        sT[i] = point(xx + Math.cos(ang) * rr, yy + Math.sin(ang) * rr, zz + rr * side * SLM * 0.10);
      }
      mb.rays(sF, sT, 0.090, 0.0025, new double[]{0, 0.20, 0.98 * side}, pecBank, cDocel, cDocel);

      // Barbillas.
      barbel(mb, point(0.012, -0.012, side * 0.012 * SLM), point(0.030, -0.052, 0.024 * side * SLM), 0.0022, barbel);
      barbel(mb, point(0.038, -0.030, 0.030 * side * SLM), point(0.072, -0.085, side * 0.042 * SLM), 0.0026, barbel);
    }

    final double ex = mapX(0.088);
    final double ey = mapY(0.040);
    // Eye centre z comes from surfZ at the same profile point, so the discs sit on the skin
    // surface.
    eyes(mb, ex, ey, surfZ(c, 0.088, 0.040), 0.012549019607843138, mirror ? new double[]{0.700, 0.620, 0.400} : new double[]{0.720, 0.520, 0.160});

    // Only the vertices before skinEnd get seam smoothing.
    final Objects3D.Batch b = finish(mb, skinEnd);
    b.metal = 0.08f;
    b.rough = 0.45f;
    b.scales = mirror ? 2.0f : 1.0f;
    return b;
  }

  /** Semianchura (z) de la superficie a la altura {@code y}, buscando el ángulo por bisección. */
  private static double surfZ(final double[][] c, final double x, final double y) {
    // Bisection over φ in [0, π]: y from ringYZ falls steadily from back to belly, so if the
    // midpoint is still above y the answer lies further round. 40 halvings leave an interval of
    // π/2⁴⁰.
    double lo = 0;
    double hi = Math.PI;
    for (int i = 0; i < 40; i++) {
      final double m = (lo + hi) / 2;
      final double[] r = ringYZ(c, x, m);
      if (r[0] > y) {
        lo = m;
      } else {
        hi = m;
      }
    }
    // A y outside the section's range drives φ to 0 or π, where sin φ and so the returned width
    // are near 0; the result is scaled by SLM like carp vertex z.
    return Math.abs(ringYZ(c, x, (lo + hi) / 2)[1]) * SLM;
  }

  /** Barbilla: dos triángulos cruzados desde la base hasta la punta. */
  private static void barbel(final MeshBuilder mb, final double[] ap, final double[] tip,
    final double r, final double[] scl) {
    // One triangle spans 2r across x at the root, the other 2r across y, so the barbel shows width
    // from more than one view.
    final int s1 = mb.vertex(ap[0] + r, ap[1], ap[2], scl, -1, -1);
    final int s2 = mb.vertex(ap[0] - r, ap[1], ap[2], scl, -1, -1);
    // Tip is darkened to 80% of the root colour.
    final int sm = mb.vertex(tip[0], tip[1], tip[2], mul(scl, 0.80), -1, -1);
    mb.triangle(s1, s2, sm);
    final int v1 = mb.vertex(ap[0], ap[1] + r, ap[2], scl, -1, -1);
    final int v2 = mb.vertex(ap[0], ap[1] - r, ap[2], scl, -1, -1);
    final int sm2 = mb.vertex(tip[0], tip[1], tip[2], mul(scl, 0.80), -1, -1);
    mb.triangle(v1, v2, sm2);
  }

  private static void smoothSeam(final Objects3D.Batch b, final int seamCount) {
    // Normals of skin vertices are summed per rounded position, then each vertex takes the
    // normalised sum, so ring vertices at φ = 0 and φ = 2π and any other coincident skin vertices
    // shade as one.
    final HashMap<String, float[]> acc = new HashMap<>();
    for (int v = 0; v < seamCount; v++) {
      final String kk = key(b.pos, v);
      float[] cc = acc.get(kk);
      if (cc == null) {
        cc = new float[3];
        acc.put(kk, cc);
      }
      cc[0] += b.nor[v * 3];
      cc[1] += b.nor[v * 3 + 1];
      cc[2] += b.nor[v * 3 + 2];
    }
    for (int v = 0; v < seamCount; v++) {
      final float[] cc = acc.get(key(b.pos, v));
      final float len = (float) Math.sqrt(cc[0] * cc[0] + cc[1] * cc[1] + cc[2] * cc[2]);
      // A zero-length sum leaves the vertex's own normal unchanged.
      if (len > 0) {
        b.nor[v * 3] = cc[0] / len;
        b.nor[v * 3 + 1] = cc[1] / len;
        b.nor[v * 3 + 2] = cc[2] / len;
      }
    }
  }

  /**
   * Coordinates are rounded to 1e-5 so that positions equal after float conversion share a key.
   */
  private static String key(final float[] pos, final int v) {
    return Math.round(pos[v * 3] * 1e5) + "," + Math.round(pos[v * 3 + 1] * 1e5)
      + "," + Math.round(pos[v * 3 + 2] * 1e5);
  }

  private static float[] toFloatArray(final ArrayList<Float> a) {
    final float[] r = new float[a.size()];
    for (int i = 0; i < r.length; i++) {
      r[i] = a.get(i);
    }
    return r;
  }

  // ---- Alburno ----

  private static Objects3D.Batch bleak() {
    // Bleak coordinates are used directly, with no mapX/mapY, so x = 0.50 is the snout and -0.345
    // the tail.
    final double[][] c = BLEAK;
    final double[] dorso = {0.100, 0.140, 0.130};
    final double[] lado = {0.620, 0.660, 0.680};
    final double[] vientr = {0.880, 0.900, 0.920};
    final double[] aletaL = {0.550, 0.580, 0.580};
    final double[] aletaD = {0.300, 0.330, 0.340};

    final MeshBuilder mb = new MeshBuilder();
    final int N = 46;
    final int RNG = 22;
    // Secciones equiespaciadas en x desde la cola hasta el hocico.
    final ArrayList<Double> xs = new ArrayList<>();
    final double xA = c[c.length - 1][0];
    // Rings are spaced evenly, 46 steps of about 0.0183, from the tail station to 0.004 short of
    // the snout.
    final double xB = c[0][0] - 0.004;
    for (int i = 0; i <= N; i++) {
      xs.add(xA + (xB - xA) * i / N);
    }
    final int n = xs.size();
    final int[][] ringA = new int[n][];
    for (int s = 0; s < n; s++) {
      final double x = xs.get(s);
      final double yT = prof(c, 1, x);
      final double yB = prof(c, 2, x);
      final double rD = prof(c, 3, x);
      final double yC = (yT + yB) / 2;
      final double aT = yT - yC;
      final double aB = yC - yB;
      ringA[s] = new int[RNG + 1];
      for (int i = 0; i <= RNG; i++) {
        final double u = (double) i / RNG;
        final double phi = Math.PI * 2 * u;
        // Same split half-ellipse as ringYZ but with half-width taken from column 3 of the table.
        final double smY = yC + (Math.cos(phi) > 0 ? aT : aB) * Math.cos(phi);
        final double zr = Math.sin(phi) * rD;
        // Narrows the upper half, by up to 18% at the back.
        final double taper = 1 - Math.max(0, Math.cos(phi)) * 0.18 * Math.max(0, Math.cos(phi));
        final double py = smY;
        final double pz = zr * taper;
        double[] col;
        if (Math.cos(phi) > 0.10) {
          final double t = smoothstep(0.10, 0.85, Math.cos(phi));
          col = mix(lado, dorso, t);
        } else {
          final double t = smoothstep(0.10, -0.55, Math.cos(phi));
          col = mix(lado, vientr, t);
        }
        // Línea branquial curvada según la altura en la sección.
        final double tip = 0.33 - (py - yC) * 0.03 / Math.max(0.001, Math.cos(phi) > 0 ? aT : aB)
          * (py - yC) / Math.max(0.001, Math.cos(phi) > 0 ? aT : aB);
        double sh = 1;
        // Dark band within 0.009 of the gill line; a light band covers the 0.07 ahead of it toward
        // the snout, except low on the belly.
        if (Math.abs(x - tip) < 0.009) {
          sh *= 0.60;
        } else if (x > tip && x < tip + 0.07 && Math.cos(phi) > -0.3) {
          sh *= 1.05;
        }
        // The last 0.018 before the snout station is lightened 60% toward the belly colour.
        if (x > c[0][0] - 0.018) {
          col = mix(col, vientr, 0.60);
        }
        // Darkens a lateral band along the mid-flank between x -0.30 and 0.30.
        if (Math.abs(Math.cos(phi)) < 0.12 && x > -0.30 && x < 0.30) {
          sh *= 0.85;
        }
        col = new double[]{col[0] * sh, col[1] * sh, col[2] * sh};
        // u = 0.5 + x keeps texture u in step with body x.
        ringA[s][i] = mb.vertex(x, py, pz, col, 0.5 + x, u);
      }
    }
    for (int s = 0; s + 1 < n; s++) {
      for (int i = 0; i < RNG; i++) {
        final int a = ringA[s][i];
        final int bv = ringA[s + 1][i];
        final int cv = ringA[s + 1][i + 1];
        final int d = ringA[s][i + 1];
        mb.triangle(a, cv, bv);
        mb.triangle(a, d, cv);
      }
    }
    {
      final double x = xs.get(n - 1);
      final double py = (prof(c, 1, x) + prof(c, 2, x)) / 2 + 0.004;
      // Snout tip at the first table station, 0.004 above the centre of the last ring.
      final int tip = mb.vertex(c[0][0], py, 0, new double[]{0.300, 0.200, 0.140}, 1.0, 0.5);
      for (int i = 0; i < RNG; i++) {
        mb.triangle(ringA[n - 1][i], ringA[n - 1][i + 1], tip);
      }
    }
    {
      final double x = xA;
      final double py = (prof(c, 1, x) + prof(c, 2, x)) / 2;
      final int tail = mb.vertex(x - 0.002, py, 0, dorso, 0.0, 0.5);
      for (int i = 0; i < RNG; i++) {
        mb.triangle(ringA[0][i + 1], ringA[0][i], tail);
      }
    }

    // Vertices after this index are fins and eyes, left out of smoothSeam.
    final int skinEnd = mb.positions.size() / 3;

    // Aletas dorsal y anal como tiras.
    mb.strip(new double[][]{{-0.020, prof(c, 1, -0.020) - 0.003},
      {-0.070, prof(c, 1, -0.070) - 0.003}, {-0.110, prof(c, 1, -0.110) - 0.003}},
      new double[][]{{-0.050, prof(c, 1, -0.020) + 0.070},
        {-0.090, prof(c, 1, -0.070) + 0.045}, {-0.125, prof(c, 1, -0.110) + 0.012}}, aletaL, aletaD);
    // Anal: four anchors 0.003 inside the belly, with free points below them that shorten toward
    // the tail.
    mb.strip(new double[][]{{-0.100, prof(c, 2, -0.100) + 0.003},
      {-0.160, prof(c, 2, -0.160) + 0.003}, {-0.220, prof(c, 2, -0.220) + 0.003},
      {-0.260, prof(c, 2, -0.260) + 0.003}},
      new double[][]{{-0.130, prof(c, 2, -0.100) - 0.055},
        {-0.180, prof(c, 2, -0.160) - 0.035}, {-0.230, prof(c, 2, -0.220) - 0.025},
        {-0.270, prof(c, 2, -0.260) - 0.006}}, aletaL, aletaD);
    // Cola en abanico.
    {
      final double[][] tt = {
        {-0.335, +0.026}, {-0.400, +0.065}, {-0.470, +0.110}, {-0.505, +0.125}, {-0.490, +0.090},
        {-0.440, +0.030}, {-0.415, +0.000}, {-0.440, -0.030}, {-0.490, -0.090}, {-0.505, -0.125},
        {-0.470, -0.110}, {-0.400, -0.065}, {-0.335, -0.026}};
      // Tail fan centred at x -0.34 on the mid-plane; its 13 outline points run from top to
      // bottom.
      mb.fin(new double[]{-0.340, 0.0}, tt, aletaL, aletaD, 0);
    }
    // Aletas pectorales, una por lado.
    for (int side = -1; side <= 1; side += 2) {
      final double px = 0.300;
      final double py = prof(c, 2, px) + 0.020;
      // Pectoral root sits at 80% of the half-width, just inside the skin, on the side's flank.
      final double zz = prof(c, 3, px) * side * 0.80;
      // The four corners reach back and down and move outward at the trailing corners.
      mb.quad(new double[]{px, py, zz}, new double[]{px - 0.025, py - 0.004, zz},
        new double[]{px - 0.100, py - 0.030, zz + side * 0.030},
        new double[]{px - 0.070, py - 0.012, zz + side * 0.035}, aletaL, aletaD);
    }
    // Ojos.
    {
      final double x = 0.43;
      final double yT = prof(c, 1, x);
      final double yB = prof(c, 2, x);
      final double yC = (yB + yT) / 2;
      final double rd = yT - yC;
      // Eye height is 20% of the top half-height above the centre.
      final double py = yC + 0.20 * rd;
      final double e = (py - yC) / rd;
      // Reproduces the ring formula at cos φ = e, taper (1 - 0.18e²) times sin φ = √(1 - e²); with
      // e = 0.2 this is about 0.973 times the half-width, so the eye sits on the skin.
      final double zz = prof(c, 3, x) * (1 - 0.18 * e * e) * Math.sqrt(Math.max(0, 1 - e * e));
      eyes(mb, x, py, zz, 0.024, new double[]{0.800, 0.800, 0.740});
    }

    final Objects3D.Batch b = finish(mb, skinEnd);
    b.metal = 0.55f;
    b.rough = 0.32f;
    b.scales = 3.0f;
    return b;
  }

  private static double[] point(final double x, final double y, final double z) {
    // Maps profile x and y to model space; z passes through, so callers scale z themselves.
    return new double[]{mapX(x), mapY(y), z};
  }

  private static double smoothstep(final double a, final double b, final double x) {
    // Clamped smooth step from a to b; with a > b it rises as x falls, as many colour blends here
    // use.
    final double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
    return t * t * (3 - t * 2);
  }

  // --- Coordenadas del perfil a coordenadas del modelo ---

  private static double mapX(final double x) {
    // Flips and scales: profile x = 0 maps to 0.5 and S_END to about -0.31, so the carp snout
    // points toward +x.
    return 0.5 - x * SLM;
  }

  private static double mapY(final double y) {
    return (y + YOFF) * SLM;
  }
}
