/*
 * Builds one plane from a symbol id, wraps it in a PhysicsActor and keeps its lights and labels in
 * step with the scene. doAttachDob creates the sprite tree from the parent PlanesPart's textures,
 * looks up named children, adds the actor to the planes container and listens for flips.
 * onAttachDob then registers a ticker listener that blinks the top light and advances the actor
 * and any script; onDetach removes that listener again. updateLights re-tints the body parts and
 * shows the lamp lights only while the context's lamp switch is on; it runs after attach, on every
 * flip, and on layout or transform changes.
 */
package app.planes

import color.ColorTransforms.multiply
import color.ColorTransforms.tint
import core.DebugFlags
import core.Log
import core.Platform
import util.NameHashes
import landscape3.LandscapePart
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.Stage
import landscapecontext.FrameDelta
import scene.tintLights
import rs.lib.mp.gl.actor.Actor2dScript

class Plane(private val symbolId: String) : LandscapePart() {
    /**
     * Set in doAttachDob; updateLights reads it, so it must not run before that.
     */
    private lateinit var body: Sprite2
    private var top: DisplayObject? = null
    private var extra: DisplayObject? = null
    private var topLight: DisplayObject? = null
    private var tailSpot: DisplayObject? = null
    private var cabinLight: Sprite2? = null
    private lateinit var closeWingLight: Sprite2
    /**
     * Plane components read this; any access before doAttachDob assigns it throws.
     */
    lateinit var actor: PhysicsActor
        private set

    private var script: Actor2dScript? = null

    /**
     * Wing light colour depends on flip direction, so a flip must re-tint.
     */
    private val flipListener: (Any?) -> Unit = { updateLights() }

    /**
     * Kept in a field so onDetach can remove the same instance that onAttachDob added.
     */
    private val tickListener = object: ObjectEventListener<Any?> {
        override fun onEvent(data: Any?) {
            // The delta is converted but onTick ignores it and reads the ticker's time instead.
            onTick((data as Number).toLong())
        }

        fun onTick(delta: Long) {
            val timeMs = context.stage.ticker.time
            if (!DebugFlags.noAnimations) {
                val skin = actor.content as DisplayContainer
                // Throws when the skin has no topLight_mc, so every plane symbol needs one while
                // animations are on.
                val topLightMc = checkNotNull(skin.children.find{it.nameHash == NameHashes.getHash("topLight_mc")})
                // The top light blinks for the first 50 ms of every second
                val time = Platform.time().toDouble() / DebugFlags.timeScale
                // With timeScale 2, a platform time of 3040 gives 1520, remainder 520, light off;
                // 2040 gives 1020, remainder 20, light on.
                val timeOn = time % 1000 < 50
                topLightMc.isVisible = timeOn
            }
            // The actor and script still advance when animations are turned off.
            actor.tick(timeMs)
            script?.tick(timeMs)
        }

    }

    override fun onDetach() {
        context.stage.ticker.onTick.remove(tickListener)
        script?.dispose()
        script = null
    }

