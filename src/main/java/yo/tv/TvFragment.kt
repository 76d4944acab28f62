/*
 * Hosts the TV build's GL scene inside a fragment, through a TvFragmentDelegate (`win`) that it
 * creates in onCreateView. The delegate's initEvent, hostLoadedEvent and preloadEvent drive
 * startup in stages: hide the splash and attach the key listener, then start listening to options,
 * then show the screen and prepare the location. Key presses are copied on the UI thread and
 * handled on the GL thread. Work that needs the activity or parent fragment is posted back to the
 * main thread, guarded by `destroyed`. Lifecycle callbacks forward start, stop, pause and resume
 * to the delegate and keep `muted` in step with applyVolume.
 */
package yo.tv

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.fragment.app.Fragment

import app.host2.AndroidHostController
import appstate.AppState
import core.DeviceProfile
import app.log.Logger
import build.BuildFlags
import app.services.CrashlyticsFacade
import dialog.DialogFactory
import dialog.ErrorDialogFactory
import app.host3.Host
import core.DebugFlags
import core.HostTask
import core.Log
import core.Platform
import i18n.Localizer
import input.GlKeyEvent
import json.JsonUtils
import jalvetix.Subscription
import app.main.BackStackController
import app.main.IntentParser
import landscape.storage.PermissionCallback
import permissionui.PermissionRequester
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadControllerRegistry
import app.tablet.AppTabletScreenController
import app.locationload.TvFragmentDelegate

import yo.activity.MainActivity
import yo.activity.YoActivityInputException
import yo.app.R
import yo.lib.mp.model.Edition
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.IpLocationInfo
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.SoundOptions
import yo.tv.landscapes.TvLandscapeOrganizerActivity

import org.json.JSONException
import org.json.JSONObject

class TvFragment : Fragment() {
    /**
     * Assigned only in onCreateView, and only when there is no load error; lifecycle callbacks
     * check isInitialized because of this.
     */
    private lateinit var win: TvFragmentDelegate
    private lateinit var permissionUiController: PermissionRequester
    private lateinit var splashView: View
    /**
     * Set in onDestroy and read by tasks posted to the GL or main thread, which may run after the
     * fragment is gone.
     */
    private var destroyed = false
    /**
     * Starts at 0, so the first configuration change with a defined orientation counts as a
     * change.
     */
    private var orientation = 0
    /**
     * Stays false until initLocationOrScreen runs on the GL thread; until then handleKeyEvent
     * ignores every key.
     */
    private var keyHandlingEnabled = false
    /**
     * Records whether optionsListener was added, so onDestroy removes it only in that case.
     */
    private var optionsListening = false
    private var glReady = false
    private lateinit var backStackController: BackStackController
    /**
     * Created on the GL thread by showMainScreenFromLambda and released in onDestroy.
     */
    private var locationSubscription: Subscription? = null
    private var eventDispatcher = Signal()


    /**
     * Starts muted; onCreate copies the state from the host activity, and onPause and onResume
     * flip it before applyVolume.
     */
    private var muted = true

    /**
     * Shows the main screen once the window is initialized.
     */
    private val onWindowReadyRunnable: (Any?) -> Unit = {
        showMainScreen()
    }

    /**
     * Runs on hostLoadedEvent and starts reacting to option changes.
     */
    private val onGlReadyRunnable: (Any?) -> Unit = {
        enableOptions()
    }

    /**
     * Runs on preloadEvent, once the location is ready, to reveal the screen.
     */
    private val onLocationReadyRunnable: (Any?) -> Unit = {
        showScreen()
    }

    /**
     * Location changes are moved to the main thread, because opening navigation goes through the
     * parent fragment.
     */
    private val onLocationChangeRunnable: () -> Unit = {
        ThreadControllerRegistry.mainThreadController.post { startRootController() }

    }

    /**
     * Opens the navigation in the parent TvFragmentController.
     */
    private fun startRootController() {
        val c = getRootFragment()
        c.openNavigation()
    }

