/*
 * Holds an immutable pair of coordinates as doubles. Equality compares both values exactly with
 * ==, and the hash combines the two Double hashes with the factor 31.
 */
package earth;

/**
 * A place on the Earth, in degrees: latitude north positive, longitude east positive.
 */
public class EarthPosition {
    private final double latitude;
    private final double longitude;

    public EarthPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public EarthPosition(float latitude, float longitude) {
        // Widening keeps the float's exact value, so 51.5f stays 51.5 but 0.1f becomes
        // 0.10000000149011612 and no longer equals new EarthPosition(0.1, ...).
        this((double) latitude, (double) longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public EarthPosition copy() {
        return new EarthPosition(latitude, longitude);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof rejects null and accepts subclasses.
        if (!(o instanceof EarthPosition)) return false;
        EarthPosition p = (EarthPosition) o;
        return p.latitude == latitude && p.longitude == longitude;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        // Prints, for example, [51.5, -0.12].
        return "[" + latitude + ", " + longitude + "]";
    }
}
