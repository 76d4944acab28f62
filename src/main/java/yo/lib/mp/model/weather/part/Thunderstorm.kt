package yo.lib.mp.model.weather.part

import yo.lib.mp.model.yodata.YoString

/**
 * Thunderstorm probability as the server words it ("no", "possible", "yes").
 */
class Thunderstorm : YoString() {
    fun setContent(p: Thunderstorm) {
        setString(p)
    }

    val have: Boolean get() = value != null && value != "no"
}
