/*
 * Animates one clip on top of a cloud for a fixed cycle and then removes itself. Its own timer
 * calls update repeatedly, which measures time since construction and crossfades between the clip
 * and the cloud's base sprite. Each update also matches the clip's scale to the cloud's current
 * height and adds a gentle sway and bob around its centre. When the fade-out completes the sprite
 * disposes itself, stopping its timer and detaching it from the cloud so a new sprite can be
 * spawned there.
 */
package weather.clouds

import app.services.CrashlyticsFacade
import color.ColorTransforms
import app.time.GuideTimer
import math.MathUtils2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.SubTextureAnimation
import core.Platform
import kotlin.math.PI
import kotlin.math.sin

class CloudSprite(
    private val cloud: SkyCloud,
    val clipSet: SubTextureAnimation
) :
    DisplayContainer() {
    private val clipTransform = ColorTransforms.create()

    private val cycleDuration = 30_000f

    private val tickListener = ObjectEventListener<GuideTimer> {
        update()
    }

    private val timer: GuideTimer = GuideTimer(66).apply {
        onTick.add(tickListener)
    }

    private var elapsedTime = -1L

    private val startTime: Long
    private val baseWidth: Float
    private val baseHeight: Float
    private val swayAngle: Float

    var flipX: Boolean = false
    private var flipY: Boolean = false

    init {
        addChild(clipSet)
        // Dividing out the current scale gives the clip's unscaled size, the basis for later
        // rescaling and centring.
        baseWidth = clipSet.width / clipSet.scaleX
        baseHeight = clipSet.height / clipSet.scaleY
        var speed = cloud.speed()
        // Speeds below 40, negative ones included, are raised to 40, so the sway is at least 2
        // degrees; speed 100 gives 5 degrees.
        if (speed < 40) speed = 40f
        swayAngle = speed / 20
        timer.start()

        startTime = Platform.currentTimeMillis()
    }

    override fun doDispose() {
        timer.stop()

        timer.onTick.remove(tickListener)

        cloud.attachSprite(null)
    }

    private fun update() {
        if (isDisposed) {
            return
        }
        elapsedTime = Platform.currentTimeMillis() - startTime
        applyFade()
        // Mirroring is done with a negative scale, combined with the height-matched scale on each
        // update.
        val tScaleX = (if (flipX) -1f else 1f)
        val tScaleY = (if (flipY) -1f else 1f)
        val h = cloud.sprite.height
        val scale = h / baseHeight
        scaleX = tScaleX * scale
        scaleY = tScaleY * scale
        // Putting both pivot and position at the centre makes the clip rotate about its middle
        // instead of its corner.
        pivotX = baseWidth / 2f
        pivotY = baseHeight / 2f
        val tx = baseWidth / 2f
        val ty = baseHeight / 2f
        rotation = (swayAngle * sin(elapsedTime / 1000f) * PI / 180).toFloat()
        // Vertical bob of up to 2 units at twice the sway frequency.
        val dy = (2 * sin(elapsedTime * 2f / 1000f)).toFloat()
        x = tx
        y = ty + dy
    }

    // Fades the clip in, holds it, then fades it out and disposes the sprite
    fun applyFade() {
        // For the first 2 s the clip fades in while the cloud's own sprite fades out by the same
        // amount.
        if (elapsedTime < 2_000) {
            clipSet.isVisible = true
            val progress = MathUtils2.map(elapsedTime.toFloat(), 0f, 2000f, 0f, 1f)
            clipSet.alpha = progress
            cloud.sprite.alpha = 1 - progress
            return
        }
        // After 30 s the clip fades out over 2 s while the cloud sprite fades back in; then the
        // cloud sprite is fully restored and this sprite disposed, about 32 s after creation.
        if (elapsedTime > cycleDuration) {
            val gap = elapsedTime - cycleDuration
            if (gap < 2_000) {
                val progress = MathUtils2.map(gap, 0f, 2000f, 0f, 1f)
                clipSet.alpha = 1 - progress
                cloud.sprite.alpha = progress
            } else {
                cloud.sprite.alpha = 1f
                CrashlyticsFacade.reporter.setCustomKey("disposed", isDisposed)
                if (!isDisposed) {
                    dispose()
                }
            }
            return
        }
        // Between the fades the cloud sprite stays hidden under the clip.
        clipSet.colorTransform = clipTransform
        cloud.sprite.alpha = 0f
    }
}
