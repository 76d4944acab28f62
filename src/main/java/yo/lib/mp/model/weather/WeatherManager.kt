package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.options.OptionsNode
import yo.lib.mp.model.weather.cache.UserWeatherDiskLoadTask
import yo.lib.mp.model.weather.cache.WeatherCache

/**
 * The weather loads in flight, the cache of their results and the providers the user selected
 * for "current" and "forecast" (null: the server picks), kept in the "weather" section of the
 * options.
 */
object WeatherManager : OptionsNode("weather") {
    const val CURRENT = "current"
    const val FORECAST = "forecast"
    const val DEBUG = false

    @JvmField
    val FORECAST_PROVIDERS = arrayOf("yrno", "foreca", "openweathermap")

    @JvmField
    val DEBUG_FORECAST_PROVIDERS = FORECAST_PROVIDERS + "debug"

    private val PROVIDER_NAMES = mapOf(
        "metar" to "METAR",
        "yrno" to "Yr.no",
        "foreca" to "Foreca",
        "foreca-nowcasting" to "Foreca Nowcasting",
        "nws" to "National Weather Service",
        "openweathermap" to "OpenWeatherMap",
        "debug" to "Debug",
    )

    /**
     * Dispatched when a selected provider changes.
     */
    @JvmField
    val onChange = Signal()

    /**
     * Dispatched with a [NewTaskEvent] when a weather load starts.
     */
    @JvmField
    val onNewTask = MotionSignal<Event>()

    @JvmField
    val onWeatherTaskFinish = MotionSignal<Event>()

    @JvmField
    val cache = WeatherCache()

    @JvmField
    val alertInfoSet = WeatherAlertInfoSet()

    init {
        // A new current weather brings its alerts into the info set, where their read state is
        // kept.
        cache.onWeatherChange.add { e ->
            val record = e.data
            if (record is CurrentWeatherRecord) alertInfoSet.updateWithReport(record.alertReport)
        }
        // The alerts' read state is kept in the options.
        alertInfoSet.onChange.add {
            invalidate()
            (parent as? Options)?.apply()
        }
    }

    /**
     * The weather the user reported; its changes are the manager's change, which the moments
     * follow. A change is kept in the options database, where the next start reads it back
     * ([UserWeatherDiskLoadTask]).
     */
    @JvmField
    val userWeather = UserWeather().also { w -> w.onChange.add { saveUserWeather(w); onChange.dispatch(null) } }

    private fun saveUserWeather(userWeather: UserWeather) {
        if (!userWeather.isSavePending) return
        userWeather.isSavePending = false
        MpOptionsDatabaseAccess.INSTANCE.db.jsonMapQueries.insertJsonMap(UserWeatherDiskLoadTask.KEY, JsonHelper.stringify(userWeather.toJson()))
    }

    /**
     * When true, the first home location keeps the default provider instead of its own.
     */
    @JvmField
    var firstHomeProviderIsDefault = false

    private val providerIds = HashMap<String, String?>()

    /**
     * The providers that the server picked for the first home, for that home only; null until
     * created.
     */
    var firstHomeWeatherProviders: FirstHomeWeatherProviders? = null
        private set

    private var isFirstHomeProvidersChanged = false

    private val tasks = ArrayList<WeatherLoadTask>()

    private val downloadTasks = ArrayList<WeatherDownloadTask>()

    @JvmStatic
    fun getCache(): WeatherCache = cache

    fun getAlertInfoSet(): WeatherAlertInfoSet = alertInfoSet

    @JvmStatic
    fun getProviderId(requestId: String): String? = providerIds[requestId]

    @JvmStatic
    fun setProviderId(requestId: String, providerId: String?) {
        // "default" and "" both mean no provider, as in LocationInfo.setProviderId.
        @Suppress("NAME_SHADOWING") val providerId = if ("default" == providerId || "" == providerId) null else providerId
        if (providerIds[requestId] == providerId) return
        providerIds[requestId] = providerId
        invalidate()
        (parent as? Options)?.apply()
        onChange.dispatch(null)
    }

