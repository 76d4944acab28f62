/*
 * Builds support reports for a window. getLogInfo makes a one-line subject covering build,
 * license, device, location, weather providers, server, landscape and geo position. getSystemInfo
 * makes a long body with store, display metrics, log, settings, options JSON and location data.
 * Subclasses supply extra details and a session suffix. sendDetailedReport mails the body when
 * email is available and always records a marker exception with the crash reporter.
 */
package window

import core.Debug
import core.Platform
import app.services.CrashlyticsFacade
import build.BuildFlags
import display.DisplayInfo
import host.AppSettings as Settings
import app.download.EnableFlag
import i18n.Localizer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.ScreenDensity
import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.storeName
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.YoServer

abstract class ReportBuilder(private val window: AppWindow) {
    /**
     * Appended to the system info body on its own line, after the pending landscape id.
     */
    protected abstract fun getExtraDetails(): String
    /**
     * Inserted into the subject after the server name and before the session count.
     */
    protected abstract fun getSessionSuffix(): String

    private fun getPlatformId(): String {
        return when {
            BuildFlags.isAndroid() -> "A"
            BuildFlags.isIos() -> "iOS"
            else -> "?"
        }
    }

    private fun getSystemInfo(): String {
        val locationManager = YoModel.locationManager
        // Throws IllegalStateException when the location has no resolved main id, so a report
        // needs a resolved location.
        val oldLocationId = window.sceneModel.location.mainResolvedId ?: error("Required value was null.")
        val info = LocationInfoCache.get(oldLocationId)
        TimeUtils.toLocalTime(TimeUtils.now(), info.timeZone)
        val store = YoModel.store
        val api = BuildFlags.getSdkInt()
        val server = YoServer.getServerUrl()
        val density = BuildFlags.getDensity()
        val dpi = BuildFlags.getDpi()
        val densityId = ScreenDensity.instance.names[DisplayInfo.getDensityIndex()]
        val screenWidth = BuildFlags.getScreenWidth()
        val screenHeight = BuildFlags.getScreenHeight()
        val clientId = GeneralSettings.clientId
        // The lines are joined with newlines, and the pending landscape id follows the screen line
        // on a line of its own.
        var builder = """
            store=$store
            sdk_int=$api
            serverUrl=$server
            density=$density, dpi=$dpi, dpiId=$densityId, screen: ${screenWidth}x$screenHeight, clientId: $clientId
            """.trimIndent() + "\n" + window.pendingLandscapeId
        builder += "\n" + getExtraDetails()
        if (Debug.logEnabled) {
            builder += "\nlog...\n" + Debug.formatLog(100000)
        }
        builder += "\nSettings...\n"
        builder += Settings.format()
        // Options are written into an ordered map, so the JSON keeps the order in which writeJson
        // puts them.
        builder += JsonHelper.stringify(JsonObject(LinkedHashMap<String, JsonElement>().also { YoModel.options.writeJson(it) }))
        builder += """
            LocationManager...
            ${locationManager.repository.formatJson()}
            """.trimIndent()
        // No newline comes before this header, so it follows the repository JSON on the same line.
        builder += "Locations...\n" + LocationInfoCache
        return builder
    }

