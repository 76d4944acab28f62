/*
 * Makes a menu show icons on its overflow items; menus that are not MenuBuilder instances stay
 * unchanged.
 */
package uiutil

import android.annotation.SuppressLint
import android.view.Menu
import androidx.appcompat.view.menu.MenuBuilder

object MenuUtil {
    /**
     * Overflow items show their icons too.
     */
    @SuppressLint("RestrictedApi")
    fun prepareMenu(menu: Menu) {
        if (menu is MenuBuilder) menu.setOptionalIconsVisible(true)
    }
}
