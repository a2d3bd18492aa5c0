/*
 * Traces contour lines through a masked height grid at each multiple of an interval between the
 * grid's minimum and maximum depth, and turns them into styled polylines, depth labels and an RGBA
 * overlay. build copies the grid size and calls draw. For each depth, draw runs marchingSquares,
 * joins the segments into polylines through stitch and take using quantized endpoint keys, and
 * smooths each polyline twice with chaikin. It then stores the results in polys and labels with y
 * flipped. rasterize reads polys, W, H, TW and TH, so it gives an empty overlay until build has
 * filled them.
 */
package es.sylalin.visor3d;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Traces isobath polylines through the height/mask grid (marching squares),
 * smooths them (Chaikin), classifies major/minor contours, places depth labels
 * and rasterizes the polylines into an RGBA8 overlay.
 */
public final class Isobaths {

    /**
     * W and H are the grid dimensions of all stored coordinates, and TW and TH are the pixel size
     * of the buffer that rasterize produces.
     */
    public int W, H, TW, TH;
    public final List<Poly> polys = new ArrayList<>();      // W,H grid space
    public final List<Label> labels = new ArrayList<>();    // W,H grid space

    public static final class Poly {
        /**
         * The y values are already flipped by draw as H - 1 - y, so grid row 0 lies at the bottom.
         */
        public double[] pts;          // [x,y,...] flat, W..H grid coords
        public boolean major;
        public double alpha, lineWidth;
    }

    public static final class Label {
        public String text;
        public double x, y, fontPx, strokeWidth;
    }

    /**
     * tw and th are only stored for rasterize, while cellSize only scales the diagonal that sizes
     * fonts, label spacing and line widths.
     */
    public static Isobaths build(HQ.Result heightGrid, int tw, int th, double interval, double cellSize) {
        Isobaths iso = new Isobaths();
        iso.W = heightGrid.W;
        iso.H = heightGrid.H;
        iso.TW = tw;
        iso.TH = th;
        float[] g = heightGrid.base;
        byte[] vis = heightGrid.mask;
        // For example, 1025 columns with cellSize 1 give diag 1024, a label spacing of about
        // 33 and a font size of about 21.3.
        double diag = (Math.max(heightGrid.W, heightGrid.H) - 1) * cellSize;
        iso.draw(g, vis, heightGrid.W, heightGrid.H, heightGrid.minD, heightGrid.maxD, interval, diag);
        return iso;
    }

    private Isobaths() {}

