package app.resources2

import util.NameHashes
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Names the thumbnail file of a landscape after its id.
 */
object LandscapeFileNamer {
    fun fileNameFor(info: LandscapeInfo): String = NameHashes.formatHash(NameHashes.hash(info.id)) + ".png"
}
