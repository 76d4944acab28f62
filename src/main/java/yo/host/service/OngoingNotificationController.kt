/*
 * Decides whether ongoing weather notifications run through the foreground
 * OngoingNotificationService or directly through Host.notificationsController, then starts, stops
 * or refreshes whichever applies. Every public entry point, plus activity start, passes a reason
 * and a foreground flag into updateServiceState. That method works out whether notifications
 * should run at all and whether the service route applies for the current API level, permissions
 * and failure history. It switches routes when that answer changes and otherwise updates the
 * current route. serviceStartRequested tracks the start and stop requests, and any change in the
 * derived serviceStarted flag is announced on changeEvent.
 */
package yo.host.service

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import alarms.AlarmErrorChecker
import app.host3.Host
import core.AppHolder
import core.HostTask
import core.Log
import controllers.BaseController
import notifications.NotificationOptions
import build.BuildFlags
import app.services.CrashlyticsFacade
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import core.DeviceProfile
import app.log.Logger
import appstate.AppState
import yo.lib.mp.model.YoModel

class OngoingNotificationController : BaseController() {
    /**
     * Dispatched with null each time updateServiceState changes serviceStarted.
     */
    val changeEvent = MotionSignal<Any?>()

    /**
     * Recomputed at the end of updateServiceState: true when notifications should run and, on the
     * service route, a start has been requested.
     */
    var serviceStarted: Boolean = false
        private set

    /**
     * The initial route guess, which is the service below API 34. The first updateServiceState
     * compares its result against this value, so a route switch on the first call happens only
     * when the guess differs.
     */
    private var useForegroundService = Build.VERSION.SDK_INT < 34
    /**
     * Set before the start call and cleared on stop or on a caught start failure. It blocks
     * repeated starts and lets stopServiceNow skip when nothing was requested.
     */
    private var serviceStartRequested = false

    // set once the service failed to start unexpectedly; the foreground service is not used after that
    private var startFailed = false


    override fun onActivityStart() {
        Log.debug("OngoingNotifications", "onActivityStart()")
        // Cached weather is loaded before the state update, so notifications started here have
        // data to show.
        loadWeatherFromCache2 {
            updateServiceState(true, "activity")
        }
    }

    private fun loadWeatherFromCache2(callback: () -> Unit) {
        Log.info("loadWeatherFromCache()")
        val controller = checkNotNull(Host.notificationsController)
        // With the controller not running there is nothing to load, so the callback runs at once,
        // synchronously.
        if (!controller.isRunning) {
            callback()
            return
        }
        val location = controller.location
        val weatherTask = location.weather.current.loadCacheRecordTask()
        val loadTasks = TaskGroup()
        loadTasks.add(weatherTask)
        if (NotificationOptions.isForecastShown()) {
            loadTasks.add(location.weather.forecast.loadCacheRecordsTask())
        }
        // onWeatherLoaded does not look at the event; it only logs and runs the callback.
        loadTasks.setOnFinishCallbackFun { onWeatherLoaded(callback, it) }
        loadTasks.start()
    }

    private fun onWeatherLoaded(callback: () -> Unit, e: TaskEvent) {
        Log.info("Weather loaded from cache")
        callback()
    }

    private fun startServiceNow() {
        // The flag is set even when the service is already running, so a later stopServiceNow will
        // still stop it.
        if (serviceStartRequested) return
        serviceStartRequested = true
        val context = AppHolder.context
        if (OngoingNotificationService.isRunning) {
            Log.debug("OngoingNotifications", "OngoingNotificationService is already running")
            return
        }
        // On API 26 and above this uses startForegroundService, and the service must then call
        // startForeground promptly. Below 26 it is a plain startService.
        ContextCompat.startForegroundService(context, Intent(context, OngoingNotificationService::class.java))
    }

    private fun startServiceWithReason(reason: String) {
        val context = AppHolder.context

        val bootOrAlarm = "boot" == reason || "alarm" == reason
        // From API 31 the platform may refuse a foreground-service start made from the background,
        // signalling this with an IllegalStateException. For that reason, boot and alarm starts
        // are wrapped.
        if (Build.VERSION.SDK_INT >= 31 && bootOrAlarm) {
            Logger.debug("OngoingNotifications", "starting service, bootOrAlarm")
            try {
                startServiceNow()
                if ("alarm" == reason) {
                    CrashlyticsFacade.recordException(RuntimeException("Successfully started service from alarm"))
                }
            }
            catch (e: IllegalStateException) {
                Log.error(e)
                if ("alarm" == reason) {
                    CrashlyticsFacade.recordException(RuntimeException("Problem starting service from alarm"))
                } else {
                    CrashlyticsFacade.recordException(e)
                    // Only a failed boot start schedules the retry alarm. A failed alarm start is
                    // just reported, so alarm retries do not chain.
                    if (AlarmErrorChecker.isExactAlarmError(e)) {
                        OngoingNotificationServiceReceiver.scheduleAlarm(context)
                    }
                }
                // The start request flag is cleared, so a later start attempt can go ahead.
                serviceStartRequested = false
                serviceStarted = false
            }
        } else {
            Logger.debug("OngoingNotifications", "starting service, regular")
            startServiceNow()
        }
    }

    private fun stopServiceNow() {
        Logger.info("stopping service")
        if (!this.serviceStartRequested) return
        this.serviceStartRequested = false
        val context = AppHolder.context
        val intent = Intent(context, OngoingNotificationService::class.java)
        context.stopService(intent)
    }

