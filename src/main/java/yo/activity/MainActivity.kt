/*
 * Runs the app's main screen, and each launch passes through onPreCreate before any UI exists. A
 * launch that is not the task root marks the activity as finishing and, unless an alarm started
 * it, relaunches it as a new task. The root launch counts sessions and may wake the device for an
 * alarm. createFragment then picks the start screen: the TV controller, location onboarding, or
 * MainFragment. Lifecycle, key and configuration callbacks are passed to listeners through
 * MotionSignal fields and to the home fragment, and the alarm wake lock is taken and released
 * through the shared WakeLockHelper object.
 */
package yo.activity

import alarmdata.AlarmInstance
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import core.DeviceProfile
import app.log.Logger
import build.BuildFlags
import app.image.Check
import core.DebugFlags
import core.Log
import app.host.HostActivity
import hosttypes.HostType
import input.KeyPressEvent
import lockscreen.clearDismissKeyguard
import lockscreen.dismissKeyguard
import lockscreen.hideWhenLocked
import lockscreen.showWhenLocked
import lockscreen.turnScreenOff
import lockscreen.turnScreenOn
import app.main.BaseFragment
import app.main.ConfigurationEvent
import app.main.MainFragment
import app.main.WindowUtils
import app.onboarding.LocationOnboardingController
import permissionui.PermissionRequester
import platform.PlatformChecks
import platform.PlatformSettings
import power.WakeLockHelper
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import app.services.AnalyticsFacade
import app.services.CrashReporter
import startup.OnboardingHelper
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralSettings
import yo.tv.TvFragmentController

/**
 * Passes HostType.MAIN and the dock view id to HostActivity, which hosts the fragment returned by
 * createFragment.
 */
class MainActivity : HostActivity(HostType.MAIN, R.id.dock) {
    /**
     * Listeners get a ConfigurationEvent for each onConfigurationChanged, after the super call has
     * applied the new configuration.
     */
    @JvmField
    var configurationChanged: MotionSignal<ConfigurationEvent> = MotionSignal()

    /**
     * Raised in onPause and onResume; resumeEvent fires only on a change from paused, so it fires
     * at most once per pause.
     */
    private var pauseEvent: MotionSignal<Any?> = MotionSignal<Any?>()
    private var resumeEvent: MotionSignal<Any?> = MotionSignal<Any?>()

    /**
     * Raised for each key press before the platform handles it; listeners cannot consume the key,
     * because onKeyDown still returns the super result.
     */
    @JvmField
    var keyEvent: MotionSignal<KeyPressEvent> = MotionSignal()

    /**
     * Set in onBeforeDestroy; from then on getHomeFragment returns null, so later callbacks skip
     * the fragment.
     */
    private var destroyed: Boolean = false
    /**
     * Set in onPreCreate when this instance is not the task root; createFragment then returns
     * null, so this instance never builds a start screen.
     */
    private var finishing: Boolean = false
    /**
     * Starts as true, because the activity is not resumed until onResume clears it.
     */
    private var paused: Boolean = true

    /**
     * True when the activity was created again from its saved state, as after a configuration
     * change other than a turn of the screen: the one before it has handled its intent.
     */
    var isRecreated = false
        private set

    /**
     * True while the activity is not resumed.
     */
    val isPaused: Boolean
        get() = paused
    /**
     * Non-null only while location onboarding runs; set in createStartFragment and cleared by
     * disposeOnboarding.
     */
    private var onboarding: LocationOnboardingController? = null
    /**
     * Holds the WakeLockHelper object rather than a new instance, so every MainActivity shares one
     * wake lock; onBeforeDestroy depends on this for its check.
     */
    private val wakeLockHelper = WakeLockHelper
    private val permissionHelper = PermissionRequester(this)

    init {
        // Turned off so the host does not restore a saved fragment; createFragment builds the
        // start screen on each creation.
        autoRestoreFragment = false
    }

    fun getPermissionHelper(): PermissionRequester = this.permissionHelper

    fun getPaused(): Boolean = this.paused

    fun getOnboarding(): LocationOnboardingController? {
        return this.onboarding
    }

