/*
 * Downloads one weather response for a WeatherRequest from the server script and checks that it
 * carries an update time. The URL is built in the companion's createUrl before the
 * JsonDownloadTask base is constructed, so a request rejected there throws from the constructor.
 * WeatherManager is told of the start before the download begins and of the finish after the base
 * class has finished. doJsonComplete only validates: a response that is not an object, or that
 * lacks a parsable weather/updateTime, ends the task with an error.
 */
package yo.lib.mp.model.weather

import core.DebugFlags
import kotlinx.serialization.json.JsonObject
import i18n.Localizer
import reporting.ErrorReporter
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.TaskEvent
import json.JsonConverter
import time.TimeUtils
import startup.AppInit
import yo.lib.mp.model.server.YoServer

class WeatherDownloadTask(
    val request: WeatherRequest
) : JsonDownloadTask(createUrl(request)) {
    private val logTag = "WeatherDownloadTask@${hashCode()}"

    init {
        manual = request.manual
    }

    override fun doFinish(e: TaskEvent) {
        log("doFinish()")
        super.doFinish(e)
        WeatherManager.handleWeatherDownloadTaskFinish(this)
    }

    override fun doJsonComplete() {
        log("doJsonComplete()")
        val json = checkNotNull(json)
        if (json !is JsonObject) {
            ErrorReporter.recordException(IllegalStateException("Not a json object"))
            errorFinish(RsError("error", Localizer.get("Error"), "Not a json object"))
            return
        }
        // The update time comes from the value field of the object at weather/updateTime, and an
        // unparsable or absent string leaves it not set.
        val updateMoment = JsonHelper.getObject(JsonConverter.toJsonObject(json), "weather/updateTime")
        val updateTimeString = JsonHelper.getString(updateMoment, "value")
        val updateTime = TimeUtils.parseTime(updateTimeString)
        if (TimeUtils.isNotSet(updateTime)) {
            val reporter = ErrorReporter
            reporter.setString("updateTimeString", updateTimeString)
            reporter.setString("url", url)
            val thr = IllegalStateException("updateTime missing")
            // In debug builds a missing update time is thrown instead of being reported and turned
            // into a task error.
            if (DebugFlags.isDebug) {
                throw thr
            }
            reporter.recordException(thr)
            errorFinish(RsError("error", Localizer.get("Update error")))
            return
        }
    }

    override fun doStart() {
        log("doStart(), url=${url}")
        WeatherManager.handleWeatherDownloadTaskStart(this)
        super.doStart()
    }

    override fun log(message: String) {
    }

    companion object {
        private const val ARG_REQUEST = "request"
        private const val ARG_CITEM = "citem"
        /**
         * Query parameters are appended in a fixed order: request, location, provider, station,
         * request params, server params, version, background, citem, output format, manual, then
         * the client id postfix. For example, requestId current and locationId L with nothing else
         * set start the query as ?request=current&location=L.
         */
        private fun createUrl(request: WeatherRequest): String {
            // This locationId is only reported, and the URL is still built with it.
            if (request.locationId == "gn:") {
                val reporter = ErrorReporter
                reporter.setString("locationId", request.locationId)
                reporter.recordException(IllegalArgumentException("unexpected locationId"))
            }
            var url = YoServer.getServerScriptUrl() + "?"
            url += "request=${request.requestId}"
            url += "&location=${request.locationId}"
            val providerId = request.providerId
            if (providerId != null) {
                url += "&provider=$providerId"
                // The provider has already been appended when this throws, but the exception
                // aborts construction of the whole task.
                if (request.requestId == "forecast" && providerId == "foreca-nowcasting") {
                    throw IllegalStateException("nowcasting in forecast request")
                }
            }
            val stationId = request.stationId
            if (stationId != null) {
                url += "&station=" + stationId
            }
            val sampleParams = HashMap<String, String>()
            sampleParams.putAll(request.params)
            // ignoreServerCache adds force_update=true, and ignoreHttpCache adds a fresh unique id
            // as no_cache, so every such URL differs from the last.
            if (request.ignoreServerCache) sampleParams["force_update"] = "true"
            if (request.ignoreHttpCache) sampleParams["no_cache"] = AppInit.createUniqueId()
            for (entry in sampleParams.entries) {
                url += "&${entry.key}=${entry.value}"
            }
            val serverParams = YoServer.params
            for (name in serverParams.keys()) {
                val value = serverParams.get(name)
                // A server param whose value is null is appended as a bare name, like background
                // and manual below.
                url += if (value != null) "&$name=$value" else "&${name}"
            }
            val version = YoServer.version
            // Version 0 is left out of the URL, yet it still counts as below 4 for the output
            // format check further down.
            if (version != 0) {
                url += "&version=$version"
            }
            if (request.background) {
                url += "&background"
            }
            val clientItem = request.clientItem
            if (clientItem != null) {
                url += "&citem=$clientItem"
            }
            if (version < 4) {
                url += "&output=json&format=2"
            }
            if (request.manual) {
                url += "&manual"
            }

            url += YoServer.formatClientIdPostfix()
            return url
        }

    }
}
