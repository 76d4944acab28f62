/*
 * Holds a fixed table of six float thresholds: 1400, 1400, 4000, 4000, 4000, 12000.
 */
package app.landscape2;

public abstract class Thresholds {
    private static final float[] thresholds;

    static {
        double value = 2 * 700.0d;
        thresholds = new float[]{(float) value, (float) value, (float) (4 * 1000.0d), (float) (4 * 1000.0d), (float) (4 * 1000.0d), (float) (12 * 1000.0d)};
    }

    /**
     * Returns the shared array itself, so a write through it is seen by every caller.
     */
    public static final float[] getThresholds() {
        return thresholds;
    }
}
