/*
 * Loads the placeholder atlas PNG and XML from the app's assets folder. It checks the image size,
 * the lookup of names by prefix, region frames and missing names, plus the vertical offset given
 * as the third Atlas argument.
 */
package rs.lib.mp.pixi

import android.app.Application
import graphics.RsBitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import textures.TextureAtlas
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AtlasTest {
    private val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = Stage(renderer)
    })

    @Test
    fun atlasLoadsFromFileAndGivesItsRegions() {
        val image = RsBitmap()
        // The paths are relative, so the test depends on running with the module directory as its
        // working directory.
        image.decode(File("src/main/assets/ui/placeholder_atlas.png").readBytes())
        // The image is decoded only to check its size. The atlas gets an MpTexture with no bitmap
        // uploaded.
        val texture = MpTexture(renderer.textureManager, 0)
        val atlas = Atlas(texture, TextureAtlas.load(File("src/main/assets/ui/placeholder_atlas.xml")), 0)

        assertEquals(96 to 32, image.width() to image.height())
        assertEquals(listOf("button_disabled", "button_pressed", "button_up"), atlas.getNamesWithPrefix("button_"))
        val pressed = atlas.requireTexture("button_pressed")
        // Frames are compared as strings. button_pressed is expected at x 32 with a 32 by 32 size,
        // one cell into the 96 by 32 image.
        assertEquals(Rect2(32f, 0f, 32f, 32f).toString(), pressed.frame.toString())
        assertEquals("button_up", atlas.requireRegion("button_up").name)
        // findTexture gives null for an unknown name, while the require variants are only called
        // with names that exist.
        assertNull(atlas.findTexture("missing"))
    }

    @Test
    fun offsetShiftsRegionsDown() {
        val atlas = Atlas(MpTexture(renderer.textureManager, 0), TextureAtlas.load(File("src/main/assets/ui/placeholder_atlas.xml")), 100)

        assertEquals(100f, atlas.getRegion("button_up")!!.y)
    }
}
