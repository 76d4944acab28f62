/*
 * Loads one sprite tree per season and swaps it into this part's display object. Each load is a
 * RenderableTexture task, read from bundled files when fileResidence is 1 or downloaded when
 * setLandscape has set it to 2. The shared loadFinishListener installs the finished tree and, if
 * attached, makes its root the container; when a landscape stub was showing, the tree fades in
 * over 600 ms and then the stub is removed. Season changes go through updateSeasonLoad, which
 * skips a season already loaded or loading. A renderer reload request restarts loading at once, or
 * on the next attach if detached. seasonLoadTask and loadingSeasonId are set together and cleared
 * together.
 */
package landscape.element

import app.services.CrashlyticsFacade
import app.time.GuideTimer
import landscape3.Landscape
import landscape3.SpriteTreeDownloadTask
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.file.RemoteUrlMapper
import rs.lib.mp.file.ServerConfig
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.TextureBinding
import rs.lib.mp.pixi.RenderableTexture
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask
import core.DebugFlags
import core.Log
import core.Platform
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.location.climate.SeasonMap

/**
 * Season book that loads a sprite tree for the current season.
 *
 * Shows a landscape stub until the sprite tree is loaded, then fades the sprite tree in.
 */
abstract class SpriteTreeSeasonBook(name: String) : SeasonBookBase(name) {
    /**
     * True only between addSpriteTree and the next resetSpriteTree.
     */
    @JvmField
    protected var spriteTreeAttached: Boolean = false
    /**
     * At most one load is in flight; it is cleared in finishSeasonLoad, and a new load cancels it
     * first.
     */
    private var seasonLoadTask: RenderableTexture? = null
    private var loadingSeasonId: String? = null
    private var seasonFadeTimer: GuideTimer? = null
    /**
     * Runs from 0 to 1 during a fade; applySeasonAlpha writes it to the container alpha.
     */
    private var seasonFadeAlpha = 0f
    /**
     * Set when a reload request arrives while detached; onAttachDob consumes it and restarts
     * loading.
     */
    private var reloadPending = false
    /**
     * Set by the task's start signal and cleared in onFinish; it only decides whether a warning is
     * logged.
     */
    private var seasonStarted = false
    /**
     * Copied into each new task's isReady. When true, a finished tree also hands its texture load
     * task to the landscape.
     */
    private var ready = false
    /**
     * 1 means bundled files (the default) and 2 means downloads, set by setLandscape; any other
     * value makes createSeasonTask throw.
     */
    private var fileResidence = 1
    /**
     * If false, no landscape stub is created while the season is not loaded.
     */
    @JvmField
    protected var landscapeStubEnabled = true
    /**
     * Reloads right away when attached, because onAttachDob will not run again until the next
     * attach.
     */
    private val stageListener: () -> Unit = {
        if (attached) {
            startSeasonLoad()
        } else {
            reloadPending = true
        }
    }
    private val seasonStartListener: (TaskEvent) -> Unit = {
        this.onSeasonStartSignal(it)
    }
    private val loadFinishListener = object : Task2.FinishCallback {
        private fun finishSeasonLoad() {
            val finishedTask = seasonLoadTask ?: throw IllegalStateException("Required value was null.")

            check(!finishedTask.isRunning) { "seasonLoadTask is running" }
            check(finishedTask.isStarted) { "seasonLoadTask was not started" }
            val seasonId = loadingSeasonId ?: throw IllegalStateException("SeasonBook, loadingSeasonId is null, skipped, this=$this")
            // Listeners and pending state are cleared before the success check, so a failed or
            // cancelled load leaves nothing behind and the next updateSeasonLoad can start afresh.
            finishedTask.onStartSignal.remove(seasonStartListener)
            finishedTask.onFinishCallback = null
            seasonLoadTask = null
            loadingSeasonId = null

            // On failure the previous tree and seasonId stay in place.
            if (!finishedTask.isSuccess) return

            val spriteTree = finishedTask.spriteTree ?: throw IllegalStateException("Required value was null.")

            // A tree that finishes after dispose is freed and not installed.
            if (disposed) {
                spriteTree.dispose()
                return
            }

            this@SpriteTreeSeasonBook.seasonId = seasonId
            if (attached) {
                // The old root is taken off the display before the old tree is disposed on the
                // next line.
                resetSpriteTree()
            }

            this@SpriteTreeSeasonBook.spriteTree?.dispose()
            this@SpriteTreeSeasonBook.spriteTree = spriteTree
            if (ready) {
                this@SpriteTreeSeasonBook.landscape.addTask(spriteTree.getTexture().getLoadTask())
            }

            val info = this@SpriteTreeSeasonBook.landscape.requiredInfo

            val st = this@SpriteTreeSeasonBook.spriteTree;
            if (st == null) {
                val message =
                    "spriteTree is null, loadedSeasonId=${seasonId}, landscape=${info.id}, task.error=${finishedTask.error}, task.isSuccess=${finishedTask.isSuccess}, task.isCancelled=${finishedTask.isCancelled}"
                throw IllegalStateException(message)
            }

            if (attached) {
                addSpriteTree()
            }
        }

        // releaseSeasonLoad follows every finish, balancing beginSeasonLoad from the start signal.
        override fun onFinish(event: TaskEvent) {
            if (!seasonStarted) {
                Log.warning("Season load start is not recorded, path=${name}")
            }

            seasonStarted = false
            finishSeasonLoad()
            landscape.releaseSeasonLoad()
        }
    }

