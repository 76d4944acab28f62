/*
 * Base for display objects drawn with a GL shader, with GL state set up lazily on the first
 * render. That setup stores the renderer, subscribes to its preRenderEvent and calls the
 * subclass's doInit. When that event fires, the initialized flag is cleared, so the next render
 * runs doInit again. Each render turns the 2D world transform, optionally pre-multiplied by the
 * renderer's tmpMatrix, into a 4x4 matrix combined with the projection, then passes it to
 * doRender.
 */
package rs.lib.mp.pixi

import gl.ShaderProgram

abstract class Drawable2: DisplayObject() {
    @JvmField
    protected var shader: ShaderProgram? = null
    protected  var isGlInitialized: Boolean = false
    lateinit var renderer: MpPixiRenderer
    private val tempTransform = MatrixMath.create()
    private val transpose = FloatArray(16)
    private val transform4 = FloatArray(16)

    var useCulling = true

    /**
     * The handler is kept in a field so the same instance can be removed later.
     */
    private val onSurfaceDropped: (Any?) -> Unit = { releaseGl() }


    private fun initGl(pixi: MpPixiRenderer) {
        isGlInitialized = true
        pixi.preRenderEvent.add(onSurfaceDropped)
        renderer = pixi
        doInit()
    }

    private fun releaseGl() {
        isGlInitialized = false
        renderer.preRenderEvent.remove(onSurfaceDropped)
    }

    override fun doDispose() {
        // The renderer is lateinit and is set only after initGl, so nothing is released if
        // rendering never happened.
        if (isGlInitialized) {
            renderer.shaderManager.release(shader, true)
            shader = null
            releaseGl()
        }
    }

    fun render(renderer: MpPixiRenderer, projection: FloatArray) {
        if (!isGlInitialized) initGl(renderer)

        var t = worldTransform
        val M = renderer.tmpMatrix
        if (M != null) {
            // Pre-multiply the world transform by the renderer's 2D matrix
            val d = tempTransform
            d[0] = M[0] * t[0] + M[1] * t[3]
            d[1] = M[0] * t[1] + M[1] * t[4]
            d[2] = M[0] * t[2] + M[1] * t[5] + M[2]
            d[3] = M[3] * t[0] + M[4] * t[3]
            d[4] = M[3] * t[1] + M[4] * t[4]
            d[5] = M[3] * t[2] + M[4] * t[5] + M[5]
            t = d
        }
        // transform4 and transpose are reused scratch arrays, so the matrix passed to doRender is
        // overwritten on the next render.
        MatrixMath.toMatrix4(t, transform4)
        MatrixMath.transpose(transpose, 0, transform4, 0)
        MatrixMath.multiply(transform4, projection, transpose)
        doRender(transform4)
    }

    protected abstract fun doInit()

    /**
     * Throws IllegalStateException when no shader has been assigned.
     */
    protected fun requireShader() = checkNotNull(shader)

    protected abstract fun doRender(transform4: FloatArray)

}
