package app.geo;

/**
 * Conversion between degrees and radians.
 */
public final class AngleConverter {
    public static final AngleConverter INSTANCE = new AngleConverter();

    /**
     * Convert degrees to radians.
     */
    public final double toRadians(double degrees) {
        // Multiplying before dividing keeps exact cases exact: 180 gives PI and 90 gives PI / 2.
        return Math.PI * degrees / 180.0;
    }

    private AngleConverter() {
    }
}
