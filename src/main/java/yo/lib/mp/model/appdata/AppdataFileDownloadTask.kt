/*
 * Downloads one appdata file from the appdata server into appdata storage and records, as it
 * starts, when that file may be purged.
 */
package yo.lib.mp.model.appdata

import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.file.LocalFile
import rs.lib.mp.file.RemoteUrlMapper
import rs.lib.mp.file.ServerConfig
import yo.lib.mp.model.YoModel

class AppdataFileDownloadTask(
    val path: String,
    val expirationAgeMs: Long
) : FileDownloadClientTask(AppdataServer.SERVER_URL + "/" + path, LocalFile(ServerConfig.storageDir, "appdata/" + RemoteUrlMapper.removeParameters(path))) {
    init {
        val extraStorageDir = ServerConfig.extraStorageDir
        // An extra load location under extraStorageDir is set only when that directory exists.
        extraLoadDir = if (extraStorageDir != null) LocalFile(extraStorageDir, "appdata/" + RemoteUrlMapper.removeParameters(path)) else null
    }

    override fun doStart() {
        FilePurgeManager.watch(this)
        // Usage is recorded before the download runs, pushing the file's expiration to now plus
        // expirationAgeMs.
        YoModel.appdataRepo.markFileUsage(path, expirationAgeMs)
        super.doStart()
    }
}
