package street

import armature.ArmatureFactory
import landscape3.LandscapePart
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * The life of a town's streets: cars, walkers and street items, each made from a symbol of the
 * street's armature library.
 */
open class StreetLife(path: String) : LandscapePart(path) {
    /**
     * The armature library of the street's actors, set once they have loaded.
     */
    lateinit var mainFactory: ArmatureFactory

    fun getSymbolFactory(): ArmatureFactory = mainFactory

    /** The container the street's walkers move in. */
    fun getContentContainer(): DisplayContainer = getContainer()

    fun isActorAttached(actor: LandscapeActor): Boolean = actor.parent === getContentContainer()

    fun detachActor(actor: LandscapeActor) {
        getContentContainer().removeChild(actor)
    }

    companion object {
        /**
         * Whether people come out onto balconies.
         */
        @JvmField
        var balconyEnabled = true
    }
}
