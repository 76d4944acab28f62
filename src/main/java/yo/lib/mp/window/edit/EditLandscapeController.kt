/*
 * Runs the landscape editor in one of two modes: a wizard that builds a new photo landscape from a
 * pick-photo page, or an edit of an existing landscape starting at a given page. Only one Page is
 * current at a time, and assigning `page` detaches and cancels the old page before starting the
 * new one. The new page starts only once the window is no longer paused. A page finishing, or a
 * click on the next button, moves on to a pushed-back page, then to the next wizard page, and
 * finally to done() and finish(), which report (isComplete, error) to the caller's callback.
 * Controller state and callbacks live on the main thread, while changes to the screen's bottom
 * container are posted to the GL thread. Saves and deletes on disk are queued and run one at a
 * time through checkNextDiskOperation.
 */
package yo.lib.mp.window.edit

import image.ImageData

import app.tablet.LandscapeHud

import java.util.ArrayList

import app.photo.PhotoLandscape
import app.photo.PhotoLandscapeView

import landscape3.Landscape
import landscape3.OpenLandscapeTask

import window.AppWindow
import window.WizardHandlerBase

import geom.Vector2

import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.task.Task2
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.ui.HorizontalContainer

import layout.Layout
import layout.VerticalLayout

import app.services.CrashlyticsFacade

import core.Platform
import core.Log

import i18n.Localizer

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.SaveLandscapeToFolderTask

/**
 * Holds one editing session at a time: editPage and startWizard both require waitScreenManualTask
 * to be null and replace any earlier callback.
 */
class EditLandscapeController(val win: AppWindow) {

    /**
     * Assigned only by startWizard, and read only in wizard mode, by getNextWizardPage and the
     * back stack in onBackAction.
     */
    lateinit var firstPage: Page
    /**
     * Dispatched by startPage after a page starts, so listeners can re-read getGlTitle and
     * getShowTitle; start() starts its first page without dispatching it.
     */
    val onTitleChange = Signal()

    /**
     * Page to return to when the pushed page is done
     */
    private var popPage: Page? = null
    lateinit var hContainer: HorizontalContainer
    /**
     * Created on first access, which happens inside GL-thread posts; with a UI scale of 2 the
     * minimum width is 240.
     */
    val nextButton by lazy {
        val nextButton = RsButton()
        nextButton.name = "action-button"
        nextButton.initialize()
        nextButton.minWidth = win.glView.stage.uiManager.scale * 120
        nextButton
    }

    /**
     * An RsButton used as a label; start() adds it to the bottom container hidden, with a maximum
     * width of 400 scaled units.
     */
    val messageLabel: RsButton by lazy {
        val messageLabel = RsButton()
        messageLabel.name = "message-label"
        messageLabel.initialize()
        messageLabel
    }

    /**
     * Invoked by finish with (isComplete, error) and then cleared, so each session reports at most
     * once through it.
     */
    private var callback: ((Boolean, RsError?) -> Unit)? = null
    val screen: LandscapeHud
        get() = win.glView.screen

