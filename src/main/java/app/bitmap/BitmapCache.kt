package app.bitmap

import graphics.RsBitmap

/**
 * Bitmaps by key (an asset or file path, or a resource key) and the loads running for them; used
 * on the main thread.
 */
object BitmapCache {
    @JvmField
    var logEnabled = false

    private val tasks = HashMap<String, BitmapLoadTask>()
    private val bitmaps = HashMap<String, RsBitmap>()

    fun isLogEnabled(): Boolean = logEnabled

    fun keyOf(resourceId: Int): String = "resource:$resourceId"

    fun addTask(task: BitmapLoadTask) {
        tasks[task.getKey()] = task
    }

    /**
     * Unregisters the load; a bitmap it finished with stays cached under its key.
     */
    fun removeTask(task: BitmapLoadTask) {
        val key = task.getKey()
        if (tasks[key] === task) tasks.remove(key)
        val bitmap = task.bitmap
        if (bitmap != null && !task.isCancelled) bitmaps[key] = bitmap
    }

    fun findTaskByPath(path: String): BitmapLoadTask? = tasks[path]

    fun findTaskByResource(resourceId: Int): BitmapLoadTask? = tasks[keyOf(resourceId)]

    fun getBitmapByPath(path: String): RsBitmap? = bitmaps[path]

    fun getBitmapByResource(resourceId: Int): RsBitmap? = bitmaps[keyOf(resourceId)]

    /**
     * Drops the entry and frees its pixels.
     */
    fun releaseByPath(path: String) {
        bitmaps.remove(path)?.release()
    }

    fun releaseByResource(resourceId: Int) {
        bitmaps.remove(keyOf(resourceId))?.release()
    }

    /**
     * Drops the entry; its holder keeps the pixels.
     */
    fun removeByPath(path: String) {
        bitmaps.remove(path)
    }

    fun removeByResource(resourceId: Int) {
        bitmaps.remove(keyOf(resourceId))
    }

    fun hasItems(): Boolean = bitmaps.isNotEmpty() || tasks.isNotEmpty()

    /**
     * The keys of the cached bitmaps and running loads, one a line.
     */
    fun dumpItems(): String = (bitmaps.keys + tasks.keys).joinToString("\n")
}
