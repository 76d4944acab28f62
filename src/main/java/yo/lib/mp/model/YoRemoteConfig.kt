/*
 * Wraps a platform remote-config bridge: it reads typed parameters, derives app decisions from
 * them, and keeps a roughly hourly download cycle going. start() marks the object started, builds
 * the timer, pushes the cached values into the model, then either starts a download or schedules
 * the next tick. Each download task's start signal records the attempt time and remembers the task
 * as pending. Its finish signal clears that task; on success it applies values, stores the success
 * time, flushes and dispatches onChange, and it reschedules while started. Both timestamps live in
 * LocalStore through companion properties, so they survive restarts and are shared by every
 * instance.
 */
package yo.lib.mp.model

import app.download.EnableFlag
import app.services.CrashlyticsFacade
import app.services.PlatformBridge
import build.BuildFlags
import host.AppSettings as LocalStore
import app.time.GuideTimer
import time.TimeUtils
import util.NameHashes
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task2
import core.DebugFlags
import core.Log
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.weather.WeatherManager
import kotlin.math.max
import kotlin.math.min

class YoRemoteConfig(@JvmField var service: PlatformBridge) {
    @JvmField
    var onChange = Signal()
    @Suppress("PropertyName")
    private var _isStarted = false
    /**
     * Assigned only in start(), so any path that reaches scheduleNextDownloadTick before start()
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var nextDownloadTimer: GuideTimer
    /**
     * Set by downloadStarted and cleared by downloadFinish; while it is non-null a fetch is in
     * flight, and start() uses this to avoid launching a second one.
     */
    private var pendingDownloadTask: Task2? = null

