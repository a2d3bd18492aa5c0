/*
 * Builds the instanced render batches for an underwater scene from the targets attached to a
 * SceneData: weed patches, a bed raster of dense plants, branching trees, rocks and rock clusters,
 * fish with their bottom shadows, contact shadows and drifting motes, plus a standalone boat mesh
 * and a beam fan. build runs the generators in a fixed order and collects every Batch in one list;
 * weed and trees also append shadow spots to a shared marks list that shadowBatch turns into
 * decals. Each generator fills a template mesh (algaeGeo, cylinder, icoRock, fishGeometry) with
 * one 16-float transform and one colour per instance. Placement goes through depthAt and seat,
 * which move between the targets' (x, y) frame and scene space (x - cx, -depth, cz - y). Colours
 * start in HSL, are darkened by depthTint and blended toward entries of a 1024-colour depth table.
 * Procedural textures are cached in static fields behind synchronized getters.
 */
package es.sylalin.visor3d;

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

final class Objects3D {

    /**
     * Read once at class initialisation to fix SHOAL, and again on every call by weed and rocks;
     * while it is true, chained weeds get no bridging plants, rocks get no satellite stones and
     * each school point yields one fish. Changing it later does not change SHOAL.
     */
    static boolean NO_INVENT = true;

    static final boolean ALG = true;

    /**
     * Fish drawn per school point; fixed from NO_INVENT when the class initialises.
     */
    private static final int SHOAL = NO_INVENT ? 1 : 9;

    /**
     * One drawable: a template mesh (pos, nor, uv, vcol, idx) shared by count instances, whose
     * transforms sit in mats (16 floats each), colours in cols (3 each) and, for fish,
     * per-instance values in extra (4 each). For point batches pos holds the points themselves and
     * count their number.
     */
    static final class Batch {
        String name;
        float[] pos;
        float[] nor;
        float[] uv;
        float[] vcol;
        int[] idx;
        float[] mats;
        float[] cols;
        int count;
        Bitmap tex;
        float rough = 0.8f;
        float metal = 0f;
        float emissR, emissG, emissB;
        float alphaTest;
        boolean sway, swayAlgae, flat, rock, blend, points, unlit, doubleSide;
        float bump;
        byte[] mask;
        float[] extra;
        int mode;
        float scales;
        float boatLen;
        float[] color = {1, 1, 1};
    }

    private Objects3D() {}

    /**
     * Linear-space water colour that depthTint pulls deeper colours toward.
     */
    private static final float[] WATER = lin(new float[]{0.11372549f, 0.2901961f, 0.36078432f});

    /**
     * Standard sRGB-to-linear decode per channel: a linear segment up to 0.04045 and a 2.4 power
     * curve above it; for example 0.5 decodes to about 0.214.
     */
    static float[] lin(float[] c) {
        float[] o = new float[3];
        for (int i = 0; i < 3; i++) {
            o[i] = c[i] <= 0.04045f ? c[i] * 0.07739938f
                    : (float) Math.pow(c[i] * 0.9478673f + 0.0521327f, 2.4000000953674316);
        }
        return o;
    }

    /**
     * Nearest-cell lookup with no interpolation: scene x and z are turned back into grid column (x
     * + cx) / cell and row (cz - z) / cell. Returns NaN outside the grid or on an unmarked cell.
     */
    static float sampleDepth(SceneData sd, float x, float z) {
        int i = Math.round((x + sd.cx) / sd.cell);
        int k = Math.round((sd.cz - z) / sd.cell);
        if (i >= 0 && k >= 0 && i < sd.gw && k < sd.gh && sd.mark[k * sd.gw + i]) {
            return sd.height[k * sd.gw + i];
        }
        return Float.NaN;
    }

    /**
     * Maps depth linearly from [minD, maxD] onto entry 0..1023 of an RGB byte table, clamped at
     * both ends, so txt must hold at least 3072 bytes. The 0.01 floor on the span avoids dividing
     * by zero when minD equals maxD. Example: minD 0, maxD 10, d 5 gives 511.5, rounded to 512, so
     * bytes 1536..1538 are read.
     */
    static float[] env(SceneData sd, byte[] txt, float d) {
        int idx = Math.max(0, Math.min(1023, Math.round(
                (d - sd.minD) / Math.max(0.01f, sd.maxD - sd.minD) * 1023f))) * 3;
        return lin(new float[]{
                (txt[idx] & 0xFF) / 255f, (txt[idx + 1] & 0xFF) / 255f, (txt[idx + 2] & 0xFF) / 255f});
    }

    /**
     * Entry point. Order of the result: individual weeds, bed plants, trees, rocks, fish batches,
     * contact shadows and finally motes; generators with nothing to place add no batch. light
     * lowers the bed plant cap and the mote count. Timings and per-batch counts are logged.
     */
    static ArrayList<Batch> build(SceneData sd, byte[] txt, boolean light) {
        ArrayList<Batch> out = new ArrayList<>();
        Targets.Result tg = sd.tg;
        // Without targets the list stays empty; not even motes are added.
        if (tg == null) return out;
        long ta = System.currentTimeMillis();
        ArrayList<float[]> marks = new ArrayList<>();
        if (tg.struct != null) {
            // When bed rasters exist, weeds flagged as bed are left to the bed generator so they
            // are not drawn twice; without rasters every weed is placed individually.
            if (tg.struct.bedHt != null && tg.struct.bedP != null) {
                List<Targets.Weed> vivos = new ArrayList<>();
                for (Targets.Weed w : tg.struct.weed) {
                    if (!w.bed) vivos.add(w);
                }
                weed(sd, txt, vivos, out, marks);
                bed(sd, txt, tg.struct, light, out);
            } else {
                weed(sd, txt, tg.struct.weed, out, marks);
            }
            trees(sd, txt, tg.struct.trees, out, marks);
        }
        long tb = System.currentTimeMillis();
        rocks(sd, txt, tg.rocks, tg.struct != null ? tg.struct.rocky : null, out);
        long tc = System.currentTimeMillis();
        if (tg.fish != null && !tg.fish.isEmpty()) {
            fish(sd, tg.fish, out);
        }
        long td = System.currentTimeMillis();
        // marks is filled only by weed and trees, so rocks and fish never add contact shadows
        // here.
        if (!marks.isEmpty()) {
            Batch sh = shadowBatch(sd, marks);
            if (sh.count > 0) out.add(sh);
        }
        // Motes are added whenever targets exist, even if every other generator placed nothing.
        out.add(motes(sd, light));
        StringBuilder msg = new StringBuilder("objetos plataforma:");
        for (Batch b : out) msg.append(' ').append(b.name).append('=').append(b.count);
        msg.append(" \u00b7 vegetacion/arboles ").append(tb - ta)
                .append(" ms, piedras ").append(tc - tb)
                .append(" ms, peces ").append(td - tc)
                .append(" ms, resto ").append(System.currentTimeMillis() - td).append(" ms");
        SceneBuilder.log(msg.toString());
        return out;
    }

    /**
     * Converts HSL in [0,1] to RGB. Hue is wrapped into [0,1) first, e.g. -0.1 becomes 0.9;
     * saturation and lightness are clamped.
     */
    private static double[] hsl(double h, double s, double l) {
        h = ((h % 1) + 1) % 1;
        s = Math.max(0, Math.min(1, s));
        l = Math.max(0, Math.min(1, l));
        // Zero saturation is a grey with every channel equal to lightness.
        if (s == 0) return new double[]{l, l, l};
        double q = l <= 0.5 ? l * (1 + s) : l + s - l * s;
        double p = 2 * l - q;
        return new double[]{hue(p, q, h + 1.0 / 3.0), hue(p, q, h), hue(p, q, h - 1.0 / 3.0)};
    }

    /**
     * Inverse of hsl: returns hue, saturation and lightness in [0,1], with hue and saturation 0
     * for greys. The +6 term keeps hue non-negative when red is the maximum and blue exceeds
     * green.
     */
    private static double[] getHSL(double[] c) {
        double r = c[0], g = c[1], b = c[2];
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double h, s;
        double l = (max + min) / 2;
        if (min == max) {
            h = s = 0;
        } else {
            double d = max - min;
            s = l <= 0.5 ? d / (max + min) : d / (2 - max - min);
            if (max == r) {
                h = (g - b) / d + (g < b ? 6 : 0);
            } else if (max == g) {
                h = (b - r) / d + 2;
            } else {
                h = (r - g) / d + 4;
            }
            h /= 6;
        }
        return new double[]{h, s, l};
    }

    /**
     * Moves col toward t by fraction a in place: a = 0 keeps col, a = 1 copies t.
     */
    private static void lerp(double[] col, float[] t, double a) {
        for (int k = 0; k < 3; k++) {
            col[k] += (t[k] - col[k]) * a;
        }
    }

    /**
     * Darkening strength g ramps from 0 at depth 1.5 to 1 at 13.5 and stays 1 deeper. Example:
     * depth 7.5 gives g 0.5, so saturation is multiplied by 0.725, lightness by 0.825, then the
     * colour moves 15% toward WATER. Shallower than 1.5 the colour is untouched.
     */
    private static void depthTint(double[] col, double d) {
        double g = Math.max(0, Math.min(1, (d - 1.5) / 12.0));
        if (g <= 0) return;
        double[] hsl = getHSL(col);
        System.arraycopy(hsl(hsl[0], hsl[1] * (1 - 0.55 * g), hsl[2] * (1 - 0.35 * g)), 0, col, 0, 3);
        lerp(col, WATER, g * 0.3);
    }

    /**
     * Writes instance i's colour into slots 3i..3i+2.
     */
    private static void putCol(float[] cols, int i, double[] col) {
        cols[i * 3] = (float) col[0];
        cols[i * 3 + 1] = (float) col[1];
        cols[i * 3 + 2] = (float) col[2];
    }

    /**
     * Bottom value at scene position (x, z), which callers negate into a y coordinate. The nearest
     * grid cell must be inside the grid and marked, else NaN. When the floor cell and its right,
     * lower and diagonal neighbours are all inside and marked, the four are blended bilinearly;
     * otherwise the nearest cell is returned unblended.
     */
    static float depthAt(SceneData sd, double x, double z) {
        double fx = (x + sd.cx) / sd.cell;
        double fz = (sd.cz - z) / sd.cell;
        long oi = Math.round(fx);
        long oz = Math.round(fz);
        int gw = sd.gw, gh = sd.gh;
        if (oi < 0 || oz < 0 || oi >= gw || oz >= gh) return Float.NaN;
        int cel = (int) oz * gw + (int) oi;
        if (!sd.mark[cel]) return Float.NaN;
        int i = (int) Math.floor(fx);
        int k = (int) Math.floor(fz);
        // Near the last column or row there is no second neighbour, so the nearest cell value is
        // used.
        if (i < 0 || k < 0 || i + 1 >= gw || k + 1 >= gh) return sd.height[cel];
        int c00 = k * gw + i, c10 = c00 + 1, c01 = c00 + gw, c11 = c01 + 1;
        if (!sd.mark[c00] || !sd.mark[c10] || !sd.mark[c01] || !sd.mark[c11]) {
            return sd.height[cel];
        }
        // Example: fx 2.3 and fz 4.6 use cells (2,4), (3,4), (2,5), (3,5) with weights 0.3 across
        // and 0.6 down; the nearest cell checked above was (2,5).
        double fi = fx - i;
        double fkz = fz - k;
        double y0 = sd.height[c00] * (1 - fi) + sd.height[c10] * fi;
        double y1 = sd.height[c01] * (1 - fi) + sd.height[c11] * fi;
        return (float) (y0 * (1 - fkz) + y1 * fkz);
    }

    /**
     * Takes a point in the targets' frame; depthAt's conversion undoes the one done here, so this
     * tests whether the nearest cell of (x / cell, y / cell) is marked.
     */
    private static boolean onBottom(SceneData sd, double x, double z) {
        return !Float.isNaN(depthAt(sd, x - sd.cx, sd.cz - z));
    }

