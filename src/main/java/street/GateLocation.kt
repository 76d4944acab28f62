package street

import app.house.Door
import town.Man

/**
 * The place on [street] in front of [door], where walkers go in and come out. [name] names it
 * among the street's gates; [exitStreet] is the street a walker who came out goes on to, if any.
 */
open class GateLocation(
    private val life: StreetLife,
    val door: Door,
    val name: String,
    street: Street,
    val exitStreet: Street?
) : StreetLocation() {
    init {
        this.street = street
        z = street.depth
    }

    /** The door's entrance, in the street's x. */
    fun updateX() {
        x = door.enterScreenPoint.x
    }

    /** Takes [man] off the street through the door, into the house. */
    fun enter(man: Man) {
        door.enter(man)
        door.removeActor(man)
        door.setEntered(false)
    }
}
