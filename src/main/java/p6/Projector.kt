package p6

import landscape3.LandscapeView
import rs.lib.mp.event.Signal
import kotlin.math.tan

/**
 * Perspective from world metres to screen pixels: a point at depth z is scaled by
 * focalLength / (z + the eye's distance from the depth 0) around the horizon.
 */
class Projector {
    var focalLength = 1000f
        private set
    var pixelsPerMeter = 1f
    var depth = 1000f
    var horizonY = 0f
        set(value) {
            if (field == value) return
            field = value
            changeSignal?.dispatch(null)
        }
    var vanishX = 0f
    private var flipX = false

    /**
     * How far the eye is above the ground plane; a point at world y 0 lies on the ground.
     */
    var groundHeight = 0f

    /**
     * Dispatched when the horizon moves.
     */
    val changeSignal: Signal? = Signal()

    /** How far the eye is before the depth 0; 0 puts the eye at the depth 0. */
    private var eyeZ = 0f

    fun dispose() {
        changeSignal?.removeAll()
    }

    fun setFocalLength(value: Float) {
        focalLength = value
    }

    fun setFlipX(value: Boolean) {
        flipX = value
    }

    fun scaleAt(z: Float): Float = focalLength / (z + eyeZ)

    fun projectX(x: Float, z: Float): Float {
        val sx = x * scaleAt(z)
        return vanishX + if (flipX) -sx else sx
    }

    fun projectY(y: Float, z: Float): Float = horizonY + (y + groundHeight) * scaleAt(z)

    fun unprojectX(screenX: Float, z: Float): Float {
        val sx = screenX - vanishX
        return (if (flipX) -sx else sx) / scaleAt(z)
    }

    fun unprojectY(screenY: Float, z: Float): Float = (screenY - horizonY) / scaleAt(z) - groundHeight

    /**
     * Sets the vanishing x, the eye height above the ground plane, the depth and the focal length.
     */
    fun setup(vanishX: Float, groundHeight: Float, depth: Float, focalLength: Float) {
        this.vanishX = vanishX
        this.groundHeight = groundHeight
        this.depth = depth
        this.focalLength = focalLength
    }

    /**
     * The depth of the ground plane's point seen at [screenY].
     */
    fun screenYToWorldZ(screenY: Float): Float = groundHeight * focalLength / (screenY - horizonY) - eyeZ

    private var groundY = 0f
    private var originY = 0f

    /** Puts the horizon [value] px off the ground line of [setGroundY]. */
    fun setOriginY(value: Float) {
        originY = value
        horizonY = groundY + originY
    }

    /** The screen line of the ground below the eye. */
    fun setGroundY(value: Float) {
        groundY = value
        horizonY = groundY + originY
    }

    fun setCenterX(value: Float) {
        vanishX = value
    }

    /** How far the eye is above the ground plane. */
    fun setCameraHeight(value: Float) {
        groundHeight = value
    }

    /** The vertical field of view, degrees. */
    var fieldOfView = 0f
        private set

    /** The nearest and farthest depths drawn. */
    var zNear = 0f
        private set
    var zFar = 0f
        private set

    fun setFieldOfView(value: Float) {
        fieldOfView = value
    }

    fun setZNear(value: Float) {
        zNear = value
    }

    fun setZFar(value: Float) {
        zFar = value
    }

    /**
     * Sets the eye up for [view] with the field of view, in the coordinates of the view's picture
     * (which the view scales and pans): the view's height spans it, the eye is as far before the
     * depth 0 as draws it at its own size, and as high as puts it on the view's lower edge. The eye
     * looks level at the view's horizon from its centre.
     */
    fun setView(view: LandscapeView) {
        focalLength = view.height2 / 2f / tan(Math.toRadians(fieldOfView / 2.0)).toFloat()
        eyeZ = focalLength
        groundHeight = (view.height2 - view.horizonHeight).toFloat()
        vanishX = view.landscapeWidth / 2f
        horizonY = view.horizonHeight.toFloat()
    }
}
