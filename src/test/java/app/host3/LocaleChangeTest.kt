package app.host3

import android.content.res.Configuration
import i18n.DateFormatter
import i18n.Localizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocaleChangeTest {
    @After
    fun restoreEnglish() {
        Localizer.setLocale("en")
        DateFormatter.reset()
    }

    /** A system language changed while the app runs switches to the locale a start in it would take. */
    @Test
    fun aSystemLanguageChangeSwitchesTheAppsLanguage() {
        changeSystemLocale(Locale("de", "DE"))

        assertEquals(Localizer.resolveLocaleId("de", "DE"), Localizer.getLocale())
    }

    /**
     * Chinese of Taiwan chosen while the app runs is Traditional Chinese, as at a start in it, and
     * the forecast's day names are Chinese ones.
     */
    @Test
    fun aChangeToChineseOfTaiwanSwitchesToTraditionalChinese() {
        changeSystemLocale(Locale("zh", "TW"))

        assertEquals(Localizer.resolveLocaleId("zh", "TW"), Localizer.getLocale())
        // 1 January 1970 was a Thursday; the day tiles name their day so
        assertEquals("週四", DateFormatter.formatWeekday(0L, Localizer.getLanguage(Localizer.getLocale())))
    }

    private fun changeSystemLocale(locale: Locale) {
        val app = RuntimeEnvironment.getApplication()
        Host.attachApplication(app)
        val config = Configuration(app.resources.configuration)
        config.setLocale(locale)

        Host.onConfigurationChanged(config)
    }
}
