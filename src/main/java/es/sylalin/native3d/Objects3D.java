/*
 * Builds the instanced geometry batches for an underwater scene from detected targets and a depth
 * grid. build() takes a SceneData and its colour ramp and returns Batch objects for weed strands,
 * segmented tree cylinders, deformed icosphere rocks, fish and fish shadows, flat shadow decals
 * and floating motes; boat() and beam() make stand-alone meshes. Weed, trees, rocks and fish are
 * placed through the grid: snap and onBottom keep them on marked cells, seat and depthAt give
 * their height as negative depth, and env and depthTint colour them by depth. The weed pass
 * appends to a shadow-point list that build turns into the decal batch afterwards, so it must run
 * first. The alga, bark and leaf textures are made on first use and kept in static fields under
 * the class lock.
 */
package es.sylalin.native3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

// Batches de instancias: vegetacion (cintas), arboles (cilindros segmentados),
// piedras (icosaesferas deformadas), peces, sombras, motas de agua,
// barco (mesh .nbt) y abanico (malla plana).
final class Objects3D {

    static final boolean ALG = true;
    /**
     * SHOAL reads this once at class initialisation, and weed and rocks read it on every call;
     * while it is true, weed mates get no connecting strands and big rocks get no extra cluster
     * stones.
     */
    static boolean NO_INVENT = true;

    private Objects3D() {}

    // sRGB -> lineal
    static float[] lin(float[] c) {
        float[] o = new float[3];
        for (int i = 0; i < 3; i++) {
            float x = c[i];
            // Standard sRGB transfer function. Values up to 0.04045 are divided by 12.92, and the
            // rest use ((x+0.055)/1.055)^2.4, written as a multiply-add. Example: 0.5 gives about
            // 0.214.
            o[i] = x <= 0.04045f ? x * 0.07739938f : (float) Math.pow(x * 0.9478673f + 0.0521327f, 2.4f);
        }
        return o;
    }

    /**
     * WATER is the linear-space colour that depthTint pulls deep instances toward.
     */
    private static final float[] WATER = lin(new float[]{0.11372549f, 0.2901961f, 0.36078432f});
    /**
     * NO_INVENT's initialiser runs first, so this is 1 here, and later writes to NO_INVENT do not
     * change it. fish() places this many fish per school.
     */
    private static final int SHOAL = NO_INVENT ? 1 : 9;

    /**
     * Nearest-cell lookup with no interpolation. x is local (world x minus d.cx) and z is local
     * with its sign flipped, so adding d.cx back and subtracting from d.cz gives grid space.
     * Example: with cell 0.5 and x + cx = 3.2, the column is round(6.4) = 6. Returns NaN outside
     * the grid or on an unmarked cell.
     */
    static float sampleDepth(SceneData d, float x, float z) {
        int cc = Math.round((x + d.cx) / d.cell), rr = Math.round((d.cz - z) / d.cell);
        if (cc >= 0 && rr >= 0 && cc < d.gw && rr < d.gh) {
            int i = rr * d.gw + cc;
            if (d.mark[i]) return d.height[i];
        }
        return Float.NaN;
    }

    // Color de la rampa (1024 entradas RGB) para una profundidad.
    static float[] env(SceneData d, byte[] ramp, float h) {
        // Maps depth linearly onto the 1024-entry ramp, clamps it to 0..1023, then multiplies by 3
        // for the RGB bytes, so the ramp must hold at least 3072 bytes. The divisor stays at 0.01
        // or more, so a flat scene does not divide by zero. Example: minD 0, maxD 10 and h 5 give
        // round(511.5) = 512, byte offset 1536.
        int i = Math.max(0, Math.min(1023, Math.round((h - d.minD) / Math.max(0.01f, d.maxD - d.minD) * 1023f))) * 3;
        // Masking with 0xff reads each byte as unsigned before it is scaled to 0..1 and converted
        // to linear.
        return lin(new float[]{(ramp[i] & 0xff) / 255f, (ramp[i + 1] & 0xff) / 255f, (ramp[i + 2] & 0xff) / 255f});
    }

    /**
     * Fills the list in a fixed order. Weed and trees come first because the weed pass appends to
     * shadowPts; rocks, fish and the shadow batch follow, and the motes batch is added last. lite
     * only lowers the mote count. The timestamps taken between stages feed the summary log line.
     */
    static ArrayList<Batch> build(SceneData d, byte[] ramp, boolean lite) {
        ArrayList<Batch> out = new ArrayList<>();
        // Without a target result nothing is placed, so an empty list is returned and no motes
        // batch is made.
        Targets.Result tg = d.tg; if (tg == null) return out;
        long tVeg = System.currentTimeMillis();
        ArrayList<float[]> shadowPts = new ArrayList<>();
        if (tg.struct != null) {
            weed(d, ramp, tg.struct.weed, out, shadowPts);
            trees(d, ramp, tg.struct.trees, out, shadowPts);
        }
        long tRock = System.currentTimeMillis();
        // Rocks still run when tg.struct is null; the small-rock list is then null, and rocks()
        // treats it as empty.
        rocks(d, ramp, tg.rocks, tg.struct != null ? tg.struct.rocky : null, out);
        long tFish = System.currentTimeMillis();
        if (tg.fish != null && !tg.fish.isEmpty()) fish(d, tg.fish, out);
        long tMisc = System.currentTimeMillis();
        if (!shadowPts.isEmpty()) {
            // shadowBatch drops points that are off the grid or on steep slopes, so the batch is
            // kept only if at least one decal survived.
            Batch sh = shadowBatch(d, shadowPts);
            if (sh.count > 0) out.add(sh);
        }
        out.add(motes(d, lite));
        StringBuilder sb = new StringBuilder("objetos plataforma:");
        for (Batch b : out) sb.append(' ').append(b.name).append('=').append(b.count);
        sb.append(" · vegetacion/arboles ").append(tRock - tVeg).append(" ms")
          .append(", piedras ").append(tFish - tRock).append(" ms")
          .append(", peces ").append(tMisc - tFish).append(" ms")
          .append(", resto ").append(System.currentTimeMillis() - tMisc).append(" ms");
        SceneBuilder.log(sb.toString());
        return out;
    }

    // Conversion HSL -> RGB.
    private static double[] hsl(double h, double s, double l) {
        // Wraps hue into [0,1) even for negative input (−0.1 becomes 0.9) and clamps saturation
        // and lightness before the standard HSL-to-RGB formula. Zero saturation returns grey
        // directly.
        h = ((h % 1.0) + 1.0) % 1.0; s = Math.max(0, Math.min(1, s)); l = Math.max(0, Math.min(1, l));
        if (s == 0) return new double[]{l, l, l};
        double q = l <= 0.5 ? l * (1 + s) : l + s - l * s;
        double p = 2 * l - q;
        return new double[]{hue(p, q, h + 1.0 / 3), hue(p, q, h), hue(p, q, h - 1.0 / 3)};
    }
    /**
     * Standard RGB-to-HSL conversion, the inverse of hsl: hue comes from whichever channel is
     * largest, and grey (max == min) gives hue and saturation 0. depthTint uses it to scale
     * saturation and lightness before converting back.
     */
    private static double[] getHSL(double[] rgb) {
        double r = rgb[0], g = rgb[1], b = rgb[2];
        double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        double h, s, l = (max + min) / 2;
        if (max == min) { h = 0; s = 0; }
        else {
            double d = max - min;
            s = l <= 0.5 ? d / (max + min) : d / (2 - max - min);
            if (max == r) h = (g - b) / d + (g < b ? 6 : 0);
            else if (max == g) h = (b - r) / d + 2;
            else h = (r - g) / d + 4;
            h /= 6;
        }
        return new double[]{h, s, l};
    }
    /**
     * Blends c in place toward a float colour by fraction t: 0 leaves c unchanged and 1 replaces
     * it.
     */
    private static void lerp(double[] c, float[] toward, double t) {
        for (int i = 0; i < 3; i++) c[i] += (toward[i] - c[i]) * t;
    }
    private static void depthTint(double[] c, double depth) {
        // Tint strength k ramps from 0 at depth 1.5 to 1 at depth 13.5. Example: depth 7.5 gives k
        // 0.5, so saturation is scaled by 0.725 and lightness by 0.825, and the colour then moves
        // 15% toward WATER. Anything shallower than 1.5 is left untouched.
        double k = Math.max(0, Math.min(1, (depth - 1.5) / 12.0));
        if (k <= 0) return;
        double[] hsl = getHSL(c);
        System.arraycopy(hsl(hsl[0], hsl[1] * (1 - 0.55 * k), hsl[2] * (1 - 0.35 * k)), 0, c, 0, 3);
        lerp(c, WATER, k * 0.3);
    }
    private static void putCol(float[] cols, int i, double[] c) {
        // Writes c as three floats at slot i of a per-instance colour array, so cols needs at
        // least 3*(i+1) entries.
        cols[i * 3] = (float) c[0]; cols[i * 3 + 1] = (float) c[1]; cols[i * 3 + 2] = (float) c[2];
    }

    // Profundidad del fondo con interpolacion bilineal cuando las 4 celdas estan marcadas.
    static float depthAt(SceneData d, double x, double z) {
        // Uses the same grid mapping as sampleDepth. The nearest cell decides whether any value is
        // returned; bilinear blending happens only when the four cells around floor(fx), floor(fz)
        // are inside the grid and all marked, and otherwise the nearest height is returned.
        // Example: fx 2.25 and fz 3.5, with heights 4 and 6 on row 3 and 8 and 10 on row 4, give
        // 4.5*0.5 + 8.5*0.5 = 6.5.
        double fx = (x + d.cx) / d.cell, fz = (d.cz - z) / d.cell;
        long cc = Math.round(fx), rr = Math.round(fz);
        int gw = d.gw, gh = d.gh;
        if (cc < 0 || rr < 0 || cc >= gw || rr >= gh) return Float.NaN;
        int i = (int) rr * gw + (int) cc; if (!d.mark[i]) return Float.NaN;
        int x0 = (int) Math.floor(fx), z0 = (int) Math.floor(fz);
        if (x0 < 0 || z0 < 0 || x0 + 1 >= gw || z0 + 1 >= gh) return d.height[i];
        int i00 = z0 * gw + x0, i10 = i00 + 1, i01 = i00 + gw, i11 = i01 + 1;
        if (!d.mark[i00] || !d.mark[i10] || !d.mark[i01] || !d.mark[i11]) return d.height[i];
        double tx = fx - x0, tz = fz - z0;
        return (float) ((d.height[i00] * (1 - tx) + d.height[i10] * tx) * (1 - tz)
                      + (d.height[i01] * (1 - tx) + d.height[i11] * tx) * tz);
    }

