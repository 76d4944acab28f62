/*
 * Uploads the decoded placeholder atlas bitmap to a texture and checks that a Sprite2 on a region
 * of it reports a loaded texture.
 */
package rs.lib.mp.pixi

import android.app.Application
import graphics.RsBitmap
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class Sprite2Test {
    private val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = Stage(renderer)
    })

    @Test
    fun spriteOfLoadedUnsmoothedTextureHasLoadedTexture() {
        // Sets the static maxTextureSize field of GlCapabilities to 4096 by reflection before the
        // upload. The 96 by 32 image is well under that size.
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val image = RsBitmap()
        image.decode(File("src/main/assets/ui/placeholder_atlas.png").readBytes())
        val texture = MpTexture(renderer.textureManager, 0)
        texture.uploadBitmap(image)

        assertTrue(Sprite2(TextureRegion(texture)).hasLoadedTexture())
    }
}