    private val fadeListener = object : ObjectEventListener<Any?> {
        private fun onTick(timer: GuideTimer) {
            val t = seasonFadeTimer ?: throw IllegalStateException("Required value was null.")
            val duration = 600f// ms
            val dt = t.getDeltaMs()
            // Alpha grows by elapsed time over 600 ms; for example, 16 ms ticks reach 1 after 38
            // ticks (37.5 rounded up).
            seasonFadeAlpha += dt / duration
            // Once past 1 it is clamped, and the timer is stopped and unhooked. The stub is
            // dropped only now, after the tree is fully opaque, and the last applySeasonAlpha
            // still writes 1.
            if (seasonFadeAlpha > 1) {
                seasonFadeAlpha = 1f
                t.stop()
                t.signal.remove(this)
                seasonFadeTimer = null
                if (landscapeStub != null) {
                    removeLandscapeStub()
                }
            }

            applySeasonAlpha()
        }

        override fun onEvent(value: Any?) {
            onTick(value as GuideTimer)
        }
    }

    private var landscapeStub: SkyColorTintElement? = null

    private var landscapePath: String? = null

    private var landscapeOrder = 0

    /**
     * Optional path element between the landscape root path and the season id.
     */
    private var subPath: String? = null

    /**
     * Marks the season file as used for the residence time
     */
    private fun markSeasonFileUsage(filePath: String) {
        // The season id is everything after the first slash and must be in SeasonMap.SEASONS. For
        // example "land/winter" gives "winter", while "a/b/winter" gives "b/winter" and throws
        // after the values are sent to Crashlytics.
        val index = filePath.indexOf("/")
        if (index == -1) throw IllegalStateException("slash missing in path")

        val seasonId = filePath.substring(index + 1)
        if (!SeasonMap.SEASONS.contains(seasonId)) {
            val crashlytics = CrashlyticsFacade
            crashlytics.setString("season", seasonId)
            crashlytics.setString("filePath", filePath)
            throw IllegalStateException("File name is not a season")
        }

        // 12 hours in debug builds, a week otherwise
        val residenceTime = if (DebugFlags.debug) 43200000L else 604800000L
        YoModel.appdataRepo.markFileUsage(filePath, residenceTime)
    }

    /**
     * Mark loaded season file to prevent it from deletion on cache cleanup
     */
    private fun scheduleSeasonFileMark() {
        // Returns without marking when no season is installed or no landscape path was set, as in
        // bundled mode.
        val seasonId = seasonId ?: return
        val landscapePath = landscapePath ?: return
        val filePath = AppdataServer.buildRelativePathForLandscapeResource("$landscapePath/$seasonId")

        val doMark = {
            if (!disposed) {
                markSeasonFileUsage(filePath)
            }
        }

        // Marking is posted to the platform executor, and disposed is checked when it runs rather
        // than now.
        Platform.getExecutor().post(doMark)
    }

