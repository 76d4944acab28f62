/*
 * Watches finished weather loads and updates app-wide state from each successful server response.
 * A "current" response runs three steps in order: it sets the GMT correction from the server
 * clock, checks the response's location digests against cached location info and re-downloads that
 * info when needed, and records the server's provider for the first home location. A "forecast"
 * response runs only the last step. Nothing is inspected until start() subscribes to
 * WeatherManager. The class keeps no state of its own and works through LocationInfoCache,
 * WeatherManager and the options.
 */
package yo.lib.mp.model

import app.services.CrashlyticsFacade
import build.BuildFlags
import time.TimeUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.TaskEvent
import kotlinx.serialization.json.jsonObject
import core.Log
import core.Platform
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import app.mathutil.NumberUtils
import kotlin.math.floor

class WeatherResponseMonitor {
    fun start() {
        WeatherManager.onWeatherTaskFinish.addListener(onWeatherTaskFinish)
    }

    /**
     * Every event is cast to a TaskEvent wrapping a WeatherLoadTask. Failed, cancelled or
     * download-less loads are dropped, and a request id other than "current" or "forecast" reaches
     * neither handler.
     */
    private val onWeatherTaskFinish = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            var task = (value as TaskEvent).task as WeatherLoadTask
            var request = task.request
            if (task.error != null || task.isCancelled) return
            val downloadTask = task.downloadTask ?: return
            if ("current" == request.requestId) {
                handleCurrentWeatherLoaded(downloadTask)
            }
            if ("forecast" == request.requestId) {
                handleForecastLoaded(downloadTask)
            }
        }
    }

    private fun checkDigestChange(task: WeatherDownloadTask) {
        // A download without a JSON object body throws here instead of being skipped.
        val json = task.json?.jsonObject ?: throw IllegalStateException("Required value was null.")
        val request = task.request
        val locationId = request.locationId
        val infoRecord = LocationInfoCache.getOrNull(locationId)
        // Without cached info there is no digest to compare, so the gap is reported and the info
        // is fetched, ending the check.
        if (infoRecord == null) {
            CrashlyticsFacade.run {
                setString("id", request.locationId)
                setString("resolvedId", locationId)
                recordException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            }
            YoModel.locationManager.getInfoDownloader().download(locationId, "checkDigestChange")
            return
        }
        val serverInfo = infoRecord.serverInfo
        // The location's own digest is checked first. Only districts go on to check "cityDigest"
        // against their parent city's cached info, and a district response lacking it triggers a
        // city info download.
        val locationDigestObject = JsonHelper.getObject(json, "location/digest")
        checkDigestChange(locationId, JsonHelper.getString(locationDigestObject, "value"))
        if (!serverInfo.isDistrict) return
        val cityId = serverInfo.cityId ?: throw IllegalStateException("cityId missing")
        val cityDigestObject = JsonHelper.getObject(json, "location/cityDigest")
        val cityDigest: String? = JsonHelper.getString(cityDigestObject, "value")
        if (cityDigest != null) checkDigestChange(cityId, cityDigest)
        else {
            CrashlyticsFacade.run {
                setString("cityId", cityId)
                setString("resolvedId", locationId)
                setString("version", BuildFlags.version)
                recordException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            }
            YoModel.locationManager.getInfoDownloader().download(cityId, "checkDigestChange")
        }
    }

    private fun handleCurrentWeatherLoaded(task: WeatherDownloadTask) {
        updateLocalGmtCorrection(task)
        checkDigestChange(task)
        selectGlobalProviderFromFirstHomeLocation("current", task)
    }

    private fun handleForecastLoaded(task: WeatherDownloadTask) {
        selectGlobalProviderFromFirstHomeLocation("forecast", task)
    }

    /**
     * A null or empty digest means nothing to compare. Otherwise a download is requested only when
     * the cached digest differs.
     */
    private fun checkDigestChange(locationId: String, digest: String?) {
        if (digest != null && "" != digest) {
            val info = LocationInfoCache.get(locationId)
            val serverInfo = info.serverInfo
            if (serverInfo.digest != digest) {
                Log.info("Location digest mismatch digest=$digest, serverInfo.digest=${serverInfo.digest}")
                YoModel.locationManager.getInfoDownloader().download(locationId, "newDigestReceivedWithWeather")
            }
        }
    }

    /**
     * Acts only when a fixed home is set and the response is for the resolved home id. That id
     * must also equal firstHomeId of the first-home provider record, which is created on demand
     * and skipped if creation gives null.
     */
    private fun selectGlobalProviderFromFirstHomeLocation(providerKey: String, task: WeatherDownloadTask) {
        val locationManager = YoModel.locationManager
        if (locationManager.getFixedHomeId() == null) {
            return
        }
        val locationId = locationManager.resolveHomeId()
        if ("2640729" == locationId) {
            CrashlyticsFacade.recordException(IllegalStateException("Oxford unexpected"))
            return
        }
        val request = task.request
        if (request.locationId != locationId) return
        val weatherManager = WeatherManager
        var firstHomeWeatherProviders = weatherManager.firstHomeWeatherProviders ?: weatherManager.createFirstHomeWeatherProviders(locationId)
        ?: return
        val firstHomeId = firstHomeWeatherProviders.firstHomeId
        if (locationId != firstHomeId) {
            Log.info("firstHomeId mismatch, skipped, homeId=" + locationId + ", firstHomeId=" + firstHomeId)
            return
        }
        // For example, if the server's "forecast" provider is X and
        // getDefaultProviderId("forecast") is also X, null is stored; any other X is stored as is,
        // and apply() commits it.
        var providerId = LocationInfoCache.get(locationId).serverInfo.getProviderId(providerKey)
        // the default provider is stored as null
        if (weatherManager.getDefaultProviderId(providerKey) == providerId) {
            Log.info("serverProviderId is the default one, serverProviderId reset to null")
            providerId = null
        }
        firstHomeWeatherProviders.setProvider(providerKey, providerId)
        weatherManager.apply()
    }

    private fun updateLocalGmtCorrection(task: WeatherDownloadTask) {
        Platform.get().refresh()
        val isSuccess: Boolean = task.isSuccess
        if (!isSuccess) return
        val json = task.json?.jsonObject ?: throw IllegalStateException("Required value was null.")
        Platform.get().refresh()
        var localTime: Long = Platform.currentTime()
        var serverTime = TimeUtils.parseServerTime(JsonHelper.getString(json, "serverTime"))
        if (TimeUtils.isInvalid(serverTime)) {
            CrashlyticsFacade.setString("json", JsonHelper.stringify(json))
            CrashlyticsFacade.recordException(IllegalStateException("serverTime is NaN"))
            return
        }
        // Both clocks are cut to whole minutes before subtracting. For a server at 10:47:30 and a
        // local clock at 10:00:10 the delta is 47, and 47/30 rounds to 2, giving a correction of
        // 60. A delta of 10 rounds to 0.
        val deltaMinutes = (floor(serverTime / 60000.0).toLong() - floor(localTime / 60000.0).toLong()).toInt()
        // round delta minutes to the nearest 30 so that a slightly imprecise local clock doesn't produce a correction
        val gmtCorrectionMinutes = NumberUtils.roundFloatToInt(deltaMinutes / 30f) * 30
        // An unchanged correction writes nothing. Otherwise the new value goes to TimeUtils and is
        // persisted through GeneralOptions.
        if (TimeUtils.getGmtCorrection() == gmtCorrectionMinutes) return
        Log.warn("Significant GMT difference between this computer and Skyvane server.\n" +
                "delta: $gmtCorrectionMinutes min, gmt correction: $gmtCorrectionMinutes min\nserverGmt=$serverTime\nlocalGmt=$localTime"
        )
        TimeUtils.setGmtCorrection(gmtCorrectionMinutes)
        GeneralOptions.gmtCorrectionMinutes = gmtCorrectionMinutes
        YoModel.options.apply()
    }
}
