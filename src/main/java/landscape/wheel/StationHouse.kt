package landscape.wheel

import app.house.Door
import app.house.HouseBase
import geom.Vector2

/**
 * A house of the station's street with one door, "door1" in room w1, whose entrance is at [doorX]
 * on the street (stage units).
 */
class StationHouse(path: String, pseudoZ: Float, private val doorX: Float) : HouseBase(path, pseudoZ) {
    lateinit var door1: Door

    override fun setupDoors() {
        val w1 = getFactory().createRoom("w1")
        val door = Door(w1, "door1")
        door.onSoundName = "door_open-01"
        door.offSoundName = "door_close-01"
        door.enterScreenPoint = Vector2(doorX * stageScale, 1156f * stageScale)
        door.entranceSpread = 8
        w1.addObject(door)
        door1 = door
    }
}
