/*
 * Maps density indexes 0 to 5 to a scale and a name through parallel arrays, from ldpi at 0.75 up
 * to xxxhdpi at 4.0.
 */
package rs.lib.mp.pixi;

public final class ScreenDensity {
    public static final ScreenDensity instance;
    private static final float[] scales;
    private static final String[] names;

    /**
     * An index outside 0 to 5 falls back to 1.0. For example, index 2 gives 1.5, while index 7
     * gives 1.0.
     */
    public final float getScale(int index) {
        boolean indexIsValid = index >= 0 && index < 6;
        return indexIsValid ? scales[index] : 1.0F;
    }

    public final String[] getNames() {
        return names;
    }

    public final float[] getScales() {
        return scales;
    }

    /**
     * Only -1 is special-cased, returning ?; any other out-of-range index throws
     * ArrayIndexOutOfBoundsException.
     */
    public final String getName(int index) {
        if (index == -1) {
            return "?";
        } else {
            return names[index];
        }
    }

    private ScreenDensity() {
    }

    static {
        ScreenDensity localInstance = new ScreenDensity();
        instance = localInstance;
        scales = new float[]{0.75F, 1.0F, 1.5F, 2.0F, 3.0F, 4.0F};
        names = new String[]{"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
    }
}