    private void draw(float[] g, byte[] vis, int W, int H, double minD, double maxD, double interval,
                       double diag) {
        double labelMinDist = Math.max(20.0, diag / 31.0);
        double fontPx = Math.max(9.0, diag / 48.0);
        // Label positions from every depth are collected here, so a label is also kept away from
        // labels of other depths.
        List<double[]> placedLabels = new ArrayList<>();

        // This is the first multiple of interval not below minD, so minD 2.3 with interval 0.5
        // starts at 2.5; the 1e-9 slack keeps maxD itself when accumulated additions overshoot it
        // slightly.
        double first = Math.ceil(minD / interval) * interval;
        for (double d = first; d <= maxD + 1e-9; d += interval) {
            // Rounding to three decimals removes drift from the repeated additions, so 0.1 + 0.2
            // becomes 0.3; the exact equality tests for major depths and the whole-number test
            // below depend on this.
            double depth = HqMath.round(d * 1000) / 1000;
            List<double[][]> segs = marchingSquares(g, vis, W, H, depth);
            if (segs.isEmpty()) continue;

            List<List<double[]>> polylines = stitch(segs);
            List<List<double[]>> smoothed = new ArrayList<>();
            for (List<double[]> pl : polylines) smoothed.add(chaikin(chaikin(pl)));

            boolean isMajor = depth == 3 || depth == 5 || depth == 10 || depth == 15 || depth == 20;

            for (List<double[]> pl : smoothed) {
                Poly pp = new Poly();
                pp.major = isMajor;
                pp.alpha = isMajor ? 0.706 : 0.510;
                pp.lineWidth = isMajor ? Math.max(0.60, diag / 900.0) : Math.max(0.35, diag / 1400.0);
                pp.pts = new double[pl.size() * 2];
                for (int i = 0; i < pl.size(); i++) {
                    pp.pts[i * 2] = pl.get(i)[0];
                    // Flipping y here stores the points in the same bottom-up space as the label
                    // positions.
                    pp.pts[i * 2 + 1] = H - 1 - pl.get(i)[1];
                }
                polys.add(pp);
            }

            // Only whole-number depths get labels.
            if (Math.abs(depth - HqMath.round(depth)) < 1e-6) {
                // Depths below 10 keep one decimal and the rest are printed as integers, so depth
                // 5 gives "5.0m" and depth 12 gives "12m".
                String text = (depth < 10 ? String.format(Locale.ROOT, "%.1f", depth) : String.valueOf((long) HqMath.round(depth))) + "m";

                for (List<double[]> pl : smoothed) {
                    // Short polylines are skipped; two Chaikin passes roughly quadruple the point
                    // count, so this drops contours traced from only a few cells.
                    if (pl.size() < 20) continue;
                    // The label sits at the middle point, shifted 4 units right and 4 units up in
                    // the flipped space.
                    double[] mid = pl.get(pl.size() >> 1);
                    double labX = mid[0] + 4;
                    double labY = H - 1 - mid[1] - 4;

                    boolean close = false;
                    for (double[] q : placedLabels) {
                        if (HqMath.hypot(q[0] - labX, q[1] - labY) < labelMinDist) { close = true; break; }
                    }
                    if (close) continue;
                    placedLabels.add(new double[]{labX, labY});

                    Label lb = new Label();
                    lb.text = text;
                    lb.x = labX;
                    lb.y = labY;
                    lb.fontPx = fontPx;
                    lb.strokeWidth = Math.max(1.5, diag / 360.0);
                    labels.add(lb);
                }
            }
        }
    }

    /** Marching squares at one depth -> segments [[p1,p2], ...] in grid space. */
    private static List<double[][]> marchingSquares(float[] g, byte[] vis, int W, int H, double depth) {
        List<double[][]> segs = new ArrayList<>();
        for (int y = 0; y < H - 1; y++) {
            for (int x = 0; x < W - 1; x++) {
                int i = y * W + x;
                // A cell is traced only when all four of its corners are visible in the mask.
                if (vis[i] == 0 || vis[i + 1] == 0 || vis[i + W] == 0 || vis[i + W + 1] == 0) continue;
                // The corners run cyclically from top-left to top-right, bottom-right and
                // bottom-left, so edge k joins corner k to corner k+1.
                double[] v = {g[i], g[i + 1], g[i + W + 1], g[i + W]};
                int[] cx = {x, x + 1, x + 1, x};
                int[] cy = {y, y, y + 1, y + 1};
                double[][] hits = new double[4][];
                int n = 0;
                for (int k = 0; k < 4; k++) {
                    double a = v[k], b = v[(k + 1) % 4];
                    // An edge is crossed when exactly one end lies below depth, which also keeps b
                    // - a nonzero; with a = 2, b = 4 and depth 3, t is 0.5, the edge midpoint.
                    boolean ia = a < depth, ib = b < depth;
                    if (ia != ib) {
                        double t = (depth - a) / (b - a);
                        hits[n++] = new double[]{cx[k] + (cx[(k + 1) % 4] - cx[k]) * t,
                                cy[k] + (cy[(k + 1) % 4] - cy[k]) * t};
                    }
                }
                // A closed ring of four edges always has an even number of crossings, so n is 0, 2
                // or 4; at a saddle the crossings are paired in edge order.
                if (n == 2) {
                    segs.add(new double[][]{hits[0], hits[1]});
                } else if (n == 4) {
                    segs.add(new double[][]{hits[0], hits[1]});
                    segs.add(new double[][]{hits[2], hits[3]});
                }
            }
        }
        return segs;
    }

