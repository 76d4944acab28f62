/*
 * Opens London through a weather intent and waits until the landscape host shows an info whose id
 * starts with http and whose manifest type is "picture". It then shares it and picks "Landscape
 * file" in the dialog. The started intent carries the send intent in EXTRA_INTENT. The test
 * unwraps it, checks that its text holds a landscape.yla link, and asks the package manager which
 * activities would accept it.
 */
package app.main

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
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
 * Share > Landscape file of a landscape from the landscape server: its link goes to the apps that
 * take text. A class of its own: it leaves London selected.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class LandscapeFileShareTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aServerLandscapesFileLinkIsOfferedToAppsThatTakeText() {
        val main = MainScreenRun()
        try {
            // A test activity is registered with a filter for ACTION_SEND and text/plain that
            // includes the DEFAULT category. queryIntentActivities with MATCH_DEFAULT_ONLY returns
            // only activities whose filter has that category.
            val messages = ComponentName("org.example.messages", "org.example.messages.SendActivity")
            shadowOf(main.activity.packageManager).addActivityIfNotPresent(messages)
            shadowOf(main.activity.packageManager).addIntentFilterForActivity(messages, IntentFilter(Intent.ACTION_SEND, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
            // London shows a landscape from the landscape server
            main.controller.newIntent(MainActivityIntents.createWeatherIntent(main.activity, "gn:2643743", null, null))
            // runCatching turns a landscape or info that is not ready yet into false, so the wait
            // keeps polling instead of failing.
            MainScreenRun.idleUntil { runCatching { main.fragment.win.glView.landscapeHost.landscape.requiredInfo.let { it.id!!.startsWith("http") && it.manifest.type == "picture" } }.getOrDefault(false) }
            main.fragment.share()
            val dialog = checkNotNull(ShadowAlertDialog.getLatestAlertDialog())
            // The item is found by its label, so the order of the share choices does not matter.
            shadowOf(dialog).clickOnItem(shadowOf(dialog).items.map { it.toString() }.indexOf("Landscape file"))
            val send = checkNotNull(main.nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT))
            assertTrue(checkNotNull(send.getStringExtra(Intent.EXTRA_TEXT)).contains("/landscape.yla"))
            val offered = main.activity.packageManager.queryIntentActivities(send, PackageManager.MATCH_DEFAULT_ONLY).map { it.activityInfo.name }
            // The offered list is the failure message, so a miss shows which activities were
            // matched.
            assertTrue(offered.toString(), offered.contains(messages.className))
        } finally {
            main.finish()
        }
    }
}
