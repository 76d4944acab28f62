/*
 * Mirrors an ActionModeState onto the activity's support action mode. record stores the state and
 * starts, refreshes or finishes the bar. The callback rebuilds the menu from the stored state each
 * time the bar is prepared, and passes clicks and closing on to the listener.
 */
package actionmode

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import app.landscape.ui.ActionModeState

/**
 * Shows a selection state as the activity's action mode bar, one menu item per action.
 */
class ActionModeStatUiController(private val activity: AppCompatActivity) {
    private var listener: ActionModeListener? = null
    private var actionMode: ActionMode? = null
    private var state = ActionModeState(false)

    private val callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.clear()
            // Each item's id is its index in the actions list, and onActionItemClicked hands that
            // id to onPageChanged; the third action, for example, has id 2.
            state.actions.actions.forEachIndexed { i, action ->
                menu.add(0, i, i, action.title).setEnabled(action.isEnabled).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            listener?.onPageChanged(item.itemId)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // This is cleared before the listener runs, so a later record starts a new bar instead
            // of invalidating the finished one.
            actionMode = null
            listener?.onPause()
        }
    }

    fun setListener(listener: ActionModeListener) {
        this.listener = listener
    }

    fun record(state: ActionModeState) {
        this.state = state
        if (!state.isStarted) {
            actionMode?.finish()
            return
        }
        val mode = actionMode
        if (mode == null) {
            actionMode = activity.startSupportActionMode(callback)
        } else {
            mode.invalidate()
        }
    }

    fun pause() {
        actionMode?.finish()
    }
}
