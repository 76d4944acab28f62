/*
 * Records, per appdata file path, a GMT expiration time in the options database, written
 * asynchronously on the platform task scope.
 */
package yo.lib.mp.model.appdata

import core.Platform
import rs.lib.mp.task.ScopedTask
import time.TimeUtils
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class AppdataRepository {
    fun markFileUsage(filePath: String, expirationAgeMs: Long) {
        // Expiration is the current time plus the given age, in milliseconds.
        setFileExpirationGmt(filePath, TimeUtils.getCurrentTimeMs() + expirationAgeMs)
    }

    fun setFileExpirationGmt(filePath: String, expirationMs: Long) {
        val gmtSring = TimeUtils.formatGmt(expirationMs)
          ?: throw IllegalStateException("gmtString is null")
        val task = InsertTask(filePath, gmtSring)
        // The insert runs as a ScopedTask, so the record may be written after this method returns.
        task.start()
    }

    private class InsertTask(private val filePath: String, private val expirationGmt: String) : ScopedTask(Platform.getTaskScope()) {
        override fun doRun() {
            MpOptionsDatabaseAccess.INSTANCE.db.appdataFilesQueries.insertAppdataFile(filePath, expirationGmt)
        }
    }

    companion object {
        /**
         * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        const val LANDSCAPE_EXPIRATION_AGE_MS = 7 * 24 * 60 * 60 * 1000L
        const val TEXTURE_EXPIRATION_AGE_MS = 7 * 24 * 60 * 60 * 1000L
    }
}
