package rs.lib.mp.pixi

/**
 * The atlas textures whose names start with prefix, in name order.
 */
fun findSubTextures(atlas: Atlas, prefix: String): Array<TextureRegion> = atlas.createTextures(prefix)
