package rs.lib.mp.pixi

/**
 * A sprite of one atlas region, named after it.
 */
class NamedImage(region: TextureRegion) : Sprite2(region)
