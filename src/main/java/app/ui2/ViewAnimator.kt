/*
 * Runs slide and fade animations on one view held through a weak reference, so each public call
 * does nothing once the view is gone. Fades set the shared animating flag before starting, and
 * their listeners read it to decide whether to show or hide the view. They then clear the flag and
 * dispatch animationEndEvent, while showStartEvent fires when a fade-in begins. A static helper
 * fades any view out and hides it without touching instance state.
 */
package app.ui2

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import java.lang.ref.WeakReference
import app.log.Logger
import rs.lib.mp.event.MotionSignal
import yo.app.R

class ViewAnimator(view: View) {
    private val viewRef = WeakReference(view)
    val showStartEvent = MotionSignal<Any?>()
    val animationEndEvent = MotionSignal<Any?>()
    private var expandDuration = 300.toLong()
    private var fadeDuration = 200.toLong()
    /**
     * Set only by the fades; expand leaves it untouched, so isAnimating reports fades alone.
     */
    private var animating = false
    private val items = mutableListOf<Any>()

    private fun expandView(v: View) {
        val viewHeight = v.height
        // A view not laid out yet has height 0, so the slide would cover no distance; nothing
        // starts and animationEndEvent is not dispatched.
        if (viewHeight == 0) {
            Logger.warn("AnimationHelper::", "expandView. Nothing to expand. Height is zero for %s", v)
            return
        }
        // Slides in from one full height above, e.g. from -120 to 0 for a 120 px view, over
        // expandDuration, which is 300 ms by default.
        val animation = TranslateAnimation(0.0f, 0.0f, -viewHeight.toFloat(), 0.0f)
        animation.duration = expandDuration
        animation.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                animationEndEvent.dispatch(null)
            }
        })
        v.startAnimation(animation)
    }

    fun expand() {
        val view = viewRef.get() ?: return
        expandView(view)
    }

    fun fadeIn() {
        val view = viewRef.get() ?: return
        val animation = AnimationUtils.loadAnimation(view.context, R.anim.fade_in)
        animation.duration = fadeDuration
        animation.interpolator = LinearInterpolator()
        animation.setAnimationListener(object: Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {
                // Skips showing the view and the showStartEvent if the flag was cleared before the
                // animation actually started.
                if (!isAnimating()) {
                    return
                }
                view.visibility = View.VISIBLE
                showStartEvent.dispatch(null)
            }

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                animating = false
                animationEndEvent.dispatch(null)
            }
        })
        // Hidden first so the view does not flash at full opacity before the first frame; the
        // start callback makes it visible again.
        view.visibility = View.INVISIBLE
        // Set before startAnimation so the start callback sees true.
        animating = true
        view.startAnimation(animation)
    }

    fun fadeOut() {
        val view = viewRef.get() ?: return
        val animation = AnimationUtils.loadAnimation(view.context, R.anim.fade_out)
        animation.duration = fadeDuration
        animation.interpolator = LinearInterpolator()
        animation.setAnimationListener(object: Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                // When the flag is already cleared, the view keeps its current visibility and no
                // end event is dispatched.
                if (!isAnimating()) {
                    return
                }
                view.visibility = View.INVISIBLE
                animating = false
                animationEndEvent.dispatch(null)
            }
        })
        animating = true
        view.startAnimation(animation)
    }

    fun isAnimating(): Boolean {
        return animating
    }

    fun setExpandDuration(d: Long) {
        expandDuration = d
    }

    companion object {

        /**
         * Uses a fixed 500 ms and ends with the view GONE, so it no longer takes layout space.
         */
        fun fadeOutAndHide(view: View) {
            val animation = AnimationUtils.loadAnimation(view.context, R.anim.fade_out)
            animation.duration = 500
            animation.interpolator = LinearInterpolator()
            animation.setAnimationListener(HideAfterAnimationListener(view))
            view.startAnimation(animation)
        }

        private class HideAfterAnimationListener(val view: View) :
            Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                view.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        }
    }
}