    /**
     * Returns the point itself if it is on the bottom, else searches rings of radius 0.25, 0.5,
     * ... up to span with 16 directions each and returns the first marked hit; null when nothing
     * is found. With span 1.5 that is at most 96 probes.
     */
    private static double[] snap(SceneData sd, double bx, double bz, double span) {
        if (onBottom(sd, bx, bz)) return new double[]{bx, bz};
        for (double r = 0.25; r <= span; r += 0.25) {
            for (int i = 0; i < 16; i++) {
                double ang = (double) i / 16 * Math.PI * 2;
                double x = bx + Math.cos(ang) * r;
                double z = bz + Math.sin(ang) * r;
                if (onBottom(sd, x, z)) return new double[]{x, z};
            }
        }
        return null;
    }

    /**
     * Turns a targets-frame point into scene space {x - cx, -depth, cz - y}, using the fallback
     * depth dFb when the grid has no value there.
     */
    private static double[] seat(SceneData sd, double x, double z, double dFb) {
        double px = x - sd.cx;
        double pz = sd.cz - z;
        float dp = depthAt(sd, px, pz);
        double d = Double.isNaN(dp) ? dFb : dp;
        return new double[]{px, -d, pz};
    }

    private static float[] envD(SceneData sd, byte[] txt, double d) {
        return env(sd, txt, (float) d);
    }

    /**
     * Returns a unit vector; a zero input stays zero instead of dividing by zero.
     */
    private static float[] nrm(double x, double y, double z) {
        double n = Math.sqrt(x * x + y * y + z * z);
        if (n == 0) n = 1;
        return new float[]{(float) (x / n), (float) (y / n), (float) (z / n)};
    }

