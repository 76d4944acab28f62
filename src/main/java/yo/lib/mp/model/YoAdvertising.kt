/*
 * Chooses which ad networks serve ads and which unit id each network receives.
 * composeAdProviderQueue builds the provider list from the home location and toUseRussianNetwork,
 * which stays false until initToUseRussianNetwork runs. resolveUnitId turns an admob block id into
 * the id a named network expects, using the companion maps and, for "yandex", mapYandexBlockId.
 * When IS_TESTING is on, resolveUnitId substitutes test ids. The lateinit owner fields must be
 * assigned before first use.
 */
package yo.lib.mp.model

import app.services.CrashlyticsFacade
import ads.network.AdProvider
import advertising.ConsentController
import i18n.Localizer
import yo.lib.mp.model.ad.InterstitialOwner
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.RewardedVideoOwner
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache

class YoAdvertising {
    /**
     * Reading any lateinit owner before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rewardedVideoOwner: RewardedVideoOwner
    lateinit var interstitialOwner: InterstitialOwner

    var consentController: ConsentController?
        get() = null
        set(value) {}

    fun requestConsentController(): ConsentController {
        throw IllegalStateException("Required value was null.")
    }

    /**
     * The Yandex network, handed in at app start; the Russian network's provider.
     */
    var yandexAdvertising: AdProvider? = null

    lateinit var nativeSplashOwner: NativeSplashAdOwner

    var myTargetAdvertising: AdProvider?
        get() = null
        set(value) {}

    /**
     * Only initToUseRussianNetwork changes this.
     */
    var toUseRussianNetwork: Boolean = false
        private set

    /** Ad providers of the Russian network in order of preference */
    val ruProviders: Array<AdProvider> by lazy {
        YoModel.remoteConfig.getString("ru_ad_providers")
        // The lazy value is computed on first access, so yandexAdvertising must be set by then, or
        // the access throws.
        arrayOf(yandexAdvertising ?: throw IllegalStateException("Required value was null."))
    }

    /**
     * A home location in Ukraine gets only the primary advertising. With the Russian network on,
     * the queue is ruProviders; if that is empty, the case is reported and the general advertising
     * is used alone. Every other case gets the general advertising alone. A null provider throws,
     * and the home location must be in LocationInfoCache.
     */
    fun composeAdProviderQueue(): Array<AdProvider> {
        val locationInfo: LocationInfo = LocationInfoCache.get(YoModel.locationManager.resolveHomeId())
        var deviceLocale: String? = Localizer.localize(Localizer.currentLocale())
        val ruProviders: Array<AdProvider> = this.ruProviders
        if (locationInfo.isUkraine) {
            return arrayOf(YoAdvertisingAccess.getPrimaryAdvertising() ?: throw IllegalStateException("Required value was null."))
        }
        if (YoModel.ad.toUseRussianNetwork) {
            if (ruProviders.isEmpty()) {
                CrashlyticsFacade.recordException(IllegalStateException("ruProviders is empty"))
                return arrayOf(YoAdvertisingAccess.getAdvertising() ?: throw IllegalStateException("Required value was null."))
            }
            if (!ruProviders.isEmpty()) {
                ruProviders[0]
            } else {
                null
            }
            return ruProviders
        }
        return if (locationInfo.isCis || YoModel.licenseManager.isBelarusAccountEstimation || deviceLocale == "ru") {
            arrayOf(
                YoAdvertisingAccess.getAdvertising() ?: throw IllegalStateException("Required value was null.")
            )
        } else arrayOf(YoAdvertisingAccess.getAdvertising() ?: throw IllegalStateException("Required value was null."))
    }

    fun initToUseRussianNetwork() {
        if (!YoModel.licenseManager.wasUserOriginDetected) {
            CrashlyticsFacade.recordException(IllegalStateException("user origin is not detected yet"))
        }
        // Because && binds tighter than ||, a Russian store build always turns this on. Any other
        // build needs three things: a store other than HUAWEI, a Russia account estimate and the
        // "ru_ads" flag. For example, a non-Huawei store with the estimate true but "ru_ads" false
        // gives false. A missing origin detection is only reported and does not stop this step.
        toUseRussianNetwork = YoModel.isRussianStore || YoModel.store != Store.HUAWEI
                && YoModel.licenseManager.isRussiaAccountEstimation && YoModel.remoteConfig.getBoolean("ru_ads")
    }

    /**
     * Test admob ids map to fixed demo ids, and production ids map to ids read with requireString.
     * Any other id, such as an interstitial, gives null.
     */
    fun mapYandexBlockId(admobBlockId: String): String? {
        return when (admobBlockId) {
            ADMOB_TEST_NATIVE_ID -> "demo-native-content-yandex"
            ADMOB_BANNER_ID -> YoModel.remoteConfig.requireString("yandex_banner_id")
            ADMOB_TEST_BANNER_ID -> "demo-banner-yandex"
            ADMOB_LANDSCAPE_REWARDED_VIDEO_ID -> YoModel.remoteConfig.requireString("yandex_rewarded_video_id")
            ADMOB_TEST_REWARDED_ID -> "demo-rewarded-yandex"
            ADMOB_BANNER_RADAR_ID -> YoModel.remoteConfig.requireString("yandex_banner_radar_id")
            ADMOB_EXIT_NATIVE_ID -> YoModel.remoteConfig.requireString("yandex_native_popup_id")
            else -> null
        }
    }

