package yo.lib.mp.model.billing

import payments.BillingService
import app.billing.Purchase
import core.DebugFlags
import rs.lib.mp.task.Task2
import app.services.CrashlyticsFacade
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel

class BillingController(service: BillingService) {
    private val onPurchasesUpdated: () -> Unit = {
        throw NullPointerException()
    }
    val service: BillingService? = service
    var isStarted: Boolean = false
    private fun findPurchase(
        purchases: List<Purchase>
    ): Purchase? {
        var out: Purchase? = null

        // The last matching purchase in list order wins, so a later entry replaces an earlier
        // match.
        for (purcase in purchases) {
            val sku = purcase.sku
            if (sku.contains("monthly")
                || sku.contains("yearly")
                || sku == BillingModel.UNLIMITED_LIFETIME && YoModel.store == Store.RUSTORE
                || sku == "test_inapp_36"
                || sku == BillingModel.TEST_DAY_SUBSCRIPTION_ID
                || sku == "test_day_16"
            ) {
                out = purcase
            }
        }
        return out
    }

    fun createSkuDetailsTask(forceRefresh: Boolean): Task2 {
        val ids = ArrayList<String>()
        var monthSku: String? = YoModel.remoteConfig.getString("month_sku")
        // Only a null value falls back to the default; an empty string from remote config leaves
        // the monthly id out of the list.
        if (monthSku == null) {
            monthSku = "unlimited_monthly"
        }
        if (monthSku != "") {
            ids.add(monthSku)
        }
        var yearSku: String? = YoModel.remoteConfig.getString("year_sku")
        // In test mode on RuStore or AppBazar the test id replaces the remote value, so the null
        // report below never fires there.
        if (YoModel.store == Store.RUSTORE && DebugFlags.isTestMode) {
            yearSku = BillingModel.TEST_DAY_SUBSCRIPTION_ID
        }
        if (YoModel.store == Store.APPBAZAR && DebugFlags.isTestMode) {
            yearSku = "test_day_16"
        }
        // A missing year id is reported as an error but still falls back to "unlimited_yearly" so
        // the list stays usable.
        if (yearSku == null) {
            CrashlyticsFacade.reporter.reportException(IllegalStateException("yearSku is null"))
            yearSku = "unlimited_yearly"
        }
        if (yearSku != "") {
            ids.add(yearSku)
        }
        if (YoModel.store == Store.RUSTORE) {
            ids.add(getModel().getLifetimeSku())
        }
        var saleYearSku: String? = YoModel.remoteConfig.getString("sale_year_sku")
        if (saleYearSku == null) {
            saleYearSku = "yearly_40_off"
        }
        if (saleYearSku != "") {
            ids.add(saleYearSku)
        }
        if (YoModel.store == Store.HUAWEI) {
            ids.add(BillingModel.HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID)
        }
        throw NullPointerException()
    }

    fun getModel(): BillingModel {
        return YoModel.billingModel
    }

    fun openSubscriptionPage(subscription: Purchase) {
        subscription.sku
        throw NullPointerException()
    }

    fun isDiscountStillGranted(): Boolean {
        return checkNotNull(service).isDiscountGranted()
    }

    fun start() {
        isStarted = true
    }
}
