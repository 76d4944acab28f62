package landscape

import color.ColorTransforms
import landscape3.LandscapePart
import landscapecontext.LandscapeContext

/**
 * A thing in a [room] (window, door, screen) that is tinted by the room's light: [colorDark] is the
 * landscape's own light, [colorLight] the light of a lit room at night.
 */
open class RoomObject(val room: RoomPart) {
    val colorDark = ColorTransforms.create()
    val colorLight = ColorTransforms.create()

    /** The tint for the room's current light. */
    val colorTransform: FloatArray
        get() = if (room.isLightOn) colorLight else colorDark

    /** The tint of parts that are seen by daylight only. */
    val dayColorTransform: FloatArray
        get() = colorDark

    val landscapePart: LandscapePart
        get() = room.part

    var isDisposed = false
        private set

    var isAttached = false
        private set

    fun attach() {
        if (isAttached) return
        isAttached = true
        onAttach()
        refreshColors()
    }

    fun detach() {
        if (!isAttached) return
        isAttached = false
        onDetach()
    }

    open fun dispose() {
        if (isDisposed) return
        detach()
        isDisposed = true
        onDispose()
    }

    internal fun refreshColors() {
        if (!isAttached) return
        val context = room.context
        val distance = room.part.pseudoZ
        context.computeColorTransform(colorDark, distance)
        context.computeColorTransform(colorLight, distance, LandscapeContext.LAYER_LIGHT)
        updateColors()
    }

    protected open fun onAttach() {}

    protected open fun onDetach() {}

    protected open fun onDispose() {}

    open fun onEnabledChanged(b: Boolean) {}

    /** Applies [colorTransform] and the like to the object's display objects. */
    open fun updateColors() {}

    /** Called on each change of the landscape context's light. */
    open fun update() {}
}