    private static long key(double[] p) {
        // Quantizes a point to 0.01 grid units so shared segment endpoints match.
        return (long) HqMath.round(p[0] * 100) * 4000037L + (long) HqMath.round(p[1] * 100);
    }

    private static List<List<double[]>> stitch(List<double[][]> segs) {
        // Each segment is listed under the keys of both of its endpoints, so a key usually holds
        // the two segments that meet there.
        HashMap<Long, ArrayList<Integer>> by = new HashMap<>();
        for (int s = 0; s < segs.size(); s++) {
            for (int e = 0; e < 2; e++) {
                long k = key(segs.get(s)[e]);
                by.computeIfAbsent(k, x -> new ArrayList<>(2)).add(s);
            }
        }
        boolean[] used = new boolean[segs.size()];
        List<List<double[]>> outLines = new ArrayList<>();

        // Each unused segment seeds a line that is grown first at its tail and then at its head; a
        // closed contour ends where it began, so its first and last points match, which chaikin
        // treats as a loop.
        for (int s0 = 0; s0 < segs.size(); s0++) {
            if (used[s0]) continue;
            used[s0] = true;
            ArrayDeque<double[]> line = new ArrayDeque<>();
            line.add(segs.get(s0)[0]);
            line.add(segs.get(s0)[1]);
            while (true) {
                double[] tail = line.peekLast();
                int s = take(by, used, key(tail));
                if (s < 0) break;
                used[s] = true;
                double[][] seg = segs.get(s);
                // The segment is appended by whichever endpoint does not match the tail.
                line.addLast(key(seg[0]) == key(tail) ? seg[1] : seg[0]);
            }
            while (true) {
                double[] head = line.peekFirst();
                int s = take(by, used, key(head));
                if (s < 0) break;
                used[s] = true;
                double[][] seg = segs.get(s);
                line.addFirst(key(seg[0]) == key(head) ? seg[1] : seg[0]);
            }
            if (line.size() >= 2) outLines.add(new ArrayList<>(line));
        }
        return outLines;
    }

    /**
     * take returns the first segment at key k that is not yet used, or -1 when there is none.
     */
    private static int take(HashMap<Long, ArrayList<Integer>> by, boolean[] used, long k) {
        ArrayList<Integer> lst = by.get(k);
        if (lst == null) return -1;
        for (int idx : lst) if (!used[idx]) return idx;
        return -1;
    }

    /** One Chaikin smoothing pass (corner-cutting 0.25/0.75). */
    private static List<double[]> chaikin(List<double[]> pts) {
        // Lists with fewer than 3 points are returned as the same list, unchanged.
        if (pts.size() < 3) return pts;
        double[] a0 = pts.get(0), aN = pts.get(pts.size() - 1);
        // A closed path keeps no fixed endpoints and is closed again by repeating its first cut
        // point, so n points give 2n - 1 points, while an open path keeps both ends and gives 2n.
        boolean closed = HqMath.hypot(a0[0] - aN[0], a0[1] - aN[1]) < 1e-6;
        List<double[]> out = new ArrayList<>(pts.size() * 2 + 2);
        if (!closed) out.add(a0);
        for (int i = 0; i < pts.size() - 1; i++) {
            double[] p = pts.get(i), q = pts.get(i + 1);
            out.add(new double[]{p[0] * 0.75 + q[0] * 0.25, p[1] * 0.75 + q[1] * 0.25});
            out.add(new double[]{p[0] * 0.25 + q[0] * 0.75, p[1] * 0.25 + q[1] * 0.75});
        }
        if (!closed) out.add(aN); else out.add(out.get(0));
        return out;
    }

