/*
 * Clamps numbers into a range and maps them onto a 0 to 1 ratio; percentOf applies this to the
 * fixed range MIN_SCALE to MAX_SCALE.
 */
package com.galbedex.rcsdk.util;

public class MathUtils {
    public static final int MIN_SCALE = 6;
    public static final int MAX_SCALE = 50;

    public static int percentOf(double value, double total) {
        // total only caps value. The capped value is then clamped to 6..50, so 28 gives (28-6)/44
        // = 0.5 and returns 50, and anything at or below 6 returns 0.
        final double percent = normalize(Math.min(value, total), MIN_SCALE, MAX_SCALE);
        return (int) (percent * 100);
    }

    public static double normalize(double value, double min, double max) {
        final double adjusted = clampDouble(value, min, max);
        return (adjusted - min) / (max - min);
    }

    public static double scaledRatio(int value, int min, int max, float scale) {
        final int clamped = clampInt(value, min, max);
        // Each term is scaled and then truncated to int before the ratio is taken; equal bounds
        // give a 0/0 float division, which is NaN.
        int current = (int) (clamped * scale);
        int minRef = (int) (min * scale);
        int maxRef = (int) (max * scale);
        return 1f * (current - minRef) / (maxRef - minRef);
    }

    public static double clampDouble(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }

    public static int clampInt(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }
}
