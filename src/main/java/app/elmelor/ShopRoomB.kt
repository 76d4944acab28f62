/*
 * Builds a shop house like the other shop rooms, except that its first room, w0, comes from
 * createBaseRoom and its shop part holds window w7 along with the entrance door that getGate
 * returns.
 */
package app.elmelor

import app.house.Door
import app.house.HouseBase
import geom.Vector2
import landscape.RoomPart
import landscape.RoomWindow

class ShopRoomB(homePath: String, pseudoZ: Float) : HouseBase(homePath, pseudoZ) {
    lateinit var door: Door

    fun getGate(): Door = door

    override fun buildContent() {
        val f = self.getFactory()
        f.createBaseRoom("w0")
        f.createRoom("w1")
        f.createRoom("w2")
        f.createRoom("w3")
        f.createRoom("w4")
        f.createRoom("w5")
        f.createRoom("w6")
        val part = RoomPart(this, 2)
        part.roomType = "shop"
        part.anchorX = 9f
        part.anchorY = 23f
        part.addObject(RoomWindow(part, "w7"))
        val door = Door(part)
        door.onSoundName = "door_open-03"
        door.offSoundName = "door_close-01"
        // At scale 2 the entry point is 188, 2282.
        door.enterScreenPoint = Vector2(94 * stageScale, 1141 * stageScale)
        door.entranceSpread = 4
        door.getDoorAnim().setSpeed(120f)
        door.getDoorAnim().setState(2)
        part.addObject(door)
        this.door = door
    }
}
