package wallpaper

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The background location guide (the wallpaper's and widgets' current location on Android 10+)
 * sends the user to the app's settings page to allow location all the time.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundLocationGuideTest {
    @Test
    fun itsSettingsOpenTheAppsPageWhereLocationAllTheTimeCanBeAllowed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val guide = BackgroundLocationGuide(activity, 2)
        guide.setText("YoWindow Wallpaper is not able to display your current location.")
        guide.show()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.action)
        // The system offers "Allow all the time" only to an app that declares the permission.
        val declared = activity.packageManager.getPackageInfo(checkNotNull(page.data).schemeSpecificPart, PackageManager.GET_PERMISSIONS).requestedPermissions
        assertTrue(Manifest.permission.ACCESS_BACKGROUND_LOCATION in checkNotNull(declared))
    }
}
