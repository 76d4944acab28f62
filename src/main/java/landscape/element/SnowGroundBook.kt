/*
 * Tints a ground display object to match the season and, when it has a snow layer, shows or hides
 * that layer. updateGroundVisibility does the work on attach and whenever a frame reports a
 * structure or view change. If the container has a child named snow_mc or snow, that child is
 * shown for forced snow or a winter season, and the body child is tinted. Otherwise the whole
 * object gets a color transform computed for "snow" or for groundName. When interactive, taps on
 * the container are re-sent through pointerEvents.
 */
package landscape.element

import landscapecontext.FrameDelta
import landscapecontext.LandscapeContext
import util.NameHashes
import landscape3.LandscapePart
import ui.widgets.TapListener
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Rect2

/**
 * Ground part that tints itself for the current season and shows its snow layer in winter.
 *
 * @param name -- part name
 * @param scale -- pseudo z of the ground
 */
open class SnowGroundBook(name: String, scale: Float) : LandscapePart(name) {
    /**
     * Read both in onAttachDob and in onDetach, so it should not change while attached; otherwise
     * the tap listener attach and detach no longer pair up.
     */
    @JvmField
    var interactive = false
    /**
     * Key handed to computeColorTransform in the no-snow-layer branch when snow is not chosen.
     */
    var groundName = "ground"
    /**
     * Shows the ground as snow regardless of the season
     */
    private var forceSnow = false
    @JvmField
    var winterMode = false
    private var hitRect: Rect2? = null
    private val pointerEvents = MotionSignal<Any?>()

    /**
     * NaN means no override; only a value set through setSnowAlpha is written to the object's
     * alpha.
     */
    private var snowAlpha = Float.NaN
    private val touchDispatcher = TapListener()
    /**
     * Forwards every tap from touchDispatcher to pointerEvents, which callers reach through
     * getPointerEvents.
     */
    private val touchListener = TapListener.Handler2 { e ->
        pointerEvents.dispatch(e)
    }

    init {
        pseudoZ = scale
    }

    override fun onDetach() {
        if (interactive) {
            touchDispatcher.detach()
        }
    }

    override fun onUpdate(delta: FrameDelta) {
        // Tints are recomputed only on these changes, not on every frame.
        if (delta.structureChanged || delta.viewChanged) {
            updateGroundVisibility()
        }
    }

    protected open fun updateGroundVisibility() {

        // Nothing happens until a display object is attached.
        var osi = dob ?: return

        var name = groundName
        // && binds tighter than ||, so forceSnow alone selects snow; otherwise both winterMode and
        // a "winter" season are needed. The chosen name is used only in the fallback branch below.
        if (forceSnow || winterMode && context2.model.day.getSeasonId() == "winter") {
            name = "snow"
        }

        val container = getContainer()

        val snowMcHash = NameHashes.hash("snow_mc")
        // Children are matched by name hash, trying snow_mc before snow.
        var snowMc = container.children.firstOrNull { it.nameHash == snowMcHash }
        if (snowMc == null) {
            val snowHash = NameHashes.hash("snow")
            snowMc = container.children.firstOrNull { it.nameHash == snowHash }
        }
        if (snowMc != null) {
            val bodyMcHash = NameHashes.hash("body_mc")
            var bodyMc = container.children.firstOrNull { it.nameHash == bodyMcHash }
            if (bodyMc == null) {
                val bodyHash = NameHashes.hash("body")
                // The body is looked up the same way; the non-null cast requires body_mc or body
                // to exist whenever a snow layer exists.
                bodyMc = container.children.firstOrNull { it.nameHash == bodyHash } as DisplayObject
            }
            // In this branch the layer follows the season alone, and winterMode is not consulted.
            val snow = context2.model.day.getSeasonId() == "winter"
            snowMc.isVisible = forceSnow || snow
            val showSnow = forceSnow || snow
            if (!showSnow) {
                tintGround(bodyMc, pseudoZ)
                return
            }
            val cs = snowMc
            // Snow is shown: the layer gets the "snow" transform and the body is tinted as well.
            applyColorTransform2(cs, pseudoZ, "snow")
            tintGround(bodyMc, pseudoZ)
            return
        }

        if (!snowAlpha.isNaN()) {
            osi.alpha = snowAlpha
        }

        // Fallback with no snow layer: request the transform, fill it for pseudoZ and name, then
        // apply it; applying before filling would show a stale tint.
        val ct = osi.requestColorTransform()
        context2.computeColorTransform(ct, pseudoZ, name)

        osi.applyColorTransform()
    }

    fun getPointerEvents(): MotionSignal<Any?> = pointerEvents

    fun setSnowAlpha(value: Float) {
        snowAlpha = value
    }

    fun setHitRect(value: Rect2) {
        hitRect = value
    }

    fun setForceSnow(value: Boolean) {
        forceSnow = value
    }

    /**
     * Hit area and touch forwarding are set up only for a container that is interactive, and the
     * hit rect only if one was given; the closing update gives the first frame the right tint.
     */
    override fun onAttachDob() {
        val osi = dob ?: return
        if (osi is DisplayContainer) {
            osi.isInteractive = interactive
            if (interactive) {
                val rect = hitRect
                if (rect != null) {
                    osi.hitRect = rect
                }
                touchDispatcher.attach(osi, touchListener)
            }
        }
        updateGroundVisibility()
    }
}