    private fun processIntent(intent: Intent?) {
    }

    /**
     * Returns null once the activity is destroyed; otherwise it casts currentFragment, so callers
     * check the fragment type first.
     */
    private fun getHomeFragment(): BaseFragment? {
        var fragment: BaseFragment?
        if (this.destroyed) {
            fragment = null
        } else {
            fragment = this.currentFragment as BaseFragment?
        }

        return fragment
    }

    /**
     * Runs before the host creates the content; isRecreated comes from the saved-state bundle and
     * decides whether the session count and the alarm wake lock apply.
     */
    override fun onPreCreate(bundle: Bundle?) {
        isRecreated = bundle != null
        if (DeviceProfile.isTv) {
            setTheme(R.style.YoTvTheme)
        }
        processIntent(getIntent())

        // On devices that allow it, content draws behind the system bars, and the status bar gets
        // colour 0 (fully transparent).
        if (PlatformChecks.canDrawEdgeToEdge(this)) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false)
            var sdk: Int = Build.VERSION.SDK_INT
            if (sdk < 30) {
                // Below API 30 the layout flags go through the deprecated decor view flags; the
                // immersive flag is added to them only when the model forces full-screen
                // activities.
                getWindow().getDecorView().setSystemUiVisibility(256 or 1024)
                if (YoModel.toForceFullScreenActivities) {
                    getWindow().getDecorView().setSystemUiVisibility(
                        getWindow().getDecorView().getSystemUiVisibility() or 0x00000800 /* SYSTEM_UI_FLAG_IMMERSIVE */
                    )
                }

            }

