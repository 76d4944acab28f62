package popup

import android.widget.PopupWindow

/**
 * Gives a popup its shadow depth.
 */
object PopupElevation {
    fun setElevation(popup: PopupWindow, elevation: Float) {
        popup.elevation = elevation
    }
}
