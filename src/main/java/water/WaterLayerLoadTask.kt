/*
 * Loads the water layer's resources. It first marks the animation and normal packs as used, then
 * runs a group that downloads the normal and animation zip packs and the foam, noise and ice
 * images. When the normal pack finishes successfully, its ripple texture is loaded on the layer's
 * thread. When the whole task finishes, the animation data is loaded on success and the layer is
 * refreshed in every case. Starting the task also registers it with the landscape.
 */
package water

import core.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.file.ZipDownloadTask
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TargetTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.appdata.AppdataServer

class WaterLayerLoadTask(private val waterLayer: WaterLayer): Task3() {
    private val waterUrl: String = AppdataServer.SERVER_URL + "/water"
    private val appdataPath = "appdata/water"
    private lateinit var normalTask: ZipDownloadTask
    private lateinit var animTask: ZipDownloadTask

    fun getWaterLayer(): WaterLayer {
        return waterLayer
    }

    override fun doFinish(event: TaskEvent) {
        if (isSuccess) {
            // animTask is assigned only inside the builder, so this read relies on the build
            // having run before the task finishes.
            waterLayer.loadGeoWavesAnimationData(animTask.getMasterTargetDir().path)
        }
        waterLayer.refresh()
        super.doFinish(event)
    }

    override fun doInit() {
        // Building is deferred to the builder, which is passed to TargetTask together with the
        // platform thread controller.
        add(TargetTask(Platform.getThreadController(), object : TaskBuilder{
            override fun build(): Task2? {
                markFilesUsed()
                val group = Task3()
                group.name = "WaterLayerLoadTask.c"

                normalTask = ZipDownloadTask("normal", 0, waterUrl, appdataPath)
                normalTask.setOnFinishCallbackFun(::onNormalTaskFinish)
                group.add(normalTask)

                animTask = ZipDownloadTask("anim", 0, waterUrl, appdataPath)
                group.add(animTask)
                group.add(AppdataFileDownloadTask("water/foam_0.jpg", 604800000L))
                group.add(AppdataFileDownloadTask("water/noise_0.jpg", 604800000L))
                group.add(AppdataFileDownloadTask("water/ice_0.jpg", 604800000L))
                return group
            }

        }))
    }

    override fun doStart() {
        super.doStart()
        // Posting moves the registration with the landscape onto the water layer's thread.
        waterLayer.threadController.post {
            waterLayer.landscapeView.landscape.addTask(this)
        }
    }

    private fun markFilesUsed() {
        Platform.getThreadController().assertThread()
        val repo = YoModel.appdataRepo
        repo.markFileUsage("water/anim_0", 604800000L)
        repo.markFileUsage("water/normal_0", 604800000L)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onNormalTaskFinish(event: Event) {
        // A failed normal download skips the ripple texture. The texture path joins the pack
        // directory with the file name from waterConfig.normals.
        if (normalTask.isSuccess) {
            waterLayer.threadController.post {
                waterLayer.loadTexture(WaterLayer.TextureType.RIPPLE, normalTask.getMasterTargetDir().path + "/" + waterLayer.waterConfig.normals)
            }
        }
    }
}
