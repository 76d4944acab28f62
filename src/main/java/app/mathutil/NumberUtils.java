/*
 * Exposes rounding helpers with double, float, int and long results. Each forwards its argument
 * unchanged to the MathFunctions method of the same name and returns that method's result.
 */
package app.mathutil;

public abstract class NumberUtils extends MathFunctions {

    public static double roundDouble(double d) {
        return MathFunctions.roundDouble(d);
    }

    public static float roundFloat(float f) {
        return MathFunctions.roundFloat(f);
    }

    public static int roundToInt(double d) {
        return MathFunctions.roundToInt(d);
    }

    public static int roundFloatToInt(float f) {
        return MathFunctions.roundFloatToInt(f);
    }

    public static long roundToLong(double d) {
        return MathFunctions.roundToLong(d);
    }
}
