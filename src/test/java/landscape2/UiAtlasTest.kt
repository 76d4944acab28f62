/*
 * Loads the UI atlas region tree, builds a UiAtlas from it, and decodes the raw atlas image into
 * RGBA bytes. The helper shown collects the bytes under a region's frame, row by row. The test
 * asserts that paired control states have different pixels, and that every weather icon from index
 * 0 through THUNDERSTORM differs from all the others.
 */
package landscape2

import android.app.Application
import core.AppHolder
import fb.DoBitmapTreeResource
import fb.DobTreeLoadTask
import graphics.RsBitmap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.pixi.UiAtlasLoader
import yo.app.R
import yo.lib.mp.model.weather.icon.WeatherIcon

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UiAtlasTest {
    /**
     * The renderer supplies the texture manager that the atlas texture is created on.
     */
    private val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = Stage(renderer)
    })

    @Test
    fun statesOfOneControlAndWeatherIconsShowApart() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val regions = DobTreeLoadTask(JalveTixFactory.uiAtlasRegions(UiAtlasLoader.getDefaultDpi()), "FbTextureAtlas")
        // doRun runs the load on the test thread, so the regions are ready on the next line.
        regions.doRun()
        // Only the regions' frames are read from this atlas; the pixels come from the image
        // decoded below.
        val atlas = UiAtlas(MpTexture(renderer.textureManager, 0), (regions.displayObject as DoBitmapTreeResource).toTextureAtlas(), 0)
        val image = RsBitmap()
        image.decode(AppHolder.getContext().resources.openRawResource(R.raw.ui_atlas_image).use { it.readBytes() })
        // The pixel data is read as 4 bytes per pixel, row after row.
        val pixels = checkNotNull(image.data())
        // Row y of the frame starts at byte y × width × 4 + x × 4. For a 1-pixel frame at (2, 3)
        // in a 10-pixel-wide image, this gives bytes 128 to 131.
        fun shown(region: TextureRegion): List<Byte> {
            val f = region.frame
            return (f.y.toInt() until (f.y + f.height).toInt()).flatMap { y ->
                (f.x.toInt() * 4 until (f.x + f.width).toInt() * 4).map { pixels[y * image.width * 4 + it] }
            }
        }

        // the page indicator's dot and its selected dot, a day tile's skin and the selected tile's tab
        for (states in listOf(listOf("android-crumb", "android-crumb-selected"), listOf("rect", "round-tab"))) {
            // Distinct pixel lists make the set as large as the list; the list of names is the
            // failure message.
            assertEquals(states.toString(), states.size, states.map { shown(atlas.requireTexture(it)) }.toSet().size)
        }
        // take() keeps the icons from index 0 through THUNDERSTORM, which is THUNDERSTORM + 1
        // textures.
        val icons = atlas.getWeatherIconTextures().take(WeatherIcon.THUNDERSTORM + 1)
        assertEquals(WeatherIcon.THUNDERSTORM + 1, icons.map { shown(it) }.toSet().size)
    }
}
