package yo.lib.mp.model.landscape

import rs.lib.mp.task.Task3

/**
 * Writes one of the user's landscapes into its folder: the manifest, the photo and the sky mask
 * when they were given, and an empty ".nomedia" file when asked, so that galleries skip the
 * folder. What is set before the start is what gets written.
 */
class SaveLandscapeToFolderTask(
    private val repository: LandscapeDiskRepository,
    private val landscapeId: String,
) : Task3() {
    var isIncludeNomediaFile = false

    private var photoJpg: ByteArray? = null

    private var maskPng: ByteArray? = null

    fun getLandscapeId(): String = landscapeId

    fun setPhotoJpg(value: ByteArray) {
        photoJpg = value
    }

    fun setMaskPng(value: ByteArray) {
        maskPng = value
    }

    override fun doInit() {
        val manifest = LandscapeInfoCollection.get(landscapeId).manifest
        add(repository.saveFile(landscapeId, LandscapeManifestDiskLoadTask.MANIFEST_FILE_NAME, manifest.serializeToString()))
        photoJpg?.let { add(repository.saveFile(landscapeId, it, "photo.jpg", "image/jpeg")) }
        maskPng?.let { add(repository.saveFile(landscapeId, it, "mask.png", "image/png")) }
        if (isIncludeNomediaFile) {
            add(repository.saveFile(landscapeId, ".nomedia", ""))
        }
    }
}
