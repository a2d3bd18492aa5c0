package es.sylalin.visor3d;

/**
 * Texturas del terreno a partir de la rejilla HQ: albedo RGBA (paleta por profundidad, sombreado
 * y capas del sonar) y mapa de normales RGBA en espacio tangente. También el bucle paralelo por
 * trozos que usa todo el cálculo.
 *
 * The textures span the HQ grid corner to corner: texel (x, y) has its centre on grid
 * ((x + 0.5)·(W − 1)/TW, (y + 0.5)·(H − 1)/TH), and row 0 is grid row 0.
 */
final class Textures {

    /** Ondas de arena en el mapa de normales sobre fondo blando (entra en la clave de caché). */
    static boolean SAND_RIPPLES = false;

    /** A contiguous chunk [from, to) of a parallel loop. */
    interface Rows { void run(int from, int to); }

    /** What to compose: quality preset (tex caps the size), sonar layers on/off, height exaggeration. */
    static final class Options {
        HQ.Preset preset;
        boolean sonarOn;
        double exag;
    }

    int TW, TH;
    byte[] albedo, normal;

    private static final int CORES = Math.max(1, Runtime.getRuntime().availableProcessors());

    /**
     * Runs r over [0, n) in at most one contiguous chunk per core: the calling thread takes the
     * first chunk and new threads the rest. Returns only when every chunk has finished; the first
     * error of any chunk is then thrown to the caller.
     */
    static void par(int n, Rows r) {
        int k = Math.min(n, CORES);
        if (k <= 0) return;
        if (k == 1) { r.run(0, n); return; }
        final Throwable[] err = new Throwable[1];
        Thread[] th = new Thread[k - 1];
        for (int t = 1; t < k; t++) {
            // Example: n 10 on 4 cores gives [0,2) [2,5) [5,7) [7,10).
            final int a = (int) ((long) n * t / k), b = (int) ((long) n * (t + 1) / k);
            th[t - 1] = new Thread(() -> {
                try { r.run(a, b); }
                catch (Throwable e) { synchronized (err) { if (err[0] == null) err[0] = e; } }
            }, "textures-par");
            th[t - 1].start();
        }
        Throwable first = null;
        try { r.run(0, n / k); } catch (Throwable e) { first = e; }
        // Waits for every worker even when interrupted, since the caller reads their results.
        boolean interrupted = false;
        for (Thread t : th)
            while (t.isAlive()) try { t.join(); } catch (InterruptedException e) { interrupted = true; }
        if (interrupted) Thread.currentThread().interrupt();
        if (first == null) synchronized (err) { first = err[0]; }
        if (first instanceof RuntimeException) throw (RuntimeException) first;
        if (first instanceof Error) throw (Error) first;
        if (first != null) throw new RuntimeException(first);
    }

