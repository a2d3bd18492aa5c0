package es.sylalin.visor3d;

import java.util.Arrays;

/** Utilidades numéricas deterministas. */
final class HqMath {
    private HqMath() {}

    /** Redondeo a entero (round half up); NaN e infinitos se devuelven tal cual. */
    static double round(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return v;
        double f = Math.floor(v);
        return (v - f >= 0.5d) ? f + 1.0d : f;
    }

    /** Redondeo half up convertido a int. */
    static int iround(double v) { return (int) round(v); }

    /** Hipotenusa de dos componentes, escalada por la mayor para evitar desbordes. */
    static double hypot(double x, double y) {
        // Infinity is checked before NaN, so hypot(inf, NaN) is infinity.
        if (Double.isInfinite(x) || Double.isInfinite(y)) return Double.POSITIVE_INFINITY;
        if (Double.isNaN(x) || Double.isNaN(y)) return Double.NaN;
        double ax = Math.abs(x), ay = Math.abs(y);
        double m = ax > ay ? ax : ay;
        if (m == 0.0d) return 0.0d;
        // suma compensada de los cuadrados normalizados
        double nx = ax / m;
        double sx = nx * nx - 0.0d;
        double p = sx + 0.0d;
        double ny = ay / m;
        return Math.sqrt(p + (ny * ny - (p - 0.0d - sx))) * m;
    }

    /** Hipotenusa de tres componentes, escalada por la mayor para evitar desbordes. */
    static double hypot(double x, double y, double z) {
        if (Double.isInfinite(x) || Double.isInfinite(y) || Double.isInfinite(z)) return Double.POSITIVE_INFINITY;
        if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)) return Double.NaN;
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        double m = Math.max(ax, Math.max(ay, az));
        if (m == 0.0d) return 0.0d;
        // suma compensada de los cuadrados normalizados
        double nx = ax / m;
        double sx = nx * nx - 0.0d;
        double p = sx + 0.0d;
        double ny = ay / m;
        double ty = ny * ny - (p - 0.0d - sx);
        double q = p + ty;
        double nz = az / m;
        return Math.sqrt(q + (nz * nz - (q - p - ty))) * m;
    }

    /**
     * StrictMath gives the same bits on every platform.
     */
    static double exp(double x) { return StrictMath.exp(x); }

    /** Cuantización a byte sin signo con saturación 0..255 (NaN da 0). */
    static int u8c(double x) {
        // This also sends NaN and negatives to 0.
        if (!(x > 0.0d)) return 0;
        if (x >= 255.0d) return 255;
        // rint rounds halves to even: 2.5 gives 2 and 3.5 gives 4, unlike round above.
        return (int) Math.rint(x);
    }

    /** Array de n floats rellenos de NaN. */
    static float[] nanArray(int n) { float[] values = new float[n]; Arrays.fill(values, Float.NaN); return values; }

    /** Mediana (superior si n es par) de los n primeros valores; ordena el array en sitio. */
    static double medianOf(double[] values, int n) { Arrays.sort(values, 0, n); return values[n >> 1]; }
    /** Limita v al intervalo [lo, hi]. */
    static double clamp(double v, double lo, double hi) { return v < lo ? lo : (v > hi ? hi : v); }
    static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
