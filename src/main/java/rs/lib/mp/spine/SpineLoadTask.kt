/*
 * Loads a Spine object from a folder or zip. The atlas file, each skeleton file and the atlas PNG
 * texture are read as child tasks, then combined into a SpineObject stored in obj. All work is
 * posted to the renderer's thread, which is also where the shared loadingObjects map, keyed by a
 * hash of renderer, atlas and skeleton paths, is read and written. A later task for the same hash
 * waits for the first and copies its object instead of reading the files again.
 */
package rs.lib.mp.spine

import app.services.CrashlyticsFacade

import rs.lib.mp.file.BinaryFileLoadTask
import rs.lib.mp.file.FileOperationFactory
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.task.Task3
import rs.lib.mp.task.EmptyTask

import core.DebugFlags
import core.Log
import core.Platform

class SpineLoadTask(var renderer: MpPixiRenderer, var folder: String, var atlasPath: String, var skelPaths: Array<String>) : Task3() {
    var obj: SpineObject? = null

    override fun doInit() {
        renderer.threadController.post {
            val startTime = Platform.now()
            val hash = SpineObject.getHash(renderer, atlasPath, skelPaths.asList())
            // Another task is already loading the same object: reuse its result; one that ended
            // without an object (cancelled or failed) is loaded again.
            if (loadingObjects.containsKey(hash) && loadingObjects[hash]?.let { it.isFinished && it.obj == null } != true) {
                var task = loadingObjects[hash] ?: throw IllegalStateException("Required value was null.")
                // A finished source is copied at once; otherwise an EmptyTask child keeps this
                // task open until the source signals finish.
                if (task.isFinished) {
                    copyObject(task)
                } else {
                    var waitTask = EmptyTask()
                    add(waitTask)
                    waitTask.start()
                    // If the source ends without an object, copyObject leaves obj null, yet the
                    // wait task still completes.
                    task.onFinishSignal.add {
                        copyObject(task)
                        waitTask.done()
                    }
                }
                return@post
            }

            // Entries inside a zip archive are addressed with ':'
            var delimiter = if (folder.endsWith(".zip")) ":" else "/"
            var f = folder + delimiter

            var jsonTask = Task3()
            jsonTask.add(FileOperationFactory.createLoadTask(f + atlasPath + ".atlas"))
            for (path in skelPaths) {
                jsonTask.add(FileOperationFactory.createLoadTask(f + path))
            }

            var textureLoadTask: MpBitmapTextureLoadTask = renderer.textureManager.createTextureLoadTask(renderer, f + atlasPath + ".png", 12)
            jsonTask.add(textureLoadTask)
            // Runs once all children end. A cancelled load cancels this task, a failed one returns
            // with obj null, and the disposed check stops before a SpineObject is built for a
            // disposed renderer.
            jsonTask.onFinishCallbackFun = setOnFinishCallbackFun@{
                if (jsonTask.isCancelled) {
                    cancel()
                    return@setOnFinishCallbackFun
                }
                if (!jsonTask.isSuccess) return@setOnFinishCallbackFun
                if (!jsonTask.isFinished) {
                    CrashlyticsFacade.recordException(IllegalStateException("Spine task is not finished"))
                    cancel()
                    return@setOnFinishCallbackFun
                }

                if (renderer.threadController.isDisposed) {
                    CrashlyticsFacade.recordException(IllegalStateException("Renderer disposed already unexpectedly"))
                    cancel()
                    return@setOnFinishCallbackFun
                }

                // Child 0 is the atlas, added first, and child i holds skelPaths[i - 1]. For
                // example, two skeletons give atlas, skel0, skel1, then the texture. The loop
                // breaks at the first child that is not a BinaryFileLoadTask.
                var atlasData = (jsonTask.children[0] as BinaryFileLoadTask).bytes
                var skelData: MutableList<ByteArray> = ArrayList()
                for (i in 1 until jsonTask.children.size) {
                    if (jsonTask.children[i] !is BinaryFileLoadTask) break
                    var data = (jsonTask.children[i] as BinaryFileLoadTask).bytes
                    if (data == null) {
                        Log.warning("SpineLoadTask.doInit() Data read failed for: ${skelPaths[i - 1]}")
                        cancel()
                        return@setOnFinishCallbackFun
                    }
                    if (data.size <= 16) {
                        Log.warning("SpineLoadTask.doInit() Data is too small for: ${skelPaths[i - 1]}")
                        cancel()
                        return@setOnFinishCallbackFun
                    }

                    skelData.add(data)
                }

                var spineObject = SpineObject(renderer, atlasPath, skelPaths.asList(), atlasData, skelData)
                spineObject.setTexture(textureLoadTask.texture)
                obj = spineObject

                if (DebugFlags.enabled) {
                    var str = ""
                    for (path in skelPaths) {
                        str += path + " "
                    }
                    Log.info("{ " + str + "} loaded in " + (Platform.now() - startTime) + " ms")
                }
            }
            // Registered before the children start, so that tasks for the same hash arriving later
            // find this one and wait.
            loadingObjects[hash] = this
            add(jsonTask)
            jsonTask.start()
        }
    }


    /**
     * If the source has no object, obj stays null.
     */
    private fun copyObject(task: SpineLoadTask) {
        var obj = task.obj
        if (obj != null) {
            this.obj = obj.copy()
            this.obj?.setTexture(obj.texture)
        }
    }

    companion object {
        /**
         * Entries outlive their tasks, which lets later loads copy a finished object; remove drops
         * an entry so the next load reads the files again.
         */
        internal var loadingObjects: MutableMap<UInt, SpineLoadTask> = mutableMapOf()
        fun remove(ob: SpineObject) {
            ob.renderer.threadController.post {
                loadingObjects.remove(ob.hash)
            }
        }
    }
}
