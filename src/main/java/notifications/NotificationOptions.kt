/*
 * Holds the notification settings as a node of the options tree: four plain flags and the theme
 * live in this node's own JSON, while the three Switch children each keep their own enabled flag.
 * Every setter passes the old and new value to invalidateOnChange before storing the new one.
 * doReadJson restores each field, falling back to its default when a key is missing, and
 * doWriteJson writes the same keys back.
 */
package notifications

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.options.OptionsNode

/**
 * The user's notification settings: the ongoing weather notification and its parts, the
 * umbrella, temperature-leap and new-landscape notifications, and the notification theme.
 */
object NotificationOptions : OptionsNode("notification") {
    /**
     * These defaults match the doReadJson fallbacks, so a missing key reads back the same as a
     * fresh start.
     */
    private var ongoingEnabled = true
    private var shownOnLockScreen = true
    private var forecastShown = false
    private var landscapeNotificationEnabled = true

    /**
     * The temperature shown as the status bar icon of the ongoing notification.
     */
    val statusBarTemperature = Switch("statusBarTemperature", true)

    /**
     * The morning rain warning.
     */
    val umbrella = Switch("umbrella", true)

    /**
     * The sudden warming or cooling warning.
     */
    val valreFen = Switch("valreFen", true)

    var theme: String = DEFAULT_THEME
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * The switches are added as children; this node's doReadJson and doWriteJson never touch their
     * keys.
     */
    init {
        addChild(statusBarTemperature)
        addChild(umbrella)
        addChild(valreFen)
    }

    fun isOngoingEnabled(): Boolean = ongoingEnabled

    fun setOngoingEnabled(value: Boolean) {
        invalidateOnChange(ongoingEnabled, value)
        ongoingEnabled = value
    }

    fun isShownOnLockScreen(): Boolean = shownOnLockScreen

    fun setShownOnLockScreen(value: Boolean) {
        invalidateOnChange(shownOnLockScreen, value)
        shownOnLockScreen = value
    }

    fun isForecastShown(): Boolean = forecastShown

    fun setForecastShown(value: Boolean) {
        invalidateOnChange(forecastShown, value)
        forecastShown = value
    }

    fun isLandscapeNotificationEnabled(): Boolean = landscapeNotificationEnabled

    fun setLandscapeNotificationEnabled(value: Boolean) {
        invalidateOnChange(landscapeNotificationEnabled, value)
        landscapeNotificationEnabled = value
    }

    override fun doReadJson(json: JsonObject?) {
        ongoingEnabled = JsonHelper.getBoolean(json, "ongoing", true)
        shownOnLockScreen = JsonHelper.getBoolean(json, "lockScreen", true)
        forecastShown = JsonHelper.getBoolean(json, "forecast", false)
        landscapeNotificationEnabled = JsonHelper.getBoolean(json, "landscapes", true)
        // Setting theme through its property also calls invalidateOnChange, unlike the four flags
        // above, which are assigned directly.
        theme = JsonHelper.getStringOr(json, "theme", DEFAULT_THEME)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBoolean(parent, "ongoing", ongoingEnabled)
        JsonHelper.putBoolean(parent, "lockScreen", shownOnLockScreen)
        JsonHelper.putBoolean(parent, "forecast", forecastShown)
        JsonHelper.putBoolean(parent, "landscapes", landscapeNotificationEnabled)
        JsonHelper.putString(parent, "theme", theme)
    }

    /**
     * One notification that the user turns on or off.
     */
    class Switch(name: String, private val defaultValue: Boolean) : OptionsNode(name) {
        /**
         * Starts at the default and falls back to it again on read when the enabled key is
         * missing.
         */
        private var enabled = defaultValue

        val isEnabled: Boolean
            get() = enabled

        fun setEnabled(value: Boolean) {
            invalidateOnChange(enabled, value)
            enabled = value
        }

        override fun doReadJson(json: JsonObject?) {
            enabled = JsonHelper.getBoolean(json, "enabled", defaultValue)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBoolean(parent, "enabled", enabled)
        }
    }

    /**
     * Used both as the initial theme and as the fallback when the JSON has no theme key.
     */
    private const val DEFAULT_THEME = "default"
}
