/*
 * Controls the LIVE button that appears when the moment is away from live time. The button sits in
 * a horizontal FlowContainer that slides between a live x and a hidden x. updateLiveState derives
 * liveMode from the moment model. The liveMode setter then invalidates the layout, toggles the
 * button's active and visible state, and calls animateX, which places the first position directly
 * and tweens every later one. A click sends the model back to live, and dispose2 removes the
 * listeners and stops the tween.
 */
package app.tablet

import animation.Tween
import animation.TweenListener
import app.animation.props.ObjectProperties
import app.ui.button.PressButton
import build.BuildFlags
import i18n.Localizer
import layout.HorizontalLayout
import core.DebugFlags
import core.Platform
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.time.Moment
import rs.lib.mp.ui.FlowContainer

@Suppress("SpellCheckingInspection", "PropertyName", "FunctionName", "LocalVariableName", "ConstPropertyName")
class LiveButtonController(private val screen: LandscapeHud) {
  private var disposed = false
  private var liveX: Int = 0
  private var hiddenX: Int = 0
  /**
   * NaN makes the first animateX always proceed, because NaN never compares equal to any value,
   * itself included.
   */
  private var targetX = Float.NaN
  private var positionAnimation: Tween? = null
  private var pendingUpdate = false
  private var liveMode = false
  set(value) {
      // Returning early on an unchanged value stops repeated updateLiveState calls from
      // invalidating layout or restarting the tween; it also means a pendingUpdate flag stays set
      // until the value really changes.
      if (field == value) return
      field = value
      screen.invalidateLayout()
      // After markPendingUpdate, the next change only sets visibility, skipping activation and the
      // slide, and then clears the flag.
      if (pendingUpdate) {
        liveButton.isVisible = field
        pendingUpdate = false
      } else if (field) {
        liveButton.isActive = true
        // On TV the button is not shown here; the tween's start callback makes it visible for the
        // slide.
        if (!BuildFlags.isTvMode()) liveButton.isVisible = true
        // The slide to liveX starts only once the button is attached to a parent.
        if (liveButton.parent != null) {
          animateX(liveX.toFloat())
        }
      } else {
        liveButton.isActive = false
        animateX(hiddenX.toFloat())
      }
  }

  private val liveButtonClickListener = object : ObjectEventListener<Any?> {
    override fun onEvent(value: Any?) {
      screen.view.screen.controls.timeSwipe.cancel()
      val stage = screen.view.locationHolder
      stage.momentModel.momentController.goLive()

      // On TV, when the button is disabled after goLive, the forecast panel is expanded instead.
      if (BuildFlags.isTvMode() && liveButton.isDisabled) {
        screen.forecastPanelController.panel.setExpanded(true)
      }
    }
  }

  private val liveStateListener = object : ObjectEventListener<Moment> {
    override fun onEvent(value: Moment) {
      updateLiveState()
    }
  }

  /**
   * A locale change posts a label refresh to the screen's thread controller, so the text is
   * re-read from Localizer there.
   */
  private val tickListener: (Any?) -> Unit = {
      screen.threadController.post {
          this.updateLiveLabel()
      }
  }

  private fun updateLiveLabel() {
      liveButton.setText(Localizer.get("LIVE"))
      liveButton.invalidate()
  }

  fun dispose2() {
    disposed = true
    Platform.getMainThreadController().post {
        Localizer.onLocaleChange.remove(tickListener)
    }
    liveButton.clicked.remove(liveButtonClickListener)

    val stage = screen.view.locationHolder
    stage.momentModel.moment.onChange.remove(liveStateListener)

    positionAnimation?.stop()
  }

    val liveButton = PressButton()
    val buttonContainer : FlowContainer

