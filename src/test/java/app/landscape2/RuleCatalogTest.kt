/*
 * Checks that the map from RuleCatalog.getRules gives each scene id its YoScriptCondition: a scene
 * with no arguments equals the default condition, and one with arguments keeps them while its
 * other fields stay at their defaults.
 */
package app.landscape2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RuleCatalogTest {
    /**
     * getValue throws if a scene id is missing from this map.
     */
    private val rules = RuleCatalog.getRules()

    @Test
    fun sceneWithoutRestrictionsTakesTheConditionDefaults() {
        assertEquals(YoScriptCondition(), rules.getValue("grandpa_apple_tree"))
    }

    @Test
    fun sceneKeepsTheArgumentsItGivesAndDefaultsTheRest() {
        val sunbathe = rules.getValue("grandpa_sunbathe")
        assertEquals(listOf("spring", "summer", "autumn"), sunbathe.seasons)
        assertTrue(sunbathe.clouds.isEmpty())
        // A temperature with only a lower bound runs up to Int.MAX_VALUE, and an unset waterTemp
        // spans the whole Int range.
        assertEquals(16..Int.MAX_VALUE, sunbathe.temp)
        assertEquals(Int.MIN_VALUE..Int.MAX_VALUE, sunbathe.waterTemp)
        assertEquals(10..18, sunbathe.hour)
        assertFalse(sunbathe.ignorePrecip)
        assertFalse(sunbathe.ignoreOvercast)

        val ski = rules.getValue("grandpa_ski")
        assertEquals(listOf("winter"), ski.seasons)
        assertTrue(ski.ignorePrecip)
        assertTrue(ski.ignoreOvercast)
    }
}
