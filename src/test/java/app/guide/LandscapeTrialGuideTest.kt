package app.guide

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.activity.PurchaseActivity
import app.main.MainFragment
import app.host3.Host
import app.storage.Landscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.Es3Gles
import yo.activity.MainActivity
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.host.ui.landscape.card.CalreNoActivity
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.options.GeneralOptions
import java.time.Duration

/**
 * An unpaid user's premium landscape on the main screen: its first trial is offered on the first
 * open, each day it opens takes a day, and when the trial is over the dialog offers the video,
 * which the ad network has no fill for; the guide then gives the short trial the first commit's
 * rule gives for an unwatched video.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class LandscapeTrialGuideTest {
    @get:Rule
    val local = LocalServerRule()

    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun idle(ms: Long) {
        for (i in 0 until ms / 100) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().also {
        for (i in 0 until 600) {
            if (it.get().findViewById<View>(R.id.wait_screen)?.isShown == false) break
            idle(100)
        }
        idle(3000)
    }

    private fun shownMessage(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * The showcase's premium landscape [short] as the home's landscape of a returning unpaid user.
     */
    private fun premiumHome(short: String): LandscapeInfo {
        val deadline = System.currentTimeMillis() + 20_000
        while (!Host.isLoadFinished && System.currentTimeMillis() < deadline) {
            looper.idle()
            Thread.sleep(5)
        }
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("yo.app.com.squareup.picasso")
        local.run(LoadShowcaseTask(YoModel.showcaseRepo))
        val id = LandscapeServer.resolvePhotoLandscapeId(short)
        val info = LandscapeInfoCollection.get(id)
        assertTrue(YoModel.licenseManager.isFree() && info.isPremium)
        val locationManager = YoModel.locationManager
        locationManager.setFixedHomeId(locationManager.resolveHomeId())
        locationManager.apply()
        val home = checkNotNull(LocationInfoCache.getOrNull(locationManager.resolveCityId(locationManager.resolveHomeId())))
        home.landscapeId = id
        home.apply()
        GeneralOptions.tutorialComplete = true
        GeneralOptions.setTutorialInspectorComplete(true)
        GeneralOptions.screenSwipeLastUseTimestamp = System.currentTimeMillis()
        GeneralOptions.setWasAnyLandscapeSelected(true)
        return info
    }

    @Test
    fun theTrialIsOfferedAndItsEndOffersTheVideo() {
        val info = premiumHome("302")
        val id = info.id

        // Opened for the first time: the first trial's 3 days are offered.
        val first = launch()
        assertTrue(shownMessage()!!.contains("However, you can try it now."))
        assertTrue(shownMessage()!!.endsWith("3 days"))
        first.pause().stop().destroy()
        idle(300)

        // Each next day the app opens takes a day; the day after the last one, the trial is over.
        for (daysLeft in listOf("2 days", "1 day")) {
            info.trialTimestamp = System.currentTimeMillis() - 25 * 3600_000L
            val next = launch()
            assertTrue(shownMessage()!!.endsWith(daysLeft))
            next.pause().stop().destroy()
            idle(300)
        }
        info.trialTimestamp = System.currentTimeMillis() - 25 * 3600_000L
        val second = launch()
        val trialOver = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(trialOver.isShowing)
        assertEquals("Landscape trial period is over", shadowOf(trialOver).title.toString())
        // The trial's end is stored, so a restart reads it back instead of a new 3-day trial.
        assertEquals(info.trialTimestamp, storedRow(id) { it.trial_days_counter == 0L }?.trial_timestamp)
        trialOver.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The ad network is waited for 10 s; with no video the first commit's rule gives a day.
        idle(12_000)
        assertTrue(info.isRewardedTrial)
        assertEquals(1, info.trialDaysCounter)
        assertEquals(1L, storedRow(id) { it.is_rewarded_trial == 1L }?.trial_days_counter)
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.contains("unlocked") })
        second.pause().stop().destroy()
    }

    @Test
    fun aTrialOverDialogCancelledIsOfferedAgainAfterARestart() {
        val info = premiumHome("303")
        // The trial's last day is over.
        info.trialDaysCounter = 1
        info.trialTimestamp = System.currentTimeMillis() - 25 * 3600_000L
        info.apply()
        val main = launch()
        val trialOver = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Landscape trial period is over", shadowOf(trialOver).title.toString())
        trialOver.cancel()
        idle(300)
        // The cancel clears the trial's end, so the landscape's next open tells it again; the
        // restarted app reads the stored row.
        assertEquals(0L, storedRow(info.id) { it.trial_timestamp == 0L }?.trial_timestamp)
        main.pause().stop().destroy()
    }

    @Test
    fun theTrialOverDialogsUnlockOpensThePurchase() {
        val info = premiumHome("303")
        info.trialDaysCounter = 1
        info.trialTimestamp = System.currentTimeMillis() - 25 * 3600_000L
        info.apply()
        val main = launch()
        val trialOver = ShadowDialog.getLatestDialog() as AlertDialog
        trialOver.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(300)
        assertEquals(PurchaseActivity::class.java.name, shadowOf(main.get()).nextStartedActivity?.component?.className)
        // Back from the purchase unpaid, the user still chooses; cancelling puts the village back.
        assertTrue(trialOver.isShowing)
        trialOver.cancel()
        idle(300)
        val locationManager = YoModel.locationManager
        assertEquals("com.yowindow.village", LocationInfoCache.getOrNull(locationManager.resolveCityId(locationManager.resolveHomeId()))?.landscapeId)
        main.pause().stop().destroy()
    }

    @Test
    fun aTrialOverInTheSessionLocksTheLandscapeInTheOrganizerOpenedAgain() {
        val info = premiumHome("302")
        // The trial's last day.
        info.trialDaysCounter = 1
        info.trialTimestamp = System.currentTimeMillis() - 3600_000L
        info.apply()
        val main = launch()
        val fragment = main.get().supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
        assertTrue(cardInOrganizer(fragment, 1, false).findViewById<View>(R.id.action_button).isShown)
        main.get().onBackPressed()
        idle(300)
        // The next day another landscape and then this one are opened from their cards: the trial
        // is over, and cancelling its dialog replaces the landscape.
        info.trialTimestamp -= 25 * 3600_000L
        cardInOrganizer(fragment, 0, true)
        cardInOrganizer(fragment, 1, true)
        (ShadowDialog.getLatestDialog() as AlertDialog).cancel()
        idle(300)
        assertTrue(cardInOrganizer(fragment, 1, false).findViewById<View>(R.id.yes_button).isShown)
        main.pause().stop().destroy()
    }

    /**
     * The card of the showcase's premium group's landscape at [index], opened from the organizer
     * that the Landscape button's call shows, and left with its Open when [open], else with none.
     */
    private fun cardInOrganizer(fragment: MainFragment, index: Int, open: Boolean): CalreNoActivity {
        fragment.win.glView.screen.landscapeButton.tapAction()
        idle(1000)
        val organizer = checkNotNull(fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container))
        val categories = organizer.requireView().findViewById<RecyclerView>(R.id.categories)
        var row: RecyclerView? = null
        for (i in 0 until 200) {
            row = (0 until categories.childCount).map { categories.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.title).text == "Group 3" }?.findViewById(R.id.list)
            if ((row?.childCount ?: 0) > 1) break
            if (row == null) categories.scrollBy(0, 100)
            idle(100)
        }
        checkNotNull(row).getChildAt(index).performClick()
        val started = checkNotNull(shadowOf(fragment.requireActivity()).nextStartedActivityForResult)
        val card = Robolectric.buildActivity(CalreNoActivity::class.java, started.intent).setup().get()
        idle(2000)
        if (open) card.findViewById<View>(R.id.action_button).performClick() else card.finish()
        shadowOf(fragment.requireActivity()).receiveResult(started.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        idle(3000)
        return card
    }

    /**
     * The landscape's stored row once [done] holds for it, or null; the save runs on a worker.
     */
    private fun storedRow(id: String, done: (Landscape) -> Boolean): Landscape? {
        for (i in 0 until 100) {
            looper.idle()
            val row = MpOptionsDatabaseAccess.INSTANCE.db.landscapeQueries.selectAllLandscapes().executeAsList().firstOrNull { it.landscape_id == id }
            if (row != null && done(row)) return row
            Thread.sleep(50)
        }
        return null
    }

    private fun texts(view: View, out: MutableList<String> = ArrayList()): List<String> {
        if (view is TextView && view.text.isNotEmpty()) out.add(view.text.toString())
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }
}
