package app.settings

import androidx.lifecycle.ViewModel
import app.preference.PreferenceGroup2
import app.preference.PreferenceNode
import yo.lib.mp.model.YoModel

/**
 * The model of a settings screen: its title and the tree of items that the screen's fragment binds
 * to its preferences. It lives as long as the screen.
 */
abstract class SettingsScreen : ViewModel() {
    abstract val title: String

    val items = ArrayList<PreferenceNode>()

    protected abstract fun buildItems()

    protected abstract fun onDispose()

    fun addItem(item: PreferenceNode) {
        items.add(item)
    }

    /**
     * The item of that id, also among the items of a group; null when there is none.
     */
    fun findItem(id: String): PreferenceNode? {
        for (item in items) {
            if (item.id == id) return item
            if (item is PreferenceGroup2) item.items.firstOrNull { it.id == id }?.let { return it }
        }
        return null
    }

    fun clear() {
        items.clear()
    }

    fun start() {
        buildItems()
    }

    /**
     * Lets every item bring itself up to date.
     */
    fun refresh() {
        for (item in items) {
            item.run()
            if (item is PreferenceGroup2) item.items.forEach { it.run() }
        }
    }

    /**
     * Saves what the user changed.
     */
    fun pause() {
        YoModel.options.apply()
    }

    override fun onCleared() {
        onDispose()
    }
}