    /**
     * Any options change re-applies only the keep-screen-on flag; volume is not refreshed here.
     */
    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            applyScreenOnFlag()
        }
    }

    /**
     * Logs the inputs, then adds or clears FLAG_KEEP_SCREEN_ON on the activity window;
     * requireActivity throws if the fragment is detached.
     */
    private fun applyScreenOnFlag() {
        val options = GeneralOptions
        val store = YoModel.store
        val isSber = YoModel.isSberDevice
        Log.i("GeneralOptions.keepScreenOn=${options.keepTvScreenOn}, store=${store}, YoModel.isSberDevice=${isSber}")
        if(options.keepTvScreenOn) requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else requireActivity().window.clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON    )
    }


    /**
     * The intent data must be non-null, or checkNotNull throws. The literal "error" is ignored.
     * Otherwise the data is parsed as a JSON object and "geoname_id" is read from it. Malformed
     * JSON is logged and dropped, and a missing id ends the call. The selection runs on the GL
     * thread and is skipped when the current location already has that raw id.
     */
    private fun handleGeoIntent(intent: Intent) {
        val uri = checkNotNull(intent.dataString)
        if (uri == "error") return
        val locationId: String? = try {
            JsonUtils.getStringOrNull(JSONObject(uri), "geoname_id")
        } catch (e: JSONException) {
            Logger.logException(e)
            null
        }
        if (locationId == null) return
        win.glThreadController.postRunnable(object : HostTask {
            override fun run() {
                if (destroyed) return
                val m0 = win
                val info = m0.sceneModel.location.info
                if (info?.id == locationId) return
                win.atomicSelectLocation(LocationId.normalizeId(locationId), false)
            }

        })
    }

    /**
     * Does nothing after destruction; otherwise glReady is written on the main thread.
     */
    private fun postReadyFlag() {
        if (destroyed) return
        ThreadControllerRegistry.mainThreadController.post { glReady = true }

    }

    /**
     * Applies the current volume and screen flag before subscribing, so the state is right even if
     * no change event ever comes.
     */
    private fun enableOptions() {
        optionsListening = true
        applyVolume()
        applyScreenOnFlag()
        YoModel.options.onChange.add(optionsListener)
    }

    private fun showStartScreen() {
        val delegate = win
        val startController = delegate.startController
        startController.start()
    }

    /**
     * Handler for initEvent: hides the splash, routes surface key events to keyListener and
     * subscribes to location changes on the GL thread.
     */
    private fun showMainScreen() {
        splashView.visibility = View.GONE
        win.glView2.surfaceView.setOnKeyListener(keyListener)
        win.glThreadController.post { showMainScreenFromLambda() }
        postReadyFlag()
    }

    /**
     * Runs on the GL thread. It keeps the subscription so that onDestroy can detach
     * onLocationChangeRunnable.
     */
    private fun showMainScreenFromLambda() {
        val m = win.glView2.stage
        val ras = Subscription(win.sceneModel.location)
        ras.requireOnChange().add(onLocationChangeRunnable)
        locationSubscription = ras
    }

    /**
     * Asks the user to confirm an IP-detected location when one exists; otherwise goes straight to
     * the start screen.
     */
    private fun checkIpLocation() {
        val info = YoModel.locationManager.ipLocationInfo
        if(info != null) {
            askLocationConfirmation(info)
        } else {
            showStartScreen()
        }
    }

    /**
     * Builds a Yes/No dialog titled with the cached location. The dismiss listener also fires
     * after Yes, so wasYesSelected stops the start screen from opening then. No does nothing
     * itself; the dismissal that follows it opens the start screen. Yes turns geolocation off and
     * stores the location as the first auto-detected one.
     */
    private fun askLocationConfirmation(info: IpLocationInfo) {
        val locationInfo = LocationInfoCache.get(checkNotNull(info.locationId))
        val builder = AlertDialog.Builder(requireActivity())
        val title = locationInfo.formatTitle()
        builder.setMessage(Localizer.get("Is this your location?"))
        builder.setTitle(title)
        var wasYesSelected = false
        builder.setOnDismissListener { dialog ->
            if (!wasYesSelected) {
                showStartScreen()
            }
        }
        builder.setNegativeButton(Localizer.get("No")) { dialog, which ->

        }
        builder.setPositiveButton(Localizer.get("Yes")) { dialog, which ->
            wasYesSelected = true
            val manager = YoModel.locationManager
            manager.setGeoLocationOn(false)
            manager.addFirstAutoDetectedLocation(locationInfo)
            manager.apply()
        }
        val alertDialog = builder.create()
        // Focuses the Yes button once the dialog shows, so a D-pad user lands on it.
        alertDialog.setOnShowListener {
            val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.isFocusable = true
            positiveButton.isFocusableInTouchMode = true
            positiveButton.requestFocus()
        }
        alertDialog.show()
    }

    /**
     * Runs on the GL thread, posted from showScreen. Key handling is enabled before the state
     * check, so keys work even when the delegate state is 2. For a stub location the character is
     * shown and onGlInitialLocationChange waits for a real location. Otherwise the welcome egg is
     * shown if present, or else the landscape HUD.
     */
    private fun initLocationOrScreen() {
        if (destroyed) return

        keyHandlingEnabled = true
        if (win.state == 2) return
        val screenController = win.glView2.screen as AppTabletScreenController
        val location = win.sceneModel.location
        if (location.isStubLocation) {
            val character = checkNotNull(screenController.character)
            character.activate()
            character.setVisible(true)
            win.sceneModel.location.onChange.addHandler(::onGlInitialLocationChange)
        } else {
            val welcomeEgg = screenController.welcomeEgg
            if (welcomeEgg != null) {
                welcomeEgg.setVisible(true)
            } else {
                val hud = screenController.hud
                val landscapeHud = hud.landscapeHud
                landscapeHud.setVisible(true)
            }
        }
    }

    /**
     * Passes key events to the GL thread; left and back keys are consumed.
     */
    private val keyListener = View.OnKeyListener { _, keyCode, event ->
        val ev = KeyEvent(event)
        // The time is taken when the key arrives, not when the GL task runs, so the stage gets the
        // real event time.
        val time = System.currentTimeMillis()
        win.glThreadController.postRunnable(object : HostTask {
            override fun run() {
                handleKeyEvent(ev, time)
            }
        })
        // Return value for Android: left and back are always consumed here, whatever the GL thread
        // does later. All other keys also go on to default view handling.
        keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK
    }

    /**
     * When the moment is not live (and DebugFlags.skipGoLive is off), back first returns the scene
     * to live time. Only a back press while live reaches the activity, posted to the main thread.
     */
    private fun handleBack() {
        val moment = win.sceneModel.momentModel.moment
        if (!DebugFlags.skipGoLive && !moment.isLive()) {
            val momentController = win.momentController
            momentController.goLive()
            return
        }
        Platform.mainThread().post { backPressedIfActive() }
    }

    /**
     * Posted from the GL thread, so the fragment may have been destroyed in the meantime.
     */
    private fun backPressedIfActive() {
        if (destroyed) return
        requireActivity().onBackPressed()
    }


    /**
     * Handles a key event on the GL thread.
     * @param e
     * @param timestamp
     */
    private fun handleKeyEvent(e: KeyEvent, timestamp: Long) {
        val keyCode = e.keyCode
        val m = win.glView2.stage
        // Runs on the GL thread; no key does anything until initLocationOrScreen has enabled
        // handling.
        if (!keyHandlingEnabled) return
        // At the scroller edge only key-down events act: back goes through handleBack, left opens
        // navigation on the main thread, and any other key sets scroller mode 0. Key-up events at
        // the edge are swallowed.
        if (isViewAtEdge()) {
            if (e.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    handleBack()
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    Platform.mainThread().post { getRootFragment().openNavigation() }
                } else {
                    win.glView2.screen.landscapeView.scroller.setMode(0)
                }
            }
            return
        }
        // Away from the edge, the stage gets the key first; only keys it does not consume reach
        // the fallbacks below.
        if (m.handleEvent(GlKeyEvent(e, timestamp), timestamp)) {
            return
        }
        if (e.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                // Select-style keys set scroller mode 1, the mode that isViewAtEdge tests.
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER ->
                    win.glView2.screen.landscapeView.scroller.setMode(1)
                KeyEvent.KEYCODE_BACK -> handleBack()
            }
        }
    }


    /**
     * && binds tighter than ||, so this is (mode 1 and offset 0) or offset below 0. For example,
     * mode 0 with offset -5 is true, mode 1 with offset 0 is true, and mode 0 with offset 0 is
     * false.
     */
    private fun isViewAtEdge(): Boolean {
        val c = win.glView2.screen.landscapeView.scroller
        val pivot = c.mode
        val deviation = c.offset
        return pivot == 1 && deviation == 0F || deviation < 0F
    }

    /**
     * Ignores changes while the location is still a stub. The first real location hides the
     * character, unregisters this handler so it runs once, and shows the landscape HUD.
     */
    private fun onGlInitialLocationChange(e: Event?) {
        val location = win.sceneModel.location
        if (location.isStubLocation) return
        val screenController = win.glView2.screen as AppTabletScreenController
        val character = checkNotNull(screenController.character)
        character.deactivate()
        location.onChange.removeHandler(::onGlInitialLocationChange)
        val hud = screenController.hud
        val landscapeHud = hud.landscapeHud
        landscapeHud.setVisible(true)
    }

    /**
     * Reads the landscape id returned by the organizer; a missing intent or extra ends the call.
     * The choice is stored on the geolocation info when the current location is the main geo
     * location, otherwise on the cached info for the resolved city id. It is then persisted
     * through the info and location manager, and the resolved landscape is opened on the GL thread
     * unless the delegate is already disposed.
     */
    fun handleSelectedLandscape(intent: Intent?) {
        if (intent == null) return
        val landscapeId = intent.getStringExtra("selectedLandscapeId") ?: return
        GeneralOptions.setWasAnyLandscapeSelected(true)
        // Marks the id as a seen native landscape only when it starts with this prefix.
        if (landscapeId.indexOf("com.yowindow.") == 0) {
            GeneralOptions.seenLandscapes.setNativeLandscapeSeen(landscapeId)
        }
        val locationInfo = getWindow2().sceneModel.location
        val locationManager = locationInfo.locationManager
        val cityId = locationManager.resolveCityId(locationInfo.requireMainInfo().id)
        val info = LocationInfoCache.get(cityId)
        if (locationInfo.isMainGeoLocation) {
            locationManager.geoLocationInfo.setLandscapeId(landscapeId)
        } else {
            info.landscapeId = landscapeId
        }
        info.apply()
        locationManager.invalidate()
        locationManager.apply()
        val openedId = YoModel.landscapeManager.resolveLandscapeId(landscapeId)
        win.glThreadController.postRunnable(object : HostTask {
            override fun run() {
                if (win.isDisposed) return
                win.openLandscape(openedId, false)
            }
        })
    }

    /**
     * Scales the stored volume by 0.2, so a setting of 0.5 becomes 0.1; muted always gives 0.
     */
    fun applyVolume() {
        var volume = SoundOptions.volume * 0.2f
        if (muted) {
            volume = 0f
        }
        win.soundManager.setVolume(volume)
    }


    /**
     * Handler for preloadEvent. The surface is made focusable so D-pad keys reach keyListener.
     */
    fun showScreen() {
        if (destroyed) return
        val view = win.glView2.surfaceView
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        val model = YoModel
        // In the unlimited edition, outside debug builds, with the free package installed and the
        // alert still due, only the dialog is shown. The return skips location setup and the
        // parent's onMainScreenShown.
        if (model.edition == Edition.UNLIMITED
            && !DebugFlags.isDebug
            && BuildFlags.isPackageInstalled(requireActivity(), "yo.app.free")
            && GeneralOptions.toShowUnlimitedVsFreeAlert
        ) {
            DialogFactory.create(requireActivity()).show()
            return
        }
        win.glThreadController.postRunnable(object : HostTask {
            override fun run() {
                initLocationOrScreen()
            }
        })
        // IP-based detection is offered only when no fixed home location is defined.
        if(!model.locationManager.isFixedHomeDefined) checkIpLocation()
        getRootFragment().onMainScreenShown()
    }

    fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        // Uses request code 2, the same code onRequestPermissionsResult checks with hasRequest.
        permissionUiController.requestPermissions(2, permissions, callback)
    }

    fun getBackStackController(): BackStackController {
        return backStackController
    }

    fun getEventDispatcher(): Signal {
        return eventDispatcher
    }

    /**
     * Throws ClassCastException if the parent fragment is not a TvFragmentController.
     */
    fun getRootFragment() = requireParentFragment() as TvFragmentController

    fun getWindow2(): AndroidHostController = win



    fun navigateBack() {
        handleBack()
    }

    /**
     * Resumes rendering; onActivityResult calls it after the organizer returns.
     */
    fun goBack() {
        win.resumeRendering()
    }

    /**
     * Pauses rendering; both organizer launchers call it before leaving the screen.
     */
    fun goHome() {
        win.pauseRendering()
    }

    /**
     * Launches the organizer in selection mode with opening and camera disabled. The result
     * returns through onActivityResult with REQUEST_CODE_CHOOSE_LANDSCAPE.
     */
    fun openTvLandscapeOrganizer(landscapeId: String?) {
        val intent = Intent(activity, TvLandscapeOrganizerActivity::class.java)
        intent.putExtra("openEnabled", false)
        intent.putExtra("selectedLandscapeId", landscapeId)
        intent.putExtra("extra_open_camera_enabled", false)
        intent.putExtra("extra_landscape_selection_mode", true)
        goHome()
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_LANDSCAPE)
    }

    /**
     * Builds the same intent as openTvLandscapeOrganizer, but resolves the class against
     * requireActivity(), which throws when detached.
     */
    fun openLandscapeOrganizer(landscapeId: String?) {
        val intent = Intent()
        intent.putExtra("openEnabled", false)
        intent.putExtra("selectedLandscapeId", landscapeId)
        intent.putExtra("extra_open_camera_enabled", false)
        intent.putExtra("extra_landscape_selection_mode", true)
        intent.setClass(requireActivity(), TvLandscapeOrganizerActivity::class.java)
        goHome()
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_LANDSCAPE)
    }

    fun detectLocation() {
        checkIpLocation()
    }

    companion object {
        private const val REQUEST_CODE_CHOOSE_LANDSCAPE = 2
    }

    /**
     * Only ACTION_VIEW intents, matched case-insensitively, are treated as geo requests.
     */
    fun onIntent(intent: Intent) {
        if (Intent.ACTION_VIEW.equals(intent.action, ignoreCase = true)) {
            handleGeoIntent(intent)
        }
    }

    /**
     * When the delegate's services are not initialized yet, the handling waits for the next
     * preloadEvent instead. Rendering is resumed only when nativeWindowCounter is non-zero.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val r = Runnable{
            if (requestCode == REQUEST_CODE_CHOOSE_LANDSCAPE) {
                handleSelectedLandscape(data)
                if (win.nativeWindowCounter != 0) {
                    goBack()
                }
            }
        }
        if(win.isServicesInitialized) {
            r.run()
        } else {
            win.preloadEvent.addOnce { r.run() }
        }


    }

    /**
     * Reacts only when the orientation differs from the last one recorded. The layout listener
     * removes itself on its first call.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val o = newConfig.orientation

        super.onConfigurationChanged(newConfig)
        if (orientation != o) {
            orientation = o
            val v = requireView()
            val vto = v.getViewTreeObserver()
            val width = v.getWidth()
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {

                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                }
            })
        }
    }

    /**
     * Switches the device profile to TV mode and copies the mute state from a TvActivity, or from
     * the paused state of a MainActivity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("TvFragment.onCreate()")
        DeviceProfile.setTvMode(true)
        val a = activity
        permissionUiController = PermissionRequester(this)
        if (a is TvActivity) {
            muted = a.muted
        } else if (a is MainActivity) {
            muted = a.isPaused

        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val intent = requireActivity().intent
        val v = inflater.inflate(R.layout.tv_fragment, container, false)
        // When the native library failed to load or a resource is missing, an error dialog is
        // shown from a model-load task and the bare view is returned. win then stays
        // uninitialized.
        if (AppState.rslibLoadError || AppState.missingResource != null) {
            Host.shared.loadModel(object : HostTask {
                override fun run() {
                    if (AppState.rslibLoadError) {
                        ErrorDialogFactory.create(requireActivity(), "tv-rslib").show()
                        CrashlyticsFacade.reporter.logException(RuntimeException("TV, Rslib load error reported"))
                        return

                    }
                    ErrorDialogFactory.create(requireActivity(), "tv-res").show()
                    CrashlyticsFacade.reporter.logException(RuntimeException("TV, Resource NOT found dialog shown"))


                }

            })
            return v
        }
        splashView = v.findViewById<View>(R.id.splash_view)
        val mainContent = v.findViewById<FrameLayout>(R.id.main_content)
        val intentParser = IntentParser()
        // An unreadable intent shows a toast, but loading continues with whatever the parser
        // holds.
        try {
            intentParser.parseIntent(intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(getActivity(), Localizer.get("Landscape load error"), Toast.LENGTH_SHORT).show()
        }

        // Needs a non-null container. The listeners are registered before initialize() and the
        // load task start, and state 3 is set first.
        win = TvFragmentDelegate(this, checkNotNull(container))
        win.container = mainContent
        win.savedMomentState = intentParser
        win.state = 3
        win.initEvent.add(onWindowReadyRunnable)
        win.hostLoadedEvent.add(onGlReadyRunnable)
        win.preloadEvent.add(onLocationReadyRunnable)
        win.initialize()
        val loadTask = win.loadTask

        checkNotNull(loadTask).start()

        // Built after the delegate is initialized; a root location from the intent replaces the
        // back stack root.
        backStackController = BackStackController(win)
        if (intentParser.rootLocation != null) {
           getBackStackController().changeRootLocation(intentParser.rootLocation)
        }

        return v
    }

    /**
     * The options listener is removed before the isInitialized check, so it is detached even when
     * the delegate was never built. The key listener, subscriptions, back stack and delegate are
     * released only when the delegate is paused by the user and GL is active.
     */
    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
        permissionUiController.dispose()
        if (optionsListening) {
            YoModel.options.onChange.remove(optionsListener)
        }
        if (!this::win.isInitialized) return
        win.initEvent.remove(onWindowReadyRunnable)
        win.hostLoadedEvent.remove(onGlReadyRunnable)
        win.preloadEvent.remove(onLocationReadyRunnable)
        if (!win.isPausedByUser) return
        if(!win.isGlActive) return
        val view = win.glView2.surfaceView
        view.setOnKeyListener(null)

        locationSubscription?.onChange?.remove(onLocationChangeRunnable)
        locationSubscription = null
        val location = win.sceneModel.location
        if(location.onChange.hasHandler(::onGlInitialLocationChange)) {
            location.onChange.removeHandler(::onGlInitialLocationChange)
        }
        getBackStackController().dispose()
        win.dispose()
    }

    /**
     * Mutes and pauses the delegate; volume is pushed only once a landscape is loaded, since the
     * sound manager is used only then.
     */
    override fun onPause() {
        super.onPause()
        Logger.e("TvActivity.onPause()")
        if (destroyed || !this::win.isInitialized) return
        muted = true
        win.pauseApp()
        if (!win.isLandscapeLoaded) return
        applyVolume()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Forwards the result only while request 2 is pending in the PermissionRequester.
        val isPermissionRequest = permissionUiController.hasRequest(2)
        if (!isPermissionRequest) return
        permissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Unmutes and resumes the delegate, then applies volume when a landscape is loaded, mirroring
     * onPause.
     */
    override fun onResume() {
        super.onResume()
        Log.i("TvActivity.onResume()")
        if (destroyed || !this::win.isInitialized) return
        muted = false
        win.resumeApp()
        if (!win.isLandscapeLoaded) return
        applyVolume()
    }

    /**
     * Start and stop are forwarded only when the delegate exists, since an error in onCreateView
     * leaves it unset.
     */
    override fun onStart() {
        super.onStart()
        if (this::win.isInitialized) win.startApp()
        Log.i("TvActivity.onStart()")
    }


    override fun onStop() {
        super.onStop()
        if (this::win.isInitialized) win.stopApp()
        Log.i("TvActivity.onStop()")
    }

}
