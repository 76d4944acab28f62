package app.landscape3

import landscape.storage.StorageHelper
import yo.lib.mp.model.getLandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * Picks where the user's landscapes of a category are kept: the document storage once it is set
 * up, the app's files before that. The imported ones, whose repository is never reset, are kept
 * in the document storage wherever it can be had (they are imported only once it is set up).
 */
object LandscapeRepositoryFactory {
    fun create(category: String): LandscapeRepository {
        if (YoStorage.getLandscapeStorage().isInitialized() || category == "recent" && StorageHelper.isSafAvailable()) return DocumentsLandscapeRepository(category)
        return FileLandscapeRepository(category)
    }
}
