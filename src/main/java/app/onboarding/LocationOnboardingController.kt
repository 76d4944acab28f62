/*
 * Runs the onboarding location flow by racing device geolocation against IP-based detection.
 * start() begins both, and the task callbacks update the shared state (geoDenied,
 * detectedLocation, ipLocation). continueWithIpLocation then chooses between the loading screen,
 * the confirmation screen and finishing. A geolocation result wins and is saved directly; an IP
 * location is offered for confirmation only once geolocation has given up or been refused. The
 * confirmation fragment calls onConfirmationOk or onConfirmationNo, and onBackPressed maps a back
 * press on each onboarding screen to a step. Every ending goes through finishOnboarding, and
 * dispose() detaches listeners and cancels pending tasks.
 */
package app.onboarding

import android.content.Context
import androidx.fragment.app.Fragment
import app.host3.Host
import app.image.Check
import build.BuildFlags
import core.AppContext
import app.log.Logger
import landscape.storage.PermissionCallback
import permissions.LocationPermissions
import core.Platform
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import startup.AppInit
import startup.OnboardingHelper
import yo.activity.MainActivity
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationManager
import app.host.HostActivity
import app.host.BackHandlingFragment

class LocationOnboardingController(private val activity: HostActivity) {
    private var started = false
    private var finished = false
    private var geoTask: GeoLocationRequestTask? = null
    private var detectedLocation: LocationInfo? = null
    /**
     * Set once geolocation can no longer produce a result: the build lacks it, permission was
     * refused, or the geo task finished in any state. Until then an IP result is held back rather
     * than shown.
     */
    private var geoDenied = false
    private var ipLoadTask: Task2? = null
    private var ipLocation: LocationInfo? = null
    /**
     * Blocks a second permission request while one is pending; it is cleared when the permission
     * callback arrives.
     */
    private var permissionRequested = false
    private val context: Context = AppContext.instance.context
    private val locationManager: LocationManager = Host.shared.model.locationManager

    /**
     * finishOnboarding dispatches true on this signal for every ending, whether a location was
     * saved or not; dispose removes all listeners.
     */
    @JvmField
    val resultSignal: MotionSignal<Boolean> = MotionSignal()

    private fun showFragment(fragment: BackHandlingFragment) {
        Logger.log("LocationOnboardingController", "showOnboardingFragment: ${fragment.logTag}")
        activity.showFragmentAnimated(fragment)
    }

