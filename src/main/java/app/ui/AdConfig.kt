/*
 * Holds an optional ad unit id with enabled, hidden and active flags; only active is settable.
 */
package app.ui

class AdConfig(
    private val adUnitId: String? = null,
    private val enabled: Boolean = false,
    private val hidden: Boolean = false,
    private var active: Boolean = false) {

    fun getAdUnitId(): String? = adUnitId

    fun getEnabled(): Boolean = enabled

    fun setActive(active: Boolean) {
        this.active = active
    }
}
