package street

import rs.lib.mp.pixi.DisplayContainer
import town.Man
import town.ManBody

/**
 * Makes the walkers of [life] from the "Man" symbol of its actor library, whose children are the
 * man's poses, and finds their ways.
 */
class WalkerFactory(private val life: StreetLife) {
    fun createActor(): Man {
        val body = ManBody()
        val symbol = life.getSymbolFactory().create("Man") as DisplayContainer
        for (pose in ArrayList(symbol.children)) body.addChild(pose)
        body.setPose("Front")
        return Man(life.landscapeView, life, body)
    }

    /** The place past the left ([side] 1) or right (2) end of [street]. */
    fun streetExit(street: Street, side: Int): StreetLocation = StreetLocation().also {
        it.street = street
        it.x = if (side == 1) street.x1 else street.x2
        it.z = street.depth
    }

    fun pathFinder(): PathFinder = life.pathFinder
}
