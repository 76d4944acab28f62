/*
 * Holds one moment's weather values and reads them from, and writes them to, the server JSON node.
 * The setters, readJson, clear and setContent only mark the object invalid; onChange listeners
 * hear nothing until apply runs, which dispatches once however many changes came before. source,
 * error and isExpired are not part of the JSON and are set through their setters or copied by
 * setContent.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.weather.part.Sky
import yo.lib.mp.model.weather.part.WeatherLink
import yo.lib.mp.model.weather.part.Water
import yo.lib.mp.model.weather.part.Wind
import yo.lib.mp.model.yodata.YoDate
import yo.lib.mp.model.yodata.YoNumber

/**
 * The weather at one moment, as the server's "weather" node gives it: each value is an object
 * with "value" (or its parts), "error" and "source". Changes are collected and announced by
 * [apply].
 */
class MomentWeather {
    val onChange = Signal()

    val updateTime = YoDate()
    val temperature = YoNumber()
    val feelsLikeTemperature = YoNumber()
    val pressure = YoNumber()
    val humidity = YoNumber()
    val visibility = YoNumber()
    val ultraVioletIndex = YoNumber()
    val wind = Wind()
    val water = Water()

    /**
     * Change of the pressure, hPa an hour; NaN when the report gives none.
     */
    val pressureTrend = YoNumber()
    val sky = Sky()
    var link = WeatherLink()

    /**
     * A public var: setting it directly does not invalidate, unlike setSource.
     */
    var providerId: String? = null

    /**
     * isSubstituted is true for any value but "current", null included, so a cleared moment counts
     * as substituted.
     */
    var source: String? = null
        private set

    var error: RsError? = null
        private set

    var isExpired = false
        private set

    private var isInvalid = false

    /**
     * The weather before it was blended for the moment.
     */
    val originalWeather = OriginalWeather()

    /**
     * True once a temperature has been read, or when set.
     */
    var have: Boolean = false
        get() = field || !temperature.value.isNaN()

    /**
     * Whether the moment shows weather from another source than the current report, e.g. a
     * forecast hour, or the forecast standing in for an expired current report.
     */
    fun isSubstituted(): Boolean = source != "current"

    /**
     * Invalidates even when the error is unchanged, unlike setExpired.
     */
    fun setError(error: RsError?) {
        this.error = error
        invalidate()
    }

    fun setExpired(value: Boolean) {
        if (isExpired == value) return
        isExpired = value
        invalidate()
    }

    fun setSource(value: String?) {
        source = value
        invalidate()
    }

    /**
     * Only marks the change; apply does the dispatch, so callers can batch several changes and
     * then call apply.
     */
    fun invalidate() {
        isInvalid = true
    }

    /**
     * Announces the changes made since the last apply, once.
     */
    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch(null)
    }

    fun dispose() {
        // Drops all onChange listeners; a later apply would still reset the flag but reach no one.
        onChange.removeAll()
    }

    fun clear() {
        updateTime.clear()
        temperature.clear()
        feelsLikeTemperature.clear()
        pressure.clear()
        humidity.clear()
        visibility.clear()
        ultraVioletIndex.clear()
        wind.clear()
        water.clear()
        pressureTrend.clear()
        sky.clear()
        link.readJson(null)
        // Resets only the stored flag; have then reads true if temperature still holds a number
        // after its clear.
        have = false
        providerId = null
        source = null
        error = null
        isExpired = false
        // originalWeather is left as it is.
        invalidate()
    }

    fun setContent(p: MomentWeather) {
        updateTime.setDate(p.updateTime)
        temperature.setNumber(p.temperature)
        feelsLikeTemperature.setNumber(p.feelsLikeTemperature)
        pressure.setNumber(p.pressure)
        humidity.setNumber(p.humidity)
        visibility.setNumber(p.visibility)
        ultraVioletIndex.setNumber(p.ultraVioletIndex)
        wind.setContent(p.wind)
        water.setContent(p.water)
        pressureTrend.setNumber(p.pressureTrend)
        sky.setContent(p.sky)
        // The link is copied by url and text, so this object keeps its own WeatherLink rather than
        // sharing the one in p.
        link.setUrl(p.link.url)
        link.setText(p.link.text)
        providerId = p.providerId
        source = p.source
        error = p.error
        // The stored have flag and originalWeather are not copied; have follows the copied
        // temperature.
        isExpired = p.isExpired
        invalidate()
    }

    fun readJson(json: JsonObject?) {
        updateTime.reflectJson(JsonHelper.getObject(json, "updateTime"))
        temperature.reflectJson(JsonHelper.getObject(json, "temperature"))
        feelsLikeTemperature.reflectJson(JsonHelper.getObject(json, "feelsLikeTemperature"))
        pressure.reflectJson(JsonHelper.getObject(json, "pressure"))
        humidity.reflectJson(JsonHelper.getObject(json, "humidity"))
        visibility.reflectJson(JsonHelper.getObject(json, "visibility"))
        ultraVioletIndex.reflectJson(JsonHelper.getObject(json, "ultraVioletIndex"))
        wind.readJson(JsonHelper.getObject(json, "wind"))
        water.readJson(JsonHelper.getObject(json, "water"))
        pressureTrend.reflectJson(JsonHelper.getObject(json, "pressureTrend"))
        sky.readJson(JsonHelper.getObject(json, "sky"))
        link.readJson(JsonHelper.getObject(json, "link"))
        // source, error and isExpired are not in the node, so readJson leaves them as they were.
        providerId = JsonHelper.getString(json, "providerId")
        invalidate()
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // Number and date values whose toJsonObject gives null are left out, while wind, water,
        // sky and link are always written, empty or not.
        updateTime.toJsonObject()?.let { JsonHelper.putObject(map, "updateTime", it) }
        temperature.toJsonObject()?.let { JsonHelper.putObject(map, "temperature", it) }
        feelsLikeTemperature.toJsonObject()?.let { JsonHelper.putObject(map, "feelsLikeTemperature", it) }
        pressure.toJsonObject()?.let { JsonHelper.putObject(map, "pressure", it) }
        humidity.toJsonObject()?.let { JsonHelper.putObject(map, "humidity", it) }
        visibility.toJsonObject()?.let { JsonHelper.putObject(map, "visibility", it) }
        ultraVioletIndex.toJsonObject()?.let { JsonHelper.putObject(map, "ultraVioletIndex", it) }
        val windMap = LinkedHashMap<String, JsonElement>()
        wind.writeJson(windMap)
        JsonHelper.putObject(map, "wind", JsonObject(windMap))
        val waterMap = LinkedHashMap<String, JsonElement>()
        water.writeJson(waterMap)
        JsonHelper.putObject(map, "water", JsonObject(waterMap))
        pressureTrend.toJsonObject()?.let { JsonHelper.putObject(map, "pressureTrend", it) }
        val skyMap = LinkedHashMap<String, JsonElement>()
        sky.writeJson(skyMap)
        JsonHelper.putObject(map, "sky", JsonObject(skyMap))
        JsonHelper.putObject(map, "link", link.toJsonObject())
        // Uses the same keys readJson reads; a key renamed in one must be renamed in the other.
        JsonHelper.putString(map, "providerId", providerId)
    }

    /**
     * A log line with only some of the values; feelsLikeTemperature, visibility and others are not
     * in it.
     */
    override fun toString(): String {
        return "updateTime=$updateTime, temperature=$temperature, pressure=$pressure, humidity=$humidity, wind=[$wind], sky=[$sky], providerId=$providerId, error=$error"
    }
}
