/*
 * Answers what the build switches are and what the device offers, all from one singleton object.
 * Switches are fixed vals or methods with constant results. Device answers are read on every call
 * through resources (configuration and display metrics), the package manager, system services and
 * android.os.Build, using either the context AppHolder.getContext() returns or a Context the
 * caller passes. Nothing is cached, so a rotation or configuration change shows up on the next
 * call. Many members are aliases forwarding to one source, such as the density, SDK and version
 * getters, so changing that source reaches every alias.
 */
package build

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewConfiguration
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.location.LocationManagerCompat
import core.AppHolder
import core.DebugFlags
import core.Log
import java.io.File

/**
 * What this build and the device it runs on offer: the build's switches hold their release
 * values, the device's answers are read from Android.
 */
object BuildFlags {
    /**
     * DEBUG, debug and isDebug are three separate constants, all false; isDevBuild reads
     * DebugFlags.isDebug instead and does not follow them.
     */
    @JvmField
    val DEBUG = false

    @JvmField
    val debug = false

    @JvmField
    val isDebug = false

    @JvmField
    val CORE_REDESIGN = true

    @JvmField
    val enabled = true

    /**
     * workEnabled and isWorkEnabled are independent constants; changing one leaves the other true,
     * so callers of each would then disagree.
     */
    @JvmField
    val workEnabled = true

    @JvmField
    val isWorkEnabled = true

    @JvmField
    val geoJobEnabled = true

    @JvmField
    val verifyLocations = true

    @JvmField
    val loadWeatherFromCache = true

    @JvmField
    val withPro = true

    @JvmField
    val isPromoEnabled = true

    @JvmField
    val isRestricted = false

    @JvmField
    val isDialogCardMode = false

    @JvmField
    val hudOffscreen = false

    @JvmField
    val canRequestPermissions = true

    @JvmField
    val newWeather = true

    @JvmField
    val backdropsEnabled = true

    /**
     * This constant field shares its name with isEnabled(context, key) but nothing else: that
     * method reads a stored preference and defaults to false.
     */
    @JvmField
    val isEnabled = true

    /**
     * A compile-time constant, so its value is inlined into callers; getPlatform returns it.
     */
    const val osName = "Android"

    @JvmStatic
    val shared: BuildFlags
        get() = this

    @JvmStatic
    val instance: BuildFlags
        get() = this

    @JvmStatic
    val flags: BuildFlags
        get() = this

    /**
     * A getter, not a stored field: each access calls AppHolder.getContext() again, and metrics
     * and configuration below are read through it the same way.
     */
    private val context: Context
        get() = AppHolder.getContext()

    private val metrics: DisplayMetrics
        get() = context.resources.displayMetrics

    private val configuration: Configuration
        get() = context.resources.configuration

    /**
     * The getter is renamed to isTabletScreen because its default JVM name, isTablet(), would
     * clash with the isTablet() function below.
     */
    @JvmStatic
    @get:JvmName("isTabletScreen")
    val isTablet: Boolean
        get() = isTablet()

    /**
     * Renamed to isPhoneScreen for the same clash with isPhone().
     */
    @JvmStatic
    @get:JvmName("isPhoneScreen")
    val isPhone: Boolean
        get() = isPhone()

    /**
     * A tablet is a screen whose smallest side is at least 600 dp.
     */
    @JvmStatic
    fun isTablet(): Boolean = configuration.smallestScreenWidthDp >= 600

    /**
     * isTablet does not exclude televisions, so a TV with smallestScreenWidthDp 960 is a tablet
     * and not a phone, while one with 540 is neither a tablet nor a phone.
     */
    @JvmStatic
    fun isPhone(): Boolean = !isTablet() && !isTv()

    @JvmStatic
    fun isLargeScreen(): Boolean = isTablet()

    /**
     * Reads the shared context; isTv(context) answers for the configuration of whatever context is
     * passed.
     */
    @JvmStatic
    fun isTv(): Boolean = isTv(context)

