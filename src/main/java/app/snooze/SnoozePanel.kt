/*
 * Runs a two-button snooze/dismiss prompt on the landscape HUD. show builds the view on its first
 * call, starts both button animations, fades the row in and shows the HUD glass. A button click or
 * cancel stores an action code and goes through reset. reset stops the animations, fades the row
 * out, hides the glass and dispatches onChange. action is set before that dispatch, so onChange
 * handlers can read the chosen action.
 */
package app.snooze

import build.BuildFlags
import layout.HorizontalLayout
import i18n.Localizer
import core.Log
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.ui.FlowContainer
import app.ui.skin.ButtonHolder
import app.tablet.LandscapeHud
import landscape2.LandscapeStage
import rs.lib.mp.gl.ui.AlphaSkin
import app.ui.button.BaseController
import app.ui.button.PressButton

class SnoozePanel(private val screen: LandscapeHud) {
    @JvmField
    val onChange = Signal()

    // actions are: -1 - cancel, 1 - snooze, 2 - dismiss
    @JvmField
    var action = -1
    /**
     * Both controllers are assigned in buildView, so cancel or reset before the first show throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var snoozeButtonController: SnoozeButtonController

    private lateinit var dismissButtonController: DismissButtonController

    /**
     * Nothing here clears shown, so the view is built once and reused by later show calls.
     */
    private var shown = false
    lateinit var view: BaseController
        private set
    /**
     * True from show until reset; isSnoozed and isPending both read it.
     */
    private var snoozed = false

    private val snoozeClickListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            Log.i("Snooze")
            action = 1
            reset()
        }
    }

    private val dismissClickListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            Log.i("Dismiss")
            action = 2
            reset()
        }
    }

    /**
     * Shared setup for both buttons. The cast throws ClassCastException unless the up skin is an
     * AlphaSkin.
     */
    private fun createButton(): PressButton {
        val button = PressButton()

        button.name = "action-button"
        button.initialize()

        val skin = button.getUpSkin() as AlphaSkin
        skin.setBaseAlpha(0x50)
        skin.setDisabledAlpha(0.4f)

        skin.pressedAlpha = 0.8f

        return button
    }

    val isSnoozed: Boolean
        get() = snoozed

    val isShown: Boolean
        get() = shown

    fun show() {
        if (!isShown) {
            shown = true
            buildView()
        }
        snoozeButtonController.start()
        dismissButtonController.start()
        snoozed = true
        view.animateAlpha(1f)
        screen.setGlassVisible(true)
        screen.updateLayout()
    }

    /**
     * State is cleared and the animations are stopped before the dispatch, so onChange handlers
     * see isSnoozed false.
     */
    private fun reset() {
        snoozed = false
        snoozeButtonController.stop()
        dismissButtonController.stop()
        view.animateAlpha(0f)
        screen.setGlassVisible(false)
        screen.updateLayout()
        onChange.dispatch(null)
    }

    fun cancel() {
        action = -1
        reset()
    }

    fun buildView(): BaseController {
        // The gap and padding scale with the hit tester's scale. Large screens get four times the
        // gap, so scale 2 gives 32 normally and 128 on a large screen.
        val scale = screen.requireStage().getHitTester().scale;
        val builder = HorizontalLayout();
        builder.setVerticalAlign(2);
        builder.setGap(if (BuildFlags.isLargeScreen()) 16 * scale * 4 else 16 * scale)
        val template = FlowContainer(builder);
        view = template
        // Starts fully transparent so that show's animateAlpha(1f) fades the row in.
        template.alpha = 0f;

        val padding = 8f * scale;

        val atlas = LandscapeStage.getInstance().getAtlas();

        val snoozeButton = createButton()
        snoozeButton.setPadding(padding)
        snoozeButton.setSkinAlign(0)
        snoozeButton.setNewSkin(Sprite2(atlas.getTexture("ic_snooze")));
        snoozeButton.getOrCreateLabel().setText(Localizer.translate("Snooze"));

        val skin = snoozeButton.getUpSkin() as AlphaSkin
        skin.setColor(0x3375D7)


        // Both controllers use the renderer's ticker. Buttons are wrapped in ButtonHolder and
        // added snooze first, then dismiss, which sets their left-to-right order.
        snoozeButtonController = SnoozeButtonController(screen.getLandscapeSettings().renderer.ticker, snoozeButton)
        snoozeButton.clicked.add(snoozeClickListener);
        template.addChild(ButtonHolder(snoozeButton));

        val dismissButton = createButton()
        dismissButton.initialize()
        dismissButton.setPadding(padding)
        dismissButton.setSkinAlign(0)
        dismissButton.setNewSkin(Sprite2(atlas.getTexture("ic_alarm_off")));
        dismissButton.getOrCreateLabel().setText(Localizer.translate("Dismiss"));

        val dismissSkin = dismissButton.getUpSkin() as AlphaSkin
        dismissSkin.setColor(0x40AA2E);

        dismissButtonController = DismissButtonController(screen.getLandscapeSettings().renderer.ticker, dismissButton)
        dismissButton.clicked.add(dismissClickListener);
        template.addChild(ButtonHolder(dismissButton));

        return view;
    }

    companion object {
    }

    /** The prompt is open and waits for the user. */
    val isPending: Boolean
        get() = snoozed
}
