/*
 * Walks the paid and ad paths from the main screen, none of which ends in a purchase or an ad
 * fill: Settings' subscription row and product list, the sale offer and how its next due launch is
 * stored, the results Settings hands back, and the banner, interstitial and splash ads failing on
 * no fill. Each test starts a MainScreenRun kept in main, and every other activity it builds goes
 * into screens so tearDown can end it. The persistence checks write the options, then read the
 * stored JSON back as a restart would.
 */
package yo.activity

import ads.AdLoadError
import ads.network.Advertising
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.activity.PurchaseActivity
import app.guide2.SaleDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.app.R
import yo.host.ui.options.SettingsActivity
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativeSplashAdLoadTask
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

/**
 * Buying from the main screen ends unpaid: Settings' subscription opens the purchase with the
 * store's products; Settings' results open the purchase, the new version and the rating; the
 * banner, the interstitial and the splash ad ask the ad network, and the banner's stub shows on no
 * fill.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class BuyAndAdsTest {
    @get:Rule
    val local = LocalServerRule()

    private var main: MainScreenRun? = null
    /**
     * Activities built beside the main screen; each is paused, stopped and destroyed before the
     * main screen finishes.
     */
    private val screens = ArrayList<ActivityController<*>>()

    @After
    fun tearDown() {
        screens.forEach { it.pause().stop().destroy() }
        main?.finish()
    }

    @Test
    fun subscriptionListsTheProductsAndEndsUnpaid() {
        val run = MainScreenRun().also { main = it }
        run.fragment.openSettings()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, run.nextStarted()).setup().also { screens.add(it) }
        // first throws if no preference fragment is attached, so the cast that follows cannot
        // fail.
        val fragment = settings.get().supportFragmentManager.fragments.first { it is PreferenceFragmentCompat } as PreferenceFragmentCompat
        // checkNotNull throws IllegalStateException if the screen has no preference with the
        // subscription key.
        checkNotNull(fragment.findPreference<Preference>("subscription")).performClick()
        val intent = shadowOf(settings.get()).nextStartedActivity
        val purchase = Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup().also { screens.add(it) }
        val products = purchase.get().findViewById<LinearLayout>(R.id.products)
        // Every child must be a Button, or the cast throws; the names come in child order.
        val names = (0 until products.childCount).map { (products.getChildAt(it) as Button).text.toString() }
        assertEquals(listOf("unlimited_monthly", "unlimited_yearly", "yearly_40_off"), names)
        // Child 1 is unlimited_yearly; its click ends the purchase canceled, with the license
        // still free.
        products.getChildAt(1).performClick()
        assertTrue(purchase.get().isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase.get()).resultCode)
        assertTrue(YoModel.licenseManager.isFree())
    }

    @Test
    fun theSubscriptionRowOffersToRemoveTheLimitations() {
        val run = MainScreenRun().also { main = it }
        run.fragment.openSettings()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, run.nextStarted()).setup().also { screens.add(it) }
        val fragment = settings.get().supportFragmentManager.fragments.first { it is PreferenceFragmentCompat } as PreferenceFragmentCompat
        assertEquals(listOf("Remove limitations", "No ads. All landscapes available."), texts(fragment.listView.getChildAt(0)))
    }

    /**
     * Collects, depth first, the non-empty text of every shown TextView under view, Buttons
     * included since they extend TextView; hidden or empty views add nothing. A row holding a
     * shown title and a shown summary gives those two strings in layout order.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString()?.takeIf { view.isShown && it.isNotEmpty() })

    @Test
    fun theMoreButtonMarksTheSaleSeen() {
        val run = MainScreenRun().also { main = it }
        val sale = checkNotNull(YoModel.licenseManager.getDiscountSaleFeatureId())
        // Taps the header's regular button; the sale is marked seen asynchronously, hence the
        // wait.
        run.tap(run.fragment.win.glView.screen.header.regularButton)
        idleUntil { GeneralOptions.wasFeatureSeen(sale) }
        assertTrue(GeneralOptions.wasFeatureSeen(sale))
    }

    @Test
    fun theSaleOfferOpensThePurchaseAndIsNotDueAtTheNextLaunch() {
        val run = MainScreenRun().also { main = it }
        SaleDialog(run.fragment.win.guideHost).apply { launchRequested = true }.start()
        assertEquals(PurchaseActivity::class.java.name, run.nextStarted().component?.className)
        // The offer's next due launch count has been moved past the current session's count.
        assertTrue(GeneralOptions.getNextOfferLaunchCount("sale") > GeneralSettings.activitySessionCount)
    }

    @Test
    fun theSaleOfferTakenIsNotDueAfterARestart() {
        val run = MainScreenRun().also { main = it }
        // The offer is due, as it is stored.
        GeneralOptions.setNextOfferLaunchCount("sale", 0)
        // apply stores the options, so the 0 is what the later read finds unless the offer writes
        // a new count.
        YoModel.options.apply()
        SaleDialog(run.fragment.win.guideHost).apply { launchRequested = true }.start()
        run.nextStarted()
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertTrue(GeneralOptions.getNextOfferLaunchCount("sale") > GeneralSettings.activitySessionCount)
    }

    @Test
    fun settingsResultsOpenThePurchaseTheNewVersionAndTheRating() {
        val run = MainScreenRun().also { main = it }
        // Opens Settings, hands its intent back to the main screen as finished with code, and
        // returns the intent the main screen starts in reply. Code 1 gives PurchaseActivity, 9 an
        // intent holding the store's product page and 10 the review flow.
        fun settingsResult(code: Int): Intent {
            run.fragment.openSettings()
            shadowOf(run.activity).receiveResult(run.nextStarted(), code, null)
            return run.nextStarted()
        }
        assertEquals(PurchaseActivity::class.java.name, settingsResult(1).component?.className)
        assertEquals(StoreUtil.getProductPageUrl(), settingsResult(9).dataString)
        settingsResult(10)
        // The review flow reports success=false here, as the log shows.
        assertTrue(ShadowLog.getLogsForTag("yo").any { it.msg == "reviewFlow success=false" })
    }

    @Test
    fun adsAskTheNetworkAndTheBannerShowsItsStub() {
        val run = MainScreenRun().also { main = it }
        // The stub shows once the banner fails to load, so the wait ends only after that failure.
        idleUntil { run.activity.findViewById<View>(R.id.banner_stub)?.isShown == true }
        val stub = run.activity.findViewById<View>(R.id.banner_stub)
        // The remote config's defaults hold a 40% sale, which the stub offers.
        assertEquals("Get Full Version", run.activity.findViewById<TextView>(R.id.banner_stub_title).text.toString())
        assertEquals("Sale! 40% off", run.activity.findViewById<TextView>(R.id.banner_stub_subtitle).text.toString())
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg.startsWith("Banner failed to load: No fill") })
        assertTrue(ShadowLog.getLogsForTag("yo").any { it.msg == "Admob.interstitial.onAdFailedToLoad()" })
        // Clicking the stub leads to the purchase screen.
        stub.performClick()
        assertEquals(PurchaseActivity::class.java.name, run.nextStarted().component?.className)
    }

    @Test
    fun theSplashAdAsksTheNetworkAndEndsOnNoFill() {
        main = MainScreenRun()
        val owner = YoModel.ad.nativeSplashOwner
        val task = NativeSplashAdLoadTask(owner)
        // The error is read right after start(), so the load has ended by then; the cast throws if
        // the error is not an AdLoadError.
        task.start()
        assertEquals(Advertising.NO_FILL, (task.error as AdLoadError).errorCode)
        assertFalse(owner.isLoaded)
    }
}
