/*
 * Singleton helpers that return the smallest or largest of four floats by nesting Math.min or
 * Math.max in pairs. A NaN among the inputs therefore makes the result NaN, as Math.min and
 * Math.max do.
 */
package rs.lib.mp.pixi;

public final class FloatMath {
    public static final FloatMath instance;

    public final float minOfFour(float val1, float val2, float val3, float val4) {
        return Math.min(Math.min(val1, val2), Math.min(val3, val4));
    }

    public final float maxOfFour(float val1, float val2, float val3, float val4) {
        return Math.max(Math.max(val1, val2), Math.max(val3, val4));
    }

    private FloatMath() {
    }

    static {
        FloatMath localInstance = new FloatMath();
        instance = localInstance;
    }
}