    override fun removeDobFromContainer() {
        // Throws if the dob was never created or is already out of its container.
        val dob = checkNotNull(this.dob)
        val parent = checkNotNull(dob.parent)
        parent.removeChild(dob)
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.layoutChanged || delta.transformChanged) {
            updateLights()
        }
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        script?.setVisible(isVisible)
    }

    /**
     * The part two levels up must be a PlanesPart; the cast throws otherwise.
     */
    val planesPart: PlanesPart get() = (requireParent2().parent as PlanesPart)

    fun applySkinLabels() {
        // Returns quietly when the actor has no skin container.
        val skin = (actor.content as DisplayContainer).children.find{it.nameHash == NameHashes.getHash("skin")} as? DisplayContainer ?: return
        updateLabels(skin)
    }

    /**
     * Walks the whole tree, setting scaleX to 1 when the actor is flipped on X and -1 otherwise.
     */
    private fun updateLabels(dc: DisplayContainer) {
        for (child in dc.children) {
            if (child.name == "label") {
                child.scaleX = if (actor.isFlipX) 1.0f else -1.0f
            }
            if (child.name == "tailLabel") {
                val container = child as DisplayContainer
                // Falls back to the tailLabel container itself when it has no inner label.
                val label = container.children.find{it.nameHash == NameHashes.getHash("label")} ?: container
                label.scaleX = if (actor.isFlipX) 1.0f else -1.0f
            }
            if (child is DisplayContainer) {
                updateLabels(child)
            }
        }
    }

    fun updateLights() {
        // Before attach the lateinit fields are unset, so this must be skipped.
        if (!attached) return
        val actor = actor
        val actorContent = actor.content as DisplayContainer
        val lightsOn = context.lampSwitch.isOn()
        tintGround(body, 200f)
        top?.let {tintGround(it, 200f)}
        extra?.let { tintGround(it, 200f) }
        (actorContent.children.find{it.nameHash == NameHashes.getHash("skin")})?.let { tintGround(it, 200f) }
        // cz must be filled by tintLights before the top light and wing light use it.
        val cz = Stage.current().getTransformBuffer()
        context.tintLights(cz, 200f, "light")
        topLight?.let {
            it.isVisible = lightsOn
            if (lightsOn) {
                DisplayUtil.setColorTransformRecursive(it, cz)
            }
        }
        tailSpot?.let {
            it.isVisible = lightsOn
            val tailSpot = (it as DisplayContainer)
            val light = checkNotNull(tailSpot.children.find{it.nameHash == NameHashes.getHash("light_mc")})
            val mask = checkNotNull(tailSpot.children.find{it.nameHash == NameHashes.getHash("mask_mc")})
            light.isVisible = false
            mask.isVisible = false
        }
        val cabinLight = cabinLight
        if (cabinLight != null) {
            cabinLight.isVisible = lightsOn
            if (lightsOn) {
                applyColorTransform2(cabinLight, 200f, "light")
            }
        }
        closeWingLight.isVisible = lightsOn
        // The tint colour switches with the actor's horizontal flip.
        val color = if (!actor.isFlipX) 0x00FF00 else 0xFF0000
        // The tint is applied first and then multiplied by the light transform, in that order.
        val clWingLightTransform = Stage.current().getWorldBuffer().also { tint(it, color); multiply(it, cz) }
        DisplayUtil.setColorTransformRecursive(closeWingLight, clWingLightTransform)
    }

    /**
     * True only for the symbol "Boing1".
     */
    val isBoing: Boolean
        get() = symbolId == "Boing1"

    override fun onAttachDob() {
        context.stage.ticker.onTick.add(tickListener)
    }

    override fun doAttachDob() {
        val parent = checkNotNull(this.parent).parent as PlanesPart
        // Planes can only be built once the parent's sprite tree has loaded.
        val textures = parent.textureBinding() ?: throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet")
        val dob = textures.createWithData(symbolId)
        if (dob == null) {
            Log.error("PlanePart.doAttachDob() failed to create dob, symbolId=${symbolId}")
            // Leaves actor and dob unassigned.
            return
        }
        val actor = PhysicsActor(dob)
        // Back-reference from the actor to this plane.
        actor.data = this@Plane
        this.actor = actor
        val skin = dob as DisplayContainer
        this.dob = dob
        // body_mc and closeWingLight_mc are cast as non-null and so required; topLight is required
        // by the check below.
        body = textures.createChild(skin, "body_mc") as Sprite2
        top = textures.createChild(skin, "top")
        topLight = textures.createChild(skin, "topLight_mc")
        tailSpot = textures.createChild(skin, "tailSpot_mc")
        cabinLight = textures.createChild(skin, "cabinLight_mc") as Sprite2?
        closeWingLight = textures.createChild(skin, "closeWingLight_mc") as Sprite2
        val topLight = checkNotNull(this.topLight)
        topLight.isVisible = !topLight.isVisible
        // The actor's width is taken from the body sprite alone.
        actor.width = body.width
        parent.planesContainer.addChild(actor)
        closeWingLight.isVisible = false
        cabinLight?.isVisible = false
        actor.onFlipX.add(flipListener)
        // Applies the initial lighting state.
        updateLights()
    }

    fun setScript(script: Actor2dScript) {
        // The previous script is disposed before being replaced.
        this.script?.dispose()
        this.script = script
        script.setVisible(isPlaying())
        script.start()
    }

    fun setExtra(dob: DisplayObject?) {
        // Does not re-tint; the extra object is tinted on the next updateLights.
        extra = dob
    }
}
