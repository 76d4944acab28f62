/*
 * Builds and manages an on-screen debug panel over a landscape view. The panel has two rows of
 * round buttons: some play numbered sound cues or step the cue index, one toggles landscape
 * playback, and the rest send single-letter actions to the landscape. attach registers an options
 * listener from the main thread controller, and each options change posts a visibility check to
 * the view's task queue. That check then posts the actual show or hide to the screen's thread
 * controller. The panel and its sound player are created the first time the panel should be
 * visible, and detach removes the listener and disposes the player.
 */
package app.tablet

import app.sound.SoundPoolManager
import app.ui.button.PressButton
import app.ui.scheme.LandscapeGlView
import layout.HorizontalLayout
import layout.VerticalLayout
import landscape3.Landscape
import landscape3.LandscapeNest
import util.NameHashes
import window.AppWindow
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.ui.FlowContainer
import core.DebugFlags
import core.HostTask
import core.Log
import core.Platform
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class DebugPanel(
    private val rootView: LandscapeGlView,
) {
    var panel: FlowContainer? = null
        private set
    private var soundPlayer: SoundPoolManager? = null

    /**
     * Current cue number, which nextCue and prevCue keep within 1..cueCount by wrapping around.
     */
    private var cueIndex: Int = 1

    private val cuePrefix: String = "thunder"

    private val cueCount: Int = 5

    // Re-evaluates panel visibility whenever the options change.
    private val optionsListener = ObjectEventListener<Any?> {
        // Posting defers the visibility check to the view's task queue instead of running it
        // inside the change notification.
        rootView.getTaskQueue().post {
            toggleDebugPanel()
        }
    }

    private fun getStage(): AppWindow = rootView.getWindow()

    fun getLandscape2(): Landscape = rootView.screen.landscape

    /**
     * Advances and plays the cue with wraparound. With cueCount 5, index 5 becomes 6, fails the
     * check, resets to 1 and plays cue 1.
     */
    private fun nextCue() {
        cueIndex += 1
        if (cueIndex <= cueCount) {
            playYolibSound()
            return
        }
        cueIndex = 1
        playYolibSound()
    }

    /**
     * Mirror of nextCue: index 1 becomes 0, fails the check, resets to cueCount (5) and plays cue
     * 5.
     */
    private fun prevCue() {
        cueIndex -= 1
        if (cueIndex >= 1) {
            playYolibSound()
            return
        }
        cueIndex = cueCount
        playYolibSound()
    }

    private fun playYolibSound() {
        val path = "yolib/$cuePrefix"
        // The yolib name adds a fixed suffix after the formatted index, which the core name in
        // playCoreSound does not.
        val name = "$path-${NameHashes.format(cueIndex)}11"
        playSound(name, 1f)
    }

    private fun playCoreSound() {
        val path = "core/$cuePrefix"
        val name = "$path-${NameHashes.format(cueIndex)}"
        playSound(name, 1f)
    }

    private fun playSound(name: String, volume: Float, pan: Float = 0f) {
        Log.i(name)
        // The name is always logged, but nothing plays while no player exists, either before the
        // first show or after detach.
        soundPlayer?.play(name, volume, pan, 0)
    }

    private fun stepForward() {
        nextCue()
    }

    private fun stepBack() {
        prevCue()
    }

    private fun playYolibCue() {
        playYolibSound()
    }

    private fun playCoreCue() {
        playCoreSound()
    }

    private fun togglePlay() {
        // The cast throws ClassCastException if the landscape's parent is not a LandscapeNest.
        val nest = getLandscape2().parent as LandscapeNest
        val isPlay = nest.isPlay()
        nest.setPlay(!isPlay)
    }

    private fun sendKey(action: String) {
        // The action runs later on the view's task queue, and the screen is read when the task
        // runs, not when the button is clicked.
        rootView.getTaskQueue().postRunnable(object : HostTask {
            override fun run() {
                val screen = rootView.screen
                screen.landscape.processAction(action)
            }
        })
    }

    private fun pressQ() {
        sendKey("q")
    }

    private fun pressW() {
        sendKey("w")
    }

    private fun pressE() {
        sendKey("e")
    }

    private fun toggleDebugPanel() {
        val screen = rootView.screen
        val isDebug = DebugFlags.isDebug
        val isVisibleOption = DebugOptions.isPanelVisible
        // The panel is visible only when both the debug flag and the panel option are set.
        val isVisible = isVisibleOption && isDebug

        // The flags are read now, but the show or hide runs later on the screen's thread
        // controller with this captured value.
        screen.threadController.post {
            applyPanelVisibility(isVisible, screen)
        }
    }

    private fun applyPanelVisibility(isVisible: Boolean, screen: LandscapeHud) {
        val current = panel
        if (isVisible) {
            // The panel and its sound player are created lazily on first show.
            val panel = current ?: createPanel().also {
                this.panel = it
                soundPlayer = SoundPoolManager(getStage().soundManager)
                screen.hud.addChild(it)
            }
            // Covers a panel that already exists after detach cleared the player, so showing it
            // again gets a fresh player.
            if (soundPlayer == null) {
                soundPlayer = SoundPoolManager(getStage().soundManager)
            }
            panel.setVisible(true)
            screen.invalidate()
            return
        }
        // Hiding before the panel was ever created does nothing, and no panel is built just to
        // hide it.
        if (current == null) {
            return
        }
        current.setVisible(false)
        screen.invalidate()
    }

    private fun addOptionsListener() {
        YoModel.options.onChange.add(optionsListener)
        // Applies the current options right away instead of waiting for the first change.
        toggleDebugPanel()
    }

    private fun removeOptionsListener() {
        YoModel.options.onChange.remove(optionsListener)
    }

    private fun createPanel(): FlowContainer {
        val dp = rootView.stage.getUiManager().scale
        val layoutProperties = VerticalLayout()
        layoutProperties.setAlign(7)
        val panel = FlowContainer(layoutProperties)
        // Both rows use row1Gap as padding and row2Gap as the gap between buttons, scaled by the
        // UI scale. For example, a scale of 2 gives padding 8 and gap 10.
        val row1Gap = 4 * dp
        val row2Gap = 5 * dp
        panel.setName("Debug Panel")

        val row1LayoutProperties = HorizontalLayout()
        row1LayoutProperties.setGap(row2Gap)
        row1LayoutProperties.setPadding(row1Gap)
        row1LayoutProperties.setAlign(7)
        val row1 = FlowContainer(row1LayoutProperties)
        panel.addChild(row1)

        row1.addChild(createButton { playYolibCue() }.apply {
            setText("a")
        })
        row1.addChild(createButton { playCoreCue() }.apply {
            setText("b")
        })
        row1.addChild(createButton { stepBack() }.apply {
            setText("c")
        })
        row1.addChild(createButton { stepForward() }.apply {
            setText("d")
        })
        row1.addChild(createButton { togglePlay() }.apply {
            setText("p")
        })

        val row2LayoutProperties = HorizontalLayout()
        row2LayoutProperties.setGap(row2Gap)
        row2LayoutProperties.setPadding(row1Gap)
        row2LayoutProperties.setAlign(7)
        val row2 = FlowContainer(row2LayoutProperties)
        panel.addChild(row2)

        row2.addChild(createButton { pressQ() }.apply {
            setText("q")
        })
        row2.addChild(createButton { pressW() }.apply {
            setText("w")
        })
        row2.addChild(createButton { pressE() }.apply {
            setText("e")
        })

        return panel
    }

    private fun createButton(onClick: () -> Unit): PressButton {
        val button = PressButton()
        button.setTypeName("round-button")
        button.initialize()
        button.setSkinAlign(1)
        // The wrapped action runs on every clicked event of this button.
        button.clicked.add(ObjectEventListener<Any?> {
            onClick()
        })
        return button
    }

    fun attach() {
        val queue = Platform.mainThreadController()
        queue.post {
            addOptionsListener()
        }
    }

    fun detach() {
        val queue = Platform.mainThreadController()
        queue.post {
            removeOptionsListener()
        }
        // The player is released immediately while the listener removal is only queued. A later
        // show goes through applyPanelVisibility, which creates a new player.
        soundPlayer?.dispose()
        soundPlayer = null
    }

    /**
     * True once the panel has been shown.
     */
    fun isActive(): Boolean = panel != null

    /**
     * The panel the screen places; only there while [isActive].
     */
    val button: FlowContainer
        get() = checkNotNull(panel)
}