    /**
     * Rasterize polylines into an RGBA8 buffer of TW x TH pixels.
     * Per pixel: thick-line coverage, max over a polyline's segments,
     * then source-over compositing across polylines.
     */
    public byte[] rasterize() {
        int w = TW, h = TH;
        // W - 1 grid spans map onto w pixels, so sx is the number of pixels per grid unit.
        double sx = (double) w / (W - 1), sy = (double) h / (H - 1);
        int n = w * h;
        float[] acc = new float[n];       // accumulated alpha coverage
        float[] cov = new float[n];       // current-poly coverage
        // touched records which pixels this polyline covered, so resetting cov costs in proportion
        // to the drawn pixels rather than the whole buffer; the array doubles when full.
        int[] touched = new int[65536];
        int ti = 0;
        for (Poly pp : polys) {
            ti = 0;
            // The line width is in grid units and is scaled by the geometric mean of the two axis
            // scales to give a half-width in pixels.
            double half = pp.lineWidth * 0.5 * Math.sqrt(sx * sy);
            double[] pts = pp.pts;
            // A polyline with a single point is drawn as a zero-length segment, where t stays 0
            // and the result is a dot.
            for (int s = 0; s + 3 < pts.length || (s == 0 && pts.length == 2); s += 2) {
                double ax = pts[s] * sx, ay = pts[s + 1] * sy;
                double bx = (pts.length >= 4 ? pts[s + 2] : pts[s]) * sx;
                double by = (pts.length >= 4 ? pts[s + 3] : pts[s + 1]) * sy;
                // The box around the segment is padded by half + 1 and clamped to the buffer.
                int x0 = (int) Math.max(0, Math.floor(Math.min(ax, bx) - half - 1));
                int x1 = (int) Math.min(w - 1, Math.ceil(Math.max(ax, bx) + half + 1));
                int y0 = (int) Math.max(0, Math.floor(Math.min(ay, by) - half - 1));
                int y1 = (int) Math.min(h - 1, Math.ceil(Math.max(ay, by) + half + 1));
                double vx = bx - ax, vy = by - ay, len2 = vx * vx + vy * vy;
                for (int y = y0; y <= y1; y++) {
                    for (int x = x0; x <= x1; x++) {
                        double ddx = x + 0.5 - ax, ddy = y + 0.5 - ay;
                        // The pixel centre is projected onto the segment with t clamped to the
                        // ends, so d is the distance to the nearest point of the segment.
                        double t = len2 > 0 ? (ddx * vx + ddy * vy) / len2 : 0;
                        t = Math.max(0, Math.min(1, t));
                        double ex = ddx - t * vx, ey = ddy - t * vy;
                        double d = Math.sqrt(ex * ex + ey * ey);
                        // This is the overlap of a one-pixel span around d with the band from
                        // -half to half; with half 0.4, d = 0 gives 0.8, and d = 1 gives a
                        // negative value and is skipped.
                        double c = Math.min(d + 0.5, half) - Math.max(d - 0.5, -half);
                        if (c <= 0) continue;
                        if (c > 1) c = 1;
                        int i = y * w + x;
                        if (cov[i] == 0) {
                            if (ti == touched.length) touched = Arrays.copyOf(touched, ti * 2);
                            touched[ti++] = i;
                        }
                        // Taking the maximum rather than a sum keeps the shared joints between
                        // consecutive segments from being counted twice.
                        if (c > cov[i]) cov[i] = (float) c;
                    }
                }
            }
            // composite this poly over the accumulated buffer
            for (int k = 0; k < ti; k++) {
                int i = touched[k];
                double pa = cov[i] * pp.alpha;
                // Source-over compositing is applied, so two polylines of effective alpha 0.5 on
                // one pixel give 0.75.
                acc[i] = (float) (pa + acc[i] * (1 - pa));
                // cov is cleared here so that the next polyline starts from zero.
                cov[i] = 0;
            }
        }
        byte[] out = new byte[n * 4];
        for (int i = 0; i < n; i++) {
            int a = HqMath.u8c(acc[i] * 255);
            // Pixels with zero alpha stay all zero bytes, and the others get the fixed light grey
            // 235 with an alpha that is not premultiplied.
            if (a == 0) continue;
            out[i * 4] = (byte) 235;
            out[i * 4 + 1] = (byte) 235;
            out[i * 4 + 2] = (byte) 235;
            out[i * 4 + 3] = (byte) a;
        }
        return out;
    }
}
