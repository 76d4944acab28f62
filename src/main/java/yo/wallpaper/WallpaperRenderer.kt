package yo.wallpaper

/**
 * Draws the wallpaper of [controller]; animated or still, until released.
 */
class WallpaperRenderer(private val controller: WallpaperController) {
    var isAnimated = false
        private set

    var isReleased = false
        private set

    fun setAnimated(value: Boolean) {
        isAnimated = value
    }

    fun release() {
        isReleased = true
    }
}
