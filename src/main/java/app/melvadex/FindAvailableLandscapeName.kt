/*
 * A task that finds the first unused landscape name of the form p<n>, starting one above the saved
 * counter, and exposes both the name and its number. The checker decides whether a name is taken,
 * and createStorage chooses a local-folder or SAF checker.
 */
package app.melvadex

import landscape.storage.StorageHelper
import rs.lib.mp.RsError
import rs.lib.mp.task.FunctionTask
import core.Log
import yo.lib.mp.model.getLandscapeStorage
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.storage.YoStorage

class FindAvailableLandscapeName(private val checker: LandscapeNameChecker) : FunctionTask() {
    private var landscapeName: String? = null
    private var counter: Long = 0L

    override fun doRun() {
        var n = GeneralSettings.getSavedMelvaDexCounter().toLong()
        while (true) {
            // Example: with a saved counter of 4 the task tries p5, then p6 and so on until the
            // checker reports a free name.
            n += 1
            if (n >= Long.MAX_VALUE) break
            val name = "p$n"
            try {
                if (checker.isNameTaken(name)) continue
                setLandscapeName(name)
                counter = n
                break
            } catch (e: Exception) {
                Log.error(e)
                // Any checker exception ends the search with no name.
                break
            }
        }
        // No name is set when the checker threw or the count reached Long.MAX_VALUE, so the task
        // finishes with an error.
        if (getResult() == null) {
            errorFinish(RsError("FindAvailableLandscapeName", "Problem finding available name"))
        }
    }

    fun getCounter(): Long {
        return counter
    }

    override fun getResult(): String? {
        return landscapeName
    }

    fun setLandscapeName(name: String?) {
        this.landscapeName = name
    }

    companion object {
        /**
         * A non-zero i is used directly as the folder id; with 0, the SAF checker is used when
         * that storage is initialized, otherwise local folder 6, or folder 1 without SAF.
         */
        fun createStorage(i: Int): LandscapeNameChecker {
            return when {
                i != 0 -> FileNameChecker(i)
                StorageHelper.isSafAvailable() -> {
                    if (YoStorage.getLandscapeStorage().isInitialized()) {
                        StorageNameChecker()
                    } else {
                        FileNameChecker(6)
                    }
                }
                else -> FileNameChecker(1)
            }
        }
    }
}
