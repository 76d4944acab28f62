/*
 * After the download finishes, adds a task that, on the landscape's thread, loads a Spine skeleton
 * from the downloaded directory using the given atlas and skeleton paths. obj is set only when
 * that load succeeds and is not cancelled, so it stays null after a failed or cancelled load.
 */
package landscape3

import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.TargetTask

open class SpineAssetPart(
    landscape: Landscape,
    private val atlasPath: String,
    private val skelPaths: Array<String>,
    fileName: String,
    index: Int,
) : LandscapeDownloadTask(landscape, fileName, index) {
    var obj: SpineObject? = null

    override fun onDownloadComplete() {
        val task = TargetTask(landscape.threadController) {
            SpineLoadTask(landscape.renderer, getTargetDir().path, this.atlasPath, this.skelPaths).apply {
                setOnFinishCallbackFun { e ->
                    val spineTask = e.task as SpineLoadTask
                    if (spineTask.isSuccess && !spineTask.isCancelled) {
                        this@SpineAssetPart.obj = spineTask.obj
                    }
                }
            }
        }
        add(task)
    }
}
