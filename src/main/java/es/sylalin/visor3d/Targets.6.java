/*
 * Finds fish traces and bed structures in per-ping echo amplitude rows, where sample k of ping i
 * lies at depth k·res + off. fishSegs scans one ping's water column for short bright segments and
 * records that ping's echo-group count in bandC. closeFishP then runs a finished PChain of such
 * segments through ordered rejection tests and adds a Fish only if all of them pass.
 * detectStructures drives the structure stages in a fixed order and copies their output into a
 * Struct. The remaining static helpers cover union-find, profiles, overlap checks and row
 * smoothing.
 */
package es.sylalin.visor3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/** Detección de objetos sobre el fondo. Determinista, sin números aleatorios. */
public final class Targets {

    /**
     * Arrays are indexed by ping; depthView may be null, and where it is set and above 0.3 m both
     * fishSegs and closeFishP take it into account alongside depth.
     */
    public static final class Input {
        public Amp amp;             // amplitudes por ping
        public double[] off;        // profundidad de la muestra 0 (m)
        public double[] res;        // resolución en profundidad (m)
        public double[] depth;      // profundidad del fondo (m)
        public double[] depthCol;
        public double[] depthView;  // fondo alternativo (puede ser null)
        public boolean dualChannel;
    }

    /**
     * rise is dFirst − dLast, so a positive value means the trace ends shallower than it starts;
     * sag is the endpoints' mean depth minus the depth at the peak row.
     */
    public static final class Fish {
        public double x, y;          // centroide (local, m)
        public double depth;         // media (m bajo superficie)
        public double amp;           // pico (0..1)
        public int pings, first, lastI;
        public double thk;           // espesor vertical del rastro (m)
        public double rise;          // subida entre el primer y el último ping (m)
        public double sag;           // combadura versus la recta (m)
        public double run;           // recorrido del rastro (m)
        public boolean school;
        public double dir;
    }

    public static final class Tree {
        public int i0, i1;
        public double x, y, w, h, crown, depth, dir;
        public boolean promoted;
        public boolean forest;       // agrupado en bosque
        public boolean fallen;       // tendido sobre el sedimento
        public double fill;
        public int area, span[]; public double[] prof;  // perfil
        public boolean faint;        // tenue
        public double con;           // contraste con el fondo
    }

    public static final class Struct {   // capa estructural separada
        public final List<Tree> trees = new ArrayList<>();
        public final List<Weed> weed = new ArrayList<>();
        public List<Rocky> rocky;        // terreno pedregoso contiguo
        public List<Weed> bedHold;
        public double[] roughStats;
        public double bedC;
        public int bedW, bedH;           // cuadrícula del relieve del lecho
        public byte[] bedHt;
        public byte[] bedP;
    }

    private static final class PComp {
        int area, rmin, rmax;
        boolean merged, trunk; double sumA, sumC;
        int i0, i1;
        int hiA, maxC;
        OrdMap top = new OrdMap();      // fila más alta de esta componente por ping
    }

    public static final class Result {
        public List<Fish> fish;
        public List<Rock> rocks;
        public Struct struct;
        public final LinkedHashMap<String, Integer> post = new LinkedHashMap<>();
        public final LinkedHashMap<String, Long> postMs = new LinkedHashMap<>();
        public long msPost, msFish, msRocks, msStruct;
    }

    /**
     * sx, sy and sd are sums weighted by w; closeFishP divides each by w to get the centroid and
     * the mean depth.
     */
    private static final class PChain {
        int first, last, pk, n; double dFirst, dLast, thr, amp, thk, w;
        double d0, d1;                // rango de profundidad del rastro (m)
        double sx, sy, sd, dPk;       // dPk: profundidad en la fila del pico
        boolean used;
    }

