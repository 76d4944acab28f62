package skyrender

import astro.SunMoonStateComputer.SunState
import geom.Vector2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SkyRendererTest {
    @Test
    fun risingSunComesUpOverTheHorizon() {
        val sky = SkyRenderer()
        sky.setSize(1000f, 600f)
        var changes = 0
        sky.onChange.add { changes++ }

        sky.setSun(SunState(-5.0, 90.0))
        assertFalse(sky.isSunVisible())
        assertEquals(0f, sky.getSunAlpha())

        sky.setSun(SunState(30.0, 180.0))
        assertTrue(sky.isSunVisible())
        val p = sky.getSunPosition(Vector2())
        assertEquals(500f, p.x)
        assertEquals(300f, p.y)
        assertEquals(2, changes)
    }
}
