/*
 * Drives a room's door and TV screen. On each update and each landscape data change, it shows the
 * day or night door back and attaches one tap handler to whichever door back is visible, and each
 * update also sets the TV channel at random. Whether the lit door shows depends on the moment
 * model's night flag and on lightOn, which is set from outside through setLightOn. The dataChanged
 * subscription made at construction is removed in dispose.
 */
package village

import kotlin.random.Random
import landscape.RoomObject
import landscape.RoomPart
import core.Log
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.RsEvent
import ui.widgets.TapListener
import util.RandomUtils

class DoorController(room: RoomPart) : RoomObject(room) {
    private var currentDoor: DisplayObject? = null

    private var lightOn = false
    private val tapHandler = TapListener()
    /**
     * Sized by the ordinal of SHOW_COUNT, which is 5, giving one slot per real show; pickShowName
     * refills it on every call instead of allocating a new array.
     */
    private var showWeights = FloatArray(ShowType.SHOW_COUNT.ordinal)
    private val tapListener: DoorTapListener

    init {
        // Any landscape data change re-runs both door visibility and door colors.
        room.landscape.dataChanged.add(this::onRoomLightSwitch)
        tapListener = DoorTapListener()
    }

    private fun onRoomLightSwitch(e: Any?) {
        updateDoors()
        updateColors()
    }


    private val dayDoor: DisplayObject
        get() = houseRoot.getChildByName("door_back_day")

    private val nightDoor: DisplayObject
        get() = houseRoot.getChildByName("door_back_night")

    private val houseRoot: DisplayContainer
        get() {
            return (room.part as VillageHousePart).getContainer()
        }

    private val door: DisplayObject?
        get() = landscapePart.getContainer().getChildByNameOrNull("door")

    private val tvScreen: DisplayContainer
        get() = houseRoot.getChildByName("tv_screen") as DisplayContainer


    // Weighted random choice of the TV channel
    private fun pickShowName(): String {
        val showWeights = showWeights
        showWeights[ShowType.NEWS.ordinal] = 0.4f
        showWeights[ShowType.MOVIE.ordinal] = 0.2f
        showWeights[ShowType.FOOTBALL.ordinal] = 0.2f
        showWeights[ShowType.NOISE.ordinal] = 0.05f
        showWeights[ShowType.PAUSE.ordinal] = 0.05f
        // The weights sum to 0.9, and RandomUtils.pickIndex chooses the index from them; the index
        // maps into SHOW_NAMES, whose order matches the enum.
        val i = RandomUtils.pickIndex(showWeights)
        return SHOW_NAMES[i]
    }

    private fun updateDoors() {
        val night = room.context.momentModel.isNight()
        val door = door
        if (door != null) {
            // The lit door shows only when it is night and the light is on.
            door.isVisible = night && lightOn
        }
        nightDoor.isVisible = night
        dayDoor.isVisible = !night
        // This method runs on every update, so detaching first keeps the handler bound to one door
        // back at a time.
        if (currentDoor != null) {
            tapHandler.detach()
        }
        val door0 = if (night) nightDoor else dayDoor
        door0.isInteractive = true
        currentDoor = door0
        tapHandler.attach(door0, tapListener)
    }

    private fun showTvChannel(name: String?) {
        for (g in tvScreen.children) {
            // A null name hides every child and leaves the screen blank.
            g.isVisible = name == g.name
        }
    }

    override fun update() {
        super.update()
        updateDoors()
        // Random.nextFloat() exceeds 0.3 about 70% of the time; otherwise the screen is blank
        // until the next update.
        val channel = if (Random.nextFloat() > 0.3f) pickShowName() else null
        showTvChannel(channel)
    }

    override fun dispose() {
        if (currentDoor != null) {
            tapHandler.detach()
        }
        room.landscape.dataChanged.remove(this::onRoomLightSwitch)
        super.dispose()
    }

    override fun updateColors() {
        val door = door
        if (door != null) {
            door.colorTransform = this.colorTransform
        }
        // The day door back gets the day transform, while the other parts share the current
        // transform.
        dayDoor.colorTransform = this.dayColorTransform
        nightDoor.colorTransform = this.colorTransform
        tvScreen.colorTransform = this.colorTransform
    }

    fun setLightOn(value: Boolean) {
        // Setting the same value again skips the door refresh.
        if (lightOn == value) {
            return
        }
        lightOn = value
        updateDoors()
    }

    internal class DoorTapListener() : TapListener.Handler2 {
        override fun handle(e: RsEvent) {
            // A tap only writes a log line.
            Log.i("Door.onTap()")
        }
    }

    companion object {
        private val SHOW_NAMES = arrayOf(
            "news",
            "movie",
            "football",
            "noise",
            "pause"
        )

        enum class ShowType {
            NEWS, MOVIE, FOOTBALL, NOISE, PAUSE, SHOW_COUNT
        }
    }
}
