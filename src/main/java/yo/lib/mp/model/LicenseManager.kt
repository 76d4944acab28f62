/*
 * Tracks license state: whether the user has unlimited access, the trial window, a local discount
 * and a guess at the user's country. isUnlimited comes from the edition or the billing model, and
 * onChange fires only when it flips or the trial is reset. start() must run after billingModel is
 * assigned, because updateUnlimited requires it for non-UNLIMITED editions. Sale and
 * unlock-for-people checks combine this state with remote config and the store. readJson and
 * writeJson persist the trial start and the local discount.
 */
package yo.lib.mp.model

import time.TimeUtils
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import core.DebugFlags
import core.Platform
import i18n.Localizer
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.options.BillingOptions

class LicenseManager {

    var wasUserOriginDetected = false
    var isUnlimited = false

    @JvmField
    var billingModel: IBillingModel? = null

    var isRussiaAccountEstimation = false
    var isBelarusAccountEstimation = false

    /**
     * Milliseconds timestamp; resetTrialStart sets it to now, and readJson parses it from
     * "trialStartGmt".
     */
    var trialStartGmt = 0L

    val localDiscount = LocalDiscount()

    @JvmField
    var onChange: Signal = Signal()

    private fun findTrialAgeDays(): Long {
        // An undefined start gives -1, which isTrial treats as no trial.
        if (TimeUtils.isUndefined(trialStartGmt)) return -1L
        return TimeUtils.daysBetween(TimeUtils.now(), trialStartGmt)
    }

    /**
     * Checks if today is a notable date at the home location.
     */
    fun allNativeLandscapesAllowed(): Boolean {
        val locationManager = YoModel.locationManager
        val homeId = locationManager.resolveHomeId()
        val info = LocationInfoCache.get(homeId)
        val localDate = TimeUtils.toLocalDate(info.timeZone)
        return info.isNotableDate(localDate, 4)
    }

    fun change() {
        onChange.dispatch()
    }

    /**
     * Invalidated trial.
     */
    fun discardTrial() {
        trialStartGmt = -1L
    }

    val canUnlockForPeople: Boolean
        @JvmName("canUnlockForPeopleValue")
        get() = getCanUnlockForPeople()

    fun getCanUnlockForPeople(): Boolean {
        // Every listed condition must hold: a Russian or Belarusian estimate, not a debug build,
        // enabled remotely, and not one of the excluded stores.
        return (isRussiaAccountEstimation || isBelarusAccountEstimation)
                && !DebugFlags.isDebug
                && YoModel.remoteConfig.canUnlockForRu
                && YoModel.store != Store.HUAWEI
                && !YoModel.isRustore
                && YoModel.store != Store.APPBAZAR
    }

    val discountPercent: Int
            /**
             * In percents like 40 .
             */
            get() {
                val localDiscount = YoModel.licenseManager.localDiscount
                if (localDiscount.isActive) {
                    return localDiscount.getValuePercent()
                }
                return YoModel.remoteConfig.discountPercent
            }

    /**
     * Returns null unless sale mode is on.
     */
    fun getDiscountSaleFeatureId(): String? {
        // Yields one id per month of the current time slot, in the form
        // "discountSale_<year>/<month>", so each month has its own feature id.
        if (!isSaleMode()) return null
        val slot = TimeUtils.currentSlot()
        return "discountSale_" + TimeUtils.yearOf(slot) + "/" + TimeUtils.monthOf(slot)
    }

    val limitedDaysCount: Int
            get() = -1

    val yearDiscountId: String?
            get() {
                if (localDiscount.isActive) {
                    return localDiscount.yearDiscountId
                }
                return YoModel.remoteConfig.getString("sale_year_sku")
            }

    fun isFree(): Boolean {
        return !isUnlimited
    }

    /**
     * Means that user should see no ads, as it paid license
     * for unlimited already.
     */
    fun isNoAdsPurchased(): Boolean {
        return isUnlimited
    }