    /**
     * Returns a flat array of quadruples (top depth, bottom depth, peak byte, threshold), or null
     * when the row is missing, the bed is not above 0.8 m (NaN included), X is NaN, or nothing
     * qualifies.
     */
    private static double[] fishSegs(Input in, Pings pings, byte[] row, int i, int[] hist, int[] bandC) {
        double bed = (in.depthView != null && in.depthView[i] > 0.3) ? in.depthView[i] : in.depth[i];
        if (row == null || !(bed > 0.8) || Float.isNaN(pings.X[i])) return null;
        double r = res(in, i), off = off(in, i);
        // The window starts at max(0.8 m, 20% of bed) and ends 0.3 m above the bed; with bed 10,
        // off 0 and r 0.05 that covers 2 m to 9.7 m, roughly samples 40 to 194.
        int lo = (int) Math.max(0, rnd((Math.max(0.8, bed * 0.2) - off) / r));
        int hi = (int) Math.min(row.length - 1, rnd((bed - 0.3 - off) / r));
        int lobe = (int) Math.min(row.length - 1, rnd((bed - 0.05 - off) / r));
        // Windows of six samples or fewer give no segments and also leave bandC[i] unwritten.
        if (hi <= lo + 5) return null;
        // Umbral adaptativo a partir de la mediana de la columna de agua.
        Arrays.fill(hist, 0); int tot = 0;
        // The histogram takes every second sample, and the median is the first bin whose running
        // count reaches half the total.
        for (int k = lo; k <= hi; k += 2) { hist[row[k] & 255]++; tot++; }
        int c = 0, acc = 0; double med = 0;
        for (int q = 0; q < 256; q++) { acc += hist[q]; if (acc >= tot / 2.0) { med = q; break; } }
        // Median 20 gives thr 120 (the floor), and median 60 gives thr 140.
        double thr = Math.max(med + 80, 120);
        // Umbral más bajo para contar los grupos de eco de la columna.
        double thrL = Math.max(med + 40, 70);
        // Counts rising edges above thrL, so each separate echo group adds one; bandC gets this
        // count even when no segment passes.
        boolean prev = false;
        for (int j = lo; j <= hi; j++) {
            boolean lob = (row[j] & 255) > thrL;
            if (lob && !prev) c++;
            prev = lob;
        }
        bandC[i] = c & 0xFFFF;
        double[] segs = null; int ns = 0;
        int j = lo;
        while (j <= hi) {
            if ((row[j] & 255) <= thr) { j++; continue; }
            int e = j, top = row[j] & 255;
            // Hysteresis: a segment opens above thr but continues while samples exceed 0.8·thr,
            // tracking the peak byte as it goes.
            while (e + 1 <= hi && (row[e + 1] & 255) > thr * 0.8) {
                e++; if ((row[e] & 255) > top) top = row[e] & 255;
            }
            double ya = j * r + off, yb = e * r + off;
            int bright = 0, spill = 0;
            // Measures what share of the samples between the segment end and 5 cm above the bed
            // stay bright; 25% or more means the echo merges into the bottom.
            for (int q = e + 1; q <= lobe; q++) { spill++; if ((row[q] & 255) > thr * 0.8) bright++; }
            double h = yb - ya;
            // Segmento de espesor plausible que no se prolonga brillante hasta el fondo.
            if (h >= 0.02 && h < 0.7 && (spill == 0 || bright / (double) spill < 0.25)) {
                // The buffer starts at 16 doubles and doubles in size when four more will not fit;
                // the final copy trims it to ns.
                if (segs == null) segs = new double[16];
                else if (ns + 4 > segs.length) segs = java.util.Arrays.copyOf(segs, segs.length * 2);
                segs[ns++] = ya; segs[ns++] = yb; segs[ns++] = top;
                segs[ns++] = thr;
            }
            j = e + 1;
        }
        return segs == null ? null : java.util.Arrays.copyOf(segs, ns);
    }

