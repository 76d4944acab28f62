package i18n

import core.AppHolder
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.task.Task2

/**
 * Translates the app's texts. The English text is the key: a text with no entry in the loaded
 * locale data is shown as it is.
 */
object Localizer {
    private val rtlLanguages = setOf("ar", "fa", "he")

    /**
     * Languages whose labels run much longer than English ones
     */
    private val wideTextLanguages = setOf("de", "ru", "uk", "fi", "hu", "el")

    private val localeData = HashMap<String, Map<String, *>>()

    private var localeId = "en"

    /**
     * Called after the locale has changed
     */
    @JvmField
    val changeListeners = ArrayList<() -> Unit>()

    /**
     * Dispatched after the locale has changed
     */
    @JvmField
    val onChange = MotionSignal<Unit>()

    @JvmField
    val onLocaleChange = onChange

    /**
     * The task that loads the locale data, null once it has finished
     */
    @JvmStatic
    var loadTask: Task2? = null

    @JvmStatic
    var localeLoadTask: Task2?
        get() = loadTask
        set(value) {
            loadTask = value
        }

    @JvmStatic
    val isRtl: Boolean
        get() = getLanguage() in rtlLanguages

    @JvmStatic
    val rtl: Boolean
        get() = isRtl

    @JvmStatic
    val isWideText: Boolean
        get() = getLanguage() in wideTextLanguages

    @JvmStatic
    @get:JvmName("currentLanguage")
    val language: String
        get() = getLanguage()

    @JvmStatic
    fun get(key: String): String = translateOrNull(key) ?: key

    @JvmStatic
    fun localize(key: String): String = get(key)

    @JvmStatic
    fun translate(key: String): String = get(key)

    /**
     * The text for the current locale, null when the locale data holds none.
     */
    @JvmStatic
    fun translateOrNull(key: String): String? = localeData[localeId]?.get(key) as? String

    /**
     * Translates [pattern], then puts args[i] in place of each "{i}".
     */
    @JvmStatic
    fun format(pattern: String, vararg args: String): String {
        var s = get(pattern)
        for (i in args.indices) {
            s = s.replace("{$i}", args[i])
        }
        return s
    }

    @JvmStatic
    fun formatDaysLabel(days: Int): String = if (days == 1) get("1 day") else format("{0} days", days.toString())

    @JvmStatic
    fun formatDaysMessage(days: Int): String = format("Available for {0} days", days.toString())

    @JvmStatic
    fun doneLabel(): String = get("Done")

    @JvmStatic
    fun settingsTitle(): String = get("Settings")

    /**
     * The app's name as the launcher shows it
     */
    @JvmStatic
    fun appName(): String {
        val context = AppHolder.getContext()
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }

    @JvmStatic
    fun getLocale(): String = localeId

    @JvmStatic
    fun locale(): String = localeId

    @JvmStatic
    fun currentLocale(): String = localeId

    @JvmStatic
    fun setLocale(localeId: String) {
        this.localeId = localeId
    }

    @JvmStatic
    fun setLocaleId(localeId: String) {
        this.localeId = localeId
    }

    /**
     * The language is read from the locale id, so [localeId] is kept whole: the locale data is
     * stored under it.
     */
    @JvmStatic
    fun setLanguageCode(localeId: String) {
        this.localeId = localeId
    }

    @JvmStatic
    fun getLanguage(): String = getLanguageCode(localeId)

    @JvmStatic
    fun getLanguage(locale: String): String = getLanguageCode(locale)

    @JvmStatic
    fun language(locale: String): String = getLanguageCode(locale)

    @JvmStatic
    fun resolveLanguage(locale: String): String = getLanguageCode(locale)

    @JvmStatic
    fun toLanguageCode(locale: String): String = getLanguageCode(locale)

    /**
     * The language part of a locale id: "pt_br" gives "pt", "cht" stays "cht".
     */
    @JvmStatic
    fun getLanguageCode(localeId: String): String = normalizeLocaleId(localeId).substringBefore('_')

    @JvmStatic
    fun normalizeLocale(locale: String): String = normalizeLocaleId(locale)

    /**
     * Lower case, "_" between language and country, and the app's own language codes.
     */
    @JvmStatic
    fun normalizeLocaleId(localeId: String): String {
        val id = localeId.replace('-', '_').lowercase()
        val language = id.substringBefore('_')
        val appLanguage = toAppLanguage(language)
        return if (appLanguage == language) id else appLanguage + id.substring(language.length)
    }

    /**
     * The app's code for a system language: the old Java codes become the current ones and
     * Chinese becomes Simplified Chinese.
     */
    @JvmStatic
    fun toAppLanguage(language: String): String {
        return when (val l = language.lowercase()) {
            "iw" -> "he"
            "in" -> "id"
            "nb", "nn" -> "no"
            "zh" -> "chs"
            else -> l
        }
    }

    @JvmStatic
    fun toLocaleId(language: String, country: String): String = resolveLocaleId(language, country)

    /**
     * The locale id for the system language and country; Chinese of Taiwan, Hong Kong and Macau
     * is Traditional Chinese.
     */
    @JvmStatic
    fun resolveLocaleId(language: String, country: String): String {
        if (language.lowercase() == "zh") {
            return if (country.uppercase() in setOf("TW", "HK", "MO")) "cht" else "chs"
        }
        if (country.isEmpty()) return normalizeLocaleId(language)
        return normalizeLocaleId(language + "_" + country)
    }

    @JvmStatic
    fun isRussianLocale(): Boolean = getLanguage() == "ru"

    /**
     * The help page about the widget is written in Russian only.
     */
    @JvmStatic
    fun isWidgetAvailable(): Boolean = getLanguage() == "ru"

    @JvmStatic
    fun putLocaleData(localeId: String, data: Map<String, *>) {
        localeData[localeId] = data
    }

    @JvmStatic
    fun notifyLocaleChange(localeId: String) {
        this.localeId = localeId
        ArrayList(changeListeners).forEach { it() }
        onChange.dispatch(Unit)
    }

    /**
     * The prompt over the rewarded-video button: a video unlocks the landscape for [days] days.
     */
    @JvmStatic
    fun formatRewardPrompt(days: Int): String = format("Watch a video to use this landscape for {0} days", days.toString())

    @JvmStatic
    fun rewardButtonText(): String = get("Watch video")
}
