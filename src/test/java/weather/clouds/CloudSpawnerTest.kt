/*
 * Checks that the cloud spawner puts an animated sprite onto a free cloud and cross-fades it in
 * over the cloud's own sprite. An atlas with five 40x20 frames and one 80x40 cloud region backs a
 * single SkyCloud. An inline CloudHost supplies that cloud, an 800x400 area and the cloud's thread
 * controller.
 */
package weather.clouds

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.Stage
import textures.TextureAtlas
import java.io.StringReader
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudSpawnerTest {
    @Test
    fun spawnedSpriteCrossFadesInOverItsFreeCloud() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = Stage(renderer)
        })
        // Five frame regions, amelie_0 to amelie_4, all 40x20 at the origin.
        val frames = (0..4).joinToString("") { """<SubTexture name="amelie_$it" x="0" y="0" width="40" height="20"/>""" }
        val texture = MpTexture(renderer.textureManager, 0)
        renderer.textureManager.registerTexture(texture)
        val atlas = Atlas(texture, TextureAtlas.parse(StringReader(
            """<TextureAtlas>$frames<SubTexture name="cloud" x="0" y="0" width="80" height="40"/></TextureAtlas>""")), 0)
        val cloud = SkyCloud(Sprite2(atlas.requireTexture("cloud")), 10f)
        cloud.x = 100f
        cloud.y = 50f
        // The host's spawner is built with the host itself; only the spawner is kept.
        val spawner = object : CloudHost {
            override val clouds = listOf(cloud)
            override val width = 800f
            override val height = 400f
            override val threadController = cloud.threadController
            override val spawner = CloudSpawner(this)
            override val isPlay = true
        }.spawner
        spawner.atlas = atlas
        spawner.spawnNext()
        val sprite = cloud.currentSprite()!!
        assertSame(cloud, sprite.parent)
        // A second spawn leaves the cloud's sprite in place, as the cloud is no longer free.
        spawner.spawnNext()
        assertSame(sprite, cloud.currentSprite())

        // Lets real and looper time pass so the fade advances partway.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(sprite.clipSet.isVisible && cloud.sprite.alpha < 1f)
        // At this point the two alphas add up to 1.
        assertEquals(1f, sprite.clipSet.alpha + cloud.sprite.alpha, 1e-6f)
        // The 40x20 frame is scaled to the 80x40 cloud: 40 / 20 = 2.
        assertEquals(2f, sprite.scaleY)
    }
}