    /**
     * Each test returns early, so only a chain surviving all of them is appended; it must span
     * 5–40 pings, and chains under 7 pings also need amp ≥ 0.7.
     */
    private static void closeFishP(PChain ch, Input in, Pings pings, int[] bandC, List<Fish> list) {
        Amp amp = in.amp; Amp.Reader rd = amp.reader(); int n = amp.n;
        if (ch.n > 40 || ch.n < 5 || (ch.n < 7 && ch.amp < 0.7)) return;
        if (ch.d1 - ch.d0 > 0.7) return;   // demasiado extenso en vertical
        double mx = ch.sx / ch.w, my = ch.sy / ch.w;
        if (!finite(mx) || !finite(my)) return;
        double mdepth = ch.sd / ch.w;
        // The shallowest valid bed within ±5 pings; the negated comparison below also rejects when
        // the difference is NaN.
        double bed = Double.POSITIVE_INFINITY;  // fondo más somero en el entorno del rastro
        for (int q = Math.max(0, ch.first - 5); q <= Math.min(n - 1, ch.last + 5); q++) {
            if (in.depth[q] > 0.3) bed = Math.min(bed, in.depth[q]);
            if (in.depthView != null && in.depthView[q] > 0.3) bed = Math.min(bed, in.depthView[q]);
        }
        if (!(bed - ch.d1 >= 0.30)) return; // exige separación del fondo
        // Mediana del entorno (-30..+30 pings) alrededor de la profundidad media.
        int[] hist = new int[256]; int tot = 0, med = 0;
        for (int q = Math.max(0, ch.first - 30); q <= Math.min(n - 1, ch.last + 30); q += 2) {
            byte[] row = rd.get(q); if (row == null) continue;
            double rr = res(in, q), off = off(in, q);
            for (int k = (int) Math.max(0, rnd((mdepth - 0.5 - off) / rr));
                 k <= Math.min(row.length - 1, rnd((mdepth + 0.5 - off) / rr)); k += 3) { hist[row[k] & 255]++; tot++; }
        }
        for (int q = 0, acc = 0; q < 256 && tot > 0; q++) { acc += hist[q]; if (acc >= tot / 2.0) { med = q; break; } }
        if (ch.amp * 255 < med + 70) return;
        // Un eco que continúa en línea más allá de los extremos del rastro no es un pez.
        int span = Math.max(1, ch.last - ch.first);
        double slope = (ch.dLast - ch.dFirst) / span;
        double frac = contLine(ch, in, slope, ch.last + 3, ch.last + 42, +1);
        if (frac > 0.45) return;
        frac = contLine(ch, in, slope, ch.first - 3, ch.first - 42, -1);
        if (frac > 0.45) return;
        // Ecos fuertes en el entorno, fuera del rastro, frente a los del propio rastro.
        int gaps = 0, gapP = 0;
        for (int q = Math.max(0, ch.first - 20); q <= Math.min(n - 1, ch.last + 20); q++) {
            byte[] row = rd.get(q); if (row == null) continue;
            double rr = res(in, q), off = off(in, q);
            int k0 = (int) Math.max(0, rnd((mdepth - 0.5 - off) / rr));
            int k1 = (int) Math.min(row.length - 1, rnd((mdepth + 0.5 - off) / rr));
            boolean inside = q >= ch.first && q <= ch.last;
            for (int k = k0; k <= k1; k++) {
                if ((row[k] & 255) <= ch.thr) continue;
                double dep = k * rr + off;
                if (inside && dep >= ch.d0 - 0.03 && dep <= ch.d1 + 0.03) gapP++;
                else gaps++;
            }
        }
        if (gaps > gapP * 1.2) return;
        // Pings del rastro con eco fuerte en el resto de la columna.
        int bad = 0;
        for (int pp = ch.first; pp <= ch.last; pp++) {
            byte[] r2 = rd.get(pp); if (r2 == null) continue;
            double res2 = res(in, pp), off2 = off(in, pp);
            int k0 = (int) Math.max(0, rnd((0.5 - off2) / res2));
            int k1 = (int) Math.min(r2.length - 1, rnd((bed - 0.2 - off2) / res2));
            int cnt = 0, sig = 0;
            for (int k = k0; k <= k1; k++) {
                double dep = k * res2 + off2;
                if (dep >= ch.d0 - 0.10 && dep <= ch.d1 + 0.10) continue;
                cnt++; if ((r2[k] & 255) > ch.thr) sig++;
            }
            if (cnt != 0 && sig / (double) cnt > 0.02) bad++;
        }
        if (bad > (ch.last - ch.first + 1) * 0.4) return;
        // Mediana del número de grupos de eco por ping a lo largo del rastro.
        int[] side = java.util.Arrays.copyOfRange(bandC, ch.first, ch.last + 1);
        java.util.Arrays.sort(side);
        if (side[side.length >> 1] > 5) return;
        // Relleno por conexidad desde el rastro: si llega cerca del fondo o crece
        // demasiado, el eco no es un pez aislado.
        int r0 = Math.max(0, ch.first - 60), r1 = Math.min(n - 1, ch.last + 60);
        double rr = res(in, ch.first), off = off(in, ch.first);
        int c0 = (int) Math.max(0, rnd((mdepth - 1.2 - off) / rr));
        int c1 = ir((bed + 0.05 - off) / rr);
        int W = r1 - r0 + 1, H = Math.max(1, c1 - c0 + 1);
        byte[] vis = new byte[W * H];
        double vt = ch.thr * 0.7;
        // The stack holds (ping, row) pairs, pushed ping first and popped in reverse; each chain
        // ping seeds its mean-depth row when that cell is loud at 0.7·thr.
        int[] st = new int[256]; int sp = 0;
        for (int p = ch.first; p <= ch.last; p++) {
            int cc = ir((mdepth - off) / rr) - c0;
            if (cc < 0 || cc >= H || !loud(amp, p, cc + c0, vt)) continue;
            vis[(p - r0) * H + cc] = 1;
            if (sp + 2 > st.length) st = java.util.Arrays.copyOf(st, st.length * 2);
            st[sp++] = p - r0; st[sp++] = cc;
        }
        int sz = 0; boolean touch = false;
        // Four-neighbour fill capped at 4000 popped cells; touch is set once a cell comes within 8
        // rows of the grid bottom.
        while (sp > 0 && sz < 4000) {
            int cc = st[--sp], pp = st[--sp]; sz++;
            if (cc + c0 >= c1 - 8) touch = true;
            for (int nd = 0; nd < 4; nd++) {
                int np = pp + (nd == 0 ? 1 : nd == 1 ? -1 : 0), nc = cc + (nd == 2 ? 1 : nd == 3 ? -1 : 0);
                if (np < 0 || np >= W || nc < 0 || nc >= H || vis[np * H + nc] != 0) continue;
                if (!loud(amp, np + r0, nc + c0, vt)) continue;
                vis[np * H + nc] = 1;
                if (sp + 2 > st.length) st = java.util.Arrays.copyOf(st, st.length * 2);
                st[sp++] = np; st[sp++] = nc;
            }
        }
        // Con HQ.LUX se admite un relleno grande si el espacio bajo el rastro está
        // poco ocupado y el pico es fuerte.
        if (HQ.LUX && (touch || sz > gapP * 3 + 60) && sz < 1500) {
            int ti = ch.first + (int) Math.floor((ch.last - ch.first) * 0.3);
            int ei = ch.last - (int) Math.floor((ch.last - ch.first) * 0.3);
            int tot0 = 0, bright0 = 0;
            for (int p = ti; p <= ei; p++)
                for (int k = ir((ch.d1 + 0.06 - off) / rr),
                     k1 = ir((bed - 0.08 - off) / rr); k <= k1; k++) {
                    tot0++; if (loud(amp, p, k, vt)) bright0++;
                }
            boolean named = tot0 >= 8 && bright0 / (double) tot0 < 0.40 && ch.pk >= 155;
            if (!named) return;
        } else if (touch || sz > gapP * 3 + 60) return;
        // Traces thinner than 3.5 cm need a peak of at least 172.
        if (ch.thk < 0.035 && ch.pk < 172) return;
        // Straight-line distance between the first and last ping positions, or 0 when either X is
        // NaN.
        double run = Float.isNaN(pings.X[ch.first]) || Float.isNaN(pings.X[ch.last]) ? 0
                : HqMath.hypot((double) pings.X[ch.last] - pings.X[ch.first],
                (double) pings.Y[ch.last] - pings.Y[ch.first]);
        Fish fish = new Fish();
        fish.x = mx; fish.y = my; fish.depth = ch.sd / ch.w;
        fish.amp = ch.amp; fish.pings = ch.n; fish.first = ch.first; fish.lastI = ch.last;
        fish.thk = toFixed(ch.thk, 3);   // espesor vertical del rastro
        fish.rise = toFixed(ch.dFirst - ch.dLast, 3);  // negativo = se hunde
        // dFirst 5.0, dLast 5.2 and dPk 5.0 give sag 0.1, meaning the peak sits above the chord.
        fish.sag = toFixed((ch.dFirst + ch.dLast) / 2.0 - ch.dPk, 3);
        fish.run = toFixed(run, 2);
        list.add(fish);
    }

