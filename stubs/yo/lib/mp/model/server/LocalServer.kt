// Stand-in for the app's web servers (weather, location, search, landscape showcase, comments) and the radar provider: a local HTTP server.
package yo.lib.mp.model.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Answers the requests of YoServer, LocationServer, LandscapeServer, the comment server and the
 * radar's CapabilitiesLoadTask and tile requests on the loopback address.
 * Every answer is computed from the request: places are matched against the query, the place for
 * "auto" follows the caller's address, weather follows the place's latitude and the hour.
 * Point YoModel's root domain at [rootDomain] to use it.
 */
class LocalServer {
    private class Place(val id: Int, val name: String, val region: String, val country: String, val lat: Float, val lon: Float, val tz: Float)

    private val places = listOf(
        Place(2643743, "London", "England", "United Kingdom", 51.51f, -0.13f, 0f),
        Place(2988507, "Paris", "Ile-de-France", "France", 48.85f, 2.35f, 1f),
        Place(2950159, "Berlin", "Land Berlin", "Germany", 52.52f, 13.41f, 1f),
        Place(524901, "Moscow", "Moscow", "Russia", 55.75f, 37.62f, 3f),
        Place(5128581, "New York", "New York", "United States", 40.71f, -74.01f, -5f),
        Place(5368361, "Los Angeles", "California", "United States", 34.05f, -118.24f, -8f),
        Place(1850147, "Tokyo", "Tokyo", "Japan", 35.69f, 139.69f, 9f),
        Place(2147714, "Sydney", "New South Wales", "Australia", -33.87f, 151.21f, 11f),
        Place(3435910, "Buenos Aires", "Buenos Aires F.D.", "Argentina", -34.61f, -58.38f, -3f),
        Place(2643123, "Manchester", "England", "United Kingdom", 53.48f, -2.24f, 0f),
        Place(3117735, "Madrid", "Madrid", "Spain", 40.42f, -3.70f, 1f),
        Place(1273294, "Delhi", "Delhi", "India", 28.65f, 77.23f, 5.5f),
        Place(3169070, "Rome", "Lazio", "Italy", 41.89f, 12.48f, 1f),
        Place(6167865, "Toronto", "Ontario", "Canada", 43.70f, -79.42f, -5f),
        Place(360630, "Cairo", "Cairo", "Egypt", 30.06f, 31.25f, 2f),
        Place(2267057, "Lisbon", "Lisbon", "Portugal", 38.72f, -9.14f, 0f),
        Place(1835848, "Seoul", "Seoul", "South Korea", 37.57f, 126.98f, 9f),
        Place(3530597, "Mexico City", "Mexico City", "Mexico", 19.43f, -99.13f, -6f),
        Place(2761369, "Vienna", "Vienna", "Austria", 48.21f, 16.37f, 1f),
        Place(3143244, "Oslo", "Oslo", "Norway", 59.91f, 10.75f, 1f),
        Place(2964574, "Dublin", "Leinster", "Ireland", 53.35f, -6.26f, 0f),
        Place(756135, "Warsaw", "Masovia", "Poland", 52.23f, 21.01f, 1f),
        Place(2759794, "Amsterdam", "North Holland", "Netherlands", 52.37f, 4.89f, 1f),
        Place(658225, "Helsinki", "Uusimaa", "Finland", 60.17f, 24.94f, 2f),
        Place(264371, "Athens", "Attica", "Greece", 37.98f, 23.73f, 2f),
        Place(3060972, "Bratislava", "Bratislava", "Slovakia", 48.15f, 17.11f, 1f),
        Place(2673730, "Stockholm", "Stockholm", "Sweden", 59.33f, 18.07f, 1f),
        Place(3099434, "Gdansk", "Pomerania", "Poland", 54.35f, 18.65f, 1f),
        Place(2640729, "Oxford", "England", "United Kingdom", 51.75f, -1.26f, 0f),
        Place(3067696, "Prague", "Prague", "Czech Republic", 50.09f, 14.42f, 1f),
        Place(2775220, "Innsbruck", "Tyrol", "Austria", 47.26f, 11.39f, 1f),
        Place(5856195, "Honolulu", "Hawaii", "United States", 21.31f, -157.86f, -10f),
        Place(2179537, "Wellington", "Wellington", "New Zealand", -41.29f, 174.78f, 12f),
        Place(1609350, "Bangkok", "Bangkok", "Thailand", 13.75f, 100.50f, 7f),
        Place(292223, "Dubai", "Dubai", "United Arab Emirates", 25.26f, 55.30f, 4f),
        Place(3372783, "Ponta Delgada", "Azores", "Portugal", 37.74f, -25.67f, -1f),
    )

