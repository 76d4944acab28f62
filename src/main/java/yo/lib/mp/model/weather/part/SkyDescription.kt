package yo.lib.mp.model.weather.part

import yo.lib.mp.model.yodata.YoString

/**
 * The sky in words, as the provider gives it.
 */
class SkyDescription : YoString() {
    fun setContent(p: SkyDescription) {
        setString(p)
    }
}