    fun resolveUnitId(networkId: String, admobBlockId: String): String {
        // For "yandex" in testing, the block id must be in admobUnitIdToTestIdMap or checkNotNull
        // throws, and the test id is tried first. Otherwise the production id must map, or it
        // throws.
        if (networkId == "yandex") {
            if (IS_TESTING) {
                val testId = checkNotNull(admobUnitIdToTestIdMap[admobBlockId])
                val yandexTestId = mapYandexBlockId(testId)
                if (yandexTestId != null) {
                    return yandexTestId
                }
            }
            return checkNotNull(mapYandexBlockId(admobBlockId))
        }
        // A network missing from networkToUnitMap gets the admob id itself, or its test id in
        // testing. For example, resolveUnitId("huawei", ADMOB_BANNER_ID) gives HUAWEI_BANNER_ID,
        // or HUAWEI_TEST_BANNER_ID via ADMOB_TEST_BANNER_ID when IS_TESTING is on.
        val unitMap = networkToUnitMap[networkId]
        if (IS_TESTING) {
            val testId = checkNotNull(admobUnitIdToTestIdMap[admobBlockId])
            if (unitMap == null) {
                return testId
            }
            if (networkId == "yandex") {
                val yandexTestId = mapYandexBlockId(testId)
                if (yandexTestId != null) {
                    return yandexTestId
                }
            }
            val networkTestId = unitMap[testId]
            if (networkTestId != null) {
                return networkTestId
            }
        }
        if (unitMap == null) {
            return admobBlockId
        }
        // In testing, a known network falls through to this production lookup when the test id has
        // no entry. The lookup throws IllegalStateException with this message if the block id is
        // absent too.
        return checkNotNull(unitMap[admobBlockId]) {
            "Unit not found, admobBannerId=$admobBlockId, networkId=$networkId"
        }
    }

    val canRequestAds: Boolean
        get() = true

    val personizedAdsAllowed: Boolean
        get() = true

