/*
 * Downloads a versioned zip archive and unpacks it into a directory named after the file and
 * version. The init block wires a FileDownloadClientTask whose builder yields the inner
 * DownloadTask, adds a purge timeout when a purge is pending, and calls onDownloadComplete when
 * the client succeeds. DownloadTask treats an already extracted directory as the result. Otherwise
 * it unzips the downloaded archive, rejects entries that already exist, and deletes older
 * versions. doStart registers the task with FilePurgeManager before its children start.
 */
package rs.lib.mp.file

import core.Log
import i18n.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import app.services.CrashlyticsFacade

open class ZipDownloadTask(val fileName: String, private val version: Int, serverDirUrl: String, localDirPath: String): Task3() {
	private val downloadTask: FileDownloadClientTask;
	private var manual = false
	public var requiredFiles: List<String>? = null;

	init {
		val task = FileDownloadClientTask("$serverDirUrl/${fileName}_${version}" + ".zip", LocalFile(ServerConfig.rootDir, localDirPath));
		downloadTask = task;
		task.manual = this.manual;
		task.builder = FileDownloadMasterTask.Builder {
			this.createMasterTask()
		}
		val extraDir = ServerConfig.extraDir;
		if(extraDir != null) {
			task.extraLoadDir = LocalFile(extraDir, localDirPath);
		}

		task.onFinishCallbackFun = { e: TaskEvent ->
			onClientTaskFinished(task, this, e)
		};
		name = "ZipDownloadTask()";
		var timeoutTask = FilePurgeManager.createTimeout();
		if (timeoutTask != null) {
			this.add(timeoutTask, false, "successive");
		}
		this.add(downloadTask);
	}

	private fun createMasterTask(): FileDownloadMasterTask {
		return DownloadTask()
	}

    private fun onClientTaskFinished(clientTask: FileDownloadClientTask, zipTask: ZipDownloadTask, e: TaskEvent) {
		if (clientTask.isSuccess) {
			zipTask.onDownloadComplete();
		}
    }

	protected open fun onDownloadComplete() {
	}

	fun getMasterTargetDir(): LocalFile {
		// Valid only after the client has started with a master built by this builder; otherwise
		// the cast throws.
		return (downloadTask.masterTask as DownloadTask).targetDir
	}

	fun setManual(manual: Boolean) {
		this.manual = manual
		downloadTask.manual = manual
	}

	override fun doStart() {
		// watch throws unless this task is already running, so this relies on that state being set
		// before doStart runs.
		FilePurgeManager.watch(this);
		super.doStart();
	}

	private inner class DownloadTask : FileDownloadMasterTask() {
		lateinit var targetDir: LocalFile
		override fun tryUseExistingFile(): Boolean {
			val dirName = "${fileName}_${version}"
			// When true is returned here, resultFile stays null and no download child exists, so
			// onResultReady is skipped and users read targetDir.
			var targetDir = LocalFile(dir.getPath(), dirName)
			this.targetDir = targetDir
			if (targetDir.exists()) {
				val files = checkNotNull(targetDir.listFiles())
				// The primary directory must be non-empty and contain every required file; a null
				// requiredFiles list accepts any content.
				if (files.isNotEmpty() && (requiredFiles?.all { name ->  LocalFile(targetDir.getPath(), name).exists()  } ?: true)) {
					return true
				}
			}
			// Fall back to the extra load directory when one is set
			val extraDir = extraLoadDir
			if (extraDir == null) return false
			if (extraDir != null) {
				targetDir = LocalFile(extraDir.getPath(), dirName)
			}
			if (!targetDir.exists()) return false;
			if (!(requiredFiles?.all { name ->  LocalFile(targetDir.getPath(), name).exists()  } ?: true)) {
				return false
			}
			this.targetDir = targetDir;
			return true
		}

		override fun onResultReady() {
			val resultFile = checkNotNull(this.resultFile);
            Log.info("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: " + resultFile);
		    if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            // Runs from doFinish after a successful download, with resultFile being the downloaded
            // zip.
            this.unzipFiles(resultFile);
        }

		private fun purgeOldVersions() {
			val files = this.dir.listFiles();
            if (files == null) {
                return;
            }
            for (file in files) {
                val name = file.getName();
                Log.info("file: " + file.getName());
                val index = name.indexOf(fileName);
                if (index == 0) {
                    // For fileName "land", "land_2.zip" yields "2"; since 2 differs from version
                    // 3, the file is deleted, while "land_3" yields 3 and is kept. A name like
                    // "landx_1" yields "_1", which fails toInt and is only logged.
                    var versionIndexString = name.substring(fileName.length + 1);
                    val separatorIndex = versionIndexString.indexOf(".");
                    if (separatorIndex != -1) {
                        versionIndexString = versionIndexString.substring(0, separatorIndex);
                    }
                    var versionIndex: Int;
					try {
                		versionIndex = versionIndexString.toInt();
					} catch (e: NumberFormatException) {
						CrashlyticsFacade.logException(IllegalStateException("Unexpected versionIndex, name=$name, versionIndexString=$versionIndexString"));
						continue;
					}
                    if (version != versionIndex) {
                        Log.info("old version file detected, name=" + name + ", purging...");
                        file.delete();
                    }
                }
            }
        }

		private fun failWithError(message: String, details: String) {
            Log.warning("SpriteTreeServerLoadTask.unzipFiles(), $message, zipUrl=${this.resultFile}, ${details}");
			// Removes the archive and the partly extracted directory before reporting the
			// localized error.
			checkNotNull(this.resultFile).delete();
            val dirName = "${fileName}_${version}"
            var dir = LocalFile(this.dir.getPath(), dirName);
            if (dir.exists()) {
				dir.delete();
			}
			this.errorFinish(RsError("error", Localizer.localize("Landscape load error")));
        }

		private fun cleanUp() {
			this.purgeOldVersions();
        }

	    private fun unzipFiles(zipFile: LocalFile) {
        	val outDir = targetDir;
            var fileCount = 0;
            var failed = false;
            // The callback approves each entry name and counts it; after a clash it calls
            // failWithError once and returns null for all later entries.
            val error = ZipFileUtils.extractZip(zipFile, outDir, { outFileName: String ->
                if (failed) {
                    null
                } else if (LocalFile(outDir.getPath(), outFileName).exists()) {
                    failed = true;
                    failWithError("file already exists", "outFileName=" + outFileName);
                    null
                } else {
                    fileCount++;
                    outFileName
                }
            });
            if (failed) {
                return;
            }
            if (error != null) {
				this.failWithError(checkNotNull(error.message), checkNotNull(error.details));
                return;
            }

            val files = checkNotNull(outDir.listFiles());
            // The directory must hold exactly the approved entries; this is checked after
            // extraction, before the zip is deleted and old versions are purged.
            check(files.size == fileCount);

            zipFile.delete();
            cleanUp();
        }
	}
}