    /**
     * Places plant instances on the algae ribbon around each weed, adds bridging plants between
     * chained neighbours when enabled, and records contact-shadow spots in marks as {x, y, radius}
     * in the targets' frame.
     */
    private static void weed(SceneData sd, byte[] txt, List<Targets.Weed> weeds,
                             ArrayList<Batch> out, ArrayList<float[]> marks) {
        int n = weeds.size();
        if (n == 0) return;
        // Indices are sorted by the weed's i field so neighbours along that field can be chained.
        Integer[] ord = new Integer[n];
        for (int i = 0; i < n; i++) ord[i] = i;
        Arrays.sort(ord, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Integer.compare(weeds.get(a).i, weeds.get(b).i);
            }
        });
        int[] nxt = new int[n];
        Arrays.fill(nxt, -1);
        // Each weed links to the next one in sorted order only if their i values differ by at most
        // 80; otherwise nxt stays -1.
        for (int k = 0; k + 1 < n; k++) {
            if (weeds.get(ord[k + 1]).i - weeds.get(ord[k]).i <= 80) nxt[ord[k]] = ord[k + 1];
        }
        double[] sep = new double[n];
        int[] planC = new int[n];
        int[] extra = new int[n];
        int total = 0;
        for (int i = 0; i < n; i++) {
            Targets.Weed w = weeds.get(i);
            // Plants per weed, from 16 up to 40, grow with area and with con above 35. Example:
            // area 1200 and con 45 give 16 + 10 + 4.5 = 30.5, rounded to 31.
            planC[i] = (int) Math.round(Math.max(16,
                    Math.min(40, 16 + w.area / 120.0 + Math.max(0, w.con - 35) * 0.45)));
            if (nxt[i] >= 0) {
                Targets.Weed w2 = weeds.get(nxt[i]);
                double d = Math.hypot(w2.x - w.x, w2.y - w.y);
                // Bridging uses the horizontal distance only when NO_INVENT is false and the two
                // weeds are 0.2 to 1.5 apart; otherwise sep stays 0 and extra below is 0.
                sep[i] = (!NO_INVENT && d > 0.2 && d <= 1.5) ? d : 0;
            }
            extra[i] = sep[i] > 0 ? (int) Math.round(sep[i] * planC[i] * 1.1) : 0;
            total += planC[i] + extra[i];
        }
        Batch b = algaeGeo();
        b.name = "vegetacion";
        b.tex = algaTex();
        b.alphaTest = 0.28f;
        b.rough = 0.9f;
        b.sway = true;
        b.swayAlgae = true;
        b.doubleSide = true;
        // Arrays hold the planned maximum (at least one slot); plants that fall off the bottom are
        // skipped, so count may end up smaller.
        b.mats = new float[Math.max(1, total) * 16];
        b.cols = new float[Math.max(1, total) * 3];
        int slot = 0;
        double[] tmp = new double[3];
        for (int ti = 0; ti < n; ti++) {
            Targets.Weed w = weeds.get(ti);
            // Seeding from the list index makes the layout repeat for the same input; every
            // rn.next() call below shifts all later draws, so reordering draws changes the scene.
            M3.Rand rn = new M3.Rand(ti * 7919L + 13);
            int pc = planC[ti];
            double bush = (pc - 16) / 16.0;
            // Scatter radius is depth × 0.1 clamped to [0.15, 1], widened by up to 52% for bushy
            // weeds. Example: depth 5 and bush 0.5 give 0.5 × 1.175 ≈ 0.59.
            double spread = Math.max(0.15, Math.min(1.0, w.depth * 0.1)) * (1.0 + bush * 0.35);
            double con = w.con != 0 ? w.con : 35;
            // A zero con falls back to 35; faint weeds get a fixed low value. long_ raises the
            // saturation chosen in weedCol.
            double long_ = w.faint ? 0.12 : Math.max(0, Math.min(1, (con - 28) / 40.0));
            // Shallow weeds standing tall relative to depth are treated as low growth: shorter,
            // lighter, narrower and closer to vertical.
            boolean lo = w.depth < 1.8 && w.h >= w.depth * 0.45;
            double kHi = lo ? 0.12 : 0.7;
            double ambK = lo ? 0.3 : 0.12;
            float[] envT = envD(sd, txt, w.depth);
            for (int k = 0; k < pc; k++) {
                double ang = rn.next() * Math.PI * 2;
                double rad = Math.sqrt(rn.next()) * spread;
                double x = w.x + Math.cos(ang) * rad;
                double z = w.y + Math.sin(ang) * rad;
                if (!onBottom(sd, x, z)) continue;
                double[] sd2 = seat(sd, x, z, w.depth);
                // The weed's own lean is used only when its le is known; otherwise leanDir picks a
                // random near-vertical tilt.
                double lean = leanDir(rn, Double.isNaN(w.le) ? null : w, kHi, tmp);
                float[] align = M3.fromUnitVectors(0, 1, 0, (float) tmp[0], (float) tmp[1], (float) tmp[2]);
                float[] spin = M3.axisAngle(0, 1, 0, rn.next() * Math.PI * 2);
                float[] rq = M3.mul(align, spin);
                double h = lean * w.h * (lo ? (0.7 + rn.next() * 0.3) : (0.45 + rn.next() * 0.55));
                double wd = (0.7 + rn.next() * 0.9) * (1.0 + 0.6 * bush) * (lo ? 0.35 : 1);
                // The base is pushed 0.04 below the bottom so the ribbon root does not float.
                M3.compose(b.mats, slot * 16, (float) sd2[0], (float) (sd2[1] - 0.04),
                        (float) sd2[2], rq, (float) wd, (float) h, (float) wd);
                double[] c = weedCol(rn, lo, long_);
                depthTint(c, w.depth);
                lerp(c, envT, ambK);
                putCol(b.cols, slot++, c);
            }
            if (extra[ti] > 0) {
                Targets.Weed w2 = weeds.get(nxt[ti]);
                double dx = w2.x - w.x, dz = w2.y - w.y;
                double len = Math.hypot(dx, dz);
                // Unit vector perpendicular to the link in the horizontal plane, used for sideways
                // offsets.
                double nx = -dz / len, nz = dx / len;
                // Lean comes from whichever end of the link has a known le, the first weed
                // preferred.
                Targets.Weed end = !Double.isNaN(w.le) ? w
                        : (!Double.isNaN(w2.le) ? w2 : null);
                for (int k = 0; k < extra[ti]; k++) {
                    double t = rn.next();
                    double off = (rn.next() - 0.5) * 2 * spread * 0.85;
                    double x = w.x + dx * t + nx * off;
                    double z = w.y + dz * t + nz * off;
                    if (!onBottom(sd, x, z)) continue;
                    double dd = w.depth + (w2.depth - w.depth) * t;
                    double[] sd2 = seat(sd, x, z, dd);
                    double lean = leanDir(rn, end, kHi, tmp);
                    float[] align = M3.fromUnitVectors(0, 1, 0, (float) tmp[0], (float) tmp[1], (float) tmp[2]);
                    float[] spin = M3.axisAngle(0, 1, 0, rn.next() * Math.PI * 2);
                    float[] rq = M3.mul(align, spin);
                    // Height follows the two heights linearly along the link and drops by up to
                    // 35% at the strip's sideways edge.
                    double h = lean * (w.h + (w2.h - w.h) * t)
                            * (1 - Math.abs(off) * 0.35 / Math.max(0.01, spread));
                    h *= lo ? (0.7 + rn.next() * 0.3) : (0.45 + rn.next() * 0.55);
                    double wd = (0.7 + rn.next() * 0.9) * (1.0 + 0.6 * bush) * (lo ? 0.35 : 1);
                    M3.compose(b.mats, slot * 16, (float) sd2[0], (float) (sd2[1] - 0.04),
                            (float) sd2[2], rq, (float) wd, (float) h, (float) wd);
                    double[] c = weedCol(rn, lo, long_);
                    depthTint(c, w.depth);
                    lerp(c, envT, ambK);
                    putCol(b.cols, slot++, c);
                }
                // One shadow spot sits at the link's midpoint, sized from spread and link length.
                marks.add(new float[]{(float) (w.x + dx * 0.5), (float) (w.y + dz * 0.5),
                        (float) (spread * 0.9 + len * 0.3)});
            }
            // Weeds at even list positions also get a shadow spot at their centre.
            if (ti % 2 == 0) {
                marks.add(new float[]{(float) w.x, (float) w.y, (float) (spread * 1.1 + w.h * 0.15)});
            }
        }
        b.count = slot;
        if (slot > 0) out.add(b);
    }

    /**
     * Smooth value noise: hashes the four integer corners and blends them with smoothstep weights;
     * results lie in [0,1).
     */
    private static double bedNoise(double x, double z) {
        int i = (int) Math.floor(x), k = (int) Math.floor(z);
        double fx = x - i, fz = z - k;
        double u = fx * fx * (3 - 2 * fx), v = fz * fz * (3 - 2 * fz);
        return (bedHash(i, k) * (1 - u) + bedHash(i + 1, k) * u) * (1 - v)
                + (bedHash(i, k + 1) * (1 - u) + bedHash(i + 1, k + 1) * u) * v;
    }

    /**
     * Raster byte at (x, y), or 0 outside the raster.
     */
    private static double bedAt(byte[] m, int w, int h, int x, int y) {
        return x < 0 || y < 0 || x >= w || y >= h ? 0 : m[y * w + x] & 0xFF;
    }

    /**
     * Bilinear sample of a byte raster in pixel units, fading toward 0 past the raster edges.
     */
    private static double bedBil(byte[] m, int w, int h, double x, double y) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double fx = x - x0, fy = y - y0;
        return (bedAt(m, w, h, x0, y0) * (1 - fx) + bedAt(m, w, h, x0 + 1, y0) * fx) * (1 - fy)
                + (bedAt(m, w, h, x0, y0 + 1) * (1 - fx) + bedAt(m, w, h, x0 + 1, y0 + 1) * fx) * fy;
    }

    /**
     * Expected plants per pixel: a density per square metre of 12 + 24 / height (height floored at
     * 0.45, density capped at 48) times the pixel area. Example: height 1 and mpp 0.5 give 36 ×
     * 0.25 = 9.
     */
    private static double bedN(double eHm, double mpp) {
        double w = Math.min(48, 12 + 24 / Math.max(0.45, eHm));
        return w * mpp * mpp;
    }

    /**
     * Fills the bed raster with plants: each pixel whose mask byte is at least 64 receives a
     * random number of plants scaled so the total stays under a cap. Raster pixel (px, py) maps to
     * targets-frame point (px × mpp, py × mpp).
     */
    static void bed(SceneData sd, byte[] txt, Targets.Struct st, boolean light, ArrayList<Batch> out) {
        int w = st.bedW, h = st.bedH;
        double mpp = st.bedC;
        byte[] mk = st.bedP, dep = st.bedHt;
        double total = 0;
        int n = 0;
        for (int i = 0; i < mk.length; i++) {
            if ((mk[i] & 0xFF) < 64) continue;
            // Depth bytes are scaled by 0.02, so the stored value covers 0..5.1 before the 0.3
            // floor.
            total += bedN(Math.max(0.3, (dep[i] & 0xFF) * 0.02), mpp);
            n++;
        }
        if (n == 0) return;
        int cap = light ? 50000 : 140000;
        // Example: an expected total of 280000 with the 140000 cap gives scale 0.5 for every
        // pixel.
        double scale = Math.min(1, cap / Math.max(1.0, total));
        // Capacity adds one per counted pixel plus 16 because rounding up a fraction below can add
        // one plant per pixel; the inner loop also stops at planN.
        int planN = (int) Math.ceil(total * scale) + n + 16;
        Batch b = algaeGeo();
        b.name = "pradera";
        b.tex = algaTex();
        b.alphaTest = 0.28f;
        b.rough = 0.9f;
        b.sway = true;
        b.swayAlgae = true;
        b.doubleSide = true;
        float[] mats = new float[planN * 16];
        float[] cols = new float[planN * 3];
        int slot = 0;
        // One generator for the whole raster, so the result depends on the row-by-row scan order.
        M3.Rand rn = new M3.Rand(90217);
        double[] tmp = new double[3];
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int i = py * w + px;
                if ((mk[i] & 0xFF) < 64) continue;
                double eHm = Math.max(0.3, (dep[i] & 0xFF) * 0.02);
                double planta = bedN(eHm, mpp) * scale;
                // Stochastic rounding: 2.3 expected plants give 2, plus a third with probability
                // 0.3.
                int kk = (int) Math.floor(planta);
                if (rn.next() < planta - kk) kk++;
                for (int k = 0; k < kk && slot < planN; k++) {
                    // Each plant is jittered within half a pixel of the pixel centre.
                    double bx = px + rn.next() - 0.5, by = py + rn.next() - 0.5;
                    double wx = bx * mpp, wy = by * mpp;
                    // Two noise octaves shift the smoothed mask value so the 0.5 cut below gives
                    // ragged patch edges instead of pixel steps.
                    double mid = (bedNoise(wx / 3.1, wy / 3.1) - 0.5) * 0.34;
                    double fin = (bedNoise(wx / 0.9 + 31.7, wy / 0.9 + 12.3) - 0.5) * 0.14;
                    double a = bedBil(mk, w, h, bx, by) / 255.0 + mid + fin;
                    if (a < 0.5) continue;
                    double ff = Math.min(1, (a - 0.5) / 0.18);
                    // Keep probability rises from 0.35 at the patch edge to 1 once the value is
                    // 0.18 above the cut.
                    if (rn.next() > 0.35 + 0.65 * ff) continue;
                    if (!onBottom(sd, wx, wy)) continue;
                    // Fallback depth 0 is never used because onBottom just confirmed a cell.
                    double[] sd2 = seat(sd, wx, wy, 0);
                    double d = -sd2[1];
                    double hmg = Math.max(0.2, bedBil(dep, w, h, bx, by) * 0.02);
                    double lean = leanDir(rn, null, 0.6, tmp);
                    float[] al = M3.fromUnitVectors(0, 1, 0, (float) tmp[0], (float) tmp[1], (float) tmp[2]);
                    float[] sp = M3.axisAngle(0, 1, 0, rn.next() * Math.PI * 2);
                    float[] rq = M3.mul(al, sp);
                    double h2 = lean * hmg * (0.55 + ff * 0.45) * (0.55 + rn.next() * 0.5);
                    // Width grows by 1 / sqrt(scale) so thinned beds keep similar coverage; scale
                    // 0.25 doubles the width.
                    double wd = (0.9 + rn.next() * 0.9) * 1.6 / Math.sqrt(scale);
                    M3.compose(mats, slot * 16, (float) sd2[0], (float) (sd2[1] - 0.04),
                            (float) sd2[2], rq, (float) wd, (float) h2, (float) wd);
                    double[] c = weedCol(rn, false, 0.5);
                    depthTint(c, d);
                    lerp(c, envD(sd, txt, d), 0.12);
                    putCol(cols, slot++, c);
                }
            }
        }
        if (slot == 0) return;
        // Arrays are trimmed to the placed count.
        b.mats = Arrays.copyOf(mats, slot * 16);
        b.cols = Arrays.copyOf(cols, slot * 3);
        b.count = slot;
        out.add(b);
    }

    /**
     * Writes a unit growth direction into out and returns a height factor. With a weed, le is the
     * elevation and ld the azimuth, each jittered; the factor 1 / sin(elevation), capped at 2.5,
     * keeps the tip height when tilted, e.g. elevation 30° gives 2. Without one, the direction is
     * vertical with a random horizontal tilt of up to ±kHi/2 and the factor is 1.
     */
    private static double leanDir(M3.Rand rn, Targets.Weed w, double kHi, double[] out) {
        double dx, dy, dz, bend;
        if (w != null) {
            double ang = w.le + (rn.next() - 0.5) * 0.25;
            double mag = w.ld + (rn.next() - 0.5) * 0.35;
            dx = Math.cos(mag) * Math.cos(ang);
            dy = Math.sin(ang);
            dz = -Math.sin(mag) * Math.cos(ang);
            bend = Math.min(2.5, 1.0 / Math.max(0.35, Math.sin(ang)));
        } else {
            dx = (rn.next() - 0.5) * kHi;
            dy = 1;
            dz = (rn.next() - 0.5) * kHi;
            bend = 1;
        }
        double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
        out[0] = dx / n;
        out[1] = dy / n;
        out[2] = dz / n;
        return bend;
    }

    /**
     * Low growth gets hue 0.14 to 0.19 and lightness 0.26 to 0.38; other plants get hue 0.19 to
     * 0.27, lightness 0.085 to 0.135 and saturation raised by long_.
     */
    private static double[] weedCol(M3.Rand rn, boolean lo, double long_) {
        if (lo) return hsl(0.14 + rn.next() * 0.05, 0.35 + rn.next() * 0.2, 0.26 + rn.next() * 0.12);
        return hsl(0.19 + rn.next() * 0.08, 0.4 + 0.2 * long_ + rn.next() * 0.15,
                0.085 + rn.next() * 0.05);
    }

    /**
     * Template for plants: a 19-row, 2-column ribbon from t = 1 at the first row to t = 0 at the
     * base, curling in x and z with height, 36 triangles, and vertex shade from 0.45 at the base
     * to 1 at the tip. Only the mesh is set; callers add instances.
     */
    private static Batch algaeGeo() {
        int rows = 19, cols = 2;
        Batch b = new Batch();
        b.pos = new float[rows * cols * 3];
        b.uv = new float[rows * cols * 2];
        b.vcol = new float[rows * cols * 3];
        for (int i = 0; i < rows; i++) {
            // The height t × (1 - 0.18t) peaks at 0.82 at the tip, so instance scale y is not the
            // exact top height.
            double t = 1 - (double) i / (rows - 1);
            for (int k = 0; k < cols; k++) {
                int idx = i * cols + k;
                double s = k == 0 ? -0.5 : 0.5;
                // Width swells from the base, peaks mid-height and narrows again near the tip, on
                // a 0.07 scale.
                double wf = (0.35 + 0.65 * Math.sin(Math.min(1, 0.08 + t * 1.15) * Math.PI)) * 0.07;
                b.pos[idx * 3] = (float) (s * wf + t * t * 0.38 + Math.sin(t * 7.5) * 0.12 * t);
                b.pos[idx * 3 + 1] = (float) (t * (1 - t * 0.18));
                b.pos[idx * 3 + 2] = (float) (Math.sin(t * 5.3 + 1.1) * 0.12 * t);
                b.uv[idx * 2] = k;
                b.uv[idx * 2 + 1] = (float) t;
                float sh = (float) (0.45 + t * 0.55);
                b.vcol[idx * 3] = sh;
                b.vcol[idx * 3 + 1] = sh;
                b.vcol[idx * 3 + 2] = sh;
            }
        }
        // Two triangles per pair of rows, joining vertices a, c of one row with m, d of the next.
        b.idx = new int[(rows - 1) * 6];
        int q = 0;
        for (int i = 0; i < rows - 1; i++) {
            int a = i * cols, c = a + 1, m = a + cols, d = m + 1;
            b.idx[q++] = a;
            b.idx[q++] = m;
            b.idx[q++] = c;
            b.idx[q++] = m;
            b.idx[q++] = d;
            b.idx[q++] = c;
        }
        b.nor = normals(b.pos, b.idx);
        return b;
    }

    /**
     * Cached plant texture, built once by algaTex.
     */
    private static Bitmap _alga;

    /**
     * Builds a 64×256 ARGB texture once with a fixed seed, so repeated calls return the same
     * bitmap; synchronized so concurrent first calls build it only once.
     */
    static synchronized Bitmap algaTex() {
        if (_alga != null) return _alga;
        M3.Rand rn = new M3.Rand(31337);
        int W = 64, H = 256;
        int[] px = new int[W * H];
        double[][] blobs = new double[9][4];
        // Nine strands, each with a centre u, half-width, wave phase and top height between 0.6
        // and 1.
        for (int i = 0; i < blobs.length; i++) {
            blobs[i][0] = 0.15 + rn.next() * 0.7;
            blobs[i][1] = 0.03 + rn.next() * 0.05;
            blobs[i][2] = rn.next() * 6.3;
            blobs[i][3] = 0.6 + rn.next() * 0.4;
        }
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // v runs from 1 at the top row to 0 at the bottom.
                double u = (double) x / (W - 1), v = 1 - (double) y / (H - 1);
                double m = 0, gr = 0;
                for (double[] bl : blobs) {
                    // A strand contributes only below its own top, so strands end at different
                    // heights.
                    if (v > bl[3]) continue;
                    double uc = bl[0] + Math.sin(v * 9 + bl[2]) * 0.06;
                    double d = Math.abs(u - uc) / bl[1];
                    if (d >= 1) continue;
                    // Parabolic profile across the strand; overlapping strands take the maximum,
                    // not the sum.
                    double w = 1 - d * d;
                    m = Math.max(m, w);
                    gr = Math.max(gr, w * 0.4 + 0.45);
                }
                double a = m * (0.85 + (rn.next() - 0.5) * 0.25);
                // The top 15% fades alpha linearly to zero.
                if (v > 0.85) a *= (1 - v) / 0.15;
                double g = Math.max(0, Math.min(1, gr + (rn.next() - 0.5) * 0.1)) * 255;
                int rr = (int) Math.round(g), gg = rr, bb = (int) Math.round(g * 0.85);
                // Packs alpha into the high byte with a grey-green colour whose blue is 85% of red
                // and green.
                px[y * W + x] = ((int) Math.round(Math.max(0, Math.min(1, a)) * 255) << 24)
                        | (rr << 16) | (gg << 8) | bb;
            }
        }
        _alga = Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888);
        return _alga;
    }

    private static Batch blade() {
        Batch b = new Batch();
        int rows = 9;
        b.pos = new float[rows * 2 * 3];
        b.uv = new float[rows * 2 * 2];
        b.vcol = new float[rows * 2 * 3];
        for (int i = 0; i < rows; i++) {
            float t = 1 - i / (float) (rows - 1);
            for (int k = 0; k < 2; k++) {
                int idx = i * 2 + k;
                float s = k == 0 ? -0.5f : 0.5f;
                float wf = (1 - t * 0.85f) * 0.045f;
                b.pos[idx * 3] = s * wf + t * t * 0.18f;
                b.pos[idx * 3 + 1] = t;
                b.pos[idx * 3 + 2] = (float) (Math.sin(t * 3) * 0.05);
                b.uv[idx * 2] = k;
                b.uv[idx * 2 + 1] = t;
                float sh = 0.35f + t * 0.65f;
                b.vcol[idx * 3] = sh;
                b.vcol[idx * 3 + 1] = sh;
                b.vcol[idx * 3 + 2] = sh;
            }
        }
        b.idx = new int[(rows - 1) * 6];
        int q = 0;
        for (int i = 0; i < rows - 1; i++) {
            int a = i * 2, c = a + 1, m = a + 2, d = m + 1;
            b.idx[q++] = a;
            b.idx[q++] = m;
            b.idx[q++] = c;
            b.idx[q++] = m;
            b.idx[q++] = d;
            b.idx[q++] = c;
        }
        b.nor = normals(b.pos, b.idx);
        return b;
    }

    /**
     * One cylinder instance: base point, unit direction, length, radius and a level used for
     * colour (0 trunk, higher for finer growth).
     */
    private static final class Seg {
        double x, y, z, dx, dy, dz, len, rad;
        int lvl;

        Seg(double x, double y, double z, double dx, double dy, double dz,
            double len, double rad, int lvl) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.len = len;
            this.rad = rad;
            this.lvl = lvl;
        }
    }

    /**
     * Builds branch segments for each tree, then draws them all as instances of the tapered
     * cylinder with bark colours. Trees with no bottom within 1.5 of their position are skipped.
     */
    private static void trees(SceneData sd, byte[] txt, List<Targets.Tree> trees,
                              ArrayList<Batch> out, ArrayList<float[]> marks) {
        ArrayList<Seg> segs = new ArrayList<>();
        for (int idx = 0; idx < trees.size(); idx++) {
            Targets.Tree tr = trees.get(idx);
            double[] sx = snap(sd, tr.x, tr.y, 1.5);
            if (sx == null) continue;
            double x = sx[0], z = sx[1];
            // Per-tree seed from the list index, so the same input repeats the same shape.
            M3.Rand rn = new M3.Rand(idx * 104729L + 7);
            double[] s2 = seat(sd, x, z, tr.depth);
            double bx = s2[0], by = s2[1], bz = s2[2];
            // A tree much wider than high, without a profile or lower than 0.6, is laid out as a
            // near-horizontal trunk.
            boolean oft = tr.w > tr.h * 1.6 && (tr.prof == null || tr.h < 0.6);
            double trunk = Math.min(6, oft ? Math.min(tr.w, tr.h * 2.5) : tr.h);
            double lean = 0;
            if (tr.prof != null) {
                double s = 0, c = 0;
                // Lean comes from the profile's weighted centroid index: (centroid - 4) / 2.5
                // clamped to ±1, so a centroid at 6.5 gives lean 1. The branches below index the
                // profile up to element 8, so it needs at least nine entries.
                for (int k = 0; k < tr.prof.length; k++) {
                    s += tr.prof[k];
                    c += tr.prof[k] * k;
                }
                if (s > 0) lean = Math.max(-1, Math.min(1, (c / s - 4) / 2.5));
            }
            float[] trunkDir;
            // Horizontal trunks point along dir (sign from lean) with a small rise; upright trunks
            // tilt toward dir by 0.45 × lean. Scene z uses -sin because scene z is cz minus the
            // targets' y.
            if (oft) {
                double s = lean < 0 ? -1 : 1;
                trunkDir = nrm(Math.cos(tr.dir) * s, 0.25, -Math.sin(tr.dir) * s);
            } else {
                trunkDir = nrm(Math.cos(tr.dir) * 0.45 * lean, 1,
                        -Math.sin(tr.dir) * 0.45 * lean);
            }
            // Tall-forest style: a three-segment trunk with small random bends, then many thin
            // side branches.
            if (tr.forest && !oft) {
                double h = Math.min(4, tr.h);
                double crown = Math.max(0.25, Math.min(0.8, tr.w * 0.5));
                double baseR = Math.max(0.05, Math.min(0.13, 0.045 * h));
                float[] d0 = nrm(trunkDir[0] * 0.4, 1, trunkDir[2] * 0.4);
                int seg = 3;
                double segLen = h * 0.92 / seg;
                double cx = bx, cy = by - 0.06, cz = bz;
                double dxc = d0[0], dyc = d0[1], dzc = d0[2];
                for (int k = 0; k < seg; k++) {
                    segs.add(new Seg(cx, cy, cz, dxc, dyc, dzc, segLen,
                            baseR * (1 - 0.25 * k), 0));
                    cx += dxc * segLen;
                    cy += dyc * segLen;
                    cz += dzc * segLen;
                    float[] nn = nrm(dxc + (rn.next() - 0.5) * 0.12, 1,
                            dzc + (rn.next() - 0.5) * 0.12);
                    dxc = nn[0];
                    dyc = nn[1];
                    dzc = nn[2];
                }
                double[] prof = tr.prof;
                // 10 to 15 branches, four more with a profile; each starts at a fraction 0.25 to
                // about 0.95 of the trunk height.
                int nBr = 10 + (int) Math.floor(rn.next() * 6) + (prof != null ? 4 : 0);
                for (int b = 0; b < nBr; b++) {
                    double at = 0.25 + 0.7 * (b + rn.next() * 0.6) / nBr;
                    double ang = rn.next() * Math.PI * 2;
                    double rr;
                    if (prof == null) {
                        rr = crown * (1 - 0.55 * at) * (0.6 + rn.next() * 0.5);
                    } else {
                        int rn5 = 0;
                        // With a profile, reach scales with how many profile entries reach at
                        // least the branch's height fraction.
                        for (double v : prof) if (v >= at) rn5++;
                        rr = Math.max(0.12, rn5 / 9.0 * 1.35)
                                * crown * (0.6 + rn.next() * 0.5);
                    }
                    double hl = h * (0.12 + rn.next() * 0.1);
                    double L = Math.hypot(rr, hl);
                    double ex = Math.cos(ang) * rr / L, ey = hl / L, ez = Math.sin(ang) * rr / L;
                    // branches start along the straight trunk axis from the base
                    grow(segs, rn, bx + d0[0] * h * at, by - 0.06 + d0[1] * h * at, bz + d0[2] * h * at,
                            ex, ey, ez, L, baseR * 0.4, 2);
                }
            } else if (oft) {
                // Horizontal trunks are one recursive limb at level 0 with half the trunk length,
                // so they branch for three levels.
                grow(segs, rn, bx, by - 0.06, bz, trunkDir[0], trunkDir[1], trunkDir[2],
                        trunk * 0.5, Math.max(0.04, Math.min(0.14, trunk * 0.045)), 0);
            } else {
                // Standard tree: a straight trunk to the crown point, branches from there, twigs,
                // and roots on the bottom.
                double h = Math.min(7, tr.h);
                double span = Math.max(0.45, Math.min(4, tr.w * 0.5));
                double trunkW = Math.max(0.05, Math.min(0.16, h * 0.06));
                // Fraction of the height where the crown starts, capped at 0.8; 0 when crown is
                // unset.
                double crownAt = tr.crown > 0 ? Math.min(0.8, tr.crown / h) : 0;
                // Trunk length is at least 40% of the height, more when the crown starts higher.
                double reach = Math.max(h * 0.4, crownAt * h);
                double cxx = bx + trunkDir[0] * reach, cyc = by - 0.06 + trunkDir[1] * reach,
                        czc = bz + trunkDir[2] * reach;
                double fill = tr.fill != 0 ? tr.fill : 0.4;
                int levels = 1;
                segs.add(new Seg(bx, by - 0.06, bz, trunkDir[0], trunkDir[1], trunkDir[2],
                        reach, trunkW, 0));
                double cr = trunkW * 0.62;
                if (tr.prof != null) {
                    double[] prof = tr.prof;
                    double cA = Math.cos(tr.dir), sA = Math.sin(tr.dir);
                    int nb = 6 + (int) Math.floor(rn.next() * 3);
                    for (int b = 0; b < nb; b++) {
                        double at = (b + rn.next() * 0.6) / (nb - 0.4);
                        // Branch slot bi picks a profile entry; the entry's value sets how high
                        // the branch end goes and bi sets its sideways position across span.
                        int bi = (int) Math.round(at * 8.0);
                        double w = prof[Math.min(8, bi)];
                        // Slots whose profile is weak or not above the crown start get no branch.
                        if (w < 0.15 || w <= crownAt + 0.05) continue;
                        double u = (bi / 8.0 - 0.5) * 2 * span * 0.9;
                        double v = (rn.next() - 0.5) * span * 0.9;
                        double ex = bx + cA * u + sA * v - cxx;
                        // The branch end is kept at least 15% of the height above the crown point
                        // so branches never point down.
                        double ey = Math.max(h * 0.15, by - 0.06 + w * h - cyc);
                        double ez = bz - sA * u + cA * v - czc;
                        double L = Math.sqrt(ex * ex + ey * ey + ez * ez);
                        grow(segs, rn, cxx, cyc, czc, ex / L, ey / L, ez / L, L * 0.95,
                                cr * (0.7 + w * 0.4), levels);
                    }
                    // leaf twigs scattered inside the sonar crown profile
                    for (int l = 0; l < Math.round(Math.min(220, Math.max(0.6, span * h) * (fill * 90 + 40))); l++) {
                        double lv = rn.next();
                        int bi = Math.min(8, (int) Math.floor(lv * 9.0));
                        double w = prof[bi];
                        if (w < 0.12 || w <= crownAt + 0.05) continue;
                        double at = crownAt + Math.pow(rn.next(), 0.8) * (w - crownAt);
                        double u = (lv - 0.5) * 2 * span;
                        double v = (rn.next() - 0.5) * 2 * span * 0.55 * (1 - at * 0.5 / Math.max(w, 0.01));
                        double lxp = bx + cA * u + sA * v, lzp = bz - sA * u + cA * v, lyp = by - 0.06 + at * h;
                        float[] ld = nrm(rn.next() - 0.5, 0.35 + rn.next() * 0.8, rn.next() - 0.5);
                        double L = 0.1 + rn.next() * 0.25 * Math.min(1.5, h);
                        double lr = Math.max(0.006, trunkW * (0.05 + rn.next() * 0.05));
                        // Twigs are single segments with no further branching, coloured as level 2
                        // or 3.
                        int lvl = rn.next() < 0.5 ? 3 : 2;
                        segs.add(new Seg(lxp, lyp, lzp, ld[0], ld[1], ld[2], L, lr, lvl));
                    }
                } else {
                    // Without a profile, 4 to 6 branches are spread evenly around from a random
                    // start angle.
                    int ramas = 4 + (int) Math.floor(rn.next() * 3);
                    double span0 = rn.next() * Math.PI * 2;
                    for (int b = 0; b < ramas; b++) {
                        double ang = span0 + (b / (double) ramas) * Math.PI * 2
                                + (rn.next() - 0.5) * 0.6;
                        double rr = span * (0.65 + rn.next() * 0.35);
                        double hl = h * (0.45 + rn.next() * 0.2);
                        double L = Math.hypot(rr, hl);
                        grow(segs, rn, cxx, cyc, czc, Math.cos(ang) * rr / L, hl / L,
                                Math.sin(ang) * rr / L, L * 0.95, cr, levels);
                    }
                }
                // 2 to 4 roots run along the bottom from points around the base; points off the
                // bottom are skipped.
                int raices = 2 + (int) Math.floor(rn.next() * 3);
                for (int b = 0; b < raices; b++) {
                    double ang = rn.next() * Math.PI * 2;
                    double rr = span * (0.3 + rn.next() * 0.6);
                    double px0 = x + Math.cos(ang) * rr, pz0 = z + Math.sin(ang) * rr;
                    if (!onBottom(sd, px0, pz0)) continue;
                    double[] r0 = seat(sd, px0, pz0, tr.depth);
                    double ang2 = rn.next() * Math.PI * 2;
                    double h2 = span * (0.4 + rn.next() * 0.5);
                    double px1 = r0[0] + Math.cos(ang2) * h2, pz1 = r0[2] + Math.sin(ang2) * h2;
                    float dd = depthAt(sd, px1, pz1);
                    // When the root end has no bottom value it stays at the root's start depth.
                    double py1 = Float.isNaN(dd) ? r0[1] : -dd;
                    double dx = px1 - r0[0], dy = py1 - r0[1], dz = pz1 - r0[2];
                    double L = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Roots are lifted by their own radius so they sit on the bottom rather than
                    // halfway into it.
                    segs.add(new Seg(r0[0], r0[1] + trunkW * 0.35, r0[2],
                            dx / L, dy / L, dz / L, L, trunkW * 0.35, 2));
                }
            }
        }
        if (segs.isEmpty()) return;
        Batch b = cylinder();
        b.name = "arboles";
        b.tex = barkTex();
        b.bump = 2.5f;
        b.rough = 0.97f;
        b.color = lin(new float[]{156 / 255f, 150 / 255f, 144 / 255f});
        b.count = segs.size();
        b.mats = new float[b.count * 16];
        b.cols = new float[b.count * 3];
        for (int i = 0; i < b.count; i++) {
            Seg se = segs.get(i);
            // The cylinder's unit y axis is turned onto the segment direction and scaled by radius
            // across and length along it.
            float[] q = M3.fromUnitVectors(0, 1, 0, (float) se.dx, (float) se.dy, (float) se.dz);
            M3.compose(b.mats, i * 16, (float) se.x, (float) se.y, (float) se.z, q,
                    (float) se.rad, (float) se.len, (float) se.rad);
            // Level sets hue, saturation and lightness: trunks are darker and browner, fine growth
            // greener and lighter.
            double f = se.lvl >= 2 ? 0.5 : se.lvl == 1 ? 0.2 : 0;
            double[] c = hsl(0.09 + f * 0.12, 0.2 + f * 0.16, 0.36 + se.lvl * 0.03);
            lerp(c, envD(sd, txt, -se.y), 0.3);
            depthTint(c, -se.y);
            putCol(b.cols, i, c);
        }
        out.add(b);
    }

    /**
     * Adds a limb as two segments kinked at 45 to 60% of its length, then recurses into children
     * until level 3. From level 0 the worst case is 2 + 4 × (2 + 3 × (2 + 3 × 2)) = 106 segments.
     */
    private static void grow(ArrayList<Seg> segs, M3.Rand rn, double x, double y, double z,
                             double dx, double dy, double dz, double len, double rad, int lvl) {
        // The second half's direction is the first jittered sideways; y is left unjittered before
        // normalising.
        float[] nn = nrm(dx + (rn.next() - 0.5) * 0.35, dy, dz + (rn.next() - 0.5) * 0.35);
        double ex = nn[0], ey = nn[1], ez = nn[2];
        double mid = len * (0.45 + rn.next() * 0.15);
        segs.add(new Seg(x, y, z, dx, dy, dz, mid, rad, lvl));
        double ax = x + dx * mid, ay = y + dy * mid, az = z + dz * mid;
        segs.add(new Seg(ax, ay, az, ex, ey, ez, len - mid, rad * 0.8, lvl));
        // Level 3 limbs add their two segments and stop, bounding the recursion depth.
        if (lvl >= 3) return;
        // Trunks spawn 3 or 4 children, other levels 2 or 3.
        int nBr = lvl == 0 ? 3 + (rn.next() < 0.5 ? 1 : 0) : 2 + (rn.next() < 0.4 ? 1 : 0);
        for (int c = 0; c < nBr; c++) {
            float[] dd = nrm(ex + (rn.next() - 0.5) * (lvl == 0 ? 1.1 : 1.5),
                    Math.max(0.15, ey * (0.45 + rn.next() * 0.5)),
                    ez + (rn.next() - 0.5) * (lvl == 0 ? 1.1 : 1.5));
            // The first child starts at the tip; the others start 55 to 95% along the upper half.
            double t = c == 0 ? 1 : 0.55 + rn.next() * 0.4;
            double sx = ax + ex * (len - mid) * t, sy = ay + ey * (len - mid) * t,
                    sz = az + ez * (len - mid) * t;
            grow(segs, rn, sx, sy, sz, dd[0], dd[1], dd[2], len * (0.5 + rn.next() * 0.2),
                    rad * 0.52, lvl + 1);
        }
    }

    /**
     * Template for tree segments: a six-sided frustum of radius 1 at y = 0 and 0.62 at y = 1, with
     * the seam vertex duplicated so u runs 0..1, and flat caps at both ends.
     */
    private static Batch cylinder() {
        Batch b = new Batch();
        ArrayList<Float> pos = new ArrayList<>(), nor = new ArrayList<>(), uv = new ArrayList<>();
        ArrayList<Integer> idx = new ArrayList<>();
        int seg = 6;
        for (int r = 0; r <= 1; r++) {
            // Ring 0 is the narrow top at y = 1, ring 1 the wide base at y = 0.
            float rad = r == 0 ? 0.62f : 1f, y = r == 0 ? 1 : 0;
            for (int i = 0; i <= seg; i++) {
                double a = (double) i / seg * Math.PI * 2;
                float ca = (float) Math.sin(a), sa = (float) Math.cos(a);
                pos.add(rad * ca);
                pos.add(y);
                pos.add(rad * sa);
                // Side normals tilt upward by the taper: the radius drops 0.38 over unit height,
                // and 0.1444 is 0.38 squared.
                float m = (float) Math.sqrt(ca * ca + 0.1444f + sa * sa);
                nor.add(ca / m);
                nor.add(0.38f / m);
                nor.add(sa / m);
                uv.add((float) i / seg);
                uv.add((float) (1 - r));
            }
        }
        // Each side face uses top vertices i, i+1 and base vertices i+seg+1, i+seg+2.
        for (int i = 0; i < seg; i++) {
            int a = i, a2 = i + seg + 1, c = i + 1, d = i + seg + 1;
            idx.add(a);
            idx.add(a2);
            idx.add(c);
            idx.add(d);
            idx.add(d + 1);
            idx.add(c);
        }
        // Each cap gets its own centre and rim vertices so its normal stays flat, separate from
        // the sides.
        for (int cap = 0; cap < 2; cap++) {
            float y = cap == 0 ? 1 : 0;
            float rad = cap == 0 ? 0.62f : 1f;
            float nyy = cap == 0 ? 1 : -1;
            int center = pos.size() / 3;
            pos.add(0f);
            pos.add(y);
            pos.add(0f);
            nor.add(0f);
            nor.add(nyy);
            nor.add(0f);
            uv.add(0.5f);
            uv.add(0.5f);
            for (int i = 0; i <= seg; i++) {
                double a = (double) i / seg * Math.PI * 2;
                pos.add(rad * (float) Math.sin(a));
                pos.add(y);
                pos.add(rad * (float) Math.cos(a));
                nor.add(0f);
                nor.add(nyy);
                nor.add(0f);
                uv.add(0.5f);
                uv.add(0.5f);
            }
            for (int i = 0; i < seg; i++) {
                idx.add(center);
                // The bottom cap's vertex order is reversed so it faces the opposite way to the
                // top.
                if (cap == 0) {
                    idx.add(center + 1 + i);
                    idx.add(center + 2 + i);
                } else {
                    idx.add(center + 2 + i);
                    idx.add(center + 1 + i);
                }
            }
        }
        b.pos = toFloats(pos);
        b.nor = toFloats(nor);
        b.uv = toFloats(uv);
        b.idx = toInts(idx);
        return b;
    }

    /**
     * Places stones for single rocks and for rocky patches as instances of the lumpy rock mesh;
     * nothing is added when both lists are empty or null.
     */
    private static void rocks(SceneData sd, byte[] txt, List<Targets.Rock> rocks,
                              List<Targets.Rocky> rockies, ArrayList<Batch> out) {
        int nr = rocks != null ? rocks.size() : 0;
        int np = rockies != null ? rockies.size() : 0;
        if (nr == 0 && np == 0) return;
        Batch b = icoRock();
        b.name = "piedras";
        b.rough = 0.95f;
        b.rock = true;
        b.color = lin(new float[]{168 / 255f, 168 / 255f, 168 / 255f});
        // Capacity: one stone plus up to three satellites per rock, and up to eleven stones per
        // patch, counted as 12.
        int planRocas = nr * 4 + np * 12;
        b.mats = new float[planRocas * 16];
        b.cols = new float[planRocas * 3];
        // A one-element array lets putRock advance the shared slot counter.
        int[] slot = {0};
        for (int i = 0; i < nr; i++) {
            Targets.Rock r = rocks.get(i);
            M3.Rand rn = new M3.Rand(i * 31337L + 1);
            double yaw = rn.next() * 1.2 + r.dir;
            double wh = r.w * (0.7 + rn.next() * 0.4);
            putRock(sd, txt, b, slot, r.x, r.y, r.depth, yaw, r.w, r.h, wh, r.str, rn);
            // Satellite stones are placed only when NO_INVENT is false.
            for (int k = 0; k < (NO_INVENT ? 0 : 3); k++) {
                double ang = rn.next() * Math.PI * 2;
                double rr = r.w * (0.5 + rn.next() * 0.5);
                double f = 0.25 + rn.next() * 0.25;
                double yw = rn.next() * 6.3;
                double wh2 = r.w * f * (0.7 + rn.next() * 0.5);
                putRock(sd, txt, b, slot, r.x + Math.cos(ang) * rr, r.y + Math.sin(ang) * rr,
                        r.depth, yw, r.w * f, f * r.h, wh2, r.str, rn);
            }
        }
        for (int i = 0; i < np; i++) {
            Targets.Rocky r = rockies.get(i);
            M3.Rand rn = new M3.Rand(i * 7727L + 3);
            // Each patch scatters 7 to 11 stones within a radius growing with depth, clamped to
            // [0.6, 2.2].
            int n = 7 + (int) Math.floor(rn.next() * 5);
            double rd = Math.max(0.12, Math.min(0.5, r.r * 1.6));
            double sp = Math.max(0.6, Math.min(2.2, r.depth * 0.12));
            for (int k = 0; k < n; k++) {
                double ang = rn.next() * Math.PI * 2;
                double rr = Math.sqrt(rn.next()) * sp;
                // Raising to the power 2.2 makes most stones small and a few large.
                double ss = rd * (0.3 + Math.pow(rn.next(), 2.2) * 1.1);
                double yw = rn.next() * 6.3;
                double hh = ss * (0.5 + rn.next() * 0.4);
                double wh = ss * (0.7 + rn.next() * 0.5);
                // Strength from hard: 1 gives 0.5 and 2 or more gives 1.
                putRock(sd, txt, b, slot, r.x + Math.cos(ang) * rr, r.y + Math.sin(ang) * rr,
                        r.depth, yw, ss, hh, wh,
                        Math.min(1, 0.5 + (r.hard - 1) * 0.5), rn);
            }
        }
        b.count = slot[0];
        if (b.count > 0) out.add(b);
    }

    /**
     * Adds one stone at a targets-frame point, or nothing (no slot used) when that point has no
     * bottom value. Colour uses the target's depth dFb rather than the sampled depth.
     */
    private static void putRock(SceneData sd, byte[] txt, Batch b, int[] slot, double x, double y,
                                double dFb, double yaw, double sx, double sh, double sz,
                                double str, M3.Rand rn) {
        double px = x - sd.cx;
        double pz = sd.cz - y;
        float dp = depthAt(sd, px, pz);
        if (Float.isNaN(dp)) return;
        int i = slot[0]++;
        // The mesh spans about ±1, so half of the width and depth gives full extent; the stone is
        // sunk by 30% of its height.
        M3.compose(b.mats, i * 16, (float) px, (float) (-dp - sh * 0.3), (float) pz,
                M3.axisAngle(0, 1, 0, yaw), (float) (sx * 0.5), (float) (sh * 1.3), (float) (sz * 0.5));
        double v = rn.next();
        double[] c;
        // About 55% warm brown, 35% cool grey and 10% greenish stones; strength only brightens the
        // first two.
        if (v < 0.55) {
            c = hsl(0.07 + rn.next() * 0.05, 0.14 + rn.next() * 0.1, 0.05 + str * 0.04 + rn.next() * 0.04);
        } else if (v < 0.9) {
            c = hsl(0.58 + rn.next() * 0.06, 0.04 + rn.next() * 0.05, 0.06 + str * 0.04 + rn.next() * 0.04);
        } else {
            c = hsl(0.2 + rn.next() * 0.05, 0.2 + rn.next() * 0.1, 0.05 + rn.next() * 0.03);
        }
        lerp(c, envD(sd, txt, dFb), 0.08);
        depthTint(c, dFb);
        putCol(b.cols, i, c);
    }

    /**
     * Template rock: an icosahedron whose 20 faces are each split into 16 triangles (320 in all,
     * 960 unshared vertices), pushed to a lumpy sphere with a flattened base.
     */
    private static Batch icoRock() {
        double p = (1 + Math.sqrt(5)) / 2;
        double[][] base = {
                {-1, p, 0}, {1, p, 0}, {-1, -p, 0}, {1, -p, 0},
                {0, -1, p}, {0, 1, p}, {0, -1, -p}, {0, 1, -p},
                {p, 0, -1}, {p, 0, 1}, {-p, 0, -1}, {-p, 0, 1}
        };
        int[] ids = {0, 11, 5, 0, 5, 1, 0, 1, 7, 0, 7, 10, 0, 10, 11,
                1, 5, 9, 5, 11, 4, 11, 10, 2, 10, 7, 6, 7, 1, 8,
                3, 9, 4, 3, 4, 2, 3, 2, 6, 3, 6, 8, 3, 8, 9,
                4, 9, 5, 2, 4, 11, 6, 2, 10, 8, 6, 7, 9, 8, 1};
        // Subdivision level: rows of a face have N, N-1, ... 1 cells.
        int N = 4;
        ArrayList<double[]> tris = new ArrayList<>();
        for (int f = 0; f < ids.length; f += 3) {
            double[] A = base[ids[f]], B = base[ids[f + 1]], C = base[ids[f + 2]];
            double[][][] g = new double[N + 1][][];
            for (int i = 0; i <= N; i++) {
                g[i] = new double[N + 1 - i][];
                double[] left = lerp(A, C, (double) i / N);
                double[] right = lerp(B, C, (double) i / N);
                for (int k = 0; k <= N - i; k++) {
                    // The last row holds only the C corner; left already is that point, so it is
                    // reused directly.
                    g[i][k] = (i == N && k == 0) ? left
                            : lerp(left, right, N - i == 0 ? 0 : (double) k / (N - i));
                }
            }
            for (int i = 0; i < N; i++) {
                // Row i has 2 × (N - i) - 1 triangles, alternating upward and downward: 7, 5, 3
                // and 1 for N = 4.
                for (int k = 0; k < 2 * (N - i) - 1; k++) {
                    int s = k / 2;
                    if (k % 2 == 0) {
                        tris.add(g[i][s + 1]);
                        tris.add(g[i + 1][s]);
                        tris.add(g[i][s]);
                    } else {
                        tris.add(g[i][s + 1]);
                        tris.add(g[i + 1][s + 1]);
                        tris.add(g[i + 1][s]);
                    }
                }
            }
        }
        // Seven random directions each add a bump of up to 0.1 to the radius with a cubic falloff;
        // the fixed seed keeps the rock shape the same on every run.
        M3.Rand rn = new M3.Rand(4242);
        double[][] lump = new double[7][];
        for (int l = 0; l < lump.length; l++) {
            double lx = rn.next() - 0.5, ly = rn.next() - 0.5, lz = rn.next() - 0.5;
            double ln = Math.sqrt(lx * lx + ly * ly + lz * lz);
            lump[l] = new double[]{lx / ln, ly / ln, lz / ln};
        }
        Batch b = new Batch();
        b.pos = new float[tris.size() * 3];
        b.uv = new float[tris.size() * 2];
        b.idx = new int[tris.size()];
        for (int i = 0; i < tris.size(); i++) {
            double[] v = tris.get(i);
            double rr = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
            double ux = v[0] / rr, uy = v[1] / rr, uz = v[2] / rr;
            double s = 1.0;
            for (double[] l : lump) {
                s += Math.pow(Math.max(0, l[0] * ux + l[1] * uy + l[2] * uz), 3) * 0.1;
            }
            double rad = s * (0.93 + Math.sin(ux * 7 + uy * 5) * 0.05
                    + Math.sin(ux * 23 - uz * 19 + uy * 11) * 0.02);
            b.pos[i * 3] = (float) (ux * rad);
            // Heights are squashed to 80% and clamped at -0.2, giving a flat underside.
            b.pos[i * 3 + 1] = (float) Math.max(uy * rad * 0.8, -0.2);
            b.pos[i * 3 + 2] = (float) (uz * rad);
            b.idx[i] = i;
        }
        float[] fn = new float[tris.size() * 3];
        // Every vertex first gets the normal of its own triangle.
        for (int f = 0; f < tris.size(); f += 3) {
            float[] n = triN(new float[]{b.pos[f * 3], b.pos[f * 3 + 1], b.pos[f * 3 + 2]},
                    new float[]{b.pos[f * 3 + 3], b.pos[f * 3 + 4], b.pos[f * 3 + 5]},
                    new float[]{b.pos[f * 3 + 6], b.pos[f * 3 + 7], b.pos[f * 3 + 8]});
            for (int k = 0; k < 3; k++) System.arraycopy(n, 0, fn, (f + k) * 3, 3);
        }
        // smooth normals: accumulate face normals of vertices sharing a rounded position
        HashMap<String, double[]> sum = new HashMap<>();
        String[] key = new String[tris.size()];
        for (int i = 0; i < tris.size(); i++) {
            // Vertices shared by neighbouring triangles are computed separately and can differ
            // slightly, so positions are rounded to 1e-4 before grouping.
            key[i] = Math.round(b.pos[i * 3] * 10000.0) + "," + Math.round(b.pos[i * 3 + 1] * 10000.0)
                    + "," + Math.round(b.pos[i * 3 + 2] * 10000.0);
            double[] s = sum.get(key[i]);
            if (s == null) {
                s = new double[3];
                sum.put(key[i], s);
            }
            s[0] += fn[i * 3];
            s[1] += fn[i * 3 + 1];
            s[2] += fn[i * 3 + 2];
        }
        b.nor = new float[tris.size() * 3];
        // Each vertex takes the normalised sum of face normals in its group, giving smooth shading
        // across the unshared mesh.
        for (int i = 0; i < tris.size(); i++) {
            double[] s = sum.get(key[i]);
            double n = Math.sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2]);
            if (n == 0) n = 1;
            b.nor[i * 3] = (float) (s[0] / n);
            b.nor[i * 3 + 1] = (float) (s[1] / n);
            b.nor[i * 3 + 2] = (float) (s[2] / n);
        }
        return b;
    }

    /**
     * Component-wise interpolation returning a new array.
     */
    private static double[] lerp(double[] a, double[] b, double t) {
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t,
                a[2] + (b[2] - a[2]) * t};
    }

    /**
     * Fish length from thk and amp, clamped to [0.25, 1]. Example: thk 0.05 and amp 0.8 give 0.18
     * + 0.225 + 0.3 = 0.705.
     */
    static double fishLen(Targets.Fish fish) {
        return Math.max(0.25, Math.min(1.0,
                0.18 + fish.thk * 4.5 + Math.max(0, fish.amp - 0.6) * 1.5));
    }

    /**
     * Classifies each fish: 0 or 1 for the two single kinds, 2 for a school. The result depends
     * only on list positions and fish values, so it repeats for the same input.
     */
    static int[] fishKinds(List<Targets.Fish> fp) {
        int n = fp.size();
        int[] kind = new int[n];
        for (int i = 0; i < n; i++) {
            // About 40% of fish become kind 1, chosen by a generator seeded from the index.
            kind[i] = new M3.Rand(i * 31L + 11).next() < 0.4 ? 1 : 0;
        }
        for (int i = 0; i < n; i++) {
            // Fish longer than 0.45 are never turned into a school by proximity.
            if (fishLen(fp.get(i)) > 0.45) continue;
            int cuenta = 1;
            for (int j = 0; j < n; j++) {
                if (j == i) continue;
                if (Math.hypot(fp.get(j).x - fp.get(i).x,
                        fp.get(j).y - fp.get(i).y) < 8
                        && Math.abs(fp.get(j).depth - fp.get(i).depth) < 1.5) {
                    cuenta++;
                }
            }
            // A short fish with at least two others within 8 horizontally and 1.5 in depth becomes
            // a school.
            if (cuenta >= 3) kind[i] = 2;
        }
        // optional "school" field, looked up by reflection
        Field f = null;
        try {
            // getField finds only public fields; when Fish has none named school, proximity alone
            // decides.
            f = Targets.Fish.class.getField("school");
        } catch (Throwable t) {
        }
        if (f != null) {
            for (int i = 0; i < n; i++) {
                try {
                    Object v = f.get(fp.get(i));
                    // A Boolean counts as is, a number counts when non-zero, any other non-null
                    // value counts as true.
                    boolean esBanco = v instanceof Boolean ? (Boolean) v
                            : v instanceof Number ? ((Number) v).doubleValue() != 0
                            : v != null;
                    if (esBanco) kind[i] = 2;
                } catch (Throwable t) {
                }
            }
        }
        return kind;
    }

    /**
     * Builds one batch per single fish kind, one batch of small schooling fish and one batch of
     * bottom shadows; fish with no bottom within 1.0 are not drawn and cast no shadow.
     */
    private static void fish(SceneData sd, List<Targets.Fish> fp, ArrayList<Batch> out) {
        int n = fp.size();
        int[] kind = fishKinds(fp);
        Batch[] body = new Batch[2];
        for (int k = 0; k < 2; k++) body[k] = fishGeometry(k);
        body[0].name = "peces comunes";
        body[1].name = "peces espejo";
        int[] cuenta = new int[2];
        int nBancos = 0;
        for (int i = 0; i < n; i++) {
            if (kind[i] == 2) nBancos++;
            else cuenta[kind[i]]++;
        }
        for (int k = 0; k < 2; k++) {
            // Capacity counts every fish of the kind, placed or not; the arrays keep at least one
            // slot so they are never empty.
            body[k].mats = new float[Math.max(1, cuenta[k]) * 16];
            body[k].cols = new float[Math.max(1, cuenta[k]) * 3];
            body[k].extra = new float[Math.max(1, cuenta[k]) * 4];
            body[k].mode = 3;
        }
        Batch shoal = fishGeometry(2);
        shoal.name = "alburnos";
        shoal.mode = 4;
        int finales = SHOAL * nBancos;
        shoal.mats = new float[Math.max(1, finales) * 16];
        shoal.cols = new float[Math.max(1, finales) * 3];
        shoal.extra = new float[Math.max(1, finales) * 4];
        int nFinal = 0;
        Batch shadow = new Batch();
        shadow.name = "sombras peces";
        shadowGeo(shadow);
        shadow.mode = 5;
        // At most one shadow per fish.
        shadow.mats = new float[n * 16];
        shadow.extra = new float[n * 4];
        int nSombra = 0;
        int[] slot = new int[2];
        int bancoN = 0;
        for (int i = 0; i < n; i++) {
            Targets.Fish f = fp.get(i);
            // Heading is jittered by up to ±0.4 rad using the fractional part of i × 2.399, so it
            // is fixed per index.
            double dirfish = f.dir + ((i * 2.399) % 1 - 0.5) * 0.8;
            double px = f.x, pz = f.y;
            // Only fish near the bottom grid are drawn; the rest get length 0.
            boolean flota = snap(sd, px, pz, 1.0) != null;
            double len = flota ? fishLen(f) : 0;
            double wide = 0.8 + 0.55 * Math.max(0, Math.min(1, (len - 0.35) / 0.45));
            double swim = Math.min(1, len * 1.5) * 0.25;
            // Roll follows the ratio of rise to run, with run floored at 0.25, clamped to ±0.35
            // rad.
            double roll = Math.max(-0.35, Math.min(0.35, Math.atan2(f.rise, Math.max(0.25, f.run))));
            float[] mats = M3.mul(M3.axisAngle(0, 1, 0, dirfish),
                    M3.axisAngle(0, 0, 1, roll));
            // Scene position: x - cx, cz - y, and y at minus the fish's depth.
            double dx = f.x - sd.cx, dz = sd.cz - f.y, dy = -f.depth;
            long s = i;
            M3.Rand rn = new M3.Rand(s * 9173L + 5);
            // The first draw is discarded before the tone is picked.
            rn.next();
            // Tone varies by up to ±6% but is capped at 1.
            double tone = Math.min(1.0, (rn.next() - 0.5) * 0.12 + 1.0);
            if (kind[i] < 2 && flota) {
                int k = kind[i], sl = slot[k]++;
                // Longer fish get a relatively thicker body, from 0.9 to 1.1 times the length.
                float thick = (float) (len * ((wide - 0.8) / 0.55 * 0.2 + 0.9));
                M3.compose(body[k].mats, sl * 16, (float) dx, (float) dy, (float) dz, mats,
                        (float) len, thick, thick);
                body[k].cols[sl * 3] = (float) tone;
                body[k].cols[sl * 3 + 1] = (float) tone;
                body[k].cols[sl * 3 + 2] = (float) tone;
                // extra carries the fish index, heading and swim amount for each instance; the
                // fourth value is left 0.
                body[k].extra[sl * 4] = (float) s;
                body[k].extra[sl * 4 + 1] = (float) dirfish;
                body[k].extra[sl * 4 + 2] = (float) swim;
            }
            if (kind[i] == 2) {
                int basebanco = bancoN * SHOAL;
                double cd = Math.cos(dirfish), sd2 = Math.sin(dirfish);
                bancoN++;
                for (int k = 0; k < SHOAL; k++) {
                    M3.Rand r2 = new M3.Rand((s * 97 + k) * 131L + 7);
                    // Member offsets are in the fish's local frame and rotated by the heading, so
                    // a school stretches along its swim direction.
                    double lx = (r2.next() - 0.5) * 1.1, lz = (r2.next() - 0.5) * 0.9,
                            ly = (r2.next() - 0.5) * 0.35;
                    double sc = flota ? 0.12 + r2.next() * 0.06 : 0;
                    double ph = r2.next() * 6.28;
                    // Schools at fish with no bottom nearby get scale 0 and are skipped.
                    if (sc <= 0) continue;
                    M3.compose(shoal.mats, nFinal * 16, (float) (dx + lx * cd + lz * sd2),
                            (float) dy, (float) (dz - lx * sd2 + lz * cd), mats,
                            (float) sc, (float) sc, (float) sc);
                    // Element 3 of each member's 16-float transform is overwritten to carry a
                    // phase in [0, 6.28).
                    shoal.mats[nFinal * 16 + 3] = (float) ph;
                    float aguado = (float) Math.min(1.0,
                            (new M3.Rand((basebanco + k) * 7919L + 3).next() - 0.5) * 0.1 + 1.0);
                    shoal.cols[nFinal * 3] = aguado;
                    shoal.cols[nFinal * 3 + 1] = aguado;
                    shoal.cols[nFinal * 3 + 2] = aguado;
                    shoal.extra[nFinal * 4] = (float) s;
                    shoal.extra[nFinal * 4 + 1] = (float) dirfish;
                    shoal.extra[nFinal * 4 + 2] = (float) swim;
                    shoal.extra[nFinal * 4 + 3] = (float) ly;
                    nFinal++;
                }
            }
            // Shadows are cast on the bottom directly below each drawn fish, lifted by 0.01.
            float df = depthAt(sd, dx, dz);
            if (!Float.isNaN(df) && flota) {
                // Shadows stretch with height above the bottom, capped at 3. Example: length 0.6
                // and 2 m above the bottom give L = 0.6 × 1.6 = 0.96.
                double sh = Math.max(0, df - f.depth), L = Math.min(3, len * (0.7 + 0.45 * sh));
                M3.compose(shadow.mats, nSombra * 16, (float) dx, -df + 0.01f,
                        (float) dz, M3.axisAngle(0, 1, 0, f.dir),
                        (float) (L * 2), 1f, (float) (L * 1.2));
                // Element 3 here carries opacity 1.3 / (1 + 0.9 × height), clamped to [0.12, 1]; 2
                // m above the bottom gives about 0.46.
                shadow.mats[nSombra * 16 + 3] = (float) Math.max(0.12, Math.min(1.0,
                        1.3 / (1 + sh * 0.9)));
                shadow.extra[nSombra * 4] = (float) s;
                shadow.extra[nSombra * 4 + 1] = (float) dirfish;
                shadow.extra[nSombra * 4 + 2] = (float) swim;
                nSombra++;
            }
        }
        for (int k = 0; k < 2; k++) {
            body[k].count = slot[k];
            if (slot[k] > 0) out.add(body[k]);
        }
        shoal.count = nFinal;
        if (nFinal > 0) out.add(shoal);
        shadow.count = nSombra;
        // Shadow texture and blending are set only when at least one shadow exists.
        if (nSombra > 0) {
            shadow.tex = shadowTex();
            shadow.unlit = true;
            shadow.blend = true;
            out.add(shadow);
        }
        SceneBuilder.log("peces: " + cuenta[0] + " carpas comunes, " + cuenta[1]
                + " carpas espejo, " + nBancos + " bancos de alburnos");
    }


    static Batch fishGeometry(int kind) {
        return FishGeo.build(kind);
    }

    /**
     * Unit quad in the XZ plane centred on the origin and facing +y.
     */
    private static void shadowGeo(Batch b) {
        b.pos = new float[]{-0.5f, 0, -0.5f, 0.5f, 0, -0.5f, -0.5f, 0, 0.5f, 0.5f, 0, 0.5f};
        b.nor = new float[]{0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0};
        b.uv = new float[]{0, 1, 1, 1, 0, 0, 1, 0};
        b.idx = new int[]{0, 2, 1, 1, 2, 3};
    }

    /**
     * Turns the collected {x, y, radius} marks into blended decals lying on the bottom; marks with
     * no bottom value or on steep ground are dropped.
     */
    private static Batch shadowBatch(SceneData sd, ArrayList<float[]> pts) {
        Batch b = new Batch();
        b.name = "sombras";
        shadowGeo(b);
        b.tex = shadowTex();
        b.unlit = true;
        b.blend = true;
        b.mats = new float[pts.size() * 16];
        int n = 0;
        for (int i = 0; i < pts.size(); i++) {
            float[] p = pts.get(i);
            double px = p[0] - sd.cx, pz = sd.cz - p[1];
            // Slope comes from forward differences 0.3 apart; a missing neighbour counts as flat
            // in that direction.
            float d0 = depthAt(sd, px, pz), dx = depthAt(sd, px + 0.3, pz), dz = depthAt(sd, px, pz + 0.3);
            if (Float.isNaN(d0)) continue;
            double ddx = Float.isNaN(dx) ? 0 : (dx - d0) / 0.3;
            double ddz = Float.isNaN(dz) ? 0 : (dz - d0) / 0.3;
            float[] nn = nrm(ddx, 1, ddz);
            // A normal y below 0.85 means a slope steeper than about 32°, where a flat decal would
            // float or clip.
            if (nn[1] < 0.85f) continue;
            float[] qq = M3.fromUnitVectors(0, 1, 0, nn[0], nn[1], nn[2]);
            // Decal size is twice the mark radius, with the radius capped at 1.2.
            float s = Math.min(1.2f, p[2]);
            M3.compose(b.mats, n * 16, (float) px, -d0 + 0.005f, (float) pz, qq, s * 2, 1, s * 2);
            n++;
        }
        b.count = n;
        return b;
    }

    /**
     * Point batch of floating motes: every coordinate is uniform in [0, 12) from a fixed seed, and
     * mask copies the grid's marked cells as 255 or 0.
     */
    private static Batch motes(SceneData sd, boolean light) {
        Batch b = new Batch();
        b.name = "motas";
        b.points = true;
        int N = light ? 1800 : 3500;
        M3.Rand rn = new M3.Rand(99);
        b.pos = new float[N * 3];
        for (int i = 0; i < b.pos.length; i++) b.pos[i] = (float) (rn.next() * 12);
        b.count = N;
        b.blend = true;
        b.mask = new byte[sd.gw * sd.gh];
        for (int i = 0; i < b.mask.length; i++) b.mask[i] = (byte) (sd.mark[i] ? 255 : 0);
        return b;
    }

    private static Bitmap _bark, _leaf;

    /**
     * Both getters share makeTextures, so the first call of either builds both.
     */
    static synchronized Bitmap barkTex() {
        if (_bark == null) makeTextures();
        return _bark;
    }

    static synchronized Bitmap leafTex() {
        if (_leaf == null) makeTextures();
        return _leaf;
    }

    /**
     * Bark is generated before leaf from one seeded generator, so both bitmaps depend on that
     * order.
     */
    private static void makeTextures() {
        M3.Rand rn = new M3.Rand(777);
        _bark = bark(rn);
        _leaf = leaf(rn);
    }

    /**
     * 128×512 bark: a brown base, 90 translucent vertical streaks, 40 dark wavy cracks running
     * down, and 25 radial spots fading to transparent.
     */
    private static Bitmap bark(M3.Rand rn) {
        int W = 128, H = 512;
        Bitmap bm = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        cv.drawColor(0xff8a7a66);
        for (int i = 0; i < 90; i++) {
            double x = rn.next() * W, w = 1 + rn.next() * 5;
            double h = (0.25 + rn.next() * 0.6) * H;
            double red = rn.next() * 40;
            double tone = 32 + rn.next() * 30, dark = 24 + rn.next() * 20;
            double a = 0.25 + rn.next() * 0.4;
            p.setStyle(Paint.Style.FILL);
            // Streak colour: alpha 0.25 to 0.65, red 40 to 80, green 32 to 62, blue 24 to 44.
            p.setColor((((int) (a * 255)) << 24) | (((int) (red + 40)) << 16)
                    | (((int) tone) << 8) | (int) dark);
            double y = rn.next() * H;
            cv.drawRect((float) x, (float) y, (float) (x + w), (float) (y + h), p);
        }
        p.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 40; i++) {
            p.setColor((((int) ((0.35 + rn.next() * 0.4) * 255)) << 24) | 0x140f0a);
            p.setStrokeWidth((float) (1 + rn.next() * 1.5));
            double x = rn.next() * W, y = rn.next() * H;
            Path pth = new Path();
            pth.moveTo((float) x, (float) y);
            // Each crack walks eight steps downward with small sideways jitter.
            for (int j = 0; j < 8; j++) {
                x += (rn.next() - 0.5) * 6;
                y += 8 + rn.next() * 14;
                pth.lineTo((float) x, (float) y);
            }
            cv.drawPath(pth, p);
        }
        p.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 25; i++) {
            double x = rn.next() * W, y = rn.next() * H;
            double g = 90 + rn.next() * 40, b = 110 + rn.next() * 40;
            p.setShader(new RadialGradient((float) x, (float) y, 20,
                    0x59000000 | (int) g << 16 | (int) b << 8 | 0x46, 0, Shader.TileMode.CLAMP));
            cv.drawRect((float) x - 20, (float) y - 20, (float) x + 20, (float) y + 20, p);
        }
        return bm;
    }

    /**
     * 64×256 leaf: bright along the centre line and darker toward the edges, with noise and a
     * faint diagonal pattern; pixels near the edges are made fully transparent at random to leave
     * holes.
     */
    private static Bitmap leaf(M3.Rand rn) {
        int W = 64, H = 256;
        int[] px = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                double u = (double) x / (W - 1), v = (double) y / (H - 1);
                double e = Math.abs(u - 0.5) * 2;
                double n = 0.82 - 0.25 * e + (e < 0.08 ? 0.18 : 0) + (rn.next() - 0.5) * 0.12
                        + Math.sin(x * 1.3 + v * 3) * 0.06;
                // The random test runs only when the pixel is beyond 0.72 from the centre, so
                // inner pixels use one draw and edge pixels two; more holes appear in the first
                // rows.
                boolean hole = e > 0.72 && rn.next() < (e - 0.72) * 2.2 + (v < 0.12 ? 0.3 : 0);
                double gg = Math.max(0, Math.min(1, n)) * 255;
                px[y * W + x] = (hole ? 0 : 0xff000000) | ((int) (gg * 0.92) << 16) | ((int) gg << 8)
                        | (int) (gg * 0.8);
            }
        }
        return Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888);
    }

    /**
     * Creates a new 64×64 bitmap on every call: a black radial gradient whose alpha falls from the
     * centre to zero at the edge.
     */
    static Bitmap shadowTex() {
        int S = 64;
        Bitmap bm = Bitmap.createBitmap(S, S, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint p = new Paint();
        p.setShader(new RadialGradient(S / 2f, S / 2f, S / 2f,
                new int[]{0x61000000, 0x29000000, 0}, new float[]{0, 0.55f, 1}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, S, S, p);
        return bm;
    }

    /**
     * Reads a whole mesh stream, closes it and returns an unindexed boat batch, or null when the
     * first four bytes are not "NBT1".
     */
    static Batch boat(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int r;
        while ((r = in.read(buf)) > 0) bo.write(buf, 0, r);
        in.close();
        byte[] d = bo.toByteArray();
        ByteBuffer bb = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        // "NBT1" header: triangle count, origin xyz and scale, then 16-bit vertex coordinates
        if (d[0] != 'N' || d[1] != 'B' || d[2] != 'T' || d[3] != '1') return null;
        // Little-endian header: triangle count at byte 4, origin x, y, z at 8..16 and scale at 20;
        // nine 16-bit coordinates per triangle follow from byte 24.
        int nv = bb.getInt(4);
        float ox = bb.getFloat(8), oy = bb.getFloat(12), oz = bb.getFloat(16), sc = bb.getFloat(20);
        float[] v = new float[nv * 9];
        float minx = 1e30f, maxx = -1e30f, miny = 1e30f, maxy = -1e30f, minz = 1e30f, maxz = -1e30f;
        for (int i = 0; i < v.length; i += 3) {
            // Coordinates map to value / 32767 × scale + origin, e.g. 16384 with scale 2 and
            // origin 0 gives about 1.0.
            float x = bb.getShort(24 + i * 2) / 32767f * sc + ox;
            float y = bb.getShort(24 + i * 2 + 2) / 32767f * sc + oy;
            float z = bb.getShort(24 + i * 2 + 4) / 32767f * sc + oz;
            v[i] = x;
            v[i + 1] = y;
            v[i + 2] = z;
            minx = Math.min(minx, x);
            maxx = Math.max(maxx, x);
            miny = Math.min(miny, y);
            maxy = Math.max(maxy, y);
            minz = Math.min(minz, z);
            maxz = Math.max(maxz, z);
        }
        // Centres use the source x and y mid-ranges; source z is the vertical axis, and a flat
        // mesh gets height span 1.
        float cx = (minx + maxx) / 2, cz = (miny + maxy) / 2;
        float dh = maxz - minz != 0 ? maxz - minz : 1;
        float dx2 = maxx - minx, dz2 = maxy - miny;
        // Flat colours per triangle: near black, light grey, near white, brown and dark grey.
        float[] cBlk = {0.035f, 0.038f, 0.045f}, cCas = {0.78f, 0.8f, 0.84f},
                cVid = {0.94f, 0.95f, 0.97f}, cMad = {0.62f, 0.3f, 0.14f}, cLa = {0.16f, 0.17f, 0.2f};
        Batch b = new Batch();
        b.name = "barco";
        b.pos = new float[v.length];
        b.vcol = new float[v.length];
        b.uv = new float[nv * 6];
        b.idx = new int[nv * 3];
        for (int i = 0; i < v.length; i += 9) {
            float ex = v[i + 3] - v[i], ey = v[i + 4] - v[i + 1], ez = v[i + 5] - v[i + 2];
            float fx = v[i + 6] - v[i], fy = v[i + 7] - v[i + 1], fz = v[i + 8] - v[i + 2];
            float nx = ey * fz - ez * fy, ny = ez * fx - ex * fz, nz = ex * fy - ey * fx;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (len == 0) len = 1;
            // Share of the face normal along the source vertical axis.
            float horiz = Math.abs(nz / len);
            float cz2 = (v[i + 2] + v[i + 5] + v[i + 8]) / 3, cx2 = (v[i] + v[i + 3] + v[i + 6]) / 3,
                    cy2 = (v[i + 1] + v[i + 4] + v[i + 7]) / 3;
            // Height from 0 at the lowest vertex to 1 at the highest; lateral and lengthwise
            // positions relative to the extents, about -0.5 to 0.5.
            float h = (cz2 - minz) / dh, lat = (cx2 - cx) / dx2, lon = (cy2 - cz) / dz2;
            // Rules in order: the top 10% near the centre line, then faces pointing up or down in
            // the upper 45%, then such faces near the middle lower down, then a thin band at 60.5
            // to 62.5% height; anything else gets the near-black colour.
            float[] col = h > 0.9f && Math.abs(lat) < 0.09f ? cLa : (horiz > 0.55f && h > 0.55f) ? cVid
                    : (horiz > 0.55f && Math.abs(lat) < 0.28f && Math.abs(lon) < 0.3f) ? cMad
                    : (h >= 0.605f && h < 0.625f) ? cCas : cBlk;
            for (int k = 0; k < 3; k++) {
                int t = i + k * 3;
                // Axes are remapped: source z becomes y with the lowest point at 0, and source y
                // becomes minus z, centred.
                b.pos[t] = v[t] - cx;
                b.pos[t + 1] = v[t + 2] - minz;
                b.pos[t + 2] = -(v[t + 1] - cz);
                b.vcol[t] = col[0];
                b.vcol[t + 1] = col[1];
                b.vcol[t + 2] = col[2];
            }
        }
        for (int i = 0; i < b.idx.length; i++) b.idx[i] = i;
        b.nor = normals(b.pos, b.idx);
        b.metal = 0.55f;
        b.rough = 0.22f;
        // A single instance whose 16-float transform is left zero for the caller to set.
        b.count = 1;
        b.mats = new float[16];
        b.doubleSide = true;
        // Length along the source y axis, which becomes the scene z axis after the remap.
        b.boatLen = dz2;
        return b;
    }

    /**
     * One unlit, blended, double-sided triangle from an apex at the origin to (±1, -1) in the XY
     * plane, darker at the apex; the transform is left zero for the caller.
     */
    static Batch beam() {
        Batch b = new Batch();
        b.name = "abanico";
        b.pos = new float[]{0, 0, 0, -1, -1, 0, 1, -1, 0};
        b.nor = new float[]{0, 0, 1, 0, 0, 1, 0, 0, 1};
        b.uv = new float[6];
        b.vcol = new float[]{0.55f, 0.45f, 0.18f, 1f, 0.97f, 0.72f, 1f, 0.97f, 0.72f};
        b.idx = new int[]{0, 1, 2};
        b.unlit = true;
        b.blend = true;
        b.doubleSide = true;
        b.count = 1;
        b.mats = new float[16];
        return b;
    }

    /**
     * Smooth vertex normals: each triangle's unnormalised cross product is added to its three
     * vertices, so larger faces weigh more, then each sum is normalised. Vertices used by no
     * triangle keep a zero normal.
     */
    static float[] normals(float[] p, int[] idx) {
        float[] n = new float[p.length];
        for (int i = 0; i < idx.length; i += 3) {
            int[] t = {idx[i], idx[i + 1], idx[i + 2]};
            float ex = p[t[1] * 3] - p[t[0] * 3], ey = p[t[1] * 3 + 1] - p[t[0] * 3 + 1],
                    ez = p[t[1] * 3 + 2] - p[t[0] * 3 + 2];
            float fx = p[t[2] * 3] - p[t[0] * 3], fy = p[t[2] * 3 + 1] - p[t[0] * 3 + 1],
                    fz = p[t[2] * 3 + 2] - p[t[0] * 3 + 2];
            float nx = ey * fz - ez * fy, ny = ez * fx - ex * fz, nz = ex * fy - ey * fx;
            for (int v : t) {
                n[v * 3] += nx;
                n[v * 3 + 1] += ny;
                n[v * 3 + 2] += nz;
            }
        }
        for (int i = 0; i < n.length; i += 3) {
            float l = (float) Math.sqrt(n[i] * n[i] + n[i + 1] * n[i + 1] + n[i + 2] * n[i + 2]);
            if (l > 0) {
                n[i] /= l;
                n[i + 1] /= l;
                n[i + 2] /= l;
            }
        }
        return n;
    }

    /**
     * Unit normal of one triangle, using the same edge order and winding as normals.
     */
    private static float[] triN(float[] a, float[] b, float[] c) {
        float ex = b[0] - a[0], ey = b[1] - a[1], ez = b[2] - a[2];
        float fx = c[0] - a[0], fy = c[1] - a[1], fz = c[2] - a[2];
        float n0 = ey * fz - ez * fy, n1 = ez * fx - ex * fz, n2 = ex * fy - ey * fx;
        float l = (float) Math.sqrt(n0 * n0 + n1 * n1 + n2 * n2);
        return new float[]{n0 / l, n1 / l, n2 / l};
    }

    private static float[] toFloats(ArrayList<Float> in) {
        float[] out = new float[in.size()];
        for (int i = 0; i < out.length; i++) out[i] = in.get(i);
        return out;
    }

    private static int[] toInts(ArrayList<Integer> in) {
        int[] out = new int[in.size()];
        for (int i = 0; i < out.length; i++) out[i] = in.get(i);
        return out;
    }

    /**
     * Integer hash of a lattice point using 32-bit wraparound multiplies and xor shifts; the
     * unsigned result divided by 2^32 lies in [0, 1).
     */
    private static double bedHash(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        return ((long) h & 0xffffffffL) / 4294967296.0;
    }

    /**
     * Standard HSL helper: wraps t into [0, 1] and returns the channel value from the piecewise
     * ramp between p and q.
     */
    private static double hue(double p, double q, double t) {
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        if (t < 1.0 / 6.0) return p + (q - p) * 6 * t;
        if (t < 1.0 / 2.0) return q;
        if (t < 2.0 / 3.0) return p + (q - p) * 6 * (2.0 / 3.0 - t);
        return p;
    }
}
