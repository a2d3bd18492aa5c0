/*
 * Small math helpers with no heavy libraries. Rotations are built as quaternions (float[4] in
 * x,y,z,w order) from an axis and angle or between two unit vectors, combined with mul, then
 * expanded with position and scale by compose into a 4x4 column-major matrix. It also converts HSL
 * colours to RGB and provides a seeded 32-bit random generator.
 */
package es.sylalin.visor3d;

/** Mates pequeñas sin libs pesadas. */
final class M3 {

    private M3() {}

    /** Quaternion (x,y,z,w) desde eje unitario (ux,uy,uz) y ángulo (rad). */
    static float[] axisAngle(float ux, float uy, float uz, double ang) {
        // Quaternions use the half angle: axis (0,0,1) with ang=π gives h=π/2, s=1, so the result
        // is (0,0,1,0).
        double h = ang / 2.0, s = Math.sin(h);
        return new float[]{(float) (ux * s), (float) (uy * s), (float) (uz * s), (float) Math.cos(h)};
    }

    /** Rotación mínima de unitD1 a unitD2 (quaternion x,y,z,w). */
    static float[] fromUnitVectors(float v1x, float v1y, float v1z, float v2x, float v2y, float v2z) {
        // For unit vectors r is 1+cos(angle), in 0..2; opposite vectors give r near 0.
        double r = v1x * v2x + v1y * v2y + v1z * v2z + 1f;
        double x, y, z, w;
        // For opposite vectors the cross product vanishes, so an axis perpendicular to v1 is
        // chosen and w=0 gives a 180° turn. Testing |v1x| against |v1z| keeps that axis non-zero.
        if (r < 1e-6) {
            r = 0f;
            if (Math.abs(v1x) > Math.abs(v1z)) { x = -v1y; y = v1x; z = 0f; w = 0f; }
            else { x = 0f; y = -v1z; z = v1y; w = 0f; }
        } else {
            // Here xyz is v1×v2 and w is 1+cos. Example: v1=(1,0,0), v2=(0,1,0) gives (0,0,1,1),
            // which normalizes to (0,0,0.707,0.707), a 90° turn about z.
            x = v1y * v2z - v1z * v2y;
            y = v1z * v2x - v1x * v2z;
            z = v1x * v2y - v1y * v2x;
            w = r;
        }
        double l = Math.sqrt(x * x + y * y + z * z + w * w);
        return new float[]{(float) (x / l), (float) (y / l), (float) (z / l), (float) (w / l)};
    }

    /** a * b (quaternions). */
    static float[] mul(float[] a, float[] b) {
        float qx = a[0], qy = a[1], qz = a[2], qw = a[3];
        float rx = b[0], ry = b[1], rz = b[2], rw = b[3];
        return new float[]{
                qx * rw + qw * rx + qy * rz - qz * ry,
                qy * rw + qw * ry + qz * rx - qx * rz,
                qz * rw + qw * rz + qx * ry - qy * rx,
                qw * rw - qx * rx - qy * ry - qz * rz};
    }

    /** Compone T·R·S en column-major (igual que THREE.compose). */
    static void compose(float[] o, int off, float px, float py, float pz,
                        float[] q, float sx, float sy, float sz) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float x2 = x + x, y2 = y + y, z2 = z + z;
        float xx = x * x2, xy = x * y2, xz = x * z2;
        float yy = y * y2, yz = y * z2, zz = z * z2;
        float wx = w * x2, wy = w * y2, wz = w * z2;
        // Writes 16 floats from off: each rotation column is scaled by its axis scale, and the
        // translation goes in 12..14.
        o[off] = (1 - (yy + zz)) * sx;     o[off + 1] = (xy + wz) * sx;     o[off + 2] = (xz - wy) * sx;     o[off + 3] = 0;
        o[off + 4] = (xy - wz) * sy;       o[off + 5] = (1 - (xx + zz)) * sy; o[off + 6] = (yz + wx) * sy;     o[off + 7] = 0;
        o[off + 8] = (xz + wy) * sz;       o[off + 9] = (yz - wx) * sz;     o[off + 10] = (1 - (xx + yy)) * sz; o[off + 11] = 0;
        o[off + 12] = px;                  o[off + 13] = py;                o[off + 14] = pz;                o[off + 15] = 1;
    }

    /** HSL (h,s,l en 0..1) → RGB (0..1) como float[3]. */
    static float[] hsl(double h, double s, double l) {
        // Wraps any hue into [0,1), so -0.25 becomes 0.75.
        h = ((h % 1.0) + 1.0) % 1.0;
        if (s == 0) return new float[]{(float) l, (float) l, (float) l};
        double p, qq;
        // Example: l=0.5 and s=1 give qq=1 and p=0.
        if (l <= 0.5) qq = l * (1 + s); else qq = l + s - l * s;
        p = 2 * l - qq;
        return new float[]{
                (float) hue(p, qq, h + 1.0 / 3.0), (float) hue(p, qq, h), (float) hue(p, qq, h - 1.0 / 3.0)};
    }

    /**
     * Piecewise ramp between p and q; the ±1/3 shifts are wrapped once into 0..1.
     */
    private static double hue(double p, double q, double t) {
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        if (t < 1.0 / 6.0) return p + (q - p) * 6 * t;
        if (t < 0.5) return q;
        if (t < 2.0 / 3.0) return p + (q - p) * 6 * (2.0 / 3.0 - t);
        return p;
    }

    /** PRNG sembrado (mulberry32) — para emisores deterministas. */
    static final class Rand {
        private int s;
        Rand(long seed) { s = (int) seed; }
        double next() {
            // int overflow wraps modulo 2^32, as the algorithm expects.
            s = s + 0x6D2B79F5;
            int t = imul(s ^ (s >>> 15), s | 1);
            t ^= t + imul(t ^ (t >>> 7), t | 61);
            // Masking makes the value unsigned, so dividing by 2^32 gives a result in [0,1).
            return ((t ^ (t >>> 14)) & 0xFFFFFFFFL) / 4294967296.0;
        }
        private static int imul(int a, int b) { return a * b; }
    }
}
