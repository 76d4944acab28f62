/*
 * Builds a shop house from seven factory rooms plus a room part of type shop, anchored at 9, 23,
 * which holds window w8 and the entrance door that getGate returns.
 */
package app.elmelor

import app.house.Door
import app.house.HouseBase
import geom.Vector2
import landscape.RoomPart
import landscape.RoomWindow

class ShopRoomA(homePath: String, pseudoZ: Float) : HouseBase(homePath, pseudoZ) {
    lateinit var door: Door

    fun getGate(): Door = door

    override fun buildContent() {
        val f = self.getFactory()
        f.createRoom("w1")
        f.createRoom("w2")
        f.createRoom("w3")
        f.createRoom("w4")
        f.createRoom("w5")
        f.createRoom("w6")
        f.createRoom("w7")
        val part = RoomPart(this, 2)
        part.roomType = "shop"
        part.anchorX = 9f
        part.anchorY = 23f
        part.addObject(RoomWindow(part, "w8"))
        val door = Door(part)
        door.onSoundName = "door_open-01"
        door.offSoundName = "door_close-02"
        // The negative x places the entry point left of the house's origin; at scale 2 it is -466,
        // 2292.
        door.enterScreenPoint = Vector2(stageScale * -233f, 1146 * stageScale)
        door.entranceSpread = 4
        door.getDoorAnim().setSpeed(120f)
        door.getDoorAnim().setState(1)
        part.addObject(door)
        this.door = door
    }
}