    /**
     * Called when the season load task starts.
     */
    private fun onSeasonStartSignal(event: TaskEvent) {
        // Recorded even for a disposed part, so that onFinish does not warn.
        seasonStarted = true
        if (disposed) {
            CrashlyticsFacade.recordException(IllegalStateException("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed"))
            return
        }

        landscape.beginSeasonLoad()
    }

    private fun applySeasonAlpha() {
        // Needs a container; resetSpriteTree keeps one in place.
        checkNotNull(container).alpha = seasonFadeAlpha
    }

    /**
     * Full restart used for reloads: clears the shown tree, shows a stub, cancels any running load
     * and loads the resolved season even when it equals seasonId.
     */
    private fun startSeasonLoad() {
        val renderer = renderer
        if (container != null) {
            resetSpriteTree()
        }

        if (landscapeStub == null && landscapeStubEnabled) {
            createLandscapeStub()
        }

        if (seasonLoadTask != null) {
            seasonLoadTask!!.cancel()
        }
        val seasonId = resolveSeasonId()
        loadingSeasonId = seasonId
        val task = createSeasonTask(renderer, seasonId)
        task.start()
        seasonLoadTask = task
    }

    private fun resolveSeasonPath(seasonId: String): String {
        var basePath = resolveBasePath()
        // Falls back to landscape.assetsUrl; for example base "a", subPath "b" and season "winter"
        // give "a/b/winter".
        if (basePath == null) {
            basePath = landscape.assetsUrl
        }
        val subPath = subPath
        val landPath = (if (subPath != null) basePath + "/" + subPath else basePath)
        return "$landPath/$seasonId"
    }

    /**
     * Starts loading the current season unless it is already loaded or being loaded.
     */
    private fun updateSeasonLoad() {
        // A load of the same season is kept. A load of another season is cancelled, and then
        // loading is skipped only if that season is already installed.
        val newSeasonId = resolveSeasonId()
        val loadingSeasonId = this.loadingSeasonId
        if (loadingSeasonId != null) {
            if (loadingSeasonId == newSeasonId) {
                // we are already loading that
                return
            }
            checkNotNull(seasonLoadTask).cancel()
            seasonLoadTask = null
        }
        if (seasonId == newSeasonId) {
            // current season is the same as new season
            return
        }

        val renderer = renderer
        // At this point no task may remain, since the branch above cleared any running one.
        check(seasonLoadTask == null) { "seasonLoadTask is not null, seasonId=$newSeasonId" }

        this.loadingSeasonId = newSeasonId
        val task = createSeasonTask(renderer, newSeasonId)
        task.start()
        seasonLoadTask = task
    }

    private fun createLandscapeStub() {
        // Callers must remove an existing stub first; a second stub throws.
        if (landscapeStub != null) throw RuntimeException("landscapeStub is not null")
        val stub = SkyColorTintElement(landscapeView)
        val topY = landscapeView.horizonHeight
        (dob as DisplayContainer).addChild(stub)
        // The stub starts one scaled pixel above the horizon and fills the view down to the bottom
        // edge.
        stub.y = topY - 1 * pixelScale
        // Sized to the landscape width and to the height left below the stub's top.
        stub.width = landscapeView.landscapeWidth.toFloat()
        stub.height = (landscapeView.height2 - topY).toFloat()
        this.landscapeStub = stub
    }

    /**
     * Add sprite tree to the stage and sets it as a current container.
     */
    private fun addSpriteTree() {
        spriteTreeAttached = true
        val castSprite = spriteTree ?: throw IllegalStateException("Required value was null.")
        val rootContainer = castSprite.getRoot() ?: throw IllegalStateException("Required value was null.")
        (dob as DisplayContainer).addChild(rootContainer)
        // The tree root becomes the container, so the parts take their dobs from this tree and
        // applySeasonAlpha fades it in.
        setContainer(rootContainer)
        // The fade runs only while a stub is showing; without one the container alpha is left
        // unchanged.
        if (landscapeStub != null) {
            startSeasonFadeIn()
        }

        hookSeasonAttached()
    }