    /**
     * Composes the terrain textures of hq.
     * <ul>
     * <li>Size: the HQ grid, scaled down so the longer side is at most preset.tex; the same hq and
     * preset always give the same TW×TH.</li>
     * <li>albedo: colour of lut (1024 RGB entries) at the depth of hq.base, minD..maxD mapped
     * linearly onto 0..1023 as in Objects3D.env; times the shading hq.shade (computed from nrm/ao
     * and kept in hq.shade when missing); with sonarOn, tinted by the hard, rough, weed and rock
     * layers at strength preset.sonar.</li>
     * <li>normal: normalKeep when given (only the albedo is repainted); otherwise the fine relief
     * of hq.nrm over the smoothed surface hq.ao, heights times exag, encoded xyz·0.5 + 0.5
     * (x along +u = grid x, y along +v = up the texture, that is toward grid row 0).</li>
     * </ul>
     */
    static Textures compose(HQ.Result hq, byte[] lut, Options o, byte[] normalKeep) {
        final int W = hq.W, H = hq.H;
        int side = Math.max(W, H);
        // Example: grid 2560×1200 with tex 2048 gives 2048×960.
        double k = side > o.preset.tex ? (double) o.preset.tex / side : 1.0;
        final Textures T = new Textures();
        final int TW = T.TW = Math.max(1, (int) Math.round(W * k));
        final int TH = T.TH = Math.max(1, (int) Math.round(H * k));
        final double sx = (W - 1) / (double) TW, sy = (H - 1) / (double) TH;

        if (hq.shade == null) hq.shade = shade(hq);
        final byte[] shade = hq.shade;
        final float[] base = hq.base, hard = hq.hard, rough = hq.rough, weed = hq.weed, rock = hq.rock;
        final double minD = hq.minD, span = Math.max(0.01, hq.maxD - hq.minD);
        final double son = o.sonarOn ? o.preset.sonar : 0;
        final byte[] alb = T.albedo = new byte[TW * TH * 4];
        par(TH, (from, to) -> {
            for (int y = from; y < to; y++) {
                double gy = (y + 0.5) * sy;
                for (int x = 0; x < TW; x++) {
                    double gx = (x + 0.5) * sx;
                    int li = (int) Math.max(0, Math.min(1023, Math.round((HQ.bil(base, W, H, gx, gy) - minD) / span * 1023))) * 3;
                    double r = lut[li] & 0xFF, g = lut[li + 1] & 0xFF, b = lut[li + 2] & 0xFF;
                    if (son > 0) {
                        double hd = HQ.bil(hard, W, H, gx, gy), rg = HQ.bil(rough, W, H, gx, gy);
                        double wd = HQ.bil(weed, W, H, gx, gy) * son * 0.6, rk = HQ.bil(rock, W, H, gx, gy) * son * 0.5;
                        // Hard ground lighter, rough ground darker; weed toward olive, rock toward grey.
                        double f = 1 + son * (0.30 * (hd - 0.5) - 0.12 * rg);
                        r = (r * f * (1 - wd) + 70 * wd) * (1 - rk) + 98 * rk;
                        g = (g * f * (1 - wd) + 88 * wd) * (1 - rk) + 94 * rk;
                        b = (b * f * (1 - wd) + 40 * wd) * (1 - rk) + 88 * rk;
                    }
                    // Shade 200 is neutral, so a byte reaches 1.275.
                    double s = bilB(shade, W, H, gx, gy) / 200.0;
                    int p = (y * TW + x) * 4;
                    alb[p] = (byte) clamp255(r * s);
                    alb[p + 1] = (byte) clamp255(g * s);
                    alb[p + 2] = (byte) clamp255(b * s);
                    alb[p + 3] = (byte) 255;
                }
            }
        });

        if (normalKeep != null) { T.normal = normalKeep; return T; }
        final float[] nrm = hq.nrm, ao = hq.ao;
        final double ex = o.exag, cx = sx * hq.c, cy = sy * hq.c;
        final byte[] nm = T.normal = new byte[TW * TH * 4];
        par(TH, (from, to) -> {
            for (int y = from; y < to; y++) {
                double gy = (y + 0.5) * sy;
                for (int x = 0; x < TW; x++) {
                    double gx = (x + 0.5) * sx;
                    // Depth slopes of the relief (metres per metre) across one texel each way.
                    double dx = (relief(hq, nrm, ao, gx + sx * 0.5, gy) - relief(hq, nrm, ao, gx - sx * 0.5, gy)) / cx;
                    double dy = (relief(hq, nrm, ao, gx, gy + sy * 0.5) - relief(hq, nrm, ao, gx, gy - sy * 0.5)) / cy;
                    // Height is −depth·exag: n = (−∂h/∂u, −∂h/∂v, 1) with v running toward row 0.
                    double nx = ex * dx, ny = -ex * dy, inv = 1 / Math.sqrt(nx * nx + ny * ny + 1);
                    int p = (y * TW + x) * 4;
                    nm[p] = (byte) clamp255((nx * inv * 0.5 + 0.5) * 255);
                    nm[p + 1] = (byte) clamp255((ny * inv * 0.5 + 0.5) * 255);
                    nm[p + 2] = (byte) clamp255((inv * 0.5 + 0.5) * 255);
                    nm[p + 3] = (byte) 255;
                }
            }
        });
        return T;
    }

    /**
     * Shading per grid cell from the cavity depth nrm − ao (depth below the smoothed surface):
     * hollows darker, crests lighter, factor 0.5..1.2 stored as factor·200.
     */
    private static byte[] shade(HQ.Result hq) {
        final float[] nrm = hq.nrm, ao = hq.ao;
        final byte[] out = new byte[hq.W * hq.H];
        par(out.length, (from, to) -> {
            // Example: a hollow 0.25 m under its surroundings gives 0.8, byte 160.
            for (int i = from; i < to; i++)
                out[i] = (byte) Math.round(Math.max(0.5, Math.min(1.2, 1 - 0.8 * (nrm[i] - ao[i]))) * 200);
        });
        return out;
    }

    /** Relief depth at grid (gx, gy): nrm over ao, plus sand ripples on soft ground when on. */
    private static double relief(HQ.Result hq, float[] nrm, float[] ao, double gx, double gy) {
        double v = HQ.bil(nrm, hq.W, hq.H, gx, gy) - HQ.bil(ao, hq.W, hq.H, gx, gy);
        if (SAND_RIPPLES) {
            // Ripples 1 cm deep, 12 cm apart, fading out from hardness 0 to 0.35.
            double soft = Math.max(0, 1 - HQ.bil(hq.hard, hq.W, hq.H, gx, gy) / 0.35);
            v += 0.01 * soft * Math.sin(2 * Math.PI * (gx * 0.8 + gy * 0.6) * hq.c / 0.12);
        }
        return v;
    }

    /** Bilinear sample of an unsigned byte grid, clamped at the edges like HQ.bil. */
    private static double bilB(byte[] src, int w, int h, double x, double y) {
        int x0 = (int) Math.min(w - 1, Math.max(0.0, Math.floor(x))), y0 = (int) Math.min(h - 1, Math.max(0.0, Math.floor(y)));
        int x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
        double fx = HqMath.clamp01(x - x0), fy = HqMath.clamp01(y - y0);
        return ((src[y0 * w + x0] & 0xFF) * (1 - fx) + (src[y0 * w + x1] & 0xFF) * fx) * (1 - fy)
             + ((src[y1 * w + x0] & 0xFF) * (1 - fx) + (src[y1 * w + x1] & 0xFF) * fx) * fy;
    }

    private static int clamp255(double v) { return v <= 0 ? 0 : v >= 255 ? 255 : (int) Math.round(v); }
}
