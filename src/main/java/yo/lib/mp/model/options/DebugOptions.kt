/*
 * Holds debug settings as a singleton options node, with the parallax settings attached as a child
 * node. Every setter passes the old and new value to invalidateOnChange before storing, so JSON
 * reads go through the same invalidation as direct assignment. doReadJson fills each field from
 * its key, with a default when the key is missing. doWriteJson writes the fields back, leaving out
 * booleans equal to their defaults, while strings and the hour count are always written.
 */
package yo.lib.mp.model.options

import build.BuildFlags
import geom.Vector2
import rs.lib.mp.json.JsonHelper
import core.DebugFlags
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.YoModel

object DebugOptions : OptionsNode("debug") {
    /**
     * Default hour count, used as the initial value and as the fallback when the key is missing.
     */
    private const val MIN_HOURS_TO_FILL_SCREEN: Int = 15

    var isPanelVisible: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isVisibilityVisible: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isNanoMonitorVisible: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    /**
     * Stored under key "a"; isB and isC use "b" and "c".
     */
    var isA: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isB: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isC: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isDebugMode: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    /**
     * Starts as the opposite of YoModel.isLandscapeLockingEnabled, read when this object is
     * created.
     */
    var isLandscapesLockingDisabled: Boolean = isLandscapeLockingDisabledDefault()
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isSplashAdsDisabled: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var minHoursToFillScreen: Int = MIN_HOURS_TO_FILL_SCREEN
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var yoServerName: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var mapServerName: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var mapServerUrl: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    /**
     * Refers to the Parallax object, which init attaches as a child node.
     */
    @JvmField
    var parallax = Parallax
    var locationServiceId: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    private fun isLandscapeLockingDisabledDefault(): Boolean = !YoModel.isLandscapeLockingEnabled

    /**
     * Assigns every field, so a boolean or int key missing from the stored JSON resets that field
     * to its default rather than keeping the current value.
     */
    override fun doReadJson(json: JsonObject?) {
        isPanelVisible = JsonHelper.getBoolean(json, "panel", false)
        isVisibilityVisible = JsonHelper.getBoolean(json, "visibility", false)
        // The default depends on build and debug flags, and writing compares against the same
        // default, so a stored value keeps it off in debug builds.
        isNanoMonitorVisible = JsonHelper.getBoolean(json, "nanoMonitor", BuildFlags.isMonitorSupported() && DebugFlags.isDebug)
        isA = JsonHelper.getBoolean(json, "a", false)
        isB = JsonHelper.getBoolean(json, "b", false)
        isC = JsonHelper.getBoolean(json, "c", false)
        // The "on" key falls back to the debug flag, so debug builds start in debug mode unless a
        // stored false says otherwise.
        isDebugMode = JsonHelper.getBoolean(json, "on", DebugFlags.isDebug)
        isLandscapesLockingDisabled = JsonHelper.getBoolean(
            json, "isLandscapesLockingDisabled",
            isLandscapeLockingDisabledDefault()
        )
        isSplashAdsDisabled = JsonHelper.getBoolean(json, "isSplashAdsDisabled", false)
        // The key here is "yoserverName", and reading and writing use the same spelling.
        yoServerName = JsonHelper.getString(json, "yoserverName")
        mapServerName = JsonHelper.getString(json, "mapServerName")
        mapServerUrl = JsonHelper.getString(json, "mapServerUrl")
        locationServiceId = JsonHelper.getString(json, "locationServiceId")
        // A missing key gives 15 hours.
        minHoursToFillScreen = JsonHelper.getInt(json, "minHoursToFillScreen", MIN_HOURS_TO_FILL_SCREEN)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // Values equal to their defaults are left out, so a read falls back to the defaults above.
        JsonHelper.putBooleanIfChanged(parent, "panel", isPanelVisible, false)
        JsonHelper.putBooleanIfChanged(parent, "visibility", isVisibilityVisible, false)
        JsonHelper.putBooleanIfChanged(parent, "nanoMonitor", isNanoMonitorVisible, BuildFlags.isMonitorSupported() && DebugFlags.isDebug)
        JsonHelper.putBooleanIfChanged(parent, "a", isA, false)
        JsonHelper.putBooleanIfChanged(parent, "b", isB, false)
        JsonHelper.putBooleanIfChanged(parent, "c", isC, false)
        JsonHelper.putBooleanIfChanged(parent, "on", isDebugMode, DebugFlags.isDebug)
        JsonHelper.putBooleanIfChanged(
            parent, "isLandscapesLockingDisabled", isLandscapesLockingDisabled,
            false
        )
        JsonHelper.putBooleanIfChanged(parent, "isSplashAdsDisabled", isSplashAdsDisabled, false)
        // Strings and the hour count use plain put calls, with no comparison to a default.
        JsonHelper.putString(parent, "yoserverName", yoServerName)
        JsonHelper.putString(parent, "mapServerName", mapServerName)
        JsonHelper.putString(parent, "mapServerUrl", mapServerUrl)
        JsonHelper.putString(parent, "locationServiceId", locationServiceId)
        JsonHelper.putInt(parent, "minHoursToFillScreen", minHoursToFillScreen)
    }