    /**
     * Extrapolates the line from the nearer end and takes the maximum within ±4 cm of it; a hit
     * needs more than max(0.6·thr, 0.62·amp·255). Null rows are skipped without being counted, the
     * loop stops at the array edge, and fewer than 10 counted rows return 0.
     */
    private static double contLine(PChain ch, Input in, double slope, int from, int to, int dir) {
        Amp amp = in.amp; Amp.Reader rd = amp.reader(); int n = amp.n;
        int hit = 0, tot = 0;
        for (int q = from; dir > 0 ? q <= to : q >= to; q += dir) {
            if (q < 0 || q >= n) break;
            byte[] row = rd.get(q);
            if (row == null) continue;
            double rr = res(in, q), off = off(in, q);
            double d = (dir > 0 ? ch.dLast : ch.dFirst) + (q - (dir > 0 ? ch.last : ch.first)) * slope;
            int k0 = (int) Math.max(0, rnd((d - 0.04 - off) / rr));
            int k1 = (int) Math.min(row.length - 1, rnd((d + 0.04 - off) / rr));
            int mx = 0;
            for (int k = k0; k <= k1; k++) if ((row[k] & 255) > mx) mx = row[k] & 255;
            tot++;
            if (mx > Math.max(ch.thr * 0.6, ch.amp * 255 * 0.62)) hit++;
        }
        return tot < 10 ? 0 : hit / (double) tot;
    }

