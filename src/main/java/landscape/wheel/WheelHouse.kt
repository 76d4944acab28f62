/*
 * A house that attaches a clock, a name board and four snow-ground books in its constructor. In
 * setupDoors it creates four rooms and puts a door in three of them. Each door gets open and close
 * sounds, an entrance point at y 1156 scaled by stageScale, an entrance spread, an animation speed
 * and a starting animation state. The door fields are lateinit and assigned only in setupDoors, so
 * reading them earlier throws.
 */
package landscape.wheel

import app.house.Door
import app.house.HouseBase
import clock.ClockWidget
import geom.Vector2
import landscape.element.SnowGroundBook

class WheelHouse(path: String, defaultDoorAnimScale: Float) : HouseBase(path, defaultDoorAnimScale) {
    lateinit var door1: Door

    lateinit var door2: Door

    lateinit var door3: Door

    init {
        val clock = ClockWidget("clock", 170f)
        this.addChild2(clock)
        val flowersBook = SnowGroundBook("flowers_center", 170f)
        this.addChild2(flowersBook)
        val nameBord = NameBoard("name_board", 170f)
        this.addChild2(nameBord)
        val book1 = SnowGroundBook("board1", 170f)
        // The three boards use the "light" ground, while the flowers book keeps its default
        // ground.
        book1.groundName = "light"
        this.addChild2(book1)
        val book2 = SnowGroundBook("board2", 170f)
        book2.groundName = "light"
        this.addChild2(book2)
        val book3 = SnowGroundBook("board3", 170f)
        book3.groundName = "light"
        this.addChild2(book3)
    }

    override fun setupDoors() {
        val roomFactory = this.getFactory()
        val w1 = roomFactory.createRoom("w1")
        val door1 = Door(w1, "door1")
        this.door1 = door1
        door1.onSoundName = "door_open-01"
        door1.offSoundName = "door_close-01"
        val spf = this.stageScale
        // With stageScale 2 this entrance point is (906, 2312); the three doors share y and use x
        // 453, 753 and 660.
        door1.enterScreenPoint = (
                Vector2(
                        453f * spf,
                        spf * 1156f,
                )
        )
        door1.entranceSpread = 8
        door1.getDoorAnim().setSpeed(120f)
        door1.getDoorAnim().setState(1)
        w1.addObject(door1)
        // Room w2 is created but gets no door.
        roomFactory.createRoom("w2")

        val w3 = roomFactory.createRoom("w3")
        val door3 = Door(w3, "door3")
        this.door3 = door3
        door3.onSoundName = "door_open-01"
        door3.offSoundName = "door_close-01"
        val spf3 = this.stageScale
        door3.enterScreenPoint = (
                Vector2(
                        753f * spf3,
                        spf3 * 1156f
                )
        )
        door3.entranceSpread = 8
        door3.getDoorAnim().setSpeed(120f)
        door3.getDoorAnim().setState(2)
        w3.addObject(door3)

        val w4 = roomFactory.createRoom("w4")
        val door2 = Door(w4, "door2")
        this.door2 = door2
        door2.onSoundName = "door_open-02"
        door2.offSoundName = "door_close-02"
        val spf2 = this.stageScale
        door2.enterScreenPoint = (
                Vector2(
                        660f * spf2,
                        spf2 * 1156f
                )
        )
        // door2 alone uses the -02 sounds, a wider spread of 20 and speed 100, and it also sets
        // its left animation speed.
        door2.entranceSpread = 20
        door2.getLeftAnim().setSpeed(100f)
        door2.getDoorAnim().setSpeed(100f)
        door2.getDoorAnim().setState(2)
        w4.addObject(door2)
    }
}
