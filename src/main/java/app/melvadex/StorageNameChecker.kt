/*
 * Checks landscape names against the SAF storage's MY directory, which is found or created once on
 * construction.
 */
package app.melvadex

import photo.LandscapeFolders
import androidx.documentfile.provider.DocumentFile
import yo.lib.mp.model.getLandscapeStorage
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

internal class StorageNameChecker : LandscapeNameChecker {
    private val dir: DocumentFile = YoStorage.getLandscapeStorage().findOrCreateDir(LandscapeStorage.StorageDirType.MY)
            ?: throw Exception("Problem accessing my dir");

    override fun isNameTaken(landscapeName: String): Boolean {
        // The name is sanitized first, so it is taken when its sanitized form already names a
        // child of the directory.
        val landscapeName = LandscapeFolders.sanitize(landscapeName)
        return dir.findFile(landscapeName) != null
    }
}
