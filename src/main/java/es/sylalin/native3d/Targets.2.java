package es.sylalin.native3d;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Structure detection (trees, weed, rocky outcrops) on the echo amplitude plane.
 */
public final class Targets {

    public static final class Input {
        public Amp amp;
        public double[] res;
        public double[] off;
        public double[] depth;
        public double[] depthCol;
        public double[] depthView;
        public boolean dualChannel;
    }

    // ======== STRUCTURE TYPES ========
    public static final class Tree {
        public int i0, i1; public double crown, depth, h; public int area;
        public double con, w, fill;
        public double x, y, dir;
        public boolean faint, forest, fallen, promoted;
        public double[] prof;
        public int[] span;
    }

    public static final class Weed {
        public int i, area; public double depth, h, con, len; public int maxC, span; public double x, y;
        public double ld = Double.NaN, le = Double.NaN;
        public int hiA;
        public boolean slopeTip, reseated, faint;
    }

    /** Detected structures of one run. */
    public static final class Struct {
        public final List<Tree> trees = new ArrayList<>();
        public final List<Weed> weed = new ArrayList<>();
        public List<Rocky> rocky;
        public double[] roughStats;
    }

    /**
     * Runs detectApp on the plane; long runs are downsampled by a step of 2 when requested,
     * and the ping indices of the results are scaled back to the full run.
     */
    public static Struct appDetectStructures(Input in, Pings p, boolean downsample){
        int n=Math.min(in.amp.n, p.n!=0?p.n:in.amp.n);
        int step = (downsample && n>80000) ? 2 : 1;

        if(step==1){
            return detectApp(in.amp, in.res, in.off, p.X, p.Y, n, in.depthCol, 1);
        }

        // Rounds up: n=80001 gives dm=40001, whose last sample is ping 80000.
        int dm=(n+step-1)/step;
        Amp ampD=in.amp.stride(step,dm);
        double[] resD=new double[dm], offD=new double[dm], colD=new double[dm];
        float[] txD=new float[dm], tyD=new float[dm];
        // Takes every step-th ping without averaging.
        for(int i=0;i<dm;i++){ int o=i*step; resD[i]=in.res[o]; offD[i]=in.off[o]; txD[i]=p.X[o]; tyD[i]=p.Y[o]; colD[i]=in.depthCol[o]; }
        Struct s=detectApp(ampD,resD,offD,txD,tyD,dm,colD,step);
        for(Tree t:s.trees){ t.i0*=step; t.i1*=step; }
        for(Weed w:s.weed) w.i*=step;
        return s;
    }

    // ======== PROFILE HELPERS ========

    private static float median(float[] a, int n) { if (n == 0) return 0; Arrays.sort(a, 0, n); return a[n >> 1]; }

    private static float[] smoothMed(float[] x, int D, double q) {
        int n = x.length, B = 50, nb = (n + B - 1) / B;
        float[] bl = new float[nb];
        // The second pass copies up to 2u+1 block values, never more than nb.
        float[] buf = new float[Math.max(B, nb)];
        for (int b = 0; b < nb; b++) {
            int lo = b * B, hi = Math.min(n, lo + B), k = hi - lo;
            // quant sorts in place, so blocks are copied into the scratch buffer first.
            System.arraycopy(x, lo, buf, 0, k);
            bl[b] = quant(buf, k, q);
        }
        int u = (int) Math.max(1, rnd((D / (double) B) / 2));
        float[] sm = new float[nb];
        for (int b = 0; b < nb; b++) {
            int lo = Math.max(0, b - u), hi = Math.min(nb, b + u + 1), k = hi - lo;
            System.arraycopy(bl, lo, buf, 0, k);
            sm[b] = quant(buf, k, q);
        }
        float[] out = new float[n];
        for (int i = 0; i < n; i++) out[i] = sm[Math.min(nb - 1, i / B)];
        return out;
    }

    // Quantile q of the first k values; a negative q means the median.
    private static float quant(float[] a, int k, double q) {
        if (q < 0) return median(a, k);
        if (k == 0) return 0;
        Arrays.sort(a, 0, k);
        // q runs from 0 to 1; for k=50 and q=0.9 this picks index 44 of the sorted values.
        return a[(int) Math.floor((k - 1) * q)];
    }

    private static float[] medFilt(float[] x, int w) {
        int n = x.length, r = w >> 1;
        float[] out = new float[n];
        float[] buf = new float[w];
        for (int i = 0; i < n; i++) {
            int k = 0;
            // The window holds 2r+1 samples and buf holds w, so w must be odd; indices past the
            // ends repeat the edge samples.
            for (int j = i - r; j <= i + r; j++) buf[k++] = x[Math.max(0, Math.min(n - 1, j))];
            out[i] = median(buf, k);
        }
        return out;
    }

    // ======== PEAK FINDING ========

    private static final class Peak {
        int i, l, r;
    }

    private static List<Peak> findPeaks(float[] x, double minProm, double minDist, int sep) {
        int n = x.length;
        List<Peak> peaks = new ArrayList<>();
        for (int i = 1; i < n - 1; i++) {
            float v = x[i];
            // A flat top is reported only at its first sample: it must beat the left neighbour and
            // at least equal the right one.
            if (!(v >= minProm && v > x[i - 1] && v >= x[i + 1])) continue;
            int l = i;
            float lv = v;
            while (l > 0 && x[l - 1] <= x[i]) {
                l--;
                if (x[l] < lv) lv = x[l];
            }
            int r = i;
            float rv = v;
            while (r < n - 1 && x[r + 1] <= x[i]) {
                r++;
                if (x[r] < rv) rv = x[r];
            }
            // Prominence is the peak height minus the higher of the two minima reached while
            // walking out on each side until a sample exceeds the peak.
            double prom = (double) v - Math.max(lv, rv);
            if (prom < minDist) continue;
            Peak p = new Peak();
            p.i = i;
            p.l = l;
            p.r = r;
            peaks.add(p);
        }
        // Highest first, so that each peak suppresses its lower neighbours within sep
        peaks.sort((a, b) -> { double d = (double) x[b.i] - x[a.i]; return d < 0 ? -1 : (d > 0 ? 1 : 0); });
        List<Peak> kept = new ArrayList<>();
        boolean[] taken = new boolean[n];
        for (Peak p : peaks) {
            if (taken[p.i]) continue;
            kept.add(p);
            // Marks sep samples on each side inclusively, so any lower peak within sep of a kept
            // one is dropped.
            for (int ii = Math.max(0, p.i - sep); ii <= Math.min(n - 1, p.i + sep); ii++) taken[ii] = true;
        }
        kept.sort((a, b) -> Integer.compare(a.i, b.i));
        return kept;
    }

}
