/*
 * Draws the time bar's hour labels, an optional stripe behind them and a narrow band marking the
 * location's current time. Labels come from a pool in labelLayer handed out in order by
 * obtainLabel; each layout pass resets the counter, places as many labels as fit, then hides the
 * pool entries it did not use. A live time bar lays out the hours of the location's current day
 * leading up to midnight plus the hours after it; otherwise evenly spaced marks cover the local
 * day. Location, range and time format changes invalidate the layout, and the GuideTimer's ticks
 * request a redraw; these listeners are attached in init and removed in doDispose, while the stage
 * listener follows stage add and removal.
 */
package app.timebar

import build.BuildFlags
import core.Log
import i18n.Localizer
import app.time.CurrentTimeFormat
import app.time.GuideTimer
import app.time.RangeWatcher
import time.TimeUtils
import app.ui.button.BaseController
import util.NameHashes
import graphics.sprite.TextField
import graphics.sprite.FontStyle
import graphics.sprite.TextLabelFactory
import kotlin.math.abs
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.SizedDisplayObject
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.LocationDelta

class TimeLayer(private val timeBar: TimeBar) : BaseController() {
    lateinit var fontStyle: FontStyle
    private val dayBand = Rectangle()
    /**
     * Optional; setStripe accepts it only once and puts it beneath all other children.
     */
    private var stripe: SizedDisplayObject? = null
    val labelLayer = DisplayContainer()
    private val markLayer = DisplayContainer()
    /**
     * Index of the next pool label for obtainLabel; reset to 0 at the start of each layoutLabels
     * pass.
     */
    private var usedLabels = 0
    private var usedMarks = 0
    /**
     * +1 for left-to-right, -1 for right-to-left, set in onLayout; it flips the half-width shift
     * that centres labels and the band on their x.
     */
    private var direction = 1
    private val rangeWatcher: RangeWatcher
    /**
     * Set by requestRedraw so onLayout refreshes the day band even when no layout is pending.
     */
    private var needsRedraw = false

    private val clock: GuideTimer

    private val locationListener = ObjectEventListener<Event> { value ->
        val delta = value.data as LocationDelta
        if (delta.all) {
            invalidateLayout()
        }
    }

    private val tickListener = ObjectEventListener<GuideTimer> {
        requestRedraw()
    }

    private val rangeListener = ObjectEventListener<Any?> {
        invalidateLayout()
    }

    private val stageListener = ObjectEventListener<Any?> {
        if (stripe != null) updateStripeColor()
    }

    companion object

    private val ticker = ObjectEventListener<Unit> {
        // The relayout is posted to the thread controller rather than run inside the format change
        // event's caller.
        this@TimeLayer.threadController.post {
            this@TimeLayer.invalidateLayout()
        }
    }

    init {
        name = "timeLayer"
        addChild(dayBand)
        addChild(labelLayer)
        addChild(markLayer)
        timeBar.location.onChange.add(locationListener)

        rangeWatcher = RangeWatcher(timeBar.moment)
        rangeWatcher.changed.add(rangeListener)
        CurrentTimeFormat.changedEvent.add(ticker)

        clock = GuideTimer(60_000)
        clock.onTick.add(tickListener)
        // The timer is started here only if the moment is in real time at construction;
        // updateTicker is not called again.
        updateTicker()
        requestRedraw()
    }

    val uiScale: Float
        get() = this.requireStage().uiManager.scale

    val moment: Moment
        get() = timeBar.moment

    /**
     * Minimum gap between labels, e.g. at scale 2 it is 24 in compact layout and 200 otherwise.
     */
    private fun getLabelSpacing() = if (BuildFlags.isCompactLayout()) 12 * uiScale else 100 * uiScale

    private fun hideUnusedLabels() {
        // Hides every pool label from usedLabels upward that is still shown, leaving earlier ones
        // as this pass placed them.
        for (i in usedLabels until labelLayer.children.size) {
            val child = labelLayer.getChildAt(i)
            if (!child.isVisible) continue
            child.isVisible = false
        }
        for (i in usedMarks until markLayer.children.size) {
            val child = markLayer.getChildAt(i)
            if (!child.isVisible) continue
            child.isVisible = false
        }
    }

