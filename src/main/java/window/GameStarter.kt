package window

import app.ui.scheme.LandscapeGlView
import core.Log
import core.Platform
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import view.ticker.ViewTicker

class GameStarter(val view: LandscapeGlView) {
    var game: ViewTicker? = null
        private set
    private var started = false

    /**
     * Dispatched on the main thread after a game starts and after it finishes.
     */
    var changeEvent = MotionSignal<Any?>()

    fun isStarted(): Boolean = started

    /**
     * The window's name for [changeEvent].
     */
    val onChange: MotionSignal<Any?>
        get() = changeEvent

    /**
     * True while a game holds the screen, from its start until it is disposed.
     */
    fun isActive(): Boolean = game != null

    /**
     * Back ends a running game: it is stopped on the view's task queue. A game already stopped
     * (enabled by its onStop) is leaving the screen and takes the press as it is. False when no
     * game runs.
     */
    fun handleBack(): Boolean {
        val g = game ?: return false
        if (g.enabled) return true
        g.enabled = false
        view.getTaskQueue().post { updateGame() }
        return true
    }

    fun setStarted(value: Boolean) {
        started = value
    }

    // Called when the game signals: restores the screen controls and resets the started state.
    private val startListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            val screen = view.screen
            screen.hud.setVisible(true)
            screen.eventBox.setEnabled(true)
            checkNotNull(game).startWithCallback(disposer)
            Platform.mainThread().post {
                setStarted(false)
                changeEvent.dispatch(null)
            }
        }
    }
    
    
    fun startIfReady(): Boolean {
        // Must be called on the main thread.
        Platform.mainThread().checkThread()

        val ready = view.createRenderer().isRenderReady()
        if (!ready) return false
        view.getTaskQueue().post { updateGame() }
        // Returns the current state, before the posted updateGame runs.
        return started
    }

    fun startGame(game: ViewTicker) {
        // Must be called on the view's task queue thread.
        view.getTaskQueue().checkThread()
        // started becomes true only in a later main-thread post. Checking game as well blocks a
        // second start in that gap.
        if (this.game != null || started) {
            Log.error("Game is not null")
            return
        }

        this.game = game

        val screen = view.screen
        screen.hud.setVisible(false)
        screen.eventBox.setEnabled(false)

        screen.setGame(game)
        
        // addOnce makes the listener fire once per game.
        game.finishSignal.addOnce(startListener)
        game.start()
        screen.invalidate()
        Platform.mainThread().post {
            onGameStarted()
        }
    }



    /**
     * game is cleared here, which lets startGame accept the next game.
     */
    private val disposer: () -> Unit = { disposeGame() }

    private fun disposeGame() {
        view.screen.removeGame()
        checkNotNull(game).dispose()
        game = null
    }

    private fun updateGame() {
        if (view.isDisposing()) return
        val g = game
        if (g != null && !g.enabled) {
            g.stop()
        }
    }

    private fun onGameStarted() {
        started = true
        changeEvent.dispatch(null)
    }
}
