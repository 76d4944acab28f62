/*
 * Holds one purchase read from a JSON tree shaped as subscription → {signature, purchase}, and
 * writes it back in that same shape. orderId and sku are set only by readPurchase, so
 * readSubscription must find a purchase object before writeSubscription or equals reads them. The
 * raw purchase object is also kept as text in json, so writing it back re-parses that text instead
 * of rebuilding it from the parsed fields.
 */
package app.billing

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class Purchase {
    private var json: String? = null

    lateinit var orderId: String

    lateinit var sku: String

    private var signature: String? = null

    private var packageName: String? = null

    private var purchaseState = -1

    private var token: String? = null
    private var purchaseId: String? = null

    private var autoRenewing = true

    /**
     * Throws IllegalStateException when orderId or productId is missing; other fields stay null or
     * take defaults. The token comes from "token", else "purchaseToken". autoRenewing becomes
     * false when the key is absent, overriding the field's initial true.
     */
    private fun readPurchase(purchaseJson: JsonElement?) {
        orderId = checkNotNull(JsonHelper.getString(purchaseJson, "orderId"))
        sku = checkNotNull(JsonHelper.getString(purchaseJson, "productId"))
        packageName = JsonHelper.getString(purchaseJson, "packageName")
        purchaseState = JsonHelper.getInt(purchaseJson, "purchaseState", -1)
        token = JsonHelper.getString(purchaseJson, "token")
        if (this.token == null) {
            this.token = JsonHelper.getString(purchaseJson, "purchaseToken")
        }
        purchaseId = JsonHelper.getString(purchaseJson, "purchaseId")
        autoRenewing = JsonHelper.getBoolean(purchaseJson, "autoRenewing", false)
    }

    fun readSubscription(subscriptionJson: JsonObject?) {
        val subscription = JsonHelper.getByPath(subscriptionJson, "subscription")
        signature = JsonHelper.getString(subscription, "signature")
        val purchaseJson = JsonHelper.getByPath(subscription, "purchase")
        // When the purchase object is absent, readPurchase is skipped, so orderId and sku stay
        // uninitialized and later reads of them throw.
        if (purchaseJson != null) {
            readPurchase(purchaseJson)
        }
        json = JsonHelper.stringify(purchaseJson)
    }

    /**
     * Equality ignores signature, packageName and the stored json text.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Purchase) return false

        return sku == other.sku &&
                orderId == other.orderId &&
                autoRenewing == other.autoRenewing &&
                purchaseState == other.purchaseState &&
                token == other.token &&
                purchaseId == other.purchaseId
    }

    fun writeSubscription(parent: MutableMap<String, JsonElement>) {
        val subscription = JsonHelper.createChildObject(parent, "subscription")
        JsonHelper.putString(subscription, "signature", signature)
        val purchaseJson = json
        // With stored text the purchase object is re-parsed and copied as read; otherwise a
        // four-field object is built, which needs orderId and sku to have been set.
        if (purchaseJson != null) {
            val purchase = JsonHelper.parseElement(purchaseJson)
            subscription["purchase"] = purchase
        } else {
            val purchaseMap = JsonHelper.createChildObject(subscription, "purchase")
            JsonHelper.putString(purchaseMap, "orderId", orderId)
            JsonHelper.putString(purchaseMap, "productId", sku)
            JsonHelper.putString(purchaseMap, "purchaseId", purchaseId)
            JsonHelper.putInt(purchaseMap, "purchaseState", purchaseState)
        }
    }

    override fun hashCode(): Int {
        return json.hashCode()
    }

    override fun toString(): String {
        return "Purchase. Json: " + this.json
    }

}
