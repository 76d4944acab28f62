/*
 * Slides a display object into or out of its box across whichever box edge is nearest, with a 450
 * ms tween on x or y. In mode 1 the object jumps just past that edge and tweens back to where it
 * was; in mode 2 it tweens past the edge and is then hidden. Listeners on events get slideEvent
 * when the tween ends, or at once when the object has no stage. box must be set before slide()
 * runs on a staged object.
 */
package rs.lib.mp.pixi

import animation.Tween
import animation.TweenListener
import app.animation.props.ObjectProperties
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.MpEvent
import ui.widgets.FlowGroup

class DobSlideController(private val dob: DisplayObject) {
    lateinit var box: FlowGroup
    private var tween: Tween? = null
    private var animating = false

    val isAnimating: Boolean get() = animating

    val events = MotionSignal<MpEvent>()

    private val slideEvent = DobSlideEvent()

    // 1 - slide in from the nearest edge, 2 - slide out to the nearest edge and hide
    var slideMode = 1
    fun slide() {
        val previous = tween
        if (previous != null && previous.isRunning) previous.stop()
        if (dob.stage == null) {
            events.dispatch(slideEvent)
            return
        }
        animating = true
        // calc direction
        var dir = 1
        var len = dob.x
        var r: Float
        val v0 = 0f
        val v1 = 0f
        // Off-left target puts the right edge at 0: x 100 and width 150 give -250.
        r = v0 - (dob.x + DisplayUtil.getWidthOf(dob))
        var l = box.width - (dob.x + DisplayUtil.getWidthOf(dob))
        // Smallest gap wins: box width 1000, x 800, width 150 gives a right gap of 50 against a
        // left gap of 800, so dir 2 and the target becomes 1000.
        if (l < len) {
            len = l
            dir = 2
            r = box.width
        }

        l = dob.y
        var t = v1
        if (l < len) {
            len = l
            dir = 3
            t = 0 - (dob.y + DisplayUtil.getHeightOf(dob))
        }

        l = box.height - (dob.y + DisplayUtil.getHeightOf(dob))
        if (l < len) {
            len = l
            dir = 4
            t = box.height
        }
        val x = dir == 1 || dir == 2
        // Mode 1 swaps the values: the object starts off-box and the tween target is its old
        // position.
        if (slideMode == 1) {
            if (x) {
                val r1 = dob.x
                dob.x = r
                r = r1
            } else {
                val t1 = dob.y
                dob.y = t
                t = t1
            }
        }

        tween?.stop()
        if (x) {
            tween = ObjectProperties.xProperty(dob)
        } else {
            tween = ObjectProperties.yProperty(dob)
            r = t
        }
        val tween = tween!!
        tween.setDuration(450L)
        tween.addListener(object : TweenListener {
            override fun onAnimationCancel(animation: Tween) {}

            override fun onAnimationEnd(animation: Tween) {
                animating = false
                events.dispatch(slideEvent)
                if (slideMode == 2) dob.isVisible = false
            }
        })
        dob.isVisible = true
        tween.target = r
        tween.start()
    }

    inner class DobSlideEvent : MpEvent("DobSlideController") {
        private val controller: DobSlideController = this@DobSlideController
    }

    fun cancel() {
        tween!!.stop()
        tween!!.clear()
        tween = null
    }

    companion object {
    }
}
