package rs.lib.mp.gl.actor

/**
 * Places an actor's world position within a location's landscape.
 */
class LocationTransform
