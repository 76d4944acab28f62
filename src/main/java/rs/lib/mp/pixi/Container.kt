package rs.lib.mp.pixi

/**
 * A plain container with no size or layout of its own.
 */
open class Container : DisplayContainer()
