/*
 * Holds the placed widgets and their shared look as the "widget" options node, filled by
 * doReadJson and written back by doWriteJson. addWidget and removeWidget change the list,
 * invalidate the node and dispatch widgetInfosChanged. Code that edits a WidgetInfo in place must
 * take those steps itself. save applies the whole YoModel.options.
 */
package yo.widget

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.OptionsNode

/**
 * The home-screen widgets the user placed (their location and provider) and the look they share,
 * kept in the "widget" section of the options.
 */
class WidgetRepository : OptionsNode("widget") {
    /**
     * Stored by name under "theme", so renaming a constant makes saved values fall back to
     * THEME_DEVICE.
     */
    enum class ThemeMode {
        THEME_DEVICE,
        THEME_LIGHT,
        THEME_DARK
    }

    /**
     * widgetInfos and getWidgets return this list itself, typed read-only, so callers see later
     * changes.
     */
    private val widgets = ArrayList<WidgetInfo>()

    val widgetInfos: List<WidgetInfo>
        get() = widgets

    /**
     * Dispatched by [notifyChanged] after widgets were added, removed or moved to another location.
     */
    val widgetInfosChanged = Signal()

    @JvmField
    var mode = ThemeMode.THEME_DEVICE

    val theme: ThemeMode
        get() = mode

    @JvmField
    var bold = false

    var roundedCorners = true

    var backgroundColor = DEFAULT_BACKGROUND_COLOR

    var textColor = DEFAULT_TEXT_COLOR

    /**
     * Set only from JSON; callers read it through getBackgroundAlpha.
     */
    private var backgroundAlpha = DEFAULT_BACKGROUND_ALPHA

    private var iconSetName = DEFAULT_ICON_SET

    fun getWidgets(): List<WidgetInfo> = widgets

    /**
     * With duplicate ids, the earliest added entry wins.
     */
    fun findWidget(widgetId: Int): WidgetInfo? = widgets.firstOrNull { it.widgetId == widgetId }

    /** A widget that shows the home location, which is the current location while it is detected. */
    fun findWidget(): WidgetInfo? = widgets.firstOrNull { it.locationId == "#home" }

    fun addWidget(info: WidgetInfo) {
        // No duplicate check: adding an id that is already present keeps both entries.
        widgets.add(info)
        invalidate()
        notifyChanged()
    }

    fun removeWidget(widgetId: Int) {
        // Every entry with the id goes; an unknown id changes nothing and dispatches nothing.
        if (!widgets.removeAll { it.widgetId == widgetId }) return
        invalidate()
        notifyChanged()
    }

    fun notifyChanged() {
        widgetInfosChanged.dispatch(null)
    }

    fun save() {
        // Applies all the options, not only this node.
        YoModel.options.apply()
    }

    /**
     * 0 is a transparent background, 1 an opaque one.
     */
    fun getBackgroundAlpha(): Float = backgroundAlpha

    fun getIconSetName(): String = iconSetName

    fun getIconName(context: android.content.Context): String = iconSetName

    override fun doReadJson(json: JsonObject?) {
        // Clearing first keeps entries from an earlier read from surviving. An array element that
        // is not an object reaches WidgetInfo.fromJson as null.
        widgets.clear()
        JsonHelper.getArray(json, "widgets")?.forEach { widgets.add(WidgetInfo.fromJson(it as? JsonObject)) }
        // A missing or unknown theme name falls back to THEME_DEVICE; every other key falls back
        // to its default below.
        mode = ThemeMode.values().firstOrNull { it.name == JsonHelper.getString(json, "theme") } ?: ThemeMode.THEME_DEVICE
        bold = JsonHelper.getBoolean(json, "bold", false)
        roundedCorners = JsonHelper.getBoolean(json, "roundedCorners", true)
        backgroundColor = JsonHelper.getInt(json, "backgroundColor", DEFAULT_BACKGROUND_COLOR)
        textColor = JsonHelper.getInt(json, "textColor", DEFAULT_TEXT_COLOR)
        backgroundAlpha = JsonHelper.getFloatOr(json, "backgroundAlpha", DEFAULT_BACKGROUND_ALPHA)
        iconSetName = JsonHelper.getStringOr(json, "iconSet", DEFAULT_ICON_SET)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // Each widget writes into its own insertion-ordered map, which becomes one object in the
        // "widgets" array.
        val list = widgets.map { info ->
            val map = LinkedHashMap<String, JsonElement>()
            info.toJson(map)
            JsonObject(map)
        }
        JsonHelper.putArray(parent, "widgets", JsonArray(list))
        JsonHelper.putString(parent, "theme", mode.name)
        JsonHelper.putBoolean(parent, "bold", bold)
        JsonHelper.putBoolean(parent, "roundedCorners", roundedCorners)
        JsonHelper.putInt(parent, "backgroundColor", backgroundColor)
        JsonHelper.putInt(parent, "textColor", textColor)
        JsonHelper.putFloat(parent, "backgroundAlpha", backgroundAlpha)
        JsonHelper.putString(parent, "iconSet", iconSetName)
    }

    companion object {
        /**
         * The colors have no alpha bits set; the background's opacity is the separate
         * backgroundAlpha, half by default.
         */
        private const val DEFAULT_BACKGROUND_COLOR = 0x000000
        private const val DEFAULT_TEXT_COLOR = 0xffffff
        private const val DEFAULT_BACKGROUND_ALPHA = 0.5f
        private const val DEFAULT_ICON_SET = "color"
    }
}
