/*
 * Builds the list of entries for a menu from the landscape of the selected location. Entries from
 * the landscape manifest come first. A fixed football entry follows, then the fiesta and amelie
 * entries when the view model reports them available, and last the ad entries when the promo
 * checks pass. loadItems rebuilds the list from scratch on each call. items returns the same
 * backing list, so it shows the result of the latest load.
 */
package app.host

import build.BuildFlags
import i18n.Localizer
import rs.lib.mp.ui.DisposableModel
import core.DebugFlags
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class MenuItemsModel(private val viewModel: MenuViewModel) : DisposableModel() {
    private val itemList = ArrayList<MenuItem2>()

    val items: List<MenuItem2>
        get() = itemList

    fun loadItems() {
        itemList.clear()

        // The list is cleared before these checks. A missing selected location or landscape info
        // throws IllegalStateException and leaves items empty.
        val locationId = checkNotNull(YoModel.locationManager.selectedId)
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        val landscapeInfo = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId)) {
            "Landscape info not found for $landscapeId"
        }

        if (landscapeInfo.hasManifest) {
            // Safe calls: a manifest with no surprise menu or no children adds nothing here.
            landscapeInfo.manifest.surpriseMenuUi?.children?.forEach { child ->
                val item = MenuItem2(child.id, null, Localizer.translate(child.label))
                item.emoji = child.emoji
                itemList.add(item)
            }
        }

        // Always added, whatever the manifest contains.
        itemList.add(MenuItem2("football", null, Localizer.translate("Football")).apply { emoji = "⚽" })

        if (viewModel.isFiestaAvailable()) {
            itemList.add(MenuItem2("fiesta", null, Localizer.translate("Fiesta")).apply { emoji = "🎈" })
        }
        if (viewModel.isAmelieAvailable()) {
            itemList.add(MenuItem2("amelie", null, Localizer.translate("Amelie")).apply { emoji = "☁" })
        }

        if (BuildFlags.isPromoEnabled) {
            val licenseManager = YoModel.licenseManager
            // Every condition must hold: free license, ads available, not a trial, not that store,
            // and neither debug suppression flag set.
            if (licenseManager.isFree() && YoModel.isAdsAvailable && !licenseManager.isTrial() && YoModel.store != Store.HUAWEI && !DebugFlags.adsSuppressed && !DebugFlags.promoSuppressed) {
                val langId = checkNotNull(Localizer.getLocale())
                // Lowercased so the language check matches regardless of case; only Russian gets a
                // localized title.
                val lang = Localizer.getLanguage(langId).lowercase()
                val snowGlobusTitle = when (lang) {
                    "ru" -> "Сноу Глобус"
                    else -> "Snow Globus"
                }
                val snowGlobus = "$snowGlobusTitle - ${Localizer.translate("Ad")}"
                itemList.add(MenuItem2("snow_globus", null, snowGlobus).apply { emoji = "🎄" })

                // A remote config flag decides this entry; when shown it also gets an action and
                // is highlighted.
                val fillwordsItemVisible = YoModel.remoteConfig.getBoolean("fillwords_show_menu_item")
                if (fillwordsItemVisible) {
                    val fillwordsTitle = "Игра в слова - ${Localizer.translate("Ad")}"
                    itemList.add(MenuItem2("fillwords", null, fillwordsTitle).apply {
                        action = "fillwords"
                        highlighted = true
                    })
                }
            }
        }
    }

    /**
     * Nothing to release; the list is only rebuilt by loadItems.
     */
    override fun onDispose() {
    }
}