    /**
     * Read through the screen on every access, so it is always the landscape the window currently
     * shows.
     */
    private val landscape: Landscape
        get() = screen.landscape
    /**
     * Saved by start() before the bottom container gets its vertical layout, and restored by
     * finish().
     */
    private var oldBottomContainerLayout: Layout? = null
    /**
     * Posted GL and main-thread blocks check this first and do nothing once dispose() has begun.
     */
    var isDisposing: Boolean = false
    /**
     * Disk queue: currentDiskTask is the single running task, there is at most one pending save,
     * and deletes wait in FIFO order behind it.
     */
    private var currentDiskTask: Task2? = null
    private var pendingSaveTask: SaveLandscapeToFolderTask? = null
    private val deleteTasks = ArrayList<Task2>()
    /**
     * True from editPage or startWizard until finish or a failed open; open-task listeners drop
     * their results once it is false.
     */
    var isOpen = false
    var landscapeId: String? = null
    var openedLandscapeId: String? = null
        private set
    /**
     * Set by start() and cleared by finish(); an open editor that is not running is still waiting
     * for its landscape to load.
     */
    private var isRunning = false
    val calveDorPage by lazy { NativeCalveDorPage() }
    val horizonPage by lazy { HorizonPage() }
    val skyEdgePage by lazy { SkyEdgePage() }
    val panPage by lazy { PanPage() }
    var photoJpg: ImageData? = null
    /**
     * After calveDorPage, a non-null mask sends the wizard to skyEdgePage instead of panPage;
     * finish() clears it.
     */
    var maskPng: ImageData? = null
    val previewPage by lazy { PreviewPage() }
    /**
     * Pages left forward through openWizardNextPage, popped by onBackAction; start() clears it.
     */
    private val wizardPageStack = ArrayList<Page>()
    /**
     * Set only by done(), so a session ended by back, error or dispose reports false.
     */
    private var isComplete = false
    var waitScreenManualTask: EmptyTask? = null
    var isWizardMode = false
    var page: Page? = null
        set(value) {
            Platform.mainThreadController.checkThread()
            // A page that is still waiting for the window to resume must be started or dropped
            // before another can be set.
            check(pendingPage == null) { "pendingPage is not null, value=$pendingPage" }
            // Assigning the current page again is a no-op, so that page is not restarted.
            if (field == value) return
            field?.let {
                // The listener is removed before cancel, so whatever the cancelled page signals no
                // longer reaches onPageFinish.
                it.onFinish?.remove(::onPageFinish)
                if (it.isRunning) {
                    it.cancel()
                }
            }
            field = value
            value?.onFinish?.add(::onPageFinish)
            value?.host = this
            // Before start() has run, the page is only stored, because start() starts it itself;
            // assigning null just stops the old page.
            if (isRunning && value != null) {
                startPageWhenResumed(value)
            }
        }
    private val glThreadController get() = win.glThreadController
    var imageSource: WizardHandlerBase.Source? = null
    /**
     * Page deferred by startPageWhenResumed until the window's resume event; onResume starts it.
     */
    private var pendingPage: Page? = null
    /**
     * Name of the last delete task started, compared with save ids only to log a warning.
     */
    private var lastDeletedLandscapeId: String? = null

    /**
     * Open landscape in the landscape editor.
     */
    fun editPage(page: Page, landscapeId: String? = null, callback: (Boolean, RsError?) -> Unit) {
        // Must run on the main thread; the window mode switch is posted to the GL thread.
        Platform.mainThreadController.checkThread()
        check(waitScreenManualTask == null)
        this.callback = callback
        isOpen = true
        glThreadController.post {
            win.windowMode = AppWindow.WindowMode.EDIT_LANDSCAPE
        }
        isWizardMode = false
        isComplete = false
        // With an id, the landscape is opened first and the page starts only after that succeeds;
        // on failure the session is undone, the regular landscape is reloaded, and the caller gets
        // (false, e).
        if (landscapeId != null) {
            this.landscapeId = landscapeId
            openLandscape { e ->
                if (e != null) {
                    isOpen = false
                    this.callback = null
                    win.reloadLandscape(false)
                    glThreadController.post {
                        win.windowMode = AppWindow.WindowMode.REGULAR
                    }
                    callback(false, e)
                    return@openLandscape
                }
                this.page = page
                start()
            }
        } else {
            this.landscapeId = YoModel.landscapeManager.getSelectedLandscapeId()
            openedLandscapeId = landscapeId
            this.page = page
            start()
        }
    }

    /**
     * State is reset before the callback runs; setting page to null cancels a running page, and
     * GL-side teardown is posted afterwards.
     */
    fun finish(e: RsError? = null) {
        Platform.mainThreadController.checkThread()
        if (!isRunning) throw Error("Already running")
        isOpen = false
        isRunning = false
        isWizardMode = false
        page = null
        maskPng = null
        // Out of edit mode the window shows the place's own landscape again.
        win.reloadLandscape(false)
        callback?.invoke(isComplete, e)
        callback = null
        // A manual wait-screen task left from the session is cancelled so it does not outlive the
        // editor.
        waitScreenManualTask?.let {
            it.cancel()
            waitScreenManualTask = null
        }

        // Reverses start(): it unhooks both listeners, removes the added views, restores the saved
        // layout, returns the moment to live and resets the landscape transform.
        glThreadController.post {
            if (isDisposing) return@post
            val bottomContainer = screen.bottomContainer
            screen.onAfterLayout.remove(::onAfterScreenLayout)
            nextButton.onClick.remove(::onNextButtonAction)

            bottomContainer.removeChild(hContainer)
            bottomContainer.removeChild(messageLabel)
            bottomContainer.layout = oldBottomContainerLayout
            win.sceneModel.momentModel.momentController.goLive()
            win.windowMode = AppWindow.WindowMode.REGULAR

            landscape.model.setTransform(null)
        }
    }

