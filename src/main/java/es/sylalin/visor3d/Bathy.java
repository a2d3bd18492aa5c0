/*
 * Turns a replay's GPS track and its sonar depth samples into a smoothed depth grid. pointsFor
 * averages the accepted depths at each track position, rejects lone values that disagree with a
 * consistent neighbourhood, fills gaps (without limit, or only up to a track-distance limit), then
 * hands the surviving points to smoothReplayPoints for median filtering, two box-mean passes and
 * densifying of short segments. build takes such a point list, averages it into coarse bins,
 * triangulates the bin centroids with Delaunator and rasterises each triangle by barycentric
 * weights. It then paints empty cells near isolated points and runs eight masked 3x3 smoothing
 * passes, returning the grid, mask and bounds in a Result. All methods are static and share no
 * state.
 */
package es.sylalin.visor3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reconstrucción en 2D de la batimetría de un replay: pointsFor() depura los
 * puntos de profundidad (promedio por posición GPS, rechazo de valores aislados
 * y relleno de huecos) y build() genera una malla triangulada (Delaunay) de todo
 * el recorrido, rasterizada y suavizada.
 */
public final class Bathy {

    /**
     * Default grid resolution for build: the longer side of the padded area spans N-1 cells.
     */
    public static final int DEFAULT_N = 1536;
    public static final double DEFAULT_STEP = 0.5;

    /**
     * It enters build only through Math.min(0.2, MAX_GAP), so the cap used for triangle edges
     * there is 0.2.
     */
    private static final double MAX_GAP = 0.4;

    private Bathy() {}

    /**
     * Fills every gap, and uses no lake mask.
     */
    static List<double[]> pointsFor(double[] lats, double[] lons, int[] cells, double[] depths) {
        return pointsFor(lats, lons, cells, depths, Double.POSITIVE_INFINITY);
    }

    static List<double[]> pointsFor(
        double[] lats, double[] lons, int[] cells, double[] depths, double gap) {
        return pointsFor(lats, lons, cells, depths, gap, null);
    }

