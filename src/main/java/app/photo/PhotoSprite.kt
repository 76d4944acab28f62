/*
 * Draws a loaded photo texture as one quad with a custom shader, optionally shading by depth-based
 * fog and shifting for parallax. Vertex data is cached and rebuilt lazily in doRender whenever the
 * dirty flag is set by setters, color or alpha changes, or landscape context events received while
 * on stage. Shader defines depend on whether parallax is active and whether a depth texture
 * exists, so toggling parallax recompiles the shader. Offset, focus and depth ranges are passed as
 * uniforms on each frame.
 */
package app.photo

import android.opengl.GLES20
import color.ColorTransforms
import lb.LandscapeConstants
import landscapecontext.LandscapeContext
import gl.GlHelper
import gl.SpriteBatch
import geom.Vector2
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Drawable2
import rs.lib.mp.pixi.MpTexture
import shading.ShaderDefines
import core.Log
import yo.lib.mp.model.landscape.DepthInfo

class PhotoSprite(
    private val landscapeContext: LandscapeContext,
    private val depthInfo: DepthInfo?,
    private val texture: MpTexture,
    private val depthTexture: MpTexture?,
    private val maskTexture: MpTexture?
) : Drawable2() {
    /**
     * visibility and airColor are refreshed in updateVertices and sent as uniforms only when a
     * depth texture exists.
     */
    private var focus = 0.0f
    private var visibility = 0.0f
    private var parallaxEnabled = false
    private val airColor = FloatArray(3)
    private val offset = Vector2()
    private val parallax = Vector2()
    /**
     * Four vertices of eight floats each: x, y, two texture coordinates and an RGBA color,
     * matching the 2+2+4 attribute layout added in init.
     */
    private val vertices = FloatArray(32)
    private val indices = ShortArray(6)
    private val mesh = SpriteBatch()
    private var dirty = true
    /**
     * Registered only while on stage, so context changes refresh the cached fog visibility and air
     * color on the next render.
     */
    private val changeListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        fun handleEvent(event: Event) {
            markDirty()
        }

        override fun onEvent(value: Any?) {
            handleEvent(value as Event)
        }
    }

    init {
        mesh.attributes.add(Pair(2, GlHelper.getFloatType()))
        mesh.attributes.add(Pair(2, GlHelper.getFloatType()))
        mesh.attributes.add(Pair(4, GlHelper.getFloatType()))
    }

    /**
     * Releases the previous shader before compiling a new one from the current parallax and depth
     * defines.
     */
    private fun rebuildShader() {
        markDirty()
        if (shader != null) {
            renderer.shaderManager.release(shader, false)
        }
        val defines = HashSet<String>()
        defines.add("PRECISION_ADJUSTMENT_K 1000.0")
        if (parallaxEnabled) {
            defines.add("PARALLAX")
        }
        if (depthTexture != null) {
            defines.add("WITH_DEPTH")
        }
        shader = renderer.shaderManager.createShader(renderer, "shaders/photo_sprite.glsl", ShaderDefines.of(*defines.toTypedArray()))
    }

    private fun markDirty() {
        dirty = true
    }

    /**
     * Builds the quad enlarged by the parallax margin. Corners 0 and 3 take the left edge, 1 and 2
     * the right, and 0 and 1 the top. With a width of 1000 and a parallax x of 10, x runs from -10
     * to 1020 and v from -0.01 to 1.02. World alpha is multiplied into the fourth color component.
     */
    private fun updateVertices() {
        dirty = false
        val worldAlpha = worldAlpha
        var offset = 0
        var j = 0
        while (j < 4) {
            val x: Float
            val v: Float
            if (j == 0 || j == 3) {
                x = -parallax.values[0]
                v = -parallax.values[0] / texture.width
            } else {
                x = texture.width + 2 * parallax.values[0]
                v = 1 + 2 * parallax.values[0] / texture.width
            }

            val y: Float
            val u: Float
            if (j == 0 || j == 1) {
                y = -parallax.values[1]
                u = -parallax.values[1] / texture.height
            } else {
                y = texture.height + 2 * parallax.values[1]
                u = 1 + 2 * parallax.values[1] / texture.height
            }

            vertices[offset + 0] = x
            vertices[offset + 1] = y
            vertices[offset + 2] = v
            vertices[offset + 3] = u
            val colorTransform = compositeColorTransform
            // Without a composite transform the color slots keep their previous values.
            if (colorTransform != null) {
                vertices[offset + 4] = colorTransform[0]
                vertices[offset + 5] = colorTransform[1]
                vertices[offset + 6] = colorTransform[2]
                vertices[offset + 7] = colorTransform[3] * worldAlpha
            }
            offset += 8
            ++j
        }


        // Two triangles, 0-1-2 and 0-2-3, cover the quad.
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3
        visibility = Math.max(LandscapeConstants.MIN_VISIBILITY, landscapeContext.fog.distance)
        ColorTransforms.toRgb(airColor, landscapeContext.fog.color)
    }

    override fun doInit() {
        rebuildShader()
    }

    /**
     * Skips drawing when hidden or when the texture has no GL storage yet. Photo, depth and mask
     * textures go to units 0, 1 and 2.
     */
    override fun doRender(transform: FloatArray) {
        if (!this.isVisible) {
            return
        }
        if (!texture.isGlAllocated) {
            Log.error("PhotoSprite, texture bind error")
            return
        }
        texture.bindToUnit(0)
        if (depthTexture != null) {
            depthTexture.bindToUnit(1)
        }

        if (parallaxEnabled) {
            // parallaxEnabled is true only when maskTexture is non-null, as setParallax checks.
            checkNotNull(maskTexture).bindToUnit(2)
        }

        if (dirty) {
            updateVertices()
        }
        val shader = this.shader ?: throw IllegalStateException("Required value was null.")
        shader.use()
        if (depthTexture != null) {
            val depthInfo = depthInfo ?: throw IllegalStateException("Required value was null.")
            val horizonMeters = depthInfo.horizonMeters
            // Distances are divided by 1000, so 2500 becomes 2.5.
            shader.setUniform1f("nearMeters", depthInfo.nearMeters / 1000.0f)
            shader.setUniform1f("farMeters", depthInfo.farMeters / 1000.0f)
            shader.setUniform1f("horizonStartDepth", depthInfo.horizonStartDepth)
            shader.setUniform1f("horizonMeters", horizonMeters / 1000.0f)
            shader.setUniform1f("visibilityK", visibility)
            shader.setUniform3fv("airColor", floatArrayOf(airColor[0], airColor[1], airColor[2]), 1)
        }

        if (parallaxEnabled) {
            // Offset is normalized by texture size, so 50 on a 1000-wide texture gives 0.05.
            shader.setUniformVec2("offset", floatArrayOf(offset.values[0] / texture.width, offset.values[1] / texture.height), 1)
            shader.setUniform1f("focus", focus)
        }
        shader.setUniformMatrix("uMVMatrix", transform, 1)
        GLES20.glEnable(3042)
        GLES20.glBlendFunc(770, 771)
        mesh.draw(vertices, indices, 4)
        GlHelper.checkError("after PhotoSprite.doRender()")
    }

    override fun doStageAdded() {
        markDirty()
        landscapeContext.onChange.add(changeListener)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        landscapeContext.onChange.remove(changeListener)
        super.doStageRemoved()
    }

    /**
     * Falls back to the texture rectangle, with its edges excluded.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        val result = super.hitTest(x, y)
        if (result) {
            return true
        } else {
            val width = texture.width
            val height = texture.height
            return x > 0.0f && x < width && y > 0.0f && y < height
        }
    }

    /**
     * World alpha is baked into the vertex colors, so the cached vertices must be rebuilt.
     */
    override fun invalidateWorldAlpha() {
        super.invalidateWorldAlpha()
        dirty = true
    }

    fun setFocus(value: Float) {
        if (java.lang.Float.isNaN(value)) {
            throw IllegalArgumentException("focus must not be NaN")
        }
        if (this.focus == value) {
            return
        } else {
            this.focus = value
            markDirty()
        }
    }

    /**
     * No markDirty here, because offset is used only as a uniform that is set on every parallax
     * frame.
     */
    fun setOffset(x: Float, y: Float) {
        if (this.offset.values[0] == x && this.offset.values[1] == y) {
            return
        } else {
            this.offset.values[0] = x
            this.offset.values[1] = y
        }
    }

    fun setParallax(x: Float, y: Float) {
        if (parallax.values[0] == x && parallax.values[1] == y) {
            return
        }
        parallax.values[0] = x
        parallax.values[1] = y
        // Parallax needs a mask and a non-zero shift. The shader is rebuilt only when this flag
        // flips after doInit has already created one.
        val enabled = maskTexture != null && (x != 0.0f || y != 0.0f)
        val changed = parallaxEnabled != enabled
        parallaxEnabled = enabled
        if (changed && shader != null) {
            rebuildShader()
        }
        markDirty()
    }

    /**
     * Takes the parent's composite transform, and with no parent the current one stays.
     */
    override fun updateColorTransform() {
        markDirty()
        val parent = this.parent?: return
        compositeColorTransform = parent.compositeColorTransform
    }

    companion object {
    }
}
