package es.sylalin.native3d;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Isobaths from the terrain grid: marching squares → stitch into polylines →
 * Chaikin smoothing, plus deconflicted depth labels.
 *
 * <p>Rasterization goes straight into the tile pixel grid with an analytic
 * capsule coverage (distance to each polyline segment), per-polyline coverage
 * accumulation (crossing parts of the same polyline do not double the alpha)
 * and source-over blending.
 */
public final class Isobaths {

    // Grid dimensions.
    public int W, H;

    /** Minor and major polylines in grid units, y flipped (H-1-y). */
    public final List<Poly> polys = new ArrayList<>();

    /** Labels in grid units, anchored 4 units off the polyline midpoint, deconflicted. */
    public final List<Label> labels = new ArrayList<>();

    /** Polyline in grid units with its stroke parameters. */
    public static final class Poly {
        public boolean major;
        public double alpha;      // minor 0.51 / major 0.706
        public double lineWidth;  // grid units; rasterize scales it to the tile
        public double[] pts;      // [x0,y0,x1,y1,...] after the y=H-1-y flip
    }

    /** Label text with its font size and edge stroke width. */
    public static final class Label {
        public String text;
        public double x, y;   // label anchor
        public double fontPx; // at least 9, grows with the grid extent
        public double strokeWidth; // = max(1.5, extent/360)
    }

    private Isobaths() {
    }

    /**
     * @param step     isobath interval
     * @param cellSize grid cell size; scales the label spacing, font and line widths
     */
    public static Isobaths build(HQ.Result grid, int tileW, int tileH,
                                 double step, double cellSize) {
        Isobaths ib = new Isobaths();
        ib.W = grid.W;
        ib.H = grid.H;
        ib.TW = tileW;
        ib.TH = tileH;
        float[] base = grid.base;
        byte[] mask = grid.mask;
        // Grid extent in world units, e.g. cellSize 2 with a 501-wide grid gives 1000. Label
        // spacing, font and stroke widths below are fractions of it, each with a fixed floor.
        double gridBlocked = cellSize * (Math.max(grid.W, grid.H) - 1);
        ib.draw(base, mask, grid.W, grid.H, grid.minD, grid.maxD, step, gridBlocked);
        return ib;
    }

    // Tile dimensions in pixels.
    public int TW, TH;

    private void draw(float[] depths, byte[] mask, int gw, int gh, double minD, double maxD,
                      double step, double gridBlocked) {
        // For an extent of 1000: spacing max(20, 32.3) = 32.3 and font max(9, 20.8) = 20.8.
        double minLabelDist = Math.max(20, gridBlocked / 31);
        double fontPx = Math.max(9, gridBlocked / 48);
        // deconfliction anchors across all levels (shared list)
        List<double[]> labelAnchors = new ArrayList<>();
        // Starts at the first multiple of step at or above minD (minD 2.3, step 1 gives 3, 4,
        // ...). The 1e-9 slack keeps maxD itself when repeated addition lands just above it.
        for (double level = Math.ceil(minD / step) * step; level <= maxD + 1e-9; level += step) {
            // level rounded to 3 decimals
            double lev = HqMath.round(level * 1e3) / 1e3;
            List<double[][]> segs = marchingSquares(depths, mask, gw, gh, lev);
            if (segs.isEmpty()) {
                continue;
            }
            List<List<double[]>> lines = stitch(segs);
            // smoothing after stitching, always 2 Chaikin passes
            List<List<double[]>> smooth = new ArrayList<>();
            for (List<double[]> line : lines) {
                smooth.add(chaikin(chaikin(line)));
            }
            // Exact comparison, so a level is major only when its rounded value is exactly one of
            // these.
            boolean major = lev == 3 || lev == 5 || lev == 10 || lev == 15 || lev == 20;
            for (List<double[]> s : smooth) {
                Poly sub = new Poly();
                sub.major = major;
                sub.alpha = major ? 0.706 : 0.51;
                sub.lineWidth = major ? Math.max(0.6, gridBlocked / 900) : Math.max(0.35, gridBlocked / 1400);
                sub.pts = new double[s.size() * 2];
                for (int k = 0; k < s.size(); k++) {
                    sub.pts[2 * k] = s.get(k)[0];
                    // Label anchors get the same flip, so polylines and labels share one frame.
                    sub.pts[2 * k + 1] = gh - 1 - s.get(k)[1]; // vertical flip
                }
                polys.add(sub);
            }
            // labels only on whole-number levels
            if (Math.abs(lev - HqMath.round(lev)) >= 1e-6) {
                continue;
            }
            // Locale.ROOT keeps the decimal point a '.'. Levels below 10 read like "5.0m", others
            // like "12m".
            String text = (lev < 10 ? String.format(Locale.ROOT, "%.1f", lev) : String.valueOf((long) HqMath.round(lev))) + "m";
            for (List<double[]> s : smooth) {
                // Two Chaikin passes turn an open line of n >= 3 points into 4n points and a
                // closed one into 4n-3. This skips open lines of up to 4 stitched points and
                // closed ones of up to 5; 2-point lines stay at 2.
                if (s.size() < 20) {
                    continue;
                }
                // Middle vertex by index, not by arc length.
                double[] p = s.get(s.size() >> 1);
                double px = p[0] + 4, py = gh - 1 - p[1] - 4; // label anchor (grid units)
                boolean near = false;
                // Levels run in ascending order and share these anchors, so a label placed for a
                // lower level blocks later ones within minLabelDist.
                for (double[] a : labelAnchors) {
                    if (HqMath.hypot(a[0] - px, a[1] - py) < minLabelDist) {
                        near = true;
                        break;
                    }
                }
                if (near) {
                    continue;
                }
                labelAnchors.add(new double[]{px, py});
                Label lb = new Label();
                lb.text = text;
                lb.x = px;
                lb.y = py;
                lb.fontPx = fontPx;
                lb.strokeWidth = Math.max(1.5, gridBlocked / 360);
                labels.add(lb);
            }
        }
    }

