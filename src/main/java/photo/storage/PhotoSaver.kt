package photo.storage

/**
 * Writes a photo landscape to the device; [save] gives the path of what it wrote.
 */
abstract class PhotoSaver {
    var isSaved = false
        protected set

    /**
     * Whether a landscape of the same name is written over.
     */
    protected var overwriteExisting = false

    fun setOverwrite(overwrite: Boolean) {
        overwriteExisting = overwrite
    }

    abstract fun save(): String?
}