    private fun layoutDayLabels() {
        val timeFormat = CurrentTimeFormat.format
        val dayStart = timeBar.moment.localDay
        // Compact or portrait layouts get 5 marks, others 9; with integer maths i * 24 / (marks -
        // 1) gives hours, e.g. i = 3 of 9 marks is 3 * 24 / 8 = 9 hours after the day start.
        val marks = when {
            BuildFlags.isCompactLayout() -> 5
            this.requireStage().isPortrait -> 5
            else -> 9
        }
        for (i in 0 until marks) {
            val local = dayStart + i.toLong() * 24 / (marks - 1) * 3_600_000
            var text = timeFormat.formatHourMinuteAmPm(local)
            var labelLocal = local
            // The last mark falls on the next midnight; it is placed 1 second earlier so it maps
            // into this day, and in 24-hour format its text becomes 24:00.
            if (i == marks - 1) {
                labelLocal -= 1000
                if (timeFormat.is24Hour()) {
                    text = "24:00"
                }
            }
            val x = timeBar.getXForLocalTime(labelLocal)
            val label = obtainLabel()
            label.text = text
            // Subtracting half the width times direction centres the label on x in either reading
            // direction before converting to display coordinates.
            label.x = timeBar.toDisplayX(x - direction * label.width / 2)
            label.y = 0f
        }
    }

    private fun layoutLabels() {
        timeBar.moment
        val live = timeBar.isLive
        usedLabels = 0
        usedMarks = 0
        // Live mode shows the current day's hours plus those after midnight; otherwise the fixed
        // day marks.
        if (live) {
            layoutTimezoneLabels()
            layoutOffsetLabels()
        } else {
            layoutDayLabels()
        }
        hideUnusedLabels()
    }

    private fun layoutTimezoneLabels() {
        val scale = this.requireStage().uiManager.scale
        val timeFormat = CurrentTimeFormat.format
        val timezoneStart = TimeUtils.getLocalNow(timeBar.moment.timeZone)
        val timezoneDayStart = TimeUtils.getDayStart(timezoneStart)
        val stripeExtra = 40f * scale
        val stripe = this.stripe
        if (stripe != null) {
            // The stripe overhangs each margin by 40 scaled px, e.g. width 400, margin 20, scale 1
            // gives x = -20 and width 440.
            stripe.x = timeBar.margin - stripeExtra
            stripe.y = 0f
            stripe.setSize(width - timeBar.margin * 2 + stripeExtra * 2, height - 0.5f * scale)
        }
        val labelWidth = 30 * scale
        val collisionBuffer = getLabelSpacing()
        val leftLimit = collisionBuffer / 2
        val localMidnight = timezoneStart
        // Despite its name, midnightX is the x of the location's current time, since localMidnight
        // holds the current local time.
        val midnightX = timeBar.getXForLocalTime(localMidnight)
        val endMidnight = timezoneDayStart + 24 * 3_600_000L
        val endMidnightX = timeBar.getXForLocalTime(endMidnight - 1000)
        // The end-of-day label shows only when isNearMidnight holds and its x is more than a label
        // width from the current time's x.
        val label24Visible = abs(midnightX - endMidnightX) > labelWidth && isNearMidnight
        val label24 = obtainLabel()
        label24.isVisible = label24Visible
        if (label24Visible) {
            label24.text = if (timeFormat.is24Hour()) "24:00" else "12 am"
            label24.x = timeBar.toDisplayX(endMidnightX - direction * labelWidth / 2)
        }
        val minimumRight = labelWidth / 2f
        var rightLimit = endMidnightX - minimumRight
        val minimumSpacing = 18 * scale
        // Walk backwards hour by hour from the end of the day, skipping labels that would overlap
        for (i in 1 until 25) {
            val hour = 24 - i
            val localHour = timezoneDayStart + hour.toLong() * 3_600_000
            var x = timeBar.getXForLocalTime(localHour)
            if (x - labelWidth / 2f < leftLimit) break
            if (x + labelWidth / 2f + collisionBuffer < rightLimit) {
                val right = x - labelWidth / 2f
                val utilisedLabel = obtainLabel()
                var text = timeFormat.formatHourMinuteAmPm(localHour)
                if (localHour == endMidnight && timeFormat.is24Hour()) {
                    text = "24:00"
                }
                utilisedLabel.text = text
                var visible = abs(midnightX - x) > utilisedLabel.width / 2f + minimumSpacing / 2
                // A label too close to the current time's x moves one hour later and stays shown
                // only if it then clears that x and still ends left of rightLimit.
                if (!visible) {
                    val nextHour = localHour + 3_600_000
                    utilisedLabel.text = timeFormat.formatHourMinuteAmPm(nextHour)
                    x = timeBar.getXForLocalTime(nextHour)
                    visible =
                        abs(midnightX - x) > utilisedLabel.width / 2f + minimumSpacing / 2 && x + labelWidth / 2f < rightLimit
                }
                utilisedLabel.isVisible = visible
                if (visible) {
                    utilisedLabel.x = timeBar.toDisplayX(x - direction * utilisedLabel.width / 2)
                    utilisedLabel.y = 0f
                }
                // rightLimit moves to the label's left edge even when the label ended up hidden,
                // so the next hour still keeps its distance.
                rightLimit = right
            }
        }
    }

