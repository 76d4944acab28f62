package town

import app.house.Door
import app.house.HouseBase
import geom.Vector2

/**
 * A house of a town's street with its door, "door1" in room w1, whose entrance is at [doorX] on
 * the street (stage units); one with a [sideDoorX] has a second door there, "door2".
 */
class TownHouse(path: String, pseudoZ: Float, private val doorX: Float, private val sideDoorX: Float = Float.NaN) :
    HouseBase(path, pseudoZ) {
    private lateinit var door: Door
    private lateinit var sideDoor: Door

    fun getGate(): Door = door

    fun getSideGate(): Door = sideDoor

    override fun setupDoors() {
        door = createDoor("door1", doorX)
        if (!sideDoorX.isNaN()) sideDoor = createDoor("door2", sideDoorX)
    }

    private fun createDoor(name: String, x: Float): Door {
        val room = getFactory().createRoom("w1")
        val door = Door(room, name)
        door.onSoundName = "door_open-01"
        door.offSoundName = "door_close-01"
        door.enterScreenPoint = Vector2(x * stageScale, 1150f * stageScale)
        door.entranceSpread = 6
        room.addObject(door)
        return door
    }
}
