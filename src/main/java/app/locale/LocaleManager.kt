/*
 * Builds a lazily created list of locale descriptors and applies a chosen one to the app. Applying
 * a locale loads its raw resource data into the host's locale controller, switches the localizer,
 * resets date formatting, then posts unit-system and time-format setup to the platform dispatcher.
 * findLocale turns a locale string into a descriptor, preferring an exact code match, then a
 * normalized match, then the first list entry. LocaleInfo carries per-locale city name overrides
 * that fall back to one shared default table.
 */
package app.locale

import app.host3.Host
import i18n.DateFormatter
import i18n.Localizer
import core.AppHolder
import core.Log
import core.Platform
import app.time.TimeFormat
import app.time.TimeFormatter
import units.TemperatureFormatter

object LocaleManager {
    /**
     * The list is built on the first read of locales and the same instance is returned afterwards.
     */
    private val localesLazy: Lazy<ArrayList<LocaleInfo>> = lazy { provideLocales() }
    val locales: ArrayList<LocaleInfo>
        get() = localesLazy.value

    /**
     * Returns a single "ru" entry whose city names override the defaults by id and which uses the
     * "russia" unit system; being first, it is also the findLocale fallback.
     */
    private fun buildLocales(): ArrayList<LocaleInfo> {
        val list = ArrayList<LocaleInfo>()

        list.add(
            LocaleInfo().apply {
                localeCode = "ru"
                localizedCityNames.apply {
                    put("1", "Екатеринбург")
                    put("3", "Нью-Йорк")
                    put("4", "Бали")
                    put("5", "Токио")
                    put("6", "Прага")
                    put("7", "Мансфилд")
                    put("8", "Инсбрук")
                    put("9", "Москва")
                    put("10", "Будапешт")
                    put("11", "Екатеринбург")
                    put("12", "Екатеринбург")
                    put("village_summer", "Рязань")
                    put("village_disaster", "Рязань")
                }
                this.cityIds.put("9", "2532")
                this.unitSystemId = "russia"
            }
        )

        return list
    }

    private fun provideLocales(): ArrayList<LocaleInfo> {
        return buildLocales()
    }

    fun applyLocale(localeInfo: LocaleInfo) {
        // resourceName takes precedence over localeCode as the resource key; if both are null
        // checkNotNull throws IllegalStateException.
        val locale = checkNotNull(localeInfo.resourceName ?: localeInfo.localeCode)
        val context = AppHolder.context

        // An unknown key logs a warning and returns before anything is loaded, so the localizer
        // and formats keep their previous state.
        val resId = LocaleResourceIds.ids[locale] ?: run {
            Log.w("locale not found, $locale")
            return
        }

        val stream = context.resources.openRawResource(resId)
        Host.shared.localeController.loadLocaleData(stream, locale)
        Localizer.setLocale(locale)
        DateFormatter.reset()

        // A locale without a unit system is formatted as "metric".
        val unitSystemId = localeInfo.unitSystemId ?: "metric"

        // Unit and time formats are applied in a posted task, so they change after this method
        // returns, while the localizer has already switched.
        Platform.dispatcher.post {
            applyFormats(unitSystemId, localeInfo)
        }
    }

    fun findLocale(locale: String): LocaleInfo {
        // Example: "en-US" becomes "en_us", which matches a localeCode of "en_us" exactly.
        val code = locale.replace("-", "_").lowercase()
        val normalizedLocale = Localizer.normalizeLocale(locale)
        var match: LocaleInfo? = null

        for (i in locales.indices) {
            val li = locales[i]

            // An exact code match returns at once, even if a normalized match was recorded earlier
            // in the loop.
            if (li.localeCode == code) return li
            // When several entries match the normalized form, the last one seen wins.
            if ((li.resourceName ?: li.localeCode) == normalizedLocale) {
                match = li
            }
        }

        return match ?: locales[0]
    }

    private fun applyFormats(unitSystemId: String, localeInfo: LocaleInfo) {
        TemperatureFormatter.setUnitSystem(unitSystemId)

        // The 24-hour pattern is the default; only a localeCode of exactly "en_us" switches to the
        // 12-hour "h" pattern.
        var timeFormat = TimeFormat.create("H:mm:ss")

        if (localeInfo.localeCode == "en_us") {
            timeFormat = TimeFormat.create("h:mm:ss")
        }

        TimeFormatter.setFormat(checkNotNull(timeFormat))
    }

    class LocaleInfo {
        var localeCode: String? = null
        var resourceName: String? = null
        val localizedCityNames = mutableMapOf<String, String>()
        val cityIds = mutableMapOf<String, String>()
        var unitSystemId: String? = null

        /**
         * Looks up the locale's own name first, then the defaults, and throws
         * IllegalStateException if neither has the id; for the "ru" entry, "13" is not overridden,
         * so it yields "Prague".
         */
        fun findCityName(shotId: String): String {
            return checkNotNull(localizedCityNames[shotId] ?: defaultCityNames[shotId])
        }

        companion object {
            private val defaultCityNames = mapOf<String, String>(
                "1" to "Oxford",
                "2" to "Oxford",
                "3" to "New York",
                "4" to "Bali",
                "5" to "Tokyo",
                "6" to "Prague",
                "7" to "Mansfield",
                "8" to "Innsbruck",
                "9" to "New York",
                "10" to "Budapest",
                "11" to "Oxford",
                "12" to "Oxford",
                "13" to "Prague",
                "ocean_sunrise" to "Atlantic Ocean"
            )

        }
    }
}
