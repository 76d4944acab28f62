/*
 * Wraps a banner ad id, which also serves as its title.
 */
package app.ui

class BannerAdUnit(private val bannerAdId: String) : FlagsBase() {

    override fun getTitle(): String = bannerAdId

    fun getBannerAdId(): String = bannerAdId
}
