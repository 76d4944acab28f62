package yo.radar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule

/**
 * The radar over Wellington on a phone held sideways, whose map reaches past the 180th meridian, in
 * a JVM of its own (the radar's base URL is kept for the process).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h360dp-land")
class RadarAntimeridianTest {
    @get:Rule
    val local = LocalServerRule()

    @After
    fun forgetToken() {
        RadarRun.forgetToken()
    }

    @Test
    fun aMapAcrossThe180thMeridianAsksForTheTilesOnBothSidesOfIt() {
        RadarRun(local, "gn:2179537", -41.29, 174.78)
        // 800 pixels at zoom 6 span 166.0° to 183.6° (-176.4°): columns 61 to 63 and 0 of 64.
        RadarRun.idleUntil { local.server.radarTiles.size >= 8 }
        assertEquals(setOf(61, 62, 63, 0), local.server.radarTiles.map { it.split("/")[1].toInt() }.toSet())
    }
}
