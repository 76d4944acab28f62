package yo.lib.mp.model.ui

import yo.app.R

/**
 * The app's drawable resources by name.
 */
object AndroidImages {
    val map: Map<String, Int> by lazy {
        R.drawable::class.java.fields.associate { it.name to it.getInt(null) }
    }

    /**
     * The drawable named [name]; 0 when the app has none.
     */
    fun get(name: String): Int = map[name] ?: 0
}
