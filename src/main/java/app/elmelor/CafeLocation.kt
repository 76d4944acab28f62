/*
 * Builds a cafe house from seven factory rooms and a cafe room part anchored at 9, 1. That part
 * holds window w8 and the main door. setupDoors adds a side door in a separate room part. A
 * Balcony part is attached as a child when the house is constructed.
 */
package app.elmelor

import app.house.Door
import app.house.HouseBase
import geom.Vector2
import landscape.RoomPart
import landscape.RoomWindow

class CafeLocation(homePath: String, pseudoZ: Float) : HouseBase(homePath, pseudoZ) {

    lateinit var cafeRoom: RoomPart
        private set
    private val balcony = Balcony()

    lateinit var door: Door
    private lateinit var sideDoor: Door

    fun getGate(): Door = door

    /** The door of the house above the cafe, beside the cafe's. */
    fun getSideGate(): Door = sideDoor

    init {
        addChild2(balcony)
    }

    override fun buildContent() {
        val f = self.getFactory()
        f.createRoom("w1")
        f.createRoom("w2")
        f.createRoom("w3")
        f.createRoom("w4")
        f.createRoom("w5")
        f.createRoom("w6")
        f.createRoom("w7")
        // The cafe room is kept in cafeRoom so other code can reach it after building.
        val part = RoomPart(this, 2).also { this.cafeRoom = it }
        part.anchorX = 9f
        part.anchorY = 1f
        part.addObject(RoomWindow(part, "w8"))
        val door = Door(part)
        door.onSoundName = "door_open-02"
        door.offSoundName = "door_close-01"
        // Entry points are scaled by stageScale; at scale 2 this door's point is 900, 2294.
        door.enterScreenPoint = Vector2(450 * stageScale, 1147 * stageScale)
        door.getDoorAnim().setSpeed(120f)
        door.getDoorAnim().setState(2)
        part.addObject(door)
        this.door = door
    }

    override fun setupDoors() {
        val room = getFactory().createRoomPart()
        val door = Door(room, "side_door")
        door.onSoundName = "door_open-01"
        door.offSoundName = "door_close-01"
        // At scale 2 the side door's entry point is 1080, 2294.
        door.enterScreenPoint = Vector2(540 * stageScale, 1147 * stageScale)
        door.entranceSpread = 4
        room.addObject(door)
        sideDoor = door
    }
}
