package landscape

import landscape3.LandscapePart
import landscapecontext.FrameDelta
import rs.lib.mp.event.MotionSignal

/**
 * A lit room of a house [part]: the windows, doors and screens added with [addObject] follow its
 * light, which comes on when the landscape context turns to night. [level] is the floor the room
 * is on; [anchorX], [anchorY] are where actors enter it, in the house container.
 */
class RoomPart(val part: LandscapePart, val level: Int) : LandscapePart() {
    var roomType: String? = null
    var anchorX = 0f
    var anchorY = 0f

    /** Dispatched when the light is switched on or off. */
    val events = MotionSignal<Any?>()

    var isLightOn = false
        private set

    /** The room stands for its part of the house as far as its objects go: light and events. */
    val house: RoomPart
        get() = this

    private val objects = ArrayList<RoomObject>()

    init {
        part.addChild2(this)
    }

    fun getHost(): LandscapePart = part

    fun addObject(obj: RoomObject) {
        objects.add(obj)
        if (attached) {
            obj.attach()
        }
    }

    override fun onAttached() {
        isLightOn = context.momentModel.isNight()
        for (obj in objects) {
            obj.attach()
        }
    }

    override fun onDetach() {
        for (obj in objects) {
            obj.detach()
        }
    }

    override fun onDispose() {
        for (obj in objects) {
            obj.dispose()
        }
        objects.clear()
    }

    override fun onVisibilityChanged(value: Boolean) {
        for (obj in objects) {
            obj.onEnabledChanged(value)
        }
    }

    override fun onUpdate(delta: FrameDelta) {
        if (!delta.all && !delta.light) return
        val lightOn = context.momentModel.isNight()
        val changed = lightOn != isLightOn
        isLightOn = lightOn
        for (obj in objects) {
            obj.refreshColors()
        }
        if (changed) {
            events.dispatch(this)
        }
        for (obj in objects) {
            obj.update()
        }
    }
}
