/*
 * Checks that PurchaseActivity lists one button for each product the remote config offers, in
 * order. products() builds the activity, idles the main looper and reads the button labels. The
 * test compares the default list with the list produced after the remote config service is
 * replaced.
 */
package app.activity

import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import app.host3.Host
import app.services.PlatformBridge
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PurchaseActivityTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun thePurchaseScreenListsOnlyTheProductsAskedFor() {
        Host.attachApplication(RuntimeEnvironment.getApplication())
        assertEquals(listOf("unlimited_monthly", "unlimited_yearly", "yearly_40_off"), products())
        // The remote config stops offering the monthly subscription.
        val config = YoModel.remoteConfig.service
        // Every call goes to the original service except getString for "month_sku", which this
        // wrapper answers itself.
        YoModel.remoteConfig.service = object : PlatformBridge by config {
            override fun getString(key: String): String? = if (key == "month_sku") "" else config.getString(key)
        }
        try {
            assertEquals(listOf("unlimited_yearly", "yearly_40_off"), products())
        } finally {
            YoModel.remoteConfig.service = config
        }
    }

    private fun products(): List<String> {
        val activity = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        // The idle runs whatever the activity posts after setup, so the product buttons exist
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<LinearLayout>(R.id.products)
        return (0 until list.childCount).map { (list.getChildAt(it) as Button).text.toString() }
    }
}