    /**
     * Converts world coordinates to depthAt's local frame. Because of the round trip, the grid
     * column is wx / cell and the row is wz / cell. Returns true when the point lands on a marked
     * cell.
     */
    private static boolean onBottom(SceneData d, double wx, double wz) {
        return !Float.isNaN(depthAt(d, wx - d.cx, d.cz - wz));
    }
    /**
     * Tries the point itself, then rings every 0.25 out to maxR, each probed in 16 directions, and
     * returns the first point on the bottom. With maxR 1.5 that is up to 6 rings and 96 probes.
     * null means no marked cell was found, and callers then skip the item.
     */
    private static double[] snap(SceneData d, double wx, double wz, double maxR) {
        if (onBottom(d, wx, wz)) return new double[]{wx, wz};
        for (double r = 0.25; r <= maxR; r += 0.25) for (int k = 0; k < 16; k++) {
            double a = k / 16.0 * Math.PI * 2, px = wx + Math.cos(a) * r, pz = wz + Math.sin(a) * r;
            if (onBottom(d, px, pz)) return new double[]{px, pz};
        }
        return null;
    }
    /**
     * Returns local {x, y, z}, where y is the negative grid depth. If the grid has no value there,
     * the given depth y is used instead. Example: depthAt 3.2 gives y −3.2.
     */
    private static double[] seat(SceneData d, double wx, double wz, double y) {
        double x = wx - d.cx, z = d.cz - wz;
        float hh = depthAt(d, x, z);
        return new double[]{x, -(Float.isNaN(hh) ? y : hh), z};
    }
    private static float[] envD(SceneData d, byte[] ramp, double h) { return env(d, ramp, (float) h); }
    /**
     * Returns a float unit vector. A zero vector stays zero because its length is replaced by 1.
     */
    private static float[] nrm(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z); if (l == 0) l = 1;
        return new float[]{(float) (x / l), (float) (y / l), (float) (z / l)};
    }

    /**
     * Builds one "vegetacion" batch with a textured strip instance for each strand, clustered
     * around each weed target, plus strands along the line to a mate when pairing is enabled. It
     * also pushes shadow points in world x/y for even-indexed targets and for each pair.
     */
    private static void weed(SceneData d, byte[] ramp, List<Targets.Weed> list, ArrayList<Batch> out,
                             ArrayList<float[]> shadowPts) {
        int n = list.size(); if (n == 0) return;
        // Sorting indices by the field i brings neighbours in that order together. Each target is
        // mated with the next one when their i values differ by 80 or less, so a target has at
        // most one mate.
        Integer[] ord = new Integer[n];
        for (int i = 0; i < n; i++) ord[i] = i;
        Arrays.sort(ord, new Comparator<Integer>() {
            @Override public int compare(Integer a, Integer b) { return Integer.compare(list.get(a).i, list.get(b).i); }
        });
        int[] mate = new int[n]; Arrays.fill(mate, -1);
        for (int i = 0; i + 1 < n; i++) {
            Targets.Weed a = list.get(ord[i]), b = list.get(ord[i + 1]);
            if (b.i - a.i <= 80) mate[ord[i]] = ord[i + 1];
        }
        double[] pairLen = new double[n]; int[] cnt = new int[n], pCnt = new int[n]; int total = 0;
        for (int i = 0; i < n; i++) {
            Targets.Weed it = list.get(i);
            // The strand count grows with area and with con above 35, clamped to 16..40. Example:
            // area 1200 and con 55 give 16 + 10 + 9 = 35.
            cnt[i] = (int) Math.round(Math.max(16, Math.min(40,
                    16 + it.area / 120.0 + Math.max(0, it.con - 35) * 0.45)));
            if (mate[i] >= 0) {
                Targets.Weed other = list.get(mate[i]);
                double dd = Math.hypot(other.x - it.x, other.y - it.y);
                // While NO_INVENT is true, pairLen stays 0, so pCnt is 0 and no strands are placed
                // between mates. Otherwise only mates 0.2 to 1.5 apart are joined.
                pairLen[i] = (!NO_INVENT && dd > 0.2 && dd <= 1.5) ? dd : 0;
            }
            // Pair strands scale with distance: pairLen 1.0 with cnt 35 gives round(38.5) = 39.
            pCnt[i] = pairLen[i] > 0 ? (int) Math.round(pairLen[i] * cnt[i] * 1.1) : 0;
            total += cnt[i] + pCnt[i];
        }
        Batch b = algaeGeo(); b.name = "vegetacion"; b.tex = algaTex(); b.alphaTest = 0.28f;
        b.rough = 0.9f; b.sway = true; b.swayAlgae = true; b.doubleSide = true;
        // Buffers are sized for every planned strand and keep at least one slot. Strands that miss
        // the bottom are skipped, so the final count is the number actually written and may be
        // lower.
        b.mats = new float[Math.max(1, total) * 16]; b.cols = new float[Math.max(1, total) * 3];
        int off = 0; double[] ld = new double[3];
        for (int i = 0; i < n; i++) {
            // The seed comes from the target index; target 2 gets 2*7919 + 13 = 15851.
            Targets.Weed it = list.get(i); M3.Rand R = new M3.Rand(i * 7919L + 13L);
            // gs runs from 0 at 16 strands to 1.5 at 40 and widens both the clump radius and the
            // strand width.
            int nC = cnt[i]; double gs = (nC - 16) / 16.0;
            // A con of 0 is read as 35. Faint targets get a fixed openness of 0.12; the others map
            // con 28..68 onto 0..1, and openness raises saturation in weedCol.
            double cone = it.con != 0 ? it.con : 35, open = it.faint ? 0.12 : Math.max(0, Math.min(1, (cone - 28) / 40.0));
            // A target is shallow when it is under 1.8 deep and stands at least 45% of the depth.
            // Such strands lean less, are narrower and mix in more of the ramp colour.
            boolean shallow = it.depth < 1.8 && it.h >= it.depth * 0.45;
            // The clump radius is 10% of depth, clamped to 0.15..1. Example: depth 4 with 32
            // strands gives R0 0.4 and Rout 0.4 * 1.35 = 0.54.
            double R0 = Math.max(0.15, Math.min(1, it.depth * 0.1)), Rout = R0 * (1 + gs * 0.35);
            double lean = shallow ? 0.12 : 0.7, leanMix = shallow ? 0.3 : 0.12;
            float[] E = envD(d, ramp, it.depth);
            for (int j = 0; j < nC; j++) {
                // Taking the square root of the radial draw spreads strands evenly over the disc
                // instead of crowding them at the centre.
                double a = R.next() * Math.PI * 2, r = Math.sqrt(R.next()) * Rout;
                double x = it.x + Math.cos(a) * r, z = it.y + Math.sin(a) * r;
                if (!onBottom(d, x, z)) continue;
                double[] pos = seat(d, x, z, it.depth);
                // A NaN le makes leanDir use a random tilt scaled by lean. ld receives the unit
                // direction, and pLen the height factor.
                double pLen = leanDir(R, Double.isNaN(it.le) ? null : it, lean, ld);
                float[] q = M3.mul(M3.fromUnitVectors(0, 1, 0, (float) ld[0], (float) ld[1], (float) ld[2]),
                        M3.axisAngle(0, 1, 0, R.next() * Math.PI * 2));
                double hta = it.h * pLen * (shallow ? 0.7 + R.next() * 0.3 : 0.45 + R.next() * 0.55);
                double wdt = (0.7 + R.next() * 0.9) * (1 + gs * 0.6) * (shallow ? 0.35 : 1);
                // The strand base sits 0.04 below the bottom height. Width goes to the x and z
                // scales and height to the y scale.
                M3.compose(b.mats, off * 16, (float) pos[0], (float) (pos[1] - 0.04), (float) pos[2],
                        q, (float) wdt, (float) hta, (float) wdt);
                // The colour is drawn, darkened by depth, then mixed toward the ramp colour E by
                // leanMix.
                double[] c = weedCol(R, shallow, open); depthTint(c, it.depth); lerp(c, E, leanMix);
                putCol(b.cols, off++, c);
            }
            if (pCnt[i] > 0) {
                Targets.Weed o = list.get(mate[i]);
                double ex = o.x - it.x, ey = o.y - it.y, dd = Math.hypot(ex, ey);
                // (px, py) is the unit perpendicular to the mate line, used to spread pair strands
                // sideways by up to 85% of Rout. dd is above 0.2 here, because pCnt is nonzero
                // only when pairLen passed that test.
                double px = -ey / dd, py = ex / dd;
                Targets.Weed leanSrc = !Double.isNaN(it.le) ? it : (!Double.isNaN(o.le) ? o : null);
                for (int j = 0; j < pCnt[i]; j++) {
                    double t = R.next(), off2 = (R.next() - 0.5) * 2 * Rout * 0.85;
                    double x = it.x + ex * t + px * off2, z = it.y + ey * t + py * off2;
                    if (!onBottom(d, x, z)) continue;
                    double[] pos = seat(d, x, z, it.depth + (o.depth - it.depth) * t);
                    double pLen = leanDir(R, leanSrc, lean, ld);
                    float[] q = M3.mul(M3.fromUnitVectors(0, 1, 0, (float) ld[0], (float) ld[1], (float) ld[2]),
                            M3.axisAngle(0, 1, 0, R.next() * Math.PI * 2));
                    // Pair strand height interpolates between the two targets' heights and drops
                    // by up to 35% at the edges of the band.
                    double hta = (it.h + (o.h - it.h) * t) * pLen
                            * (1 - Math.abs(off2) * 0.35 / Math.max(0.01, Rout));
                    hta *= shallow ? 0.7 + R.next() * 0.3 : 0.45 + R.next() * 0.55;
                    double wdt = (0.7 + R.next() * 0.9) * (1 + gs * 0.6) * (shallow ? 0.35 : 1);
                    M3.compose(b.mats, off * 16, (float) pos[0], (float) (pos[1] - 0.04), (float) pos[2],
                            q, (float) wdt, (float) hta, (float) wdt);
                    double[] c = weedCol(R, shallow, open); depthTint(c, it.depth); lerp(c, E, leanMix);
                    putCol(b.cols, off++, c);
                }
                // Adds one shadow point at the pair midpoint, sized from Rout and the pair length.
                shadowPts.add(new float[]{(float) (it.x + ex * 0.5), (float) (it.y + ey * 0.5),
                        (float) (Rout * 0.9 + dd * 0.3)});
            }
            // Only even-indexed targets add a shadow, which halves the decal count. The size grows
            // with the clump radius and the strand height.
            if ((i & 1) == 0) shadowPts.add(new float[]{(float) it.x, (float) it.y, (float) (Rout * 1.1 + it.h * 0.15)});
        }
        // An empty batch is not added, so callers cannot count on "vegetacion" being present.
        b.count = off; if (off > 0) out.add(b);
    }
    /**
     * With le set, aEnd sets the vertical part and aDep the heading, each jittered. The returned
     * factor 1/sin(aEnd), capped at 2.5, lengthens tilted strands so their rise stays near the
     * target height; aEnd 0.5 gives about 2.09. Without le, a small random x/z tilt on a vertical
     * gives factor 1. out always ends as a unit vector.
     */
    private static double leanDir(M3.Rand R, Targets.Weed it, double lean, double[] out) {
        double dx, dy, dz, hta;
        if (it != null) {
            double aEnd = it.le + (R.next() - 0.5) * 0.25, aDep = it.ld + (R.next() - 0.5) * 0.35;
            dx = Math.cos(aDep) * Math.cos(aEnd); dy = Math.sin(aEnd); dz = -Math.sin(aDep) * Math.cos(aEnd);
            hta = Math.min(2.5, 1 / Math.max(0.35, Math.sin(aEnd)));
        } else {
            dx = (R.next() - 0.5) * lean; dz = (R.next() - 0.5) * lean; dy = 1; hta = 1;
        }
        double ll = Math.sqrt(dx * dx + dy * dy + dz * dz);
        out[0] = dx / ll; out[1] = dy / ll; out[2] = dz / ll; return hta;
    }
    /**
     * Shallow strands start from hue 0.14 and lightness 0.26. Deeper ones start from hue 0.19 and
     * a much darker 0.085, and openness raises their saturation.
     */
    private static double[] weedCol(M3.Rand R, boolean shallow, double open) {
        if (shallow) return hsl(0.14 + R.next() * 0.05, 0.35 + R.next() * 0.2, 0.26 + R.next() * 0.12);
        return hsl(0.19 + R.next() * 0.08, 0.4 + 0.2 * open + R.next() * 0.15, 0.085 + R.next() * 0.05);
    }

    /**
     * Unit strand mesh made of 19 rows of 2 vertices, from the tip (i = 0, t = 1) down to the base
     * (t = 0), forming 36 triangles. The width swells mid-strand, sine terms curl the centreline,
     * and a t² term bends it toward +x. Vertex shade runs from 0.45 at the base to 1 at the tip,
     * and uv.v equals t.
     */
    private static Batch algaeGeo() {
        Batch g = new Batch(); int segs = 18;
        g.pos = new float[(segs + 1) * 2 * 3]; g.uv = new float[(segs + 1) * 2 * 2]; g.vcol = new float[(segs + 1) * 2 * 3];
        for (int i = 0; i <= segs; i++) for (int s = 0; s < 2; s++) {
            int v = i * 2 + s; double t = 1 - i / (double) segs;
            double side = s == 0 ? -0.5 : 0.5;
            double wth = (0.35 + 0.65 * Math.sin(Math.min(1, 0.08 + t * 1.15) * Math.PI)) * 0.07;
            double cy = (1 - t * 0.18) * t, cz = Math.sin(t * 5.3 + 1.1) * 0.12 * t;
            g.pos[v * 3] = (float) (side * wth + Math.sin(7.5 * t) * 0.12 * t + 0.38 * t * t); g.pos[v * 3 + 1] = (float) cy; g.pos[v * 3 + 2] = (float) cz;
            g.uv[v * 2] = s; g.uv[v * 2 + 1] = (float) t;
            float sh = (float) (0.45 + t * 0.55); g.vcol[v * 3] = sh; g.vcol[v * 3 + 1] = sh; g.vcol[v * 3 + 2] = sh;
        }
        g.idx = new int[segs * 6]; int io = 0;
        for (int i = 0; i < segs; i++) {
            int a = i * 2, b = a + 1, c = a + 2, dd = a + 3;
            // Each quad between rows i and i+1 is split into two triangles wound the same way as
            // in blade.
            g.idx[io++] = a; g.idx[io++] = c; g.idx[io++] = b; g.idx[io++] = c; g.idx[io++] = dd; g.idx[io++] = b;
        }
        g.nor = normals(g.pos, g.idx); return g;
    }
    private static Bitmap _alga;
    /**
     * Built once and kept in _alga; synchronized so two threads do not both build it.
     */
    static synchronized Bitmap algaTex() {
        if (_alga != null) return _alga;
        M3.Rand R = new M3.Rand(31337L);
        int W = 64, H = 256; int[] px = new int[W * H];
        double[][] tips = new double[9][];
        for (int i = 0; i < 9; i++)
            tips[i] = new double[]{0.15 + R.next() * 0.7, 0.03 + R.next() * 0.05, R.next() * 6.3, 0.6 + R.next() * 0.4};
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            double u = x / (double) (W - 1), v = 1 - y / (double) (H - 1);
            double a = 0, f = 0;
            for (double[] t : tips) {
                if (v > t[3]) continue;
                double ax = t[0] + Math.sin(v * 9 + t[2]) * 0.06, dd = Math.abs(u - ax) / t[1];
                // Inside a strand, alpha follows the parabola 1 − dd² across its width, and
                // brightness rises from 0.45 at the edge to 0.85 at the centre.
                if (dd < 1) { double arc = 1 - dd * dd; a = Math.max(a, arc); f = Math.max(f, 0.45 + arc * 0.4); }
            }
            // Alpha is jittered, then faded linearly to zero over the top 15% (v from 0.85 to 1).
            a *= 0.85 + (R.next() - 0.5) * 0.25; if (v > 0.85) a *= (1 - v) / 0.15;
            f = Math.max(0, Math.min(1, f + (R.next() - 0.5) * 0.1)); double c = f * 255;
            // Packs ARGB with alpha in the top byte, red and green equal, and blue at 85% of them.
            px[y * W + x] = ((int) Math.round(Math.max(0, Math.min(1, a)) * 255) << 24)
                    | (((int) Math.round(c)) << 16) | (((int) Math.round(c)) << 8) | (int) Math.round(c * 0.85);
        }
        _alga = Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888); return _alga;
    }

    /**
     * Narrower 8-segment strip (18 vertices, 16 triangles) with the same layout as algaeGeo. The
     * width shrinks from 0.045 at the base to 15% of that at the tip, and the shade runs from 0.35
     * to 1.
     */
    private static Batch blade() {
        Batch g = new Batch(); int segs = 8;
        g.pos = new float[(segs + 1) * 2 * 3]; g.uv = new float[(segs + 1) * 2 * 2]; g.vcol = new float[(segs + 1) * 2 * 3];
        for (int i = 0; i <= segs; i++) for (int s = 0; s < 2; s++) {
            int v = i * 2 + s; float t = 1 - i / (float) segs; float side = s == 0 ? -0.5f : 0.5f;
            float wdt = (1 - 0.85f * t) * 0.045f;
            float x = side * wdt + 0.18f * t * t, y = t, z = (float) (Math.sin(t * 3) * 0.05);
            g.pos[v * 3] = x; g.pos[v * 3 + 1] = y; g.pos[v * 3 + 2] = z;
            g.uv[v * 2] = s; g.uv[v * 2 + 1] = t;
            float sh = 0.35f + t * 0.65f; g.vcol[v * 3] = sh; g.vcol[v * 3 + 1] = sh; g.vcol[v * 3 + 2] = sh;
        }
        g.idx = new int[segs * 6]; int io = 0;
        for (int i = 0; i < segs; i++) {
            int a = i * 2, b = a + 1, c = a + 2, dd = a + 3;
            g.idx[io++] = a; g.idx[io++] = c; g.idx[io++] = b; g.idx[io++] = c; g.idx[io++] = dd; g.idx[io++] = b;
        }
        g.nor = normals(g.pos, g.idx); return g;
    }

    /**
     * One cylinder instance: start point, unit direction, length, radius and level. Level 0 is
     * used for trunks and higher levels for finer parts; the level drives colour and recursion.
     */
    private static final class Seg {
        double x, y, z, dx, dy, dz, len, rad; int lvl;
        Seg(double x, double y, double z, double dx, double dy, double dz, double len, double rad, int lvl) {
            this.x = x; this.y = y; this.z = z; this.dx = dx; this.dy = dy; this.dz = dz; this.len = len; this.rad = rad; this.lvl = lvl;
        }
    }

    /**
     * Turns each tree target into Seg cylinders, then builds one "arboles" batch. Targets that
     * cannot be snapped within 1.5 of the bottom are dropped. There are three shapes: forest stems
     * with short side branches, wide low growth laid nearly flat, and a standing tree with trunk,
     * limbs shaped by the nine-slot profile, twigs and roots.
     */
    private static void trees(SceneData d, byte[] ramp, List<Targets.Tree> list, ArrayList<Batch> out,
                              ArrayList<float[]> shadowPts) {
        ArrayList<Seg> segs = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Targets.Tree tr = list.get(i);
            double[] sn = snap(d, tr.x, tr.y, 1.5); if (sn == null) continue;
            double x = sn[0], z = sn[1]; M3.Rand R = new M3.Rand(i * 104729L + 7L);
            double[] bp = seat(d, x, z, tr.depth); double wx = bp[0], wy = bp[1], wz = bp[2];
            // A tree is wide when it is more than 1.6 times as broad as tall and either has no
            // profile or is under 0.6 tall. Its length then comes from width, capped at 2.5 times
            // the height, and every height is capped at 6.
            boolean wide = tr.w > tr.h * 1.6 && (tr.prof == null || tr.h < 0.6);
            double h = Math.min(6.0, wide ? Math.min(tr.w, tr.h * 2.5) : tr.h);
            double tilt = 0;
            if (tr.prof != null) {
                double ms = 0, tt = 0; for (int k = 0; k < tr.prof.length; k++) { ms += tr.prof[k]; tt += tr.prof[k] * k; }
                // tilt compares the profile's centre of mass with the middle slot 4. Mass centred
                // at slot 6.5 gives +1 and at slot 1.5 gives −1; the result is clamped to that
                // range.
                if (ms > 0) tilt = Math.max(-1, Math.min(1, (tt / ms - 4) / 2.5));
            }
            // Wide growth points almost horizontally along tr.dir (y is 0.25 before normalising)
            // and is flipped when tilt is negative. Upright trees lean along tr.dir by 0.45 ×
            // tilt.
            float[] dir = wide ? nrm(Math.cos(tr.dir) * (tilt < 0 ? -1 : 1), 0.25, -Math.sin(tr.dir) * (tilt < 0 ? -1 : 1))
                               : nrm(Math.cos(tr.dir) * 0.45 * tilt, 1, -Math.sin(tr.dir) * 0.45 * tilt);
            if (tr.forest && !wide) {
                // Tronco de 3 tramos que se afina + ramas cortas segun el perfil.
                double h0 = Math.min(4.0, tr.h), baseR = Math.max(0.25, Math.min(0.8, tr.w * 0.5));
                double stem = Math.max(0.05, Math.min(0.13, h0 * 0.045));
                float[] tf = nrm(dir[0] * 0.4, 1, dir[2] * 0.4);
                // The stem has three pieces of 0.92·h0/3 each, starting 0.06 below the bottom,
                // with radius 1, 0.75 and 0.5 times stem. Each joint jitters the direction
                // slightly.
                double tt = 0.92 * h0 / 3, tx = wx, ty = wy - 0.06, tz = wz; double gdx = tf[0], gdy = tf[1], gdz = tf[2];
                for (int k = 0; k < 3; k++) {
                    segs.add(new Seg(tx, ty, tz, gdx, gdy, gdz, tt, stem * (1 - 0.25 * k), 0));
                    tx += gdx * tt; ty += gdy * tt; tz += gdz * tt;
                    float[] nd = nrm(gdx + (R.next() - 0.5) * 0.12, 1, gdz + (R.next() - 0.5) * 0.12);
                    gdx = nd[0]; gdy = nd[1]; gdz = nd[2];
                }
                double[] profC = tr.prof;
                // Uses floor(next·6) + 10 side branches, plus 4 more with a profile. They sit from
                // 25% of the stem height up to just under 95%.
                int nb = (int) Math.floor(R.next() * 6) + 10 + (profC != null ? 4 : 0);
                for (int b = 0; b < nb; b++) {
                    double tl = (b + R.next() * 0.6) * 0.7 / nb + 0.25, ang = R.next() * Math.PI * 2, ff;
                    if (profC == null) {
                        ff = 1 - tl * 0.55;
                    } else {
                        // ff counts the profile slots whose value reaches the height fraction tl,
                        // so a profile that is full higher up gives longer branches; 6 of 9 slots
                        // gives 0.9. ff is never below 0.12.
                        int cnt = 0; for (double c : profC) if (c >= tl) cnt++;
                        ff = Math.max(0.12, cnt / 9.0 * 1.35);
                    }
                    double rr = baseR * ff * (0.6 + R.next() * 0.5), yB = h0 * (0.12 + R.next() * 0.1), ll = Math.hypot(rr, yB);
                    // Branches start on the stem axis at fraction tl with level 2, so grow adds
                    // two segments and one layer of children, which stop at level 3.
                    grow(segs, R, wx + tf[0] * h0 * tl, wy - 0.06 + tf[1] * h0 * tl, wz + tf[2] * h0 * tl,
                         Math.cos(ang) * rr / ll, yB / ll, Math.sin(ang) * rr / ll, ll, stem * 0.4, 2);
                }
            } else if (wide) {
                // Wide growth is a single level-0 grow from the base with half the length, so it
                // branches three levels deep.
                grow(segs, R, wx, wy - 0.06, wz, dir[0], dir[1], dir[2], 0.5 * h,
                     Math.max(0.04, Math.min(0.14, h * 0.045)), 0);
            } else {
                double h0 = Math.min(7.0, tr.h), baseR = Math.max(0.45, Math.min(4.0, tr.w * 0.5));
                double trunk = Math.max(0.05, Math.min(0.16, h0 * 0.06));
                // sAlt is the crown start as a fraction of height, capped at 0.8. The trunk
                // reaches 40% of the height or the crown start, whichever is higher. Example: h0 5
                // and crown 3 give sAlt 0.6 and tL 3.
                double sAlt = tr.crown > 0 ? Math.min(0.8, tr.crown / h0) : 0, tL = Math.max(h0 * 0.4, sAlt * h0);
                double tx = wx + dir[0] * tL, ty = wy - 0.06 + dir[1] * tL, tz = wz + dir[2] * tL;
                double fillF = tr.fill != 0 ? tr.fill : 0.4;
                segs.add(new Seg(wx, wy - 0.06, wz, dir[0], dir[1], dir[2], tL, trunk, 0));
                if (tr.prof != null) {
                    double[] prof = tr.prof;
                    double sD = Math.sin(tr.dir), cD = Math.cos(tr.dir), aL = Math.max(0.45, Math.min(4.0, tr.w * 0.5));
                    int nb = (int) Math.floor(R.next() * 3) + 6;
                    for (int b = 0; b < nb; b++) {
                        // Each limb picks a profile slot from 0 to 8 along the tree's width axis.
                        // A slot whose value is below 0.15, or not above the crown start by more
                        // than 0.05, is skipped.
                        int slot = (int) Math.round((b + R.next() * 0.6) / (nb - 0.4) * 8);
                        double body = prof[Math.min(8, slot)];
                        if (body < 0.15 || body <= sAlt + 0.05) continue;
                        double u = (slot / 8.0 - 0.5) * 2 * aL * 0.9, w = (R.next() - 0.5) * aL * 0.9;
                        // The limb's end point is set in a frame rotated by tr.dir, with u along
                        // the width axis and w across it. Its height comes from body·h0, measured
                        // from the trunk top and at least 0.15·h0 above it.
                        double ex = wx + cD * u + sD * w - tx, ezL = Math.max(h0 * 0.15, (wy - 0.06) + body * h0 - ty), ez = wz + (-sD) * u + cD * w - tz;
                        double ll = Math.sqrt(ex * ex + ezL * ezL + ez * ez);
                        grow(segs, R, tx, ty, tz, ex / ll, ezL / ll, ez / ll, ll * 0.95, trunk * 0.62 * (0.7 + body * 0.4), 1);
                    }
                    // The twig count grows with aL·h0 and with fill, capped at 220; aL 1, h0 3 and
                    // fill 0.4 give 3·76 = 228, so 220. Each twig stays inside the profile
                    // envelope and is a single Seg at level 2 or 3, with no recursion.
                    int nTw = (int) Math.round(Math.min(220.0, Math.max(0.6, aL * h0) * (40 + fillF * 90)));
                    for (int k = 0; k < nTw; k++) {
                        double tl = R.next(), body = prof[Math.min(8, (int) Math.floor(tl * 9))];
                        if (body < 0.12 || body <= sAlt + 0.05) continue;
                        double yy = sAlt + Math.pow(R.next(), 0.8) * (body - sAlt), u = (tl - 0.5) * 2 * aL, w = (R.next() - 0.5) * 2 * aL * 0.55 * (1 - (yy * 0.5) / Math.max(body, 0.01));
                        double pax = wx + cD * u + sD * w, paz = wz + (-sD) * u + cD * w, pay = wy - 0.06 + yy * h0;
                        float[] jd = nrm(R.next() - 0.5, 0.35 + R.next() * 0.8, R.next() - 0.5);
                        double ll = R.next() * 0.25 * Math.min(1.5, h0) + 0.1, r = trunk * (0.05 + R.next() * 0.05);
                        segs.add(new Seg(pax, pay, paz, jd[0], jd[1], jd[2], ll, Math.max(0.006, r), 2 + (R.next() < 0.5 ? 1 : 0)));
                    }
                } else {
                    // Without a profile, floor(next·3) + 4 limbs are spread evenly around from a
                    // random phase. Each reaches out by about baseR and rises about half the
                    // height.
                    int nB = (int) Math.floor(R.next() * 3) + 4; double phase = R.next() * Math.PI * 2;
                    for (int b = 0; b < nB; b++) {
                        double yw = phase + (b / (double) nB) * Math.PI * 2 + (R.next() - 0.5) * 0.6;
                        double rb = baseR * (0.65 + R.next() * 0.35), yb = h0 * (0.45 + R.next() * 0.2), lb = Math.hypot(rb, yb);
                        grow(segs, R, tx, ty, tz, Math.cos(yw) * rb / lb, yb / lb, Math.sin(yw) * rb / lb, lb * 0.95, trunk * 0.62, 1);
                    }
                }
                // Raices superficiales tendidas sobre el fondo.
                int bl = (int) Math.floor(R.next() * 3) + 2;
                // Each root starts at a bottom point around the tree and runs toward a second
                // point whose height comes from the grid, so it follows the slope. Start points
                // off the grid are skipped.
                for (int b = 0; b < bl; b++) {
                    double a = R.next() * Math.PI * 2, r = baseR * (0.3 + R.next() * 0.6);
                    if (onBottom(d, x + Math.cos(a) * r, z + Math.sin(a) * r)) {
                        double[] q = seat(d, x + Math.cos(a) * r, z + Math.sin(a) * r, tr.depth);
                        double a2 = R.next() * Math.PI * 2, r2 = baseR * (0.4 + R.next() * 0.5);
                        double ex = q[0] + Math.cos(a2) * r2, ez = q[2] + Math.sin(a2) * r2;
                        float dh = depthAt(d, ex, ez); double ey = !Float.isNaN(dh) ? -dh : q[1];
                        double ddx = ex - q[0], ddy = ey - q[1], ddz = ez - q[2], ll = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
                        segs.add(new Seg(q[0], q[1] + trunk * 0.35, q[2], ddx / ll, ddy / ll, ddz / ll, ll, trunk * 0.35, 2));
                    }
                }
            }
        }
        if (segs.isEmpty()) return;
        // All segments share one cylinder mesh with the bark texture and bump; the per-instance
        // colour is set below.
        int n = segs.size(); Batch b = cylinder(); b.name = "arboles"; b.tex = barkTex(); b.bump = 2.5f;
        b.rough = 0.97f; b.color = lin(new float[]{0.6117647f, 0.5882353f, 0.5647059f});
        b.count = n; b.mats = new float[n * 16]; b.cols = new float[n * 3];
        for (int i = 0; i < n; i++) {
            Seg s = segs.get(i);
            float[] q = M3.fromUnitVectors(0, 1, 0, (float) s.dx, (float) s.dy, (float) s.dz);
            M3.compose(b.mats, i * 16, (float) s.x, (float) s.y, (float) s.z, q, (float) s.rad, (float) s.len, (float) s.rad);
            // Finer levels get a warmer, more saturated and slightly lighter colour. Each is then
            // mixed 30% toward the ramp colour at its own depth (−s.y) and depth-tinted.
            double st = s.lvl >= 2 ? 0.5 : (s.lvl == 1 ? 0.2 : 0);
            double[] c = hsl(0.09 + st * 0.12, 0.2 + st * 0.16, 0.36 + s.lvl * 0.03); lerp(c, envD(d, ramp, -s.y), 0.3); depthTint(c, -s.y);
            putCol(b.cols, i, c);
        }
        out.add(b);
    }

    /**
     * Adds a limb as two segments with a kink at fraction 0.45 + next·0.15; the second segment has
     * 80% of the radius. Below level 3 it then branches from the second segment: 3 or 4 children
     * at level 0 and 2 or 3 otherwise, each 0.52 times as thick. The first child starts at the
     * tip. Recursion ends because each child is one level deeper.
     */
    private static void grow(ArrayList<Seg> segs, M3.Rand R,
                             double x, double y, double z, double dx, double dy, double dz,
                             double len, double rad, int lvl) {
        float[] nd = nrm(dx + (R.next() - 0.5) * 0.35, dy, dz + (R.next() - 0.5) * 0.35);
        double px = nd[0], py = nd[1], pz = nd[2];
        double part = 0.45 + R.next() * 0.15, l1 = len * part;
        segs.add(new Seg(x, y, z, dx, dy, dz, l1, rad, lvl));
        x += dx * l1; y += dy * l1; z += dz * l1; double l2 = len - l1;
        segs.add(new Seg(x, y, z, px, py, pz, l2, rad * 0.8, lvl));
        if (lvl >= 3) return;
        int nBrm = (lvl == 0 ? 3 + (R.next() < 0.5 ? 1 : 0) : 2 + (R.next() < 0.4 ? 1 : 0));
        for (int b = 0; b < nBrm; b++) {
            float[] d2 = nrm(px + (R.next() - 0.5) * (lvl == 0 ? 1.1 : 1.5),
                              Math.max(0.15, py * (0.45 + R.next() * 0.5)), pz + (R.next() - 0.5) * (lvl == 0 ? 1.1 : 1.5));
            double at = (b == 0) ? 1 : 0.55 + R.next() * 0.4;
            grow(segs, R, x + px * l2 * at, y + py * l2 * at, z + pz * l2 * at,
                 d2[0], d2[1], d2[2], len * (0.5 + R.next() * 0.2), rad * 0.52, lvl + 1);
        }
    }

    /**
     * Unit six-sided cylinder along +y from 0 to 1, with radius 1 at the base and 0.62 at the top,
     * so instances scaled by (rad, len, rad) taper along each segment. Side normals carry a fixed
     * 0.38 y component. 14 side vertices plus two cap fans of 8 give 30 vertices and 24 triangles.
     */
    private static Batch cylinder() {
        Batch g = new Batch(); int seg = 6;
        ArrayList<Float> pos = new ArrayList<>(), nor = new ArrayList<>(), uv = new ArrayList<>();
        ArrayList<Integer> idx = new ArrayList<>();
        for (int y = 0; y <= 1; y++) {
            float r = y == 0 ? 0.62f : 1f, hta = y == 0 ? 1f : 0f;
            for (int i = 0; i <= seg; i++) {
                double ang = (double) i / seg * Math.PI * 2; float sx = (float) Math.sin(ang), sz = (float) Math.cos(ang);
                pos.add(r * sx); pos.add(hta); pos.add(r * sz);
                float ln = (float) Math.sqrt(sx * sx + 0.38f * 0.38f + sz * sz);
                nor.add(sx / ln); nor.add(0.38f / ln); nor.add(sz / ln);
                uv.add((float) i / seg); uv.add((float) (1 - y));
            }
        }
        int row = seg + 1;
        for (int i = 0; i < seg; i++) {
            int a = i, b = a + row, c = a + 1, dd = b + 1;
            idx.add(a); idx.add(b); idx.add(c); idx.add(b); idx.add(dd); idx.add(c);
        }
        for (int cap = 0; cap < 2; cap++) {
            float hta = cap == 0 ? 1f : 0f, r = cap == 0 ? 0.62f : 1f, yn = cap == 0 ? 1f : -1f;
            int ci = pos.size() / 3; pos.add(0f); pos.add(hta); pos.add(0f);
            nor.add(0f); nor.add(yn); nor.add(0f); uv.add(0.5f); uv.add(0.5f);
            for (int i = 0; i <= seg; i++) {
                double ang = (double) i / seg * Math.PI * 2;
                pos.add((float) Math.sin(ang) * r); pos.add(hta); pos.add((float) Math.cos(ang) * r);
                nor.add(0f); nor.add(yn); nor.add(0f); uv.add(0.5f); uv.add(0.5f);
            }
            for (int i = 0; i < seg; i++) {
                idx.add(ci);
                // The top cap is wound one way and the bottom cap the other, so each faces along
                // its own ±y normal.
                if (cap == 0) { idx.add(ci + 1 + i); idx.add(ci + 2 + i); }
                else          { idx.add(ci + 2 + i); idx.add(ci + 1 + i); }
            }
        }
        g.pos = toF(pos); g.nor = toF(nor); g.uv = toF(uv); g.idx = toI(idx); return g;
    }

    /**
     * Bark and leaf come from one generator call, so both are built together.
     */
    private static Bitmap _bark, _leaf;
    static synchronized Bitmap barkTex() {
        if (_bark == null) makeTextures();
        return _bark;
    }
    static synchronized Bitmap leafTex() {
        if (_leaf == null) makeTextures();
        return _leaf;
    }
    /**
     * Both textures draw from the same R, bark first, so each image depends on this call order.
     */
    private static void makeTextures() {
        M3.Rand R = new M3.Rand(777L);
        _bark = bark(R);
        _leaf = leaf(R);
    }
    /**
     * The bark is layered on a flat base colour: 90 translucent vertical streaks, then 40 dark
     * jagged cracks of 8 steps each, then 25 radial blotches that fade to transparent over a
     * 20-pixel radius.
     */
    private static Bitmap bark(M3.Rand R) {
        Bitmap bm = Bitmap.createBitmap(128, 512, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        c.drawColor(0xFF8A7A66);
        for (int i = 0; i < 90; i++) {
            double x = R.next() * 128, wdt = 1 + R.next() * 5, hf = 0.25 + R.next() * 0.6;
            double bv = R.next() * 40; int r = (int) (32 + R.next() * 30), g = (int) (24 + R.next() * 20); double a = 0.25 + R.next() * 0.4;
            p.setColor(((int) (a * 255) << 24) | ((int) (40 + bv) << 16) | (r << 8) | g);
            p.setStyle(Paint.Style.FILL);
            double y = R.next() * 512, hta = hf * 512;
            c.drawRect((float) x, (float) y, (float) (x + wdt), (float) (y + hta), p);
        }
        p.setStyle(Paint.Style.STROKE);
        for (int j = 0; j < 40; j++) {
            p.setColor(((int) (255 * (0.35 + R.next() * 0.4)) << 24) | 0x140F0A); p.setStrokeWidth((float) (R.next() * 1.5 + 1.0));
            double cx = R.next() * 128, yy = R.next() * 512; Path pa = new Path(); pa.moveTo((float) cx, (float) yy);
            for (int m = 0; m < 8; m++) { cx += (R.next() - 0.5) * 6; yy += 8 + R.next() * 14; pa.lineTo((float) cx, (float) yy); }
            c.drawPath(pa, p);
        }
        p.setStyle(Paint.Style.FILL);
        for (int k = 0; k < 25; k++) {
            double kx = R.next() * 128, ky = R.next() * 512; int kg = (int) (90 + R.next() * 40), kb = (int) (110 + R.next() * 40);
            p.setShader(new RadialGradient((float) kx, (float) ky, 20, 0x59000000 | (kg << 16) | (kb << 8) | 0x46, 0, Shader.TileMode.CLAMP));
            c.drawRect((float) kx - 20, (float) ky - 20, (float) kx + 20, (float) ky + 20, p);
        }
        return bm;
    }
    /**
     * Brightness falls toward the edges, with a bright midrib where u is under 0.08 and a faint
     * sine pattern. Random fully transparent holes become more likely past u 0.72 and in the top
     * rows where v is under 0.12.
     */
    private static Bitmap leaf(M3.Rand R) {
        int W = 64, H = 256; int[] px = new int[W * H];
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            double u = Math.abs(x / (double) (W - 1) - 0.5) * 2, v = y / (double) (H - 1);
            double f = 0.82 - u * 0.25 + (u < 0.08 ? 0.18 : 0) + (R.next() - 0.5) * 0.12;
            f += Math.sin(x * 1.3 + v * 3) * 0.06;
            boolean hole = u > 0.72 && R.next() < (u - 0.72) * 2.2 + (v < 0.12 ? 0.3 : 0);
            double c = Math.max(0, Math.min(1, f)) * 255;
            px[y * W + x] = (hole ? 0 : 0xFF000000) |
                    (((int) (c * 0.92)) << 16) | (((int) c) << 8) | ((int) (c * 0.8));
        }
        return Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888);
    }

    /**
     * Puts all stones into one "piedras" batch. Each big rock gives one instance, plus three
     * cluster stones when NO_INVENT is false. Each small rocky patch scatters floor(next·5) + 7
     * pebbles. Capacity allows 4 per big rock and 12 per patch; putRock skips off-grid points, so
     * count is what was written.
     */
    private static void rocks(SceneData d, byte[] ramp, List<Targets.Rock> big, List<Targets.Rocky> small, ArrayList<Batch> out) {
        int nB = big == null ? 0 : big.size(), nS = small == null ? 0 : small.size();
        if (nB == 0 && nS == 0) return;
        Batch g = icoRock(); g.name = "piedras"; g.rough = 0.95f; g.rock = true;
        g.color = lin(new float[]{0.65882355f, 0.65882355f, 0.65882355f});
        int max = nB * 4 + nS * 12; g.mats = new float[max * 16]; g.cols = new float[max * 3];
        // The one-element array is a shared write cursor; putRock advances it only when it places
        // a stone.
        int[] off = {0};
        for (int i = 0; i < nB; i++) {
            Targets.Rock r = big.get(i); M3.Rand R = new M3.Rand(i * 31337L + 1L);
            // Yaw and width vary per rock around r.dir and r.w, using a generator seeded from the
            // rock index.
            double yaw = r.dir + R.next() * 1.2, wid = r.w * (0.7 + R.next() * 0.4);
            putRock(d, ramp, g, off, r.x, r.y, r.depth, yaw, r.w, r.h, wid, r.str, R);
            if (NO_INVENT) continue;
            for (int k = 0; k < 3; k++) {   // aglomerado
                double a = R.next() * Math.PI * 2, r2 = r.w * (0.5 + R.next() * 0.5), sc = 0.25 + R.next() * 0.25;
                double y2 = R.next() * 6.3, w2 = r.w * sc * (0.7 + R.next() * 0.5);
                putRock(d, ramp, g, off, r.x + Math.cos(a) * r2, r.y + Math.sin(a) * r2, r.depth, y2,
                        r.w * sc, sc * r.h, w2, r.str, R);
            }
        }
        for (int i = 0; i < nS; i++) {
            Targets.Rocky r = small.get(i); M3.Rand R = new M3.Rand(i * 7727L + 3L);
            int k2 = (int) Math.floor(R.next() * 5) + 7;
            // Pebble size follows the patch radius (1.6·r.r, clamped to 0.12..0.5), and the
            // scatter radius follows depth (12%, clamped to 0.6..2.2). Example: depth 10 gives
            // scatter 1.2.
            double pebRMax = Math.max(0.12, Math.min(0.5, r.r * 1.6)), scatter = Math.max(0.6, Math.min(2.2, r.depth * 0.12));
            for (int j = 0; j < k2; j++) {
                double a = R.next() * Math.PI * 2, rr = Math.sqrt(R.next()) * scatter;
                // The power 2.2 skews sizes toward the small end, near 0.3 of pebRMax, with few
                // reaching 1.4.
                double w = pebRMax * (0.3 + Math.pow(R.next(), 2.2) * 1.1);
                double yaw = R.next() * 6.3, h = w * (0.5 + R.next() * 0.4), wd = w * (0.7 + R.next() * 0.5);
                // hard 1 gives str 0.5 and hard 2 gives 1; str raises the stone's lightness.
                double str = Math.min(1, 0.5 + (r.hard - 1) * 0.5);
                putRock(d, ramp, g, off, r.x + Math.cos(a) * rr, r.y + Math.sin(a) * rr, r.depth, yaw, w, h, wd, str, R);
            }
        }
        g.count = off[0]; if (g.count > 0) out.add(g);
    }

    /**
     * Places one stone at world (wx, wz) on the grid height, sunk by 30% of its height. The x and
     * z scales are half the length and width, and the y scale is 1.3 times the height. Off-grid
     * positions return without using a slot.
     */
    private static void putRock(SceneData d, byte[] ramp, Batch g, int[] off, double wx, double wz,
                                double depth, double yaw, double len, double hta, double wid, double str,
                                M3.Rand R) {
        double x = wx - d.cx, z = d.cz - wz; float gy = depthAt(d, x, z); if (Float.isNaN(gy)) return;
        int i = off[0];
        M3.compose(g.mats, i * 16, (float) x, (float) (-gy - hta * 0.3), (float) z,
                M3.axisAngle(0, 1, 0, yaw), (float) (len * 0.5), (float) (hta * 1.3), (float) (wid * 0.5));
        // rc below 0.55 picks a low-saturation hue near 0.07, below 0.9 a near-grey hue near 0.58,
        // and otherwise a hue near 0.2. str lightens only the first two.
        double rc = R.next(); double[] c;
        if (rc < 0.55) c = hsl(0.07 + R.next() * 0.05, 0.14 + R.next() * 0.1, 0.05 + str * 0.04 + R.next() * 0.04);
        else if (rc < 0.9) c = hsl(0.58 + R.next() * 0.06, 0.04 + R.next() * 0.05, 0.06 + str * 0.04 + R.next() * 0.04);
        else c = hsl(0.2 + R.next() * 0.05, 0.2 + R.next() * 0.1, 0.05 + R.next() * 0.03);
        // Only an 8% pull toward the ramp colour comes before depth tinting, so stones keep most
        // of their own colour.
        lerp(c, envD(d, ramp, depth), 0.08); depthTint(c, depth); putCol(g.cols, i, c); off[0]++;
    }

    /**
     * Unit rock mesh. Each of the 20 icosahedron faces is split into 16 triangles (rows of 7, 5, 3
     * and 1), giving 320 unshared triangles and 960 vertices indexed 1:1. Vertices are pushed onto
     * the unit sphere, bulged along seven directions, rippled by sines, then squashed to 80% in y
     * with the underside clamped at −0.2, so the stone has a flat base.
     */
    private static Batch icoRock() {
        double p = (1 + Math.sqrt(5)) / 2;
        double[][] base = {{-1, p, 0}, {1, p, 0}, {-1, -p, 0}, {1, -p, 0},
            {0, -1, p}, {0, 1, p}, {0, -1, -p}, {0, 1, -p},
            {p, 0, -1}, {p, 0, 1}, {-p, 0, -1}, {-p, 0, 1}};
        int[] ico = {0, 11, 5, 0, 5, 1, 0, 1, 7, 0, 7, 10, 0, 10, 11,
            1, 5, 9, 5, 11, 4, 11, 10, 2, 10, 7, 6, 7, 1, 8,
            3, 9, 4, 3, 4, 2, 3, 2, 6, 3, 6, 8, 3, 8, 9,
            4, 9, 5, 2, 4, 11, 6, 2, 10, 8, 6, 7, 9, 8, 1};
        ArrayList<double[]> v = new ArrayList<>();
        for (int f = 0; f < ico.length; f += 3) {
            double[] a = base[ico[f]], b = base[ico[f + 1]], c = base[ico[f + 2]];
            double[][][] grid = new double[5][][];
            for (int i = 0; i <= 4; i++) {
                int n = 4 - i; grid[i] = new double[n + 1][];
                double[] l = lerp(a, c, i / 4.0), r = lerp(b, c, i / 4.0);
                // Row i interpolates between the a–c and b–c edges, so row 4 collapses to the
                // single vertex c; the n == 0 case avoids dividing by zero there.
                for (int j = 0; j <= n; j++) grid[i][j] = (j == 0 && i == 4) ? l : lerp(l, r, n == 0 ? 0 : j / (double) n);
            }
            for (int i = 0; i < 4; i++) for (int j = 0; j < (4 - i) * 2 - 1; j++) {
                int ti = j / 2;
                if (j % 2 == 0) { v.add(grid[i][ti + 1]); v.add(grid[i + 1][ti]); v.add(grid[i][ti]); }
                else { v.add(grid[i][ti + 1]); v.add(grid[i + 1][ti + 1]); v.add(grid[i + 1][ti]); }
            }
        }
        M3.Rand R = new M3.Rand(4242L);
        double[][] fl = new double[7][];
        for (int i = 0; i < 7; i++) {
            double a = R.next() - 0.5, bb = R.next() - 0.5, cc = R.next() - 0.5, l = Math.sqrt(a * a + bb * bb + cc * cc);
            fl[i] = new double[]{a / l, bb / l, cc / l};
        }
        Batch g = new Batch(); int n = v.size();
        g.pos = new float[n * 3]; g.uv = new float[n * 2]; g.idx = new int[n];
        for (int i = 0; i < n; i++) {
            double[] q = v.get(i);
            double ln = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2]);
            double x = q[0] / ln, y = q[1] / ln, z = q[2] / ln, r = 1;
            // Each direction bulges the surface by up to 0.1 where the vertex faces it, with a
            // cubic falloff.
            for (double[] fl2 : fl) r += Math.pow(Math.max(0, fl2[0] * x + fl2[1] * y + fl2[2] * z), 3) * 0.1;
            r *= Math.sin(7 * x + y * 5) * 0.05 + 0.93 + Math.sin(23 * x - 19 * z + 11 * y) * 0.02;
            g.pos[i * 3] = (float) (x * r); g.pos[i * 3 + 1] = (float) Math.max(y * r * 0.8, -0.2); g.pos[i * 3 + 2] = (float) (z * r);
            g.idx[i] = i;
        }
        // Normales planas + promedio por vertice redondeado a 1e-4 para juntar los compartidos.
        float[] fn = new float[n * 3];
        for (int f = 0; f < n; f += 3) {
            float[] pa = new float[]{g.pos[f * 3], g.pos[f * 3 + 1], g.pos[f * 3 + 2]};
            float[] pb = new float[]{g.pos[f * 3 + 3], g.pos[f * 3 + 4], g.pos[f * 3 + 5]};
            float[] pc = new float[]{g.pos[f * 3 + 6], g.pos[f * 3 + 7], g.pos[f * 3 + 8]};
            float[] nn = triN(pa, pb, pc);
            for (int j = 0; j < 3; j++) System.arraycopy(nn, 0, fn, (f + j) * 3, 3);
        }
        // Shared corners appear once per triangle. Keying positions rounded to 1e-4 gathers the
        // copies, so every copy gets the summed face normal and shading is smooth; for example
        // (0.25, 0.5, −1) gives the key "2500,5000,-10000".
        HashMap<String, double[]> acc = new HashMap<>();
        String[] ky = new String[n];
        for (int i = 0; i < n; i++) {
            ky[i] = Math.round(g.pos[i * 3] * 1e4) + "," + Math.round(g.pos[i * 3 + 1] * 1e4) + "," + Math.round(g.pos[i * 3 + 2] * 1e4);
            double[] aa = acc.get(ky[i]);
            if (aa == null) { aa = new double[3]; acc.put(ky[i], aa); }
            aa[0] += fn[i * 3]; aa[1] += fn[i * 3 + 1]; aa[2] += fn[i * 3 + 2];
        }
        g.nor = new float[n * 3];
        for (int i = 0; i < n; i++) {
            double[] aa = acc.get(ky[i]);
            double ln = Math.sqrt(aa[0] * aa[0] + aa[1] * aa[1] + aa[2] * aa[2]);
            // A zero sum keeps a zero normal instead of dividing by zero.
            if (ln == 0) ln = 1;
            g.nor[i * 3] = (float) (aa[0] / ln); g.nor[i * 3 + 1] = (float) (aa[1] / ln); g.nor[i * 3 + 2] = (float) (aa[2] / ln);
        }
        return g;
    }
    /**
     * Returns a new vector; it overloads the in-place colour lerp by its parameter types.
     */
    private static double[] lerp(double[] a, double[] b, double t) {
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /**
     * Length in scene units from thickness and from amplitude above 0.6, clamped to 0.25..1.
     * Example: thk 0.05 and amp 0.8 give 0.18 + 0.225 + 0.3 = 0.705.
     */
    static double fishLen(Targets.Fish f) {
        return Math.max(0.25, Math.min(1.0, 0.18 + f.thk * 4.5 + Math.max(0, f.amp - 0.6) * 1.5));
    }

    // Tipo de pez: 0 = comun, 1 = espejo, 2 = cardumen de alburnos.
    // El campo opcional `school` se lee por reflexion si la clase lo tiene.
    static int[] fishKinds(List<Targets.Fish> fish) {
        int n = fish.size(); int[] kind = new int[n];
        // Each fish's first kind comes from a generator seeded with o·31 + 11: below 0.4 gives
        // kind 1, otherwise 0.
        for (int o = 0; o < n; o++) kind[o] = new M3.Rand(o * 31L + 11L).next() < 0.4 ? 1 : 0;
        for (int o = 0; o < n; o++) {   // peces pequenos con al menos 2 vecinos cercanos forman cardumen
            Targets.Fish f = fish.get(o);
            // Fish longer than 0.45 are not grouped by this pass. m counts the fish itself, so m ≥
            // 3 means at least two neighbours within 8 horizontally and 1.5 in depth.
            if (fishLen(f) > 0.45) continue;
            int m = 1;
            for (int j = 0; j < n; j++) { Targets.Fish q = fish.get(j); if (j != o && Math.hypot(q.x - f.x, q.y - f.y) < 8 && Math.abs(q.depth - f.depth) < 1.5) m++; }
            if (m >= 3) kind[o] = 2;
        }
        Field fSch = null;
        // getField finds only public fields. Without one, the exception is swallowed and this step
        // is skipped.
        try { fSch = Targets.Fish.class.getField("school"); } catch (Throwable ignore) {}
        if (fSch != null) for (int o = 0; o < n; o++) {
            try {
                Object v = fSch.get(fish.get(o));
                // A Boolean is used directly, a Number counts when non-zero, and any other
                // non-null value counts as true; read failures leave the kind as it was. This step
                // can only promote fish to schools.
                boolean sch = v instanceof Boolean ? (Boolean) v : (v instanceof Number ? ((Number) v).doubleValue() != 0 : v != null);
                if (sch) kind[o] = 2;
            } catch (Throwable ignore) {}
        }
        return kind;
    }

    /**
     * Builds up to four batches: common and mirror fish (mode 3), school fish (mode 4) and fish
     * shadows (mode 5). Each fish gets a 16-float slot, a grey colour and a 4-float extra record.
     * Only fish that snap to the bottom within 1.0 are placed.
     */
    private static void fish(SceneData d, List<Targets.Fish> list, ArrayList<Batch> out) {
        int n = list.size(); int[] kind = fishKinds(list);
        Batch[] g = new Batch[2]; int[] cnt = new int[2]; g[0] = fishGeometry(0); g[1] = fishGeometry(1);
        g[0].name = "peces comunes"; g[1].name = "peces espejo";
        // cnt counts kinds 0 and 1 and nS counts schools; they size the buffers, which keep at
        // least one slot.
        int nS = 0; for (int o = 0; o < n; o++) if (kind[o] == 2) nS++; else cnt[kind[o]]++;
        for (int k = 0; k < 2; k++) {
            g[k].mats = new float[Math.max(1, cnt[k]) * 16]; g[k].cols = new float[Math.max(1, cnt[k]) * 3];
            g[k].extra = new float[Math.max(1, cnt[k]) * 4]; g[k].mode = 3;
        }
        Batch gs = fishGeometry(2); gs.name = "alburnos"; gs.mode = 4;
        gs.mats = new float[Math.max(1, SHOAL * nS) * 16]; gs.cols = new float[Math.max(1, SHOAL * nS) * 3];
        gs.extra = new float[Math.max(1, SHOAL * nS) * 4];
        Batch sha = new Batch(); sha.name = "sombras peces"; shadowGeo(sha); sha.mode = 5;
        sha.mats = new float[n * 16]; sha.extra = new float[n * 4];
        // Each batch has its own cursor: pos per kind, sPos for school fish and shOff for shadows.
        // cardSeq numbers the schools.
        int[] pos = new int[2]; int sPos = 0, cardSeq = 0, shOff = 0;
        for (int o = 0; o < n; o++) {
            Targets.Fish f = list.get(o);
            // The heading gets a fixed offset from (o·2.399) mod 1, within ±0.4. Fish 1 gives
            // (0.399 − 0.5)·0.8 ≈ −0.08.
            double ang = f.dir + ((o * 2.399) % 1 - 0.5) * 0.8;
            boolean coast = snap(d, f.x, f.y, 1.0) != null;
            // Off-grid fish get length 0, which also zeroes amp. wid goes from 0.8 at length 0.35
            // to 1.35 at length 0.8, and amp = 0.25·min(1, 1.5·len).
            double len = coast ? fishLen(f) : 0, wid = 0.8 + Math.max(0, Math.min(1, (len - 0.35) / 0.45)) * 0.55, amp = Math.min(1, len * 1.5) * 0.25;
            float[] q = M3.mul(M3.axisAngle(0, 1, 0, ang),
                    M3.axisAngle(0, 0, 1, Math.max(-0.35, Math.min(0.35, Math.atan2(f.rise, Math.max(0.25, f.run))))));
            // Position is local: y is the fish's own negative depth, not the bottom, and z is cz
            // minus world y.
            double lx = f.x - d.cx, ly = -f.depth, lz = d.cz - f.y;
            M3.Rand PR = new M3.Rand(o * 9173L + 5L);
            // The first draw is discarded and sSwim uses the second, so removing this call changes
            // every swim shade. sSwim never exceeds 1.
            PR.next();
            double sSwim = Math.min(1.0, 1 + (PR.next() - 0.5) * 0.12);
            // Kinds 0 and 1 each write into their own batch with their own cursor; off-grid fish
            // are skipped.
            if (kind[o] < 2 && coast) {
                Batch b = g[kind[o]]; int i = pos[kind[o]]++;
                // The cross-section scale grows with wid, from 0.9·len at wid 0.8 to 1.1·len at
                // 1.35.
                float fw = (float) (len * (0.9 + (wid - 0.8) / 0.55 * 0.2));
                M3.compose(b.mats, i * 16, (float) lx, (float) ly, (float) lz, q,
                        (float) len, fw, fw);
                float s = (float) sSwim; b.cols[i * 3] = s; b.cols[i * 3 + 1] = s; b.cols[i * 3 + 2] = s;
                // extra holds the fish index, heading and amplitude; its fourth float stays 0 in
                // these batches.
                b.extra[i * 4] = o; b.extra[i * 4 + 1] = (float) ang; b.extra[i * 4 + 2] = (float) amp;
            }
            if (kind[o] == 2) {
                // Member offsets bx and bz are rotated by ang around the school centre; by goes
                // into extra rather than into the position.
                int cardSeed = cardSeq * SHOAL; cardSeq++; double caC = Math.cos(ang), caS = Math.sin(ang);
                for (int j = 0; j < SHOAL; j++) {
                    M3.Rand R = new M3.Rand(((o * 97L + j) * 131L + 7L));
                    double bx = (R.next() - 0.5) * 1.1, bz = (R.next() - 0.5) * 0.9, by = (R.next() - 0.5) * 0.35;
                    double si = coast ? 0.12 + R.next() * 0.06 : 0, ph = R.next() * 6.28;
                    if (si <= 0) continue;
                    int i = sPos++; M3.compose(gs.mats, i * 16, (float) (lx + bx * caC + bz * caS), (float) ly,
                            (float) (lz - bx * caS + bz * caC), q, (float) si, (float) si, (float) si);
                    // After compose, element 3 of each school slot is overwritten with a phase.
                    gs.mats[i * 16 + 3] = (float) ph;
                    // The shade is seeded from the running school number and member index, not
                    // from the fish index.
                    float s = (float) Math.min(1.0, 1 + (new M3.Rand((cardSeed + j) * 7919L + 3L).next() - 0.5) * 0.1);
                    gs.cols[i * 3] = s; gs.cols[i * 3 + 1] = s; gs.cols[i * 3 + 2] = s;
                    gs.extra[i * 4] = o; gs.extra[i * 4 + 1] = (float) ang; gs.extra[i * 4 + 2] = (float) amp;
                    gs.extra[i * 4 + 3] = (float) by;
                }
            }
            // Shadows go only under snapped fish whose point is on the grid, 0.01 above the
            // bottom.
            float dh = depthAt(d, lx, lz);
            if (!Float.isNaN(dh) && coast) {
                // The shadow lengthens as the fish rises above the bottom, capped at 3. Example:
                // len 0.5 and gap 2 give 0.5·1.6 = 0.8, which is scaled to 1.6 by 0.96.
                double gap = Math.max(0, dh - f.depth), lenS = Math.min(3.0, len * (0.7 + 0.45 * gap));
                M3.compose(sha.mats, shOff * 16, (float) lx, (float) (-dh + 0.01f), (float) lz,
                        M3.axisAngle(0, 1, 0, f.dir), (float) (lenS * 2), 1f, (float) (lenS * 1.2));
                // Element 3 stores a weight that falls with gap: 1 at gap 0 (1.3 clamped), 1.3/2.8
                // ≈ 0.46 at gap 2, and never below 0.12.
                sha.mats[shOff * 16 + 3] = (float) Math.max(0.12, Math.min(1, 1.3 / (1 + gap * 0.9)));
                sha.extra[shOff * 4] = o; sha.extra[shOff * 4 + 1] = (float) ang; sha.extra[shOff * 4 + 2] = (float) amp;
                shOff++;
            }
        }
        for (int k = 0; k < 2; k++) { g[k].count = pos[k]; if (pos[k] > 0) out.add(g[k]); }
        gs.count = sPos; if (gs.count > 0) out.add(gs);
        sha.count = shOff; if (sha.count > 0) { sha.tex = shadowTex(); sha.unlit = true; sha.blend = true; out.add(sha); }
        // The logged counts are planned fish per kind, including fish later skipped as off-grid.
        SceneBuilder.log("peces: " + cnt[0] + " carpas comunes, " + cnt[1] + " carpas espejo, " + nS + " bancos de alburnos");
    }

    static Batch fishGeometry(int type) {
        return FishGeo.build(type);
    }

    /**
     * Unit quad in the XZ plane at y = 0 with normal +y, made of two triangles. Both fish shadows
     * and decal shadows use it.
     */
    private static void shadowGeo(Batch b) {
        b.pos = new float[]{-0.5f, 0, -0.5f, 0.5f, 0, -0.5f, -0.5f, 0, 0.5f, 0.5f, 0, 0.5f};
        b.nor = new float[]{0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0};
        b.uv = new float[]{0, 1, 1, 1, 0, 0, 1, 0};
        b.idx = new int[]{0, 2, 1, 1, 2, 3};
    }

    /**
     * Turns shadow points (world x, world y, size) into decals on the bottom. The slope comes from
     * forward differences over 0.3 in x and z, and a missing neighbour counts as flat. Points
     * whose normal has y below 0.85 are skipped: a slope of 0.5 gives 0.894 and is kept, while 0.7
     * gives 0.819 and is dropped.
     */
    private static Batch shadowBatch(SceneData d, ArrayList<float[]> pts) {
        Batch b = new Batch(); b.name = "sombras"; shadowGeo(b); b.tex = shadowTex();
        b.unlit = true; b.blend = true; int n = pts.size();
        b.mats = new float[n * 16]; int off = 0;
        for (int i = 0; i < n; i++) {
            float[] s = pts.get(i); double lx = s[0] - d.cx, lz = d.cz - s[1];
            float h = depthAt(d, lx, lz);
            float hp = depthAt(d, lx + 0.3, lz), hn = depthAt(d, lx, lz + 0.3);
            if (Float.isNaN(h)) continue;
            double dx = !Float.isNaN(hp) ? (hp - h) / 0.3 : 0, dzv = !Float.isNaN(hn) ? (hn - h) / 0.3 : 0;
            float[] nv = nrm(dx, 1, dzv); if (nv[1] < 0.85f) continue;   // no proyectar contra paredes
            float[] qq = M3.fromUnitVectors(0, 1, 0, nv[0], nv[1], nv[2]);
            float sc = Math.min(1.2f, s[2]);
            // The decal sits 0.005 above the bottom, and its size is 2·min(1.2, s[2]), so at most
            // 2.4 across.
            M3.compose(b.mats, off * 16, (float) lx, -h + 0.005f, (float) lz, qq, 2 * sc, 1f, 2 * sc);
            off++;
        }
        b.count = off; return b;
    }

    /**
     * Floating points, 1800 in lite mode and 3500 otherwise, with each coordinate drawn as
     * next·12. The mask has one byte per grid cell in d.mark's order: 0xFF where marked, 0
     * elsewhere.
     */
    private static Batch motes(SceneData d, boolean lite) {
        Batch b = new Batch(); b.name = "motas"; b.points = true;
        int n = lite ? 1800 : 3500; M3.Rand R = new M3.Rand(99L);
        b.pos = new float[n * 3]; for (int i = 0; i < n * 3; i++) b.pos[i] = (float) (R.next() * 12);
        b.count = n;
        b.blend = true; b.mask = new byte[d.gw * d.gh];
        for (int i = 0; i < b.mask.length; i++) b.mask[i] = d.mark[i] ? (byte) 0xFF : 0;
        return b;
    }

    /**
     * Built fresh on every call: a 64×64 black radial gradient whose alpha falls from 0x61 at the
     * centre to 0x29 at 55% of the radius and to 0 at the edge.
     */
    static Bitmap shadowTex() {
        Bitmap bm = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm); Paint p = new Paint();
        p.setShader(new RadialGradient(32f, 32f, 32f, new int[]{0x61000000, 0x29000000, 0},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0f, 0f, 64f, 64f, p);
        return bm;
    }

    // Barco: mesh .nbt (cabecera "NBT1", numero de triangulos, origen, escala y
    // coordenadas int16 cuantizadas). Se centra en XY, se apoya en Z minimo y se pasa a Y-arriba;
    // el color por cara sale de la orientacion y la posicion normalizada del triangulo.
    static Batch boat(InputStream nbt) throws IOException {
        // Reads the whole stream into memory in 64 KiB chunks until read returns 0 or −1, then
        // closes it; the stream is consumed even when the magic check then fails.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] bb = new byte[65536]; int n;
        while ((n = nbt.read(bb)) > 0) os.write(bb, 0, n);
        nbt.close(); byte[] buf = os.toByteArray();
        ByteBuffer dv = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        // The header is little-endian: 4-byte magic, int triangle count at offset 4, float origin
        // x, y, z at 8, 12 and 16, and scale at 20. Vertex data starts at 24.
        if (!(buf[0] == 'N' && buf[1] == 'B' && buf[2] == 'T' && buf[3] == '1')) return null;   // magic
        int nTri = dv.getInt(4); float mx = dv.getFloat(8), my = dv.getFloat(12), mz = dv.getFloat(16), scv = dv.getFloat(20);
        int nf = nTri * 9;
        float[] P = new float[nf]; float mnx = 1e30f, mxx = -1e30f, mny = 1e30f, mxy = -1e30f, mnz = 1e30f, mxz = -1e30f;
        for (int i = 0; i < nf; i++) {
            // Each int16 maps to ±scale around its axis origin, with the axis chosen by i % 3, and
            // the per-axis bounds are tracked in the same pass. Example: 16384 with scale 2 and
            // origin 1 gives about 2.0.
            float v = dv.getShort(24 + i * 2) / 32767f * scv + (i % 3 == 0 ? mx : (i % 3 == 1 ? my : mz)); P[i] = v;
            int ax = i % 3;
            if (ax == 0) { if (v < mnx) mnx = v; if (v > mxx) mxx = v; }
            else if (ax == 1) { if (v < mny) mny = v; if (v > mxy) mxy = v; }
            else { if (v < mnz) mnz = v; if (v > mxz) mxz = v; }
        }
        // A spanZ of 0 is replaced by 1 so that zn stays finite.
        float cxB = (mnx + mxx) / 2, cyB = (mny + mxy) / 2, spanZ = mxz - mnz, spanX = mxx - mnx, spanY = mxy - mny;
        if (spanZ == 0) spanZ = 1;

        float[] HULL_BASE = {0.035f, 0.038f, 0.045f};
        float[] TRIM = {0.78f, 0.80f, 0.84f};
        float[] WHITE = {0.94f, 0.95f, 0.97f};
        float[] RUST = {0.62f, 0.30f, 0.14f};
        float[] DARK = {0.16f, 0.17f, 0.20f};

        Batch b = new Batch(); b.name = "barco";
        b.pos = new float[nf]; b.vcol = new float[nf]; b.uv = new float[nTri * 6]; b.idx = new int[nTri * 3];
        for (int t = 0; t < nf; t += 9) {
            // normal de cara
            float ux = P[t + 3] - P[t], uy = P[t + 4] - P[t + 1], uz = P[t + 5] - P[t + 2];
            float vx = P[t + 6] - P[t], vy = P[t + 7] - P[t + 1], vz = P[t + 8] - P[t + 2];
            float nx2 = uy * vz - uz * vy, ny2 = uz * vx - ux * vz, nz2 = ux * vy - uy * vx;
            float ln = (float) Math.sqrt(nx2 * nx2 + ny2 * ny2 + nz2 * nz2); if (ln == 0) ln = 1;
            // horiz is |n.z| of the face normal in file space, where Z is up: near 1 for flat
            // faces and near 0 for walls.
            float horiz = Math.abs(nz2 / ln);
            float zn = ((P[t + 2] + P[t + 5] + P[t + 8]) / 3 - mnz) / spanZ;
            float xn = ((P[t] + P[t + 3] + P[t + 6]) / 3 - cxB) / spanX;
            float yn = ((P[t + 1] + P[t + 4] + P[t + 7]) / 3 - cyB) / spanY;
            float[] c;
            // The rules are tested in order and the first match wins: near the centre line in the
            // top 10% is dark, high flat faces are white, flat faces near the middle are rust, the
            // band at 60.5–62.5% of height is trim, and everything else gets the hull colour.
            if (zn > 0.90f && Math.abs(xn) < 0.09f) c = DARK;
            else if (horiz > 0.55f && zn > 0.55f) c = WHITE;
            else if (horiz > 0.55f && Math.abs(xn) < 0.28f && Math.abs(yn) < 0.30f) c = RUST;
            else if (zn >= 0.605f && zn < 0.625f) c = TRIM;
            else c = HULL_BASE;
            for (int v = 0; v < 3; v++) {
                int o = t + v * 3;
                // Converts Z-up to Y-up: x is centred, the new y is height above the lowest point,
                // and the new z is minus the centred file y. Example: file (cxB+1, cyB+2, mnz+3)
                // becomes (1, 3, −2).
                b.pos[o] = P[o] - cxB; b.pos[o + 1] = P[o + 2] - mnz; b.pos[o + 2] = -(P[o + 1] - cyB);
                b.vcol[o] = c[0]; b.vcol[o + 1] = c[1]; b.vcol[o + 2] = c[2];
            }
        }
        // Vertices sin compartir: indice 1:1.
        for (int v = 0; v < nTri * 3; v++) b.idx[v] = v;
        // No vertex is shared between triangles, so normals() gives each triangle flat shading.
        b.nor = normals(b.pos, b.idx);
        b.metal = 0.55f; b.rough = 0.22f;
        // One instance with a zeroed 16-float slot. boatLen is the span along file y, which maps
        // to z after conversion.
        b.count = 1; b.mats = new float[16]; b.doubleSide = true;
        b.boatLen = spanY;
        return b;
    }

    /**
     * A single triangle with its apex at the origin and its base edge at y = −1 from x −1 to 1,
     * normal +z. The apex colour is darker than the two base corners, and it is drawn as one
     * unlit, blended, double-sided instance.
     */
    static Batch beam() {
        Batch b = new Batch(); b.name = "abanico";
        b.pos = new float[]{0, 0, 0, -1, -1, 0, 1, -1, 0};
        b.nor = new float[]{0, 0, 1, 0, 0, 1, 0, 0, 1};
        b.uv = new float[6];
        b.vcol = new float[]{0.55f, 0.45f, 0.18f, 1f, 0.97f, 0.72f, 1f, 0.97f, 0.72f};
        b.idx = new int[]{0, 1, 2}; b.unlit = true; b.blend = true; b.doubleSide = true;
        b.count = 1; b.mats = new float[16]; return b;
    }

    // Normales por vertice: suma de normales de cara (sin normalizar) y normalizacion final.
    static float[] normals(float[] p, int[] idx) {
        float[] n = new float[p.length];
        // (c − b) × (a − b) equals (b − a) × (c − a), so counter-clockwise triangles face along
        // their normal. The sums stay unnormalised, so larger triangles weigh more at shared
        // vertices.
        for (int t = 0; t < idx.length; t += 3) {
            int a = idx[t] * 3, b = idx[t + 1] * 3, c = idx[t + 2] * 3;
            float ux = p[c] - p[b], uy = p[c + 1] - p[b + 1], uz = p[c + 2] - p[b + 2];
            float vx = p[a] - p[b], vy = p[a + 1] - p[b + 1], vz = p[a + 2] - p[b + 2];
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            for (int k : new int[]{a, b, c}) { n[k] += nx; n[k + 1] += ny; n[k + 2] += nz; }
        }
        for (int k = 0; k < n.length; k += 3) {
            float l = (float) Math.sqrt(n[k] * n[k] + n[k + 1] * n[k + 1] + n[k + 2] * n[k + 2]);
            // Vertices used by no triangle, or only by degenerate ones, keep a zero normal.
            if (l > 0) { n[k] /= l; n[k + 1] /= l; n[k + 2] /= l; }
        }
        return n;
    }
    /**
     * Unit face normal with the same orientation as in normals(); the length is divided without a
     * check, so the three points must not be collinear.
     */
    private static float[] triN(float[] a, float[] b, float[] c) {
        float ux = c[0] - b[0], uy = c[1] - b[1], uz = c[2] - b[2], vx = a[0] - b[0], vy = a[1] - b[1], vz = a[2] - b[2];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz); return new float[]{nx / l, ny / l, nz / l};
    }
    private static float[] toF(ArrayList<Float> l) { float[] a = new float[l.size()]; for (int i = 0; i < a.length; i++) a[i] = l.get(i); return a; }
    private static int[] toI(ArrayList<Integer> l) { int[] a = new int[l.size()]; for (int i = 0; i < a.length; i++) a[i] = l.get(i); return a; }

    /**
     * Standard HSL channel helper: t is wrapped once into [0,1], and the channel ramps up from p
     * over the first sixth, holds at q until one half, ramps down until two thirds, and is p after
     * that.
     */
    private static double hue(double p, double q, double t) {
        if (t < 0) t += 1; if (t > 1) t -= 1;
        if (t < 1.0 / 6) return p + (q - p) * 6 * t;
        if (t < 0.5) return q; if (t < 2.0 / 3) return p + (q - p) * 6 * (2.0 / 3 - t);
        return p;
    }

    /**
     * Holds shared mesh arrays (pos, nor, uv, vcol, idx) and count instances, each with 16 floats
     * in mats, 3 in cols and 4 in extra, plus material settings. Defaults are rough 0.8, metal 0,
     * alphaTest 0 and a white base colour.
     */
    static final class Batch {
        boolean blend;
        float boatLen;
        float bump;
        float[] cols;
        int count;
        boolean doubleSide;
        float emissB;
        float emissG;
        float emissR;
        float[] extra;
        boolean flat;
        int[] idx;
        byte[] mask;
        float[] mats;
        int mode;
        String name;
        float[] nor;
        boolean points;
        float[] pos;
        boolean rock;
        float scales;
        boolean sway;
        boolean swayAlgae;
        Bitmap tex;
        boolean unlit;
        float[] uv;
        float[] vcol;
        float rough = 0.8f;
        float metal = 0.0f;
        float alphaTest = 0.0f;
        float[] color = {1.0f, 1.0f, 1.0f};
    }
}
