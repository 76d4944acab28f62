/*
 * Holds a formatted temperature, a weather icon index and an updated flag for one location, with
 * value equality over all three fields.
 */
package app.weather

/**
 * Weather current state holder.
 */
class WeatherSnapshot(
    var temperature: String,
    var iconIndex: Int,
    val isUpdated: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WeatherSnapshot) return false
        if (temperature != other.temperature) return false
        if (iconIndex != other.iconIndex) return false
        if (isUpdated != other.isUpdated) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines the same fields that equals compares with a 31 multiplier, so equal snapshots
        // hash equally.
        var result = temperature.hashCode()
        result = 31 * result + iconIndex
        result = 31 * result + isUpdated.hashCode()
        return result
    }

    override fun toString(): String {
        return "Weather(temperature=$temperature, iconIndex=$iconIndex, isUpdated=$isUpdated)"
    }

}