    /** The GeoNames ids of the places' countries. */
    private val countryIds = mapOf(
        "Argentina" to 3865483, "Australia" to 2077456, "Austria" to 2782113, "Canada" to 6251999, "Czech Republic" to 3077311,
        "Egypt" to 357994, "Finland" to 660013, "France" to 3017382, "Germany" to 2921044, "Greece" to 390903,
        "India" to 1269750, "Ireland" to 2963597, "Italy" to 3175395, "Japan" to 1861060, "Mexico" to 3996063,
        "Netherlands" to 2750405, "New Zealand" to 2186224, "Norway" to 3144096, "Poland" to 798544, "Portugal" to 2264397,
        "Russia" to 2017370, "Slovakia" to 3057568, "South Korea" to 1835841, "Spain" to 2510769, "Sweden" to 2661886,
        "Thailand" to 1605651, "United Arab Emirates" to 290557, "United Kingdom" to 2635167, "United States" to 6252001,
    )

    /**
     * Requests answered with HTTP 500 while set, by path ("/weather", "/world", ...).
     */
    val failingPaths: MutableSet<String> = HashSet()

    /**
     * Number of weather requests answered, by request id ("current", "forecast").
     */
    val weatherRequestCounts: MutableMap<String, Int> = HashMap()

    /**
     * The intervals of a forecast answer; 0 gives a forecast with none.
     */
    var forecastIntervalCount = 48

    /**
     * The frame times (ISO 8601) of the radar tiles asked for.
     */
    val radarTileTimes: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * The radar tiles asked for, as {zoom}/{x}/{y}.
     */
    val radarTiles: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * Requests left unanswered while their query holds one of these texts ("id=gn%3A1835848"),
     * answered on a thread of their own once the text is taken out.
     */
    val heldQueries: MutableSet<String> = CopyOnWriteArraySet()

