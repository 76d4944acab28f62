package rs.lib.mp.pixi

import android.app.Application
import android.view.MotionEvent
import app.ui.button.SkinManager
import core.AppHolder
import input.TouchMotionEvent
import layout.RoundRectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.ui.FlowContainer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TapDispatchTest {
    private val stage = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = Stage(renderer)
    }).stage.also {
        it.hitTester.rootControl = object : SkinManager() {
            override fun buildSkin() {
            }
        }
    }

    init {
        AppHolder.attach(RuntimeEnvironment.getApplication())
    }

    private fun tap(x: Float, y: Float) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            stage.dispatchRsEvent(TouchMotionEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0), 0L), 0L)
        }
    }

    @Test
    fun tapReachesTheControlUnderItAndNoOther() {
        val holder = Container()
        holder.x = 100f
        stage.addChild(holder)
        val control = FlowContainer(RoundRectBuilder())
        control.isInteractive = true
        control.setSize(50f, 20f)
        holder.addChild(control)
        val received = ArrayList<Int>()
        control.onMotion.add { e: RsEvent -> received.add(e.type) }

        tap(120f, 10f)
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), received)
        assertTrue(control.isHit)

        tap(60f, 10f)
        assertEquals(2, received.size)
    }
}
