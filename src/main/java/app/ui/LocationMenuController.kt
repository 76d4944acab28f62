/*
 * Shows a popup location menu with icons, listing only the entries whose ids appear in the given
 * models. Taps are sent through selectEvent as positions 0 to 3. Dismissal clears selectEvent's
 * listeners and the shown state, then fires dismissEvent, so subscribers must re-register before
 * each show.
 */
package app.ui

import android.app.Activity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import app.log.Logger
import yo.app.R
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.Signal

class LocationMenuController {
    private var popupMenu: MenuPopupHelper? = null
    private var shown: Boolean = false
    private val dismissEvent = Signal()

    @JvmField
    val selectEvent = MotionSignal<Any?>()

    /**
     * Each entry's id is both the id matched against MenuItemModel.getId and the item's position
     * in the inflated menu.
     */
    private val menuEntries: List<MenuEntry> = listOf(
        MenuEntry(0, R.drawable.ic_menu_item_first),
        MenuEntry(1, R.drawable.ic_menu_item_second),
        MenuEntry(2, R.drawable.ic_menu_item_third),
        MenuEntry(3, R.drawable.ic_menu_item_fourth)
    )

    /**
     * Maps resource ids back to positions; any other id throws.
     */
    private fun menuIdToIndex(menuId: Int): Int {
        return when (menuId) {
            R.id.menu_item_first -> 0
            R.id.menu_item_second -> 1
            R.id.menu_item_third -> 2
            R.id.menu_item_fourth -> 3
            else -> throw IllegalArgumentException("Invalid arg $menuId")
        }
    }

    private fun onMenuItemSelected(item: MenuItem): Boolean {
        val i = menuIdToIndex(item.itemId)
        selectEvent.dispatch(i)
        // Returning true marks the click as handled.
        return true
    }

    private fun onMenuDismissed() {
        Logger.log("LocationMenuController", "onDismiss")
        selectEvent.removeAll()
        shown = false
        popupMenu = null
        dismissEvent.dispatch()
    }

    /**
     * Does nothing when no popup is showing.
     */
    fun dismiss() {
        popupMenu?.dismiss()
    }

    /**
     * Only removes selection listeners; the shown state and popup reference stay as they are.
     */
    fun notifyDismissed() {
        selectEvent.removeAll()
    }

    fun getDismissEvent(): Signal = dismissEvent

    fun show(activity: Activity, anchor: View, menuViewModel: List<MenuItemModel>) {
        // A second call while a popup is open is ignored; shown and popupMenu are set and cleared
        // together.
        if (popupMenu != null) return
        check(!shown) { "Already shown" }
        val helper = PopupMenu(activity, anchor)
        helper.inflate(R.menu.location_menu)
        val menu = helper.menu
        for (entry in menuEntries) {
            val model = menuViewModel.firstOrNull { it.getId() == entry.getMenuItemId() }
            val menuItem = menu.getItem(entry.getMenuItemId())
            // Entries without a matching model are hidden. For example, models with ids 0 and 2
            // leave only the first and third items visible.
            menuItem.isVisible = model != null
            if (model != null) {
                menuItem.title = model.getTitle()
                menuItem.icon = ContextCompat.getDrawable(activity, entry.getIconResId())
            }
        }

        // With no models nothing is shown, and the controller stays in its not-shown state.
        if (menuViewModel.isEmpty()) return

        helper.setOnMenuItemClickListener(::onMenuItemSelected)

        val popup = MenuPopupHelper(
            activity,
            helper.menu as MenuBuilder,
            anchor)
        popup.setForceShowIcon(true)
        popup.setOnDismissListener(::onMenuDismissed)
        popup.show()
        popupMenu = popup
        shown = true
    }

    private class MenuEntry(private val menuItemId: Int, private val iconResId: Int) {
        fun getIconResId() = iconResId

        fun getMenuItemId() = menuItemId
    }
}
