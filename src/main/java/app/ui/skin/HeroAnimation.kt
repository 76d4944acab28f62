package app.ui.skin

import animation.Tween
import animation.TweenListener
import app.ui.button.SkinManager
import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer

/**
 * A message shown on [host] at (x2, y2) for the duration: it grows from the start scale to the end
 * scale, fades in over the first quarter and out over the last one, then leaves the host. The hide
 * event fires when the fade out begins, the finished event when the message is gone.
 */
class HeroAnimation(skin: SkinManager, private val host: DisplayContainer) {
    val hero: TextField = TextLabelFactory.createDefaultTextField(skin.largeFontStyle)
    private val hideEvent = Signal()
    private val finishedEvent = Signal()
    private var x2 = 0f
    private var y2 = 0f
    private var pivotMode = 0
    private var scaleStart = 1f
    private var scaleEnd = 1f
    private var alpha2 = 1f
    private var duration = 1000L
    private var progress = 0f
    private var hiding = false

    private val tween = object : Tween() {
        override fun getValue(): Float = progress

        override fun setValue(value: Float) {
            progress = value
            apply()
        }
    }

    init {
        tween.addListener(object : TweenListener {
            override fun onAnimationEnd(animation: Tween) {
                // A host disposed meanwhile (a game left) has dropped the message already.
                if (hero.parent === host) host.removeChild(hero)
                finishedEvent.dispatch(null)
            }

            override fun onAnimationCancel(animation: Tween) {
            }
        })
    }

    fun getLabel(): TextField = hero

    fun getHideEvent(): Signal = hideEvent

    fun getFinishedEvent(): Signal = finishedEvent

    fun setX2(value: Float) {
        x2 = value
    }

    fun setY2(value: Float) {
        y2 = value
    }

    /**
     * 1 centres the message on (x2, y2); otherwise its top left corner is there.
     */
    fun setPivotMode(value: Int) {
        pivotMode = value
    }

    fun setScaleStart(value: Float) {
        scaleStart = value
    }

    fun setScaleEnd(value: Float) {
        scaleEnd = value
    }

    fun setDuration(value: Long) {
        duration = value
    }

    fun setColor(value: Int) {
        hero.setColor(value)
    }

    fun setAlpha2(value: Float) {
        alpha2 = value
    }

    fun start() {
        progress = 0f
        hiding = false
        host.addChild(hero)
        apply()
        tween.target = 1f
        tween.setDuration(duration)
        tween.start()
    }

    private fun apply() {
        if (pivotMode == 1) {
            hero.pivotX = hero.width / 2
            hero.pivotY = hero.height / 2
        }
        hero.x = x2
        hero.y = y2
        hero.scale = scaleStart + (scaleEnd - scaleStart) * progress
        hero.alpha = alpha2 * minOf(1f, progress * 4, (1f - progress) * 4)
        if (!hiding && progress >= 0.75f) {
            hiding = true
            hideEvent.dispatch(null)
        }
    }
}