    /**
     * Queues deletion of the current landscapeId and marks the window's landscape dirty;
     * landscapeId itself is kept.
     */
    private fun discardCurrentLandscape() {
        val landscapeRepository = YoModel.landscapeDiskRepository
        val landscapeId = this.landscapeId
        if (landscapeId != null) {
            Log.info("MelvaDex.Wizard", "deleting:  landscape ${this.landscapeId}")
            val deleteTask = landscapeRepository.deleteLandscape(landscapeId)
            deleteTasks.add(deleteTask)
            checkNextDiskOperation()
            openedLandscapeId = null
            win.setLandscapeDirty(true)
        }
    }

    /**
     * Marks success; in wizard mode it binds the new landscape to the current location and records
     * in the options that a photo landscape was made.
     */
    private fun done() {
        isComplete = true
        Log.info("MelvaDex.Wizard", "done: isWizardMode=$isWizardMode")
        if (isWizardMode) {
            val binding = GeoLandscapeBinding.read(win.sceneModel.location.requireMainInfo().id)
            win.updateLandscapeLocation(requireLandscapeId(), binding)
            GeneralOptions.wasPhotoLandscapeMade = true
            YoModel.options.apply()
        }

        win.editListener.onDone()
        finish()
    }

    /**
     * Wizard order: firstPage, calveDorPage, then skyEdgePage if a mask exists or otherwise
     * panPage; horizonPage leads to skyEdgePage and skyEdgePage to panPage. Null means finish:
     * with no mask, calveDorPage goes to panPage, and panPage returns null.
     */
    private fun getNextWizardPage(): Page? {
        if (!isWizardMode) return null
        var page = this.page
        var nextPage: Page? = null
        if (page == firstPage) {
            nextPage = calveDorPage
        } else if (page == calveDorPage) {
            nextPage = if (maskPng != null) skyEdgePage else panPage
        } else if (page == horizonPage) {
            nextPage = skyEdgePage
        } else if (page == skyEdgePage) {
            nextPage = panPage
        }

        return nextPage
    }

    /**
     * GL thread!!!
     */
    private fun glAutoHorizonAndPan() {
        val info = landscape.requiredInfo
        val manifest = info.manifest
        val viewManifest = info.defaultView.manifest
        val orientation = landscape.orientation
        val orientationInfo: LandscapeManifest.OrientationInfo? = manifest.getOrientationInfo(orientation)
        val hasOrientationInfo: Boolean = orientationInfo != null
        var newOrientationInfo: LandscapeManifest.OrientationInfo? = null

        var autoHorizonLevel = -1


        Log.debug("viewManifest.horizonLevel=${viewManifest.horizonLevel}")
        // Detection runs only when the view manifest has no horizon level, which it marks with -1.
        if (viewManifest.horizonLevel == -1) {
            autoHorizonLevel = glDetectHorizonLevel()
            Log.debug("autoHorizonLevel=${autoHorizonLevel}")
        }

        /*
        automatically pan if
        - orientationInfo doesn't exist
        - the horizon is off-screen or too low
         */
        if (!hasOrientationInfo) {
            // Example: screen 1000x1000, content 2000x1500, stageScale 1, horizon 400 gives
            // screenScale 0.5 and skyHeight (1000-750)+200=450; 45% of the height is enough, so
            // there is no pan.
            val stageScale = landscape.model.stageScale
            val screenScale = screen.width / landscape.model.contentWidth

            var horizonLevel = viewManifest.horizonLevel
            if (horizonLevel == -1) {
                horizonLevel = autoHorizonLevel
            }
            if (horizonLevel != -1) {
                // sky height in pixels on screen
                val skyHeight = (screen.height - landscape.model.contentHeight * screenScale) + (horizonLevel * stageScale * screenScale)

                // if sky height negative or less than 20% of the screen height
                if (skyHeight < 0 || skyHeight / screen.height < 0.20) {
                    // The new orientation info covers the whole content and pivots at its left
                    // edge, halfway down.
                    val info1 = LandscapeManifest.OrientationInfo()
                    info1.undisclosedSize = rs.lib.mp.pixi.Size(landscape.model.contentWidth, landscape.model.contentHeight)
                    info1.pivot = Vector2(0f, landscape.model.contentHeight * 0.5f)
                    newOrientationInfo = info1
                }
            }
        }

        // Manifest changes are applied on the main thread inside modifySealed; a manifest delta is
        // requested and applied only when something changed.
        Platform.mainThreadController.post {
            var wasModified = false
            if (autoHorizonLevel != -1) {
                viewManifest.modifySealed {
                    viewManifest.horizonLevel = autoHorizonLevel
                    Log.debug("horizonLevel modified, new value=${viewManifest.horizonLevel}")
                }
                wasModified = true
            }
            if (newOrientationInfo != null) {
                manifest.modifySealed {
                    manifest.setOrientationInfo(orientation, newOrientationInfo)
                }
                wasModified = true
            }
            Log.debug("wasModified=$wasModified")
            if (wasModified) {
                Log.debug("updating horizon")
                val mainInfo = info.getMainInfo()
                mainInfo.requestDelta().manifest = true
                mainInfo.apply()
            }
        }
    }

