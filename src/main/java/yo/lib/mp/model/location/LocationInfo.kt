/*
 * Holds one weather location: server data in a ServerLocationInfo plus user settings such as a
 * custom name, landscape, season, provider ids, a station and, for a district, the city it belongs
 * to. Setters that change visible state mark a pending LocationInfoDelta through requestDelta.
 * apply() then sends that delta on onChange and clears it, so callers can batch several changes
 * and call apply() once. Most members call assertThread, so access is tied to the thread the
 * ThreadProtectedObject base checks, and the server and city infos are registered as inter-thread
 * children. readJson/writeJson and setContent/copy move the whole state between JSON and
 * instances.
 */
package yo.lib.mp.model.location

import earth.EarthPosition
import astro.SunMoonStateComputer
import app.services.CrashlyticsFacade
import core.DebugFlags
import core.Log
import java.util.Calendar
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventType
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadProtectedObject
import time.TimeUtils
import yo.lib.mp.model.location.climate.SeasonMap

/**
 * General information about weather location
 * and produces delta for weather location changes and methods to read/write from/to json
 */
class LocationInfo : ThreadProtectedObject {
    /**
     * Receives one event per apply() call, carrying the accumulated LocationInfoDelta as its
     * payload.
     */
    @JvmField
    var onChange = MotionSignal<Event>()

    /**
     * Stays null when a constructor gets null. Until readJson sets it, serverInfo and every getter
     * built on it throw.
     */
    private var _serverInfo: ServerLocationInfo? = null
    /**
     * A custom name that overrides serverInfo.name when it is not null.
     */
    private var _name: String? = null
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    /**
     * Pending changes not yet dispatched. requestDelta creates it and apply() consumes it.
     */
    private var delta: LocationInfoDelta? = null
    /**
     * With a null argument, no server info is set and isComplete stays false.
     */
    constructor(ob: ServerLocationInfo?) : super() {
        if (ob != null) {
            set_serverInfo(ob)
        }
    }

    constructor(ob: ServerLocationInfo?, threadController: ThreadController?) : super(threadController) {
        if (ob != null) {
            set_serverInfo(ob)
        }
    }

    /**
     * Returns 0L for countries not listed here. isNotableDate passes that result to
     * TimeUtils.isNaN before comparing month and day.
     */
    private fun getIndependenceDate(): Long {
        assertThread()
        return when (countryId) {
            "6251999" -> TimeUtils.createDate(2000, 7, 1)
            "6252001" -> TimeUtils.createDate(2000, 7, 4)
            "2017370" -> TimeUtils.createDate(2000, 6, 12)
            else -> 0L
        }
    }

    private fun isOrthodoxEasterCountry(): Boolean {
        assertThread()
        return countryId == "2017370" ||
                countryId == "690791" ||
                countryId == "630336" ||
                countryId == "3194884" ||
                countryId == "6290252" ||
                countryId == "1522867"
    }

    /**
     * Replaces the server info and moves the inter-thread child registration from the old object
     * to the new one. A null argument fails checkNotNull.
     */
    private fun set_serverInfo(ob: ServerLocationInfo?) {
        val oldInfo = _serverInfo
        if (oldInfo != null) {
            removeInterThreadChild(oldInfo)
        }
        _serverInfo = checkNotNull(ob)
        addInterThreadChild(ob)
    }

    fun apply() {
        assertThread()
        // Does nothing when no setter has requested a delta since the last apply.
        val delta = delta ?: return
        val deltaEvent = Event(EventType.eventHappened(), delta)
        // The pending delta is cleared before dispatch, so listeners that change this object start
        // a fresh delta instead of adding to the one being delivered.
        this.delta = null
        onChange.dispatch(deltaEvent)
    }

    fun copy(): LocationInfo {
        assertThread()
        // Starts from a fresh ServerLocationInfo so that setContent can copy into it. The source's
        // server info is never shared.
        val result = LocationInfo(ServerLocationInfo())
        result.setContent(this)
        return result
    }

    fun findCountryCode(): String? {
        return LocationConstants.geonameIdToCountryCode[countryId]
    }

