/*
 * Builds an alert with a single OK button that does nothing more than close it. The real work is
 * in the dismiss listener.
 */
package dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import i18n.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * The one-time alert of the unlimited version when the free version is still installed.
 */
object DialogFactory {
    fun create(activity: Activity): AlertDialog {
        return AlertDialog.Builder(activity)
            .setMessage(Localizer.get("YoWindow Free is still installed. You can uninstall it, YoWindow Unlimited has all it has."))
            .setPositiveButton(Localizer.get("OK"), null)
            .setOnDismissListener {
                GeneralOptions.toShowUnlimitedVsFreeAlert = false
                // Saves the changed options so the cleared flag is stored.
                YoModel.options.apply()
            }
            .create()
    }
}