    private fun startGeoLocationDetection() {
        Logger.log("LocationOnboardingController", "startGeoLocationDetection")
        Check.assertNull(geoTask, "GeoTask allready initialized")
        val geoLocationMonitor = locationManager.geoLocationMonitor
        geoLocationMonitor.requestHighAccuracy()
        val task = GeoLocationRequestTask(geoLocationMonitor)
        task.fastDetection = true
        task.timeoutMs = 5000
        task.onFinishSignal.addOnce(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                onGeoLocationTaskFinished(task)
                // Releases the high-accuracy request made above, after the result has been
                // handled.
                geoLocationMonitor.releaseHighAccuracy()
            }
        })
        geoTask = task
        // The task is started through a main-thread post rather than inline, after geoTask has
        // been assigned.
        Platform.mainThread().post { task.start() }
    }

    private fun startIpLocationDetection() {
        Logger.log("LocationOnboardingController", "startIpLocationDetection")
        val task = locationManager.startIpLocationDetectTask()
        task.onFinishSignal.addOnce(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                // The task can finish before start() has set started. Handling is then posted to
                // the main thread, so it runs later rather than while start() is still in
                // progress.
                if (!isStarted()) {
                    Platform.mainThread().post { onIpLocationTaskFinished(task) }
                    return
                }
                onIpLocationTaskFinished(task)
            }
        })
        ipLoadTask = task
    }

    private fun cancelGeoLocationTask() {
        val task = geoTask ?: return
        Logger.log("LocationOnboardingController", "cancelGeoLocationTask")
        task.cancel()
        // Listeners are removed after cancel, so a late finish event cannot reach
        // onGeoLocationTaskFinished for a task already dropped.
        task.onFinishSignal.removeAll()
        geoTask = null
    }

    private fun continueWithIpLocation() {
        Logger.log("LocationOnboardingController", "continueWithIpLocation")
        cancelGeoLocationTask()

        // The confirmation screen needs a MainActivity, because ConfirmationFragment casts its
        // activity to find this controller. With any other host the IP location is never offered.
        if (ipLocation != null && activity is MainActivity) {
            showConfirmationFragment()
            return
        }

        // With a cached IP location there is no task, and there is nothing left to wait for.
        val task = ipLoadTask ?: run {
            finishOnboarding()
            return
        }

        // A finished task here means either detection failed or the host cannot show confirmation;
        // either way there is nothing to wait for.
        if (task.isFinished) {
            finishOnboarding()
            return
        }

        // IP detection is still running, so the loading screen stays until
        // onIpLocationTaskFinished calls back in.
        showLoadingFragment()
    }

    private fun finishOnboarding() {
        finished = true
        resultSignal.dispatch(true)
    }

    /**
     * Ends the flow when IP detection failed, but only if geolocation has also given up without a
     * result; otherwise the geo callback decides.
     */
    private fun finishIfNoLocation() {
        if (!geoDenied) {
            return
        }
        if (detectedLocation == null) {
            finishOnboarding()
        }
    }

    private fun hasLocationPermission(): Boolean = LocationPermissions.INSTANCE.hasLocationPermission()

    private fun onGeoLocationPermissionDenied() {
        Logger.log("LocationOnboardingController", "onGeoLocationPermissionDenied")
        geoDenied = true
        continueWithIpLocation()
    }

    private fun onGeoLocationTaskFinished(task: GeoLocationRequestTask) {
        geoTask = null
        // From here on geolocation counts as done, so a later IP result goes straight to
        // confirmation if this task produced nothing.
        geoDenied = true
        Logger.log(
            "LocationOnboardingController",
            "onGeoLocationTaskFinished: cancelled=${task.isCancelled}, success=${task.isSuccess}"
        )
        // Cancellation comes from cancelGeoLocationTask, which runs when the flow has already
        // moved on or from dispose.
        if (task.isCancelled) {
            return
        }
        if (!task.isSuccess) {
            continueWithIpLocation()
            return
        }
        val info = task.locationInfo
        if (info == null) {
            throw NullPointerException("locationInfo is null")
        }
        detectedLocation = info
        Logger.log("LocationOnboardingController", "onGeoLocationTaskFinished: locationId=${info.id}")
        // A geolocation result is saved without asking the user, unlike the IP location, which
        // needs confirmation.
        locationManager.addFirstAutoDetectedLocation(info)
        locationManager.apply()
        finishOnboarding()
    }

    private fun onIpLocationTaskFinished(task: LocationInfoLoadTask) {
        Logger.log(
            "LocationOnboardingController",
            "onIpLocationTaskFinished: cancelled=${task.isCancelled}, success=${task.isSuccess}"
        )
        if (task.isCancelled) return
        // A successful task with null info is treated as a failure.
        val success = task.isSuccess && task.info != null
        if (!success) {
            finishIfNoLocation()
            return
        }
        val info = task.info ?: return
        ipLocation = info
        Logger.logFormat("LocationOnboardingController", "onIpLocationDetected: %s", info.id)
        // The IP location is offered now only if geolocation has already finished without a
        // result. Otherwise it waits for onGeoLocationTaskFinished, whose failure path calls
        // continueWithIpLocation.
        continueIfGeoDenied()
    }

    private fun continueIfGeoDenied() {
        if (!geoDenied) {
            return
        }
        if (detectedLocation == null) {
            continueWithIpLocation()
        }
    }

    private fun requestLocationPermission() {
        val activity = activity as MainActivity
        activity.getPermissionHelper().requestPermissions(22, LocationPermissions.getRequiredPermissions(), object : PermissionCallback{
            override fun onPermissionResult(grantResults: IntArray) {
                // The guard is cleared first, so a later explanation step can ask again.
                permissionRequested = false
                // An empty result array is ignored, which leaves the flow on its current screen
                // with no geo decision.
                if (grantResults.size == 0) {
                    return
                }
                this@LocationOnboardingController.onGeoLocationPermissionResult(grantResults)
            }
        })
    }

    private fun showLoadingFragment() {
        showFragment(LoadingFragment())
    }

    private fun showConfirmationFragment() {
        showFragment(ConfirmationFragment())
    }

    fun createExplanationFragment(): Fragment {
        return ExplanationFragment()
    }

    fun start() {
        Logger.log("LocationOnboardingController", "start")
        // start() may run only once; started is set at the end, after both detections have been
        // started.
        Check.assertFalse(started, "Already started")
        AppInit.ensureInitialized()
        // If geolocation is supported but permission is not yet held, geoDenied stays false and no
        // geo task runs. The permission request made through onExplanationNext then decides the
        // geo outcome.
        if (BuildFlags.isGeoLocationAvailable()) {
            if (hasLocationPermission()) {
                locationManager.setGeoLocationOn(true)
                startGeoLocationDetection()
            }
        } else {
            geoDenied = true
        }
        val info = locationManager.ipLocationInfo
        if (info == null) {
            startIpLocationDetection()
        } else {
            // The stored info is turned into a full LocationInfo through the cache by its
            // locationId; a null id fails checkNotNull.
            ipLocation = LocationInfoCache.get(checkNotNull(info.locationId))
        }
        started = true
        OnboardingHelper.setRunning(true)
    }

    fun dispose() {
        // Removing the result listeners first means nothing dispatched during or after disposal
        // reaches them.
        resultSignal.removeAll()
        ipLoadTask?.let { task ->
            task.cancel()
            task.onFinishSignal.removeAll()
        }
        cancelGeoLocationTask()
        OnboardingHelper.setRunning(false)
    }

    fun getIpLocation(): LocationInfo? = ipLocation

    fun isFinished(): Boolean = finished

    fun isStarted(): Boolean = started

    fun onBackPressed(): Boolean {
        // Back is consumed only while the flow is running; before start or after finishing it is
        // left to the host.
        if (!(started && !finished)) return false
        // The cast expects a BackHandlingFragment while onboarding runs. Any other subclass falls
        // through the when and is still consumed.
        val fragment = activity.currentFragment as BackHandlingFragment
        Logger.log("LocationOnboardingController", "onBackPressed: ${fragment.logTag}")
        when (fragment) {
            is ExplanationFragment -> onExplanationNext()
            is ConfirmationFragment -> onConfirmationNo()
            is LoadingFragment -> {
                // Back on the loading screen skips the wait: with an IP location the flow goes to
                // confirmation, otherwise onboarding ends with no location.
                if (ipLocation != null) {
                    continueWithIpLocation()
                } else {
                    finishOnboarding()
                }
            }
        }
        return true
    }

    fun onConfirmationNo() {
        Logger.log("LocationOnboardingController", "onConfirmationNoK")
        finishOnboarding()
    }

    fun onConfirmationOk() {
        Logger.log("LocationOnboardingController", "onConfirmationOk")
        // Accepting turns geolocation off and stores the IP location as the first auto-detected
        // one; with no IP location it just ends.
        ipLocation?.let { info ->
            locationManager.setGeoLocationOn(false)
            locationManager.addFirstAutoDetectedLocation(info)
            locationManager.apply()
        }
        finishOnboarding()
    }

    fun onExplanationNext() {
        Logger.log("LocationOnboardingController", "onExplanationNext")
        if (permissionRequested) {
            return
        }
        permissionRequested = true
        requestLocationPermission()
    }

    fun onGeoLocationPermissionResult(grantResults: IntArray) {
        Logger.log("LocationOnboardingController", "onGeoLocationPermissionResult: result=${grantResults.joinToString(", ")}")
        if (!LocationPermissions.isGranted(grantResults)) {
            onGeoLocationPermissionDenied()
            return
        }
        // Permission was granted, so the loading screen covers the wait while a fresh geo task
        // runs; its finish handler then saves the result or falls back to IP.
        showLoadingFragment()
        locationManager.setGeoLocationOn(true)
        locationManager.apply()
        startGeoLocationDetection()
    }
}
