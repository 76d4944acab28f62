/*
 * Purges appdata files by comparing the files on disk with the recorded expiration entries.
 * doStart loads the entries; onFileEntitiesReady walks the appdata directory under filesDir,
 * matches each file to the first entry whose path is a prefix of it or extends it, and collects
 * paths that are expired or have no entry. Without extra storage those paths are deleted at once;
 * otherwise SafeMoveFilesTask moves them to extra storage and onMoveFiles finishes the task.
 * Expired entries are kept in expiredEntities, and cleanExpiredEntities drops from that list those
 * past their expiration.
 */
package yo.lib.mp.model.appdata

import android.content.Context
import core.AppHolder
import core.Log
import files.SafeMoveFilesTask
import rs.lib.mp.file.ServerConfig
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.services.CrashlyticsFacade
import app.storage.AppdataFile
import time.TimeUtils
import yo.lib.mp.model.options.GeneralOptions
import java.io.File
import java.util.Arrays

/**
 * Moves expired or unrecorded appdata files out of the app files directory.
 */
class PurgeAppdataFilesTask : Task2() {
    /**
     * If true, every recorded file is treated as expired.
     */
    var debugPurgeAll = false
    /**
     * Expired records found by the last scan; null until onFileEntitiesReady runs.
     */
    private var expiredEntities: ArrayList<AppdataFile>? = null
    private val onMoveFiles: FinishCallback = object : FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val t = event.task as SafeMoveFilesTask
            val okCopyFiles = t.isCopySuccess
            // On a failed copy the failure is reported and the task ends without touching
            // expiredEntities.
            if (!okCopyFiles) {
                val cs = CrashlyticsFacade
                cs.setString("copiedFiles", Arrays.toString(t.paths))
                cs.recordException(Exception("Failed to copy files"))
                done()
                return
            }
            val ok = t.isSuccess
            Log.log(
                """
    PurgeAppdataFilesTask. Files moved, okCopyFiles=$okCopyFiles, ok=$ok
    srcDir=${t.srcDir}
    dstDir=${t.dstDir}
    paths=${t.paths.joinToString("\n")}
    """.trimIndent()
            )
            cleanExpiredEntities()
            done()
        }
    }

    /**
     * Removes from the held list, not from storage, each entry whose expiration time is before
     * now; does nothing when no scan has run.
     */
    private fun cleanExpiredEntities() {
        val now = TimeUtils.getCurrentTimeMs()
        val entities = expiredEntities ?: return
        val i: MutableIterator<AppdataFile> = entities.iterator()
        while (i.hasNext()) {
            val entity: AppdataFile = i.next()
            val expiresAt = TimeUtils.parseGmt(entity.expirationGmt)
            if (now > expiresAt) {
                i.remove()
            }
        }
    }

    private fun deepCollectFiles(dir: File, result: ArrayList<File>) {
        // The filter serves only as a walker: it recurses into directories, adds every other entry
        // to result and returns false, so the array listFiles returns is discarded.
        dir.listFiles { dir, name ->
            if (name == null) return@listFiles false
            val file = File(dir, name)
            if (file.isDirectory) {
                deepCollectFiles(file, result)
                return@listFiles false
            }
            result.add(file)
            return@listFiles false
        }
    }

    private fun loadAppdataFileEntities() {
        val task = LoadAppdataFileEntities()
        task.onFinishCallback = object : FinishCallback {
            override fun onFinish(event: TaskEvent) {
                onFileEntitiesReady(task.entities)
            }
        }
        task.start()
    }

    internal fun onFileEntitiesReady(entities: List<AppdataFile>) {
        val context: Context = AppHolder.context
        val now = TimeUtils.getCurrentTimeMs()
        // Files are collected from filesDir/appdata; a missing directory yields no files and the
        // task finishes with nothing to purge.
        val appdataDir = File(context.filesDir, "appdata")
        val allFiles = ArrayList<File>()
        deepCollectFiles(appdataDir, allFiles)
        val expiredRelativePaths = ArrayList<String>()
        Log.log("Purging AppData files...")
        val parentPath = appdataDir.path
        val newExpiredEntities = ArrayList<AppdataFile>()
        for (file in allFiles) {
            val path = file.path
            val startsWith = path.startsWith(parentPath)
            if (!startsWith) {
                val reporter = CrashlyticsFacade
                reporter.setString("path", path)
                reporter.setString("parentPath", parentPath)
                throw IllegalStateException("path doesn't start with parentPath")
            }
            // The extra character skips the separator: "/data/files/appdata/a/b.jpg" under
            // "/data/files/appdata" gives "a/b.jpg".
            val relativePath = file.path.substring(appdataDir.path.length + 1)
            var fileEntityFound = false
            for (entity in entities) {
                // An entry matches when either path is a prefix of the other; only the first
                // matching entry is used because of the break below.
                if (!relativePath.startsWith(entity.filePath) && !entity.filePath.startsWith(relativePath)) {
                    continue
                }
                val expiresAt = TimeUtils.parseGmt(entity.expirationGmt)
                val isExpired = now > expiresAt || debugPurgeAll
                // A match only because the entry path extends the file path counts as found but is
                // never checked for expiration.
                if (relativePath.startsWith(entity.filePath)) {
                    if (isExpired) {
                        newExpiredEntities.add(entity)
                        Log.log("$relativePath expired")
                        // A file inside an expired directory entry adds the entry's directory
                        // once, e.g. "x/a.jpg" and "x/b.jpg" under entry "x" add only "x"; any
                        // other prefix match adds the file itself.
                        if (relativePath.startsWith(entity.filePath + "/")) {
                            if (!expiredRelativePaths.contains(entity.filePath)) {
                                expiredRelativePaths.add(entity.filePath)
                            }
                        } else {
                            expiredRelativePaths.add(relativePath)
                        }
                    } else {
                        val daysLeft = (expiresAt - now) / 86_400_000f
                        Log.log("$relativePath expires in $daysLeft days")
                    }
                }
                fileEntityFound = true
                break
            }
            // Set for each file to the one list that gathers the expired records of every file
            // checked.
            expiredEntities = newExpiredEntities
            // A file with no matching entry is reported and purged as well, unless its path was
            // already added.
            if (!fileEntityFound && !expiredRelativePaths.contains(relativePath)) {
                val cs = CrashlyticsFacade
                cs.setString("relativePath", relativePath)
                cs.setInt("installVersionCode", GeneralOptions.installVersionCode)
                cs.recordException(Exception("file entity not found"))
                Log.log("$relativePath file missing in records")
                expiredRelativePaths.add(relativePath)
            }
        }
        if (expiredRelativePaths.size == 0) {
            Log.log("No files to purge. Done.")
            done()
            return
        }
        val srcDir = File(context.filesDir, "appdata")
        // Purged files are moved into extra storage rather than deleted; a device without extra
        // storage deletes them, as nothing could load them from there.
        val extraStorageDir = ServerConfig.extraStorageDir
        if (extraStorageDir == null) {
            // Each expired path is removed recursively, so a directory entry removes its whole
            // subtree.
            expiredRelativePaths.forEach { File(srcDir, it).deleteRecursively() }
            cleanExpiredEntities()
            done()
            return
        }
        val dstDir = File(extraStorageDir, "appdata")
        val files = java.util.ArrayList<String>(expiredRelativePaths)
        // Paths stay relative, so the same layout is rebuilt under extra storage's appdata
        // directory.
        val t = SafeMoveFilesTask(srcDir, dstDir, files.toTypedArray())
        t.onFinishCallback = onMoveFiles
        t.start()
    }

    override fun doStart() {
        loadAppdataFileEntities()
    }
}
