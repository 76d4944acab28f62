/*
 * Shows a spinning ball widget on the landscape view that appears only around a fixed calendar
 * window: it counts down days before the window and is dimmed during it, and tapping it opens the
 * football game. Construction builds the ball sprite and the countdown label and creates the
 * listeners. doStageAdded subscribes them to the day model, the GuideTimer and the UI container's
 * resize signal, and doStageRemoved undoes each subscription. refreshVisibility sets the ready
 * flag and sprite visibility. The tick listener rotates the ball and, once the autoHideTime
 * deadline passes, opens a tutorial tooltip whose dismissal may persist
 * GameOptions.Football.isSeen.
 */
package app.base2

import build.BuildFlags
import app.football.FootballScreen
import landscape2.LandscapeStage
import i18n.Localizer
import geom.Vector2
import core.Platform
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.ui.Tooltip
import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import app.time.GuideTimer
import time.TimeUtils
import app.ui.scheme.LandscapeGlView
import app.color.ColorTransform
import ui.widgets.TapListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.GameOptions
import yo.lib.mp.model.options.GeneralOptions
import kotlin.math.PI
import kotlin.math.roundToInt

class FootballWidget(private val host: LandscapeGlView): BaseScreen() {
    /**
     * Set only by refreshVisibility and returned by isReady, so it stays false until the first
     * refresh.
     */
    private var ready = false
    private var popup: Tooltip? = null
    /**
     * Added to the ball rotation on every tick, so a full turn of 2π takes 1440 ticks.
     */
    private val rotationSpeed = PI.toFloat() / 720
    /**
     * Deadline in Platform.now() units after which the tick listener opens the tutorial tooltip;
     * -1 means none is pending, and it is reset to -1 before opening so the tooltip fires once per
     * arming.
     */
    private var autoHideTime: Long = -1
    private val tapDispatcher = TapListener()
    private val tapListener: TapListener.Handler2
    private val model: MomentModel
    private val ball: Sprite2
    private val ballWidth: Float
    private val label: TextField
    private val ticker: GuideTimer
    private var startTime: Long
    private var endTime: Long
    private val visibilityListener: ObjectEventListener<Any?>
    private val tickListener: ObjectEventListener<Any?>
    private val dayChangeListener: ObjectEventListener<Any?>
    private val popupCloseListener: ObjectEventListener<Any?>

    init {
        tapListener = object: TapListener.Handler2 {
            override fun handle(e: RsEvent) = onBallTap()
        }
        val atlas = LandscapeStage.getInstance().uiAtlas
        model = host.locationHolder.momentModel
        val scheme = host.stage.hitTester
        val e = scheme.scale
        ball = Sprite2(atlas.getTexture("soccer-ball"))
        ball.name = "ball"
        // The pivot is divided by scale so it sits at the ball's centre in unscaled units, letting
        // the rotation spin the ball in place; positionPopup relies on this centre pivot.
        ball.pivotX = ball.width/2 / ball.scale
        ball.pivotY = ball.height/2 / ball.scale
        isInteractive = true
        tapDispatcher.attach(this, tapListener)
        minHeight = 50 * e
        minWidth = minHeight
        addChild(ball)
        val fontStyle = scheme.requireRootControl().mediumFontStyle

        val textLabel = TextLabelFactory.create(fontStyle)
        textLabel.setText("?")
        textLabel.alignment = 0
        textLabel.setShadow(ColorTransform(0x888888, 0.8f).also { f ->
            f.offsetX = 2f
            f.offsetY = 2f
        })
        addChild(textLabel)

        label = textLabel
        addChild(label)
        // Scales the ball so its height matches the label's; for example, a 30-high label and a
        // 60-high ball give 0.5. ballWidth is read after scaling, so layout uses the scaled size.
        val factor = 1f * textLabel.height/ball.height
        ball.scaleX = factor
        ball.scaleY = factor
        ballWidth = ball.width

        ticker = GuideTimer(16L)
        // Calendar fields: 1 = year, 2 = month (zero-based), 5 = day of month
        val calendar = Platform.createCalendar()
        calendar.set(1, 2022)
        calendar.set(2, 10)
        calendar.set(5, 21)
        // startTime and endTime are fixed instants built once from the same calendar;
        // refreshVisibility measures day deltas against them in the moment's time zone.
        startTime = calendar.timeInMillis
        calendar.set(1, 2022)
        calendar.set(2, 11)
        calendar.set(5, 18)
        endTime = calendar.timeInMillis
        visibilityListener = ObjectEventListener<Any?> {
            // Runs on UI container resize and does nothing without a popup; parent!! requires the
            // widget to still be attached to a parent.
            val popup = popup ?: return@ObjectEventListener
            val parent = parent!!
            if (!parent.isVisible) {
                popup.dispose()
                this.popup = null
                return@ObjectEventListener
            }
            positionPopup()
        }

        tickListener = ObjectEventListener { _: Any? ->
            ball.rotation += rotationSpeed
            if (autoHideTime != -1L && Platform.now() > autoHideTime) {
                autoHideTime = -1
                if (isVisible) showTooltip()
            }
        }

        dayChangeListener = ObjectEventListener<Any?> { refreshVisibility() }

        popupCloseListener = ObjectEventListener<Any?> {
            // Registered with addOnce in showTooltip, so popup must still be set when the dismiss
            // fires; clearing the field afterwards lets a later showTooltip start fresh.
            val popup = popup ?: throw IllegalStateException("Required value was null.")
            if (popup.dismissReason == 2) {
                Platform.mainThread.post { markTutorialSeen() }
            }
            this.popup = null
        }

    }