    override fun doReadJson(json: JsonObject?) {
        providerIds[CURRENT] = JsonHelper.getString(json, CURRENT)
        providerIds[FORECAST] = JsonHelper.getString(json, FORECAST)
        if (json != null) alertInfoSet.readAlertsJson(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putString(parent, CURRENT, providerIds[CURRENT])
        JsonHelper.putString(parent, FORECAST, providerIds[FORECAST])
        alertInfoSet.writeAlertsJson(parent)
    }

    @JvmStatic
    fun getDefaultProviderId(requestId: String): String = if (requestId == FORECAST) "yrno" else "metar"

    @JvmStatic
    fun getUsaForecastProviderId(): String = "nws"

    /**
     * The provider selected for all places, or else the default one.
     */
    @JvmStatic
    fun resolveProviderId(requestId: String): String = getProviderId(requestId) ?: getDefaultProviderId(requestId)

    /**
     * True when the user selected a provider for all places; otherwise the server picks.
     */
    @JvmStatic
    fun isClientDictatesProvider(requestId: String): Boolean = getProviderId(requestId) != null

    @JvmStatic
    fun getProviderName(providerId: String?): String? = PROVIDER_NAMES[providerId]

    @JvmStatic
    fun getProviderName(requestId: String, providerId: String?): String? {
        return getProviderName(providerId ?: resolveProviderId(requestId))
    }

    @JvmStatic
    fun getShortProviderName(providerId: String): String? = getProviderName(providerId)

    @JvmStatic
    fun findWeatherTask(locationId: String, requestId: String, providerId: String?): WeatherLoadTask? {
        return tasks.firstOrNull {
            val r = it.request
            r.locationId == locationId && r.requestId == requestId && r.providerId == providerId
        }
    }

    @JvmStatic
    fun isLoading(locationId: String, requestId: String, providerId: String?): Boolean {
        return findWeatherTask(locationId, requestId, providerId) != null
    }

    fun handleWeatherTaskLaunch(task: WeatherLoadTask) {
        tasks.add(task)
        onNewTask.dispatch(NewTaskEvent(task))
    }

    fun handleWeatherTaskFinish(e: TaskEvent) {
        tasks.remove(e.task)
        onWeatherTaskFinish.dispatch(e)
    }

    fun handleWeatherDownloadTaskStart(task: WeatherDownloadTask) {
        downloadTasks.add(task)
    }

    /**
     * A finished download goes into the cache: the weather on success, the error otherwise.
     */
    fun handleWeatherDownloadTaskFinish(task: WeatherDownloadTask) {
        downloadTasks.remove(task)
        if (task.isCancelled) return
        cache.putDownloadResult(task.request, task.jsonObject, task.error)
    }

    /**
     * Null when the first home keeps the default providers.
     */
    fun createFirstHomeWeatherProviders(homeId: String): FirstHomeWeatherProviders? {
        if (firstHomeProviderIsDefault) return null
        val providers = FirstHomeWeatherProviders(homeId)
        firstHomeWeatherProviders = providers
        return providers
    }

    /**
     * Dispatches onChange if the first home's providers changed since the last call.
     */
    fun apply() {
        if (!isFirstHomeProvidersChanged) return
        isFirstHomeProvidersChanged = false
        onChange.dispatch(null)
    }

    /**
     * Provider ids by request id; null stands for the default provider.
     */
    class FirstHomeWeatherProviders(val firstHomeId: String) {
        private val providerIds = HashMap<String, String?>()

        fun getProvider(requestId: String): String? = providerIds[requestId]

        fun setProvider(requestId: String, providerId: String?) {
            if (providerIds.containsKey(requestId) && providerIds[requestId] == providerId) return
            providerIds[requestId] = providerId
            isFirstHomeProvidersChanged = true
        }
    }

    /**
     * The providers of current weather that the user can pick besides the server's default.
     */
    @JvmField
    val CURRENT_PROVIDERS = arrayOf("metar", "foreca", "foreca-nowcasting", "nws", "openweathermap")
}

/**
 * The provider asked for, or else the one the app picks for the request.
 */
fun WeatherRequest.resolveProviderId(): String? = providerId ?: WeatherManager.resolveProviderId(requestId)