    /**
     * A television: the configuration's UI mode type, as the system sets it for the device.
     */
    @JvmStatic
    fun isTv(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

    @JvmStatic
    fun isTvMode(): Boolean = isTv()

    /**
     * Only televisions are excluded, so tablets count as mobile, and isFeatureEnabled follows
     * this.
     */
    @JvmStatic
    fun isMobile(): Boolean = !isTv()

    @JvmStatic
    fun isAndroid(): Boolean = true

    @JvmStatic
    fun isIos(): Boolean = false

    @JvmStatic
    fun isDesktop(): Boolean = false

    @JvmStatic
    fun getPlatform(): String = osName

    /**
     * Follows the configuration's layout direction, which the system sets from the locale; a
     * right-to-left locale gives false.
     */
    @JvmStatic
    fun isLtr(): Boolean = configuration.layoutDirection == View.LAYOUT_DIRECTION_LTR

    /**
     * A screen whose shorter side has at least 720 pixels.
     */
    @JvmStatic
    fun isHd(): Boolean = minOf(metrics.widthPixels, metrics.heightPixels) >= 720

    /**
     * isFullFeatured is derived from this, so it reads true while this returns false.
     */
    @JvmStatic
    fun isFeatureLimited(): Boolean = false

    fun isDevBuild(): Boolean = DebugFlags.isDebug

    fun isOldOrganizerEnabled(): Boolean = false

    @JvmStatic
    fun isFullFeatured(): Boolean = !isFeatureLimited()

    /**
     * The settings of a phone or tablet that a TV has no use for (notifications, wallpaper,
     * widgets, alarm clock, full screen, purchases, rating).
     */
    @JvmStatic
    fun isFeatureEnabled(): Boolean = isMobile()

    @JvmStatic
    fun isCenteredHeader(): Boolean = false

    @JvmStatic
    fun isFlatBottom(): Boolean = false

    @JvmStatic
    fun isCompactLayout(): Boolean = false

    @JvmStatic
    fun isCompactExp(): Boolean = false

    @JvmStatic
    fun isSplitLayout(): Boolean = false

    @JvmStatic
    fun isSimpleMode(): Boolean = false

    @JvmStatic
    fun isGlowStyle(): Boolean = false

    @JvmStatic
    fun useAltTimeFont(): Boolean = false

    @JvmStatic
    fun needsEdgePadding(): Boolean = false

    @JvmStatic
    fun needsWideLegend(): Boolean = false

    @JvmStatic
    fun isPortraitOnly(): Boolean = false

    @JvmStatic
    fun isParallaxUnsupported(): Boolean = false

    /**
     * The square screenshot: the phone screen lays the landscape out as a square (screen time 2).
     */
    @JvmStatic
    fun isSquareModeEnabled(): Boolean = isPhone()

    @JvmStatic
    fun isTutorialDisabled(): Boolean = false

    @JvmStatic
    fun isIssueReportMode(): Boolean = false

    @JvmStatic
    fun isOfflineMode(): Boolean = false

    @JvmStatic
    fun isQuiet(): Boolean = false

    @JvmStatic
    fun isTestBuild(): Boolean = false

    @JvmStatic
    fun isShareDisabled(): Boolean = false

    @JvmStatic
    fun isEmailRestricted(): Boolean = false

    @JvmStatic
    fun isFirebaseUnavailable(): Boolean = false

    @JvmStatic
    fun isMonitorSupported(): Boolean = false

    @JvmStatic
    fun usesAbsolutePaths(): Boolean = false

    @JvmStatic
    fun isServiceAvailable(): Boolean = true

    @JvmStatic
    fun isReportWeatherAvailable(): Boolean = true

    @JvmStatic
    fun isWeatherReportSupported(): Boolean = true

    @JvmStatic
    fun isGameModeSupported(): Boolean = true

    @JvmStatic
    fun isDeleteAvailable(): Boolean = true

    @JvmStatic
    fun isOrientationLockEnabled(): Boolean = true

    @JvmStatic
    fun isLocationOnboardingAllowed(): Boolean = true

    /**
     * Every geo method from here to isGeoLocationAllowed ends in isGeoSupported, which only checks
     * that the device declares the location feature; whether location is switched on is asked by
     * isLocationEnabled(context), and none of them looks at permissions.
     */
    @JvmStatic
    fun isGeoLocationEnabled(): Boolean = isGeoSupported()

    @JvmStatic
    fun isGeoSupported(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

    @JvmStatic
    fun isGeoLocationSupported(): Boolean = isGeoSupported()

    @JvmStatic
    fun isGeoLocationAvailable(): Boolean = isGeoSupported()

    @JvmStatic
    fun isGeoLocationAllowed(): Boolean = isGeoSupported()

    /**
     * Mipmaps need power-of-two textures on GLES 2, which every device here offers.
     */
    @JvmStatic
    fun isMipmapSupported(): Boolean = true

    /**
     * Reading shared storage needs the permission before scoped storage (Android 10).
     */
    @JvmStatic
    fun needsStoragePermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    @JvmStatic
    fun timeScale(): Float = DebugFlags.timeScale

    /**
     * Density is densityDpi divided by 160, e.g. 2.0 on a 320 dpi screen; this and the next six
     * getters return the same value.
     */
    @JvmStatic
    fun density(): Float = metrics.density

    @JvmStatic
    fun getDensity(): Float = metrics.density

    @JvmStatic
    fun densityScale(): Float = metrics.density

    @JvmStatic
    fun dpScale(): Float = metrics.density

    @JvmStatic
    fun getDisplayScale(): Float = metrics.density

    @JvmStatic
    fun getUiScale(): Float = metrics.density

    @JvmStatic
    fun getScale(): Float = metrics.density

    @JvmStatic
    fun densityDpi(): Int = metrics.densityDpi

    @JvmStatic
    fun getDpi(): Int = metrics.densityDpi

    /**
     * Width and height are pixels in the current orientation, so they swap when the device
     * rotates; isHd takes the smaller one so its answer does not depend on orientation.
     */
    @JvmStatic
    fun getScreenWidth(): Int = metrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = metrics.heightPixels

    /**
     * A fingertip: 48 dp in pixels.
     */
    @JvmStatic
    fun fingerSize(): Float = 48 * metrics.density

    /**
     * Unlike fingerSize, which scales a fixed 48 dp (96 px at density 2.0), the touch slop comes
     * from the system ViewConfiguration for the context and is already in pixels.
     */
    @JvmStatic
    fun dragThreshold(): Float = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    @JvmStatic
    fun getDragThreshold(): Float = dragThreshold()

    @JvmStatic
    fun getSwipeThreshold(): Float = ViewConfiguration.get(context).scaledPagingTouchSlop.toFloat()

    /**
     * The system double tap timeout in milliseconds, read statically and not per context.
     */
    @JvmStatic
    fun getDetouchDelayMs(): Int = ViewConfiguration.getDoubleTapTimeout()

    /**
     * Megabytes the app's heap may still grow by.
     */
    @JvmStatic
    fun availableMb(): Long {
        // maxMemory is the heap limit, totalMemory what the heap holds now and freeMemory the
        // unused part of that.
        val runtime = Runtime.getRuntime()
        // Used memory is total minus free, and the result is what remains up to the limit: with
        // max 256 MB, total 100 MB and free 20 MB, 80 MB is used and 176 is returned, integer
        // division dropping any fraction of a megabyte.
        return (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) / (1024 * 1024)
    }

    /**
     * Renamed to sdkVersionValue because its default getter, getSdkVersion(), would clash with the
     * getSdkVersion() function below.
     */
    @JvmStatic
    @get:JvmName("sdkVersionValue")
    val sdkVersion: Int
        get() = Build.VERSION.SDK_INT

    @JvmStatic
    fun sdkVersion(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun getSdkVersion(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun sdkInt(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun getSdkInt(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun getAndroidApiLevel(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun getOsVersion(): String = Build.VERSION.RELEASE

    @JvmStatic
    fun getModel(): String = Build.MODEL

    @JvmStatic
    fun model(): String = Build.MODEL

    @JvmStatic
    fun getManufacturer(): String = Build.MANUFACTURER

    @JvmStatic
    fun manufacturer(): String = Build.MANUFACTURER

    /**
     * The app's build number (its version code) that the issue report's subject names.
     */
    @JvmStatic
    fun getBuildId(): String = getVersionCode().toString()

    /**
     * The label is loaded through the package manager, so a label given as a string resource comes
     * back in the current locale.
     */
    @JvmStatic
    fun getAppName(): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    @JvmStatic
    fun getVersionCode(): Int = getVersionCode(context)

    @JvmStatic
    fun getVersionCode(context: Context): Int {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // getLongVersionCode puts versionCodeMajor in the high 32 bits; toInt keeps only the low
        // 32, so a major of 1 with code 42 gives 4294967338 and then 42.
        return PackageInfoCompat.getLongVersionCode(info).toInt()
    }

    /**
     * versionName can be null when none is set; an empty string is returned then.
     */
    @JvmStatic
    fun getVersionName(): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    @JvmStatic
    fun getVersion(): String = getVersionName()

    @JvmStatic
    fun getBuildVersion(): String = getVersionName()

    /**
     * Renamed to versionValue since the default getter, getVersion(), would clash with the
     * getVersion() function above.
     */
    @JvmStatic
    @get:JvmName("versionValue")
    val version: String
        get() = getVersionName()

    @JvmStatic
    val buildNumber: Int
        get() = getVersionCode()

    @JvmStatic
    fun log(message: String) = Log.i(message)

    /**
     * The process that carries the package's own name; other processes (such as a wallpaper's)
     * carry a suffix.
     */
    @JvmStatic
    fun isMainProcess(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pid = Process.myPid()
        // When the list is null or lacks this pid, the process is treated as the main one.
        val process = manager.runningAppProcesses?.firstOrNull { it.pid == pid } ?: return true
        // Only an exact match counts: a process named after the package with a ":" suffix gives
        // false.
        return process.processName == context.packageName
    }

    /**
     * The same test as isInstalledOnExternalStorage: the FLAG_EXTERNAL_STORAGE bit in
     * applicationInfo.flags.
     */
    @JvmStatic
    fun isInstalledOnSd(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        // LocationManagerCompat asks whether location is switched on in the system, across API
        // levels; unlike the geo methods this is not about hardware.
        return LocationManagerCompat.isLocationEnabled(manager)
    }

    /**
     * The app's files folder on external storage, or the internal one when that is missing.
     */
    @JvmStatic
    fun getStorageDir(context: Context): File = context.getExternalFilesDir(null) ?: context.filesDir

    /**
     * False when the user has restricted the app's background work.
     */
    @JvmStatic
    fun isBackgroundAllowed(context: Context): Boolean {
        // Before Android 9 there is no per-app background restriction to query, so background work
        // counts as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return !manager.isBackgroundRestricted
    }

    /**
     * A switch the user sets in the app's default preferences; off until set.
     */
    @JvmStatic
    fun isEnabled(context: Context, key: String): Boolean =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE).getBoolean(key, false)

    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * A channel is on while notifications are on and the channel's importance is above none.
     */
    @JvmStatic
    fun isChannelEnabled(context: Context, channelId: String): Boolean {
        // An app-wide block wins over any channel setting, so this check comes first.
        if (!areNotificationsEnabled(context)) return false
        // Below Android 8 there are no channels, so the app-wide answer is the whole answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel not created yet counts as enabled.
        val channel = manager.getNotificationChannel(channelId) ?: return true
        // A channel the user turned off has IMPORTANCE_NONE and gives false; any other importance
        // gives true.
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    @JvmStatic
    fun openNotificationSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        context.startActivity(intent)
    }

    @JvmStatic
    fun openChannelSettings(context: Context, channelId: String) {
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        context.startActivity(intent)
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT, which is how
     * startActivity resolves an implicit intent, so true means such a start has a target.
     */
    @JvmStatic
    fun canResolveIntent(context: Context, intent: Intent): Boolean =
        context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            // An unknown package name throws NameNotFoundException, which is read as not
            // installed.
            false
        }

    /**
     * Opens the address in the user's browser, outside the app.
     */
    @JvmStatic
    fun openUrl(url: String) {
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an activity, which
        // the shared context need not be; Uri.parse does not check the address.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When no app can view the address, startActivity throws ActivityNotFoundException;
        // canResolveIntent can test for that first.
        context.startActivity(intent)
    }

    @JvmStatic
    fun openExternalUrl(url: String) = openUrl(url)

    /**
     * True when the app is installed on external storage (an SD card).
     */
    @JvmStatic
    fun isInstalledOnExternalStorage(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0

    /**
     * Starts the activity over, so it shows the settings changed meanwhile.
     */
    @JvmStatic
    fun restart(activity: android.app.Activity) {
        // recreate destroys and rebuilds the activity, passing its saved instance state to the new
        // instance.
        activity.recreate()
    }

    /**
     * The system settings page of this app.
     */
    @JvmStatic
    fun getAppSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
}
