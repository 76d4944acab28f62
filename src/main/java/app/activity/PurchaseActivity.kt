package app.activity

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import i18n.Localizer
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.billing.BillingController

/**
 * The purchase of the full version: lists the store's products and buys the one the user picks
 * through the store's billing; finishes with RESULT_OK once it is paid.
 */
class PurchaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.purchase_activity)
        title = Localizer.get("Get Full Version")
        val controller = YoModel.requireBillingController()
        val task = controller.createSkuDetailsTask(true)
        task.onFinishCallbackFun = { showProducts(controller) }
        task.start()
    }

    private fun showProducts(controller: BillingController) {
        val list = findViewById<LinearLayout>(R.id.products)
        for (sku in controller.service.products) {
            val button = Button(this)
            button.text = sku
            button.setOnClickListener { buy(controller, sku) }
            list.addView(button)
        }
    }

    private fun buy(controller: BillingController, sku: String) {
        val paid = controller.service.purchase(this, sku)
        setResult(if (paid) RESULT_OK else RESULT_CANCELED)
        finish()
    }
}
