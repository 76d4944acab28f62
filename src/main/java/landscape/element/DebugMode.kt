package landscape.element

import core.DebugFlags

/**
 * The app's debug mode, which shows the landscapes' debug aids.
 */
object DebugMode {
    fun setEnabled(value: Boolean) {
        DebugFlags.isDebugMode = value
    }
}
