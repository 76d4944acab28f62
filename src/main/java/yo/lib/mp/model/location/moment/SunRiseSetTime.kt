package yo.lib.mp.model.location.moment

/**
 * Local times of a day's sunrise and sunset; 0 where the sun does not rise or set that day.
 */
class SunRiseSetTime(@JvmField val sunrise: Long, @JvmField val sunset: Long) {
    val riseTime: Long get() = sunrise

    val setTime: Long get() = sunset
}
