/*
 * Fills the IntentHandler fields (location id, date, time, live flag and showDefault) from a
 * launch intent. The location id comes from the "locationId" extra first, then from JSON in the
 * view data, then from a matching weather URL; other view data is opened as a file or content URI
 * through openUri. Notification categories are logged to analytics and can turn the id into
 * "#home". showDefault is computed last, from the final values.
 */
package app.main

import android.content.Intent
import android.net.Uri
import app.services.AnalyticsFacade
import app.host3.Host
import content.ContentUtils
import app.log.Logger
import intents.IntentHandler
import json.JsonUtils
import org.json.JSONException
import org.json.JSONObject
import rs.lib.mp.file.FileUtil
import time.TimeUtils
import yo.activity.YoActivityInputException
import yo.lib.mp.model.location.LocationId
import java.util.regex.Pattern

/**
 * Reads location, date, time and launch flags from an incoming intent.
 */
class IntentParser : IntentHandler() {
    @Throws(YoActivityInputException::class)
    fun parseIntent(intent: Intent) {
        val action = intent.action
        var viewUrl = intent.dataString
        val locationIdExtra = intent.getStringExtra("locationId")
        locationId = locationIdExtra
        // An extra id must contain "#" or "gn:"; for example, "gn:123" and "#home" pass, while a
        // bare "123" throws IllegalStateException.
        if (locationIdExtra != null && !locationIdExtra.contains("#") && !locationIdExtra.contains("gn:")) {
            throw IllegalStateException("gn missing, id=$locationIdExtra")
        }
        if (Intent.ACTION_VIEW == action && viewUrl != null && viewUrl != "error") {
            var json: JSONObject? = null
            // The data is tried as JSON only when no extra id was given; a parse failure leaves
            // json null, so the data is later handled as a URL or URI.
            if (locationId == null) {
                try {
                    json = JSONObject(viewUrl)
                    val id = JsonUtils.getStringOrNull(json, "geoname_id")
                    this.locationId = id
                    // An id without "gn:" is replaced by the result of
                    // LocationId.normalizeIdOrNull.
                    if (id != null && !id.contains("gn:")) {
                        this.locationId = LocationId.normalizeIdOrNull(id)
                    }
                } catch (ignore: JSONException) {
                    json = null
                }

                if (locationId == null) {
                    if (viewUrl.indexOf("http://") != -1) {
                        val uri = Uri.parse(viewUrl)
                        val m = WEATHER_URL_PATTERN.matcher(viewUrl)
                        if (m.matches()) {
                            val id = uri.getQueryParameter("location_id")
                            this.locationId = id
                            if (id != null && !id.contains("gn:")) {
                                throw IllegalStateException("gn missing, id=$id")
                            }
                        }
                    }
                }
            }
            // Only non-JSON data is opened; http, https and local-path data is dropped here, so
            // only other schemes reach openUri.
            if (json == null) {
                if (viewUrl.indexOf("http://") == 0 || viewUrl.indexOf("https://") == 0 || FileUtil.isLocalPath(viewUrl)) {
                    viewUrl = null
                }
                if (viewUrl != null) {
                    Logger.debugf("YoActivityInput", "parse: view %s", viewUrl)
                    val uri = intent.data ?: throw IllegalStateException("Required value was null.")
                    val scheme = uri.scheme
                    if (scheme != null && scheme.contains("file")) {
                        openUri("file://" + uri.path)
                    }
                    if (scheme != null && scheme.contains("content")) {
                        val info = ContentUtils.getInfo(uri.toString())
                        val lastPathSegment = uri.lastPathSegment
                        // A content URI ending in ".yla" is opened directly; otherwise missing
                        // content info calls openUri(null) and throws, and known info opens only
                        // documents or media.
                        if (lastPathSegment!= null && lastPathSegment.endsWith(".yla")) {
                            openUri(uri.toString())
                        } else if (info == null) {
                            openUri(null)
                            throw YoActivityInputException("Can not open uri")
                        } else {
                            if (info.isDocument() || info.isMedia()) {
                                openUri(uri.toString())
                            }
                        }
                    }
                }
            }
        }
        if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification")) {
            if (intent.hasCategory("rain_notification")) {
                AnalyticsFacade.logEvent("morning_rain_notification_app_opened", null)
            }
            if (intent.hasCategory("temperature_leap_notification")) {
                AnalyticsFacade.logEvent("temperature_leap_notification_app_opened", null)
            }
            // A notification launch for the resolved home id is rewritten to "#home", which also
            // lets it count toward showDefault.
            if (locationId != null) {
                val homeId = Host.shared.model.locationManager.resolveHomeId()
                if (locationId == homeId) {
                    locationId = "#home"
                }
            }
        }
        // Missing extras reach the TimeUtils parsers as null; isValid below decides whether a
        // usable date or time resulted.
        date = TimeUtils.parseDate(intent.getStringExtra("date"))
        time = TimeUtils.parseTime(intent.getStringExtra("time"))
        live = intent.getBooleanExtra("live", false)
        // The default view is shown only for a plain launch with no specific location other than
        // home, no date or time, no saved location and no origin extra.
        showDefault = ((action == null || Intent.ACTION_MAIN == action)
                && (locationId == null || "#home" == locationId)
                && !TimeUtils.isValid(time) && !TimeUtils.isValid(date) && yoSavedLocationId == null
                && intent.getStringExtra("origin") == null)
    }

    companion object {
        private val WEATHER_URL_PATTERN: Pattern = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE)
    }
}
