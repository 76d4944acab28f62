/*
 * Keeps the background weather download works in WorkManager in line with what currently needs
 * weather: the home location while an ongoing notification or wallpaper session is active, and the
 * location of each widget. Each run of validateWorks rebuilds the wanted requests from scratch,
 * keyed as "location/requestId" so that duplicates collapse. It then cancels unfinished works
 * tagged "weather_download" that are not under a wanted unique work name, and enqueues every
 * wanted request. start() runs one pass and then subscribes validateWorks to notification,
 * session, widget, home location, remote config and options changes. It blocks on WorkManager
 * futures with get().
 */
package yo.host.worker

import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.host3.Host
import build.BuildFlags
import forecast.ForecastSupport
import core.Log
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import app.services.CrashlyticsFacade
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationManagerDelta
import java.util.UUID

class WeatherDownloadWorksController {
    /**
     * True after a full pass when the home location got a request, either from the notification or
     * wallpaper or from a widget whose raw id is exactly "#home"; the early return for a
     * disallowed download leaves it at its previous value.
     */
    var homeActive: Boolean = false
        private set
    /**
     * True after a full pass when a home forecast was requested: notification or wallpaper with
     * ForecastSupport enabled, or a "#home" widget with provider 3 or 6.
     */
    var forecastActive: Boolean = false
        private set
    /**
     * Starts true, so works are scheduled until a remote config change sets it otherwise; only
     * onRemoteConfigChanged writes it.
     */
    private var aggressiveDownloadAllowed: Boolean = true

