package settings

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.options.OptionsNode

/**
 * The live wallpaper's options: animations, parallax, dark glass and status bar background,
 * centring, fixed position, full screen, the weather shown and the sound volume.
 */
object WallpaperSettings : OptionsNode("wallpaper") {
    private var animationsEnabled = true
    private var darkGlass = false
    private var darkStatusBarBackground = false
    private var centered = false
    private var fixPosition = false

    @JvmField
    val parallax = Switch("parallax")

    @JvmField
    val fullScreen = Switch("fullScreen")

    @JvmField
    val weather = Weather

    @JvmField
    val sound = Sound

    init {
        addChild(parallax)
        addChild(fullScreen)
        addChild(weather)
        addChild(sound)
    }

    fun isAnimationsEnabled() = animationsEnabled

    fun setAnimationsEnabled(value: Boolean) {
        invalidateOnChange(animationsEnabled, value)
        animationsEnabled = value
    }

    fun isDarkGlass() = darkGlass

    fun setDarkGlass(value: Boolean) {
        invalidateOnChange(darkGlass, value)
        darkGlass = value
    }

    fun isDarkStatusBarBackground() = darkStatusBarBackground

    fun setDarkStatusBarBackground(value: Boolean) {
        invalidateOnChange(darkStatusBarBackground, value)
        darkStatusBarBackground = value
    }

    fun isCentered() = centered

    fun setCentered(value: Boolean) {
        invalidateOnChange(centered, value)
        centered = value
    }

    fun isFixPosition() = fixPosition

    fun setFixPosition(value: Boolean) {
        invalidateOnChange(fixPosition, value)
        fixPosition = value
    }

    override fun doReadJson(json: JsonObject?) {
        animationsEnabled = JsonHelper.getBoolean(json, "animationsEnabled", true)
        darkGlass = JsonHelper.getBoolean(json, "darkGlass", false)
        darkStatusBarBackground = JsonHelper.getBoolean(json, "darkStatusBarBackground", false)
        centered = JsonHelper.getBoolean(json, "centered", false)
        fixPosition = JsonHelper.getBoolean(json, "fixPosition", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBoolean(parent, "animationsEnabled", animationsEnabled)
        JsonHelper.putBoolean(parent, "darkGlass", darkGlass)
        JsonHelper.putBoolean(parent, "darkStatusBarBackground", darkStatusBarBackground)
        JsonHelper.putBoolean(parent, "centered", centered)
        JsonHelper.putBoolean(parent, "fixPosition", fixPosition)
    }

    /**
     * A feature of the wallpaper that is on unless turned off.
     */
    class Switch(name: String) : OptionsNode(name) {
        var isEnabled = true
            private set

        fun setEnabled(value: Boolean) {
            invalidateOnChange(isEnabled, value)
            isEnabled = value
        }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonHelper.getBoolean(json, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBoolean(parent, "enabled", isEnabled)
        }
    }

    object Weather : OptionsNode("weather") {
        var isVisible = true
            private set

        fun setVisible(value: Boolean) {
            invalidateOnChange(isVisible, value)
            isVisible = value
        }

        override fun doReadJson(json: JsonObject?) {
            isVisible = JsonHelper.getBoolean(json, "visible", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBoolean(parent, "visible", isVisible)
        }
    }

    /**
     * The wallpaper's sound volume, 0 to 1.
     */
    object Sound : OptionsNode("sound") {
        private var volume = 0.5f

        fun getVolume() = volume

        fun setVolume(value: Float) {
            invalidateOnChange(volume, value)
            volume = value
        }

        override fun doReadJson(json: JsonObject?) {
            volume = JsonHelper.getFloatOr(json, "volume", 0.5f)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putFloat(parent, "volume", volume)
        }
    }
}
