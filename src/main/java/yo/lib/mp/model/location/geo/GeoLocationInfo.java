/*
 * Holds the last known device position state and reports changes in batches. setLocationId,
 * setLandscapeId and setCoordinates mark the record changed only when the new value differs;
 * apply() then dispatches onChange once and clears the mark. readJson goes through those setters,
 * so loading a stored record that differs from the current one is reported by the next apply().
 * Season, override flag, altitude, accuracy and the city timestamps never mark a change.
 */
package yo.lib.mp.model.location.geo;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.event.EventType;
import rs.lib.mp.event.MotionSignal;
import rs.lib.mp.json.JsonHelper;

/**
 * What the device position last told: the location it lies in, its coordinates, and how long it
 * has stayed in the current city. The landscape and season chosen for the geo-location live here
 * too. Changes are collected and reported by apply().
 */
public class GeoLocationInfo {
    /**
     * Each dispatch sends a new, empty EventType; listeners must read the getters for the new
     * state.
     */
    public final MotionSignal<EventType> onChange = new MotionSignal<>();

    private String locationId;
    private String landscapeId;
    private String seasonId;
    private boolean landscapeOverridesLocation = false;
    /**
     * NaN stands for unknown. Because NaN never equals NaN, setCoordinates with NaN values always
     * marks a change, even when the coordinates were already NaN.
     */
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private double altitude = Double.NaN;
    private float accuracy = Float.NaN;
    private long firstCityIdTimestamp = 0L;
    private long lastCityIdTimestamp = 0L;
    /**
     * Set by the three change-tracking setters and cleared only by apply().
     */
    private boolean isChanged = false;

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String value) {
        // The null-aware comparison lets null to null be a no-op while null to a value counts as a
        // change.
        if (equal(locationId, value)) return;
        locationId = value;
        isChanged = true;
    }

    public String getLandscapeId() {
        return landscapeId;
    }

    public void setLandscapeId(String value) {
        if (equal(landscapeId, value)) return;
        landscapeId = value;
        isChanged = true;
    }

    public boolean getLandscapeOverridesLocation() {
        return landscapeOverridesLocation;
    }

    public String getSeasonId() {
        return seasonId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setCoordinates(double latitude, double longitude) {
        // Exact comparison, so any movement, however small, counts as a change.
        if (this.latitude == latitude && this.longitude == longitude) return;
        this.latitude = latitude;
        this.longitude = longitude;
        isChanged = true;
    }

    public void setAltitude(double value) {
        altitude = value;
    }

    public void setAccuracy(float value) {
        accuracy = value;
    }

    public long getFirstCityIdTimestamp() {
        return firstCityIdTimestamp;
    }

    public void setFirstCityIdTimestamp(long value) {
        firstCityIdTimestamp = value;
    }

    public long getLastCityIdTimestamp() {
        return lastCityIdTimestamp;
    }

    public void setLastCityIdTimestamp(long value) {
        lastCityIdTimestamp = value;
    }

    /**
     * Dispatches onChange if the location, coordinates or landscape changed since the last call.
     */
    public void apply() {
        if (!isChanged) return;
        // Cleared before dispatching, so a listener that changes a value and calls apply() again
        // gets a second dispatch instead of losing the change.
        isChanged = false;
        onChange.dispatch(new EventType());
    }

    /**
     * Values missing from the geoLocation object are taken from lastGeoLocation, the older name
     * of the same record.
     */
    public void readJson(JsonObject geoJson, JsonObject lastGeoJson) {
        setLocationId(readString(geoJson, lastGeoJson, "locationId"));
        setLandscapeId(readString(geoJson, lastGeoJson, "landscapeId"));
        // Assigned directly, bypassing the change mark.
        seasonId = readString(geoJson, lastGeoJson, "seasonId");
        // No fallback to lastGeoJson, unlike the strings and coordinates.
        landscapeOverridesLocation = JsonHelper.getBoolean(geoJson, "landscapeOverridesLocation", false);
        double lat = JsonHelper.getDouble(geoJson, "latitude");
        double lon = JsonHelper.getDouble(geoJson, "longitude");
        // Falls back as a pair: if either value is NaN, both come from lastGeoJson, so latitude
        // and longitude never mix two records.
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            lat = JsonHelper.getDouble(lastGeoJson, "latitude");
            lon = JsonHelper.getDouble(lastGeoJson, "longitude");
        }
        setCoordinates(lat, lon);
        // Read only from geoJson and assigned without marking a change.
        altitude = JsonHelper.getDouble(geoJson, "altitude");
        accuracy = JsonHelper.getFloat(geoJson, "accuracy");
        firstCityIdTimestamp = JsonHelper.getLong(geoJson, "firstCityIdTimestamp", 0L);
        lastCityIdTimestamp = JsonHelper.getLong(geoJson, "lastCityIdTimestamp", 0L);
    }

    public void writeJson(Map<String, JsonElement> map) {
        JsonHelper.putString(map, "locationId", locationId);
        JsonHelper.putString(map, "landscapeId", landscapeId);
        JsonHelper.putString(map, "seasonId", seasonId);
        JsonHelper.putBoolean(map, "landscapeOverridesLocation", landscapeOverridesLocation);
        JsonHelper.putDouble(map, "latitude", latitude);
        JsonHelper.putDouble(map, "longitude", longitude);
        JsonHelper.putDouble(map, "altitude", altitude);
        JsonHelper.putFloat(map, "accuracy", accuracy);
        JsonHelper.putLong(map, "firstCityIdTimestamp", firstCityIdTimestamp);
        JsonHelper.putLong(map, "lastCityIdTimestamp", lastCityIdTimestamp);
    }

    /**
     * The geoJson value wins whenever it is non-null; lastGeoJson is consulted only for a missing
     * value.
     */
    private static String readString(JsonObject geoJson, JsonObject lastGeoJson, String name) {
        String value = JsonHelper.getString(geoJson, name);
        return value != null ? value : JsonHelper.getString(lastGeoJson, name);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
