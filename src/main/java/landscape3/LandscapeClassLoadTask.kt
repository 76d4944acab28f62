/*
 * Resolves a landscape factory by id and falls back to the default landscape id when the requested
 * one is unknown. It then creates a LandscapeInfo and starts its sync to the main info as a child
 * task. Only when that sync succeeds does the finish callback build and initialize the landscape,
 * and then add the landscape's preload task. The landscapeLoaded flag is set from that callback
 * and read in doFinish, which logs the load time and disposes the landscape when the task was
 * cancelled.
 */
package landscape3

import landscapecontext.LandscapeContext
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import core.Log
import core.Platform
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeClassLoadTask(context: LandscapeContext, landscapeId: String) :
    LandscapeTask(context, landscapeId) {
    private lateinit var glInfo: LandscapeInfo
    /**
     * Becomes true only after landscape.initialize has run, so doFinish never logs or disposes a
     * landscape that was never initialized.
     */
    private var landscapeLoaded = false

    init {
        name = "LandscapeClassLoadTask, landscapeId=${landscapeId}"
    }

    override fun doInit() {
        super.doInit()

        val registry = context.getLandscapeRegistry()
        var factory = registry.findFactory(landscapeId)
        // An unknown id is replaced by the default id, and the field keeps it. If the default id
        // has no factory either, check throws IllegalStateException and nothing is synced.
        if (factory == null) {
            Log.w("landscape not found, id=${landscapeId}")
            landscapeId = YoModel.landscapeManager.getDefaultLandscapeId()
            factory = registry.findFactory(landscapeId)
            check(factory != null) { "landscape not found landscapeId=${landscapeId}, defaultLandscapeId=${YoModel.landscapeManager.getDefaultLandscapeId()}" }
        }

        val landscapeInfo = LandscapeInfo(landscapeId)
        glInfo = landscapeInfo

        val syncTask = landscapeInfo.syncToMainInfo()
        syncTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(e: TaskEvent) {

                // A failed sync returns before any landscape is created, so landscapeLoaded stays
                // false and doFinish skips both the log and dispose.
                if (!syncTask.isSuccess) {
                    return
                }

                setLandscape(factory.invoke())

                // The landscape may already be disposed, or the renderer shutting down, by the
                // time the sync finishes. In either case initialize and the preload task are
                // skipped.
                if (landscape.isDisposed) return
                if (context.renderer.isDisposing) return

                check(glInfo.views.isNotEmpty())
                landscape.initialize(context, glInfo)

                landscapeLoaded = true;

                val loadTask = landscape.createPreloadTask()
                add(loadTask, false)
            }
        }
        add(syncTask, false)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (landscapeLoaded) {
            val info = checkNotNull(landscape.landscapeInfoOrNull)
            Log.i("\"${info.manifest.name}\" landscape load time: ${(Platform.getTimeMs() - startMs) / 1000f} sec")
        }
        // Disposal on cancel is limited to landscapes that reached initialize; a cancel during the
        // sync leaves nothing to release.
        if (isCancelled && landscapeLoaded) {
            landscape.dispose()
        }
    }
}