    private fun layoutOffsetLabels() {
        val scale = this.requireStage().uiManager.scale
        val timeFormat = CurrentTimeFormat.format
        val timezoneStart = TimeUtils.getLocalNow(timeBar.moment.timeZone)
        val offset = TimeUtils.getHourOfDay(timezoneStart)
        val timezoneDayStart = TimeUtils.getDayStart(timezoneStart)
        val labelWidth = 30 * scale
        // Labels after midnight appear only once the current hour is at least 24 minus
        // visibleHours, e.g. from 18 with 6 visible hours.
        if (offset < 24 - timeBar.visibleHours) {
            return
        }
        val pmStart = timezoneDayStart + 24 * 3_600_000L
        val pmX = timeBar.getXForLocalTime(pmStart)
        // The first label sits 2 scaled px past the next midnight; in right-to-left layout it is
        // shifted back by its own width.
        val firstMarklX = pmX + 2 * scale
        val pmLabel = obtainLabel()
        pmLabel.text = timeFormat.formatHourMinuteAmPm(pmStart)
        pmLabel.x = timeBar.toDisplayX(firstMarklX)
        if (timeBar.isRtl) {
            pmLabel.x -= pmLabel.width
        }
        // Each later label must start beyond minimumLeft, which advances past every label placed;
        // the loop ends once an hour's x exceeds the layer width.
        var minimumLeft = firstMarklX + labelWidth + getLabelSpacing()
        val firstMarkX = width
        for (i in 0 until 24) {
            val local = pmStart + i * 3_600_000L
            val x = timeBar.getXForLocalTime(local)
            if (x > firstMarkX) break
            if (x - labelWidth / 2f > minimumLeft) {
                val hourLabel = obtainLabel()
                hourLabel.text = timeFormat.formatHourMinuteAmPm(local)
                hourLabel.x = timeBar.toDisplayX(x - direction * hourLabel.width / 2)
                hourLabel.y = 0f
                minimumLeft = x + labelWidth + getLabelSpacing()
            }
        }
    }

    // Reuses an existing label by its name hash, creating it on first use
    private fun obtainLabel(): TextField {
        // The pool slot's name is derived from its index, so the same label is found again by name
        // hash on every pass.
        val labelName = "txt_$usedLabels"
        val hash = NameHashes.compute(labelName)
        var label = labelLayer.children.find { it.nameHash == hash } as TextField?
        if (label == null) {
            label = TextLabelFactory.createDefaultTextField(fontStyle)
            label.name = labelName
            labelLayer.addChild(label)
        }
        // Alpha and visibility are reset because earlier passes may have hidden the label.
        label.alpha = 0.9f
        label.isVisible = true
        usedLabels++
        return label
    }

