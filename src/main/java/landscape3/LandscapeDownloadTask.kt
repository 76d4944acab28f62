package landscape3

import rs.lib.mp.file.LocalFile
import rs.lib.mp.file.ZipDownloadTask
import yo.lib.mp.model.appdata.AppdataServer

/**
 * Downloads "<fileName>_<version>.zip" from the appdata server's folder of the landscape and
 * unpacks it into the landscape's appdata folder, where [getTargetDir] finds the files once the
 * task has succeeded.
 */
open class LandscapeDownloadTask(protected val landscape: Landscape, fileName: String, version: Int) :
    ZipDownloadTask(
        fileName,
        version,
        AppdataServer.LANDSCAPE_ROOT_URL + "/" + landscapePath(landscape),
        "appdata/landscape/" + landscapePath(landscape)
    ) {

    /**
     * The files the unpacked folder must hold; a folder that has them all is used without a
     * download.
     */
    fun setFileNames(names: List<String>) {
        requiredFiles = names
    }

    fun getTargetDir(): LocalFile = getMasterTargetDir()

    /**
     * The name the unpacked files start with
     */
    fun getDirName(): String = fileName

    companion object {
        private fun landscapePath(landscape: Landscape): String =
            AppdataServer.resolveNativeLandscapePath(landscape.requiredInfo.id)
    }
}
