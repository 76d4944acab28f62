package yo.lib.mp.model

import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * The same folder as [landscapeStorage], for callers that ask for it by a call.
 */
fun YoStorage.getLandscapeStorage(): LandscapeStorage = landscapeStorage
