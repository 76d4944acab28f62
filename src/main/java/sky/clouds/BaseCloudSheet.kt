/*
 * Base class for drawable cloud sheets. Subclasses move, resize, show and hide clouds by index and
 * implement doValidate, which a DeferredAction runs after resumeAnimation invalidates it. The
 * cover gradient is kept in a lateinit list, so getCoverGradient throws until updateCoverGradient
 * has been called. Disposal deactivates the deferred action before the parent disposes.
 */
package sky.clouds

import d6.ColorAlpha
import gradient.SkyColorStop
import kotlin.math.min
import rs.lib.mp.pixi.Drawable2
import rs.lib.mp.thread.DeferredAction

abstract class BaseCloudSheet : Drawable2() {
    private var animationTimer = DeferredAction(::doValidate, "DoubleBitmapCloudSheet")

   protected var active = true

    var isPlay: Boolean = false

    protected lateinit var _coverGradient: ArrayList<SkyColorStop>

    override fun doDispose() {
        animationTimer.deactivate()
        super.doDispose()
    }

    abstract fun moveCloud(index: Int, x: Float, y: Float)

    abstract fun resizeCloud(index: Int, size: Int)

    abstract fun showCloudAlphaAt(index: Int, alpha: Float)

    abstract fun hideCloudAlphaAt(index: Int, alpha: Float)

    protected abstract fun doValidate()

    fun showCloudAt(index: Int) {
        showCloudAlphaAt(index, 1.0f)
    }

    fun hideCloudAt(index: Int) {
        hideCloudAlphaAt(index, 1.0f)
    }

    fun updateCoverGradient(colors: ArrayList<SkyColorStop>) {
        _coverGradient = colors
        // Replacing the gradient also clears active, as stopAnimation does.
        active = false
    }

    fun getCoverGradient(): ArrayList<SkyColorStop> {
        return _coverGradient
    }

    /**
     * Builds two white stops that go from fully transparent at position 128 to fully opaque at
     * 255. The min call keeps the end alpha at 1.
     */
    fun createCoverGradient(): ArrayList<SkyColorStop> {
        val start = ColorAlpha(0xffffff, 0.0f)
        val end = ColorAlpha(0xffffff, 1.0f)
        val colors = ArrayList<SkyColorStop>()

        colors.add(SkyColorStop(start.color, 128f, start.alpha))
        colors.add(SkyColorStop(end.color, 255f, min(1f, end.alpha)))

        return colors
    }

    protected fun resumeAnimation() {
        animationTimer.invalidate()
    }

    fun stopAnimation() {
        active = false
        resumeAnimation()
    }
}