    /**
     * Marching squares over cells whose 4 corners are all active in the mask;
     * crossings are linearly interpolated along the cell edges.
     */
    private static List<double[][]> marchingSquares(float[] d, byte[] mask, int gw, int gh, double level) {
        List<double[][]> segs = new ArrayList<>();
        // Reused per cell; each crossing is a fresh array, so stored segments never alias it.
        double[][] pts = new double[4][];
        for (int y = 0; y < gh - 1; y++) {
            for (int x = 0; x < gw - 1; x++) {
                int i = y * gw + x;
                // Cells with any inactive corner produce nothing, so contours end as open lines at
                // mask borders.
                if (mask[i] == 0 || mask[i + 1] == 0 || mask[i + gw] == 0 || mask[i + gw + 1] == 0) {
                    continue;
                }
                // Corners go round the cell: (x,y), (x+1,y), (x+1,y+1), (x,y+1). Edge e joins
                // corner e to corner e+1.
                double[] v = {d[i], d[i + 1], d[i + gw + 1], d[i + gw]};
                // ep[e] and ep[4+e] are the x and y of corner e.
                int[] ep = {x, x + 1, x + 1, x, y, y, y + 1, y + 1}; // X..., then Y...
                int np = 0;
                for (int e = 0; e < 4; e++) {
                    double v0 = v[e];
                    double v1 = v[(e + 1) % 4];
                    // A value equal to the level counts as above. Only edges with ends on opposite
                    // sides are crossed, so v1 - v0 is never zero below.
                    if (v0 < level == v1 < level) {
                        continue;
                    }
                    double t = (level - v0) / (v1 - v0);
                    int e1 = (e + 1) % 4;
                    pts[np++] = new double[]{ep[e] + (ep[e1] - ep[e]) * t, ep[4 + e] + (ep[4 + e1] - ep[4 + e]) * t};
                }
                // Going round a closed cell, the side changes an even number of times, so np is 0,
                // 2 or 4. With 4, crossings are paired in edge order.
                if (np == 2) {
                    segs.add(new double[][]{pts[0], pts[1]});
                } else if (np == 4) {
                    segs.add(new double[][]{pts[0], pts[1]});
                    segs.add(new double[][]{pts[2], pts[3]});
                }
            }
        }
        return segs;
    }

    /**
     * Neighbouring cells interpolate a shared edge from opposite corners, so one crossing can
     * differ in its last bits; quantizing gives both the same key. Keys stay distinct while y*100
     * < 4000037, e.g. (1.234, 5.678) gives 123*4000037 + 568.
     */
    private static long key(double[] p) {
        // endpoints quantized to 1e-2
        return (long) HqMath.round(p[0] * 100) * 4000037L + (long) HqMath.round(p[1] * 100);
    }

