/*
 * Holds the user's billing state: the current purchase, the unlocked-for-people flag, the
 * introductory and unlimited flags, and a pending-change marker. Changing the purchase or the
 * unlocked flag marks the model invalid, calls apply() to refresh BillingOptions and the app
 * options, updates the license manager and dispatches onSubscriptionChange. readJson and writeJson
 * persist the flags and the purchase under fixed keys. yearlySku and getMonthlySku pick product
 * ids from remote config, test mode, the coupon and the license manager's discount.
 */
package yo.lib.mp.model.billing

import app.billing.Purchase
import core.DebugFlags
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import app.services.CrashlyticsFacade
import yo.lib.mp.model.IBillingModel
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.BillingOptions
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class BillingModel : IBillingModel {
    private var _isUnlockedForPeople: Boolean = false
    /**
     * Set by invalidate(); apply() returns without doing anything while this is false.
     */
    private var isInvalid = false
    var _purchase: Purchase? = null
    @JvmField
    var werePurchasesUpdated: Boolean = false

    /**
     * If true, the user's subscription has changed.
     */
    var isSubscriptionChangePending: Boolean = false
        private set

    /**
     * Promo code (coupon) to apply for the subscription. E.g. Huawei promo.
     */
    var coupon: String? = null
    private var _isUnlimitedSubscribed: Boolean = false
    private var _hasUserTriedIntroductorySubscription: Boolean = false

    /**
     * Dispatched when the purchase or the unlocked-for-people state changes
     */
    private var _onSubscriptionChange = Signal()

    override fun isUnlimitedSubscribed(): Boolean = _isUnlimitedSubscribed

    override fun setUnlimitedSubscribed(value: Boolean) {
        _isUnlimitedSubscribed = value
    }

    override fun getHasUserTriedIntroductorySubscription(): Boolean = _hasUserTriedIntroductorySubscription

    override fun setHasUserTriedIntroductorySubscription(value: Boolean) {
        _hasUserTriedIntroductorySubscription = value
    }

    override fun getOnSubscriptionChange(): Signal = _onSubscriptionChange

    override fun setOnSubscriptionChange(signal: Signal) {
        _onSubscriptionChange = signal
    }

    override fun isUnlockedForPeople(): Boolean = _isUnlockedForPeople

    override fun setUnlockedForPeople(value: Boolean) {
            // Setting the same value does nothing; otherwise invalidate() must come before
            // apply(), and the license manager is updated before listeners are signalled.
            if (_isUnlockedForPeople == value) {
                return
            }
            _isUnlockedForPeople = value
            invalidate()
            apply()
            YoModel.licenseManager.updateUnlimited()
            onSubscriptionChange.dispatch()
        }

    private fun invalidate() {
        isInvalid = true
    }

    private fun updateUnlimitedSubscribed() {
        // Unlimited means any purchase is held; the license manager is told only when that flag
        // flips.
        val t = purchase != null
        if (isUnlimitedSubscribed == t) return
        isUnlimitedSubscribed = t
        YoModel.licenseManager.updateUnlimited()
    }

    fun apply() {
        if (!isInvalid) return
        BillingOptions.invalidate()
        YoModel.options.apply()
    }

    fun applyPendingSubscriptionChange() {
        // Callers must check isSubscriptionChangePending first; calling this with no pending
        // change throws IllegalStateException.
        if (!isSubscriptionChangePending) throw IllegalStateException("myIsSubscriptionChangePending is false")
        isSubscriptionChangePending = false
        invalidate()
        apply()
    }

    fun getLifetimeSku(): String {
        if (DebugFlags.isTestMode) {
            // The test lifetime id is one of the ids BillingController.findPurchase accepts.
            return "test_inapp_36"
        }
        return UNLIMITED_LIFETIME
    }

    fun getMonthlySku(): String {
        val s = YoModel.remoteConfig.getString("month_sku")
        // Unlike the controller, an empty remote month_sku is returned as is; only null falls back
        // to unlimited_monthly.
        return s ?: UNLIMITED_MONTHLY
    }

    /// The yearly sub sku may depend on coupon applied
    val yearlySku: String
        get() {
            // The coupon check wins over everything else; yo2021 equals
            // HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON. Otherwise any nonzero discountPercent picks
            // the discount id even over the test-mode ids; for example, discountPercent 40 with no
            // yearDiscountId gives yearly_40_off.
            if (coupon == "yo2021") {
                if (DebugFlags.isTestMode) {
                    return "yearly_40_off"
                }
                return HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID
            }
            val remoteConfig = YoModel.remoteConfig
            var sku = remoteConfig.getString("year_sku")
            if (YoModel.store == Store.RUSTORE && DebugFlags.isTestMode) {
                sku = TEST_DAY_SUBSCRIPTION_ID
            }
            if (YoModel.store == Store.APPBAZAR && DebugFlags.isTestMode) {
                sku = "test_day_16"
            }
            val defaultSku = sku ?: UNLIMITED_YEARLY
            val discountPercent = YoModel.licenseManager.discountPercent
            val yearDiscountSku = YoModel.licenseManager.yearDiscountId ?: YEARLY_40_OFF
            return if (discountPercent != 0) {
                yearDiscountSku
            } else defaultSku
        }

    fun readJson(obj: JsonObject) {
        // The three flags are read first, so they stay loaded even if the signature check below
        // returns early.
        isSubscriptionChangePending = JsonHelper.getBoolean(obj, "changePending", false)
        _isUnlockedForPeople = JsonHelper.getBoolean(obj, "unlockedForPeople", false)
        hasUserTriedIntroductorySubscription = JsonHelper.getBoolean(obj, "hasUserTriedIntroductorySubscription", false)
        val payloadJson = JsonHelper.getObject(obj, "subscription")
        val skuDetailsJson = JsonHelper.getObject(payloadJson, "purchase")
        // Except on RUSTORE and APPBAZAR, a stored purchase without a signature is reported and
        // skipped, leaving the previous purchase and unlimited flag untouched.
        if (skuDetailsJson != null && YoModel.store != Store.RUSTORE && YoModel.store != Store.APPBAZAR) {
            val signature = JsonHelper.getString(payloadJson, "signature")
            if (signature == null) {
                CrashlyticsFacade.reporter.reportException(IllegalStateException("Purchase signature is null"))
                return
            }
        }
        _purchase = null
        if (skuDetailsJson != null) {
            val purchase = Purchase()
            purchase.readSubscription(obj)
            this._purchase = purchase
        }
        // Sets the flag directly, without telling the license manager or dispatching
        // onSubscriptionChange.
        isUnlimitedSubscribed = purchase != null
    }

    var purchase: Purchase?
        get() {
            return _purchase
        }
        set(value) {
            // This runs before the no-change checks, so passing any non-null purchase unlocks for
            // people when allowed, even if the purchase itself is unchanged.
            if (YoModel.licenseManager.getCanUnlockForPeople() && value != null) {
                checkNotNull(YoModel.licenseManager.billingModel).isUnlockedForPeople = true
            }
            if (_purchase == null && value == null) {
                return
            }
            // Purchases are compared by sku only: replacing an unlimited_monthly purchase with
            // another unlimited_monthly one returns here with no side effects.
            if (value != null && _purchase != null) {
                val purchase = _purchase!!
                if (purchase.sku == value.sku) return
            }
            _purchase = value
            invalidate()
            apply()
            updateUnlimitedSubscribed()
            isSubscriptionChangePending = true
            onSubscriptionChange.dispatch()
        }

    fun writeJson(json: MutableMap<String, JsonElement>) {
        JsonHelper.putBoolean(json, "changePending", isSubscriptionChangePending)
        JsonHelper.putBoolean(json, "unlockedForPeople", _isUnlockedForPeople)
        JsonHelper.putBoolean(json, "hasUserTriedIntroductorySubscription", hasUserTriedIntroductorySubscription)
        // With no purchase nothing is written for it; readJson then finds no subscription.purchase
        // and sets the purchase to null.
        purchase?.writeSubscription(json)
    }

    companion object {
        const val HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID = "one_year_40_off"
        const val HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON = "yo2021"
        const val TEST_DAY_SUBSCRIPTION_ID = "test_day_2"
        const val UNLIMITED_LIFETIME = "unlimited_lifetime"
        const val UNLIMITED_MONTHLY = "unlimited_monthly"
        const val UNLIMITED_YEARLY = "unlimited_yearly"
        const val YEARLY_40_OFF = "yearly_40_off"
    }
}
