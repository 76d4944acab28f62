/*
 * Shared double constants fixed when the class loads: ln 2, machine epsilon as Math.ulp(1.0), its
 * square and fourth roots, and their reciprocals.
 */
package app.mathutil;

final class MathConstants {
    public static final MathConstants INSTANCE = new MathConstants();
    public static final double LN_2 = Math.log(2.0);
    public static final double EPSILON = Math.ulp(1.0);
    public static final double SQRT_EPSILON = Math.sqrt(EPSILON);
    /**
     * The fourth root is taken as the square root of SQRT_EPSILON.
     */
    public static final double FOURTH_ROOT_EPSILON = Math.sqrt(SQRT_EPSILON);

    public static final double INV_SQRT_EPSILON = 1.0 / SQRT_EPSILON;
    public static final double INV_FOURTH_ROOT_EPSILON = 1.0 / FOURTH_ROOT_EPSILON;

    private MathConstants() {}
}
