package yo.lib.mp.model.options

import app.host3.OptionsReadTask
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import notifications.NotificationOptions
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.TaskEvent
import settings.AppSettings
import settings.WallpaperSettings
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * The user's options: the root of the option sections, kept as one JSON text under "options" in
 * the options database. [apply] saves the changes made since the last apply and announces them.
 */
class Options : OptionsNode("options") {
    val onChange = Signal()

    /**
     * Dispatched with each save task before it starts.
     */
    val onSaveTaskLaunch = MotionSignal<TaskEvent>()

    var loadTask: OptionsLoadTask? = OptionsReadTask(this)

    private var isInvalid = false

    private var isReading = false

    init {
        addChild(GeneralOptions)
        addChild(UiOptions)
        addChild(SoundOptions)
        addChild(EggHuntOptions)
        addChild(GameOptions)
        addChild(BillingOptions)
        addChild(DebugOptions)
        addChild(WallpaperSettings)
        addChild(AppSettings)
        addChild(NotificationOptions)
        addChild(WeatherManager)
    }

    /**
     * True once the stored options have been read.
     */
    fun isLoaded(): Boolean = loadTask == null

    override fun invalidate() {
        if (isReading) return
        isInvalid = true
    }

    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        save()
        onChange.dispatch(null)
    }

    /**
     * The stored options JSON; null when nothing was saved yet.
     */
    fun readStoredJson(): JsonObject? {
        val row = MpOptionsDatabaseAccess.INSTANCE.db.jsonMapQueries.getJsonMap(KEY).executeAsOneOrNull() ?: return null
        return JsonHelper.parseElement(row.json) as? JsonObject
    }

    fun readRootJson(json: JsonObject?) {
        isReading = true
        try {
            readJson(if (json == null) null else JsonObject(mapOf(name to json)))
        } finally {
            isReading = false
        }
    }

    private fun save() {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        val json = JsonHelper.getObject(JsonObject(map), name) ?: return
        val task = CallbackTask {
            MpOptionsDatabaseAccess.INSTANCE.db.jsonMapQueries.insertJsonMap(KEY, JsonHelper.stringify(json))
        }
        onSaveTaskLaunch.dispatch(TaskEvent("saveLaunch").also { it.target = task })
        task.start()
    }

    /**
     * The options as the JSON they are saved in.
     */
    override fun toString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonHelper.stringify(JsonObject(map))
    }

    override fun doReadJson(json: JsonObject?) {
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
    }

    companion object {
        private const val KEY = "options"
    }
}