    // Greedy stitching via endpoint map
    private static List<List<double[]>> stitch(List<double[][]> segs) {
        // Each segment is listed under both endpoint keys.
        HashMap<Long, ArrayList<Integer>> byKey = new HashMap<>();
        for (int i = 0; i < segs.size(); i++) {
            for (int e = 0; e < 2; e++) {
                byKey.computeIfAbsent(key(segs.get(i)[e]), k -> new ArrayList<>(2)).add(i);
            }
        }
        boolean[] used = new boolean[segs.size()];
        List<List<double[]>> lines = new ArrayList<>();
        for (int i = 0; i < segs.size(); i++) {
            if (used[i]) {
                continue;
            }
            // Each unused segment seeds a line, grown at the tail and then at the head; used[]
            // puts every segment in exactly one line. A loop's tail returns to the seed's start,
            // whose segment is already used, so the loop ends on its start point.
            used[i] = true;
            ArrayDeque<double[]> line = new ArrayDeque<>();
            line.add(segs.get(i)[0]);
            line.add(segs.get(i)[1]);
            double[] first;
            while (true) {
                double[] tail = line.peekLast();
                int next = take(byKey, used, key(tail));
                if (next < 0) {
                    break;
                }
                used[next] = true;
                double[][] s = segs.get(next);
                // Append whichever endpoint is not the shared one.
                line.addLast(key(s[0]) == key(tail) ? s[1] : s[0]);
            }
            first = line.peekFirst();
            while (true) {
                int next = take(byKey, used, key(first));
                if (next < 0) {
                    break;
                }
                used[next] = true;
                double[][] s = segs.get(next);
                line.addFirst(key(s[0]) == key(first) ? s[1] : s[0]);
                first = line.peekFirst();
            }
            if (line.size() >= 2) {
                lines.add(new ArrayList<>(line));
            }
        }
        return lines;
    }

    /**
     * First segment at this key not yet consumed, or -1.
     */
    private static int take(HashMap<Long, ArrayList<Integer>> byKey, boolean[] used, long k) {
        ArrayList<Integer> list = byKey.get(k);
        if (list == null) {
            return -1;
        }
        for (int c : list) {
            if (!used[c]) {
                return c;
            }
        }
        return -1;
    }

    /**
     * One corner-cutting pass: every segment becomes its 1/4 and 3/4 points. Fewer than 3 points
     * come back unchanged, as the same list.
     */
    private static List<double[]> chaikin(List<double[]> pts) {
        if (pts.size() < 3) {
            return pts;
        }
        double[] a = pts.get(0), last = pts.get(pts.size() - 1);
        // Ends within 1e-6 mean a loop: the fixed ends are dropped and the first cut point is
        // repeated so it stays closed. Open lines keep their ends.
        boolean closed = HqMath.hypot(a[0] - last[0], a[1] - last[1]) < 1e-6;
        List<double[]> out = new ArrayList<>(pts.size() * 2 + 2);
        if (!closed) {
            out.add(a);
        }
        for (int i = 0; i < pts.size() - 1; i++) {
            double[] p = pts.get(i), q = pts.get(i + 1);
            out.add(new double[]{p[0] * 0.75 + q[0] * 0.25, p[1] * 0.75 + q[1] * 0.25});
            out.add(new double[]{p[0] * 0.25 + q[0] * 0.75, p[1] * 0.25 + q[1] * 0.75});
        }
        if (!closed) {
            out.add(last);
        } else {
            out.add(out.get(0)); // closed
        }
        return out;
    }

