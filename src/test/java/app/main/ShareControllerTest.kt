/*
 * Opens the share menu from the main fragment and drives its alert dialogs through Robolectric's
 * shadows. The first test follows "Screenshot" to the chooser, which wraps an ACTION_SEND with
 * text and a stream, then returns RESULT_OK to the activity. The second test cancels the wait
 * dialog that "Screenshot" brings up and checks that share opens its menu again.
 */
package app.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule

/**
 * Share on the main screen: the chosen screenshot goes to the system's chooser with the forecast
 * and the app's link, and the main screen takes the chooser's return.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class ShareControllerTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theScreenshotGoesToTheChooserWithTheForecastAndTheLink() {
        val main = MainScreenRun()
        try {
            main.fragment.share()
            val dialog = checkNotNull(ShadowAlertDialog.getLatestAlertDialog())
            val items = shadowOf(dialog).items.map { it.toString() }
            // The items are picked by label through indexOf below, so their order matters only to
            // this assert.
            assertEquals(listOf("Square", "Screenshot"), items)
            shadowOf(dialog).clickOnItem(items.indexOf("Screenshot"))
            val chooser = main.nextStarted()
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = checkNotNull(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))
            assertEquals(Intent.ACTION_SEND, send.action)
            val text = checkNotNull(send.getStringExtra(Intent.EXTRA_TEXT))
            val title = main.fragment.win.sceneModel.location.requireInfo().formatTitle()
            // The text is passed as the failure message; it must begin with the location's
            // formatted title.
            assertTrue(text, text.startsWith(title))
            assertTrue(text, text.contains("Download YoWindow Weather https://"))
            assertNotNull(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            // receiveResult hands the chooser's result back to the main activity.
            shadowOf(main.activity).receiveResult(chooser, Activity.RESULT_OK, null)
            // nativeWindowCounter is 0 once the chooser's return has been taken.
            assertEquals(0, main.fragment.hostController.nativeWindowCounter)
        } finally {
            main.finish()
        }
    }

    @Test
    fun shareWorksAgainAfterTheUserCancelsItsWait() {
        val main = MainScreenRun()
        try {
            main.fragment.share()
            val menu = checkNotNull(ShadowAlertDialog.getLatestAlertDialog())
            shadowOf(menu).clickOnItem(shadowOf(menu).items.map { it.toString() }.indexOf("Screenshot"))
            val wait = checkNotNull(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals("Please wait...", shadowOf(wait).message)
            // cancel, as opposed to dismiss, runs the dialog's cancel listener, as a user's back
            // press would.
            wait.cancel()
            // Idling lets anything posted by the cancel run before share is called again.
            shadowOf(Looper.getMainLooper()).idle()
            main.fragment.share()
            val again = checkNotNull(ShadowAlertDialog.getLatestAlertDialog())
            // The same two items show that the cancelled wait left share ready for a new start.
            assertEquals(listOf("Square", "Screenshot"), shadowOf(again).items.map { it.toString() })
        } finally {
            main.finish()
        }
    }
}
