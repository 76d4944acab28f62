package yo.lib.mp.model.ui

import yo.app.R

/**
 * The app's drawable resources by name; the menu's icon names stand for their `ic_` drawables.
 */
object AndroidImages {
    val map: Map<String, Int> by lazy {
        R.drawable::class.java.fields.associate { it.name to it.getInt(null) } + mapOf(
            "settings" to R.drawable.ic_settings_white_24px,
            "cloud_queue_grey" to R.drawable.ic_cloud_queue_grey_24dp,
            "landscape" to R.drawable.ic_landscape,
            "radar_grey" to R.drawable.ic_radar_grey,
            "map_grey" to R.drawable.ic_map_grey,
            "share" to R.drawable.ic_share,
            "wallpaper" to R.drawable.ic_wallpaper,
            "heart" to R.drawable.ic_favorite,
            "chat" to R.drawable.ic_chat,
            "send" to R.drawable.ic_send,
            "ambulance" to R.drawable.ic_ambulance,
            "yowindow_circle" to R.drawable.ic_yowindow_circle_icon,
            "yowindow_square" to R.drawable.ic_yowindow_square,
        )
    }

    /**
     * The drawable named [name]; 0 when the app has none.
     */
    fun get(name: String): Int = map[name] ?: 0
}
