/*
 * Draws an animated water or ice surface for a landscape view as one textured quad, driven by
 * weather, sky, season and touch input. `doInit` builds the shader parameter arrays, dummy
 * textures, an offscreen target and the ripple simulations. Afterwards `updateUniforms`, called on
 * sky, play-state and stage changes, turns weather, sun or moon, fog and season into those arrays.
 * `doRender` advances the scroll offsets each frame, runs the wave and ripple passes, binds
 * textures and uniforms, and draws the quad clipped to the water mask. The feature flags rebuild
 * shader macros through `updateMacros`, which also picks the cached water or ice program.
 */
package water

import android.opengl.GLES20
import gl.Color4
import gl.GlHelper
import gl.RenderTarget
import gl.ShaderProgram
import geom.Vector2
import geom.Vector3
import landscape.FogCurve
import landscape2.AppdataTextureTask
import landscape3.LandscapeReflection
import landscape3.LandscapeView
import math.MathUtils
import core.Log
import core.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Drawable2
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.QuadBatch
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.WaterConfig
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * Lifecycle order: `doInit` must run before rendering or `updateUniforms` touch the lateinit
 * parameter arrays. `doStageAdded` wires the listeners, and `doStageRemoved` and `doDispose` undo
 * them.
 */
class WaterLayer(
    val landscapeView: LandscapeView) : Drawable2() {

    enum class SurfaceType { UNKNOWN, LIQUID, ICE }
    /**
     * NUM is not a real slot; its index (4) only sizes the `textures` array.
     */
    enum class TextureType(val index: Int) { RIPPLE(0), FOAM(1), ICE(2), NOISE(3), NUM(4) }

    val model
        get() = landscapeView.context

    val skyRenderer
        get() = landscapeView.skyRenderer

    /**
     * Copy of [waterConfig] adjusted for the current surface type.
     */
    private lateinit var currentConfig: WaterConfig

    /**
     * Base configuration that `currentConfig` is cloned from. Wind code reads its speeds rather
     * than the current copy's, so repeated updates scale from the same base instead of
     * compounding.
     */
    val waterConfig: WaterConfig
        get() = landscapeView.landscapeViewInfo.manifest.water
            ?: throw IllegalStateException("Required value was null.")

    /**
     * Told whether liquid water is currently playing.
     */
    var playListener: OceanSoundLayer? = null
        set(value) {
            field = value
            // Active only while the landscape plays, the surface is liquid and the layer is on a
            // stage.
            value?.setActive(isPlayingLiquid && stage != null)
        }

    /**
     * Each flag setter below follows the same rule: before `doInit` it only stores the value,
     * because `doInit` calls `updateMacros` itself. After init the macro rebuild is posted to the
     * renderer's update queue instead of running in the setter.
     */
    var subsurfaceEnabled = true
        set(value) {
            field = value
            if(initialized) {
                renderer.postUpdateTask { updateMacros() }
            }
        }

    var beachEnabled = true
        set(value) {
            field = value
            if(initialized) {
                renderer.postUpdateTask { updateMacros() }
            }
        }

    var iceEnabled = true
        set(value) {
            field = value
            if(initialized) {
                renderer.postUpdateTask { updateMacros() }
            }
        }

    var deepWaterEnabled = false
        set(value) {
            field = value
            if(initialized) {
                renderer.postUpdateTask { updateMacros() }
            }
        }

    var localFoamEnabled = true
        set(value) {
            field = value
            if(initialized) {
                renderer.postUpdateTask { updateMacros() }
            }
        }

    var globalFoamEnabled = true
        set(value) {
            field = value
            if(initialized) {
                renderer.postUpdateTask { updateMacros() }
            }
        }

    var shadowFoamEnabled = true
        set(value) {
            field = value
            if(initialized) {
                renderer.postUpdateTask { updateMacros() }
            }
        }

    var interactiveEnabled = false
        set(value) {
            field = value
            if(initialized) {
                renderer.postUpdateTask { updateMacros() }
            }
        }

    var snowEnabled = true
        set(value) {
            field = value
            if(initialized) {
                renderer.postUpdateTask { updateMacros() }
            }
        }

    /**
     * Set in `doInit`; `doRender` measures animation time from it in seconds.
     */
    var startTime = 0L
        private set

    /**
     * Fixed time used instead of the system time. 0 means use real system time instead.
     */
    var timeOverride = 0L

    /**
     * Set last in `doInit`, so flag setters called during init do not post macro rebuilds.
     */
    var initialized = false

    /**
     * Sum of per-frame deltas; it stays still while the landscape is paused, because `dt` is 0
     * then.
     */
    private var elapsedTime = 0f
    private var lastTime = 0f
    /**
     * Multiplies the liquid sun highlight, Fresnel and opacity; see `computeLiquidFactor`.
     */
    private var liquidFactor = 0f
    private var windFactor = 0f
    /**
     * Squared inverse of the overcast transition phase; for example, phase 0.5 gives 0.25.
     */
    private var overcastFactor = 1f
    private var flowDirection = Vector2(1f, 0f)
    /**
     * Copied into `params4[2]` and `params4[3]` by `updateWindParams`.
     */
    private val waveFrequency = Vector2()

    /**
     * Scrolling offset, passed to the shader as "time".
     */
    private var noiseOffset = Vector2()
    /**
     * Accumulated flow shift: the first two components wrap modulo 27, the last two modulo 1.
     * Kotlin's float `%` keeps the sign, so negative drift stays in (-27, 0] or (-1, 0].
     */
    private var offset = Color4()
    /**
     * Ratio of the layer size to the renderer size, written each frame in `doRender` and sent as
     * `uv_ratio`.
     */
    private val canvasScale = Vector2()
    private val rainRipples = RippleSimulation()
    /**
     * Current touch slot in `touchRipples`, or -1 before the first press.
     */
    private var touchIndex = -1
    val touchRipples = RippleSimulation()
    private val waterRenderer = WaterRenderer()
    private val stageListener: ObjectEventListener<Any?>
    /**
     * Program cache: slot 0 holds the water shader and slot 1 the ice shader. Both are released
     * and cleared in `releaseGpuResources`.
     */
    private val shaders = arrayOfNulls<ShaderProgram>(2)
    /**
     * Stays UNKNOWN until `updateSurfaceType` first runs in `doInit`; in that state
     * `updateWindParams` only writes `params[2]`.
     */
    var surfaceType = SurfaceType.UNKNOWN
        private set

    val isFrozen: Boolean
        get() = surfaceType == SurfaceType.ICE
    private val textures = arrayOfNulls<TextureTask>(TextureType.NUM.index)
    private val batch = QuadBatch()

    var width = 0f
        private set

    var height = 0f
        private set

    lateinit var rot: Color4
    /**
     * Components 0 and 1 are the renderer size in pixels; components 2 and 3 are the landscape
     * aspect ratio and its inverse.
     */
    var screenSize = Color4(0f, 0f, 1f, 1f)

    lateinit var reflection: LandscapeReflection

    /** Bound to texture unit 7 for liquid water when set. */
    var auxTexture: MpTexture? = null

    lateinit var params: FloatArray
    lateinit var params2: FloatArray
    private lateinit var params3: FloatArray
    private lateinit var params4: FloatArray
    private lateinit var params5: FloatArray
    private var sunParams = floatArrayOf(0f, 0f, 0f, 0f)
    private var sunColor = Color4(1f)
    private var fogParams = Color4(1f, 1f, 1f, 0f)
    private lateinit var fogParams2: FloatArray
    private var tint = Color4(1f)
    private var daytimeColor = Color4(1f)
    private var ambient = Color4(1f)

    var maskTexture: MpTexture? = null

    private lateinit var transparentDummy: MpTexture

    private lateinit var rippleDummy: MpTexture

    private lateinit var fbo: RenderTarget

    init {
        name = "waterLayer"
        setSize(200f, 200f)
        isInteractive = true
        // On stage resize, the stored width and height are swapped when they disagree with the
        // stage orientation. For example, 1080×1920 on a landscape stage becomes 1920×1080. The
        // aspect values in components 2 and 3 are left as they are.
        stageListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                val stage = stage
                    ?: throw IllegalStateException("Required value was null.")
                if (stage.isPortrait && screenSize.values[0] > screenSize.values[1] || !stage.isPortrait && screenSize.values[0] < screenSize.values[1]) {
                    screenSize = Color4(screenSize.values[1], screenSize.values[0], screenSize.values[2], screenSize.values[3])
                }
            }
        }
    }

    /**
     * FIXED keeps the configured direction, which `doInit` copies in. Otherwise the direction is
     * derived from the wind angle.
     */
    private fun updateFlow(dir: Float) {
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) return

        flowDirection = Vector2(0f, -1f).rotated(dir)
        // Pushes x half a unit away from zero before normalizing, tilting the flow sideways.
        // Straight down (0, -1) becomes (0.5, -1), about (0.447, -0.894) once normalized.
        flowDirection += Vector2(if(flowDirection.values[0] < 0f) -0.5f else 0.5f, 0f)
        flowDirection.normalize()

        if(currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.SEMICIRCLE) {
            val configDirection = currentConfig.flowDirection
            val proj = configDirection.values[0] * flowDirection.values[0] + configDirection.values[1] * flowDirection.values[1]

            // In SEMICIRCLE mode, a flow pointing against the configured direction has that
            // component removed. With config (1, 0) and flow (-0.6, -0.8): proj = -0.6, the result
            // is (0, -0.8), normalized to (0, -1). The removal is exact only when the configured
            // vector has unit length.
            if(proj < 0f) {
                flowDirection -= currentConfig.flowDirection.scaled(proj)
                flowDirection.normalize()
            }
        }
    }

    /**
     * Must run after `doInit` has built `params` through `params5`. Example: `normalizeWind` maps
     * a speed of 9.458 to 0.5, so `windFactor` = 0.5·0.97 + 0.03 = 0.515. The floor is 0.03 at
     * zero wind.
     */
    private fun updateWindParams(windSpeed: Float) {
        windFactor = normalizeWind(windSpeed) * 0.97f + 0.03f
        val sign = sign(windSpeed)

        when(surfaceType) {
            SurfaceType.ICE -> {
                // Ice only scrolls slowly with the wind. Its wave, reflection, Fresnel and opacity
                // parameters come straight from the ice-adjusted config.
                currentConfig.windSpeed = (0.6125f * windSpeed * windSpeed * 0.03f / 5f) * sign * waterConfig.windSpeed
                waveFrequency.values[0] = currentConfig.waveFrequency
                waveFrequency.values[1] = currentConfig.waveFrequency
                params4[2] = waveFrequency.values[0]
                params4[3] = waveFrequency.values[1]
                params2[2] = currentConfig.waveHeight
                params3[0] = currentConfig.lengthyReflections
                params2[1] = currentConfig.fresnelF0
                params2[3] = currentConfig.opacity
                params3[1] = currentConfig.smoothReflections
            }

            SurfaceType.LIQUID -> {
                val k1 = 0.6125f * windSpeed * windSpeed * 1.0f / 80f
                // Cubic smoothstep of windSpeed/8, remapped to [0.5, 1]. Speed 4 gives 0.5, then
                // 0.5, then 0.75; speeds of 8 and above give 1.
                var smoothFactor = min(windSpeed / 8f, 1f)
                smoothFactor = 0.5f + 0.5f * (smoothFactor * smoothFactor * (3f - 2f * smoothFactor))

                // Ocean uses a lower first frequency than the second; other water types use half
                // the configured frequency on both axes.
                if(currentConfig.type == WaterConfig.Type.OCEAN) {
                    waveFrequency.values[0] = 0.25f * currentConfig.waveFrequency
                    waveFrequency.values[1] = 0.5f * currentConfig.waveFrequency
                } else {
                    waveFrequency.values[0] = 0.5f * currentConfig.waveFrequency
                    waveFrequency.values[1] = 0.5f * currentConfig.waveFrequency
                }
                params4[2] = waveFrequency.values[0]
                params4[3] = waveFrequency.values[1]
                val freq = (waveFrequency.values[0] + waveFrequency.values[1]) * 0.5f
                val s = k1 * sign

                // k1 grows with the square of the speed; at speed 4 it is 0.6125·16/80 = 0.1225
                // before the config and frequency scaling.
                currentConfig.windSpeed = s * waterConfig.windSpeed * freq * 1.5f
                currentConfig.lfWindSpeed = s * currentConfig.lfWaveFrequency * waterConfig.windSpeed * waterConfig.lfWindSpeed

                // Ocean ignores `windFactor` up to 0.15 before long waves grow; other types take
                // the square root.
                val windFactor1 = if(currentConfig.type == WaterConfig.Type.OCEAN) {
                    max(windFactor - 0.15f, 0f).pow(0.6f)
                }
                else windFactor.pow(0.5f)

                params3[2] = currentConfig.lfWaveHeight * windFactor1 * (0.2f + 0.8f * smoothFactor)
                params4[0] = currentConfig.lfWaveChoppy * sqrt(windFactor.toDouble()).toFloat()
                params3[3] = currentConfig.lfWaveFrequency / (0.4f + 0.6f * smoothFactor)

                val ameh = sqrt(windFactor.toDouble()).toFloat()
                val sqWind = ameh * ameh * (3f - 2f * ameh) * 1.5f * max(1f - windFactor1, 0.75f)
                params2[2] = currentConfig.waveHeight * sqWind
                params3[0] = currentConfig.lengthyReflections - windFactor * 0.15f
                currentConfig.waterSpeed = waterConfig.waterSpeed * (1f + 0.2f * windFactor)
                params3[1] = currentConfig.smoothReflections * (1f + currentConfig.smoothReflectionsMax * windFactor.pow(0.333f))
                // Both opacity and Fresnel are capped at 1 and then scaled by `liquidFactor`. The
                // scale is never below 0.2, so calm overcast water does not vanish.
                params2[3] = min(currentConfig.opacity * (0.9f + windFactor * 0.3f), 1f)
                params2[1] = min(currentConfig.fresnelF0 + windFactor * 0.1f, 1f)
                liquidFactor = computeLiquidFactor()
                params2[1] = params2[1] * max(liquidFactor, 0.2f)
                params2[3] = params2[3] * max(liquidFactor, 0.2f)

                // Without foam, `params5` keeps its last values, and `doRender` does not upload it
                // either.
                if(hasFoam()) {
                    params5[0] = 0.95f + -0.75f * windFactor.pow(0.5f)
                    params5[1] = 0.1f + -0.05f * windFactor
                    params5[2] = 0.3f + 0.69f * windFactor
                    params5[3] = 0.75f * windFactor.pow(1.2f)
                }
            }

            SurfaceType.UNKNOWN -> {
            }
        }
        params[2] = windFactor
    }

    /**
     * `f` is clamped to at most 0.17 before the cubic, so `f1` tops out near 0.0769. Fully clear
     * sky (`overcastFactor` 0) gives 1, while full overcast with strong wind gives about 0.077.
     * Ice always returns 1.
     */
    private fun computeLiquidFactor() =
        if(surfaceType == SurfaceType.LIQUID) {
            val f = MathUtils.clamp(windFactor, 0f, 0.17f)
            val f1 = f*f*(3-2*f)
            1   -   (1-f1) * overcastFactor
        }
        else 1f

    /**
     * The texture requests run on every call but are no-ops once a task runs or has succeeded. The
     * early returns keep `currentConfig`, and its wind-adjusted values, while the surface type
     * stays the same. The play listener is only told on a real change.
     */
    private fun updateSurfaceType() {
        val season = model.seasons.seasonId
        if(season == "winter" && iceEnabled) {
            loadTexture(TextureType.ICE, "water/ice_0.jpg", 44)
            loadTexture(TextureType.NOISE, "water/noise_0.jpg", 60)

            if(surfaceType == SurfaceType.ICE) return
            surfaceType = SurfaceType.ICE
            // Switching always starts from a fresh clone of the base config, so earlier
            // adjustments are dropped.
            currentConfig = waterConfig.clone().also { it.setIceParameters() }
        }
        else {
            loadTexture(TextureType.FOAM, "water/foam_0.jpg", 44)

            if(surfaceType == SurfaceType.LIQUID) return
            surfaceType = SurfaceType.LIQUID
            currentConfig = waterConfig.clone()
        }

        playListener?.setActive(isPlayingLiquid)
    }

    /**
     * The source is compiled with the macros current at first load. Later macro changes reach a
     * cached program only through the macros assignment in `updateMacros`.
     */
    private fun loadShader(surface: SurfaceType): ShaderProgram {
        val fileName: String

        if(surface == SurfaceType.ICE) {
            val shd = shaders[1]
            if(shd != null) return shd

            fileName = "ice"
        }
        else {
            val shd = shaders[0]
            if(shd != null) return shd

            fileName = "water"
        }

        return renderer.shaderManager.load(renderer, "shaders/water/$fileName.glsl", currentConfig.macros)
            .also { shaders[if(surface == SurfaceType.ICE) 1 else 0] = it }
    }

    fun loadTexture(type: TextureType, path: String, priority: Int = 42) {
        val task = textures[type.index]
        // A task that failed or never started is replaced; running or finished ones are kept.
        if(task != null && (task.isRunning || task.isSuccess)) return

        Log.i("WaterLayer.loadTexture($type, $path)")

        if(type == TextureType.RIPPLE) {
            val manager = landscapeView.getRenderer2().textureManager
            textures[type.index] = manager.loadTexture(landscapeView.getRenderer2(), path, priority)
        }
        else {
            // cached for one week
            val t = AppdataTextureTask(renderer, path, 604800000L)
            t.priority = priority

            // On success, GPU upload is deferred to the renderer's update queue. The texture is
            // skipped if it was disposed in the meantime.
            t.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
                override fun onEvent(value: TaskEvent) {
                    if(!t.isSuccess) return
                    val texture = t.requireTexture()

                    renderer.postUpdateTask {
                        if(texture.isDisposed) return@postUpdateTask
                        texture.createFromData()
                    }
                }
            })

            textures[type.index] = t
            t.start()
        }
    }

    /**
     * Returns null until the slot's task has succeeded, so callers fall back to
     * `transparentDummy`.
     */
    private fun findTexture(i: Int): MpTexture? {
        val task = textures[i]
        return if(task != null && task.isSuccess) task.texture else null
    }

    /**
     * Matches the FOAM macros, which `updateMacros` only adds when the config allows foam.
     */
    private fun hasFoam() = currentConfig.allowFoam && (globalFoamEnabled || localFoamEnabled)

    private val isPlayingLiquid
        get() = landscapeView.landscape.isPlay() && surfaceType == SurfaceType.LIQUID

    fun loadGeoWavesAnimationData(path: String) {
        Log.i("WaterLayer.loadGeoWavesAnimationData($path)")
        if(landscapeView.isDisposed) return
        waterRenderer.loadGeoWaves(landscapeView.getRenderer2(), path)
    }

    /**
     * Keeps the hit rectangle at the same size as the layer; it is created on first use.
     */
    fun setSize(w: Float, h: Float) {
        if(width == w && height == h) return

        width = w
        height = h

        if(hitRect == null) hitRect = Rect2(0f, 0f, w, h)
        else {
            hitRect?.width = w
            hitRect?.height = h
        }
    }

    /**
     * GPU objects are only released when GL was initialized, because the lateinit dummies and
     * `fbo` exist only after `doInit`.
     */
    override fun doDispose() {
        textures.forEach { it?.dispose() }
        if(isGlInitialized) releaseGpuResources()
        playListener?.dispose()
        super.doDispose()
    }

    override fun doInit() {
        GlHelper.log("WaterLayer.doInit() 1")

        // Re-init releases the previous GPU objects first, so textures, target and programs are
        // not duplicated.
        if(initialized) releaseGpuResources()

        val mask = maskTexture

        // Projection height comes from the mask height times its alignment when a mask is set,
        // else from the view height.
        val reflectionHeight: Int = if(mask != null) {
            mask.height * mask.alignment
        }
        else landscapeView.height2

        waterConfig.computeProjection(reflectionHeight)

        updateSurfaceType()

        GlHelper.log("WaterLayer.doInit() 2")

        // Must precede `updateWindParams`, which writes into these arrays by index.
        params = floatArrayOf(currentConfig.camY, currentConfig.angleX, 0f, currentConfig.biasY)
        params2 = floatArrayOf(currentConfig.dirZ, currentConfig.fresnelF0, currentConfig.waveHeight, currentConfig.opacity)
        params3 = floatArrayOf(currentConfig.lengthyReflections, currentConfig.smoothReflections, 0f, currentConfig.lfWaveFrequency)
        params4 = floatArrayOf(currentConfig.lfWaveChoppy, currentConfig.reflectionPercent, waveFrequency.values[0], waveFrequency.values[1])
        params5 = floatArrayOf(0f, 0f, 0f, 0f) // foam params
        rot = Color4.fromAngle(currentConfig.angleX)

        val rx = landscapeView.landscapeWidth.toFloat()
        val ry = landscapeView.height2.toFloat()
        screenSize.values[0] = renderer.width.toFloat()
        screenSize.values[1] = renderer.height.toFloat()
        screenSize.values[2] = rx / ry
        screenSize.values[3] = ry / rx
        fogParams2 = floatArrayOf(currentConfig.unitsToMeters, 0f, 0f, 1f)
        offset = Color4(0f, 0f, 0f, 0f)
        noiseOffset = Vector2(0f, 0f)

        // Fixed flow takes the configured vector itself; `updateFlow` returns early for this type,
        // so it is never recomputed.
        if(currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) flowDirection = currentConfig.flowDirection

        // Seeds the wind-dependent values with speed 1 and fog with a far distance until
        // `updateUniforms` supplies real weather.
        updateWindParams(1f)
        updateFog(50000f)

        // Kinda dummy texture
        rippleDummy = MpTexture(renderer.textureManager, 1, 1, 4, byteArrayOf(127, 127, -1, -1), 1)
        transparentDummy = MpTexture(renderer.textureManager, 1, 1, 4, byteArrayOf(0, 0, 0, 0), 1)

        GlHelper.log("WaterLayer.doInit() 3")

        fbo = RenderTarget(renderer, 256, 256)
        fbo.allocate()

        waterRenderer.init(renderer, fbo)

        GlHelper.log("WaterLayer.doInit() 4")

        // Ripple simulations share `fbo` with the wave renderer. The rain grid is 256 and the
        // touch grid 512, each with its own damping and strength.
        if(interactiveEnabled) {
            rainRipples.init(renderer, fbo, 256, false, RippleSimulation.Kind.RAIN)
            rainRipples.setDamping(0.96f)
            rainRipples.setStrength(0.8f)
            touchRipples.init(renderer, fbo, 512, true, RippleSimulation.Kind.TOUCH)
            touchRipples.setDamping(0.99f)
            touchRipples.setRadius(0.5f)
            touchRipples.setStrength(0.1f)

            // Touch strength is inverse to camera height. Other than NEAR, the numerator grows
            // with the square root of camY, clamped to [1.33333, 20].
            if(currentConfig.type == WaterConfig.Type.NEAR) {
                touchRipples.setStrength(0.25f / currentConfig.camY)
            }
            else {
                val halfWidth = 0.54999995f * MathUtils.clamp(currentConfig.camY, 1.33333f, 20f).pow(0.5f) + 0.15f
                val strength = halfWidth / currentConfig.camY
                touchRipples.setStrength(strength)
            }
            touchRipples.setListener(touchRipples.createListener(this))
        }

        GlHelper.log("WaterLayer.doInit() 5")

        // Needs `currentConfig` from `updateSurfaceType` above. It loads the program `doRender`
        // uses, then `updateUniforms` fills sky-dependent values if GL is up.
        updateMacros()
        updateUniforms()

        GlHelper.log("WaterLayer.doInit()")

        startTime = Platform.currentTime()
        lastTime = 0f
        initialized = true
    }

    /**
     * Position is normalized to the landscape size. A press frees any previous slot and claims a
     * new one, a move feeds the current slot, and anything else frees it.
     */
    override fun doMotion(e: RsEvent) {
        val pos = Vector2(e.x, e.y)
        e.handled = true
        val localPos = globalToLocal(pos, pos)
        localPos.values[0] /= landscapeView.landscapeWidth
        localPos.values[1] /= landscapeView.height2

        if(e.isDown) {
            if(touchIndex != -1) touchRipples.releaseTouch(touchIndex)
            touchIndex = touchRipples.allocateTouch()
            touchRipples.addTouch(this, localPos, touchIndex)
        }
        else if(e.isMove) touchRipples.addTouch(this, localPos, touchIndex)
        else touchRipples.releaseTouch(touchIndex)
    }

    override fun doRender(transform: FloatArray) {
        // Paused views still redraw, but with `dt` = 0 nothing scrolls. `lastTime` keeps moving,
        // so resuming does not jump.
        val update = landscapeView.landscape.isPlay() || timeOverride != 0L

        val time = ((if(timeOverride == 0L) Platform.currentTime() else timeOverride) - startTime) / 1000f
        val dt = if(update) time - lastTime else 0f
        lastTime = time
        elapsedTime += dt

        canvasScale.values[0] = width / renderer.width
        // Example: a 200×100 layer on a 400×800 renderer gives 0.5 and 400·100/(800·200) = 0.25.
        canvasScale.values[1] = renderer.width * height / (renderer.height * width)

        noiseOffset.values[0] += currentConfig.waterSpeedLf * dt
        noiseOffset.values[1] += currentConfig.waterSpeed * dt
        noiseOffset.values[0] -= floor(noiseOffset.values[0].toDouble()).toFloat()
        noiseOffset.values[1] -= floor(noiseOffset.values[1].toDouble()).toFloat()

        // Fixed flow adds a minimum drift of 0.1 per meter-unit, so the water moves even with no
        // wind.
        val correction = if(currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED)
            (0.1f / currentConfig.unitsToMeters) else 0f

        val shift1 = flowDirection.multiplied((currentConfig.windSpeed + correction) * dt)
        val shift2 = flowDirection.multiplied((currentConfig.lfWindSpeed + correction) * dt)

        val shift = Color4(shift1, shift2)
        offset = Color4(
            offset.values[0] + shift.values[0],
            offset.values[1] + shift.values[1],
            offset.values[2] + shift.values[2],
            offset.values[3] + shift.values[3])
        offset.values[0] %= 27f
        offset.values[1] %= 27f
        offset.values[2] %= 1f
        offset.values[3] %= 1f

        // Zoom is the inverse of half the layer width in clip units. For width 200 and scale 0.01
        // it is 1, and `tangent` then hits its 1e-8 floor instead of 0.
        val zoom = 1f / (width * 0.5f * transform[0])
        val tangent = max(2f / zoom - 2f, 1e-8f)

        val sunX = (-transform[12] - 1f) / tangent
        val sunY = transform[13]

        val sunShiftX = (sunX * 2f - 1f) * (1f - zoom) * 0.5f
        val sunShiftY = 0.5f + 0.5f * sunY - canvasScale.values[1] / zoom

        GLES20.glDisable(3042 /* GL_BLEND */)
        GLES20.glDisable(3089 /* GL_SCISSOR_TEST */)

        if(interactiveEnabled) {
            rainRipples.update(dt, elapsedTime, update)
            touchRipples.update(dt, elapsedTime, update)
        }

        // Per-frame copy: zeroing the long-wave height while the wave renderer is inactive leaves
        // the stored value intact.
        val params3 = params3.copyOf()

        if(!waterRenderer.isActive) params3[2] = 0f
        waterRenderer.render(params3, noiseOffset.values[0], offset)

        // Scissor is off only for the offscreen wave and ripple passes.
        GLES20.glEnable(3089)

        val shader = shader ?: throw IllegalStateException("Required value was null.")

        shader.use()
        shader.setUniform("resolution", screenSize.values, 1)
        shader.setUniform("touch", floatArrayOf(sunShiftX, -zoom * sunShiftY, zoom, touchRipples.position().values[1]), 1)
        shader.setUniformVec2("uv_ratio", canvasScale.values, 1)
        shader.setUniform("params", params, 1)
        shader.setUniform("params2", params2, 1)
        shader.setUniform("params3", params3, 1)
        shader.setUniform("params4", params4, 1)
        // Uploads `params5` and `params6` only under the same conditions that add the FOAM and
        // INTERACTIVE macros in `updateMacros`.
        if(hasFoam()) shader.setUniform("params5", params5, 1)

        if(currentConfig.allowInteractive && interactiveEnabled && surfaceType == SurfaceType.LIQUID)
            shader.setUniform("params6", floatArrayOf(rainRipples.level(), touchRipples.level(), 0f, 0f), 1)

        // Alpha is not set in `updateUniforms`; it is refreshed every frame from layer alpha,
        // world alpha and any composite transform.
        tint.values[3] = alpha * worldAlpha
        compositeColorTransform?.also { tint.values[3] *= it[3] }

        shader.setUniform("color", tint.values, 1)
        shader.setUniformMatrix("rotation", rot.values, 1)
        shader.setUniform("fog_params", fogParams.values, 1)
        shader.setUniform("fog_params2", fogParams2, 1)
        shader.setUniform("sun_params", sunParams, 1)
        shader.setUniform("sun_color", sunColor.values, 1)
        shader.setUniform("ambient", ambient.values, 1)

        if(surfaceType == SurfaceType.LIQUID) {
            shader.setUniformVec2("time", noiseOffset.values, 1)
            shader.setUniform("offset", offset.values, 1)

            if("USE_REAL_REFLECTION" in shader.macros)
                shader.setUniform("daytime_color", daytimeColor.values, 1)
        }

        // Mipmaps are marked stale before binding each frame so the changing reflection is sampled
        // fresh.
        if(reflection.isReady) {
            val t = reflection.renderTarget
                ?: throw IllegalStateException("Required value was null.")

            t.invalidateMipmaps()
            t.bindToUnit(0)
        }

        maskTexture?.bindToUnit(1)

        val rippleTask = textures[TextureType.RIPPLE.index]
        // The ripple task's texture is used once the task has succeeded, otherwise the flat dummy
        // texel is used.
        val rippleTex = if(rippleTask != null && rippleTask.isSuccess) rippleTask.texture as MpTexture
        else rippleDummy

        rippleTex.bindToUnit(2)

        // Liquid binds the wave noise and foam to units 3 and 4, ripples to 5 and 6, and the aux
        // texture to 7. Ice uses units 3 and 4 for its ice and noise textures.
        if(surfaceType == SurfaceType.LIQUID) {
            waterRenderer.noiseMap.bindToUnit(3)
            (findTexture(TextureType.FOAM.index) ?: transparentDummy).bindToUnit(4)

            if(interactiveEnabled) {
                rainRipples.texture.bindToUnit(5)
                touchRipples.texture.bindToUnit(6)
            }

            auxTexture?.bindToUnit(7)
        }
        else {
            (findTexture(TextureType.ICE.index) ?: transparentDummy).bindToUnit(3)
            (findTexture(TextureType.NOISE.index) ?: transparentDummy).bindToUnit(4)
        }

        val hack = canvasScale.values[1] / zoom

        // Start from the unit rectangle in x and [0, `hack`] in y, then narrow it to the mask
        // rect, flipping y and offsetting by the sun shift. A full mask gives y from
        // hack+sunShiftY down to sunShiftY.
        var bounds =
            Color4(0f, 0f, 1f, hack)
        val water = landscapeView.landscapeViewInfo.water
            ?: throw IllegalStateException("Required value was null.")
        val mask = water.maskRect ?: Rect2(0f, 0f, 1f, 1f)

        bounds = Color4(
            bounds.values[0] + (bounds.values[2] - bounds.values[0]) * mask.x - sunShiftX,
            bounds.values[1] + (bounds.values[3] - bounds.values[1]) * (1f - mask.y) + sunShiftY,
            bounds.values[0] + (bounds.values[2] - bounds.values[0]) * mask.right - sunShiftX,
            bounds.values[1] + (bounds.values[3] - bounds.values[1]) * (1f - mask.bottom) + sunShiftY)

        // Scales x around 0.5 by 1/zoom. With zoom 0.5, [0, 1] becomes [-0.5, 1.5].
        val boundsX = Vector2(bounds.values[0], bounds.values[2]).subtracted(0.5f).divided(zoom).shifted(0.5f)
        bounds.values[0] = boundsX.values[0]
        bounds.values[2] = boundsX.values[1]

        // Texture-space bounds mapped to clip space
        val clip = Color4(
            bounds.values[0] * 2f - 1f,
            bounds.values[1] * 2f - 1f,
            bounds.values[2] * 2f - 1f,
            bounds.values[3] * 2f - 1f)

        GLES20.glEnable(3042)
        GLES20.glBlendFunc(770, 771)

        // The same bounds serve as texture coordinates, and in clip space as the drawn rectangle.
        batch.draw(Rect2(clip.values[0], clip.values[1], clip.values[2] - clip.values[0], clip.values[3] - clip.values[1]), Rect2(bounds.values[0], bounds.values[1], bounds.values[2] - bounds.values[0], bounds.values[3] - bounds.values[1]))
    }

    /**
     * Registers for sky, play and resize changes, then refreshes the uniforms immediately.
     */
    override fun doStageAdded() {
        skyRenderer.onChange.add(::onSkyChange)
        landscapeView.landscape.playChanged.add(::onLandscapePlayChange)

        val stage = stage
            ?: throw IllegalStateException("Required value was null.")
        stage.resizeEvent.addListener(stageListener)

        playListener?.setActive(isPlayingLiquid)

        updateUniforms()
    }

    /**
     * Mirrors `doStageAdded`; the play listener is silenced while off stage.
     */
    override fun doStageRemoved() {
        val stage = stage
            ?: throw IllegalStateException("Required value was null.")
        stage.resizeEvent.removeListener(stageListener)

        playListener?.setActive(false)
        skyRenderer.onChange.remove(::onSkyChange)
        landscapeView.landscape.playChanged.remove(::onLandscapePlayChange)
    }

    private fun onLandscapePlayChange(e: Any?) {
        playListener?.setActive(isPlayingLiquid)
        updateUniforms()
    }

    private fun onSkyChange(e: Event) {
        updateUniforms()
    }

    fun refresh() {
        updateUniforms()
    }

    /**
     * Ocean doubles fog density; other types use five times. `fogParams2[3]` is 1 at 3700 and
     * beyond; 370 gives 0.1^0.1 ≈ 0.794.
     */
    fun updateFog(distance: Float) {
        val mul = if(currentConfig.type == WaterConfig.Type.OCEAN) 2f else 5f

        val p = max(
            FogCurve.fogFactor(7000f),
            FogCurve.fogFactor(min(distance, 3700f))) * mul

        fogParams.values[3] = p
        fogParams2[3] = (min(distance, 3700f) / 3700f).pow(0.1f)
    }

    /**
     * Only RGB is written; component 3 keeps the density from `updateFog`.
     */
    fun setFogColor(color: Int) {
        val c = Vector3(color)
        fogParams.values[0] = c.values[0]
        fogParams.values[1] = c.values[1]
        fogParams.values[2] = c.values[2]
    }

    /**
     * Clearing the shader cache and `shader` forces `loadShader` to rebuild on the next `doInit`.
     */
    private fun releaseGpuResources() {
        waterRenderer.setActive(isGlInitialized)
        if(interactiveEnabled) {
            rainRipples.clear()
            touchRipples.clear()
        }

        rippleDummy.releaseGlTexture()
        transparentDummy.releaseGlTexture()

        fbo.release()

        renderer.shaderManager.release(shaders[0], true)
        renderer.shaderManager.release(shaders[1], true)
        shaders.fill(null)
        shader = null
    }

    /**
     * Rebuilds the macro set from the base config on every call, so disabling a flag removes its
     * macro. The programs come from the per-surface cache.
     */
    private fun updateMacros() {
        currentConfig.macros = waterConfig.macros.toMutableSet()

        if(maskTexture == null) {
            currentConfig.macros.add("NO_MASK")
        }

        if(subsurfaceEnabled)
            currentConfig.macros.add("SSS")

        if(beachEnabled)
            currentConfig.macros.add("BEACH")

        if(deepWaterEnabled)
            currentConfig.macros.add("DEEP_WATER")

        if(currentConfig.allowFoam) {
            if(localFoamEnabled)
                currentConfig.macros.add("FOAM_LOCAL")

            if(globalFoamEnabled)
                currentConfig.macros.add("FOAM_GLOBAL")

            if(shadowFoamEnabled)
                currentConfig.macros.add("FOAM_SHADOW")
        }

        if(currentConfig.allowInteractive && interactiveEnabled)
            currentConfig.macros.add("INTERACTIVE")

        if(snowEnabled)
            currentConfig.macros.add("SNOW")

        if(currentConfig.fov < 25f)
            currentConfig.macros.add("SEA_TRACING_MODE 1")
        else
            currentConfig.macros.add("SEA_TRACING_MODE 0")

        val oldShader = shader
        shader = loadShader(surfaceType)

        // A cached program was returned, so it receives the new macro set directly.
        if(oldShader == shader) {
            shader?.macros = currentConfig.macros
        }

        waterRenderer.setMacros(currentConfig.macros)
    }

    /**
     * Returns until GL is initialized. A season change may switch the surface type, and then the
     * macros and program are rebuilt before any parameter is computed.
     */
    private fun updateUniforms() {
        if(!isGlInitialized) return

        val oldSurfaceType = surfaceType
        updateSurfaceType()
        if(oldSurfaceType != surfaceType) updateMacros()

        overcastFactor = (1f - model.weather.sky.getOvercastTransitionPhase()).pow(2f)

        val horizonY = landscapeView.horizonY
        val center = Vector2()
        skyRenderer.getSunPosition(center)
        var radius = skyRenderer.getSunSize() * skyRenderer.getScale() * 0.5f

        val horizonLevel = landscapeView.landscapeViewInfo.manifest.horizonLevel

        val horizonScreenY = localToGlobal(Vector2(0f, horizonLevel * landscapeView.stageScale)).values[1]
        // Uses the sun when its center, less 0.9 radius, is above the horizon on screen. Otherwise
        // it uses the moon with white light.
        val sunInWater = center.values[1] - 0.9f * radius < horizonScreenY

        val sunColor: Int
        val sunShine: Float
        if(sunInWater) {
            skyRenderer.getSunPosition(center)
            sunColor = skyRenderer.getSunColor()
            sunShine = landscapeView.getVisibleFraction(center.values[0], center.values[1], radius)
        }
        else {
            skyRenderer.getMoonPosition(center)
            radius = skyRenderer.getMoonSize() * skyRenderer.getScale() * 0.5f

            sunShine = landscapeView.getVisibleFraction(center.values[0], center.values[1], radius)
            sunColor = 0xffffff
        }

        val wind = model.weather.wind

        updateWindParams(abs(model.getWindSpeed()))

        // Infinite or NaN wind directions fall back to -90.
        if(java.lang.Float.isInfinite(wind.direction.value) || java.lang.Float.isNaN(wind.direction.value))
            updateFlow(-90f)
        else
            updateFlow(wind.direction.value)

        // Example: radius 40 and a 20-pixel gap to the horizon gives sqrt(1 − 0.375)·40 ≈ 31.6.
        // Gaps of 53.3 and more give 0.
        val realReactionBlend = sqrt(max(1f - abs(center.values[1] - horizonY) / radius * 0.75f, 0f)) * radius

        updateFog(model.fog.distance)
        setFogColor(model.fog.color)

        fogParams2[1] = realReactionBlend
        fogParams2[2] = localToGlobal(Vector2(0f, currentConfig.horizonLevel)).values[1]
        // Flips to bottom-up GL window coordinates; `sunParams[1]` below does the same.
        fogParams2[2] = screenSize.values[1] - fogParams2[2] - 1f

        val precipitation = model.weather.sky.precipitation
        // Rain ripples are reset every update and only re-enabled for rain with density above
        // 0.0001.
        rainRipples.rainLevel(-100f)

        if(precipitation.isRain) {
            val rainLevel = precipitation.density

            if(rainLevel > 0.0001f)
                rainRipples.rainLevel(rainLevel)
        }

        val skyColor = if(landscapeView.landscapeViewInfo.isNight) Vector3(1f) else Vector3(model.light.color)

        // Liquid mixes water color tinted by the sky with fog color; ice multiplies water color by
        // scene light. Both are squared below.
        if(surfaceType == SurfaceType.LIQUID) {
            val fogColor = Vector3(model.fog.color)
            val waterColor = Vector3(currentConfig.color)
            for(i in 0 until 3) tint.values[i] = waterColor.values[i]
            for(i in 0 until 3) tint.values[i] = tint.values[i] * skyColor.values[i]
            for(i in 0 until 3) tint.values[i] = tint.values[i] * 0.39999998f + fogColor.values[i] * 0.24000001f

            // Alpha marks whether the sun, rather than the moon, lit this update.
            ambient = Color4(skyColor,
                if(sunInWater) 1f else 0f
            )
        }
        else {
            val ambientColor = Vector3(model.light.color)
            val waterColor = Vector3(currentConfig.color)
            for(i in 0 until 3) tint.values[i] = waterColor.values[i]
            for(i in 0 until 3) tint.values[i] = tint.values[i] * ambientColor.values[i]

            ambient = Color4(ambientColor,
                if(sunInWater) 1f else 0f
            )
        }

        for(i in 0 until 3) tint.values[i] = tint.values[i] * tint.values[i]
        for(i in 0 until 3) daytimeColor.values[i] = skyColor.values[i]

        liquidFactor = computeLiquidFactor()

        sunParams[0] = center.values[0]
        sunParams[1] = screenSize.values[1] - center.values[1] - 1.0f
        sunParams[2] = radius
        // Highlight strength is the visible share of the disk, reduced by overcast and the liquid
        // factor.
        sunParams[3] = sunShine * overcastFactor * liquidFactor
        val sunRgb = Vector3(sunColor)
        for(i in 0 until 3) this.sunColor.values[i] = sunRgb.values[i]
        this.sunColor.values[3] = overcastFactor
    }

    companion object {
        /**
         * The divisor is 8^1.5·0.836 ≈ 18.92, so speeds of about 18.9 and above saturate at 1.
         */
        fun normalizeWind(f: Float) =
            min(f / (8f.pow(1.5f) * 0.836f), 1f)
    }

}
