/*
 * Holds the app's debug and test switches as mutable JVM fields, along with three constant ones
 * and a log tag. Two properties, developerMode and isDeveloper, read and write isDeveloperMode.
 * Every report function writes an error line through Log and also records an IllegalStateException
 * with the crash reporter, so each reported state shows up in both places.
 */
package core

import app.services.CrashlyticsFacade

/**
 * Switches for debug and test behaviour. Every switch starts at its release value (debug off);
 * test or developer code may set them at run time.
 */
object DebugFlags {
    /**
     * This is a val, so it stays false at run time. Unlike the var fields debug and isDebug, it
     * cannot be switched on.
     */
    @JvmField
    val DEBUG = false

    @JvmField
    val ASSERTIONS = false

    @JvmField
    val LOG_LANDSCAPE_ACTORS = false

    /**
     * Log tag of the splash ad loading.
     */
    const val FL = "FL"

    /**
     * AppFlags.debug is the negation of this field, so setting it to false makes AppFlags.debug
     * true.
     */
    @JvmField
    var isRelease = true

    @JvmField
    var isCrashReportingEnabled = true

    @JvmField
    var quickScaleEnabled = true

    /**
     * Divides the app's clocks: 2 runs animations and timers at half speed.
     */
    @JvmField
    var timeScale = 1f

    @JvmField
    var slowFactor = 1f

    /**
     * -1 keeps the surface at the size of its parent.
     */
    @JvmField
    var overrideWidth = -1

    /**
     * Like overrideWidth, -1 leaves the height to the parent.
     */
    @JvmField
    var overrideHeight = -1

    @JvmField
    var counter = 0

    @JvmField
    var pendingCount = 0L

    @JvmField
    var adsSuppressed = false

    @JvmField
    var aggressiveUpdate = false

    @JvmField
    var allowIdFallback = false

    @JvmField
    var beta = false

    @JvmField
    var checksEnabled = false

    @JvmField
    var crashOnError = false

    /**
     * Separate from isDebug and DEBUG. Setting only this one does not change Log.isDebug.
     */
    @JvmField
    var debug = false

    @JvmField
    var debugIds = false

    @JvmField
    var debugMode = false

    @JvmField
    var debugRender = false

    @JvmField
    var debugUi = false

    @JvmField
    var devMode = false

    /** The developer mode under the debug menu's name. */
    var developerMode: Boolean
        get() = isDeveloperMode
        set(value) {
            // This property and isDeveloper write the same field, so a change made under either
            // name is seen by the other and by isDeveloperMode.
            isDeveloperMode = value
        }

    @JvmField
    var disableFocus = false

    @JvmField
    var disableOpaqueUi = false

    @JvmField
    var enabled = false

    @JvmField
    var forceSmoke = false

    @JvmField
    var hideFocusHighlight = false

    @JvmField
    var hideHudDetails = false

    @JvmField
    var hideHudInfo = false

    @JvmField
    var interactive = false

    @JvmField
    var isBeta = false

    /**
     * Read by Log.isDebug and Debug.logEnabled. While it is false, debug-level lines are dropped
     * and reports leave out the recent log.
     */
    @JvmField
    var isDebug = false

    @JvmField
    var isDebugBuild = false

    @JvmField
    var isDebugLaunch = false

    @JvmField
    var isDebugMode = false

    @JvmField
    var isDemo = false

    @JvmField
    var isDemoBuild = false

    @JvmField
    var isDemoMode = false

    /** The developer mode under the temperature-leap manual check's name. */
    var isDeveloper: Boolean
        get() = isDeveloperMode
        set(value) {
            isDeveloperMode = value
        }

    @JvmField
    var isDeveloperBuild = false

    /**
     * The single backing field behind developerMode and isDeveloper.
     */
    @JvmField
    var isDeveloperMode = false

    @JvmField
    var isDevelopment = false

    @JvmField
    var isEmulatedBuild = false

    @JvmField
    var isEnabled = false

    @JvmField
    var isKiosk = false

    @JvmField
    var isOffline = false

    @JvmField
    var isPortraitDebug = false

    @JvmField
    var isPreloadMode = false

    @JvmField
    var isPresentationMode = false

    @JvmField
    var isPreviewMode = false

    @JvmField
    var isScreenshot = false

    @JvmField
    var isScreenshotMode = false

    @JvmField
    var isShotMode = false

    @JvmField
    var isStaticMode = false

    @JvmField
    var isStaticTime = false

    /**
     * Either this flag or isVideoCaptureMode makes AppFlags.skipRewardedVideo true.
     */
    @JvmField
    var isStoreShotsMode = false

    @JvmField
    var isStrict = false

    @JvmField
    var isTest = false

    @JvmField
    var isTestBuild = false

    @JvmField
    var isTestLayout = false

    @JvmField
    var isTestMode = false

    @JvmField
    var isTimeFrozen = false

    @JvmField
    var isUnitTest = false

    @JvmField
    var isVideoCaptureMode = false

    @JvmField
    var listenTimeChanges = false

    @JvmField
    var logFullNames = false

    @JvmField
    var logManifest = false

    @JvmField
    var logOnly = false

    @JvmField
    var logWidgetSize = false

    @JvmField
    var noAds = false

    @JvmField
    var noAnimations = false

    @JvmField
    var noSplashAd = false

    @JvmField
    var parallaxOff = false

    @JvmField
    var promoSuppressed = false

    @JvmField
    var russianServer = false

    @JvmField
    var serverDebug = false

    @JvmField
    var showAdvanced = false

    @JvmField
    var showPreviewLink = false

    @JvmField
    var showRainCheckToast = false

    @JvmField
    var showSeasonOverride = false

    @JvmField
    var showSkyInfo = false

    @JvmField
    var showTitleInfo = false

    @JvmField
    var showToast = false

    @JvmField
    var showValreFenToast = false

    @JvmField
    var showZoomToasts = false

    @JvmField
    var skipDateCheck = false

    @JvmField
    var skipGoLive = false

    @JvmField
    var skipWeatherUpdate = false

    @JvmField
    var squareScreen = false

    @JvmField
    var strict = false

    @JvmField
    var strictChecks = false

    @JvmField
    var strictDispose = false

    @JvmField
    var strictMode = false

    @JvmField
    var strictServerInfo = false

    @JvmField
    var strictStart = false

    @JvmField
    var throwOnError = false

    @JvmField
    var traceAds = false

    @JvmField
    var tvMode = false

    @JvmField
    var verbose = false

    @JvmField
    var verboseLog = false

    @JvmField
    var verboseLogs = false

    @JvmField
    var weatherAutoUpdateDisabled = false

    /**
     * An unexpected state that the app survives: written to the log and sent to the crash
     * reporter.
     */
    @JvmStatic
    fun report(title: String, message: String?) {
        // Title and message are joined with a comma, and a null message is written as the word
        // null.
        Log.error("$title, $message")
        // The exception is created here, so the top frame of its recorded stack trace is this
        // function.
        CrashlyticsFacade.recordException(IllegalStateException("$title, $message"))
    }

    @JvmStatic
    fun reportMessage(message: String) {
        // Same as report, but the message is written alone with no title in front of it.
        Log.error(message)
        CrashlyticsFacade.recordException(IllegalStateException(message))
    }

    /**
     * Same as report, under a second name.
     */
    @JvmStatic
    fun logError(title: String, message: String?) = report(title, message)
}