    private fun onBallTap() {
        // Taps are ignored in restricted builds or in display mode 2; otherwise any pending
        // auto-show is cancelled and an open tooltip is closed.
        if (BuildFlags.isRestricted) return
        if (host.getDisplayMode() == 2) return
        if (autoHideTime != -1L) autoHideTime = -1
        popup?.close()
        val galleryScreen = host.window.gameController
        // A game is started only when none is running, but every accepted tap marks the tutorial
        // as seen.
        if (galleryScreen.game == null) {
            galleryScreen.startGame(FootballScreen(host))
        }
        Platform.mainThread.post { markTutorialSeen() }
    }

    private fun markTutorialSeen() {
        GameOptions.Football.isSeen = true
        YoModel.options.apply()
    }

    private fun positionPopup() {
        val uiContainer = host.uiContainer
        // The ball's pivot is its centre, so half its size is subtracted to get its top-left
        // corner; the same vector then carries that point through global coordinates into
        // uiContainer space, where the tooltip lives.
        val point = Vector2(ball.x - ball.width/2, ball.y - ball.height/2)
        val local = localToGlobal(point, point)
        val target = uiContainer.globalToLocal(local, local)
        val rectangle = Rect2(target.data[0].toFloat(), target.data[1].toFloat(), ball.width, ball.height)
        // Throws if no popup exists, so callers must assign popup before positioning.
        checkNotNull(popup).setTargetBounds(rectangle)
    }

    private fun showTooltip() {
        // Disposing any earlier popup first keeps at most one tooltip on the container.
        popup?.dispose()
        popup = Tooltip()
        popup!!.setDirection(3)
        popup!!.setAlignment(0)
        popup!!.setText(Localizer.get("Tap the ball to play"))
        popup!!.setDuration(5000)
        popup!!.validate()
        val stage = host.uiContainer
        popup!!.setTextStyle(host.stage.hitTester.requireRootControl().smallFontStyle)
        stage.addChild(popup!!)
        positionPopup()
        popup!!.open()
        // The dismissal is handled once by popupCloseListener, which clears the field and may mark
        // the tutorial as seen.
        popup!!.onDismiss.addOnce(popupCloseListener)
    }

    private fun refreshVisibility() {
        // Example: daysFromStart 2 shows the label "2" with an opaque ball; daysFromStart 0 and
        // daysToEnd 5 hide the label and draw the ball at 0.6 alpha; any other combination hides
        // both and makes isReady false.
        val localTime = TimeUtils.getLocalTime(model.moment.timeZone)
        val daysFromStart = TimeUtils.getDayDelta(startTime, localTime)
        val daysToEnd = TimeUtils.getDayDelta(endTime, localTime)
        val playTimeplaySpan = daysFromStart <= 0 && daysToEnd >= 0
        val readyTimeplaySpan = daysFromStart > 0 && daysFromStart <= 3
        ready = playTimeplaySpan || readyTimeplaySpan
        val visible = playTimeplaySpan || readyTimeplaySpan
        ball.isVisible = visible
        if (visible) {
            ball.alpha = 1f
            if (playTimeplaySpan) ball.alpha = 0.6f
        }
        label.isVisible = readyTimeplaySpan
        if (readyTimeplaySpan) label.setText(daysFromStart.toString())
        invalidate()
    }

    override fun isReady(): Boolean {
        return ready
    }

    /**
     * The tooltip is disposed here as well because doStageRemoved leaves it on uiContainer.
     */
    override fun doDispose() {
        tapDispatcher.detach()
        if (popup != null) {
            popup!!.dispose()
            popup = null
        }
        super.doDispose()
    }

    /**
     * The auto-show deadline is armed only while the football tutorial is unseen and general
     * tutorials are complete, 1000 Platform.now() units ahead.
     */
    override fun doStageAdded() {
        model.day.onChange.add(dayChangeListener)
        ticker.onTick.add(tickListener)
        ticker.start()
        refreshVisibility()
        if (!GameOptions.Football.isSeen && GeneralOptions.areTutorialsComplete) {
            autoHideTime = Platform.now() + 1000
        }
        host.uiContainer.onResize.add(visibilityListener)
    }

    override fun doStageRemoved() {
        host.uiContainer.onResize.remove(visibilityListener)
        model.day.onChange.remove(dayChangeListener)
        ticker.onTick.remove(tickListener)
        ticker.stop()
    }

    override fun updateLayout() {
        val uiScale = host.stage.hitTester.scale
        // Example with uiScale 2 and ballWidth 40: padding is 8, the ball centre lands at (36,
        // 20), the label x is 64, and the height is 48.
        val padding = 4 * uiScale
        ball.x = (8 * uiScale + ballWidth/2).roundToInt().toFloat()
        ball.y = (ballWidth/2).roundToInt().toFloat()
        label.x = (ball.x + ballWidth/2 + padding).roundToInt().toFloat()
        label.y = (ball.y - label.height/2).roundToInt().toFloat()
        // Width covers the left margin, ball, the ball-label gap, label and a right padding;
        // height is ball plus one padding.
        setSize(4 * padding + ballWidth + label.width, padding + ballWidth)
    }

    /**
     * Recomputes visibility so that the countdown and the dimming reflect the current day.
     */
    override fun start() {
        refreshVisibility()
    }

}