    /**
     * Get landscapeId of sister city (if available)
     */
    fun findLandscapeId(): String? {
        assertThread()
        var result: String? = landscapeId
        // For a district with a known city, the city's landscapeId replaces this one even when
        // this one is set. If the result is still null, the server's own choice is used.
        if (serverInfo.isDistrict) {
            if (cityInfo != null) result = cityInfo!!.landscapeId
        }
        if (result == null) result = serverInfo.findLandscapeId()
        return result
    }

    /**
     * @return Formatted information for UI
     */
    fun formatSubtitle(): String? {
        assertThread()
        var result: String? = null
        // Only districts have a subtitle, and it is the location's own name. The title is then
        // taken from the city.
        if (serverInfo.isDistrict) {
            result = name
        }
        return result
    }

    fun formatTitle(): String {
        assertThread()
        var result = name
        if (serverInfo.isDistrict) {
            if (cityInfo != null) result = cityInfo!!.name
        }
        return result
    }

    fun formatTitleWithSubtitle(): String {
        assertThread()
        val title = formatTitle()
        val subTitle = formatSubtitle()
        // For example, a district named "Y" inside city "X" gives "X, Y". A non-district gives
        // just its name.
        return if (subTitle == null) {
            title
        } else title + ", " + subTitle
    }

    fun getBlmPercent(): Float {
        // Returns a fixed fraction for a few country ids, and 0.01 for every other id.
        if (countryId == "2635167" || countryId == "3175395") {
            return 0.1f
        }
        if (countryId == "6252001" || countryId == "3017382") {
            return 0.3f
        }
        return if (countryId == "3562981") {
            0.8f
        } else 0.01f
    }

    /**
     * Country id is the first segment of the location path.
     */
    val countryId: String by lazy {
        assertThread()
        val i = path.indexOf("/")
        check(i != -1) { "LocationInfo.getCountryId(), country id missing" }
        path.substring(0, i)
    }

    val earthPosition: EarthPosition
        get() {
            assertThread()
            return serverInfo.earthPosition
        }

    val id: String
        get() {
            assertThread()
            return serverInfo.id
        }

    /**
     * "nowcasting" always maps to a fixed provider and cannot be stored. Any other unknown
     * requestId throws.
     */
    fun getProviderId(requestId: String): String? {
        assertThread()
        return when (requestId) {
            "forecast" -> forecastProviderId
            "current" -> this.currentProviderId
            "nowcasting" -> "foreca-nowcasting"
            else -> throw IllegalStateException("Unexpected requestId=$requestId")
        }
    }

    fun getSeasonMap(): SeasonMap {
        assertThread()
        return serverInfo.seasonMap
    }

    /**
     * Shared by isDaylight and isNightAtGmt. Each call sets its time before computing, so a call
     * overwrites the time left by the previous one.
     */
    val sunMoonStateComputer: SunMoonStateComputer by lazy {
        assertThread()
        SunMoonStateComputer()
    }

