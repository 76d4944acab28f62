package app.mathutil;

/**
 * Rounding rules: to the nearest whole number, halves away from zero for the integer results and
 * to even for the floating ones; NaN cannot be rounded to an integer.
 */
abstract class MathFunctions {

    static double roundDouble(double d) {
        return Math.rint(d);
    }

    static float roundFloat(float f) {
        return (float) Math.rint(f);
    }

    static int roundToInt(double d) {
        if (Double.isNaN(d)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        long l = Math.round(d) - (d % 1 == -0.5 ? 1 : 0);
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, l));
    }

    static int roundFloatToInt(float f) {
        if (Float.isNaN(f)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(f) - (f % 1 == -0.5f ? 1 : 0);
    }

    static long roundToLong(double d) {
        if (Double.isNaN(d)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(d) - (d % 1 == -0.5 ? 1 : 0);
    }
}
