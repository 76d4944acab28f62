/*
 * Hosts a GL surface that preloads its resources through one composite task and then adds an
 * optional button HUD and an on-screen stats monitor. When the surface is created, a composite
 * task is built, subclasses add their subtasks to it, and then it starts. If it succeeds, the view
 * is marked preloaded, the HUD is added when a UI atlas was requested, layout runs, and a resize
 * listener keeps the HUD pinned. Each frame records renderer stats and posts a monitor text
 * update. Dispose cancels a running preload and removes the resize listener only if it was added.
 */
package yo.lib.gl.ui.app

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.TextView
import asset.AssetPath
import landscape2.LandscapeStage
import core.Platform
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.AtlasRenderer
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.task.Task3 as CompositeTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.FlowContainer
import app.ui.scheme.UiSchemeController
import layout.HorizontalLayout
import app.ui.skin.ResourceRenderer
import ui.ButtonTheme
import ui.DefaultButtonTheme
import app.ui.button.PressButton
import yo.lib.gl.AppGlSurface

@SuppressLint("ObsoleteSdkInt")
abstract class SimpleYoGlView(activity: Activity) : AppGlSurface(activity) {
    /**
     * Refreshed on every frame in onDrawFrame and read by the monitor formatters.
     */
    protected var lastFps = 0
    protected var lastDrawCount = 0
    protected var lastTotalQuadCount = 0
    /**
     * onDrawFrame copies the monitor text into this fixed buffer, so text longer than 128 chars
     * would make getChars throw.
     */
    protected val charArray = CharArray(128)
    private var glPreloadTask: CompositeTask? = null
    /**
     * Set only after a successful preload; doDispose relies on it to know the resize listener was
     * registered.
     */
    protected var isGlPreloaded = false
    private lateinit var buttonContainer: FlowContainer
    /**
     * Non-null only after preloadXxhdpiUiAtlasTask runs; it gates HUD creation and layout.
     */
    protected var uiAtlasTask: AtlasRenderer? = null
    protected var monitorTextView: TextView? = null

    /**
     * Subclasses add their GL preload subtasks to the given composite before it is started.
     */
    protected abstract fun doGlSurfaceCreated(task: CompositeTask)
    protected open fun doAAction() {}
    protected open fun doBAction() {}

    protected open fun doDrawFrame() {}