    private fun getLogInfo(title: String): String {
        val buildId = BuildFlags.getBuildId()
        val sceneModel = window.sceneModel
        val mainId = sceneModel.location.mainId ?: error("Required value was null.")
        val mainResolvedId = sceneModel.location.mainResolvedId ?: error("Required value was null.")
        val info = LocationInfoCache.get(mainResolvedId)
        val name = info.formatTitleWithSubtitle()
        val licenseManager = YoModel.licenseManager
        // The license code is f for free and u otherwise, with s appended when the license is
        // subscription-powered and unlimited; an unlimited subscriber on the paid build gets us.
        var licenseCode = if (YoModel.isFree) "f" else "u"
        licenseCode = if (licenseManager.isSubscriptionPowered() && licenseManager.isUnlimited) "${licenseCode}s" else licenseCode
        var builder = "$title $buildId$licenseCode" + " "
        // The manufacturer is left out on iOS; other platforms get it followed by a comma.
        if (!BuildFlags.isIos()) {
            builder += "${BuildFlags.getManufacturer()},"
        }
        builder += BuildFlags.getModel() + " " + getPlatformId() + BuildFlags.getOsVersion() + " " + mainResolvedId + " " + name
        if (info.isAutoDetected) {
            builder += " auto"
        }
        builder += " " + storeName(YoModel.store)
        if ("regional-site.example" == YoModel.rootDomain) {
            builder += " regional-site.example"
        }
        if (EnableFlag.isEnabled()) {
            builder += " ilocked"
        }
        val locationManager = YoModel.locationManager
        val current = locationManager.findSelectedProviderId(mainId, "current")
        val forecast = locationManager.findSelectedProviderId(mainId, "forecast")
        // A foreca forecast paired with a foreca or foreca-nowcasting current provider is shown as
        // that single name; any other pair is spelled out.
        var foreca = if ("foreca" == forecast) {
            if ("foreca" == current) " foreca"
            else if ("foreca-nowcasting" == current) " foreca-nowcasting"
            else null
        } else null
        // The forecast part goes into the builder at once and the current part only afterwards, so
        // current x with forecast y reads forecast=y current=x; a null id is left out.
        if (foreca == null) {
            foreca = ""
            if (current != null) {
                foreca = " current=$current"
            }
            if (forecast != null) {
                builder += " forecast=$forecast"
            }
        }
        builder += foreca
        info.stationInfo?.let {
            builder += " station=${it.id}"
        }
        builder += " s:${YoServer.getServerName()}"
        builder += getSessionSuffix()
        builder += " n=${GeneralSettings.activitySessionCount}"
        val landscapeManager = YoModel.landscapeManager
        val requestedId = landscapeManager.findLandscapeIdForLocationId(mainId)
        val resolvedId = landscapeManager.resolveLandscapeId(requestedId)
        // Only a non-default landscape is named. A random pick shows #random/ plus its short id, a
        // server landscape shows # plus its short id, and anything else shows the manifest name,
        // or picture landscape when no info is found.
        if (requestedId != landscapeManager.getDefaultLandscapeId()) {
            val landscapeName =
                if ( "#random" == requestedId ) "#random/${LandscapeServer.getShortId(resolvedId)}"
                else if ( LandscapeServer.isLandscapeUrl(resolvedId) ) "#${LandscapeServer.getShortId(resolvedId)}"
                else LandscapeInfoCollection.getOrNull(resolvedId)?.manifest?.let { checkNotNull(it.name) } ?: "picture landscape"
            builder += " $landscapeName"
        }
        // Coordinates are added with four decimals only when geolocation is enabled.
        if (locationManager.isGeoLocationEnabled()) {
            val geoLocationInfo = locationManager.getGeoLocationInfo()
            val latitude = Platform.formatNumber(geoLocationInfo.latitude, "%.4f")
            val longitude = Platform.formatNumber(geoLocationInfo.longitude, "%.4f")
            builder += " $latitude,$longitude"
        }
        return builder
    }

    /**
     * A localized prompt that asks for details and ends in a blank line for the user to write
     * below.
     */
    private fun getSupportMessage(): String {
        val builder = Localizer.translate("YoWindow Weather") + "\n" +
            Localizer.translate("What exactly went wrong?") + " " +
            Localizer.translate("We need a maximum of details.") + "\n"
        return builder + "\n"
    }

    /**
     * Chooses the recipient by platform. The crash reporter gets the client id, the subject and a
     * marker exception even when email is unavailable, and unsent reports are then checked.
     */
    fun sendDetailedReport() {
        val prefix =
            when {
                BuildFlags.isAndroid() -> "android"
                BuildFlags.isIos() -> "ios"
                else -> "support"
            }
        val suffix = "mail.example"
        val email = "$prefix@$suffix"
        val title = getLogInfo(BuildFlags.getAppName() + " detailed report")
        val message = getSystemInfo()
        if (YoModel.isEmailAvailable) {
            window.nativeUi.sendEmail(email, title, message)
        }
        val reporter = CrashlyticsFacade
        reporter.setString("clientId", GeneralSettings.clientId)
        reporter.setString("subject", title)
        reporter.recordException(IllegalStateException("report"))
        reporter.checkForUnsentReportsAsync()
    }

    /**
     * Sends only the subject line and the prompt, without the system info body, and does not check
     * whether email is available.
     */
    fun sendReport() {
        val title = getLogInfo(Localizer.translate("YoWindow Report"))
        val message = getSupportMessage()
        window.nativeUi.sendEmail("support@mail.example", title, message)
    }
}
