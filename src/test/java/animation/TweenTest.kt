/*
 * Checks that an alpha tween on a container is driven by the renderer's frame clock alone and
 * stops on its own at the end of its duration.
 */
package animation

import app.animation.props.ObjectProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import android.app.Application
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TweenTest {
    @Test
    fun frameTickAdvancesAlphaTween() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = Stage(renderer)
        })
        val dob = Container()
        renderer.stage.addChild(dob)
        val tween = ObjectProperties.alphaProperty(dob)
        tween.setDuration(1000)
        tween.target = 0f
        tween.start()

        // The first frame, at 5000, fixes the start. At 5500, half of the 1000 ms has passed, so
        // alpha going from 1 to 0 stands at 0.5. At 6000 the full duration has passed, alpha is 0
        // and the tween is no longer running.
        renderer.renderFrame(5000)
        renderer.renderFrame(5500)
        assertEquals(0.5f, dob.alpha, 0.001f)

        renderer.renderFrame(6000)
        assertEquals(0f, dob.alpha, 0.001f)
        assertFalse(tween.isRunning)
    }
}
