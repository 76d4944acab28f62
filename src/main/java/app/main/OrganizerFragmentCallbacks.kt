/*
 * Holds a MainFragment and offers visibility, resize, show and hide hooks whose bodies are empty.
 */
package app.main

class OrganizerFragmentCallbacks(private val fragment: MainFragment) {
    fun onVisibilityChanged(isVisible: Boolean) {
    }

    fun onResize(columnCount: Int, width: Int) {
    }

    fun onShow() {
    }

    fun onHide() {
    }

}
