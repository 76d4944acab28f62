package app.landscape3

import yo.lib.mp.model.getLandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * Picks where the user's landscapes of a category are kept: the document storage once it is set
 * up, the app's files before that.
 */
object LandscapeRepositoryFactory {
    fun create(category: String): LandscapeRepository {
        if (YoStorage.getLandscapeStorage().isInitialized()) return DocumentsLandscapeRepository(category)
        return FileLandscapeRepository(category)
    }
}
