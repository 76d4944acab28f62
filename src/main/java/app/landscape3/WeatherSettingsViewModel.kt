package app.landscape3

import rs.lib.mp.file.LocalFile
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeUtils
import java.io.File

/**
 * Moves the landscapes the user made out of the legacy folder on external storage into the app's
 * own folder of authored landscapes, and keeps the old id of each moved landscape mapped to its
 * new id.
 */
class WeatherSettingsViewModel {
    private val idMap = HashMap<String, String>()

    private fun legacyFiles(): List<File> {
        val files = LocalFile(Disk.getStorageDirPath(Disk.STORAGE_AUTHORED_LANDSCAPES_LEGACY)).listFiles() ?: return emptyList()
        return files.filter { !it.name.startsWith(".") }
    }

    fun needsMigration(): Boolean = legacyFiles().isNotEmpty()

    /**
     * True when every legacy landscape was moved.
     */
    fun migrate(): Boolean {
        val dir = LandscapeUtils.getAuthoredLandscapesDir()
        dir.mkdirs()
        var ok = true
        for (file in legacyFiles()) {
            val target = File(dir, file.name)
            if (!file.renameTo(target) && !(runCatching { file.copyRecursively(target) }.getOrDefault(false) && file.deleteRecursively())) {
                ok = false
                continue
            }
            idMap[LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(file.path)] = LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(target.path)
        }
        return ok
    }

    fun migrationMap(): MutableMap<String, String> = idMap
}