    /**
     * Returns -1 unless the model is a PhotoLandscapeView with depth-map data; otherwise it
     * returns the row found by the scan, or -1 when no byte matches.
     */
    private fun glDetectHorizonLevel() : Int {
        val rawModel = landscape.model
        if (rawModel !is PhotoLandscapeView) return -1
        val photoView = rawModel
        val mask = photoView.getDepthMap() ?: return -1
        val data = mask.data() ?: return -1
        val w = mask.width
        val h = mask.height
        Log.debug("glDetectHorizonLevel(), mask=${photoView.getDepthMap()}, view=${rawModel}, width=${w}, height=${h}")
        // scans every tenth column from the bottom up for a mask byte of -1
        val dx = w / 10
        var iterations = 0
        val dy = 5
        var x = 0
        var horizonY = 0
        var result = -1
        while (x < w) {
            // Each column is scanned from dy rows above the bottom up to just below the current
            // horizonY, stopping at the first matching byte.
            for (y in h - 1 - dy downTo horizonY + 1) {
                iterations++
                val index = y * w + x
                if (index < 0) throw IllegalStateException("index < 0 unexpectedly, index=${index}")
                val b = data[index]
                if (b == (-1).toByte()) {
                    Log.debug("result, y=${y}")
                    horizonY = y
                    result = horizonY
                    break
                }
                if (result != 0 && result == y) {
                    Log.debug("break because of y match, y=${y}")
                    break
                }
            }
            x += dx
            Log.debug("x=${x}")
        }
        Log.debug("iterations count=${iterations}")
        // The width and height are recorded on the reporter before the exception, so the report
        // carries the mask size.
        if (iterations > 12 * h) {
            val reporter = CrashlyticsFacade.Companion
            reporter.setInt("width", w)
            reporter.setInt("height", h)
            throw IllegalStateException("Too many iterations > ${12 * h}")
        }
        return result
    }

    /**
     * Forwarded on the GL thread, and only if the current page is a GlPage that is still
     * GL-running when the post runs.
     */
    fun onAfterScreenLayout(value: Any?) {
        val page = this.page
        if (page is GlPage) {
            val pageWeak = page as GlPage
            glThreadController.post {
                if (isDisposing) return@post
                if (pageWeak.isGlRunning) {
                    (pageWeak as GlPage).onAfterScreenLayout()
                }
            }
        }
    }

    /**
     * Re-posted to the main thread, where onNextOrFinishAction checks that it is running.
     */
    fun onNextButtonAction(button: Any?) {
        Platform.mainThreadController.post {
            if (isDisposing) return@post
            onNextOrFinishAction()
        }
    }

