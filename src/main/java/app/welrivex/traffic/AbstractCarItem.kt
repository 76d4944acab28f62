/*
 * Base sprite for a street car that lives on one Lane at a time and moves in screen X.
 * applyLocation attaches the car to a lane, taking it out of the previous lane and out of welriVex
 * first, then picks cruise speed, depth, direction and start position. Subclasses drive motion
 * each frame with approachSpeed and updateMovement, which turn the wheels, keep the ground light
 * mask under the head light and call exited past the screen edge. updateColors derives color
 * transforms from the car's depth and the lamp switch and assigns them to the named child layers.
 * doDispose detaches the mask, the lane entry and the animator.
 */
package app.welrivex.traffic

import street.Lane
import app.welrivex.model.LocationSpec
import street.StreetLife
import app.tasks.Sound
import core.DebugFlags
import math.MathUtils
import rs.lib.mp.pixi.Size
import geom.Vector2
import color.ColorTransforms
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import util.NameHashes
import util.RandomUtils
import car.CarStreet
import kotlin.math.abs
import kotlin.random.Random

/**
 * The symbol named by symbolName comes from welriVex's symbol factory and is cast to DisplayObject
 * before it reaches SpriteItem.
 */
abstract class AbstractCarItem(
    val welriVex: StreetLife,
    symbolName: String,
    scale: Float
) : SpriteItem(
    welriVex.landscapeView,
    welriVex.getSymbolFactory().create(symbolName) as DisplayObject,
    scale
) {
    /**
     * Car body length in pixels.
     */
    private var length = Float.NaN

    /**
     * Color of the first color layer.
     */
    var frontColorIndex = -1

    /**
     * Color of the second color layer.
     */
    var rearColorIndex = -1
    /**
     * Set in init to 0.0001 times the stage scale, for example 0.0002 at stage scale 2.
     */
    protected var baseSpeed = Float.NaN

    /**
     * This and the next four layers are looked up once in init by name hash among the container's
     * direct children; a layer that is absent stays null and updateColors skips it.
     */
    private var bodyLayer: DisplayObject? = null

    private var frontLayer: DisplayObject? = null

    private var backLayer: DisplayObject? = null

    private var colorLayer: DisplayObject? = null

    private var colorLayer2: DisplayObject? = null

    /**
     * Null until addHeadLight; while it is null, updateLightPosition does nothing and updateColors
     * skips the head light.
     */
    private var headLight: DisplayObject? = null

    /**
     * Created by addHeadLight; updateLightPosition keeps it at the head light position plus
     * headLightOffset.
     */
    private var groundLightMask: DisplayObject? = null
    /**
     * Created on the first setHeadLightOffset call and already scaled by stage scale and item
     * scale.
     */
    private var headLightOffset: Vector2? = null

    /**
     * Holds a speed range rather than a display size: the first component is the minimum and the
     * second the maximum, both times the stage scale, so stage scale 2 gives 0.16 to 0.30. getSize
     * feeds it to randomInRange, and setSpeedRange overwrites it.
     */
    private val size = Size(
        AbstractCarItem.Companion.SPEED_RANGE.width * landscapeView.stageScale,
        AbstractCarItem.Companion.SPEED_RANGE.height * landscapeView.stageScale
    )

    /**
     * Symbols picked on startup.
     */
    var frontSymbols: Array<String>? = null

    /**
     * Symbols used when no symbol name is given.
     */
    var fallbackSymbols: Array<String>? = null

    /**
     * Alpha used for the symbol picked on startup.
     */
    private var symbolAlpha = 1f

    /**
     * The lane the car is listed in; applyLocation compares it by identity, and doDispose clears
     * it.
     */
    var location: Lane? = null
    /**
     * Paused or resumed by doPlayChange and disposed in doDispose; both handle null.
     */
    private var animator: Sound? = null

    /**
     * Whether the head lights are on.
     */
    protected var lightsOn = false

    /**
     * Main color transform.
     */
    protected var mainColorTransform: FloatArray = ColorTransforms.create()

    /**
     * Color transform for lights.
     */
    protected var lightColorTransform: FloatArray = ColorTransforms.create()
    /**
     * Working transform for the color layers: a palette color from a color index, concatenated
     * with mainColorTransform.
     */
    protected var frontColorTransform: FloatArray = ColorTransforms.create()

    /**
     * Without a lane, randomRoute chooses one. fromEntrance sets entrance 1 so applyLocation
     * places the car at a screen edge; otherwise screenX is uniform between getMinX and getMaxX,
     * e.g. min 0, max 1000 and a draw of 0.25 give 250. If the chosen lane is the current one,
     * applyLocation returns early and the car stays where it is.
     */
    fun randomiseLocation(fromEntrance: Boolean, loc: Lane? = null) {
        var loc = loc
        if (loc == null) loc = randomRoute()
        val spec = LocationSpec()
        spec.setCarLocation(loc)
        if (fromEntrance) {
            spec.setEntrance(1)
        } else {
            spec.screenX = getMinX() + (getMaxX() - getMinX()) * Random.nextFloat()
        }
        applyLocation(spec)
    }

    init {
        // nameCounter is shared by every car item, so content named "car" yields "car-0", then
        // "car-1", and so on.
        name = content.name + "-" + nameCounter
        nameCounter++
        this.length = DisplayUtil.measureWidth(content)
        // The car starts at rest; the speed limit scales with the stage, e.g. 1000 at stage scale
        // 2.
        vx = 0f
        projector = welriVex.landscapeView.projector
        isZOrderUpdateEnabled = true
        baseSpeed = 0.0001f * landscapeView.stageScale
        setSpeedLimit((500 * landscapeView.stageScale))

        // Only direct children are searched, and firstOrNull keeps the first child whose name hash
        // matches.
        val container = container
        bodyLayer = container.children.firstOrNull { it.nameHash == NameHashes.fromName("body") }
        frontLayer = container.children.firstOrNull { it.nameHash == NameHashes.fromName("front") }
        backLayer = container.children.firstOrNull { it.nameHash == NameHashes.fromName("back") }
        colorLayer = container.children.firstOrNull { it.nameHash == NameHashes.fromName("colorLayer") }
        colorLayer2 = container.children.firstOrNull { it.nameHash == NameHashes.fromName("colorLayer2") }
    }

    /**
     * The mask may sit under another parent, so the head light point plus offset goes from
     * car-local space to global and then into the mask parent's space. The same Vector2 receives
     * each result. checkNotNull throws IllegalStateException if the mask has no parent.
     */
    private fun updateLightPosition() {
        if (headLight == null || headLightOffset == null || groundLightMask == null) return
        val vector2 = Vector2(headLight!!.x + headLightOffset!!.getCoords()[0], headLight!!.y + headLightOffset!!.getCoords()[1])
        val globalPos = localToGlobal(vector2, vector2)
        val pos = checkNotNull(groundLightMask!!.parent).globalToLocal(globalPos, globalPos)
        groundLightMask!!.x = pos.getCoords()[0]
        groundLightMask!!.y = pos.getCoords()[1]
    }

    /**
     * Hook applied only to the start position chosen in applyLocation; the default returns x
     * unchanged.
     */
    protected open fun mapScreenX(x: Float): Float {
        return x
    }

    val scaledLength: Float
        get() {
            // abs keeps a mirrored car's length positive: length 120 with scaleX -0.5 gives 60.
            return length * abs(scaleX)
        }

    fun getSize(): Size {
        return size
    }

    /**
     * With no frontSymbols it passes null, so setSymbol falls back to fallbackSymbols, or does
     * nothing if those are also null.
     */
    private fun pickSymbol() {
        val fs = frontSymbols
        val name = if (fs != null) RandomUtils.randomItem(fs) else null
        setSymbol(name, symbolAlpha)
    }

    /**
     * Coordinates are unscaled: x 10 with stage scale 2 and item scale 0.5 lands at 10. The mask
     * comes from a safe call, so groundLightMask can stay null.
     */
    protected fun addHeadLight(x: Float, y: Float) {
        val scale = (landscapeView.stageScale * scale)
        headLight = (welriVex.getSymbolFactory().create("HeadLight") as DisplayObject).apply {
            this.x = x * scale
            this.y = y * scale
            name = "head_light"
        }
        addChild(headLight!!)

        groundLightMask = welriVex.getSymbolFactory().create("GroundHeadLightMask")?.apply {
            name = "ground_light_mask"
            alpha = 0.5f
            addChild(this)
        }
    }


    protected fun setSymbol(s: String?) {
        setSymbol(s, 1f)
    }

    /**
     * A null name picks a random fallback symbol; with no fallback list the call returns without
     * changing anything.
     */
    fun setSymbol(symbolName: String?, alpha: Float) {
        var s = symbolName
        if (s == null) {
            if (this.fallbackSymbols == null) return
            s = RandomUtils.randomItem(this.fallbackSymbols!!)
        }
        setSymbolInternal(s, alpha)
    }

    /**
     * A NaN cruiseSpeed means unset; once a speed is drawn it is kept, the same rule applyLocation
     * follows.
     */
    open fun updateBaseSpeed() {
        if (cruiseSpeed.isNaN()) {
            cruiseSpeed = RandomUtils.randomInRange(getSize())
        }
    }

    /**
     * Picks a random start location.
     */
    fun randomRoute(): Lane {
        val roadsInZoneIds = welriVex.getRoadsInZone()
        // nextFloat is below 1, so the index stays within the list: 3 roads and a draw of 0.7 give
        // index 2. The entry at that index is a street index into streetList.
        val i = (Random.nextFloat() * welriVex.getRoadsInZone().size).toInt()
        val roadIndex = roadsInZoneIds[i] as Int
        val streetBase = welriVex.streetList.get(roadIndex)
        val route = streetBase as CarStreet
        // On a two-lane street, lane 1 and lane 0 each come up half the time; any other lane count
        // always uses lane 0.
        val twoSided = (route.getLanes().size == 2 && !(Random.nextFloat() < 0.5))
        val location = route.getLanes().get(if (twoSided) 1 else 0)
        return location
    }

    /**
     * Takes unscaled values. Only cars whose cruiseSpeed is still NaN later draw from the new
     * range.
     */
    protected fun setSpeedRange(min: Float, max: Float) {
        val viewScale = landscapeView.stageScale
        size.set(min * viewScale, max * viewScale)
    }

    fun applyLocation(loc: LocationSpec) {
        // Throws IllegalStateException when the spec carries no lane.
        val location = loc.getCarLocation() ?: throw IllegalStateException("Required value was null.")
        val entranceEdge = loc.screenX
        val entrance = loc.entrance
        var wz = loc.worldZ
        // The identity check comes before any state change, so a repeat call for the same lane
        // leaves position, depth and colors untouched.
        if (this.location === location) return
        if (this.location != null) {
            // The car is taken out of welriVex before it is added again below, so it is never
            // listed twice.
            welriVex.removeCar(this)
            this.location!!.getCars().remove(this)
        }
        this.location = location
        if (cruiseSpeed.isNaN()) {
            cruiseSpeed = RandomUtils.randomInRange(getSize())
        }
        val noise = Random.nextFloat()
        if (wz.isNaN()) {
            // A NaN depth is drawn uniformly across the lane: minZ 100, maxZ 300 and noise 0.5
            // give 200.
            wz = location.getMinZ() + (location.getMaxZ() - location.getMinZ()) * noise
        }
        worldZ = wz
        var direction = location!!.direction
        // The lane direction is reversed only when welriVex's direction mode is 1 and neither the
        // debug nor the test flag is set.
        if (!DebugFlags.isDebug && !DebugFlags.isTest && welriVex.getDirectionMode() == 1) {
            direction = MathUtils.reverseDirection(direction)
        }
        this.direction = direction
        // Entrance 1 with direction 2 starts at getMinX; any other combination with entrance 1 or
        // 2 starts at getMaxX, e.g. entrance 1 with direction 1. Other entrance values use
        // spec.screenX. The result passes through mapScreenX.
        screenX = (mapScreenX(if (entrance == 1 || entrance == 2) (if (entrance == 1 && direction == 2) getMinX() else getMaxX()) else entranceEdge))
        // Runs after screenX is set, so the mask follows the new position.
        updateLightPosition()
        // The car is listed in welriVex and in the lane, matching the two removals above.
        welriVex.addCar(this)
        location!!.getCars().add(this)
        // Depth has changed, so the depth-based colors are recomputed.
        updateColors()
    }


    override fun doStageAdded() {
        super.doStageAdded()
        setupLayers(container)
    }

    /**
     * Read only by pickSymbol during onStartup, so it must be set before startup to take effect.
     */
    fun setSymbolAlpha(alpha: Float) {
        symbolAlpha = alpha
    }

    /**
     * Sets the head light offset, scaled by the landscape view scale.
     */
    protected fun setHeadLightOffset(x: Float, y: Float) {
        // Same scale as addHeadLight, so the offset and the lamp position are in the same units.
        val scale = (landscapeView.stageScale * scale)
        if (headLightOffset == null) headLightOffset = Vector2()
        val offset = checkNotNull(headLightOffset)
        offset.getCoords()[0] = x * scale
        offset.getCoords()[1] = y * scale
    }

    override fun doDispose() {
        // The mask is removed from whatever parent holds it before the reference is dropped.
        if (groundLightMask != null) {
            val parent = groundLightMask!!.parent
            if (parent != null) parent.removeChild(groundLightMask!!)
            groundLightMask = null
        }
        if (location != null) {
            location!!.getCars().remove(this)
            location = null
        }
        if (animator != null) {
            animator!!.dispose()
            animator = null
        }

        // Superclass disposal runs last, after the car's own attachments are released.
        super.doDispose()
    }

    /**
     * Sets the body length, scaled by the landscape view scale.
     *
     * @param value
     * unscaled length
     */
    protected fun setLength(value: Float) {
        // For example, value 100 at stage scale 2 and item scale 0.5 gives 100.
        this.length = (value * (landscapeView.stageScale * scale))
    }

    /**
     * Move car.
     */
    protected fun updateMovement(deltaTime: Float) {
        // Distance is speed times time: vx 0.1 over 16 time units moves 1.6 pixels in the
        // direction of directionSign. Both wheels turn by that distance times speedFactor.
        val dx = vx * deltaTime
        val direction = directionSign
        val x = screenX + dx * direction
        screenX = x
        val da = dx * speedFactor
        frontWheel?.let { it.rotation = it.rotation + da }
        backWheel?.let { it.rotation = it.rotation + da }
        updateLightPosition()
        // exited fires only when the car passes the edge it is heading toward; a right-moving car
        // left of getMinX is not exited.
        if ((direction > 0 && x > getMaxX()) || (direction < 0 && x < getMinX())) {
            exited()
        }
    }

    /**
     * A NaN target leaves speed unchanged. Speed moves by acceleration times dt and snaps to the
     * target when a step would reach or pass it: vx 1, target 1.5, step 0.3 gives 1.3, then the
     * next step would give 1.6, so vx becomes 1.5.
     */
    protected fun approachSpeed(dt: Float, targetSpeed: Float, acceleration: Float) {
        if (!targetSpeed.isNaN() && vx != targetSpeed) {
            var deltaSpeed = if (vx < targetSpeed) acceleration else -acceleration
            deltaSpeed *= dt
            val newVx = vx + deltaSpeed
            if ((targetSpeed - newVx) * deltaSpeed > 0) {
                vx += deltaSpeed
            } else {
                vx = targetSpeed
            }
        }
    }

    /**
     * Do all car colors update
     */
    override fun updateColors() {
        val context = landscapeView.context
        lightsOn = context.lampSwitch.isOn()
        // Depth ratio: worldZ 300 with projector depth 1200 gives 0.25; the same ratio drives both
        // the main and the light transforms.
        val colorBalance = worldZ / landscapeView.projector.depth
        context.computeColorTransform(mainColorTransform, colorBalance)
        context.computeColorTransform(
            lightColorTransform,
            colorBalance,
            "light"
        )
        if (bodyLayer != null) bodyLayer!!.colorTransform = mainColorTransform
        if (frontLayer != null) frontLayer!!.colorTransform = mainColorTransform
        if (backLayer != null) backLayer!!.colorTransform = mainColorTransform
        if (extraLayer != null) extraLayer!!.colorTransform = mainColorTransform
        if (extraLayer2 != null) extraLayer2!!.colorTransform = mainColorTransform
        if (colorLayer != null) {
            // The palette color is concatenated with the main transform, so the tint still follows
            // scene lighting.
            ColorTransforms.setColor(frontColorTransform, frontColorIndex)
            ColorTransforms.concat(frontColorTransform, mainColorTransform)
            colorLayer!!.colorTransform = frontColorTransform
        }
        if (colorLayer2 != null) {
            ColorTransforms.setColor(frontColorTransform, rearColorIndex)
            ColorTransforms.concat(frontColorTransform, mainColorTransform)
            colorLayer2!!.colorTransform = frontColorTransform
        }
        if (headLight != null) {
            headLight!!.setVisible(lightsOn)
            // A lit head light uses the light transform; an unlit one is hidden and keeps the main
            // transform.
            headLight!!.colorTransform = if (lightsOn) lightColorTransform else mainColorTransform
        }
        // The rear light and shadow layers are looked up on every call, not cached in init.
        val lightLayer = this.container.children.firstOrNull { it.nameHash == NameHashes.fromName("rear_light") }
        lightLayer?.colorTransform = lightColorTransform
        val shadowLayer = this.container.children.firstOrNull { it.nameHash == NameHashes.fromName("shadow") }
        shadowLayer?.colorTransform = mainColorTransform
        if (groundLightMask != null) {
            groundLightMask!!.setVisible(lightsOn)
            groundLightMask!!.colorTransform = lightColorTransform
        }
    }

    /**
     * Picks a random front symbol.
     */
    override fun onStartup() {
        // Uses the alpha previously set by setSymbolAlpha.
        pickSymbol()
    }

    /**
     * Updates animator
     *
     * @param play true to start playing; false to stop
     */
    override fun doPlayChange(play: Boolean) {
        animator?.let {
            // play false pauses the animator; update is called in either case.
            it.setPaused(!play)
            it.update()
        }
    }

    companion object {
        /**
         * nameCounter is shared by every instance; SPEED_RANGE gives the unscaled default minimum
         * and maximum speeds.
         */
        private var nameCounter = 0
        private val SPEED_RANGE = Size(0.08f, 0.15f)
    }
}