            getWindow().setStatusBarColor(0)
            if (sdk >= 28) {
                WindowUtils.setDisplayCutoutMode(getWindow().getAttributes(), 1)
            }

        }

        // The alarm action is compared as a literal string and is the same one onNewIntent checks.
        var isRoot: Boolean = isTaskRoot()
        var isAlarm: Boolean = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED" == getIntent().getAction()
        if (!isRoot) {
            this.finishing = true
            // Not the task root: relaunch as a fresh task, unless started by an alarm
            if (!isAlarm) {
                Logger
                    .log("MainActivity.doBeforeCreate(): + " + getIntent())
                Logger
                    .log("MainActivity.doBeforeCreate(): finishing ... ")
                // Before relaunching, the app grants its own package read access to the data URI;
                // a failure is logged and reported, and the relaunch still goes ahead.
                var data: Uri? = getIntent().getData()
                if (data != null) {
                    try {
                        grantUriPermission(
                            getPackageName(),
                            data,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        CrashReporter.logException(e)
                    }

                }

                // An alarm launch that is not root skips this block; it stays open with finishing
                // set, so it gets no start fragment.
                finish()
                // FLAG_ACTIVITY_CLEAR_TASK (32768) is added together with
                // FLAG_ACTIVITY_NEW_TASK. The action, data and extras are copied over so the new
                // instance sees the same launch arguments.
                var intent: Intent = Intent(this, javaClass)
                intent.addFlags(
                    32768 /* FLAG_ACTIVITY_CLEAR_TASK */ or Intent.FLAG_ACTIVITY_NEW_TASK
                )
                intent.setAction(getIntent().getAction())
                intent.setDataAndType(getIntent().getData(), getIntent().getType())
                PlatformSettings.copyExtras(getIntent(), intent)
                startActivity(intent)
            }

        } else {
            // firstRun is shared by all instances; it is set back to true in onBeforeDestroy
            // unless the instance was the finishing duplicate.
            firstRun = false
            // A recreated activity is not a new session, so recreation does not raise the count.
            if (!isRecreated) GeneralSettings.activitySessionCount++
            // A screen made again keeps its intent: it wakes the device only while the alarm is on.
            if (isAlarm && (!isRecreated || AlarmInstance.query(contentResolver, getIntent().getLongExtra("_id", -1)) != null)) {
                acquireAlarmWakeLock()
            }

        }
    }

    /**
     * Raises instanceCounter for every creation; onBeforeDestroy lowers it, and the wake-lock
     * check there depends on the pair.
     */
    override fun onHostReady(bundle: Bundle?) {
        setContentView(R.layout.main_activity)
        Logger
            .debug("MainActivity", "doCreate: ourInstanceCounter=" + instanceCounter)
        instanceCounter++
        if (DebugFlags.isDebug && getIntent().getBooleanExtra("TESTER_DC_ENABLED", false)) {
            Logger
                .info("MainActivity", "doCreate: TESTER_DC_ENABLED!")
            DebugFlags.isDeveloperMode = true
            Logger
                .isDebugEnabled = true
        }

    }

    /**
     * Back is offered to onboarding first, then to the home fragment when MainFragment is shown;
     * otherwise exitApp runs. With no current fragment, back does nothing.
     */
    override fun onBackPressed() {
        var onboarding: LocationOnboardingController? = this.onboarding
        if (onboarding != null && onboarding.onBackPressed()) {
        } else if (currentFragment != null) {
            if (currentFragment is MainFragment) {
                var home: BaseFragment? = getHomeFragment()
                if (home != null && home.canHandleBack()) {
                    return
                }

            }

            exitApp()
        }
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configurationChanged.dispatch(ConfigurationEvent(newConfig))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * Releases a wake lock this instance may hold; if no instance is left and the lock is still
     * held, strict builds throw and other builds report the problem.
     */
    override fun onBeforeDestroy() {
        Logger
            .info("MainActivity", "doDestroy: ourInstanceCounter=" + instanceCounter)
        instanceCounter--
        if (this.wakeLockHelper.isHeld()) {
            this.wakeLockHelper.release()
        }

        if (instanceCounter == 0 && this.wakeLockHelper.isHeld()) {
            if (DebugFlags.isStrict) {
                throw IllegalStateException("Wake lock NOT released".toString())
            }

            CrashReporter.logException(IllegalStateException("Wake lock NOT released"))
        }

        this.destroyed = true
        // Only a real root instance resets firstRun; a duplicate that finished itself at launch
        // leaves it alone.
        if (!this.finishing) {
            firstRun = true
        }

        // Disposes onboarding so its result listener cannot call showHomeFragment on a destroyed
        // activity.
        disposeOnboarding()
    }

    public override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        keyEvent.dispatch(KeyPressEvent(event, event.getDownTime()))
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The home fragment gets the intent only when it exists and is attached to an activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An alarm that comes to the waiting screen wakes the device to it, as one that creates it.
        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED" == intent.getAction()) {
            acquireAlarmWakeLock()
        }
        if (currentFragment != null && currentFragment is BaseFragment) {
            var currentFragment: BaseFragment? = getHomeFragment()
            if (currentFragment != null && currentFragment.getActivity() != null) {
                getHomeFragment()?.onNewIntent(intent)
            }

        } else {
            // Not made yet (the model still loads, as in a task restored after the process was
            // killed): the main screen starts with this intent, unhandled.
            setIntent(intent)
            isRecreated = false
        }

    }

    public override fun onPause() {
        super.onPause()
        this.paused = true
        this.pauseEvent.dispatch(null)
    }

    /**
     * Calls onAlarmStart on the home fragment after every resume, not only the first one.
     */
    public override fun onPostResume() {
        super.onPostResume()
        if (currentFragment != null && currentFragment is BaseFragment) {
            var home: BaseFragment? = getHomeFragment()
            home?.onAlarmStart()
        }

    }

    /**
     * Request codes that belong to PermissionRequester go to it; all other codes go to the default
     * handling.
     */
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (this.permissionHelper.isOwnRequestCode(requestCode)) {
            this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        if (this.paused) {
            this.paused = false
            this.resumeEvent.dispatch(null)
        }

    }

    /**
     * Tells the home fragment about window focus changes, for example when a dialog or the shade
     * covers it; non-BaseFragment screens are skipped.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (currentFragment is BaseFragment) {
            var homeFragment: BaseFragment? = getHomeFragment()
            homeFragment?.onVisibilityChanged(hasFocus)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        Logger
            .log("MainActivity.onActivityResult(), requestCode=" + requestCode)
    }

    override fun onRestart() {
        super.onRestart()
        Logger.log("MainActivity.onRestart()")
    }

    /**
     * Undoes acquireAlarmWakeLock flag by flag, turning the screen off first and releasing the
     * shared wake lock last.
     */
    public fun releaseAlarmWakeLock() {
        Logger.log(this.toString() + ".releaseAlarmWakeLock()")
        turnScreenOff(this)
        getWindow().clearFlags(128 /* FLAG_KEEP_SCREEN_ON */)
        hideWhenLocked(this)
        clearDismissKeyguard(this)
        getWindow().clearFlags(1 /* FLAG_ALLOW_LOCK_WHILE_SCREEN_ON */)
        this.wakeLockHelper.release()
    }

    /**
     * Chooses the first screen: TV devices always get TvFragmentController. Otherwise onboarding
     * starts only if five conditions hold: not seen yet, not already running, allowed by the
     * build, enabled in remote config, and no fixed home set. Anything else gives MainFragment.
     */
    private fun createStartFragment(): Fragment {
        if (DeviceProfile.isTv) {
            return TvFragmentController()
        }

        var locationManager: LocationManager = YoModel.locationManager
        var startOnboarding: Boolean =
            !GeneralSettings.isLocationOnboardingSeen() && !OnboardingHelper.isRunning()
                    && BuildFlags.isLocationOnboardingAllowed()
                    && YoModel.remoteConfig.getBoolean("location_onboarding")
                    && locationManager.getFixedHomeId() == null
        // This analytics event is independent of onboarding: it is logged whenever no fixed home
        // is defined and remote config has been downloaded.
        if (!locationManager.isFixedHomeDefined && YoModel.remoteConfig.wasDownloaded) {
            AnalyticsFacade.logEvent("onboarding_perms_rcd", null)
        }

        if (startOnboarding) {
            var onboarding: LocationOnboardingController = LocationOnboardingController(this)
            Check.assertFalse(onboarding.isStarted(), "Already started")
            // When onboarding reports a result, whether true or false, MainFragment replaces the
            // explanation screen and the controller is disposed.
            onboarding.resultSignal.add(object : ObjectEventListener<Boolean> {
                override fun onEvent(value: Boolean) {
                    showHomeFragment()
                    disposeOnboarding()
                }
            })
            var f: Fragment = onboarding.createExplanationFragment()
            this.onboarding = onboarding
            // Marked as seen before it starts, so a later launch will not show onboarding again
            // even if this run is cut short.
            GeneralSettings.setLocationOnboardingSeen(true)
            onboarding.start()
            return f
        } else {
            return MainFragment()
        }
    }

    private fun showHomeFragment() {
        this.showFragment(MainFragment())
    }

    private fun disposeOnboarding() {
        var onboarding: LocationOnboardingController? = this.onboarding
        onboarding?.dispose()
        this.onboarding = null
    }

    /**
     * When paused the activity is finished directly; when resumed the default back handling
     * decides.
     */
    fun exitApp() {
        if (this.paused) {
            finish()
        } else super.onBackPressed()
    }

    override fun createFragment(bundle: Bundle?): Fragment? {
        if (this.finishing) {
            return null
        } else {
            var f: Fragment = this.createStartFragment()
            Log
                .trace("MainActivity", "doCreateFragment: " + f)
            return f
        }
    }

    /**
     * Wakes and unlocks the device for an alarm: the screen turns on, stays on, shows over the
     * lock screen and dismisses the keyguard, and then the shared wake lock is acquired.
     */
    fun acquireAlarmWakeLock() {
        turnScreenOn(this)
        getWindow().addFlags(128 /* FLAG_KEEP_SCREEN_ON */)
        showWhenLocked(this)
        dismissKeyguard(this)
        getWindow().addFlags(1 /* FLAG_ALLOW_LOCK_WHILE_SCREEN_ON */)
        this.wakeLockHelper.acquire()
    }

    fun isAlarmWakeLockHeld(): Boolean {
        return this.wakeLockHelper.isHeld()
    }

    companion object {
        private var instanceCounter: Int = 0
        private var firstRun: Boolean = true

        /**
         * Runs once when the class loads, before any instance inflates views, so vector drawables
         * from resources work in compat views.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

}
