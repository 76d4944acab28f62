/*
 * Shows an AndroidNativeDialog over a bare activity and taps its negative button. The list
 * records, in order, that the tertiary action ran and then that the finish callback saw the dialog
 * as postponed and not confirmed.
 */
package app.dialogs

import android.app.Activity
import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidNativeDialogTest {
    @Test
    fun laterPostponesAndTheFinishCallbackSeesIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = AndroidNativeDialog(activity)
        val results = ArrayList<String>()
        dialog.setTitle("Temperature in Status Bar")
        dialog.setButtonText("Next")
        dialog.setSecondaryAction { results.add("secondary") }
        dialog.setTertiaryAction { results.add("closed") }
        dialog.setOnFinishCallback { results.add("confirmed=${dialog.isConfirmed()}, postponed=${dialog.isPostponed()}") }
        dialog.show()

        val shown = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Next", shown.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // The negative button runs the tertiary action, not the secondary one, which never appears
        // in the results.
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idles so that callbacks posted by the click run before the list is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("closed", "confirmed=false, postponed=true"), results)
    }
}