    /** @param maxGap gap máximo, en metros de recorrido, para interpolar entre dos puntos
     *               con profundidad; los tramos más largos se dejan sin rellenar (fuera
     *               de la malla). Infinity = rellenar siempre, salvo a través del lago. */
    static List<double[]> pointsFor(
        double[] lats, double[] lons, int[] cells, double[] depths, double maxGap, boolean[] lakeMask) {
        int n = lats.length;
        // A mask whose length does not match the track is ignored rather than rejected.
        if (lakeMask != null && lakeMask.length != n) lakeMask = null;
        double[] depth = new double[n];
        Arrays.fill(depth, Double.NaN);
        // Media aritmética de las profundidades válidas de cada posición GPS
        double[] sums = new double[n];
        int[] counts = new int[n];
        // cells[k] gives the track position of sample k, so depths must be at least as long as
        // cells; out-of-range positions and NaN depths are skipped.
        for (int k = 0; k < cells.length; k++) {
            int ci = cells[k];
            if (ci < 0 || ci >= n || Double.isNaN(depths[k])) continue;
            // Posiciones del lago: se descartan.
            if (lakeMask != null && lakeMask[ci]) continue;
            // Only depths in [0.5, 500) count toward the mean; a position with no accepted sample
            // stays NaN.
            if (depths[k] >= 0.5 && depths[k] < 500)
                { sums[ci] += depths[k]; counts[ci]++; }
        }
        for (int i = 0; i < n; i++) if (counts[i] > 0) depth[i] = sums[i] / counts[i];
        // Rechaza promedios aislados que se apartan de unos vecinos coherentes
        // entre sí; NO los recorta.
        double[] src = depth.clone();
        double[] neigh = new double[8];
        for (int i = 0; i < n; i++) {
            if (Double.isNaN(src[i])) continue;
            int nn = 0;
            // The window is ±4 positions, so at most 8 neighbours, which is the size of neigh.
            for (int k = Math.max(0, i - 4); k <= Math.min(n - 1, i + 4); k++) {
                if (k != i && !Double.isNaN(src[k])) neigh[nn++] = src[k];
            }
            if (nn < 4) continue;
            Arrays.sort(neigh, 0, nn);
            // The spread is the full range of the neighbours (largest minus smallest). Example:
            // neighbours 3.0, 3.1, 3.2, 3.3 give med 3.2 and spread 0.3 ≤ 1.42, so the window is
            // tight. A value of 5.0 is 1.8 off, below max(1.5, 1.92), and is kept; 6.0 is 2.8 off
            // and is set to NaN.
            double med = neigh[nn >> 1];
            double iqr = neigh[nn - 1] - neigh[0];
            boolean tight = iqr <= 0.35 * med + 0.3;
            if (!tight) continue;
            if (Math.abs(src[i] - med) > Math.max(1.5, 0.6 * med)) depth[i] = Double.NaN;
        }
        // Unbounded fill: a forward pass carries the last depth into following NaNs, then a
        // backward pass fills the leading NaNs. Lake positions reset the carried value and are
        // skipped, so no depth crosses the lake.
        if (maxGap == Double.POSITIVE_INFINITY) {
            double last = Double.NaN;
            double[] fwd = depth.clone();
            for (int k = 0; k < n; k++) {
                if (lakeMask != null && lakeMask[k]) { last = Double.NaN; continue; }
                if (!Double.isNaN(fwd[k])) last = fwd[k];
                else if (!Double.isNaN(last)) fwd[k] = last;
            }
            double next = Double.NaN;
            for (int k = n - 1; k >= 0; k--) {
                if (lakeMask != null && lakeMask[k]) { next = Double.NaN; continue; }
                if (!Double.isNaN(fwd[k])) next = fwd[k];
                else if (!Double.isNaN(next)) fwd[k] = next;
            }
            depth = fwd;
        } else {
            // cum holds the cumulative distance along the track at each position; maxGap is
            // compared against differences of it.
            double[] cum = KlfLoader.trackCum(lats, lons);
            int first = -1;
            for (int i = 0; i < n; i++) if (!Double.isNaN(depth[i])) { first = i; break; }
            int pointsOutside = 0, segmentsOutside = 0;
            if (first >= 0) {
                // The NaNs before the first valid depth take that depth only if the stretch is no
                // longer than maxGap.
                if (cum[first] - cum[0] <= maxGap)
                    for (int i = 0; i < first; i++) depth[i] = depth[first];
                int i = first + 1;
                while (i < n) {
                    if (!Double.isNaN(depth[i])) { i++; continue; }
                    // k ends the NaN run that starts at i. The gap is measured from the last valid
                    // point to the next valid one, or to k when the run reaches the end of the
                    // track.
                    int k = i; while (k + 1 < n && Double.isNaN(depth[k + 1])) k++;
                    double jumpEnd = cum[k + 1 < n ? k + 1 : k];
                    // The run is filled by holding the previous depth, not by interpolating.
                    // Example: valid at 100 m, next valid at 103 m, maxGap 5 gives 3 m ≤ 5, so it
                    // is filled.
                    if (jumpEnd - cum[i - 1] <= maxGap)
                        for (int t = i; t <= k; t++) depth[t] = depth[i - 1];
                    else { pointsOutside += k - i + 1; segmentsOutside++; }
                    i = k + 1;
                }
                // An unfilled leading stretch is counted here because the loop above only looks
                // after first.
                if (cum[first] - cum[0] > maxGap) { pointsOutside += first; segmentsOutside++; }
            }
            if (pointsOutside > 0)
                DepthPipeline.info("[bathy] " + pointsOutside + " punto(s) GPS sin profundidad en "
                    + segmentsOutside + " tramo(s) > " + (int) maxGap + " m: fuera de la malla");
        }
        List<double[]> points = new ArrayList<>();
        // In the bounded branch lake positions can be filled from their neighbours, so they are
        // cleared again before output.
        if (lakeMask != null)
            for (int i = 0; i < n; i++) if (lakeMask[i]) depth[i] = Double.NaN;
        for (int i = 0; i < n; i++) {
            if (Double.isNaN(depth[i]) || depth[i] < 0.5) continue;
            points.add(new double[] {lats[i], lons[i], depth[i]});
        }
        // Fewer than 10 usable points yields null; callers must handle it.
        return points.size() < 10 ? null : smoothReplayPoints(points);
    }