    private val onResize = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            layout()
        }
    }

    /**
     * The HUD spacing is 8 units scaled by the hit tester, for example scale 2 gives 16.
     */
    private fun doCreateButtonContainer(): FlowContainer {
        val sceneView = stage.getHitTester()
        val f = 8 * sceneView.scale
        val assetBuilder = HorizontalLayout()
        assetBuilder.setRadius(f)
        val result = FlowContainer(assetBuilder)
        doFillButtons(result)
        return result
    }

    protected open fun doCreateTheme(): ButtonTheme {
        val sceneView = stage.getHitTester()
        return DefaultButtonTheme(sceneView)
    }

    private fun doFillButtons(buttonContainer: FlowContainer) {
    }

    /**
     * The listener is removed only when preload finished, because it is only added there.
     */
    override fun doDispose() {
        glPreloadTask?.let {
            if (it.isRunning) it.cancel()
        }
        if (isGlPreloaded) {
            stage.resizeEvent.removeListener(onResize)
        }
        super.doDispose()
    }


    private fun doCreateHud(): DisplayContainer {
        this.buttonContainer = doCreateButtonContainer()
        return this.buttonContainer
    }

    /**
     * A helper that subclasses can call to add one A and one B button, wired to doAAction and
     * doBAction.
     */
    protected fun fillABButtons(buttonContainer: FlowContainer) {
        val aButton = PressButton()
        aButton.build()
        aButton.clicked.addListener(onAAction)
        aButton.setText("A")
        buttonContainer.addChild(aButton)

        val bButton = PressButton()
        bButton.build()
        bButton.clicked.addListener(onBAction)
        bButton.setText("B")
        buttonContainer.addChild(bButton)
    }

    /**
     * The action is posted through the thread controller instead of running inside the click
     * dispatch.
     */
    private val onAAction = object : ObjectEventListener<PressButton> {
        override fun onEvent(value: PressButton) {
            Platform.getThreadController().post {
                doAAction()
            }
        }
    }

    private val onBAction = object : ObjectEventListener<PressButton> {
        override fun onEvent(value: PressButton) {
            Platform.getThreadController().post {
                doBAction()
            }
        }
    }

    private fun layout() {
        doLayout()
    }

    /**
     * Returns early without an atlas because buttonContainer is lateinit and assigned only in
     * doCreateHud, which runs only when an atlas exists. validateLayout must come before width is
     * read. For example, with a stage 1080 wide, a container 200 wide and f 16, x is 864.
     */
    protected open fun doLayout() {
        if (uiAtlasTask == null) return
        val sceneView = stage.getHitTester()
        val f = 8 * sceneView.scale
        // pin the button container to the top-right corner
        buttonContainer.validateLayout()
        val screenWidth = stage.width.toFloat()
        buttonContainer.x = screenWidth - buttonContainer.width - f
        buttonContainer.y = f
    }

    /**
     * This is the renderer draw callback: subclass drawing first, then the stats are captured. The
     * monitor text is built and set only in the posted block, and only when a TextView is
     * attached.
     */
    private fun onDrawFrame() {
        doDrawFrame()
        lastFps = renderer.getFps()
        lastDrawCount = renderer.getDrawCount()
        lastTotalQuadCount = renderer.getQuadCount()
        monitorTextView?.let {
            Platform.getThreadController().post {
                val sb = doFormatMonitor()
                sb.getChars(0, sb.length, charArray, 0)
                monitorTextView?.text = sb.toString()
            }
        }
    }


    /**
     * Values are truncated to two decimals, for example 12.3456 MB becomes floor(1234.56)/100,
     * which is 12.34.
     */
    protected open fun doFormatMonitor(): StringBuilder {
        val sb = StringBuilder()
        sb.setLength(0)
        sb.append("FPS: " + lastFps + "  Draw count: " + lastDrawCount).append("\n")
        val memUsed = java.lang.Runtime.getRuntime()
            .totalMemory() / 1048576.0 - java.lang.Runtime.getRuntime().freeMemory() / 1048576.0
        val memMax = java.lang.Runtime.getRuntime().maxMemory() / 1048576.0
        sb.append("Memory: ")
        sb.append(Math.floor(memUsed * 100) / 100.0f)
        sb.append("/")
        sb.append(Math.floor(memMax * 100) / 100)
        sb.append(" MB")
        return sb
    }

    /**
     * A longer variant that also reports quad count and renderer texture memory.
     */
    protected fun fullFormatMonitor(): StringBuilder {
        val sb = StringBuilder()
        sb.setLength(0)
        sb.append("FPS: ").append(lastFps).append("\n")
        sb.append("Draw count: ").append(lastDrawCount).append("\n")
        sb.append("Quad count: ").append(lastTotalQuadCount).append("\n")
        val memUsed = java.lang.Runtime.getRuntime()
            .totalMemory() / 1048576.0 - java.lang.Runtime.getRuntime().freeMemory() / 1048576.0
        val memMax = java.lang.Runtime.getRuntime().maxMemory() / 1048576.0
        sb.append("Memory: ")
        sb.append(Math.floor(memUsed * 100) / 100.0f)
        sb.append("/")
        sb.append(Math.floor(memMax * 100) / 100)
        sb.append(" MB").append("\n")
        sb.append("\n")
        val renderer = renderer
        sb.append("App Texture Manager: ").append(renderer.getAppTextureMemory().toString() + "").append(
            " MB"
        ).append("\n")
        // Adds the floored heap total in MB to texture memory and floors the sum, so the total
        // shows as a whole number.
        sb.append("Total: ").append(
            Math.floor(
                Math.floor(java.lang.Runtime.getRuntime().totalMemory() / 1048576.0) + renderer.getAppTextureMemory()
            ) * 100.0f / 100
        ).append(" MB")
        return sb
    }

    /**
     * A failed preload returns here and leaves isGlPreloaded false, so there is no HUD and no
     * resize listener.
     */
    private fun onGlPreloadFinish(e: TaskEvent) {
        if (!e.task.isSuccess) return
        isGlPreloaded = true
        uiAtlasTask?.let {
            // The scheme is applied before the HUD buttons are built.
            stage.getHitTester().setScheme(UiSchemeController.currentScheme())
            val ui = doCreateHud()
            stage.addChild(ui)
        }
        doGlPreloadFinish()
        // Layout runs once now, then again on every stage resize.
        layout()
        stage.resizeEvent.addListener(onResize)
    }

    protected open fun doGlPreloadFinish() {}

    /**
     * Loads the UI atlas with 4 threads. On finish, it hands the atlas to LandscapeStage and
     * installs the theme from doCreateTheme. Storing it in the field makes onGlPreloadFinish build
     * the HUD.
     */
    protected fun preloadXxhdpiUiAtlasTask(): ResourceRenderer {
        val uiAtlasTask = ResourceRenderer(renderer, AssetPath("xxhdpi/ui.png"), AssetPath("xxhdpi/ui.bin"))
        uiAtlasTask.threadCount = 4
        uiAtlasTask.setOnFinishCallbackFun {
            val vector = uiAtlasTask.getAtlas()
            LandscapeStage.getInstance().setUiAtlas(vector)
            stage.getHitTester().setTheme(doCreateTheme())
        }
        this.uiAtlasTask = uiAtlasTask
        return uiAtlasTask
    }

    /**
     * Order: draw callback, then the finish callback, then subclass subtasks, and only then start,
     * so that nothing is missed.
     */
    protected override fun doGlSurfaceCreated() {
        val task = CompositeTask()
        this.glPreloadTask = task
        renderer.drawHandler.setCallback(::onDrawFrame)
        task.name = "glPreload"
        task.setOnFinishCallbackFun { e -> onGlPreloadFinish(e) }
        doGlSurfaceCreated(task)
        task.start()
    }
}
