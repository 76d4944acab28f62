/*
 * Models a time-limited discount tied to a yearly SKU id. It is active while its expiration lies
 * in the future, and it is stored under a "localDiscount" child object. Only "yearly_40_off" is
 * recognised, at 40 percent.
 */
package yo.lib.mp.model

import time.TimeUtils
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper
import core.Platform

/**
 * yearDiscountId is lateinit, so it must be set, through readJson or directly, before
 * getValuePercent or writeJson with a defined expiration.
 */
class LocalDiscount {
    /**
     * Get year SKU given by local discount
     */
    lateinit var yearDiscountId: String

    /**
     * In percents like 40
     */
    fun getValuePercent(): Int {
        // Throws for any id other than "yearly_40_off".
        if (findDiscountPercent(yearDiscountId) == 0) throw IllegalStateException("Unexpected id=" + yearDiscountId)
        return 40
    }

    var expirationGmt = 0L

    fun initWithDurationDays(days: Long) {
        val precision = TimeUtils.clock.getPrecision()
        val now = TimeUtils.currentSlot()
        // Example: days = 2 gives the start of today plus 3 × 86400000 ms, so the discount lasts
        // through today and two more full days, rounded to the clock's precision.
        expirationGmt = TimeUtils.applyPrecision(TimeUtils.startOfDay(now) + (days + 1L) * 86400000L, precision)
    }

    val isActive: Boolean
            get() {
                return !TimeUtils.isUndefined(expirationGmt) && expirationGmt > TimeUtils.now()
            }

    fun readJson(json: JsonElement?) {
        // With no "localDiscount" entry, both fields keep their current values. When the entry is
        // present, "id" is required.
        val discountJson = JsonHelper.getByPath(json, "localDiscount") ?: return
        yearDiscountId = checkNotNull(JsonHelper.getString(discountJson, "id"))
        expirationGmt = TimeUtils.parseGmt(JsonHelper.getString(discountJson, "expirationGmt"))
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        Platform.get().checkThread()
        // An undefined expiration writes nothing, so readJson later leaves the discount untouched.
        if (TimeUtils.isUndefined(expirationGmt)) return
        val json = JsonHelper.createChildObject(parent, "localDiscount")
        JsonHelper.putString(json, "id", yearDiscountId)
        JsonHelper.putString(json, "expirationGmt", TimeUtils.formatGmt(expirationGmt))
    }

    companion object {
        fun findDiscountPercent(id: String?): Int {
            if (id == "yearly_40_off") return 40
            return 0
        }

        fun isDiscountKnown(id: String?): Boolean {
            return findDiscountPercent(id) != 0
        }
    }

}