    /**
     * Input order is treated as track order: neighbour windows and segment lengths are taken over
     * consecutive list entries.
     */
    static List<double[]> smoothReplayPoints(List<double[]> raw) {
        int n = raw.size();
        // With fewer than 3 points there is nothing to filter, so the list is copied as it is.
        if (n < 3) return new ArrayList<>(raw);
        double[] lat = new double[n], lon = new double[n], d = new double[n];
        for (int i = 0; i < n; i++) {
            lat[i] = raw.get(i)[0]; lon[i] = raw.get(i)[1]; d[i] = raw.get(i)[2];
        }
        double[] sm = d.clone(), buf = new double[7];
        // A depth more than 1.0 away from the median of its 7-wide window is replaced by that
        // median; other values are kept.
        for (int i = 0; i < n; i++) {
            int m = 0;
            for (int k = Math.max(0, i - 3); k <= Math.min(n - 1, i + 3); k++) buf[m++] = d[k];
            Arrays.sort(buf, 0, m);
            double med = buf[m >> 1];
            if (Math.abs(d[i] - med) > 1.0) sm[i] = med;
        }
        // Two passes of a 9-wide mean. The window is truncated at the ends, so m drops to 5 at the
        // first and last points.
        for (int pass = 0; pass < 2; pass++) {
            double[] next = sm.clone();
            for (int i = 0; i < n; i++) {
                double sum = 0; int m = 0;
                for (int k = Math.max(0, i - 4); k <= Math.min(n - 1, i + 4); k++)
                    { sum += sm[k]; m++; }
                next[i] = sum / m;
            }
            sm = next;
        }
        // 111320 m per degree of latitude. The longitude scale uses the first point's latitude for
        // the whole track.
        double mPerDegLon = JsMath.cos(lat[0] * Math.PI / 180.0) * 111320.0;
        List<double[]> out = new ArrayList<>();
        // The one-element array lets push update the last kept point.
        double[][] last = {null};
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                double segM = JsMath.hypot((lat[i - 1] - lat[i]) * 111320.0,
                    (lon[i - 1] - lon[i]) * mPerDegLon);
                // Only segments from 1 to 8 m get intermediate points. Example: 3.7 m gives fill
                // 3, at t = 0.25, 0.5 and 0.75, with depth interpolated linearly.
                if (segM >= 1 && segM <= 8) {
                    int fill = (int) Math.min(6, Math.floor(segM));
                    for (int k = 1; k <= fill; k++) {
                        double t = (double) k / (fill + 1);
                        push(out, last, lat[i-1] + (lat[i] - lat[i-1]) * t,
                            lon[i-1] + (lon[i] - lon[i-1]) * t,
                            sm[i-1] + (sm[i] - sm[i-1]) * t, 111320.0, mPerDegLon);
                    }
                }
            }
            push(out, last, lat[i], lon[i], sm[i], 111320.0, mPerDegLon);
        }
        return out;
    }

    private static void push(List<double[]> out, double[][] lastA, double lat, double lon,
        double d, double mPerDegLat, double mPerDegLon) {
        // A point is dropped when it lies within 0.3 m of the last kept point and its depth
        // differs by less than 0.05.
        if (lastA[0] != null) {
            double dist = JsMath.hypot((lat - lastA[0][0]) * mPerDegLat, (lon - lastA[0][1]) * mPerDegLon);
            if (dist < 0.3 && Math.abs(d - lastA[0][2]) < 0.05) return;
        }
        lastA[0] = new double[] {lat, lon, d};
        out.add(lastA[0]);
    }

    // ---- malla de todo el recorrido (Delaunay sobre el promedio por casilla) ----

    /** Resultado de build(): la rejilla (sky), las alturas suavizadas y sus límites. */
    public static final class Result {
        public HQ.Sky sky;
        /**
         * Row-major gridW×gridH heights, NaN wherever sky.mark is 0.
         */
        public float[] height;
        public int N, cellCount;
        /**
         * Bounds include the 5% padding added by build.
         */
        public double south, west, north, east;
    }

    /** Delaunay sobre el promedio por casilla + rasterización baricéntrica +
     *  pasadas sueltas + suavizado. Devuelve null si hay menos de 10 puntos,
     *  un área degenerada, menos de 3 casillas, falla la triangulación o
     *  quedan menos de 16 celdas. */
    public static Result build(List<double[]> pts, int N, double step) {
        if (pts == null || pts.size() < 10) return null;
        double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;
        double minD = Double.POSITIVE_INFINITY, maxD = Double.NEGATIVE_INFINITY;
        for (double[] p : pts) {
            if (p[0] < south) south = p[0];
            if (p[0] > north) north = p[0];
            if (p[1] < west) west = p[1];
            if (p[1] > east) east = p[1];
            if (p[2] < minD) minD = p[2];
            if (p[2] > maxD) maxD = p[2];
        }
        // Also returns null when all points share one latitude or longitude, or when bounds are
        // NaN.
        if (!(north > south) || !(east > west)) return null;

        // Pads each side by 5% of the extent so triangles and painted cells near the edges fit in
        // the grid.
        double Km = 0.05;
        double latPad = (north - south) * Km;
        double lonPad = (east - west) * Km;
        south -= latPad; north += latPad;
        west -= lonPad; east += lonPad;

        double cLat = (south + north) / 2.0;
        double mPerDegLon = JsMath.cos(cLat * Math.PI / 180.0) * 111320.0;
        double mPerDegLat = 111320.0;
        double widthM = (east - west) * mPerDegLon;
        double heightM = (north - south) * mPerDegLat;
        // Square cells in metres. Example: a 1000 m wide area with N = 1536 gives about 0.65 m per
        // cell.
        double cellM = Math.max(widthM, heightM) / (N - 1);

        int gridW = (int) Math.max(2, JsMath.round(widthM / cellM) + 1);
        int gridH = (int) Math.max(2, JsMath.round(heightM / cellM) + 1);

        // Bin count is N/4 clamped to 60..120; N = 1536 gives 384, clamped to 120.
        int BIN = (int) Math.max(60, Math.min(120, JsMath.round(N / 4.0)));
        double binFx = gridW / (double) BIN;
        double binFy = gridH / (double) BIN;
        // Acumula por casilla; las sumas se promedian después.
        Map<Integer, double[]> binMap = new LinkedHashMap<>();
        for (double[] p : pts) {
            // Positions are in cell units from the padded south-west corner; each bin spans binFx
            // × binFy cells.
            double dx = (p[1] - west) * mPerDegLon / cellM;
            double dy = (p[0] - south) * mPerDegLat / cellM;
            int bx = (int) Math.min(BIN - 1, Math.floor(dx / binFx));
            int by = (int) Math.min(BIN - 1, Math.floor(dy / binFy));
            // The key is unique because bx and by are both below BIN. LinkedHashMap keeps
            // insertion order, so the vertex order depends only on the input order.
            int key = by * BIN + bx;
            double[] b = binMap.get(key);
            // Per bin: sums of x, y and depth, plus the count; they are divided into centroids
            // below.
            if (b != null) { b[0] += dx; b[1] += dy; b[2] += p[2]; b[3] += 1; }
            else binMap.put(key, new double[] {dx, dy, p[2], 1});
        }
        int m = binMap.size();
        if (m < 3) return null;
        double[] bx = new double[m], by = new double[m], bz = new double[m];
        int bi = 0;
        for (double[] b : binMap.values()) {
            bx[bi] = b[0] / b[3];
            by[bi] = b[1] / b[3];
            bz[bi] = b[2] / b[3];
            bi++;
        }
        double[] coords = new double[m * 2];
        for (int i = 0; i < m; i++) { coords[i*2] = bx[i]; coords[i*2+1] = by[i]; }

        int[] tri;
        // Triangles are index triples into bx/by/bz; if the triangulation throws, build returns
        // null.
        try { tri = new Delaunator(coords).triangles; }
        catch (RuntimeException err) { return null; }
        int nTri = tri.length / 3;

        // Maximum triangle edge in cell units. Example: N = 1536, BIN = 120 gives max(0.025, 0.2)
        // × 1536 = 307.2 cells.
        double maxLen = Math.max(3.0 / BIN, Math.min(0.2, MAX_GAP)) * N;
        int cells = gridW * gridH;
        float[] grid = new float[cells];
        Arrays.fill(grid, Float.NaN);
        byte[] mask = new byte[cells];

        for (int t = 0; t < nTri; t++) {
            int A = tri[t*3], B = tri[t*3+1], C = tri[t*3+2];
            double ax = bx[A], ay = by[A], bax = bx[B], bay = by[B], cAx = bx[C], cAy = by[C];
            double longest = Math.max(Math.max(JsMath.hypot(ax - bax, ay - bay),
                JsMath.hypot(bax - cAx, bay - cAy)), JsMath.hypot(cAx - ax, cAy - ay));
            // Long triangles that would bridge unvisited areas are skipped, as are near-zero-area
            // ones, which would blow up the weights.
            if (longest > maxLen) continue;
            double area2 = area2(ax, ay, bax, bay, cAx, cAy);
            if (Math.abs(area2) < 1e-9) continue;

            // Bounding box of the triangle, clamped to the grid.
            int minX = (int) Math.max(0, Math.floor(Math.min(ax, Math.min(bax, cAx))));
            int maxX = (int) Math.min(gridW - 1,
                Math.ceil(Math.max(ax, Math.max(bax, cAx))));
            int minY = (int) Math.max(0, Math.floor(Math.min(ay, Math.min(bay, cAy))));
            int maxY = (int) Math.min(gridH - 1,
                Math.ceil(Math.max(ay, Math.max(bay, cAy))));
            for (int py = minY; py <= maxY; py++) {
                for (int px = minX; px <= maxX; px++) {
                    // w1 is the weight of A, w2 of B, w3 of C. The small negative tolerance
                    // includes cells on edges; a cell shared by two triangles keeps the later
                    // triangle's value.
                    double w1 = area2(bax, bay, cAx, cAy, px, py) / area2;
                    double w2 = area2(cAx, cAy, ax, ay, px, py) / area2;
                    double w3 = 1 - w1 - w2;
                    if (w1 < -1e-6 || w2 < -1e-6 || w3 < -1e-6) continue;
                    int id = py * gridW + px;
                    grid[id] = (float) (w1 * bz[A] + w2 * bz[B] + w3 * bz[C]);
                    mask[id] = 1;
                }
            }
        }

        // Snapshot of triangulation coverage only, so cells painted below never count as covered
        // for other points.
        byte[] maskInner = mask.clone();
        // Pasadas sueltas: cada punto pinta, con su profundidad, las celdas
        // cercanas (radio según la profundidad) que la triangulación dejó
        // vacías. Se omite si el entorno del punto ya está mayormente cubierto
        // por la triangulación; en cada celda gana el punto más próximo.
        float[] pcd2 = new float[cells];
        Arrays.fill(pcd2, Float.POSITIVE_INFINITY);
        int pcPainted = 0;
        for (double[] p : pts) {
            double dx = (p[1] - west) * mPerDegLon / cellM;
            double dy = (p[0] - south) * mPerDegLat / cellM;
            int px = (int) Math.floor(dx + 0.5);
            int py = (int) Math.floor(dy + 0.5);
            if (px < 0 || py < 0 || px >= gridW || py >= gridH) continue;
            // Paint radius is 0.35 × depth, clamped to 1.5–4 m and converted to cells. Example: 8
            // m depth gives 2.8 m.
            double radius = Math.max(1.5, Math.min(4.0, p[2] * 0.35)) / cellM;
            double rc2 = radius * radius;
            int rr = (int) Math.ceil(radius);
            int ocupadas = 0, total = 0;
            for (int sy = -3; sy <= 3; sy++)
                for (int sx = -3; sx <= 3; sx++) {
                    // 29 sample offsets lie within √9.5, scaled to span the radius. The point is
                    // skipped when 9 or more of them hit triangulated cells (more than 30%).
                    if (sx * sx + sy * sy > 9.5) continue;
                    int nx = (int) Math.floor(dx + sx * radius / 3 + 0.5);
                    int ny = (int) Math.floor(dy + sy * radius / 3 + 0.5);
                    total++;
                    if (nx >= 0 && ny >= 0 && nx < gridW && ny < gridH
                        && maskInner[ny * gridW + nx] != 0) ocupadas++;
                }
            if (ocupadas > total * 0.3) continue;
            for (int ny = -rr; ny <= rr; ny++)
                for (int nx = -rr; nx <= rr; nx++) {
                    int cx = px + nx, cy = py + ny;
                    if (cx < 0 || cy < 0 || cx >= gridW || cy >= gridH) continue;
                    double ddx = cx - dx, ddy = cy - dy;
                    double d2 = ddx * ddx + ddy * ddy;
                    if (d2 > rc2) continue;
                    int idx = cy * gridW + cx;
                    if (maskInner[idx] != 0) continue;
                    // pcd2 keeps the closest squared distance seen so far, so the nearest point
                    // wins each cell.
                    if (d2 >= pcd2[idx]) continue;
                    pcd2[idx] = (float) d2;
                    grid[idx] = (float) p[2];
                    // Only cells newly added to the mask are counted; repainted ones are not.
                    if (mask[idx] == 0) { mask[idx] = 1; pcPainted++; }
                }
        }
        if (pcPainted > 0)
            DepthPipeline.info("[bathy] pasadas sueltas: " + pcPainted
                + " celdas pintadas a lo largo del recorrido");

        int cellCount = 0;
        for (byte b : mask) if (b != 0) cellCount++;
        // With fewer than 16 covered cells, build returns null.
        if (cellCount < 16) return null;

        // 3×3 binomial kernel. Weights are summed only over masked neighbours, so empty cells
        // neither contribute nor bleed NaN.
        final double[] kernel = {1, 2, 1, 2, 4, 2, 1, 2, 1};
        // Ping-pong buffers: from the second pass on, the grid array is reused as output.
        float[] out = new float[cells], src = grid;
        for (int pass = 0; pass < 8; pass++) {
            for (int y = 0; y < gridH; y++)
                for (int x = 0; x < gridW; x++) {
                    int k = y * gridW + x;
                    // Unmasked cells are written as NaN in every pass, which keeps height NaN
                    // outside the mask.
                    if (mask[k] == 0) { out[k] = Float.NaN; continue; }
                    double acc = 0; int wsum = 0; int t = 0;
                    for (int oy = -1; oy <= 1; oy++)
                        for (int ox = -1; ox <= 1; ox++, t++) {
                            int xx = x + ox, yy = y + oy;
                            if (xx < 0 || yy < 0 || xx >= gridW || yy >= gridH) continue;
                            int kk = yy * gridW + xx;
                            if (mask[kk] == 0) continue;
                            acc += kernel[t] * src[kk];
                            wsum += kernel[t];
                        }
                    out[k] = wsum != 0 ? (float) (acc / wsum) : src[k];
                }
            float[] tmp = src; src = out; out = tmp;
        }
        float[] height = src;

        Result r = new Result();
        r.sky = new HQ.Sky();
        r.sky.gridW = gridW;
        r.sky.gridH = gridH;
        r.sky.cell = cellM;
        // sky.mark is the same array as the coverage mask, including the painted cells.
        r.sky.mark = mask;
        r.sky.minD = minD;
        r.sky.maxD = maxD;
        r.sky.step = step;
        // The origin is the padded south-west corner, matching the cell coordinates used
        // throughout build.
        r.sky.originLat = r.south = south;
        r.sky.originLon = r.west = west;
        r.sky.mPerDegLat = mPerDegLat;
        r.sky.mPerDegLon = mPerDegLon;
        r.height = height;
        r.N = N;
        r.cellCount = cellCount;
        r.north = north;
        r.east = east;
        return r;
    }

    /** Doble del área con signo del triángulo (a, b, c). */
    private static double area2(double ax, double ay, double bx, double by, double cx, double cy) {
        // Cross product of AB and AC: positive when a, b, c are counter-clockwise, zero when
        // collinear.
        return (bx - ax) * (cy - ay) - (cx - ax) * (by - ay);
    }
}