    /**
     * Precedence: return to a pushed page first, then the next wizard page, and otherwise complete
     * the session.
     */
    private fun onNextOrFinishAction() {
        Platform.mainThreadController.checkThread()
        Log.debug("onNextOrFinishAction(), page=${page}")
        Log.info("MelvaDex.Wizard", "onNextOrFinishAction: ${page}")
        if (popPage != null) {
            page = popPage
            popPage = null
            return
        }

        val nextPage = getNextWizardPage()
        Log.debug("nextPage=${nextPage}")
        Log.info("MelvaDex.Wizard", "next page ${nextPage}")
        if (nextPage == null) {
            done()
            return
        }
        openWizardNextPage(nextPage)
    }

    /**
     * Called when the current page finishes
     */
    fun onPageFinish(e: RsError?) {
        if (e != null) {
            finish(e)
            return
        }
        onNextOrFinishAction()
    }

    /**
     * One-shot listener: it unregisters itself and expects the window to be resumed with a page
     * pending.
     */
    fun onResume(value: Any?) {
        Log.debug("EditLandscapeController.onResume()")
        win.resumeEvent.remove(::onResume)
        check(!win.isPaused)
        val pendingPage = checkNotNull(pendingPage)
        this.pendingPage = null
        startPage(pendingPage)
    }

    /**
     * Opens existing landscape, if necessary. Callback receives either Error or null if landscape opened ok
     */
    fun openLandscape(callback: (RsError?) -> Unit) {
        openedLandscapeId = landscapeId
        Log.info("MelvaDex.Wizard", "openLandscape: $openedLandscapeId")
        win.setLandscapeDirty(true)
        win.glThreadController.post {
            val openTask = win.openLandscapeTask
            if (openTask != null) {
                Log.debug("openTask.isRunning=${openTask.isRunning}, isFinished=${openTask.isFinished}")
                if (openTask.isRunning) {
                    openTask.onFinishSignal.once {
                        openLandscapeTaskFinished(openTask, callback)
                    }
                } else {
                    openLandscapeReady(callback, openTask.error)
                }
                return@post
            } else {
                openLandscapeReady(callback, null)
            }
        }
    }

    /**
     * Called when the open landscape task has finished
     */
    private fun openLandscapeTaskFinished(openTask: OpenLandscapeTask, callback: (RsError?) -> Unit) {
        if (!isOpen) return
        if (openTask.isCancelled) {
            return
        }
        val error = openTask.error
        if (error != null) {
            openLandscapeReady(callback, openTask.error)
            return
        }

        val landscape = screen.landscape
        if (landscape !is PhotoLandscape) {
            openLandscapeReady(callback, RsError("Unexpected landscape type: $landscape"))
            return
        }

        val rawView = landscape.model
        if (rawView == null) {
            throw IllegalStateException("landscape.viewsController.defaultView is null, landscape.isDisposed=${landscape.isDisposed}, landscape.hasManifest=${landscape.landscapeInfoOrNull?.hasManifest}")
        }
        if (rawView !is PhotoLandscapeView) {
            openLandscapeReady(callback, RsError("Unexpected landscape view type: $rawView"))
            return
        }
        val photoLoadTask = rawView.getPhotoLoadTask()
        if (photoLoadTask == null) {
            openLandscapeReady(callback, null)
            return
        }
        if (!photoLoadTask.isRunning) {
            throw IllegalStateException("photoLoadTask is not running, but not null")
        }
        photoLoadTask.onFinishSignal.once {
            if (!isOpen) return@once
            openLandscapeReady(callback, photoLoadTask.error)
        }
    }

    /**
     * Runs on the GL thread. Errors are recorded and passed on, while success first runs automatic
     * horizon and pan; either way the callback is posted to the main thread.
     */
    private fun openLandscapeReady(callback: (RsError?) -> Unit, e: RsError?) {
        Log.debug("openLandscape.onLandscapeReady(), error=${e}")
        if (e != null) {
            CrashlyticsFacade.recordException(IllegalStateException("EditLandscapeController is not able to open the landscape ${e.message}"))
            Platform.mainThreadController.post {
                callback.invoke(e)
            }
            return
        }
        glAutoHorizonAndPan()
        Platform.mainThreadController.post {
            callback.invoke(null)
        }
    }

