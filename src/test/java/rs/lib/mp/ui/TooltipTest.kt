/*
 * Checks that a tooltip laid out against a target rectangle sits centred above it. A tap away from
 * the tooltip must leave it open, while a tap on it must close and hide it and give a tap as the
 * dismiss reason. Touches go through the stage's event dispatch, and init gives that stage's hit
 * tester a root control before any test runs.
 */
package rs.lib.mp.ui

import android.app.Application
import android.view.MotionEvent
import app.ui.button.SkinManager
import core.AppHolder
import input.TouchMotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Stage

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TooltipTest {
    private val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = Stage(renderer)
    })
    private val stage = renderer.stage

    /**
     * AppHolder is attached before the root control is created, and the control's buildSkin is
     * overridden with an empty body.
     */
    init {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        stage.hitTester.rootControl = object : SkinManager() {
            override fun buildSkin() {
            }
        }
    }

    /**
     * A down followed by an up at the same point, both at time 0, make one tap.
     */
    private fun tap(x: Float, y: Float) {
        stage.dispatchRsEvent(TouchMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, x, y, 0), 0L), 0L)
        stage.dispatchRsEvent(TouchMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, x, y, 0), 0L), 0L)
    }

    @Test
    fun tooltipSitsAboveItsTargetAndATapOnItDismissesIt() {
        val tooltip = Tooltip()
        tooltip.setBody(TooltipBody(Rectangle(), Rectangle()))
        stage.addChild(tooltip)
        // The target is at x 100, y 300 and is 40 by 40. Centred means x = 100 + 40 / 2 - width /
        // 2 = 120 - width / 2, and the tooltip's bottom meets the target's top at y 300.
        tooltip.layoutAt(Rect2(100f, 300f, 40f, 40f))
        tooltip.validate()
        tooltip.open()
        var reason = 0
        // dismissReason is read inside the listener, at the moment onDismiss fires.
        tooltip.onDismiss.add { reason = tooltip.dismissReason }

        assertTrue(tooltip.width > 0f)
        assertEquals(120f - tooltip.width / 2, tooltip.x, 0.01f)
        assertEquals(300f, tooltip.y + tooltip.height, 0.01f)

        tap(5f, 5f)
        assertEquals(Tooltip.STATE_OPEN, tooltip.state)

        // The tap lands on the tooltip's own centre.
        tap(tooltip.x + tooltip.width / 2, tooltip.y + tooltip.height / 2)
        assertEquals(Tooltip.STATE_CLOSED, tooltip.state)
        assertEquals(Tooltip.DISMISS_TAP, reason)
        assertFalse(tooltip.isVisible)
    }
}