    private fun updateStripeColor() {
        val stage = this.requireStage()
        val controls = stage.uiManager
        val stripe = checkNotNull(this.stripe)
        val color: Int
        val alpha: Float
        // A focused time bar shows the stripe opaque in the focus colour; otherwise it is white
        // and fully transparent.
        if (timeBar.hasFocus) {
            color = controls.getIntProperty("focusColor")
            alpha = 1f
        } else {
            color = 0xFFFFFF
            alpha = 0f
        }
        stripe.color = color
        stripe.alpha = alpha
    }

    private fun updateDayBand() {
        val moment = timeBar.moment
        moment.localTime
        val startLocal = TimeUtils.getLocalNow(moment.timeZone)
        val live = timeBar.isLive
        // The band shows only on a live time bar, and only when the moment is not real time or the
        // world is disabled.
        val visible = live && (!moment.isRealTime() || !this.isWorldEnabled)
        dayBand.isVisible = visible
        if (visible) {
            val stage = this.requireStage()
            val controls = stage.uiManager
            val color = controls.getIntProperty("minorColor")
            val alpha = controls.getFloatProperty("alpha")
            dayBand.color = color
            dayBand.alpha = alpha
            val x = timeBar.getXForLocalTime(startLocal)
            // The band is 6 scaled px wide, centred on the current local time, and 1 scaled px
            // shorter than the stripe, or than the layer when no stripe is set.
            dayBand.width = 6 * uiScale
            dayBand.x = timeBar.toDisplayX(x - direction * dayBand.width / 2)
            dayBand.y = 0f
            dayBand.height = (stripe?.height ?: height) - 1 * uiScale
        }
    }

    private fun updateTicker() {
        if (timeBar.moment.isRealTime()) {
            clock.start()
        } else {
            clock.stop()
        }
    }

    /**
     * Lays the hour labels out now for the current width.
     */
    fun updateLabels() {
        // Invalidating then validating runs onLayout immediately instead of waiting for the next
        // pass.
        invalidateLayout()
        validate()
    }

    fun requestRedraw() {
        needsRedraw = true
        invalidate()
    }

    override fun doDispose() {
        timeBar.location.onChange.remove(locationListener)
        rangeWatcher.changed.remove(rangeListener)
        rangeWatcher.dispose()
        // Mirrors init, where the ticker is added.
        CurrentTimeFormat.changedEvent.remove(ticker)
        clock.onTick.remove(tickListener)
        clock.stop()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().uiManager.events.add(stageListener)
    }

    override fun doStageRemoved() {
        requireStage().uiManager.events.remove(stageListener)
        super.doStageRemoved()
    }

    val isNearMidnight: Boolean
        get() {
            val offset = TimeUtils.getHourOfDay(TimeUtils.getLocalNow(this.moment.timeZone))
            return offset < 24 - timeBar.visibleHours
        }

    override fun onLayout() {
        direction = if (Localizer.isRtl) -1 else 1
        // Labels are rebuilt only for layout or update requests; the day band also on a redraw
        // request, and the stripe colour on every pass while a stripe exists.
        if (layoutPending || updatePending) {
            layoutLabels()
        }
        if (layoutPending || updatePending || needsRedraw) {
            updateDayBand()
        }
        if (stripe == null) return
        updateStripeColor()
    }

    fun setStripe(value: SizedDisplayObject) {
        // A second stripe is refused with a warning, keeping the first.
        if (stripe != null) {
            Log.warning("stripe already set")
            return
        }
        // Index 0 draws the stripe beneath the day band and the labels.
        addChildAt(value, 0)
        stripe = value
        invalidateLayout()
    }

    /**
     * The font of the hour labels.
     */
    fun setTextStyle(value: FontStyle) {
        fontStyle = value
    }

    /**
     * Same effect as setTextStyle.
     */
    fun setLabelStyle(value: FontStyle) {
        setTextStyle(value)
    }
}
