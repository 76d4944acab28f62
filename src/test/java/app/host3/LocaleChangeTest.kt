package app.host3

import android.content.res.Configuration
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
    }

    /** A system language changed while the app runs switches to the locale a start in it would take. */
    @Test
    fun aSystemLanguageChangeSwitchesTheAppsLanguage() {
        val app = RuntimeEnvironment.getApplication()
        Host.attachApplication(app)
        val config = Configuration(app.resources.configuration)
        config.setLocale(Locale("de", "DE"))

        Host.onConfigurationChanged(config)

        assertEquals(Localizer.resolveLocaleId("de", "DE"), Localizer.getLocale())
    }
}