    /**
     * Maps pings a..b onto 9 columns, keeps the largest value per column, and divides by the
     * overall maximum; with a = 0 and b = 17, ping 5 lands in column floor(5/18·9) = 2. Returns
     * null when no value in range is positive.
     */
    private static double[] profOf(OrdMap img, int a, int b) {  // perfil de alturas normalizado
        int[] col = new int[9]; int max = 0;             // 9 columnas
        for (int e = 0; e < img.size; e++) {
            int p = img.keys[e], v = img.vals[e];
            if (p < a || p > b) continue;
            int c = (int) Math.min(8, Math.floor((p - a) / (double) Math.max(1, b - a + 1) * 9));
            if (v > col[c]) col[c] = v;
            if (v > max) max = v;
        }
        if (max == 0) return null;
        double[] pr = new double[9];
        for (int c = 0; c < 9; c++) pr[c] = toFixed(col[c] / (double) max, 2);
        return pr;
    }

    // Suma de saltos entre pings contiguos en una ventana de ±8 pings alrededor de center.
    private static void jag(OrdMap img, int i0, int i1, int center, int[] out) {
        // A missing row (MIN_VALUE) resets prev, so no jump is measured across a gap; out[0] holds
        // the sum and out[1] the number of jumps.
        int s = 0, nd = 0, prev = -1, half = 8;
        for (int p = Math.max(i0, center - half); p <= Math.min(i1, center + half); p++) {
            int row = img.get(p);
            if (row == Integer.MIN_VALUE) { prev = -1; continue; }
            if (prev >= 0) { s += Math.abs(row - prev); nd++; }
            prev = row;
        }
        out[0] = s; out[1] = nd;
    }

