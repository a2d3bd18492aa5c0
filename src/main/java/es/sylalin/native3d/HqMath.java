package es.sylalin.native3d;

import java.util.Arrays;

/**
 * Primitivas numéricas compartidas. {@code exp} usa {@link StrictMath} para
 * dar el mismo resultado en toda plataforma.
 */
final class HqMath {

    private HqMath() {}

    /** Redondeo al entero más cercano, mitades hacia arriba; NaN e infinitos tal cual. */
    static double round(double d) {
        // Halves round toward +∞: 2.5 gives 3 and −2.5 gives −2.
        if (Double.isNaN(d) || Double.isInfinite(d)) return d;
        double f = Math.floor(d);
        return (d - f) >= 0.5 ? f + 1 : f;
    }

    /** {@link #round} + cast a int. */
    static int iround(double d) { return (int) round(d); }

    /**
     * Hipotenusa sin desbordamiento: normaliza por el mayor y suma los
     * cuadrados con compensación de Kahan.
     */
    static double hypot(double x, double y) {
        // Infinity is checked before NaN, so hypot(∞, NaN) is ∞.
        if (Double.isInfinite(x) || Double.isInfinite(y)) return Double.POSITIVE_INFINITY;
        if (Double.isNaN(x) || Double.isNaN(y)) return Double.NaN;
        double a = Math.abs(x), b = Math.abs(y);
        double m = a > b ? a : b;
        if (m == 0.0) return 0.0;
        // Dividing by the largest value keeps each square in [0, 1], so inputs like 1e200 neither
        // overflow nor underflow. The product with m restores the scale.
        double d = a / m;
        double h = d * d - 0.0;             // sumando corregido (compensación inicial 0)
        double t = h + 0.0;
        d = b / m;
        return Math.sqrt(t + (d * d - (t - 0.0 - h))) * m;
    }

    /** Hipotenusa tridimensional, con la misma suma compensada. */
    static double hypot(double x, double y, double z) {
        if (Double.isInfinite(x) || Double.isInfinite(y) || Double.isInfinite(z))
            return Double.POSITIVE_INFINITY;
        if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)) return Double.NaN;
        double a = Math.abs(x), b = Math.abs(y), c = Math.abs(z);
        double m = Math.max(a, Math.max(b, c));
        if (m == 0.0) return 0.0;
        double d = a / m;
        double h1 = d * d - 0.0;
        double t1 = h1 + 0.0;
        d = b / m;
        double h2 = d * d - (t1 - 0.0 - h1);
        double t2 = t1 + h2;
        d = c / m;
        return Math.sqrt(t2 + (d * d - (t2 - t1 - h2))) * m;
    }

    /** {@code exp}: StrictMath, mismo resultado en toda plataforma. */
    static double exp(double d) { return StrictMath.exp(d); }

    /** {@code u8c}: a 0..255 con redondeo al par ({@code rint}); NaN da 0. */
    static int u8c(double d) {
        // This also catches NaN, negatives and zero, since every comparison with NaN is false.
        if (!(d > 0)) return 0;
        if (d >= 255) return 255;
        // Ties go to the even neighbour: 2.5 gives 2 and 3.5 gives 4.
        return (int) Math.rint(d);
    }

    /** Array de n floats a NaN ("sin muestra"). */
    static float[] nanArray(int n) {
        // NaN never equals itself, so test for an empty sample with isNaN.
        float[] a = new float[n];
        java.util.Arrays.fill(a, Float.NaN);
        return a;
    }

    /** Mediana in-place (ordena buf[0..n)); devuelve buf[n/2]. */
    static double medianOf(double[] buf, int n) {
        // The caller's buffer is reordered. n must be at least 1. For even n this returns the
        // upper middle value: n = 4 returns buf[2].
        java.util.Arrays.sort(buf, 0, n);
        return buf[n >> 1];
    }

    /** Limita v a [lo, hi]. */
    static double clamp(double v, double lo, double hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /** Limita v a [0, 1]. */
    static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