    /**
     * Attaches the parallax node once, when this object is first used.
     */
    init {
        addChild(parallax)
    }

    /**
     * Parallax debug settings, kept in their own options node named "parallax".
     */
    object Parallax : OptionsNode("parallax") {
        var isPanelVisible: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var isEnabled: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        /**
         * quality starts at -1 and focus and speedRps start at NaN; reading falls back to the same
         * values.
         */
        var quality: Int = -1
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var focus: Float = Float.NaN
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        /**
         * Null until a radius object is read or a vector is assigned; only then does writing emit
         * "radius".
         */
        var radius: Vector2? = null
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var isRadiusLocked: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var isSpeedVisible: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var speedRps: Float = Float.NaN
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        /**
         * Each field except radius is reset from JSON with its default. radius is replaced only
         * when a "radius" object is present, so an absent one leaves the earlier vector in place.
         */
        override fun doReadJson(json: JsonObject?) {
            isPanelVisible = JsonHelper.getBoolean(json, "panel", false)
            isEnabled = JsonHelper.getBoolean(json, "enabled", false)
            quality = JsonHelper.getInt(json, "quality", -1)
            focus = JsonHelper.getFloatOr(json, "focus", Float.NaN)
            val radiusJson = JsonHelper.getObject(json, "radius")
            if (radiusJson != null) {
                radius = Vector2(JsonHelper.getFloat(radiusJson, "x"), JsonHelper.getFloat(radiusJson, "y"))
            }
            isRadiusLocked = JsonHelper.getBoolean(json, "radiusLock", false)
            isSpeedVisible = JsonHelper.getBoolean(json, "speedVisible", false)
            speedRps = JsonHelper.getFloatOr(json, "speedRps", Float.NaN)
        }

        /**
         * Writes every field unconditionally, unlike the parent node, so default values such as a
         * NaN focus are stored too; radius is the only optional entry.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBoolean(parent, "panel", isPanelVisible)
            JsonHelper.putBoolean(parent, "enabled", isEnabled)
            JsonHelper.putInt(parent, "quality", quality)
            JsonHelper.putFloat(parent, "focus", focus)
            val r = radius
            if (r != null) {
                val radiusJson = JsonHelper.createChildObject(parent, "radius")
                // Index 0 of the vector's array goes to "x" and index 1 to "y", matching the order
                // doReadJson passes them back to Vector2.
                JsonHelper.putFloat(radiusJson, "x", r.toFloatArray()[0])
                JsonHelper.putFloat(radiusJson, "y", r.toFloatArray()[1])
            }
            JsonHelper.putBoolean(parent, "radiusLock", isRadiusLocked)
            JsonHelper.putBoolean(parent, "speedVisible", isSpeedVisible)
            JsonHelper.putFloat(parent, "speedRps", speedRps)
        }
    }
}
