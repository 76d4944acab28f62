package yo.lib.mp.model.landscape

import rs.lib.mp.task.Task2

/**
 * Where the user's own landscapes are kept: a new landscape gets an id (its folder), and its files
 * are written into that folder.
 */
interface LandscapeDiskRepository {
    fun acquireNewId(): AcquireNewLandscapeIdTask

    fun saveFile(landscapeId: String, fileName: String, text: String): Task2

    fun saveFile(landscapeId: String, data: ByteArray, fileName: String, mimeType: String): Task2

    /**
     * Removes the landscape's folder; the task is named by the landscape id.
     */
    fun deleteLandscape(landscapeId: String): Task2
}