    init {
        val stage = screen.view.locationHolder
        val scale = screen.requireStage().getHitTester().scale
        var box = HorizontalLayout()
        box.setGap(2f)
        // Padding scales with the hit tester's scale, so a scale of 2 gives 8.
        box.setPadding(4 * scale)
        val container = FlowContainer(box)
        buttonContainer = container

        if (BuildFlags.isTvMode()) {
            // On TV the button starts hidden; the animation callbacks and the liveMode setter
            // decide when it shows.
            liveButton.isVisible = false
        }
        liveButton.setName("yo-live-button")
        liveButton.setFocusable(false)
        liveButton.initialize()
        liveButton.setLimits(screen.hudReadConflict)
        liveButton.clicked.add(liveButtonClickListener)
        liveButton.setText(Localizer.get("LIVE"))
        container.addChild(liveButton)
        stage.momentModel.moment.onChange.add(liveStateListener)
        Platform.getMainThreadController().post {
            Localizer.onLocaleChange.add(tickListener)
        }

    }

    fun markPendingUpdate() {
        pendingUpdate = true
        updateLiveState()
    }

    fun setHiddenX(x: Int) {
        if (hiddenX == x) return
        hiddenX = x
        if (!liveMode) {
            animateX(x.toFloat())
        }
    }

    fun setLiveX(x: Int) {
        if (liveX == x) return
        liveX = x
        if (liveMode) {
            animateX(x.toFloat())
        }
    }


    private fun animateX(x: Float) {
        // Repeating the current target does nothing, so repeated position updates do not restart
        // the tween.
        if (targetX == x) return
        targetX = x

        var anim = positionAnimation

        if (anim == null) {
            // The first position is applied directly, later ones are animated
            val animation = ObjectProperties.xProperty(buttonContainer)
            animation.setDuration(500);
            buttonContainer.setX(x)
            animation.addListener(animationListener)
            positionAnimation = animation
            return
        }

        // A running tween is stopped and started again, so a slide already under way is restarted
        // toward the new target.
        anim.target = x
        if (!anim.isRunning) {
            anim.start()
        } else {
            anim.stop()
            anim.start()
        }
    }


    private val animationListener = object : TweenListener {

        override fun onAnimationCancel(animation: Tween) {}

        override fun onAnimationRepeat(animation: Tween) {}

        override fun onAnimationEnd(animation: Tween) {
            if (BuildFlags.isTvMode()) {
                // On TV, after the slide the visibility follows isLive, so a button moving to
                // hiddenX disappears only when it arrives.
                liveButton.isVisible = isLive
            }
            buttonContainer.invalidate()
        }

        override fun onAnimationStart(animation: Tween) {
            if (BuildFlags.isTvMode()) {
                liveButton.isVisible = true
            }
            buttonContainer.invalidate()
        }
    }


    val isLive: Boolean get() = liveMode

    /**
     * Moves the button to where the live mode puts it: liveX while live, hiddenX otherwise.
     */
    fun updatePosition() {
        animateX((if (liveMode) liveX else hiddenX).toFloat())
    }

    /**
     * Recomputes the live state and moves the button where it puts it.
     */
    fun refresh() {
        updateLiveState()
        updatePosition()
    }

    /**
     * Recomputes whether the LIVE button is shown from the current moment,
     * a pending live transition, the screen mode and DebugFlags.isStaticTime.
     */
    private fun updateLiveState() {

        val local = screen.view.locationHolder

        val extStage = local.momentModel
        val moment = extStage.moment
        val controller = extStage.momentController

        // True only when the moment is not live, no live transition is pending, screen.getTime()
        // is not 2 and static time is off; true shows the button at liveX.
        val isLive = !moment.isLive() &&
                !controller.isLiveTransitionPending() &&
                screen.getTime() != 2 &&
                !DebugFlags.isStaticTime

        liveMode = isLive
    }

    /** The TV moves the key focus down to the LIVE button while it shows. */
    fun hasWebcamButton(): Boolean = liveButton.isVisible

    fun getWebcamButton(): PressButton = liveButton
}
