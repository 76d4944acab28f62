/*
 * Checks Localizer's shared static state. With English the key is returned unchanged and
 * translateOrNull gives null. After data for "de" is added and selected, keys and {0} format
 * patterns are translated, and keys missing from that data fall back to themselves. Further checks
 * cover system language and country mapping and the RTL flag. The @After method resets the locale
 * to "en" so no test leaks its locale into another.
 */
package i18n

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalizerTest {
    @After
    fun restoreEnglish() {
        Localizer.setLocale("en")
    }

    @Test
    fun englishTextIsTheKeyAndLoadedDataTranslatesIt() {
        assertEquals("Radar", Localizer.get("Radar"))
        assertNull(Localizer.translateOrNull("Radar"))
        assertEquals("Delete landscape \"Village\"?", Localizer.format("Delete landscape \"{0}\"?", "Village"))

        Localizer.putLocaleData("de", mapOf("Radar" to "Regenradar", "Open {0}" to "{0} öffnen"))
        Localizer.setLocale("de")
        assertEquals("Regenradar", Localizer.get("Radar"))
        assertEquals("Karte öffnen", Localizer.format("Open {0}", "Karte"))
        // "About" is absent from the German map, so the key itself comes back.
        assertEquals("About", Localizer.get("About"))
    }

    @Test
    fun systemLocalesMapToTheAppsIds() {
        assertEquals("pt_br", Localizer.resolveLocaleId("pt", "BR"))
        assertEquals("cht", Localizer.resolveLocaleId("zh", "TW"))
        // The legacy code "iw" comes back with the language code "he".
        assertEquals("he", Localizer.getLanguageCode(Localizer.toLocaleId("iw", "IL")))
        Localizer.setLocale("ar")
        assertTrue(Localizer.isRtl)
        Localizer.setLocale("en_us")
        assertFalse(Localizer.isRtl)
        // "en_us" reduces to its language part "en".
        assertEquals("en", Localizer.getLanguage())
    }
}
