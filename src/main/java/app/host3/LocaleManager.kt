/*
 * Keeps Localizer in step with the device locale. Construction records the default locale and
 * installs a LocaleLoadTask. On a configuration change with a different language, applyLocale
 * builds a locale id and falls back to "en" when the language code is not in SUPPORTED_LANGUAGES.
 * It then loads the raw locale JSON into Localizer and resets DateFormatter.
 */
package app.host3

import android.content.res.Configuration
import app.host.startup.LocaleLoadTask
import app.services.CrashlyticsFacade
import core.AppContext
import app.log.Logger
import i18n.DateFormatter
import i18n.Localizer
import json.JsonConverter
import rs.lib.mp.json.JsonStreamReader
import yo.app.R
import yo.lib.mp.model.YoModel
import java.io.IOException
import java.io.InputStream
import java.util.Locale

class LocaleManager {
    private var locale: Locale

    init {
        locale = Locale.getDefault()
        Localizer.loadTask = LocaleLoadTask()
    }

    /**
     * Applies the locale through Localizer and reloads the locale data.
     * Falls back to English when the language is not supported.
     */
    private fun applyLocale(newLocale: Locale) {
        var language = newLocale.language
        var country = newLocale.country
        var localeId = Localizer.toLocaleId(language, country)
        val languagePrefix = Localizer.getLanguageCode(localeId)
        // A language code missing from SUPPORTED_LANGUAGES replaces the whole id, country
        // included, with "en".
        if (YoModel.SUPPORTED_LANGUAGES.indexOf(languagePrefix) == -1) {
            localeId = "en"
        }
        Localizer.setLocaleId(localeId)
        Localizer.setLanguageCode(localeId)

        val res = AppContext.getInstance().getContext().resources
        val stream = res.openRawResource(R.raw.locale)
        loadLocaleData(stream, localeId)
        // The requested locale is stored even when "en" was used, so a later change back to the
        // same unsupported language is skipped.
        this.locale = newLocale
        DateFormatter.reset()
    }

    fun handleConfigurationChange(newConfig: Configuration) {
        val newLocale = newConfig.locale
        // Only the language is compared, so a change of country alone, such as en_US to en_GB,
        // does not reload anything.
        if (newLocale.language == locale.language) {
            return
        }
        applyLocale(newLocale)
    }

    fun loadLocaleData(stream: InputStream, locale: String) {
        // A read failure is recorded and treated like missing data: a warning is logged and
        // Localizer keeps its previous data.
        val data = try {
            JsonStreamReader.readJson(stream)
        }
        catch (e: IOException) {
            CrashlyticsFacade.reporter.recordException(e)
            null
        }

        if (data == null) {
            Logger.warning("locale was not found, locale=${locale}")
            return
        }
        Localizer.putLocaleData(locale, JsonConverter.toMap(data))
    }

}
