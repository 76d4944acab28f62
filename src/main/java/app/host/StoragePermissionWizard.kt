/*
 * Guides the user through granting storage access for landscapes. start finishes with OK at once
 * when landscape storage is already initialized (except on developer builds); otherwise it shows a
 * dialog whose text depends on the PermissionMode. Next launches the platform storage-access
 * intent through ActivityResultController; a successful result with a data URI initializes
 * landscape storage and dispatches OK on resultEvent, and any other result shows the dialog again.
 * Cancelling the dialog dispatches CANCELLED. The host fragment is held weakly, so once it is gone
 * no dialog is shown and no intent starts.
 */
package app.host

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import app.image.Check
import core.DebugFlags
import core.Log
import i18n.Localizer
import java.lang.ref.WeakReference
import yo.app.R
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import startup.AppInit
import platform.PlatformSettings
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

class StoragePermissionWizard(host: Fragment, private val resultController: ActivityResultController) {
    /**
     * Carries OK or CANCELLED to whoever started the wizard.
     */
    val resultEvent = MotionSignal<Result>()
    /**
     * Becomes false when access is granted or already present. In migration mode it follows the
     * "Remind Me Later" check box, which starts checked.
     */
    var showAgain = true
        private set
    private lateinit var mode: PermissionMode
    private lateinit var dialog: AlertDialog
    private val hostRef = WeakReference<Fragment?>(host)

    private val resultListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            val result = e as ActivityResultController.ActivityResult
            if (result.succeeded) {
                val resultData = result.data
                val data = resultData?.data
                if (data != null) {
                    // The URI is stored in its string form.
                    YoStorage.landscapeStorage.initializeWithUri(data.toString())
                    showAgain = false
                    finish(r = Result.OK)
                } else {
                    showDialog()
                }
            } else {
                showDialog()
            }
        }
    }

    /**
     * Every mode ends with the same "grant at the next step" sentence, and migration also warns
     * that the user's landscapes could be lost. Sentences are joined with single spaces.
     */
    private fun buildMessage(mode: PermissionMode) = StringBuilder().apply {
        when (mode) {
            PermissionMode.RESTORATION -> {
                append(Localizer.translate("YoWindow needs an access to the Storage to restore the landscapes."))
                append(" ")
                append(Localizer.translate("Please grant a permission to access the Storage at the next step."))
            }

            PermissionMode.SAVE_LANDSCAPE -> {
                append(Localizer.translate("YoWindow needs an access to the Storage to save the landscape."))
                append(" ")
                append(Localizer.translate("Please grant a permission to access the Storage at the next step."))
            }

            PermissionMode.MIGRATION -> {
                append(Localizer.translate("The landscapes, that you have made, could be lost."))
                append(" ")
                append(Localizer.translate("YoWindow needs an access to the Storage to preserve the landscapes."))
                append(" ")
                append(Localizer.translate("Please grant a permission to access the Storage at the next step."))
            }
        }
    }

    private fun finish(r: Result) {
        Log.log("StoragePermissionWizard", "finish: showAgain=" + this.showAgain + ", result=" + r)
        this.resultEvent.dispatch(r)
    }

    /**
     * Returns without launching anything when the host fragment is no longer reachable.
     */
    private fun requestStorageAccess() {
        this.resultController.resultEvent.add(this.resultListener)
        val intent = PlatformSettings.createStorageAccessIntent()
        val fragment = this.hostRef.get() ?: return
        this.resultController.startFromFragment(fragment, intent)
    }

    private fun showDialog() {
        val s = "Storage"
        val title = Localizer.translate(s)
        val fragment = this.hostRef.get()
        val activity = fragment?.getActivity()
        // Asserts the activity exists, and still returns quietly when it does not.
        Check.assertNotNull(activity, "Activity null")
        if (activity == null) return
        val messageBuilder = buildMessage(this.mode)
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(messageBuilder)
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_storage)
        val limitationView = View.inflate(activity, R.layout.dialog_checkbox, null as ViewGroup?)
        builder.setView(limitationView)
        val checkBox = limitationView.findViewById<CheckBox>(R.id.checkbox)
        // The box is visible only in migration mode, but it is set up whenever showAgain is true.
        checkBox.setVisibility(if (this.mode == PermissionMode.MIGRATION) View.VISIBLE else View.GONE)
        // Once showAgain is false, the box keeps its default text and unchecked state, and has no
        // listener.
        if (this.showAgain) {
            checkBox.setChecked(true)
            checkBox.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                this@StoragePermissionWizard.showAgain = checkBox.isChecked()
            })
            val doNotShowAgainText = Localizer.translate("Remind Me Later")
            checkBox.setText(doNotShowAgainText)
        }
        builder.setCancelable(true)
        builder.setPositiveButton(Localizer.translate("Next"), DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> this@StoragePermissionWizard.requestStorageAccess() })
        // Back or an outside touch cancels the dialog, and that cancel goes through cancel().
        builder.setOnCancelListener(DialogInterface.OnCancelListener { dialog: DialogInterface? -> this@StoragePermissionWizard.cancel() })
        this.dialog = builder.create()
        this.dialog.show()
    }

    fun cancel() {
        Log.log("StoragePermissionWizard", "cancel")
        // The listener is detached first, so cancelling the dialog here does not call cancel again
        // and dispatch CANCELLED twice. This needs a dialog to have been shown.
        this.dialog.setOnCancelListener(null)
        this.dialog.cancel()
        this.finish(r = Result.CANCELLED)
    }

    fun start(mode: PermissionMode) {
        AppInit.check()
        this.mode = mode
        Log.log("StoragePermissionWizard", "start: mode=" + mode)
        val landscapeStorage = YoStorage.landscapeStorage
        // On developer builds the dialog is shown even when storage is already initialized.
        if (!DebugFlags.isDeveloperBuild && landscapeStorage.isInitialized) {
            Log.log("StoragePermissionWizard", "start: permissions already available")
            this.showAgain = false
            this.finish(r = Result.OK)
            return
        }
        this.showDialog()
    }

    /**
     * Codes: OK is 1, CANCELLED is 2.
     */
    enum class Result(val code: Int) {
        OK(1),
        CANCELLED(2);
    }
}
