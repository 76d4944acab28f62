/*
 * Holds weather chosen by the user: a MomentWeather, the time it was set, how long it stays valid
 * and the chosen id. selectWeatherId builds sky state from an id, and isIdMatchingWeather checks a
 * MomentWeather against an id. selectWeatherId, setContent and readJson change state without
 * notifying anyone; apply is what flags a pending save and dispatches onChange. JSON round-trips
 * through readJson and toJson. Most mutators assert they run on the thread controller taken at
 * construction.
 */
package yo.lib.mp.model.weather

import time.TimeUtils
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.thread.ThreadController
import json.JsonConverter
import core.Platform
import i18n.Localizer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class UserWeather {
    /**
     * assertThread calls below check that callers are on this controller's thread.
     */
    private val threadController: ThreadController = (Platform.findThreadController() ?: Platform.requireThreadController())
    val onChange = Signal()
    @JvmField
    val weather = MomentWeather()
    @JvmField
    var gmtObserved: Long = 0
    @JvmField
    var weatherId: String? = null
    /**
     * Set by apply; nothing in this class resets it.
     */
    var isSavePending = false

    /**
     * Default is 15 * 60 * 1000 = 900000 ms; clear and readJson fall back to the same value.
     */
    var expirationAgeMs: Long = 15 * 60 * 1000L
    set(value) {
        if (field == value) return
        field = value
    }

    /**
     * A new instance starts from a cleared weather state.
     */
    init {
        weather.clear()
    }

    fun apply () {
        isSavePending = true
        onChange.dispatch(this)
    }

    /**
     * Resets time, expiry and weather but keeps weatherId, then notifies through apply.
     */
    fun clear() {
        threadController.assertThread()
        gmtObserved = 0
        expirationAgeMs = 15 * 60 * 1000L
        weather.clear()
        apply()
    }

    val isExpired: Boolean
        get() {
            threadController.assertThread()
            // An observation time that TimeUtils reports as NaN counts as expired. Otherwise, with
            // observation at T and the default window, the weather expires only once now passes T
            // + 900000; exactly at that time it is still valid.
            if (TimeUtils.isNaN(gmtObserved)) return true
            val now = TimeUtils.now()
            return now > this.gmtObserved + expirationAgeMs
        }

    fun readJson(json: JsonObject) {
        // A missing "weather" key passes null to weather.readJson; this method neither asserts the
        // thread nor calls apply.
        val value = json["weather"]
        weather.readJson(if (value != null) JsonConverter.toJsonObject(value) else null)
        gmtObserved = TimeUtils.parseIsoString(JsonHelper.getString(json, "gmtObserved"))
        expirationAgeMs = JsonHelper.getLong(json, "expirationAgeMs", 15 * 60 * 1000L)
        weatherId = JsonHelper.getString(json, "weatherId")
    }

    /**
     * Clears the sky first, so fields an id does not set stay cleared. Clear-sky ids force no
     * precipitation and no thunder. Precipitation ids force overcast clouds, and "thunderstorm"
     * sets rain mode plus thunder. An unknown id leaves a cleared sky with a null description.
     */
    fun selectWeatherId(id: String) {
        weatherId = id
        threadController.assertThread()
        val sky = weather.sky
        sky.clear()
        if (id == "clear" || id == "partlyCloudy" || id == "overcast") {
            sky.thunderstorm.setHave(false)
            sky.precipitation.clear()
            sky.precipitation.mode = "no"
            sky.precipitation.error = null
        }
        when (id) {
            "clear" -> {
                sky.clouds.value = "clear"
            }
            "partlyCloudy" -> {
                sky.clouds.value = "partlyCloudy"
            }
            "overcast" -> {
                sky.clouds.value = "overcast"
            }
        }
        when (id) {
            "thunderstorm", "snowAndRain", "rain", "snow" -> {
                sky.clouds.value = "overcast"
            }
        }
        when (id) {
            "thunderstorm" -> {
                sky.precipitation.clear()
                sky.precipitation.mode = "rain"
                sky.precipitation.error = null
                sky.thunderstorm.setHave(true)
            }
            "snowAndRain" -> {
                sky.precipitation.clear()
                sky.precipitation.mode = "snowAndRain"
                sky.precipitation.error = null
            }
            "rain" -> {
                sky.precipitation.clear()
                sky.precipitation.mode = "rain"
                sky.precipitation.error = null
            }
            "snow" -> {
                sky.precipitation.clear()
                sky.precipitation.mode = "snow"
                sky.precipitation.error = null
            }
        }
        sky.description.value = getDescriptionForId(id)
        // Restarts the expiry window from now.
        gmtObserved = TimeUtils.now()
    }

    /**
     * Copies time, expiry and weather but not weatherId, and does not call apply.
     */
    fun setContent(userWeather: UserWeather) {
        threadController.assertThread()
        gmtObserved = userWeather.gmtObserved
        expirationAgeMs = userWeather.expirationAgeMs
        weather.setContent(userWeather.weather)
    }

    private fun writeJson(map: MutableMap<String, JsonElement>) {
        val wo = LinkedHashMap<String, JsonElement>()
        weather.writeJson(wo)
        map["weather"] = JsonObject(wo)
        JsonHelper.putString(map, "gmtObserved", TimeUtils.toIsoString(gmtObserved))
        JsonHelper.putString(map, "weatherId", weatherId)
        JsonHelper.putLong(map, "expirationAgeMs", expirationAgeMs)
    }

    /**
     * Keys are written in insertion order: weather, gmtObserved, weatherId, expirationAgeMs.
     */
    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonObject(map)
    }

    companion object {
        /**
         * Checks only the one feature an id controls, for example "rain" matches any rain mode
         * whatever the clouds, and "thunderstorm" matches any weather with thunder; unknown ids
         * return false.
         */
        fun isIdMatchingWeather(id: String, weather: MomentWeather): Boolean {
            val sky = weather.sky
            return when (id) {
                "thunderstorm" -> {
                    sky.thunderstorm.have()
                }
                "snowAndRain" -> {
                    sky.precipitation.mode == "snowAndRain"
                }
                "rain" -> {
                    sky.precipitation.mode == "rain"
                }
                "snow" -> {
                    sky.precipitation.mode == "snow"
                }
                "clear" -> {
                    sky.clouds.value == "clear"
                }
                "partlyCloudy" -> {
                    sky.clouds.value == "partlyCloudy"
                }
                "overcast" -> {
                    sky.clouds.value == "overcast"
                }
                else -> false
            }
        }

        /**
         * Returns the localized text for the id's entry in UserWeatherKt.idToDescription, or null
         * when the id has no entry.
         */
        fun getDescriptionForId(id: String): String? {
            val value = UserWeatherKt.idToDescription[id]
            return if (value != null) Localizer.localize(value) else null
        }
    }
}
