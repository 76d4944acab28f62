package rs.lib.mp.gl.actor

/**
 * Drives an actor from outside, as a script or the user would.
 */
interface ActorController
