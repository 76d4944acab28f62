package app.host.startup

import core.AppHolder
import core.DebugFlags
import core.Log
import core.Platform
import app.host3.Host
import java.util.Locale
import i18n.Localizer
import rs.lib.mp.task.ScopedTask
import rs.lib.mp.task.TaskEvent
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * Resolves the locale from the system default, loads the English strings and, for any other
 * supported language, the localized strings, then applies the locale when finished.
 */
class LocaleLoadTask : ScopedTask(Platform.getScope()) {

  /**
   * Locale id resolved from the system language and country, "en" when the language is not supported
   */
  private lateinit var localeId: String

  /**
   * Language code of [localeId], checked against the supported languages
   */
  private var languageCode: String? = null

  override fun doAfterFinish() {
    Localizer.loadTask = null
  }

  override fun doFinish(e: TaskEvent) {
    super.doFinish(e)
    // Runs only after doRun has assigned localeId; the locale is set before listeners are
    // notified, so they read the new value.
    Localizer.setLocale(localeId)
    Localizer.notifyLocaleChange(localeId)
  }

  override fun doRun() {
    val systemLocale = Locale.getDefault()
    val systemLanguage = systemLocale.language
    val systemCountry = systemLocale.country
    localeId = Localizer.resolveLocaleId(systemLanguage, systemCountry)
    languageCode = Localizer.getLanguageCode(localeId)
    // Unsupported languages fall back to "en" for both the locale id and the language code.
    if (-1 == ArrayList(listOf(*YoModel.SUPPORTED_LANGUAGES)).indexOf(languageCode)) {
      localeId = "en"
      languageCode = "en"
    }
    val service = AppHolder.getContext()

    // load default locale
    val input = service.resources.openRawResource(R.raw.locale_en)
    // English is always loaded first, so it sits underneath any localized strings loaded after it.
    Host.localeController.loadLocaleData(input, "en")


    // load locale for the current language
    if (!DebugFlags.isRelease) {
      Log.info("locale lang=" + languageCode)
    }
    // The second load is skipped for English, which is already loaded.
    if (languageCode != null && languageCode != "en") {
      val input2 = service.resources.openRawResource(R.raw.locale)
      Host.localeController.loadLocaleData(input2, localeId)
    }
  }
}
