package app.main

import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import share.ShareIntents
import yo.app.R

/**
 * The weather intent of widgets and notifications resolves to the manifest's main activity and
 * carries the location.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityIntentsTest {
    @Test
    fun weatherIntentOpensMainActivity() {
        val context = RuntimeEnvironment.getApplication()
        val intent = MainActivityIntents.createWeatherIntent(context, "gn:2643743", null, null)
        val info = checkNotNull(context.packageManager.resolveActivity(intent, 0))
        assertEquals("yo.activity.MainActivity", info.activityInfo.name)
        assertEquals("gn:2643743", intent.getStringExtra("locationId"))
    }

    @Test
    fun theLaunchersEntryShowsTheAppsIcon() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val info = checkNotNull(context.packageManager.resolveActivity(launcher, 0))
        // the icon the app's own dialogs show as its icon (MainPromoController.showLinkDialog)
        assertEquals(R.mipmap.ic_launcher, info.activityInfo.iconResource)
    }

    @Test
    fun aLandscapeFileOpenedFromAnotherAppOpensMainActivity() {
        val context = RuntimeEnvironment.getApplication()
        // a landscape file as the app sends it, opened by the app it was sent to
        val sent = ShareIntents.toIntent(Uri.parse("content://yo.app.fileprovider/cache/Garden.yla"))
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(sent.getParcelableExtra(Intent.EXTRA_STREAM), sent.type)
        val info = checkNotNull(context.packageManager.resolveActivity(view, 0))
        assertEquals("yo.activity.MainActivity", info.activityInfo.name)
    }
}