    fun isSaleMode(): Boolean {
        // A sale needs all of these: a positive percent (local discount first, else remote
        // config), a billing controller that still grants the discount, unlock-for-people off, and
        // sale availability.
        if (discountPercent <= 0) {
            return false
        }
        val billingController = YoModel.billingController
        if (billingController == null || !billingController.isDiscountStillGranted()) {
            return false
        }
        return !getCanUnlockForPeople() && YoModel.isSaleAvailable
    }

    fun isSubscriptionPowered(): Boolean {
        // Only the FREE edition sold through one of the listed stores is subscription based.
        if (YoModel.edition != Edition.FREE) return false
        if (YoModel.store == Store.PLAY_STORE) return true
        if (YoModel.store == Store.BETA) return true
        if (YoModel.store == Store.HUAWEI) return true
        if (YoModel.isRustore) return true
        if (YoModel.store == Store.APPBAZAR) return true
        return false
    }

    fun isTrial(): Boolean {
        val ageDays = findTrialAgeDays()
        if (ageDays < 0L) return false
        // The trial covers ages 0 through TRIAL_DAYS inclusive: age 7 gives 7 - 7 = 0, so it is a
        // trial; age 8 is not.
        return TRIAL_DAYS - ageDays >= 0L
    }

    fun readJson(json: JsonElement?) {
        localDiscount.readJson(json)
        trialStartGmt = TimeUtils.parseGmt(JsonHelper.getString(json, "trialStartGmt"))
    }

    fun resetTrialStart() {
        trialStartGmt = TimeUtils.now()
        BillingOptions.invalidate()
        YoModel.options.apply()
        onChange.dispatch()
    }

    fun start() {
        // The listener is added on each call, so repeated start() calls register duplicate
        // listeners.
        val billingModel = this.billingModel
        val onChange = billingModel?.getOnSubscriptionChange()
        if (onChange != null) {
            onChange.add {
                updateUnlimited()
            }
        }
        updateUnlimited()
    }

    /**
     * Gets data from billing service.
     */
    fun updateUnlimited() {
        val isPaidVersion = YoModel.edition == Edition.UNLIMITED
        var unlimited = isPaidVersion
        if (!unlimited) {
            // Throws when billingModel was never set, unless the edition is UNLIMITED.
            val model = checkNotNull(billingModel)
            unlimited = model.isUnlimitedSubscribed() || model.isUnlockedForPeople()
        }
        // onChange is dispatched only on an actual change.
        if (isUnlimited == unlimited) return
        isUnlimited = unlimited
        onChange.dispatch()
    }

    fun updateUserOrigin() {
        val language = Localizer.getLanguage(Localizer.getLocale())
        isRussiaAccountEstimation = "ru" == language
        isBelarusAccountEstimation = "be" == language
        wasUserOriginDetected = true
        // Without geo location or a fixed home, the estimate stays based only on the interface
        // language.
        if (!YoModel.locationManager.isGeoLocationEnabled() && !YoModel.locationManager.isFixedHomeDefined) {
            return
        }
        val home = YoModel.locationManager.resolveHomeId()
        // The home's info must already be cached; otherwise this throws instead of keeping the
        // language-only estimate.
        val landscapeInfo = LocationInfoCache.getOrNull(home) ?: throw IllegalStateException("homeInfo is null, homeId=$home")
        val isRussia = landscapeInfo.isRussia
        // Because && binds tighter than ||, a home in Russia is enough on its own; Russian
        // language counts only when the user is not marked as an emigrant.
        isRussiaAccountEstimation = isRussia || "ru" == language && !landscapeInfo.isEmigrant
        isBelarusAccountEstimation = landscapeInfo.isBelarus || "be" == language && !landscapeInfo.isEmigrant
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        Platform.get().checkThread()
        localDiscount.writeJson(map)
        JsonHelper.putString(map, "trialStartGmt", TimeUtils.formatGmt(trialStartGmt))
    }

    companion object {
        const val REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT = 3
        const val TRIAL_DAYS = 7

    }
}