    /**
     * The page being left goes onto the back stack used by onBackAction.
     */
    private fun openWizardNextPage(page: Page) {
        this.page?.let {
            wizardPageStack.add(it)
        }
        this.page = page
    }

    private fun startPage(page: Page) {
        page.start()
        onTitleChange.dispatch()
        updateNextButton()
    }

    /**
     * The bottom-container UI is built in a GL post, but on the main thread the page starts
     * directly, without the pause check, and it must be set and not already running.
     */
    private fun start() {
        if (isRunning) throw Error("Already running")
        isRunning = true
        glThreadController.post {
            if (isDisposing) return@post
            val uiFactor = win.glView.stage.uiManager.scale
            screen.onAfterLayout.add(::onAfterScreenLayout)
            nextButton.onClick.add(::onNextButtonAction)
            val bottomContainer = screen.bottomContainer
            oldBottomContainerLayout = bottomContainer.layout
            val verticalLayout = VerticalLayout()
            val gap = uiFactor * 8
            verticalLayout.setGap(gap)
            verticalLayout.setPadding(gap)
            verticalLayout.setAlign(7)
            bottomContainer.layout = verticalLayout

            bottomContainer.addChild(messageLabel)
            messageLabel.maxWidth = uiFactor * 400
            messageLabel.setVisible(false)

            hContainer = HorizontalContainer()
            hContainer.setAlignment(4)
            hContainer.addItem(nextButton, 2)
            bottomContainer.addChild(hContainer)

            screen.invalidate()
        }
        updateNextButton()

        wizardPageStack.clear()
        val page = page ?: throw IllegalStateException("Required value was null.")
        check(!page.isRunning) {
            "page is already running page=$page"
        }
        page.start()
    }

    /**
     * While the window is paused, the page is parked and started from onResume.
     */
    private fun startPageWhenResumed(pendingPage: Page) {
        if (win.isPaused) {
            Log.debug("EditLandscapeController, started waiting for resume...")
            this.pendingPage = pendingPage
            win.resumeEvent.add(::onResume)
            return
        }
        startPage(pendingPage)
    }

    /**
     * Both ids are reset because the wizard creates a new landscape, and each call builds a fresh
     * pick-photo page.
     */
    fun startWizard(imageSource: WizardHandlerBase.Source, callback: ((Boolean, RsError?) -> Unit)? = null) {
        Platform.mainThreadController.checkThread()
        check(waitScreenManualTask == null)
        this.callback = callback
        isOpen = true
        glThreadController.post {
            win.windowMode = AppWindow.WindowMode.EDIT_LANDSCAPE
        }
        this.imageSource = imageSource
        isWizardMode = true
        isComplete = false
        firstPage = NativePickPhotoPage(imageSource)
        page = firstPage
        landscapeId = null
        openedLandscapeId = null
        start()
    }

    /**
     * The label is chosen on the main thread. For example, a wizard with a next page shows "Next",
     * the last page shows "Finish", and an active pushed page overrides both with "Done".
     */
    private fun updateNextButton() {
        Platform.mainThreadController.checkThread()
        val nextLabel = if (isWizardMode && getNextWizardPage() != null) "Next" else "Finish"
        var s = Localizer.get(nextLabel)
        if (popPage != null) s = Localizer.get("Done")

        glThreadController.post {
            if (isDisposing) return@post
            // Visible when the page asks for it or when a pushed page is waiting to be returned
            // from.
            nextButton.setVisible((page?.isNextButtonRequired == true) || popPage != null)
            nextButton.getOrCreateLabel().setText(s)
            nextButton.validate()
        }
    }

