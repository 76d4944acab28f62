package ui

import android.graphics.drawable.Drawable

/**
 * One row of a menu dialog; [emoji] is shown before the title.
 */
class MenuItemData(val id: String, val icon: Drawable?, val title: String) {
    var emoji: String? = null
}
