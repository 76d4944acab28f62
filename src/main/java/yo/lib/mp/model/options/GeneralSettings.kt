/*
 * Keeps app state in the host AppSettings store: each property or get/set pair reads or writes one
 * stored value under a fixed string key, with nothing cached here, so every read goes to
 * AppSettings and a value set is seen by the next read. The key strings are the stored names, so
 * changing one leaves the value under the old key unread. String getters pass null as the default,
 * except clientId, which turns both a missing value and null into an empty string.
 */
package yo.lib.mp.model.options

import host.AppSettings

/**
 * App state that is not a user option: counters, timestamps, the client id, the server domains
 * and the ad providers last used. Kept in [AppSettings].
 */
object GeneralSettings {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. The L on the last factor makes
     * the product a Long.
     */
    const val NEW_LANDSCAPES_CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L

    /**
     * Read and written through AppSettings on each access, so an increment such as
     * activitySessionCount++ is one getLong followed by one setLong.
     */
    @JvmStatic
    var activitySessionCount: Long
        get() = AppSettings.getLong("activitySessionCount")
        set(value) = AppSettings.setLong("activitySessionCount", value)

    @JvmStatic
    var appPauseTimestamp: Long
        get() = AppSettings.getLong("appPauseTimestamp")
        set(value) = AppSettings.setLong("appPauseTimestamp", value)

    @JvmStatic
    fun getAppDestroyTimestamp(): Long = AppSettings.getLong("appDestroyTimestamp")

    @JvmStatic
    fun setAppDestroyTimestamp(value: Long) = AppSettings.setLong("appDestroyTimestamp", value)

    /**
     * An empty string until the client id is made.
     */
    @JvmStatic
    val clientId: String
        get() = AppSettings.getString("clientId", "") ?: ""

    /**
     * Pairs with the read-only clientId property above; the value is stored as given, so setting
     * an empty string makes clientId read as though none was made.
     */
    @JvmStatic
    fun setClientId(value: String) = AppSettings.setString("clientId", value)

    /**
     * Null when no domain is stored.
     */
    @JvmStatic
    fun getServerRootDomain(): String? = AppSettings.getString("serverRootDomain", null)

    @JvmStatic
    fun setServerRootDomain(value: String?) = AppSettings.setString("serverRootDomain", value)

    /**
     * A root domain the user (or a test) set; it wins over the server and remote config ones.
     */
    @JvmStatic
    fun getUserRootDomain(): String? = AppSettings.getString("userRootDomain", null)

    @JvmStatic
    fun setUserRootDomain(value: String?) = AppSettings.setString("userRootDomain", value)

    /**
     * These flags default to false, so a store that lacks the key reads them as false until a
     * setter writes true.
     */
    @JvmStatic
    fun getAreLegacyLandscapesMovedToStorage(): Boolean = AppSettings.getBoolean("areLegacyLandscapesMovedToStorage", false)

    @JvmStatic
    fun setAreLegacyLandscapesMovedToStorage(value: Boolean) = AppSettings.setBoolean("areLegacyLandscapesMovedToStorage", value)

    @JvmStatic
    fun isFixAerisStationPrefixesMigrated(): Boolean = AppSettings.getBoolean("fixAerisStationPrefixesMigrated", false)

    @JvmStatic
    fun setFixAerisStationPrefixesMigrated(value: Boolean) = AppSettings.setBoolean("fixAerisStationPrefixesMigrated", value)

    @JvmStatic
    fun isLocationOnboardingSeen(): Boolean = AppSettings.getBoolean("locationOnboardingSeen", false)

    @JvmStatic
    fun setLocationOnboardingSeen(value: Boolean) = AppSettings.setBoolean("locationOnboardingSeen", value)

    @JvmStatic
    fun isNewLandscapesNotificationPending(): Boolean = AppSettings.getBoolean("newLandscapesNotificationPending", false)

