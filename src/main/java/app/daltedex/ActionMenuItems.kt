/*
 * Builds action-mode menu items from an ActionModeState: each item takes its title from the action
 * with the same id, a tinted icon looked up by that id, and the action's visibility. Shown items
 * are pinned to the bar, while overflow items use the palette's overflow tint. enableOptionalIcons
 * makes icons show in the overflow list.
 */
package app.daltedex

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.content.ContextCompat
import app.landscape.ui.ActionModeState
import cardmenu.CardMenuHelper
import theme.Palette
import utils.DrawableUtil

object ActionMenuItems {
    fun addShownMenuItem(
        context: Context,
        menu: Menu,
        actionModeState: ActionModeState,
        itemId: Int
    ): MenuItem {
        // Every item uses group 0 and order 1, so items keep the order in which they are added.
        val menuItem = menu.add(0, itemId, 1, actionModeState.findAction(itemId).title)
        menuItem.icon = DrawableUtil.getTintedDrawable(context, CardMenuHelper.getMenuIconId(itemId), -1)
        menuItem.isVisible = actionModeState.actions.isVisible(itemId)

        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return menuItem
    }

    fun addOverflowMenuItem(
        context: Context,
        menu: Menu,
        actionModeState: ActionModeState,
        itemId: Int
    ): MenuItem {
        val menuItem = menu.add(0, itemId, 1, actionModeState.findAction(itemId).title)
        // Overflow icons get a palette tint instead of the fixed value used for bar icons, so they
        // stay legible on the overflow list's background.
        menuItem.icon = DrawableUtil.getTintedDrawable(context, CardMenuHelper.getMenuIconId(itemId), ContextCompat.getColor(context, Palette.overflowIconTint))

        menuItem.isVisible = actionModeState.actions.isVisible(itemId)
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return menuItem
    }

    fun enableOptionalIcons(menu: Menu) {
        // Only MenuBuilder exposes this switch; other Menu implementations are left unchanged, so
        // their overflow icons stay hidden.
        if (menu is MenuBuilder) menu.setOptionalIconsVisible(true)
    }
}
