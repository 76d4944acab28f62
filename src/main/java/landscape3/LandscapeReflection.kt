package landscape3

import gl.RenderTarget
import landscapecontext.LandscapeContext
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

/**
 * The water mirror of a landscape: every frame each registered [Reflection] gets its source's
 * world transform flipped about this container's origin (the water line), shifted down by the
 * reflection's own y offset. The water shader samples [renderTarget] once [isReady].
 */
class LandscapeReflection(val context: LandscapeContext) : DisplayContainer() {
    /**
     * One mirrored display object.
     */
    open class Reflection(val source: DisplayObject) {
        @JvmField
        var alpha = 1f

        /** The source's transform mirrored about the water line: a, b, tx, c, d, ty. */
        val transform = FloatArray(6)

        fun setAlpha(value: Float) {
            alpha = value
        }

        /** How far below the water line the mirror image starts. */
        open fun getYOffset(): Float = 0f

        fun update(waterLine: FloatArray) {
            val t = source.worldTransform
            // y' = 2 * waterY - y, so the vertical row of the matrix changes sign around the line.
            val waterY = waterLine[5]
            transform[0] = t[0]
            transform[1] = t[1]
            transform[2] = t[2]
            transform[3] = -t[3]
            transform[4] = -t[4]
            transform[5] = 2 * waterY - t[5] + getYOffset()
        }
    }

    private val reflections = ArrayList<Reflection>()

    var renderTarget: RenderTarget? = null
        private set

    val isReady: Boolean
        get() = renderTarget != null && reflections.isNotEmpty()

    fun addReflection(reflection: Reflection) {
        reflections.add(reflection)
    }

    fun removeReflection(reflection: Reflection) {
        reflections.remove(reflection)
    }

    override fun doStageAdded() {
        renderTarget = RenderTarget(context.renderer, 256, 256)
    }

    override fun doStageRemoved() {
        renderTarget?.dispose()
        renderTarget = null
    }

    override fun frameUpdate(time: Long) {
        super.frameUpdate(time)
        val waterLine = worldTransform
        for (reflection in reflections) {
            if (reflection.source.isDisposed) continue
            reflection.update(waterLine)
        }
    }

    override fun doDispose() {
        reflections.clear()
        renderTarget?.dispose()
        renderTarget = null
    }
}
