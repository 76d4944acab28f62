package yo.lib.mp.model

import core.AppHolder
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.options.GameOptions
import yo.lib.mp.model.options.Options

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LicenseManagerTest {
    @Before
    fun attach() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
    }

    @Test
    fun unpaidBillingLeavesTheFreeEditionWithAds() {
        val manager = LicenseManager()
        manager.billingModel = BillingModel()
        manager.updateUnlimited()
        assertTrue(manager.isFree())
        assertFalse(manager.isNoAdsPurchased())
    }

    @Test
    fun trialLastsSevenDays() {
        val manager = LicenseManager()
        assertFalse(manager.isTrial())
        manager.resetTrialStart()
        val start = TimeUtils.now()
        try {
            TimeUtils.setCurrentTime(start + LicenseManager.TRIAL_DAYS * DAY_MS)
            assertTrue(manager.isTrial())
            TimeUtils.setCurrentTime(start + (LicenseManager.TRIAL_DAYS + 1) * DAY_MS)
            assertFalse(manager.isTrial())
        } finally {
            TimeUtils.setCurrentTime(0L)
        }
    }

    @Test
    fun aRewardsTrialIsKeptOverARestart() {
        YoModel.options = Options()
        try {
            // the football's prize starts the trial beside its options change
            GameOptions.Football.isPrizeGranted = true
            YoModel.licenseManager.resetTrialStart()
            YoModel.options.apply()
            // the restarted app reads the stored options
            YoModel.licenseManager.trialStartGmt = 0L
            YoModel.options.readRootJson(YoModel.options.readStoredJson())
            assertTrue(YoModel.licenseManager.isTrial())
        } finally {
            YoModel.licenseManager.trialStartGmt = 0L
            GameOptions.Football.isPrizeGranted = false
        }
    }

    private companion object {
        const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
