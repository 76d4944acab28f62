package yo.host.worker

import androidx.work.Data

/**
 * A weather report of the user: what was seen ([values], the report's parameters such as "lat",
 * "lon" and the weather), when ([time], sent as "utc_observed") and for how long after that it is
 * worth sending ([holdFor], ms).
 */
class WeatherReportData(val time: Long, val holdFor: Long, val values: Map<String, Any>) {
    fun toData(): Data = Data.Builder().putAll(values).putLong("utc_observed", time).putLong("holdFor", holdFor).build()

    companion object {
        fun fromData(data: Data): WeatherReportData {
            val values = HashMap<String, Any>()
            for ((name, value) in data.keyValueMap) {
                if (value != null && name != "utc_observed" && name != "holdFor") values[name] = value
            }
            return WeatherReportData(data.getLong("utc_observed", 0L), data.getLong("holdFor", 0L), values)
        }
    }
}
