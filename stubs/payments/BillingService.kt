// Stand-in for the store's billing service (Play, Huawei, RuStore): it holds no purchases, so all is unpaid.
package payments

class BillingService {
    /**
     * Whether the store still grants its sale discount; it offers none.
     */
    fun isDiscountGranted(): Boolean = false
}