    /**
     * Rasterizes the polylines into RGBA8 (#ebebeb) with an analytic capsule
     * coverage per segment; grid→tile scale is independent per axis.
     */
    public byte[] rasterize() {
        int tw = TW, th = TH;
        // One grid step spans tw/(W-1) pixels, so grid x = W-1 lands on the right tile edge; W 257
        // and tw 512 give 2. W and H must exceed 1.
        double sx = (double) tw / (W - 1);
        double sy = (double) th / (H - 1);
        // disc radius: half the line width scaled to tile pixels
        float[] acc = new float[tw * th];
        // per-polyline coverage accumulator (union, not sum)
        float[] cov = new float[tw * th];
        // Pixels hit by the current polyline, so cov is cleared without a full-tile scan; doubled
        // when full.
        int[] touched = new int[65536];
        for (Poly sub : polys) {
            // The geometric mean of the two scales keeps the stroke round when sx and sy differ.
            double r = sub.lineWidth * 0.5 * Math.sqrt(sx * sy);
            int tu = 0;
            // Walks consecutive point pairs. A single-point polyline (length 2) runs once as a
            // zero-length segment, i.e. a disc.
            for (int s = 0; s + 3 < sub.pts.length || (s == 0 && sub.pts.length == 2); s += 2) {
                double ax = sub.pts[s] * sx, ay = sub.pts[s + 1] * sy;
                double bx = sub.pts.length >= 4 ? sub.pts[s + 2] * sx : ax;
                double by = sub.pts.length >= 4 ? sub.pts[s + 3] * sy : ay;
                // Box around the capsule, padded one pixel for the antialiased edge, clamped to
                // the tile.
                int x0 = (int) Math.max(0, Math.floor(Math.min(ax, bx) - r - 1));
                int x1 = (int) Math.min(tw - 1, Math.ceil(Math.max(ax, bx) + r + 1));
                int y0 = (int) Math.max(0, Math.floor(Math.min(ay, by) - r - 1));
                int y1 = (int) Math.min(th - 1, Math.ceil(Math.max(ay, by) + r + 1));
                double vx = bx - ax, vy = by - ay, ll = vx * vx + vy * vy;
                for (int py = y0; py <= y1; py++) {
                    for (int px = x0; px <= x1; px++) {
                        double fx = px + 0.5 - ax, fy = py + 0.5 - ay;
                        // Projection clamped to [0,1] gives distance to the segment, hence round
                        // caps. A zero-length segment measures to its point.
                        double t = ll > 0 ? Math.max(0, Math.min(1, (fx * vx + fy * vy) / ll)) : 0;
                        double dx = fx - t * vx, dy = fy - t * vy;
                        double dist = Math.sqrt(dx * dx + dy * dy);
                        // Overlap of a one-pixel span centred at dist with the band [-r, r]. With
                        // r 1: dist 0 gives 1, dist 1 gives 0.5, dist 1.6 gives -0.1 and is
                        // skipped. With r 0.3 it peaks at 0.6.
                        double c = Math.min(dist + 0.5, r) - Math.max(dist - 0.5, -r);
                        if (c <= 0) {
                            continue;
                        }
                        if (c > 1) {
                            c = 1;
                        }
                        int idx = py * tw + px;
                        // Stored coverage is always positive, so zero means this polyline's first
                        // hit; touched gets no duplicates.
                        if (cov[idx] == 0) {
                            if (tu == touched.length) {
                                touched = Arrays.copyOf(touched, tu * 2);
                            }
                            touched[tu++] = idx;
                        }
                        // Maximum, not sum: consecutive capsules overlap at every joint and must
                        // not darken it.
                        if (c > cov[idx]) {
                            cov[idx] = (float) c;
                        }
                    }
                }
                if (sub.pts.length < 4) {
                    break;
                }
            }
            // polyline done: source-over with alpha * coverage (overlaps within a polyline do not double)
            for (int k = 0; k < tu; k++) {
                int idx = touched[k];
                double a = cov[idx] * sub.alpha;
                // Two minor lines at full coverage give 0.51 + 0.51*0.49 = 0.76.
                acc[idx] = (float) (a + acc[idx] * (1.0 - a));
                cov[idx] = 0;
            }
        }
        byte[] rgba = new byte[tw * th * 4];
        for (int i = 0; i < tw * th; i++) {
            int a = HqMath.u8c(acc[i] * 255f);
            // Untouched pixels stay all zero.
            if (a == 0) {
                continue;
            }
            // Colour is fixed and only alpha varies, so the output is straight, not premultiplied,
            // alpha.
            rgba[i * 4] = (byte) 0xEB;     // #ebebeb
            rgba[i * 4 + 1] = (byte) 0xEB;
            rgba[i * 4 + 2] = (byte) 0xEB;
            rgba[i * 4 + 3] = (byte) a;
        }
        return rgba;
    }
}