    /**
     * One listener instance is registered on the timer, and every tick launches a fresh download
     * task.
     */
    private val tickDownloadTimer = object : rs.lib.mp.event.ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            tickDownload()
        }
    }

    /**
     * Values are applied before the success timestamp is written and flushed, and onChange fires
     * last so listeners see the updated model.
     */
    private fun downloadSuccess() {
        updateYoModel()
        downloadTimestamp = TimeUtils.getCurrentGmtTime()
        service.flush()
        onChange.dispatch()
    }

    /**
     * Plans the next download task.
     */
    private fun scheduleNextDownloadTick() {
        val now = TimeUtils.getCurrentGmtTime()
        val lastDownloadAttempt = downloadAttemptTimestamp
        // With no recorded attempt, the full hour is used.
        var period: Long = 60 * 60 * 1000
        if (lastDownloadAttempt != 0L) {
            // The remaining part of the hour since the last attempt; for example, an attempt 40
            // minutes ago gives 20 minutes, or 1,200,000 ms.
            period = lastDownloadAttempt + 60 * 60 * 1000 - now
        }
        if (DEBUG_NO_CACHE) {
            period = 30000
        }
        // An overdue attempt is retried after one minute; for example, an attempt two hours ago
        // gives minus one hour, which is replaced by 60,000 ms.
        if (period < 0) period = 60 * 1000
        nextDownloadTimer.setDelay(period)
        // Reset comes before start so the countdown restarts from the new delay and not from any
        // earlier tick.
        nextDownloadTimer.reset()
        nextDownloadTimer.start()
    }

    private fun startDownloadTask() {
        val myDownloadTask = createDownloadTask()
        myDownloadTask.start()
    }

    /**
     * A task that is still pending is only reported as a non-fatal; a new download starts anyway.
     */
    private fun tickDownload() {
        if (pendingDownloadTask != null) {
            CrashlyticsFacade.recordException(IllegalStateException("myPendingDownloadTask is not null"))
        }

        startDownloadTask()
    }

    /**
     * Pushes config values into other model singletons; it runs at start with cached values and
     * again after each successful download.
     */
    private fun updateYoModel() {
        YoModel.locationManager.setTransientWeatherRadiusMeters(
            getLongParameter(TRANSIENT_WEATHER_RADIUS_METERS))
        // Passes the lock state through unchanged.
        EnableFlag.setEnabled(serverAccessLock)
        WeatherManager.firstHomeProviderIsDefault =
            getBoolean(FIRST_HOME_WEATHER_PROVIDER_IS_DEFAULT)
        GeneralSettings.setRuConfigFetchPolicy(getString(RU_CONFIG_FETCH_POLICY))
    }

    var isStarted: Boolean
        get() = _isStarted
        set(value) {
            _isStarted = value
        }

    /**
     * Positive if the server value is greater than the build version.
     */
    fun compareParamWithBuildVersion(paramName: String): Int {
        // A missing or empty server value is treated as "0".
        val versionString = service.getString(paramName) ?: "0"
        var version: String? = versionString
        if (version == "") version = "0"
        if (BuildFlags.isAndroid()) {
            // On Android the numeric version code is compared; a non-numeric value counts as 0.
            // For example, "1200" against code 1150 returns a positive result.
            return (version!!.toLongOrNull() ?: 0L).compareTo(BuildFlags.getVersionCode())
        }

        Log.i("compareParamWithBuildVersion(), versionString=$version, MpSystem.buildVersion=${BuildFlags.getVersion()}")
        // Other platforms compare the server string with the build version string.
        return NameHashes.compareVersions(version, BuildFlags.getVersion())
    }

    fun createDownloadTask(): Task2 {
        // The argument is the cache expiration in seconds, 3300, or 0 in no-cache debug mode.
        val task = service.createDelayTask(if (DEBUG_NO_CACHE) 0L else CACHE_EXPIRATION_SEC)
        // Signals are wired before the task is returned; the caller must start it, as
        // startDownloadTask does.
        task.onStartSignal.add { downloadStarted(task) }
        task.onFinishSignal.add { downloadFinish(task) }
        return task
    }

    fun downloadFinish(task: Task2) {
        // Cleared whatever the result, so the next tick does not report a stale pending task.
        pendingDownloadTask = null
        if (task.isSuccess) {
            downloadSuccess()
        }

        // Failed downloads also reschedule. Because the attempt time was stored at start, the
        // retry lands about an hour after that attempt.
        if (isStarted) scheduleNextDownloadTick()
    }

    fun downloadStarted(pendingDownloadTask: Task2) {
        val now = TimeUtils.getCurrentGmtTime()
        val lastDownloadAttempt = downloadAttemptTimestamp
        if (lastDownloadAttempt != 0L) {
            val freshness = now - lastDownloadAttempt
            // An earlier attempt within the last 50 minutes is reported with its age in minutes,
            // for example 20.0 for one made 20 minutes ago. This only happens outside debug and
            // no-cache modes, and it never stops the fetch.
            if (freshness > 0 && freshness < 50 * 60000) {
                val failureIf = !DEBUG_NO_CACHE && !DebugFlags.isDebug
                if (failureIf) {
                    val reporter = CrashlyticsFacade
                    reporter.setFloat("lastFetchAge", (freshness / 60000.0f))
                    reporter.recordException(RuntimeException("Remote config is fetched too much frequently"))
                }
            }
        }
        // Recorded when the fetch starts and not when it finishes, so failed fetches also count
        // toward the hourly spacing.
        downloadAttemptTimestamp = now
        this.pendingDownloadTask = pendingDownloadTask
    }

    // PUBLIC METHODS -------------------------------------------------------

    fun getBoolean(key: String): Boolean = service.getString(key).toBoolean()

    fun getLongParameter(key: String): Long = service.getLong(key)

    /**
     * On the Huawei store, a month SKU value of "unlimited_monthly" is swapped for
     * "unlimited_monthly_fixed"; every other key and value passes through unchanged.
     */
    fun getString(key: String): String? = service.getString(key).let {
        if (MONTH_SKU == key && "unlimited_monthly" == it && YoModel.store == Store.HUAWEI) {
            return "unlimited_monthly_fixed"
        }

        it
    }

    /**
     * Throws IllegalStateException when the parameter is absent.
     */
    fun requireString(key: String): String = checkNotNull(getString(key))

    fun isProviderLimitedInBackground(providerId: String?): Boolean {
        // An absent parameter limits no provider. The value "all" limits every provider, including
        // a null id.
        val value = getString(LIMIT_BACKGROUND_WEATHER) ?: return false
        if (LIMITED_BACKGROUND_WEATHER_PROVIDER_ALL == value) return true
        if (providerId == null) return false
        val limitedProviderIdList =
            value.split(LIMITED_BACKGROUND_WEATHER_PROVIDER_SEPARATOR_REGEX.toRegex()).toTypedArray()
        for (id in limitedProviderIdList) {
            if (providerId.equals(id, ignoreCase = false)) {
                return true
            }
        }
        return false
    }

    val canUnlockForRu: Boolean
        get() = getBoolean(CAN_UNLOCK_FOR_RU)

    val releaseVersionCode: Long
        get() = getLongParameter(RELEASE_VERSION_CODE)

    /*
    Lock if the server parameter is set OR the build is older than the supplied version code.
     */
    val serverAccessLock: Boolean
        get() =
            service.containsKey(INTERNET_ACCESS_LOCK) || compareParamWithBuildVersion(
                INTERNET_ACCESS_LOCK_BEFORE_VERSION_CODE
            ) > 0

    /**
     * Cached values are applied before any fetch. If a fetch is due but one is already pending,
     * start() returns without scheduling, because that task's finish handler will schedule the
     * next tick.
     */
    fun start() {
        isStarted = true
        // The delay given here is replaced in scheduleNextDownloadTick before the timer is
        // started.
        nextDownloadTimer = GuideTimer(60 * 60 * 1000, 1)
        nextDownloadTimer.onTick.add(tickDownloadTimer)
        updateYoModel()
        if (isDownloadRequired) {
            if (pendingDownloadTask != null) {
                return
            }
            startDownloadTask()
        } else {
            scheduleNextDownloadTick()
        }
    }

    /**
     * Discount in percent, 0 when there is no discount.
     */
    val discountPercent: Int
        get() {
            // Checked in order: no sale gives 0; on RuStore, an active promo gives a fixed 40 and
            // a non-zero RuStore parameter wins next; otherwise the key depends on whether
            // subscriptions are powered.
            val licenseManager = YoModel.licenseManager
            if (!YoModel.isSaleAvailable) {
                return 0
            }

            if (YoModel.isRustore) {
                if (isRustorePromoEvent) {
                    return 40
                }
                val rustoreDiscountPercent = service.getLong(RUSTORE_SUBSCRIPTION_DISCOUNT_PERCENT)
                if (rustoreDiscountPercent != 0L) {
                    return rustoreDiscountPercent.toInt()
                }
            }

            val discountPercentParam =
                if (licenseManager.isSubscriptionPowered()) SUBSCRIPTION_DISCOUNT_PERCENT else DISCOUNT_PERCENT
            return service.getLong(discountPercentParam).toInt()
        }

    /**
     * Throws when the parameter is absent; the placeholder host "skyapp.example" is replaced with
     * the app's root domain.
     */
    val forecaRadarBaseUrl: String get() {
        val string = checkNotNull(getString(FORECA_RADAR_BASE_URL))
        return string.replace("skyapp.example", YoModel.rootDomain, ignoreCase = false)
    }

    val isAggressiveBackgroundDownloadAllowed: Boolean
        get() {
            // On Android it is allowed only below the configured API level, so a missing value of
            // 0 forbids it there; other platforms always allow it.
            val apiLevel = service.getLong(AGGRESSIVE_BACKGROUND_DOWNLOAD_FORBIDDEN_SINCE_ANDROID_API)
            return if (BuildFlags.isAndroid()) BuildFlags.getAndroidApiLevel() < apiLevel else true
        }

    val medMaskPercent: Float
        get() {
            // Percent becomes a fraction clamped to 0..1; for example, 35 gives 0.35, 150 gives
            // 1.0 and -5 gives 0.0.
            val v = service.getLong(MED_MASK_PERCENT) / 100f
            return min(1f, max(0f, v))
        }

    val rustorePromoEventId: String
        get() = service.getString(RUSTORE_PROMO_EVENT_ID) ?: ""

    val isDownloadRequired: Boolean
        get() {
            // Without a recorded successful download a fetch is always required. Otherwise it is
            // skipped only when the last attempt was within the hour; for example, 30 minutes ago
            // gives false and 61 minutes ago gives true.
            if (!wasDownloaded) return true
            val now = TimeUtils.getCurrentGmtTime()
            val lastDownloadAttempt = downloadAttemptTimestamp
            return if (lastDownloadAttempt != 0L && now - lastDownloadAttempt <= 60 * 60 * 1000 && !DEBUG_NO_CACHE) {
                false
            } else {
                true
            }
        }

    val isHttpsBroken: Boolean
        get() {
            // Only Android can report broken HTTPS, and only below the configured API level.
            if (!BuildFlags.isAndroid()) return false
            val apiLevel = getLongParameter(HTTPS_STABLE_SINCE_ANDROID_API)
            return BuildFlags.getAndroidApiLevel() < apiLevel
        }

    val isMandatoryUpdateRequired: Boolean
        get() = BuildFlags.getVersionCode() < getLongParameter(MANDATORY_VERSION_CODE)

    val isNewReleaseAvailable: Boolean
        get() = BuildFlags.getVersionCode() < releaseVersionCode

    val isRustorePromoEvent: Boolean
        get() {
            // The promo needs RuStore and the presence of the enabled key, whatever its value. It
            // then runs from the parsed start date for dayCount full 24-hour days; for example,
            // dayCount 3 ends 259,200,000 ms after the start.
            if (!YoModel.isRustore) return false
            if (!service.containsKey(RUSTORE_PROMO_EVENT_ENABLED)) return false
            val now = TimeUtils.getCurrentLocalTime()
            val startLocalDate =
                TimeUtils.parseLocalDate(service.getString(RUSTORE_PROMO_EVENT_START_LOCAL_DATE))
            if (TimeUtils.isUndefined(startLocalDate)) return false
            if (startLocalDate > now) return false
            val dayLengthMs = 86_400_000L
            val dayCount = service.getLong(RUSTORE_PROMO_EVENT_DAY_COUNT)
            if (dayCount <= 0) return false
            return now < startLocalDate + dayCount * dayLengthMs
        }

    /**
     * True if a successful download was ever recorded.
     */
    val wasDownloaded: Boolean
        get() = !TimeUtils.isUndefined(downloadTimestamp)

    fun getWeatherDownloadOnUserEntranceTimeoutMs(requestId: String): Long {
        // Only "current" and "forecast" are accepted; any other id is recorded and then error()
        // throws IllegalStateException.
        if (!(requestId == "current" || requestId == "forecast")) {
            CrashlyticsFacade.setString("requestId", requestId)
            error("Unexpected requestId")
        }
        // For example, "current" reads the key "current_download_on_user_entrance_timeout_sec".
        val name = requestId + POSTFIX_WEATHER_DOWNLOAD_ON_USER_ENTRANCE_TIMEOUT_SEC
        val timeoutSec = getLongParameter(name)
        // Outside debug builds, any value below 300, including -1, is reported and yields -1. In
        // debug, -1 passes through and other values convert to milliseconds; for example, 600
        // gives 600,000.
        if (timeoutSec < 300 && !DebugFlags.isDebug) {
            val reporter = CrashlyticsFacade
            reporter.setLong("timeoutSec", timeoutSec)
            reporter.recordException(IllegalStateException("timeoutSec is less than expected, skipped"))
            return -1
        }
        return if (timeoutSec != -1L) timeoutSec * 1000 else -1
    }

    fun toShowPostSplashInterstitial(): Boolean {
        val enabled = getBoolean(POST_SPLASH_INTERSTITIAL)
        val activitySessionCount = GeneralSettings.activitySessionCount
        val minimalLaunchCount = getLongParameter(PSI_MINIMAL_LAUNCH_COUNT)
        // Requires both the flag to be on and enough activity sessions. For example, with
        // a minimum of 3, the third session qualifies.
        return enabled && activitySessionCount >= minimalLaunchCount
    }

    companion object {
        const val AD_SET_LOCATION = "ad_set_location"
        const val FIVE_STAR_TRICK = "five_star_trick"

        /** When TRUE, makes the client think that cache is always expired. */
        @JvmField
        var DEBUG_NO_CACHE = false

        /**
         * Expiration time of downloaded configuration.
         */
        val CACHE_EXPIRATION_SEC = (55 * 60L).coerceAtLeast(0)
        const val DOWNLOAD_INTERVAL_MS = 60 * 60 * 1000L
        const val EXIT_AD_MINIMAL_LAUNCH_COUNT = "exit_ad_minimal_launch_count"
        const val EXIT_AD_SHOW_AGAIN_CHECKBOX = "exit_ad_show_again_checkbox"
        const val EXIT_AD_HIDE_CHECKBOX_LAUNCH_COUNT = "exit_ad_hide_checkbox_launch_count"
        const val HIDE_LANDSCAPE_BANNER = "hide_landscape_banner"
        const val INTERSTITIAL_MINIMAL_LAUNCH_COUNT = "interstitial_minimal_launch_count"
        const val INTERSTITIAL_TIMEOUT_SEC = "interstitial_timeout_sec"
        const val INTERSTITIAL_FIRST_SKIP_COUNT = "interstitial_first_skip_count"
        const val YANDEX_NATIVE_POPUP_ID = "yandex_native_popup_id"
        const val OVERFLOW_NOTIFICATION_NOT_AD = "overflow_notification_not_ad"
        const val OVERFLOW_NOTIFICATION_TEXT = "overflow_notification_text"
        const val OVERFLOW_NOTIFICATION_URL = "overflow_notification_url"
        private const val LIMIT_BACKGROUND_WEATHER = "limit_background_weather"
        const val MANDATORY_VERSION_CODE = "mandatory_version_code"
        const val LOCATION_ONBOARDING = "location_onboarding"
        const val POST_SPLASH_INTERSTITIAL = "post_splash_interstitial"
        const val WALLPAPER_FULL_SCREEN_DEFAULT = "wallpaper_full_screen_default"
        const val PSI_LOAD_TIMEOUT_SEC = "psi_load_timeout_sec"
        const val PSI_DISPLAY_TIMEOUT_SEC = "psi_display_timeout_sec"
        const val PSI_MINIMAL_LAUNCH_COUNT = "psi_minimal_launch_count"
        const val PSI_BUY_UNLIMITED_TIMEOUT_SEC = "psi_buy_unlimited_timeout_sec"
        const val PHOTO_LANDSCAPE_MAGIC_PARALLAX = "photo_landscape_magic_parallax"
        const val FILLWORDS_SHOW_MENU_ITEM = "fillwords_show_menu_item"

        const val RAIN_NOTIFICATION_CHECKS_WEATHER = "rain_notification_checks_weather"
        const val RU_ADS = "ru_ads"
        const val RU_AD_PROVIDERS = "ru_ad_providers"
        const val RU_CONFIG_FETCH_POLICY = "ru_config_fetch_policy"
        const val SBER_PUBLISH_URL = "sber_publish_url"
        const val POLICY_ALWAYS = "always"
        const val POLICY_CONDITION = "condition"
        const val RUSTORE_PROMO_EVENT_AUTHORED_LANDSCAPE = "rustore_authored_landscape"

        /**
         * Both timestamps are kept as formatted strings in LocalStore. wasDownloaded tests this
         * one with TimeUtils.isUndefined, while the attempt timestamp is compared with 0L.
         */
        var downloadTimestamp: Long
            get() = TimeUtils.parseTimestamp(LocalStore.getString("remoteConfigDownloadTimestamp"))
            set(value) {
                LocalStore.setString("remoteConfigDownloadTimestamp", TimeUtils.formatTimestamp(value))
            }
        var downloadAttemptTimestamp: Long
            get() = TimeUtils.parseTimestamp(LocalStore.getString("remoteConfigDownloadAttemptTimestamp"))
            set(value) {
                LocalStore.setString("remoteConfigDownloadAttemptTimestamp", TimeUtils.formatTimestamp(value))
            }

        private const val FORECA_RADAR_BASE_URL = "foreca_radar_base_url"
        const val FORECA_RADAR_ENABLED = "foreca_radar_enabled"
        const val FORECA_RADAR_US_ENABLED = "foreca_radar_us_enabled"
        const val FORECA_RADAR_LOGIN = "network_id_new"
        const val FORECA_RADAR_PASSWORD = "content_provider_id_new"

        const val RADAR_PRELOAD_FRAME_COUNT = "radar_preload_frame_count"
        const val RADAR_LOAD_CAPS_ON_MAIN_WINDOW_OPEN = "radar_load_caps_on_main_window_open"
        const val RADAR_LOAD_HIGH_RES_TILES = "radar_load_high_res_tiles"
        const val RADAR_CAPABILITIES_EXPIRED_TIMEOUT_MIN =
            "radar_capabilities_expired_timeout_min"
        const val FIVE_STAR_TRICK_MIN_STARS = "five_star_trick_min_stars"
        const val POSTFIX_WEATHER_DOWNLOAD_ON_USER_ENTRANCE_TIMEOUT_SEC = "_download_on_user_entrance_timeout_sec"
        const val PURGE_APPDATA = "purge_appdata"
        const val RELEASE_VERSION_CODE = "release_version_code"
        const val IS_BELARUS = "is_belarus"
        const val IS_RUSSIA = "is_russia"
        const val RUSTORE_PROMO_EVENT_DAY_COUNT = "rustore_promo_event_day_count"
        const val RUSTORE_PROMO_EVENT_START_LOCAL_DATE = "rustore_promo_event_start_local_date"
        const val RUSTORE_PROMO_EVENT_ID = "rustore_promo_event_id"
        const val RUSTORE_PROMO_EVENT_ENABLED = "rustore_promo_event_enabled"

        const val SCHEDULE_DOWNLOADS_WHEN_FOREGROUND_SERVICE_2 =
            "schedule_downloads_when_foreground_service_2"
        const val AGGRESSIVE_BACKGROUND_DOWNLOAD_FORBIDDEN_SINCE_ANDROID_API =
            "aggressive_background_download_forbidden_since_android_api"
        const val DISABLE_JOB_CONTROLLER_IF_AGGRESSIVE_BACKGROUND_DOWNLOAD_ALLOWED =
            "disable_job_controller_if_aggressive_background_download_allowed"
        const val ROOT_DOMAIN = "root_domain"
        const val CAN_UNLOCK_FOR_RU = "can_unlock_for_ru"
        const val MONTH_SKU = "month_sku"
        const val YEAR_SKU = "year_sku"
        const val IN_APP_REVIEWS = "in_app_reviews"
        const val INTERNET_ACCESS_LOCK_BEFORE_VERSION_CODE =
            "internet_access_lock_before_version_code"
        private const val DISCOUNT_PERCENT = "discount_percent"
        private const val SUBSCRIPTION_DISCOUNT_PERCENT = "subscription_discount_percent"
        private const val RUSTORE_SUBSCRIPTION_DISCOUNT_PERCENT = "rustore_subscription_discount_percent"
        const val LIMIT_BACKGROUND_WEATHER_DELAY_MS = "limit_background_weather_delay_ms"
        const val FIRST_HOME_WEATHER_PROVIDER_IS_DEFAULT =
            "first_home_weather_provider_is_default"

        const val TEMPERATURE_LEAP_THRESHOLD = "temperature_leap_threshold"

        const val TRANSIENT_WEATHER_RADIUS_METERS = "transient_weather_radius_meters"

        const val MED_MASK_PERCENT = "med_mask_percent"

        const val SHOW_DISTRICT_IN_HEADER = "show_region_in_header"
        const val SHOW_WEATHER_IN_LOCATION_SEARCH = "show_weather_in_location_search"
        const val PAYMENT_IS_BACK_RU = "payment_is_back_ru"

        const val HTTPS_STABLE_SINCE_ANDROID_API = "https_stable_since_android_api"
        const val INTERNET_ACCESS_LOCK = "internet_access_lock"
        const val JOB_CONTROLLER_UPDATE_INTERVAL_MINUTES =
            "job_controller_update_interval_minutes"
        const val FULL_VERSION_PRICE = "full_version_price"
        const val SALE_YEAR_SKU = "sale_year_sku"
        const val SHOW_RADAR_BUTTON = "show_radar_button"
        const val SIMPLE_BANNER_POLICY = "simple_banner_policy"
        const val YANDEX_BANNER_ID = "yandex_banner_id"
        const val YANDEX_BANNER_RADAR_ID = "yandex_banner_radar_id"
        const val YANDEX_REWARDED_VIDEO_ID = "yandex_rewarded_video_id"

        private const val LIMITED_BACKGROUND_WEATHER_PROVIDER_ALL = "all"

        /**
         * The pipe is escaped because the string is compiled into a regex, where an unescaped pipe
         * means alternation.
         */
        private const val LIMITED_BACKGROUND_WEATHER_PROVIDER_SEPARATOR_REGEX = "\\|"

        @JvmStatic
        fun resetLastDownloadAttemptTimestamp() {
            // After a reset, the next schedule waits the full hour and the frequency check in
            // downloadStarted is skipped. isDownloadRequired also returns true even when a
            // download has succeeded before.
            downloadAttemptTimestamp = 0
        }
    }
}
