package yo.wallpaper

import config.ConfigSource

/**
 * The live wallpaper's model: what moves its landscape.
 */
class WallpaperModel {
    val configSource = ConfigSource()
}