    var stationInfo: StationInfo? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            // Compares by identity, and flags only the stationInfo part of the delta rather than
            // all.
            if (field === value) return
            field = value
            requestDelta().stationInfo = true
        }

    val serverInfo: ServerLocationInfo
        get() {
        return _serverInfo ?: throw IllegalStateException("Required value was null.")
        }

    var cityInfo: LocationInfo? = null
        set(cityInfo) {
            // Compares by equality. The old city is unregistered and the new one registered as an
            // inter-thread child before the field changes.
            if (field == cityInfo) return
            if (field != null) removeInterThreadChild(field!!)
            if (cityInfo != null) addInterThreadChild(cityInfo)
            field = cityInfo
            requestDelta().all = (true)
        }

    val path: String
        get() {
            assertThread()
            return serverInfo.path
        }

    /**
     * The custom name if set, otherwise the name from the server data.
     */
    var name: String
        get() {
            assertThread()
            return _name ?: serverInfo.name
        }
        set(value) {
            assertThread()
            if (_name == value) return
            _name = value
            requestDelta().all = (true)
        }

    /**
     * Returns current time at our location
     */
    val time: Long
        get() {
            assertThread()
            val timeZone = serverInfo.timeZone
            // A NaN time zone gives 0 instead of a local time.
            return if (java.lang.Float.isNaN(timeZone)) 0 else TimeUtils.getTimeForTimeZone(timeZone)
        }

    val timeZone: Float
        get() {
            assertThread()
            return serverInfo.timeZone
        }

    /**
     * 1 (left) in a left-hand traffic country, else 2 (right).
     */
    val trafficSide: Int by lazy {
        assertThread()
        if (listOf(*LEFT_HAND_TRAFFIC_COUNTRIES).contains(LocationId.stripGn(countryId))) 1 else 2
    }

    var isAutoDetected: Boolean = false
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            if (field == value) return
            field = value
        }

    var landscapeId: String? = null
        get() {
            assertThread()
            return field
        }
        set(landscapeId) {
            assertThread()
            // The literal text "null" is rejected: it is logged to the crash reporter and the
            // previous value is kept. writeJson treats the same text as an error.
            if ("null" == landscapeId) {
                CrashlyticsFacade.reporter.logException(IllegalStateException("landscape id is null string"))
                return
            }
            if (field == landscapeId) return
            field = landscapeId
            requestDelta().all = (true)
        }

    var isDemo: Boolean = false
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            if (field == value) return
            field = value
        }

    var seasonId: String? = null
        get() {
            assertThread()
            return field
        }
        set(seasonId) {
            assertThread()
            if (field == seasonId) return
            field = seasonId
            requestDelta().all = (true)
        }

    fun hasName(): Boolean {
        assertThread()
        return _name != null
    }

    val isBelarus: Boolean
        get() = countryId == "630336"

    val isCis: Boolean
        get() {
            assertThread()
            return isRussia || isUkraine || countryId == "630336" ||
                    countryId == "617790" ||
                    countryId == "1522867" ||
                    countryId == "1512440" ||
                    countryId == "1527747" ||
                    countryId == "1218197" ||
                    countryId == "1220409" ||
                    countryId == "614540" ||
                    countryId == "174982" ||
                    countryId == "587116" ||
                    countryId == "614540"
        }


    val isComplete: Boolean
        get() {
            assertThread()
            return _serverInfo != null
        }


    /**
     * True only when the sun is more than 10.0 above the horizon in the units SunMoonStateComputer
     * reports. isNightAtGmt uses below 0.0, so values between the two thresholds are neither.
     */
    fun isDaylight(time: Long): Boolean {
        assertThread()
        sunMoonStateComputer.setTime(time)
        val sunState = sunMoonStateComputer.computeSunState(earthPosition)
        return sunState.elevation > 10.0
    }

    val isEmigrant: Boolean
        get() = isCis || countryId == "294640"

    val isRussia: Boolean
        get() = countryId == "2017370"

    fun isNightAtGmt(time: Long): Boolean {
        assertThread()
        sunMoonStateComputer.setTime(time)
        val sunState = sunMoonStateComputer.computeSunState(earthPosition)
        return sunState.elevation < 0.0
    }

    fun isNotableDate(gmt: Long, dateId: Int): Boolean {
        assertThread()
        val day = TimeUtils.getDayOfMonth(gmt)
        val month = TimeUtils.getMonth(gmt)
        return when (dateId) {
            // Month and day values are compared as TimeUtils.getMonth and getDayOfMonth return
            // them.
            HALLOWEEN -> month == 9 && day >= 29 || month == 10 && day == 1
            VALENTINE -> month == 1 && day >= 12 && day <= 14
            FOOL_DAY -> month == 3 && day == 1
            EASTER -> {
                // For example, if Easter falls on day number 100, the days 97 to 101 match, which
                // is five days in total.
                val dayNumber = TimeUtils.toDayNumber(gmt)
                // isOrthodoxEasterCountry decides which Easter rule EasterDateFinder uses.
                val isWestern = !isOrthodoxEasterCountry()
                val year = TimeUtils.getYear(gmt)
                val easterDayNumber = TimeUtils.toDayNumber(EasterDateFinder.find(year, isWestern))
                // from three days before Easter up to the day after
                dayNumber <= 1L + easterDayNumber && dayNumber >= easterDayNumber - 3
            }
            INDEPENDENCE_DAY -> {
                val independenceDate = getIndependenceDate()
                !TimeUtils.isNaN(independenceDate) &&
                        month == TimeUtils.getMonth(independenceDate) &&
                        day == TimeUtils.getDayOfMonth(independenceDate)
            }
            else -> false
        }
    }

    fun isQuestionableRegion(): Boolean {
        return (countryId == "130758"
                || regionId == "703883"
                || regionId == "694422"
                || regionId == "702657"
                || regionId == "709716"
                || regionId == "687699"
                || regionId == "706442")
    }

    val isQuestionableTimeRegion: Boolean
        get() = (regionId == "702657"
                || regionId == "709716"
                || regionId == "687699"
                || regionId == "706442")

    /**
     * Region id is the second segment of the location path, or null if there is none.
     */
    private val regionId: String? by lazy {
        assertThread()
        val i = path.indexOf("/")
        val i2 = if (i != -1) path.indexOf("/", i + 1) else -1
        if (i != -1 && i2 != -1) path.substring(i + 1, i2) else null
    }

    /**
     * Check whether this location in Ukraine
     */
    val isUkraine: Boolean
        get() {
            assertThread()
            return countryId == "690791"
        }

    /**
     * Check whether this location in USA
     */
    val isUsa: Boolean
        get() {
            assertThread()
            return countryId == "6252001"
        }

    fun isWeekend(gmt: Long): Boolean {
        assertThread()
        val day = TimeUtils.getDayOfWeek(gmt)
        val countryId = countryId
        // Countries in FRI_SAT_WEEKEND_COUNTRIES_SET have a Friday and Saturday weekend. All
        // others use Saturday and Sunday.
        return if (FRI_SAT_WEEKEND_COUNTRIES_SET.contains(countryId)) day == Calendar.FRIDAY ||
                day == Calendar.SATURDAY else day == Calendar.SATURDAY || day == Calendar.SUNDAY
    }

    fun readJson(json: JsonElement): Boolean {
        assertThread()
        // A LocationInfo built without server info gets an empty one here, so the read can fill
        // it.
        if (_serverInfo == null) {
            set_serverInfo(ServerLocationInfo())
        }
        val serverNode = JsonHelper.getObject(json, "server")
        val serverInfo = serverInfo
        // Returns false before touching any other field when the server node cannot be read.
        if (!serverInfo.readJson(serverNode)) return false;
        isAutoDetected = JsonHelper.getBoolean(json, "auto", false)
        // Written directly, so a name read from JSON does not call the name setter or its delta.
        _name = JsonHelper.getString(json, "name")
        // Goes through the setter, so the text "null" keeps the previous landscapeId instead of
        // replacing it.
        landscapeId = JsonHelper.getString(json, "landscape")
        currentProviderId = JsonHelper.getString(json, "currentProviderId")
        forecastProviderId = JsonHelper.getString(json, "forecastProviderId")
        // An empty provider id is stored as null, the same normal form setProviderId uses.
        if ("" == currentProviderId) {
            currentProviderId = null
        }
        if ("" == forecastProviderId) {
            forecastProviderId = null
        }
        seasonId = JsonHelper.getString(json, "seasonId")
        isDemo = JsonHelper.getBoolean(json, "demo", false)
        val stationNode = JsonHelper.getObject(json, "station")
        if (DebugFlags.debug) {
            if (stationNode != null && stationNode.isEmpty()) Log.i("readJson: empty station node for " + id)
        }
        stationInfo = StationInfo.fromJson(stationNode)
        // Flags a full change even when no setter saw a difference, so the next apply() always
        // notifies listeners after a read.
        requestDelta().all = (true)
        return true
    }

    fun requestDelta(): LocationInfoDelta {
        assertThread()
        var delta = this.delta
        if (delta == null) {
            // The delta is keyed by id, so serverInfo must already be set when any setter runs.
            delta = LocationInfoDelta(id)
            this.delta = delta
        }
        return delta
    }

    fun resetName() {
        // Clears the custom name, so name falls back to serverInfo.name. No delta is requested.
        _name = null
    }

    /**
     * Returns the city id of the server info, or the own id if there is none.
     *
     *
     * Warning: Not stripped.
     */
    fun resolveCityId(): String {
        assertThread()
        return serverInfo.cityId ?: id
    }

    fun resolveCityInfo(): LocationInfo {
        assertThread()
        return if (cityInfo == null) this else cityInfo!!
    }

    fun setContent(ob: LocationInfo) {
        assertThread()
        // Copies into this object's existing server info rather than replacing it, so the
        // inter-thread registration stays the same.
        serverInfo.setContent(ob.serverInfo)
        _name = ob._name
        isAutoDetected = ob.isAutoDetected
        landscapeId = ob.landscapeId
        currentProviderId = ob.currentProviderId
        forecastProviderId = ob.forecastProviderId
        seasonId = ob.seasonId
        isDemo = ob.isDemo
        // A city is kept only when the source is a district, and it is deep-copied through copy().
        if (ob.serverInfo.isDistrict) {
            cityInfo = if (ob.cityInfo == null) null else ob.cityInfo!!.copy()
        } else {
            cityInfo = null
        }
        stationInfo = if (ob.stationInfo == null) null else ob.stationInfo!!.copy()
    }

    fun setProviderId(requestId: String, providerId: String?) {

        //normalize "default" and empty string to null

        @Suppress("NAME_SHADOWING") var providerId = providerId
        // "default" and the empty string both mean no explicit provider and are stored as null.
        if ("default" == providerId || "" == providerId) {
            providerId = null
        }
        assertThread()
        if ("" == providerId) {
            throw IllegalStateException("LocationInfo.setProviderId(), providerId is empty string, requestId=$requestId")
        }
        // getProviderId runs first and throws for unknown request ids. Only "current" and
        // "forecast" can ever be stored.
        if (getProviderId(requestId) == providerId) return
        if ("current" == requestId) {
            currentProviderId = providerId
        } else if ("forecast" == requestId) {
            forecastProviderId = providerId
        } else {
            throw IllegalStateException("Unexpected providerId=$providerId")
        }
        requestDelta().all = (true)
    }

    fun toJsonString(): String {
        val json = LinkedHashMap<String, JsonElement>()
        writeJson(json)
        return JsonHelper.encodeToString(JsonObject(json))
    }

    override fun toString(): String {
        assertThread()
        val json = LinkedHashMap<String, JsonElement>()
        writeJson(json)
        var text = JsonHelper.stringify(JsonObject(json))
        // Adds values derived outside the JSON, such as the resolved landscape, the district flag
        // and the normalized city id, for debug output.
        text += "\nresolvedLandscapeId=" + findLandscapeId()
        text += "\nisDistrict()=" + serverInfo.isDistrict
        text += "\ncityId=" + LocationId.normalizeIdOrNull(serverInfo.cityId)
        return text
    }

    fun writeJson(json: MutableMap<String, JsonElement>) {
        assertThread()
        val serverNode = LinkedHashMap<String, JsonElement>()
        JsonHelper.putObject(json, "server", JsonObject(serverNode))
        serverInfo.writeJson(serverNode)
        // "auto" is written only when it is true, and "demo" only when it differs from false.
        // readJson uses those same defaults when a key is absent.
        if (isAutoDetected) {
            JsonHelper.putString(json, "auto", "true")
        }
        if ("null" == landscapeId) {
            throw IllegalStateException("myLandscapeId is null string")
        }
        JsonHelper.putString(json, "name", _name)
        JsonHelper.putString(json, "landscape", landscapeId)
        JsonHelper.putString(json, "currentProviderId", currentProviderId)
        JsonHelper.putString(json, "forecastProviderId", forecastProviderId)
        JsonHelper.putString(json, "seasonId", seasonId)
        JsonHelper.putBooleanIfChanged(json, "demo", isDemo, false)
        val stationInfo = stationInfo
        // The "station" key is left out when there is no station. readJson passes the missing node
        // to StationInfo.fromJson.
        if (stationInfo != null) {
            val stationNode = LinkedHashMap<String, JsonElement>()
            JsonHelper.putObject(json, "station", JsonObject(stationNode))
            stationInfo.writeJson(stationNode)
        }
    }

    companion object {

        /**
         * Date ids accepted by isNotableDate. Any other value gives false.
         */
        const val HALLOWEEN = 1
        const val VALENTINE = 2
        const val FOOL_DAY = 3
        const val EASTER = 4
        const val INDEPENDENCE_DAY = 5

        fun parseJsonString(text: String): LocationInfo? {
            val json: JsonElement
            try {
                json = JsonHelper.parseElement(text)
            } catch (e: Exception) {
                CrashlyticsFacade.reporter.setKey("json", text)
                CrashlyticsFacade.reporter.logException(e)
                return null
            }

            // A location whose server node fails to read yields null.
            val result = LocationInfo(null, null)
            // jsonObject throws if the parsed element is not a JSON object. That case is not
            // caught here.
            if (!result.readJson(json.jsonObject)) return null
            return result
        }
    }
}
