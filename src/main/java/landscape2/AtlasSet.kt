package landscape2

import rs.lib.mp.pixi.Atlas

/**
 * The atlases the landscape stage shares among its landscapes; the primary one is the sky atlas
 * (glow, stars), valid once the stage's texture repo has loaded.
 */
class AtlasSet(private val textureRepo: LandscapeTextureRepo) {
    class Entry(val atlas: Atlas)

    fun getPrimary(): Entry = Entry(textureRepo.skyAtlasTask.requireAtlas())
}
