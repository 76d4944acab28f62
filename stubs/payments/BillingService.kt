// Stand-in for the store's billing service (Play, Huawei, RuStore): it lists the products it is asked for, and every purchase ends unpaid.
package payments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.billing.Purchase
import core.AppHolder
import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.Task2

/**
 * The store's products and the user's purchases. The store holds no purchase and takes no payment;
 * only a test's own [setPurchasesForTest] call gives it purchases.
 */
class BillingService {
    /**
     * The ids of the products the store listed last.
     */
    val products = LinkedHashSet<String>()

    var purchases: List<Purchase> = emptyList()
        private set

    /**
     * Called when the store has told the user's purchases.
     */
    var onPurchasesUpdated: (() -> Unit)? = null

    /**
     * Connects to the store, which tells the user's purchases.
     */
    fun start() {
        onPurchasesUpdated?.invoke()
    }

    /**
     * Lists the products [ids], in place of those listed before; the store has each of them.
     */
    fun createSkuDetailsTask(ids: List<String>, forceRefresh: Boolean): Task2 = CallbackTask {
        products.clear()
        products.addAll(ids)
    }

    /**
     * The store's payment of the product [sku]; no payment is taken, so it ends unpaid and the
     * purchases stay as they were. Answers whether it was paid.
     */
    fun purchase(activity: Activity, sku: String): Boolean {
        onPurchasesUpdated?.invoke()
        return false
    }

    /**
     * The store's page where the user manages the subscription [sku].
     */
    fun openSubscriptionPage(sku: String) {
        val context = AppHolder.getContext()
        val url = "https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=" + context.packageName
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun setPurchasesForTest(value: List<Purchase>) {
        purchases = value
        onPurchasesUpdated?.invoke()
    }
}
