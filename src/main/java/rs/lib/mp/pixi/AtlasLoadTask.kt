package rs.lib.mp.pixi

/**
 * The atlas load task under its other name.
 */
typealias AtlasLoadTask = AtlasRenderer
