package yo.lib.mp.model.weather.part

import yo.lib.mp.model.yodata.YoString

/**
 * Whether there is a thunderstorm, as the server words it ("yes" or "no").
 */
class Thunderstorm : YoString() {
    fun setContent(p: Thunderstorm) {
        setString(p)
    }

    fun have(): Boolean = value == "yes"

    fun setHave(value: Boolean) {
        this.value = if (value) "yes" else "no"
    }
}
