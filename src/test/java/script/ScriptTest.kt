/*
 * Checks that a script run by a started parent becomes its child, is reported to the listener and
 * cleared when it ends, and is cancelled along with its parent. The child WalkAction times itself
 * on the stage ticker, so rendered frame times drive it.
 */
package script

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScriptTest {
    /**
     * Loop adds nothing to Script and only serves as a concrete parent.
     */
    private class Loop : Script()

    @Test
    fun childRunsInsideItsParentAndEndsWithIt() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = Stage(renderer)
        })
        val parent = Loop()
        parent.start()
        val ended = ArrayList<Script>()
        val wait = WalkAction(1000L)
        wait.setTicker(renderer.stage.ticker)
        parent.runScript(wait, object : Script.ActionListener {
            override fun onFinish(script: Script) {
                ended.add(script)
            }
        })
        assertSame(wait, parent.child)

        /**
         * The first frame starts the 1000 ms count, and the second, 1000 ms later, ends it.
         */
        renderer.renderFrame(5000)
        renderer.renderFrame(6000)
        assertEquals(listOf<Script>(wait), ended)
        assertNull(parent.child)

        val next = WalkAction(1000L)
        next.setTicker(renderer.stage.ticker)
        parent.runScript(next)
        /**
         * next is still running at this point, so cancelling the parent must cancel it too.
         */
        parent.cancel()
        assertTrue(next.isCanceled)
        assertNull(parent.child)
    }
}
