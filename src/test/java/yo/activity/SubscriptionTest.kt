/*
 * The test builds a Purchase from subscription JSON and hands it to the billing service with
 * setPurchasesForTest. It then reads licenseManager and billingModel right after each change, with
 * no waiting, so the unlock and the return to free happen within that call.
 */
package yo.activity

import app.billing.Purchase
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel

/**
 * A subscription the store holds unlocks the running app; once the store holds none, it is free
 * again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class SubscriptionTest {
    @get:Rule
    val local = LocalServerRule()

    private var main: MainScreenRun? = null

    @After
    fun tearDown() {
        // Emptying the purchases keeps a later test from starting unlocked; the safe calls skip
        // this when there is no billing controller.
        YoModel.billingController?.service?.setPurchasesForTest(emptyList())
        main?.finish()
    }

    @Test
    fun aSubscriptionTheStoreHoldsUnlocks() {
        main = MainScreenRun()
        val json = """{"subscription":{"signature":"s","purchase":{"orderId":"o1","productId":"unlimited_yearly"}}}"""
        // readSubscription fills the purchase from the JSON object, and its productId
        // "unlimited_yearly" is what billingModel reports as sku.
        val purchase = Purchase().apply { readSubscription(Json.parseToJsonElement(json).jsonObject) }
        val service = YoModel.requireBillingController().service
        service.setPurchasesForTest(listOf(purchase))
        assertFalse(YoModel.licenseManager.isFree())
        assertEquals("unlimited_yearly", YoModel.billingModel.purchase?.sku)
        service.setPurchasesForTest(emptyList())
        assertTrue(YoModel.licenseManager.isFree())
    }
}