    /**
     * Registered in start() only if the ongoing notification service exists at that moment.
     */
    private val ongoingNotificationListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            val ong = Host.shared.ongoingNotificationService
            Log.i("WeatherDownloadWorksController.onOngoingNotificationSwitch(), b=" + ong?.serviceStarted)
            validateWorks()
        }
    }

    private val wallpaperHandler: (Any?) -> Unit = { onWallpaperInstalled() }
    private val widgetInfosHandler: (Any?) -> Unit = { onWidgetInfosChanged() }
    private val remoteConfigHandler: (Any?) -> Unit = { onRemoteConfigChanged() }
    /**
     * Only changes that the delta marks as home changes trigger a pass; event data that is not a
     * LocationManagerDelta throws ClassCastException.
     */
    private val locationManagerHandler: (Event) -> Unit = { if ((it.data as LocationManagerDelta).home) validateWorks() }
    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            validateWorks()
        }
    }

    private fun onRemoteConfigChanged() {
        // False only when aggressive background download is allowed and the remote flag asks to
        // disable this controller; then validateWorks() cancels unfinished works and schedules
        // nothing.
        aggressiveDownloadAllowed = !(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed &&
            YoModel.remoteConfig.getBoolean("disable_job_controller_if_aggressive_background_download_allowed"))
        validateWorks()
    }

    private fun onWallpaperInstalled() {
        Log.i("onWallpaperInstalledSwitch(), b=" + Host.shared.hasActiveSessions())
        // cancel works that are no longer needed, schedule the needed ones
        validateWorks()
    }

    private fun onWidgetInfosChanged() {
        Log.i("onWidgetInfosChange()")
        validateWorks()
    }

    /**
     * Order matters: the wanted set is built first, then stale works are cancelled, then the
     * wanted works are enqueued, so a wanted work is never cancelled by this pass.
     */
    private fun validateWorks() {
        val host = Host.shared
        val workManager = WorkManager.getInstance(host.context)
        val model = host.model
        val locationManager = model.locationManager

        // Read only after the wanted set is built and before any enqueue, so the cancel loop sees
        // only works that existed before this pass.
        val workInfosFuture = workManager.getWorkInfosByTag("weather_download")
        if (!aggressiveDownloadAllowed) {
            val workInfos = workInfosFuture.get()
            for (wi in workInfos) {
                // Every unfinished work, whether running, enqueued or blocked, is cancelled
                // here.
                if (!wi.state.isFinished) {
                    workManager.cancelWorkById(wi.id)
                }
            }
            return
        }
        // Keyed by WorkKey.key, so a location and request pair appears once however many clients
        // want it.
        val requests = HashMap<String, WorkKey>()

        val ongoing = host.ongoingNotificationService
        val haveOngoingNotification = ongoing != null && ongoing.serviceStarted
        Log.i("WeatherDownloadWorksController.validateWorks(), haveOngoingNotification=$haveOngoingNotification")
        val wallpaper = host.hasActiveSessions()

        homeActive = false
        forecastActive = false
        if (haveOngoingNotification || wallpaper) {
            // When both are active, the request is labelled "wallpaper".
            val clientItem = if (wallpaper) "wallpaper" else "notification"
            homeActive = true
            val work = WorkKey("#home", "current", clientItem)
            requests[work.key] = work
            if (ForecastSupport.isEnabled()) {
                forecastActive = true
                val work2 = WorkKey("#home", "forecast", clientItem)
                requests[work2.key] = work2
            }
        }

        val widgets = model.widgetManager.widgetInfos
        for (widget in widgets) {
            // Compared before normalization, so only the literal "#home" id marks the home as
            // active.
            val isHome = widget.locationId == "#home"
            if (isHome) {
                homeActive = true
            }
            val location = LocationId.normalizeId(widget.locationId)
            val workKey = "$location/current"
            // An existing entry for the same key is kept, so its clientItem stays that of the
            // first requester; for example, a home request already added for "notification" is not
            // relabelled "widget".
            var work = requests[workKey]
            if (work == null) {
                work = WorkKey(location, "current", "widget")
            }
            requests[workKey] = work
            val providerId = widget.providerId
            // Only widgets with provider 3 or 6 also request a forecast.
            if (providerId == 3 || providerId == 6) {
                if (isHome) {
                    forecastActive = true
                }
                val workKey2 = "$location/forecast"
                var work2 = requests[workKey2]
                if (work2 == null) {
                    work2 = WorkKey(location, "forecast", "widget")
                }
                requests[workKey2] = work2
            }
        }

        // Collects the ids of the existing works under each wanted unique name; the !! throws if
        // any abstract location id cannot be resolved.
        val toKeepWorkerIds = HashSet<UUID>()
        for (entry in requests.entries) {
            val workKey = entry.value
            val workInfosFuture = workManager.getWorkInfosForUniqueWork(
                WeatherDownloadWorker.uniqueWorkName(locationManager.resolveId(workKey.abstractLocationId)!!, workKey.requestId)
            )
            val workInfos = workInfosFuture.get()
            for (wi in workInfos) {
                toKeepWorkerIds.add(wi.id)
            }
        }
        val workInfos = workInfosFuture.get()

        // Finished works are left alone; any other tagged work outside the wanted names is
        // cancelled.
        for (wi in workInfos) {
            if (!toKeepWorkerIds.contains(wi.id) && !wi.state.isFinished) {
                workManager.cancelWorkById(wi.id)
                Log.i("work cancelled $wi")
            }
        }

        // With this flag on, locations are verified before enqueueing; with it off, works are
        // enqueued directly.
        if (BuildFlags.verifyLocations) {
            for (entry in requests.entries) {
                val workKey = entry.value
                val id = locationManager.resolveId(workKey.abstractLocationId)
                // A missing cache entry skips only this request, reported as a non-fatal exception
                // with its location, client and request; the loop continues.
                val info = LocationInfoCache.getOrNull(id)
                if (info == null) {
                    CrashlyticsFacade.apply {
                        setString("locationId", workKey.abstractLocationId)
                        setString("clientItem", workKey.clientItem)
                        setString("requestId", workKey.requestId)
                    }.recordException(IllegalStateException("info not found, background download skipped"))
                    continue
                }
                WeatherDownloadWorker.enqueueDownload(workKey.abstractLocationId, workKey.requestId, workKey.clientItem)
            }
        } else {
            for (entry in requests.entries) {
                val workKey = entry.value
                WeatherDownloadWorker.enqueueDownload(workKey.abstractLocationId, workKey.requestId, workKey.clientItem)
            }
        }
    }

    /**
     * Validates once before subscribing; each subscribed event afterwards reruns the whole pass.
     */
    fun start() {
        Log.i("WeatherDownloadWorksController.start()")
        validateWorks()
        val host = Host.shared
        val model = host.model
        val ongoing = host.ongoingNotificationService
        ongoing?.changeEvent?.addListener(ongoingNotificationListener)
        host.sessionStartEvent.add(wallpaperHandler)
        host.sessionEndEvent.add(wallpaperHandler)
        model.widgetManager.widgetInfosChanged.add(widgetInfosHandler)
        model.locationManager.onChange.add(locationManagerHandler)
        YoModel.remoteConfig.onChange.add(remoteConfigHandler)
        YoModel.options.onChange.addListener(optionsListener)
    }

    /**
     * One wanted download: which location, which request ("current" or "forecast") and which
     * client asked for it.
     */
    private class WorkKey(
        val abstractLocationId: String,
        val requestId: String,
        val clientItem: String
    ) {
        /**
         * For example "#home/forecast", the same form as the map keys built in validateWorks.
         */
        val key: String get() = "$abstractLocationId/$requestId"
    }
}