    private fun createBundledSeasonTask(renderer: MpPixiRenderer, seasonId: String): RenderableTexture {
        // Probes basePath/seasonId.png, where basePath is derived from the season path by
        // requireParentPath. If that file is absent, the summer path is loaded instead.
        val seasonFilePath = resolveSeasonPath(seasonId)
        val basePath = RemoteUrlMapper.requireParentPath(seasonFilePath)
        val seasonFile = ServerConfig.exists("$basePath/$seasonId.png")

        // falls back to summer when the season file is missing
        val resolvedSeasonPath = if (seasonFile) {
            seasonFilePath
        } else {
            resolveSeasonPath("summer")
        }

        val bundledTask = SpriteTreeDiskLoadTask(renderer, resolvedSeasonPath, 4)
        return bundledTask
    }

    private fun createRemoteSeasonTask(renderer: MpPixiRenderer, seasonId: String): RenderableTexture {
        val itins = landscape
        val baseUrl = AppdataServer.LANDSCAPE_ROOT_URL + "/" + landscapePath
        val pathInCache =
            AppdataServer.buildRelativePathForLandscapeResource("$landscapePath/$seasonId") // for markFileUsage(pathInCache)
        val landscapeDir = "appdata/landscape/$landscapePath"

        // When downloaded, the cache file is marked as used. When started, the task adds itself to
        // the landscape's tasks.
        val remoteTask = SpriteTreeDownloadTask(itins, seasonId, landscapeOrder, baseUrl, landscapeDir).apply {
            fileVersion = 12
            onDownloaded.addOnce(object : ObjectEventListener<Any?> {
                override fun onEvent(value: Any?) {
                    markSeasonFileUsage(pathInCache)
                }
            })
            onStartSignal.addOnce {
                this@SpriteTreeSeasonBook.landscape.addTask(this)
            }
        }

        return remoteTask
    }

    private fun createSeasonTask(renderer: MpPixiRenderer, seasonId: String): RenderableTexture {
        val task: RenderableTexture = when (fileResidence) {
            1 -> {
                createBundledSeasonTask(renderer, seasonId)
            }
            2 -> {
                createRemoteSeasonTask(renderer, seasonId)
            }
            else -> {
                throw IllegalStateException("Unexpected fileResidence=" + fileResidence)
            }
        }

        // Every task shares the same start listener and finish callback objects, so
        // finishSeasonLoad and onDispose can remove them by reference.
        task.isReady = ready
        task.onStartSignal.add(seasonStartListener)
        task.onFinishCallback = loadFinishListener

        return task
    }

    private fun removeLandscapeStub() {
        val parentContainer = dob as DisplayContainer
        val stub = landscapeStub ?: throw IllegalStateException("Required value was null.")
        parentContainer.removeChild(stub)
        stub.dispose()
        landscapeStub = null
    }

    private fun resetSpriteTree() {
        // Stops any fade and unhooks the current root from this part's display object if it is
        // attached there.
        spriteTreeAttached = false
        hookSpriteTreeChanged()
        val timer = seasonFadeTimer
        if (timer != null) {
            timer.stop()
            timer.signal.remove(fadeListener)
        }
        seasonFadeTimer = null
        val c = container
        if (c != null) {
            val parentContainer = dob as DisplayContainer
            if (c.parent == parentContainer) {
                parentContainer.removeChild(c)
            }
        }
        // A fresh empty container keeps container non-null, so applySeasonAlpha and hasContainer
        // keep working until the next tree arrives; the parts leave the old tree.
        setContainer(DisplayContainer())
    }

    /**
     * The task is created but not started; the returned TimeoutTask(2000, task) wraps it, and its
     * finish still arrives through loadFinishListener.
     */
    override fun createPreloadTask(): Task2 {
        val renderer = renderer
        val seasonId = resolveSeasonId()
        // Preloading requires that no load is pending.
        if (seasonLoadTask != null) {
            throw IllegalStateException("seasonLoadTask is not null, seasonId=$seasonId")
        }

        loadingSeasonId = seasonId
        val task = createSeasonTask(renderer, seasonId)
        seasonLoadTask = task
        val timeoutTask = TimeoutTask(2000, task)
        timeoutTask.name = "SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask"
        return timeoutTask
    }

    protected fun hookSpriteTreeChanged() {}

    override fun onDetach() {
        // The stub is dropped before the container is reset, so detaching leaves no children from
        // this book behind.
        if (landscapeStub != null) {
            removeLandscapeStub()
        }
        resetSpriteTree()
    }

