/*
 * Loads a photo landscape from a URL. doInit builds the landscape with the context's photo
 * landscape factory and initializes it with a new LandscapeInfo whose default view asks for a sky.
 * It then adds the landscape's preload task as a child and hands the landscape to the base task. A
 * task that ends cancelled disposes the landscape.
 */
package landscape3

import build.BuildFlags
import landscapecontext.LandscapeContext
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class PhotoLandscapeLoadTask(context: LandscapeContext, url: String) : LandscapeTask(context, url
) {
    private val url: String


    init {
        // Construction is allowed only on the renderer's thread, which assertThread checks.
        context.renderer.threadController.assertThread()
        this.url = url
        name = "PhotoLandscapeLoadTask, uri:" + url.toString()
    }

    private fun createLandscapeInfo(): LandscapeInfo {
        val k = BuildFlags.getScale()
        val info = LandscapeInfo(url.toString())
        val manifest = LandscapeManifest()
        val modelInfo = manifest.defaultView
        modelInfo.wantSky = true
        // Size scales with the build scale, for example k = 2 gives 2048 by 1536.
        modelInfo.width = (1024 * k).toInt()
        modelInfo.height = (768 * k).toInt()
        info.manifest = manifest
        return info
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (isCancelled) {
            landscape.dispose()
        }
    }

    override fun doInit(
    ) {
        super.doInit()
        val photoLandscapeFactory = context.getPhotoLandscapeFactory()
        // Fails with this message when the context has no photo landscape factory.
        checkNotNull(photoLandscapeFactory) { "LandscapeContext.photoLandscapeFactory is not set" }
        val landscape = photoLandscapeFactory.invoke(url)
        val info = createLandscapeInfo()
        landscape.initialize(context, info)
        val task = landscape.createPreloadTask()
        task.progressable = false
        add(task, false)
        setLandscape(landscape)
    }

}
