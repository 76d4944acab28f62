package yo.lib.mp.model

import core.AppHolder

/**
 * Links to the app's page in the store it was installed from.
 */
object StoreUtil {
    @JvmStatic
    fun getProductPageUrl(): String = "market://details?id=" + AppHolder.getContext().packageName

    /**
     * The store opens its rating form on the product page.
     */
    @JvmStatic
    fun getProductRatePageUrl(): String = getProductPageUrl()

    /**
     * The app's secret at Microsoft App Center; this build was given none.
     */
    @JvmStatic
    fun getMicrosoftAppcenterAppSecret(): String = ""

    @JvmStatic
    fun getShortDownloadFreeUrl(): String =
        "https://play.google.com/store/apps/details?id=" + AppHolder.getContext().packageName
}

/**
 * The store's id as reports show it, e.g. "play_store".
 */
fun storeName(store: Store): String = store.name.lowercase()