    fun startSeasonFadeIn() {
        val renderer = landscape.stage?.renderer ?: throw IllegalStateException("Required value was null.")
        // When the renderer needs a post render, the fade is skipped: the stub is removed and the
        // tree is shown at full alpha at once.
        if (renderer.needsPostRender()) {
            if (landscapeStub != null) {
                removeLandscapeStub()
            }
            seasonFadeAlpha = 1f
            applySeasonAlpha()
            return
        }

        seasonFadeAlpha = 0f
        applySeasonAlpha()
        if (seasonFadeTimer != null) {
            CrashlyticsFacade.recordException(IllegalStateException("seasonFadeInTimer != null"))
        }

        // fadeListener advances the alpha on each timer tick until it reaches 1.
        val timer = GuideTimer(16)
        timer.signal.add(fadeListener)
        timer.start()
        seasonFadeTimer = timer
    }

    @JvmName("readSpriteTree")
    protected fun getSpriteTree(): TextureBinding? {
        return spriteTree
    }

    override fun onDispose() {
        renderer.onReloadRequest.remove(stageListener)
        seasonLoadTask?.let {
            Log.info("seasonLoadTask.isRunning()=" + it.isRunning)
            // A running task is cancelled. Otherwise its listeners are removed directly, so it
            // keeps no callbacks into this book.
            if (it.isRunning) {
                it.cancel()
            } else {
                it.onStartSignal.remove(seasonStartListener)
                it.onFinishCallback = null
            }
            seasonLoadTask = null
        }
        spriteTree?.dispose()
        spriteTree = null
        seasonFadeTimer?.stop()
        seasonFadeTimer?.signal?.remove(fadeListener)
        seasonFadeTimer = null

        super.onDispose()
    }

    fun isReady(): Boolean {
        return ready
    }

    override fun onStartup() {
        // Marks the installed season file as used, so it is kept when the cache is cleaned up.
        scheduleSeasonFileMark()
    }

    override fun onInit() {
        // Subscribes to reload requests; onDispose removes this listener.
        renderer.onReloadRequest.add(stageListener)
    }

    fun setSubPath(subPath: String?) {
        this.subPath = subPath
    }

    /**
     * Call this method to set season dob as the current.
     */
    @JvmName("assignSpriteTree")
    protected fun setSpriteTree(spriteTree: TextureBinding) {
        this.spriteTree = spriteTree
    }

    fun setLandscape(landscape: Landscape, order: Int) {
        // Switches to downloads and derives the cache path from the landscape id; call before the
        // first load so createSeasonTask picks the remote branch.
        fileResidence = 2
        landscapePath = AppdataServer.resolveNativeLandscapePath(landscape.requiredInfo.id)
        landscapeOrder = order
    }

    override fun onSeasonChanged() {
        updateSeasonLoad()
    }

    fun setReady(value: Boolean) {
        ready = value
    }

    override fun hasContainer(): Boolean {
        return container != null
    }

    override fun findDob(name: String?): DisplayObject? {
        // Lookup needs an attached book with a loaded tree; a null name returns null before the
        // tree is checked.
        if (!attached) {
            throw IllegalStateException("SeasonBook is not attached")
        }
        if (name == null) {
            return null
        }
        val castSpriteTree = spriteTree ?: throw IllegalStateException("Required value was null.")
        return castSpriteTree.getRoot().getChildByNameOrNullRecursive(name)
    }

    /**
     * Attaches the loaded sprite tree, or a landscape stub while the sprite tree is not loaded.
     */
    override fun onAttachDob() {
        // A deferred reload takes priority; startSeasonLoad itself resets the container and
        // creates the stub.
        if (reloadPending) {
            reloadPending = false
            startSeasonLoad()
            return
        }

        if (spriteTree == null) {
            if (landscapeStubEnabled) {
                createLandscapeStub()
            }
            return
        }

        // A loaded tree must have a root before it can be added.
        if (spriteTree!!.getRoot() == null) {
            throw IllegalStateException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, seasonId=" + seasonId + ", path=" + name)
        }

        addSpriteTree()
        // Catches up with a season change that may have happened while detached.
        updateSeasonLoad()
    }

    protected fun hookSeasonAttached() {}

    companion object

    /**
     * Read and written by the protected accessors exported as readSpriteTree and assignSpriteTree.
     * Assigning only stores the tree and does not add it to the display.
     */
    private var spriteTree: TextureBinding? = null
}