    private fun updateServiceState(isInForeground: Boolean, reason: String) {
        val controller = checkNotNull(Host.notificationsController)
        // All five conditions must hold. Options that are not loaded yet count as ongoing
        // notifications being enabled.
        val isStarting = !DeviceProfile.isRestricted &&
                (!YoModel.options.isLoaded() || NotificationOptions.isOngoingEnabled()) &&
                AppState.missingResource == null &&
                BuildFlags.isBackgroundAllowed(AppHolder.context) &&
                BuildFlags.areNotificationsEnabled(AppHolder.context)
        val apiVersion = Build.VERSION.SDK_INT

        Log.debug("OngoingNotifications",
            "updateServiceState: reason=$reason, isStarting=$isStarting, optionsLoaded=" +
                    "${YoModel.options.isLoaded()}, isLastServiceStartUnexpectedFailure=$startFailed, isInForeground=${isInForeground}")

        val context = AppHolder.context
        // The service route is refused only when three things are all true: the API is above 30;
        // the API is above 33 or the call is not in the foreground; and a start has failed before,
        // or the call is not in the foreground, or background location is denied, or both coarse
        // and fine location are denied. For example, API 33 in the foreground gives the service
        // route, and API 34 from onHostStart2 gives the standalone route.
        val isService =
            !(apiVersion > 30 &&
                    (apiVersion > 33 || !isInForeground) &&
                    (startFailed || !isInForeground ||
                            PackageManager.PERMISSION_GRANTED !=
                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ||
                            (PackageManager.PERMISSION_GRANTED !=
                                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                                    PackageManager.PERMISSION_GRANTED !=
                                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))))

        // The standalone route is not entered before Host finishes loading. Instead the same call
        // is replayed from the loadModel task, with no state changed here.
        if (!isService && !Host.isLoadFinished) {
            // retry once the host has finished loading
            Host.loadModel(HostTask {
                updateServiceState(isInForeground, reason)
            })
            return
        }

        val wasService = useForegroundService
        if (wasService != isService) {
            Log.info("isService switch, toService=$isService")

            // here we should care about starting the proper Service:
            // ForegroundService or standalone Notification controller
            if (isService) {
                // The in-process notifications are stopped before the service takes over, so only
                // one route drives them.
                if (controller.isRunning) {
                    controller.stopNotifications()
                }
                if (isStarting) {
                    startServiceWithReason(reason)
                }
            } else {
                stopServiceNow()
                if (isStarting) {
                    controller.startNotifications()
                }
            }
            // The route is recorded even when isStarting is false, so later calls update that
            // route.
            useForegroundService = isService
        } else {
            Log.info("updating, isService=$wasService, b=$isStarting, reason=$reason")
            if (useForegroundService) {
                updateRunningService(isStarting, reason)
            } else if (apiVersion < 26) {
                val intent = Intent(context, OngoingNotificationService::class.java)
                context.stopService(intent)
            } else {
                updateStandaloneState(isStarting)
            }
        }
        // On the service route, a start that threw leaves serviceStartRequested false, so started
        // comes out false even when isStarting is true.
        val started = isStarting && (!useForegroundService || serviceStartRequested)
        if (serviceStarted != started) {
            serviceStarted = started
            changeEvent.dispatch(null)
        }
    }

    private fun updateRunningService(running: Boolean, reason: String) {
        // Already in the wanted state: a running route only refreshes its notifications, and a
        // stopped one does nothing.
        if (serviceStartRequested == running) {
            if (running) {
                val controller = checkNotNull(Host.notificationsController)
                if (controller.isRunning) {
                    controller.updateNotifications()
                }
            }
            return
        }
        if (running) {
            startServiceWithReason(reason)
        } else {
            // A null controller is tolerated on this stop path, unlike the checkNotNull calls
            // elsewhere.
            val controller = Host.notificationsController
            if (controller?.isRunning == true) {
                controller.stopNotifications()
            }
            stopServiceNow()
        }
    }

    private fun updateStandaloneState(running: Boolean) {
        val controller = checkNotNull(Host.notificationsController)
        Log.info("updateStandalone(), b=$running, controller.isRunning=${controller.isRunning}")
        // Same pattern as updateRunningService, but keyed on the controller's own running state.
        if (controller.isRunning == running) {
            if (running) {
                controller.updateNotifications()
            }
            return
        }
        if (running) {
            controller.startNotifications()
        } else {
            controller.stopNotifications()
        }
    }

    fun onBootCompleted2() {
        Log.debug("OngoingNotifications", "onBootCompleted()")
        // Boot is passed as foreground, so on API 31 to 33 it does not rule out the service route.
        updateServiceState(true, "boot")
    }

    fun onHostStart2() {
        Log.debug("OngoingNotifications", "onHostStart()")
        // Passed as not in the foreground, so from API 31 this update always selects the
        // standalone route.
        updateServiceState(false, "host")
    }

    fun onOptionsUpdated() {
        onOptionsLoaded()
    }

    fun onOptionsLoaded() {
        updateServiceState(true, "options")
    }

    fun onPermissionGranted() {
        updateServiceState(true, "permission")
    }

    /**
     * The flag is never cleared in this class. On API 31 and above, every later call then either
     * comes from the background or, in the foreground on API 34+, hits this flag, so the service
     * route is never chosen again.
     */
    fun onServiceStartFailed() {
        startFailed = true
        updateServiceState(false, "serviceStartFailedUnexpectedly")
    }

    fun onServiceAlarm() {
        Log.debug("OngoingNotifications", "onStartServiceAlarm")
        // Reached from OngoingNotificationServiceReceiver when the retry alarm fires.
        updateServiceState(true, "alarm")
    }

    fun onWeatherDownloadSuccess() {
        Log.info("onWeatherDownloadWorkerSuccess()")
    }
}
