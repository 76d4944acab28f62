/*
 * Drives a pull-to-refresh indicator from the touch scroll controller's pointer-move and pinch-end
 * signals. A downward drag becomes a density-independent pull distance, which sets the switch's
 * alpha, icon alpha and rotation, plus a pixel offset added to the base position. Pinch-end resets
 * the offset and posts a weather load when the pull passed 60. updateTransform either animates the
 * switch's y over 400 ms, repeating the pull mapping each ticker frame from the animated y, or
 * sets the position directly. dispose detaches the three signal listeners and the ticker listener.
 */
package app.ui.skin

import animation.Tween
import animation.AnimatorListenerAdapter
import animation.ObjectAnimator
import build.BuildFlags
import core.Platform
import app.tablet.LandscapeHud
import landscape3.TouchScrollController
import math.MathUtils2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.RsEvent
import app.animation.props.ObjectProperties
import app.ui.button.BaseController
import java.util.HashMap

open class PullRefreshController(private val screen: LandscapeHud) {
    private var refreshSwitch: RefreshSwitch? = null
    private var animator: ObjectAnimator? = null

    /**
     * NaN at the start, so the first updateTransform never matches these values and is never
     * skipped as unchanged.
     */
    private var appliedY = Float.NaN
    private var appliedX = Float.NaN

    private var baseX = Float.NaN
    private var baseY = Float.NaN

    private var offset = Float.NaN

    /**
     * Reset to NaN after each release, and NaN > 60 is false, so a release with no new pointer
     * moves does not load the weather again.
     */
    private var pullDistance = Float.NaN

    private val idleListener = NoOpListener()
    private val tickListener = ObjectEventListener<Any?> {
        offset = 0f
        updateTransform()

        // Example: a 200-pixel drag at density 2 gives 100, which is above 60, so a weather load
        // is posted.
        if(pullDistance > 60) {
            scheduleWeatherUpdate()
        }
        pullDistance = Float.NaN
    }

    private val scrollListener = ObjectEventListener { event: RsEvent ->
        val stageModelRef = stageModel
        val touchStart = checkNotNull(stageModelRef.touchStart)
        // Upward drags clamp to 0, so the switch never moves above its base position.
        val raw = (event.y - touchStart.values[1]).coerceAtLeast(0f)
        pullDistance = raw / BuildFlags.getDensity()

        applyPullOffset(pullDistance)
        offset = raw
        updateTransform()
    }

    private val animationListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Tween) {
            // Once the animation ends, the per-frame pull mapping from the animated y is no longer
            // needed.
            val signal = checkNotNull(screen.view.stage.ticker.onTick)
            signal.remove(frameListener)
        }
    }

    private val frameListener = ObjectEventListener<Any?> {
        val sw = checkNotNull(refreshSwitch)
        // Until the switch has been given a y, there is no distance to map.
        if (sw.y.isNaN()) return@ObjectEventListener
        // Turns the animated pixel offset back into pull units, so alpha and rotation follow the
        // switch as it slides home.
        val distance = (sw.y - baseY).coerceAtLeast(0f)
        applyPullOffset(distance / BuildFlags.getDensity())
    }

    init {
        val model = stageModel
        model.onInertiaStart.add(idleListener)
        model.onPointerMove.add(scrollListener)
        model.onPinchEnd.add(tickListener)
    }

    private val stageModel: TouchScrollController
       get() = screen.landscapeNest.controller

    val view: BaseController
        get() = refreshSwitch ?: RefreshSwitch().also {
            refreshSwitch = it
            it.initialize()
        }

    private fun scheduleWeatherUpdate() {
        val dispatcher = Platform.getDispatcher()
        dispatcher.post {
            // Runs later on the dispatcher and skips the load if one is already in progress.
            if (screen.view.isWeatherUpdating()) return@post

            HashMap<String, String>().put("name", "pull_update_weather")
            screen.view.loadWeather()
        }
    }

    private fun updateTransform() {
        val sw = refreshSwitch ?: return
        val targetX = baseX
        val targetY = baseY + offset
        if (appliedX == targetX && appliedY == targetY) return

        appliedX = targetX
        appliedY = targetY

        // Animates only when no inertia is running and the switch is visible. Otherwise it jumps
        // straight to the target.
        if (!stageModel.inertiaActive && sw.alpha != 0f) {
            var animRef = animator
            if (animRef == null) {
                val animation = ObjectProperties.yProperty(sw)
                animation.setDuration(400L)
                animator = animation
                animRef = animation
                animation.addListener(animationListener)
            }
            val animation = animRef
            animation.target = targetY
            // Restarts from the current position toward the new target instead of queueing behind
            // the running animation.
            if (animation.isRunning) {
                animation.stop()
            }
            animation.start()
            val signal = checkNotNull(screen.view.stage.ticker.onTick)
            signal.add(frameListener)
        } else {
            sw.x = appliedX
            sw.y = targetY
        }
    }

    fun dispose() {
        val model = stageModel
        model.onInertiaStart.remove(idleListener)
        model.onPointerMove.remove(scrollListener)
        model.onPinchEnd.remove(tickListener)

        val animation = animator
        animation?.let {
            it.clear()
            it.stop()
            animator = null
            val signal = checkNotNull(screen.view.stage.ticker.onTick)
            if (signal.contains(frameListener)) {
                signal.remove(frameListener)
            }
        }
    }

    /**
     * Maps the pull distance to the switch alpha, icon alpha and rotation.
     */
    protected fun applyPullOffset(pull: Float) {
        val fade = floatArrayOf(5f, 60f)
        val alpha = MathUtils2.mapRange(pull, fade[0], fade[1], 0f, 1f)

        val sw = refreshSwitch ?: return
        sw.alpha = alpha

        val fade2 = floatArrayOf(5f, 60f)
        var fadeValue = MathUtils2.mapRange(pull, fade2[0], fade2[1], 0f, 0.7f)
        // Past a pull of 60 the icon goes to full strength, not the 0.7 that the mapped range ends
        // at.
        if (pull > fade2[1]) {
            fadeValue = 1f
        }

        val alphaProp = sw.requireStage().uiManager.getFloatProperty("alpha")
        sw.icon.alpha = fadeValue * alphaProp

        // A pull of 60 gives π radians, a half turn, and a pull of 30 gives a quarter turn.
        sw.rotation = (pull * Math.PI / fade2[1]).toFloat()
    }

    fun setBasePosition(newX: Float, newY: Float) {
        // Repeated calls with the same position do nothing.
        if (baseX == newX && baseY == newY) return
        baseX = newX
        baseY = newY
        updateTransform()
    }

    /**
     * Listener that ignores its event. It is registered on inertia start and removed in dispose.
     */
    private class NoOpListener : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {}
    }

    companion object
}