    @JvmStatic
    fun setNewLandscapesNotificationPending(value: Boolean) = AppSettings.setBoolean("newLandscapesNotificationPending", value)

    @JvmStatic
    fun getNewLandscapesCheckGmt(): Long = AppSettings.getLong("newLandscapesCheckGmt")

    @JvmStatic
    fun setNewLandscapesCheckGmt(value: Long) = AppSettings.setLong("newLandscapesCheckGmt", value)

    @JvmStatic
    fun getNextFilesPurgeGmt(): Long = AppSettings.getLong("nextFilesPurgeGmt")

    @JvmStatic
    fun setNextFilesPurgeGmt(value: Long) = AppSettings.setLong("nextFilesPurgeGmt", value)

    @JvmStatic
    fun getRuConfigFetchPolicy(): String? = AppSettings.getString("ruConfigFetchPolicy", null)

    @JvmStatic
    fun setRuConfigFetchPolicy(value: String?) = AppSettings.setString("ruConfigFetchPolicy", value)

    @JvmStatic
    fun getRuConfigLastDownloadGmt(): Long = AppSettings.getLong("ruConfigLastDownloadGmt")

    @JvmStatic
    fun setRuConfigLastDownloadGmt(value: Long) = AppSettings.setLong("ruConfigLastDownloadGmt", value)

    /**
     * The counter is stored as a Long: the setter widens the Int and the getter narrows it with
     * toInt, so any value set here reads back unchanged.
     */
    @JvmStatic
    fun getSavedMelvaDexCounter(): Int = AppSettings.getLong("savedMelvaDexCounter").toInt()

    @JvmStatic
    fun setSavedMelvaDexCounter(value: Int) = AppSettings.setLong("savedMelvaDexCounter", value.toLong())

    @JvmStatic
    fun getLastHomeCountryCode(): String? = AppSettings.getString("lastHomeCountryCode", null)

    @JvmStatic
    fun setLastHomeCountryCode(value: String?) = AppSettings.setString("lastHomeCountryCode", value)

    /**
     * Provider lists are stored as opaque strings with no parsing or checks here; null is the
     * default when nothing is stored.
     */
    @JvmStatic
    fun getLastBannerProviders(): String? = AppSettings.getString("lastBannerProviders", null)

    @JvmStatic
    fun setLastBannerProviders(value: String?) = AppSettings.setString("lastBannerProviders", value)

    @JvmStatic
    fun getLastNativeProviders(): String? = AppSettings.getString("lastNativeProviders", null)

    @JvmStatic
    fun setLastNativeProviders(value: String?) = AppSettings.setString("lastNativeProviders", value)

    @JvmStatic
    fun getLastRewardedProviders(): String? = AppSettings.getString("lastRewardedProviders", null)

    @JvmStatic
    fun setLastRewardedProviders(value: String?) = AppSettings.setString("lastRewardedProviders", value)

    /**
     * The last good provider id for each ad kind (banner, native and rewarded) sits under its own
     * key, apart from the provider lists above.
     */
    @JvmStatic
    fun getLastGoodBannerProviderId(): String? = AppSettings.getString("lastGoodBannerProviderId", null)

    @JvmStatic
    fun setLastGoodBannerProviderId(value: String?) = AppSettings.setString("lastGoodBannerProviderId", value)

    @JvmStatic
    fun getLastGoodNativeProviderId(): String? = AppSettings.getString("lastGoodNativeProviderId", null)

    @JvmStatic
    fun setLastGoodNativeProviderId(value: String?) = AppSettings.setString("lastGoodNativeProviderId", value)

    @JvmStatic
    fun getLastGoodRewardedProviderId(): String? = AppSettings.getString("lastGoodRewardedProviderId", null)

    @JvmStatic
    fun setLastGoodRewardedProviderId(value: String?) = AppSettings.setString("lastGoodRewardedProviderId", value)
}
