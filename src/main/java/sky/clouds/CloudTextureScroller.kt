/*
 * Turns a cloud velocity, view size and texture size into wrapped UV offsets for a scrolling
 * texture. setVelocity and setSize return early when nothing changed, while setTextureSize always
 * recomputes. No offsets are computed until a texture size exists. computeUvOffsets can also be
 * called on its own with a timestamp to advance the animation between changes.
 */
package sky.clouds

import math.MathUtils2
import core.DebugFlags
import core.Platform
import kotlin.math.floor
import geom.Vector2

class CloudTextureScroller {

    private var width = 0
    private var height = 0

    private val velocity = Vector2(0f, 0f)
    private var scrollSpeed = Vector2(0f, 0f)
    private var textureSize: Vector2? = null

    private var offsetX = 0.0
    private var offsetY = 0.0
    private var scrollSpeedU = 0f
    private var scrollSpeedV = 0f

    val uvOffsets = floatArrayOf(0f, 0f, 0f, 0f)

    fun setVelocity(velocityX: Float, velocityY: Float) {
        if (MathUtils2.floatEquals(velocity.getValues()[0], velocityX) &&
            MathUtils2.floatEquals(velocity.getValues()[1], velocityY)
        ) {
            return
        }

        velocity.getValues()[0] = velocityX
        velocity.getValues()[1] = velocityY

        updateOffsets()
    }

    fun setSize(width: Int, height: Int) {
        if (this.width == width && this.height == height) return

        this.width = width
        this.height = height

        updateOffsets()
    }

    fun setTextureSize(width: Int, height: Int) {
        val size = textureSize
        // The first texture size is stored and offsets are recomputed, as on later changes.
        if (size == null) {
            textureSize = Vector2(width.toFloat(), height.toFloat())
            updateOffsets()
            return
        }

        size.x = width.toFloat()
        size.y = height.toFloat()
        updateOffsets()
    }

    private fun updateOffsets() {
        val texture = textureSize ?: return
        val velX = velocity.getValues()[0]
        val velY = velocity.getValues()[1]

        // A view with width equal to or greater than its height counts as wide, and a wide view
        // uses the texture height as its horizontal period.
        val isWide = width >= height
        val baseWidth = (if (isWide) texture.y else texture.x).toInt()
        val baseHeight = (if (isWide) texture.x else texture.y).toInt()

        // Speed is milliseconds per full wrap, and zero velocity means no scrolling. For example,
        // a 512x256 texture in an 800x600 view gives baseWidth 256, and with velX 64 the speed is
        // 256 / 64 * 1000 = 4000 ms.
        scrollSpeedU = if (velX == 0f) 0f else (baseWidth / velX) * 1000f
        scrollSpeedV = if (velY == 0f) 0f else (baseHeight / velY) * 1000f

        // Elapsed time is divided by the debug time scale, so a scale of 2 makes the clouds move
        // at half speed.
        val nowMs = (Platform.currentTimeMs().toDouble() / DebugFlags.timeScale).toLong()

        // These use the previous speeds, so the rebasing below removes the old rate's contribution
        // at the current moment.
        val timeU = if (scrollSpeed.getValues()[0] == 0f) 0.0 else nowMs.toDouble() / scrollSpeed.getValues()[0]
        val timeV = if (scrollSpeed.getValues()[1] == 0f) 0.0 else nowMs.toDouble() / scrollSpeed.getValues()[1]

        // Rebase the offsets so the scroll position stays continuous when the speed changes
        offsetX = (offsetX + timeU) - (if (scrollSpeedU == 0f) 0.0 else nowMs.toDouble() / scrollSpeedU)
        offsetY = (offsetY + timeV) - (if (scrollSpeedV == 0f) 0.0 else nowMs.toDouble() / scrollSpeedV)

        // The new speed is stored only after rebasing, so the next change subtracts using this
        // rate.
        scrollSpeed = Vector2(scrollSpeedU, scrollSpeedV)

        computeUvOffsets(nowMs)
    }

    fun computeUvOffsets(nowMs: Long) {
        val isWide = width >= height
        val timeU = if (scrollSpeed.getValues()[0] == 0f) 0.0 else nowMs.toDouble() / scrollSpeed.getValues()[0]
        val timeV = if (scrollSpeed.getValues()[1] == 0f) 0.0 else nowMs.toDouble() / scrollSpeed.getValues()[1]

        val animatedOffsetX = offsetX + timeU
        val animatedOffsetY = offsetY + timeV

        // Keeps only the fractional part, which stays in [0, 1) for negative values too; for
        // example, 2.3 becomes 0.3 and -0.25 becomes 0.75.
        val wrappedX = animatedOffsetX - floor(animatedOffsetX)
        val wrappedY = animatedOffsetY - floor(animatedOffsetY)

        val offsetUForWidth = wrappedX.toFloat()
        val offsetVForWidth = wrappedY.toFloat()

        // A wide view swaps the axes and negates both offsets, while a tall view negates only the
        // U offset.
        if (isWide) {
            uvOffsets[0] = -offsetVForWidth
            uvOffsets[1] = -offsetUForWidth
        } else {
            uvOffsets[0] = -offsetUForWidth
            uvOffsets[1] = offsetVForWidth
        }
    }
}
