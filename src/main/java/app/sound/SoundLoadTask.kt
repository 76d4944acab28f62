/*
 * Loads one sound into the pool's SoundPool and finishes only when the matching load-complete
 * event arrives. doStart resolves the path, subscribes onSoundLoaded, starts the native load and
 * records the sample id. onSoundLoaded finishes the task with success or an error. doFinish
 * unsubscribes and notifies the sound.
 */
package app.sound

import i18n.Localizer
import core.AppHolder
import core.Log
import core.Platform
import app.tasks.PlatformTask
import rs.lib.mp.RsError
import rs.lib.mp.file.RemoteUrlMapper
import rs.lib.mp.task.TaskEvent
import java.io.FileNotFoundException

class SoundLoadTask(private val pool: SoundPoolManager, private val sound: PooledSound, private val path: String) : PlatformTask() {
    private fun onSoundLoaded(event: AndroidSoundLoadEvent) {
        Platform.mainThread.checkThread()
        // The signal is shared by all loads in the pool, so events for other samples are skipped.
        if (sound.soundId != event.sampleId) return
        val status = event.status
        if (status != 0) {
            val fail = RsError(
                "error",
                Localizer.translate("Error"),
                "status=$status"
            )
            errorFinish(fail)
            return
        }
        done()
    }

    override fun doFinish(e: TaskEvent) {
        pool.soundLoadEvent.remove(::onSoundLoaded)
        sound.onLoadTaskFinished(this)
    }

    override fun doStart() {
        var fileName = path
        // A path without an extension gets ".mp3", so "click" becomes "click.mp3".
        if (RemoteUrlMapper.getFileExtension(fileName) == null) {
            fileName += ".mp3"
        }
        // Plain relative names are looked up in the assets folder
        var local = !fileName.contains("://") && !fileName.startsWith("/")
        if (!local && fileName.startsWith("assets://")) {
            fileName = fileName.substring(9)
            local = true
        }
        pool.soundLoadEvent.add(::onSoundLoaded)

        var priority = 1
        var soundId: Int
        if (local) {
            val assetManager = AppHolder.context.assets
            try {
                val afd = assetManager.openFd(pool.manager.assetsPath + "/" + fileName)
                soundId = afd.use { pool.native.load(it, priority) }
            } catch (ex: FileNotFoundException) {
                val msg = ex.message
                val error = RsError(
                    "error",
                    Localizer.translate("Error"),
                    "status=$msg"
                )
                Log.error("Sound load error, path=" + path)
                errorFinish(error)
                return
            }
        } else {
            soundId = pool.native.load(fileName, priority)
        }
        sound.soundId = soundId
        pool.addSound(sound, sound.soundId, path)
        // SoundPool loads asynchronously, so the task must still be running here. Only
        // onSoundLoaded or the error paths finish it.
        if (this.isFinished) {
            error("Finished too early unexpectedly")
        }
    }
}