    /**
     * Starts at most one disk task; a pending save goes before queued deletes, and each task's
     * finish calls back in to start the next.
     */
    fun checkNextDiskOperation() {
        Platform.mainThreadController.checkThread()
        if (currentDiskTask != null) return
        val saveTask = pendingSaveTask
        if (saveTask != null) {
            if (saveTask.getLandscapeId() == lastDeletedLandscapeId) {
                Log.warn("save after delete")
            }
            pendingSaveTask = null
            currentDiskTask = saveTask
            saveTask.onFinishSignal.once {
                Log.info("Disk", "Author landscape save finished. landscapeId=${landscapeId}")
                currentDiskTask = null
                // pending save while saving in progress
                checkNextDiskOperation()
            }
            Log.info("Disk", "Before saveTask.start(), landscapeId=${landscapeId}")
            saveTask.start()
            return
        }
        if (!deleteTasks.isEmpty()) {
            val task = deleteTasks.removeAt(0)
            // The task's name is kept and compared with later save ids only to log a warning.
            lastDeletedLandscapeId = task.name
            currentDiskTask = task
            task.onFinishSignal.once {
                Log.info("Disk", "deleteTask finished, task.name=${task.name}")
                currentDiskTask = null
                checkNextDiskOperation()
            }
            Log.info("Disk", "before deleteTask.start(), task.name=${task.name}")
            task.start()
            return
        }
    }

    /**
     * isDisposing is set first so queued posts bail out, and the pending page is cleared so that
     * finish() can set page to null past the setter's check.
     */
    fun dispose() {
        Log.debug("EditLandscapeController.dispose()")
        isDisposing = true
        if (pendingPage != null) {
            pendingPage = null
            Log.debug("dispose(), onResume listener removed")
            win.resumeEvent.remove(::onResume)
        }
        Platform.mainThreadController.checkThread()
        // An editor whose landscape still opens was never started: there is nothing to finish.
        if (isRunning) finish()
    }

    fun getGlTitle(): String? {
        // Only GlPage pages provide a title; with no page the result is null.
        return if (page == null || page is GlPage) (page as GlPage?)?.title else null
    }

    fun getShowTitle(): Boolean {
        // Without a page the title is shown.
        return page?.showTitle ?: true
    }

    fun getShowUpButton(): Boolean {
        return page?.showUpButton ?: true
    }

    /**
     * Returns whether back was consumed: it pops a pushed page, then steps back through the wizard
     * stack, and otherwise finishes. Stepping back from or onto calveDorPage (for example from
     * panPage with stack [first, calveDor]) discards the landscape and either finishes for a Url
     * source or restarts at firstPage.
     */
    fun onBackAction(): Boolean {
        Log.info("MelvaDex.Wizard", "onBackAction")
        Platform.mainThreadController.checkThread()
        if (!isOpen) return false
        // The edited landscape still opens: its page starts once it has come.
        if (!isRunning) return true
        if (popPage != null) {
            page = popPage
            popPage = null
            return true
        }
        if (wizardPageStack.size > 0) {
            val prevPage = wizardPageStack.removeLast()
            if (page != calveDorPage && prevPage != calveDorPage) {
                Log.debug("onBackAction(), prevPage=${prevPage}")
                page = prevPage
                return true
            }
            if (imageSource is WizardHandlerBase.Source.Url) finish() else {
                wizardPageStack.clear()
                page = firstPage
            }
            discardCurrentLandscape()
            return true
        }
        finish()
        return true
    }

    /**
     * Only one level: a second push replaces the saved page, and next or back returns to it.
     */
    fun pushPage(page: Page) {
        popPage = this.page
        this.page = page
    }

    /**
     * Repeated requests return the same pending task, so they merge into one save until the queue
     * starts it; throws IllegalStateException when landscapeId is null.
     */
    fun requestPendingSaveTask(): SaveLandscapeToFolderTask {
        Platform.mainThreadController.checkThread()
        var result = pendingSaveTask
        if (result != null) return result
        if (requireLandscapeId() == lastDeletedLandscapeId) {
            Log.warn("save after delete, lastDeletedLandscapeId=${lastDeletedLandscapeId}")
        }
        val selectedLandscapeId = requireLandscapeId()
        result = SaveLandscapeToFolderTask(YoModel.landscapeDiskRepository, selectedLandscapeId)
        pendingSaveTask = result
        return result
    }

    /**
     * Queues a save if none is pending and starts it unless another disk task is already running.
     */
    fun requestSave() {
        requestPendingSaveTask()
        checkNextDiskOperation()
    }

    /**
     * Throws IllegalStateException when no landscape id is set.
     */
    fun requireLandscapeId(): String {
        return checkNotNull(landscapeId)
    }
}
