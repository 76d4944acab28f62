/*
 * Base dialog fragment that builds the subclass's dialog only when a HostActivity host reports
 * async access ready. With no activity it counts as not ready, and other activity types count as
 * ready. When not ready, the default DialogFragment dialog is returned and onStart dismisses it,
 * so createDialog is never called.
 */
package app.host

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.log.Logger

abstract class BaseDialogFragment : DialogFragment() {
    private val tag = javaClass.simpleName

    private fun isReady(): Boolean {
        val activity = activity ?: return false
        if (activity is HostActivity) return activity.isAsyncAccessReady
        return true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ready = isReady()
        Logger.log(tag, "onCreateDialog: ready=" + ready)
        if (!ready) {
            return super.onCreateDialog(savedInstanceState)
        }
        return createDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        if (!isReady()) {
            dismiss()
        }
    }

    protected abstract fun createDialog(savedInstanceState: Bundle?): Dialog
}