    companion object {
        /**
         * When true, resolveUnitId swaps production block ids for their entries in
         * admobUnitIdToTestIdMap.
         */
        @JvmField
        val IS_TESTING = false

        // -----------------------------------------------------
        // region ADMOB BLOCK IDS

        const val ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID"
        const val ADMOB_TEST_APP_OPEN_ID = "ca-app-pub-3940256099942544/3419835294"
        const val ADMOB_APP_OPEN_ID = "YOUR_ADMOB_APP_OPEN_ID"
        const val ADMOB_TEST_BANNER_ID = "ca-app-pub-3940256099942544/6300978111"
        const val ADMOB_BANNER_ID = "YOUR_ADMOB_BANNER_ID"
        const val ADMOB_BANNER_RADAR_ID = "YOUR_ADMOB_BANNER_RADAR_ID"
        const val ADMOB_TEST_NATIVE_ID = "ca-app-pub-3940256099942544/2247696110"
        const val ADMOB_EXIT_NATIVE_ID = "YOUR_ADMOB_EXIT_NATIVE_ID"
        /**
         * This id has a "myTarget" entry but no "huawei" entry or yandex mapping, so resolveUnitId
         * throws for those two networks.
         */
        const val ADMOB_NATIVE_LOCATION_SEARCH_ID = "YOUR_ADMOB_NATIVE_LOCATION_SEARCH_ID"

        const val MY_TARGET_TEST_NATIVE_SLOT_ID = 6590
        const val MY_TARGET_NATIVE_SLOT_ID = 0
        const val MY_TARGET_NATIVE_LOCATION_SEARCH_ID = 0

        // myTarget tests
        const val MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID = 794557
        const val MY_TARGET_TEST_REWARDED_SLOT_ID = 45101

        const val MY_TARGET_BANNER_SLOT_ID_1 = 0
        /**
         * The banner and radar banner entries in networkToUnitMap alias the _1 and _2 slots, so
         * changing those slots changes what myTarget is given.
         */
        const val MY_TARGET_BANNER_SLOT_ID = MY_TARGET_BANNER_SLOT_ID_1
        const val MY_TARGET_BANNER_SLOT_ID_2 = 0
        const val MY_TARGET_NATIVE_SLOT_ID_1 = 0
        const val MY_TARGET_NATIVE_SLOT_ID_2 = 0
        const val MY_TARGET_RADAR_BANNER_SLOT_ID = MY_TARGET_BANNER_SLOT_ID_2

        const val ADMOB_TEST_REWARDED_ID = "ca-app-pub-3940256099942544/5224354917"
        const val ADMOB_LANDSCAPE_REWARDED_VIDEO_ID = "YOUR_ADMOB_LANDSCAPE_REWARDED_VIDEO_ID"
        const val ADMOB_TEST_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712"
        const val ADMOB_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID"
        /**
         * Both interstitial ids share ADMOB_TEST_INTERSTITIAL_ID as their test id. Neither appears
         * in mapYandexBlockId, so resolveUnitId("yandex", …) throws for them.
         */
        const val ADMOB_POST_SPLASH_INTERSTITIAL_ID = "YOUR_ADMOB_POST_SPLASH_INTERSTITIAL_ID"

        // myTarget ad slot ids
        const val MY_TARGET_REWARDED_SLOT_ID = 0

        /** Admob test ad block ids by production admob ad block id */
        val admobUnitIdToTestIdMap: Map<String, String> = mapOf(
            Pair(ADMOB_BANNER_ID, ADMOB_TEST_BANNER_ID),
            Pair(ADMOB_BANNER_RADAR_ID, ADMOB_TEST_BANNER_ID),
            Pair(ADMOB_INTERSTITIAL_ID, ADMOB_TEST_INTERSTITIAL_ID),
            Pair(ADMOB_APP_OPEN_ID, ADMOB_TEST_APP_OPEN_ID),
            Pair(ADMOB_POST_SPLASH_INTERSTITIAL_ID, ADMOB_TEST_INTERSTITIAL_ID),
            Pair(ADMOB_LANDSCAPE_REWARDED_VIDEO_ID, ADMOB_TEST_REWARDED_ID),
            Pair(ADMOB_EXIT_NATIVE_ID, ADMOB_TEST_NATIVE_ID),
            Pair(ADMOB_NATIVE_LOCATION_SEARCH_ID, ADMOB_TEST_NATIVE_ID)
        )

        /** Per network (e.g. Huawei or myTarget), maps admob ad block ids to the network's ad block ids */
        private val networkToUnitMap: Map<String, Map<String, String>> = mapOf(
            "huawei" to mapOf(
                Pair(ADMOB_BANNER_ID, HUAWEI_BANNER_ID),
                Pair(ADMOB_BANNER_RADAR_ID, HUAWEI_BANNER_ID),
                Pair(ADMOB_INTERSTITIAL_ID, HUAWEI_INTERSTITIAL_ID),
                Pair(ADMOB_LANDSCAPE_REWARDED_VIDEO_ID, HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID),
                Pair(ADMOB_EXIT_NATIVE_ID, HUAWEI_EXIT_NATIVE_ID),
                Pair(ADMOB_TEST_BANNER_ID, HUAWEI_TEST_BANNER_ID),
                Pair(ADMOB_TEST_INTERSTITIAL_ID, HUAWEI_TEST_INTERSTITIAL_ID),
                Pair(ADMOB_TEST_REWARDED_ID, HUAWEI_TEST_REWARDED_ID),
                Pair(ADMOB_TEST_NATIVE_ID, HUAWEI_TEST_NATIVE_ID)
            ),
            "myTarget" to mapOf(
                Pair(ADMOB_BANNER_ID, MY_TARGET_BANNER_SLOT_ID.toString()),
                Pair(ADMOB_BANNER_RADAR_ID, MY_TARGET_RADAR_BANNER_SLOT_ID.toString()),
                Pair(ADMOB_LANDSCAPE_REWARDED_VIDEO_ID, MY_TARGET_REWARDED_SLOT_ID.toString()),
                Pair(ADMOB_EXIT_NATIVE_ID, MY_TARGET_NATIVE_SLOT_ID.toString()),
                Pair(ADMOB_NATIVE_LOCATION_SEARCH_ID, MY_TARGET_NATIVE_LOCATION_SEARCH_ID.toString()),
                Pair(ADMOB_TEST_BANNER_ID, MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID.toString()),
                Pair(ADMOB_TEST_REWARDED_ID, MY_TARGET_TEST_REWARDED_SLOT_ID.toString()),
                Pair(ADMOB_TEST_NATIVE_ID, MY_TARGET_TEST_NATIVE_SLOT_ID.toString())
            )
        )
        // endregion

        // -----------------------------------------------------
        // region HUAWEI AD BLOCK IDS

        // test ones
        const val HUAWEI_TEST_BANNER_ID = "testw6vs28auh3"
        /**
         * These are the targets of networkToUnitMap["huawei"] for the four admob test ids, so the
         * huawei network receives them when IS_TESTING is on.
         */
        const val HUAWEI_TEST_REWARDED_ID = "testx9dtjwj8hp"
        const val HUAWEI_TEST_INTERSTITIAL_ID = "testb4znbuh3n2"
        const val HUAWEI_TEST_NATIVE_ID = "testy63txaom86"

        /**
         * HUAWEI_BANNER_ID serves both ADMOB_BANNER_ID and ADMOB_BANNER_RADAR_ID.
         */
        const val HUAWEI_BANNER_ID = "YOUR_HUAWEI_BANNER_ID"
        const val HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID = "YOUR_HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID"
        const val HUAWEI_INTERSTITIAL_ID = "YOUR_HUAWEI_INTERSTITIAL_ID"
        const val HUAWEI_EXIT_NATIVE_ID = "YOUR_HUAWEI_EXIT_NATIVE_ID"
    }
}
