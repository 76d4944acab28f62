package settings

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.options.OptionsNode

/**
 * The app's own options that the wallpaper follows: whether the landscape animates.
 */
object AppSettings : OptionsNode("app") {
    @JvmField
    val animationOption = WallpaperSettings.Switch("animation")

    init {
        addChild(animationOption)
    }

    override fun doReadJson(json: JsonObject?) {
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
    }
}
