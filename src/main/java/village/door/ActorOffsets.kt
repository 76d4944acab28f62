package village.door

import landscape3.LandscapeView
import rs.lib.mp.gl.actor.PhysicsActor
import app.landscape2.HouseLandscape
import kotlin.random.Random

class ActorOffsets(private val view: LandscapeView) {
    private val village = view.landscape as HouseLandscape
    private val landscape = village.life

    /**
     * Returns the start of the offset range for grandpa, the end for grandma
     * and one of the two at random for any other actor.
     */
    fun getActorOffset(actor: PhysicsActor): Int {
        // Both ends of the range are inclusive, so grandpa gets -80 and grandma gets -20.
        val d = IntRange(-80, -20)
        if (actor == landscape.grandpaActor) {
            return d.first
        }
        if (actor == landscape.grandmaActor) {
            return d.last
        }
        // Other actors only ever get one of the two ends, never a value from inside the range.
        return if (Random.nextBoolean()) d.first else d.last
    }
}