    private val commentServer = CommentServer()

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange ->
            val held = heldQueries.firstOrNull { exchange.requestURI.rawQuery?.contains(it) == true }
            if (held == null) handle(exchange) else thread(isDaemon = true) {
                while (heldQueries.contains(held)) Thread.sleep(5)
                handle(exchange)
            }
        }
    }

    val port: Int get() = server.address.port

    /**
     * The root domain that reaches this server; its hosts ("android1.localhost:port") resolve to
     * the loopback address.
     */
    val rootDomain: String get() = "localhost:$port"

    fun start() {
        server.start()
    }

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = parseQuery(exchange.requestURI.rawQuery)
        if (path.startsWith("/api/v1/image/tile/")) {
            val png = radarTile(exchange, path.removePrefix("/api/v1/image/tile/").split("/"))
            val bytes = png ?: "Unauthorized".toByteArray()
            exchange.responseHeaders.add("Content-Type", if (png != null) "image/png" else "text/plain")
            exchange.sendResponseHeaders(if (png != null) 200 else 401, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            return
        }
        val file = if (failingPaths.contains(path)) null else LandscapeFiles.find(path)
        if (file != null) {
            exchange.responseHeaders.add("Content-Type", file.first)
            exchange.sendResponseHeaders(200, file.second.size.toLong())
            exchange.responseBody.use { it.write(file.second) }
            return
        }
        if (AppdataFiles.answer(exchange)) return
        var code = 200
        val body: String = try {
            if (failingPaths.contains(path)) {
                code = 500
                "Internal Server Error"
            } else when (path) {
                "/search", "/full_search" -> search(query)
                "/world" -> world(query, exchange)
                "/weather" -> weather(query, exchange)
                "/api/showcase" -> showcase(query)
                "/api/random" -> randomLandscape(query)
                "/api/landscape_info" -> landscapeInfo(query["lid"] ?: "")
                "/api/like", "/api/dislike" -> synchronized(likers) {
                    val clients = likers.getOrPut(query["lid"] ?: "") { HashSet() }
                    if (path == "/api/like") clients.add(query["cid"] ?: "") else clients.remove(query["cid"])
                    landscapeInfo(query["lid"] ?: "")
                }
                in CommentServer.PATHS -> commentServer.answer(path, query) { parseBody(exchange) }
                "/report_weather" -> if (query["lat"] != null && query["lon"] != null && query["utc_observed"] != null) "{\"success\":true}" else {
                    code = 400
                    "Bad Request"
                }
                "/authorize/token" -> radarToken(query) ?: run {
                    code = 401
                    "Unauthorized"
                }
                "/api/v1/capabilities" -> radarCapabilities(exchange) ?: run {
                    code = 401
                    "Unauthorized"
                }
                "/q_sky_mask" -> return SkyMaskServer.answer(exchange)
                else -> {
                    code = 404
                    "Not Found"
                }
            }
        } catch (e: Exception) {
            code = 500
            "Internal Server Error"
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", if (code == 200) "application/json; charset=utf-8" else "text/plain")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(rawQuery: String?): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        if (rawQuery == null) return map
        for (pair in rawQuery.split("&")) {
            if (pair.isEmpty()) continue
            val i = pair.indexOf('=')
            if (i == -1) map[decode(pair)] = "" else map[decode(pair.substring(0, i))] = decode(pair.substring(i + 1))
        }
        return map
    }

    private fun parseBody(exchange: HttpExchange): JsonObject =
        Json.parseToJsonElement(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject

    private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")

    private fun quote(s: String): String = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun error(text: String): String = "{\"error\":{\"\$t\":" + quote(text) + "}}"

    private fun search(query: Map<String, String>): String {
        val q = (query["q"] ?: "").trim().lowercase()
        val max = query["max"]?.toIntOrNull() ?: 20
        val found = if (q.isEmpty()) emptyList() else places.filter { it.name.lowercase().startsWith(q) || it.name.lowercase().contains(" $q") }
        return found.take(max).joinToString(",", "[", "]") {
            "{\"geoname_id\":" + quote(it.id.toString()) + ",\"name\":" + quote(it.name) +
                ",\"value\":" + quote(it.name + ", " + it.region + ", " + it.country) + "}"
        }
    }

    /**
     * "auto" is the place the caller's address points at; coordinates give the nearest place.
     */
    private fun findPlace(query: Map<String, String>, exchange: HttpExchange): Place? {
        val id = query["id"]
        if (id == "auto") {
            val address = exchange.remoteAddress.address.hostAddress ?: ""
            return places[abs(address.hashCode()) % places.size]
        }
        if (id != null) {
            val n = id.removePrefix("gn:").toIntOrNull() ?: return null
            return places.firstOrNull { it.id == n }
        }
        val lat = query["lat"]?.toFloatOrNull() ?: return null
        val lon = query["lon"]?.toFloatOrNull() ?: return null
        return places.minByOrNull { (it.lat - lat) * (it.lat - lat) + (it.lon - lon) * (it.lon - lon) }
    }

    private fun world(query: Map<String, String>, exchange: HttpExchange): String {
        val place = findPlace(query, exchange) ?: return error("Location not found")
        return "{\"l\":" + placeJson(place) + "}"
    }

    /**
     * The location server's node of a place: the path is the geonames ids of country, region and
     * place; the season map follows the hemisphere; its default providers are the weather answer's.
     */
    private fun placeJson(p: Place): String {
        val countryId = countryIds.getValue(p.country)
        val regionId = 7000000 + abs((p.country + p.region).hashCode()) % 100000
        val seasonMap = if (p.lat >= 0) "03.01:naked/03.20:spring/06.01:summer/09.15:autumn/11.15:naked/12.15:winter"
            else "03.01:autumn/05.15:naked/06.15:winter/09.01:spring/12.01:summer"
        return "{\"id\":" + quote("gn:" + p.id) + ",\"name\":" + quote(p.name) +
            ",\"path\":" + quote("$countryId/$regionId/${p.id}") +
            ",\"country_name\":" + quote(p.country) +
            ",\"latitude\":" + quote(p.lat.toString()) + ",\"longitude\":" + quote(p.lon.toString()) +
            ",\"e_time_zone\":" + quote(timeZone(p)) + ",\"season_map\":" + quote(seasonMap) +
            ",\"currentProviderId\":\"metar\",\"forecastProviderId\":\"yrno\",\"feature_code\":\"PPL\",\"e_digest\":" + quote(digest(p)) + "}"
    }

    /**
     * The place's offset from GMT as the location server writes it: "0:00", "-3:00", "5:30".
     */
    private fun timeZone(p: Place): String {
        val tzMinutes = (p.tz * 60).roundToInt()
        return (if (tzMinutes < 0) "-" else "") + (abs(tzMinutes) / 60) + ":" + (abs(tzMinutes) % 60).toString().padStart(2, '0')
    }

    /**
     * The digest of the place's node; the current weather carries it, so a client whose stored
     * node differs downloads it again.
     */
    private fun digest(p: Place): String = Integer.toHexString((p.name + p.id).hashCode()) + "_" + timeZone(p)

    private fun weather(query: Map<String, String>, exchange: HttpExchange): String {
        val requestId = query["request"] ?: return error("request missing")
        if (requestId == "station_list") return stations(query, exchange)
        val id = query["location"] ?: return error("location missing")
        val place = findPlace(mapOf("id" to id), exchange) ?: return error("Location not found")
        weatherRequestCounts[requestId] = (weatherRequestCounts[requestId] ?: 0) + 1
        val now = Instant.now().truncatedTo(ChronoUnit.MINUTES)
        val provider = query["provider"] ?: if (requestId == "forecast") "yrno" else "metar"
        return when (requestId) {
            "current" -> "{\"serverTime\":" + quote(now.toString()) + ",\"weather\":{\"updateTime\":{\"value\":" + quote(now.toString()) + "},\"providerId\":" + quote(provider) + "," +
                (query["station"]?.let { "\"stationId\":" + quote(it) + "," } ?: "") + momentJson(place, now) + rainWarning(place, now) + "},\"location\":{\"digest\":{\"value\":" + quote(digest(place)) + "}}}"
            "forecast", "nowcasting" -> {
                // the nowcasting: two hours in quarter hours from the current one
                val minutes = if (requestId == "forecast") 180L else 15L
                val start = if (requestId == "forecast") now.truncatedTo(ChronoUnit.HOURS) else Instant.ofEpochSecond(now.epochSecond / 900 * 900)
                val intervals = (0 until if (requestId == "forecast") forecastIntervalCount else 8).joinToString(",", "[", "]") { i ->
                    val t = start.plus(i * minutes, ChronoUnit.MINUTES)
                    "{\"start\":" + quote(t.toString()) + ",\"end\":" + quote(t.plus(minutes, ChronoUnit.MINUTES).toString()) + "," +
                        momentJson(place, t) + "}"
                }
                "{\"weather\":{\"updateTime\":{\"value\":" + quote(now.toString()) + "},\"providerId\":" + quote(provider) +
                    ",\"intervals\":" + intervals + "}}"
            }
            else -> error("Unexpected request $requestId")
        }
    }

    /**
     * Two stations near the place nearest to the coordinates: its airport's METAR station 10 km
     * north and a personal station at its centre; distances are from the coordinates.
     */
    private fun stations(query: Map<String, String>, exchange: HttpExchange): String {
        val p = findPlace(query, exchange) ?: return error("Location not found")
        val lat = query["lat"]!!.toFloat()
        val lon = query["lon"]!!.toFloat()
        fun station(id: String, name: String, type: String, provider: String, sLat: Float, sLon: Float): String {
            val km = 111.2 * sqrt((sLat - lat) * (sLat - lat) + (sLon - lon) * (sLon - lon) * cos(lat * PI / 180) * cos(lat * PI / 180))
            return "{\"id\":" + quote(id) + ",\"name\":" + quote(name) + ",\"type\":" + quote(type) + ",\"provider\":" + quote(provider) +
                ",\"latitude\":" + quote(sLat.toString()) + ",\"longitude\":" + quote(sLon.toString()) + ",\"distance\":" + quote(round1(km.toFloat())) + "}"
        }
        return "{\"station\":[" + station(p.name.take(4).uppercase(), p.name + " Airport", "metar", "metar", p.lat + 0.09f, p.lon) + "," +
            station("PWS_" + p.id, p.name + " Centre", "pws", "aeris", p.lat, p.lon) + "]}"
    }

    /**
     * Temperature falls with latitude and follows the local hour; wind follows the place and the
     * day, the sky (and its description and the visibility) the place, the day and the hour.
     */
    private fun momentJson(p: Place, time: Instant): String {
        val localHour = ((time.epochSecond / 3600.0 + p.tz) % 24 + 24) % 24
        val daily = sin((localHour - 9) / 24.0 * 2 * PI)
        // Warm and cold days take turns, by the place and its local date, 9 degrees apart.
        val warmDay = (p.id + Math.floorDiv(time.epochSecond + (p.tz * 3600).toLong(), 86400L)) % 2 == 1L
        val temperature = (27 - abs(p.lat) * 0.45 + 5 * daily + if (warmDay) 6 else -3).toFloat()
        val day = time.epochSecond / 86400
        // A place's every fifth day rains through; on the others the sky turns through clear,
        // cloudy, overcast, rain, snow and a thunderstorm, a step each 3 local hours.
        val kind = if ((p.id + day) % 5 == 4L) 3 else ((p.id + day + (localHour / 3).toInt()) % 6).toInt()
        val cloudIndex = intArrayOf(0, 2, 4, 4, 4, 3)[kind]
        val clouds = arrayOf("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast")[cloudIndex]
        val windSpeed = (2 + 3 * abs(cos((p.lon + day) * 0.1))).toFloat()
        val humidity = (50 + 10 * cloudIndex - 10 * daily).roundToInt()
        val precipitation = when (kind) {
            3 -> "{\"mode\":\"rain\",\"intensity\":\"light\"}"
            4 -> "{\"mode\":\"snow\",\"intensity\":\"regular\"}"
            5 -> "{\"mode\":\"rain\",\"intensity\":\"heavy\"}"
            else -> "{\"mode\":\"no\"}"
        }
        val thunderstorm = if (kind == 5) ",\"thunderstorm\":{\"value\":\"yes\"}" else ""
        return "\"temperature\":{\"value\":" + quote(round1(temperature)) + "}" +
            ",\"feelsLikeTemperature\":{\"value\":" + quote(round1(temperature - windSpeed / 2)) + "}" +
            ",\"pressure\":{\"value\":" + quote((1013 - 3 * cloudIndex).toString()) + "}" +
            ",\"humidity\":{\"value\":" + quote(humidity.toString()) + "}" +
            ",\"wind\":{\"speed\":{\"value\":" + quote(round1(windSpeed)) + "},\"direction\":{\"value\":" + quote(((p.id + day * 40) % 360).toString()) + "}}" +
            ",\"visibility\":{\"value\":" + quote(intArrayOf(20000, 15000, 10000, 6000, 3000, 4000)[kind].toString()) + "}" +
            ",\"sky\":{\"clouds\":{\"value\":" + quote(clouds) + "},\"precipitation\":" + precipitation + thunderstorm +
            ",\"description\":{\"value\":" + quote(arrayOf("Clear", "Partly Cloudy", "Overcast", "Overcast, Light Rain", "Overcast, Snow", "Mostly Cloudy, Heavy Rain And Thunder")[kind]) + "}}"
    }

    /**
     * On a place's rainy days (every fifth day, as [momentJson] has them) the current weather
     * carries a rain warning for the place, from the start of the UTC day to its end.
     */
    private fun rainWarning(p: Place, time: Instant): String {
        val day = time.epochSecond / 86400
        if ((p.id + day) % 5 != 4L) return ""
        val start = Instant.ofEpochSecond(day * 86400)
        val end = start.plus(1, ChronoUnit.DAYS)
        return ",\"alerts\":{\"area\":{\"name\":" + quote(p.name) + "},\"provider\":{\"id\":\"local\",\"name\":\"Local weather service\"}," +
            "\"alerts\":[{\"id\":" + quote("rain-${p.id}-$day") + ",\"title\":\"Rain\",\"summary\":" + quote("Rain in ${p.name} through the day") +
            ",\"instruction\":\"Keep an umbrella at hand.\",\"severity\":\"moderate\",\"icon\":\"rain\",\"onset\":" + quote(start.toString()) + ",\"ends\":" + quote(end.toString()) +
            ",\"expires\":" + quote(end.toString()) + "}]}"
    }

    private val radarTokens: MutableSet<String> = HashSet()

    /**
     * The radar provider's token: given for any non-empty user and password, valid for an hour.
     */
    private fun radarToken(query: Map<String, String>): String? {
        val user = query["user"] ?: ""
        val password = query["password"] ?: ""
        if (user.isEmpty() || password.isEmpty()) return null
        val token = UUID.nameUUIDFromBytes("$user:$password:${System.nanoTime()}".toByteArray()).toString()
        synchronized(radarTokens) { radarTokens.add(token) }
        return "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token\":" + quote(token) + "}"
    }

    private class RadarImage(val id: Int, val title: String, val stepMin: Long, val past: Int, val future: Int, val minLat: Int, val maxLat: Int, val minLon: Int, val maxLon: Int)

    private val radarImages = listOf(
        RadarImage(1, "Global precipitation forecast", 60, 0, 12, -85, 85, -180, 180),
        RadarImage(5, "Europe radar and precipitation forecast", 15, 8, 8, 30, 75, -30, 45),
        RadarImage(10, "North America radar and precipitation forecast", 15, 8, 8, 15, 60, -170, -50),
        RadarImage(20, "Eastern Asia radar and extrapolation", 10, 12, 6, 15, 55, 95, 150),
        RadarImage(21, "Australia radar and precipitation forecast", 15, 8, 8, -45, -10, 110, 155),
        RadarImage(22, "Global precipitation forecast 15 min", 15, 0, 16, -85, 85, -180, 180),
    )

    /**
     * The radar images on offer, for a bearer of a token given here: each image's frames step
     * back and ahead of the current time at the image's interval.
     */
    private fun radarCapabilities(exchange: HttpExchange): String? {
        val token = (exchange.requestHeaders.getFirst("Authorization") ?: "").removePrefix("Bearer ")
        if (!synchronized(radarTokens) { radarTokens.contains(token) }) return null
        val now = Instant.now()
        val images = radarImages.joinToString(",", "[", "]") { image ->
            val stepSec = image.stepMin * 60
            val current = Instant.ofEpochSecond(now.epochSecond / stepSec * stepSec)
            val times = (-image.past..image.future).joinToString(",", "[", "]") { quote(current.plusSeconds(it * stepSec).toString()) }
            "{\"id\":${image.id},\"title\":" + quote(image.title) +
                ",\"times\":{\"updated\":" + quote(current.toString()) + ",\"current\":${image.past},\"available\":" + times + "}" +
                ",\"extent\":{\"minLat\":${image.minLat},\"maxLat\":${image.maxLat},\"minLon\":${image.minLon},\"maxLon\":${image.maxLon},\"minZoom\":1,\"maxZoom\":7}}"
        }
        return "{\"images\":" + images + "}"
    }

    /**
     * A radar tile ({zoom}/{x}/{y}/{time}/{imageId}) for a bearer of a token given here: rain
     * bands that drift east with the frame's time; a pixel's alpha is its intensity.
     */
    private fun radarTile(exchange: HttpExchange, parts: List<String>): ByteArray? {
        val token = (exchange.requestHeaders.getFirst("Authorization") ?: "").removePrefix("Bearer ")
        if (!synchronized(radarTokens) { radarTokens.contains(token) }) return null
        val (zoom, x, y) = parts.take(3).map { it.toInt() }
        radarTileTimes.add(parts[3])
        radarTiles.add("$zoom/$x/$y")
        val hours = Instant.parse(parts[3]).epochSecond / 3600.0
        val n = (1 shl zoom) * 256.0
        val image = java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        for (py in 0 until 256) {
            val lat = Math.toDegrees(kotlin.math.atan(kotlin.math.sinh(PI * (1 - 2 * (y * 256 + py) / n))))
            for (px in 0 until 256) {
                val lon = (x * 256 + px) / n * 360 - 180
                val v = sin(Math.toRadians(lon * 8 + lat * 5) - hours) * cos(Math.toRadians(lat * 9))
                if (v > 0.3) image.setRGB(px, py, ((v * 255).toInt() shl 24) or 0x0000ff)
            }
        }
        val out = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.write(image, "png", out)
        return out.toByteArray()
    }

    private fun round1(f: Float): String = ((f * 10).roundToInt() / 10f).toString()

    /**
     * The showcase's clock: a run moves it to see another day's showcase.
     */
    var clock: Clock = Clock.systemUTC()

    private class ShowcaseGroup(val id: Long, val name: String, val isPremium: Boolean, val landscapeIds: List<Long>)

    /**
     * Three standing groups of four landscapes, and the day's group, new each day.
     */
    private fun showcaseGroups(day: Long): List<ShowcaseGroup> =
        (1L..3L).map { g -> ShowcaseGroup(g, "Group $g", g == 3L, (1L..4L).map { g * 100 + it }) } +
            ShowcaseGroup(day, "New on " + LocalDate.ofEpochDay(day), false, (1L..2L).map { day * 10 + it })

    /**
     * The version changes once a day, with the showcase.
     */
    private fun showcase(query: Map<String, String>): String {
        val today = clock.instant().truncatedTo(ChronoUnit.DAYS)
        val version = today.toString()
        if (query["version_only"] == "true") return "{\"versionTimestamp\":" + quote(version) + "}"
        val list = showcaseGroups(today.epochSecond / 86400)
        val groups = list.joinToString(",", "[", "]") { group ->
            val landscapes = group.landscapeIds.joinToString(",", "[", "]") { id ->
                "{\"id\":$id,\"name\":" + quote("Landscape $id") + ",\"version\":1,\"downloads\":${id * 7},\"views\":" + (if (LandscapeFiles.hasEffects(id.toString())) "[\"main\",\"night\"]}" else "[\"main\"]}")
            }
            "{\"id\":${group.id},\"isPremium\":${group.isPremium},\"name\":" + quote(group.name) + ",\"landscapes\":" + landscapes + "}"
        }
        return "{\"versionTimestamp\":" + quote(version) + ",\"totalGroupCount\":${list.size},\"groups\":" + groups + "}"
    }

    /**
     * The next random landscape: one of the day's showcase landscapes other than the current one,
     * stepping on with the client's counter.
     */
    private fun randomLandscape(query: Map<String, String>): String {
        val ids = showcaseGroups(clock.instant().epochSecond / 86400).filter { !it.isPremium }.flatMap { it.landscapeIds }
            .filter { it.toString() != query["current"] }
        val counter = query["counter"]?.toIntOrNull() ?: 0
        return "{\"id\":" + quote(ids[Math.floorMod(counter, ids.size)].toString()) + "}"
    }

    private val likers = HashMap<String, MutableSet<String>>()

    /**
     * The downloads and likes of a landscape follow its short id; each client that likes it adds one.
     */
    private fun landscapeInfo(lid: String): String {
        val seed = abs(lid.hashCode())
        val likes = seed % 50 + synchronized(likers) { likers[lid]?.size ?: 0 }
        return "{\"likes\":" + likes + ",\"downloads\":" + (100 + seed % 1000) + "}"
    }
}
