package yo.lib.mp.model.landscape

import rs.lib.mp.file.LocalFile
import yo.lib.mp.model.Disk

object LandscapeUtils {
    /**
     * The folder that holds the landscapes the user made.
     */
    fun getAuthoredLandscapesDir(): LocalFile = Disk.getStorageDir(Disk.STORAGE_AUTHORED_LANDSCAPES_FILES)
}