    /**
     * Each stage works on state held by ds, so the call order matters; comp runs once per
     * component between slope and second. Only weed, trees and the bed grid are copied, and the
     * bed fields stay at their defaults when bedHt is null.
     */
    public static Struct detectStructures(Input in, Pings pings, HQ.Result result) {
        DS ds = new DS(in, pings, result);
        ds.bottom();
        ds.blur();
        ds.label();
        ds.merge();
        ds.slope();
        for (PComp comp : ds.comps) ds.comp(comp);
        ds.second();
        ds.cleanup();
        ds.beds();
        Struct struct = new Struct();
        struct.weed.addAll(ds.weed);
        struct.trees.addAll(ds.trees);
        if (ds.bedHt != null) {
            struct.bedC = ds.bedC;
            struct.bedW = ds.bedW;
            struct.bedH = ds.bedH;
            struct.bedHt = ds.bedHt;
            struct.bedP = ds.bedP;
        }
        return struct;
    }

    /**
     * Accepts a component with area ≥ 200 and a mean sumC per cell of at least 30; null fails.
     */
    private static boolean goodComp(PComp comp) {
        return comp != null && comp.area >= 200 && comp.sumC / comp.area >= 30.0;
    }

    /**
     * Finds the union-find root, halving the path along the way.
     */
    private static int fnd(int[] uf, int x) {
        while (uf[x] != x) { uf[x] = uf[uf[x]]; x = uf[x]; }
        return x;
    }

    /**
     * Segment 100..120 blocks any range overlapping 90..130.
     */
    private static boolean busy(List<Tree> segs, int i0, int i1) {
        for (int k = 0, m = segs.size(); k < m; k++) {
            Tree seg = segs.get(k);
            if (i1 >= seg.i0 - 10 && i0 <= seg.i1 + 10) return true;
        }
        return false;
    }

    /**
     * Uses ring slot ping % smooth.length; returns 0 for pings out of range or absent. When offset
     * > 0 the slot gets a moving average whose divisor shrinks at the row edges (radius 2 at k = 0
     * averages 3 samples); otherwise the slot's existing contents are added to sum as they are.
     */
    private static int addB(byte[] row, int off, boolean[] present, int nb, int ib,
                             int radius, int ping, int offset, float[][] smooth, double[] sum) {
        if (ping < 0 || ping >= nb || !present[ping]) return 0;
        float[] dst = smooth[ping % smooth.length];
        if (offset > 0) {
            // media móvil de radio radius sobre la fila
            double window = 0; int hi = Math.min(radius, ib - 1);
            for (int k = 0; k <= hi; k++) window += row[off + k] & 255;
            for (int k = 0; k < ib; k++) {
                int lo = Math.max(0, k - radius), u = Math.min(ib - 1, k + radius);
                dst[k] = (float) (window / (u - lo + 1));
                if (k + radius + 1 < ib) window += row[off + k + radius + 1] & 255;
                if (k - radius >= 0) window -= row[off + k - radius] & 255;
            }
        }
        for (int k = 0; k < ib; k++) sum[k] += (double) offset * dst[k];
        return offset;
    }
}
