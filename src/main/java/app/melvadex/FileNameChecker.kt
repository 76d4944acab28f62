/*
 * Checks whether a landscape name already exists in a local folder chosen by folder id.
 */
package app.melvadex

import photo.LandscapeFolders
import core.AppHolder
import java.io.File

internal class FileNameChecker(folderId: Int) : LandscapeNameChecker {
    private val directory: File = LandscapeFolders(AppHolder.getContext()).pathFor(folderId).let {
        val file = File(it)
        // Construction throws if the folder is missing and cannot be created.
        if (!file.exists() && !file.mkdirs()) throw Exception("Problem accessing my dir")
        file
    };

    override fun isNameTaken(landscapeName: String): Boolean {
        val landscapeName = LandscapeFolders.sanitize(landscapeName)
        return File(directory, landscapeName).exists()
    }
}
