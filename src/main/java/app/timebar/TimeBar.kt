/*
 * Draws a horizontal time strip and maps between x positions and local times in two modes. When
 * the moment is on today (live), the bar runs from the current time to the end of the day and past
 * it. On any other day it spans the whole day. Pointer events pass through motionListener into
 * dragStart, dragMove and dragEnd, and key presses pass through keyHandler. Each of these writes a
 * new local time into the shared moment. The moment's change listener then moves the cursor and
 * current-time bar, and restarts or stops the minute ticker. The three skins must be set before
 * doInit, and every listener added in doStageAdded is removed in doStageRemoved.
 */
package app.timebar

import core.DebugFlags
import core.Log
import geom.Vector2
import i18n.Localizer
import build.BuildFlags
import app.time.DateChangeMonitor
import app.time.GuideTimer
import time.TimeUtils
import rs.lib.mp.gl.ui.AlphaSkin
import app.ui.button.BaseController
import app.ui.button.PressButton
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import ui.widgets.NineSliceBox
import app.timebar.Cursor2
import landscape2.LandscapeStage
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The three skin fields are lateinit and are added to the content layer in doInit, so setTopSkin,
 * setBackSkin and setOverlaySkin must be called before initialisation.
 */
class TimeBar(
    val location: Location,
    val momentModel: MomentModel
) : BaseController() {
    /**
     * Created fresh in doStageAdded and disposed in doStageRemoved; it is unset until the bar
     * first reaches a stage.
     */
    private lateinit var dateChangeMonitor: DateChangeMonitor
    private var background: DisplayObject? = null
    /**
     * Set by setLeftPadding; in live mode it is subtracted from tomorrow's start x to get the
     * width of today's skin.
     */
    private var pixelOffset = 0f
    /**
     * Set once a horizontal drag is recognised. Both flags are reset on every press and every
     * handled release.
     */
    private var isDragging = false
    /**
     * Set when a vertical drag is seen first; while set, dragMove never starts a horizontal drag
     * and a release is not treated as a tap.
     */
    private var isDragStarted = false
    /**
     * Null means no gesture is in progress, and dragMove and dragEnd then return at once.
     */
    private var dragStartPoint: Vector2? = null
    private var dragStartMs: Long = 0L
    /**
     * Current local time taken at press; any dragged or tapped time at or before it resets the
     * moment to now.
     */
    private var dragLimitMs: Long = 0L
    private var limitButton: PressButton? = null
    lateinit var todaySkin: AlphaSkin
    lateinit var todayBackSkin: AlphaSkin
    lateinit var tomorrowSkin: AlphaSkin
    /**
     * NaN means no limit, and limitOffset then returns 0.
     */
    private var limitX: Float = Float.NaN
    /**
     * Hours the full content width spans in live mode; the setter refreshes content only when the
     * value changes.
     */
    var visibleHours = 15f
        set(value) {
            if (field == value) {
                return
            }
            field = value
            refreshContent()
        }
    var margin = 50f
    private var barHeight = 8f
    private var labelOffset = -31f
    /**
     * Cached at press from getHourWidth, so a whole drag uses one pixels-per-hour scale even if
     * the live window shifts meanwhile.
     */
    private var hourWidth = 1f
    /**
     * -1 disables the forecast-limit button; otherwise the button shows once the moment is at
     * least this many hours from now.
     */
    private var alertHours = -1
    /**
     * Mirrors whether keyHandler is registered in the stage's keyEvents, so it is never added or
     * removed twice.
     */
    private var isListening = false
    /**
     * Dispatched with null at the end of every release that had a start point, whether it was a
     * tap or a drag.
     */
    private val dragEndDispatcher = MotionSignal<Any?>()
    val logTag: String = "TimeBar"
    val moment: Moment
    private val ticker: GuideTimer
    private val root: DisplayContainer
    private val contentLayer: DisplayContainer
    val currentTimeBar: CurrentTimeBar
    private val gridLines: GridLines
    val hourScale: TimeLayer
    private val cursor: Cursor2

    /**
     * The first access needs a stage that is a LandscapeStage; it is read only when the limit
     * button is first created.
     */
    val assets: UiAtlas by lazy { (requireStage() as LandscapeStage).uiAtlas }

    /**
     * Fires every 60 s while the moment is real time (see updateTicker). Ticks are ignored
     * off-stage because updateLayout calls requireStage.
     */
    private val clockListener = ObjectEventListener<GuideTimer> {
        if (stage == null) {
            return@ObjectEventListener
        }
        updateLayout()
        refreshContent()
    }
    private val motionListener = ObjectEventListener<RsEvent> { motionEvent ->
        when {
            motionEvent.isDown -> dragStart(motionEvent)
            motionEvent.isMove -> dragMove(motionEvent)
            motionEvent.isUp -> dragEnd(motionEvent)
        }
        Unit
    }
    private val stageListener = ObjectEventListener<Any?> {
        updateColors()
    }
    /**
     * After any moment change, the ticker follows the real-time state, and the current-time bar
     * and cursor are moved.
     */
    private val momentListener = ObjectEventListener<Moment> {
        updateTicker()
        currentTimeBar.updateTime()
        updateLayout()
    }
    /**
     * The cast assumes every location event carries a LocationDelta. Only the listed kinds of
     * change trigger a refresh.
     */
    private val locationListener = ObjectEventListener<Event> { event ->
        val locationChange = event.data as LocationDelta
        if (locationChange.all
            || locationChange.weather != null
            || locationChange.home
            || locationChange.switched
            || locationChange.info
        ) {
            refreshContent()
        }
    }
    /**
     * On a date change all three child layers are invalidated and the moment re-read before the
     * refresh, so labels and the day boundary move to the new day.
     */
    private val dateChangeHandler: (Any?) -> Unit = {
        updateLayout()
        currentTimeBar.invalidate()
        hourScale.invalidate()
        gridLines.invalidate()
        moment.update()
        refreshContent()
    }
    /**
     * Registered only when DebugFlags.isEnabled. The work is posted to threadController rather
     * than run inside the time-change callback.
     */
    private val refreshHandler: (Any?) -> Unit = {
        threadController.post {
            moment.update()
            updateLayout()
            currentTimeBar.updateTime()
        }
    }
    private val keyHandler = ObjectEventListener<Any?> { event ->
        val e = event as KeyEvent2
        // Only presses (action 0) are handled; key codes 21 and 22 pick backward and forward
        // stepping, and the event is consumed so it is not handled twice.
        if (e.getAction() == 0) {
            // apply below runs after every press, including keys other than 21 and 22.
            when (e.keyCode) {
                21 -> {
                    stepBackward(e)
                    e.consumed = true
                }

                22 -> {
                    stepForward(e)
                    e.consumed = true
                }
            }
            moment.apply()
        }
        Unit
    }

    /**
     * Toggling activity updates the cursor state, invalidates the current-time bar and re-syncs
     * the key listener.
     */
    override var isActive: Boolean
        get() = super.isActive
        set(value) {
            if (super.isActive == value) {
                return
            }
            super.isActive = value
            cursor.updateState()
            currentTimeBar.invalidate()
            updateKeyListener()
        }

    /**
     * Right end of today's part: margin plus the width of the hours that remain in the day.
     */
    private val contentEndX: Float
        get() = margin + barContentWidth

    /**
     * Since barContentWidth is pixelsPerHour2 times visibleHourCount, this equals pixelsPerHour2
     * whenever visibleHourCount is nonzero.
     */
    private val pixelsPerHourTotal: Float
        get() = barContentWidth / visibleHourCount

    /**
     * Width used to turn x back into time, truncated to whole pixels. For example, with width 400,
     * margin 50, visibleHours 15 and a live hour of 18 (not below 9), it is 300*6/15 = 120. When
     * not live it is 300.
     */
    private val contentWidth2: Float
        get() {
            if (!isLive) {
                return ((width - margin * 2).toInt()).toFloat()
            }
            val rangeWidth = if (hourOfDay < (24f - visibleHours)) {
                width - margin * 2
            } else {
                (width - 2 * margin) * (24f - hourOfDay) / visibleHours
            }
            return rangeWidth.toInt().toFloat()
        }

    /**
     * Hours left in the day, stretched so the bar reaches limitOffset. With 20 px per hour at
     * 22:00, two hours give only 40 px; if limitOffset is 100, the count becomes 100/20 = 5.
     */
    private val visibleHourCount: Float
        get() {
            val remainingHoursInDay = 24 - hourOfDay
            return if (pixelsPerHour2 * remainingHoursInDay < limitOffset) {
                limitOffset / pixelsPerHour2
            } else {
                remainingHoursInDay
            }
        }

    private val barContentWidth: Float
        get() = pixelsPerHour2 * visibleHourCount

    private val pixelsPerHour: Float
        get() = pixelsPerHour2

    /**
     * Pixels per hour across the content width, for example (400 - 100)/15 = 20.
     */
    private val pixelsPerHour2: Float
        get() = (width - 2 * margin) / visibleHours

    // x where today's part of the bar would begin so that it ends at contentEndX
    private val xOrigin: Float
        get() = contentEndX - (24 - hourOfDay) * pixelsPerHourTotal

    /**
     * The value is the current local time from getLocalNow in the moment's zone, recomputed on
     * every read; it is not an offset.
     */
    private val timeZoneOffset: Long
        get() = TimeUtils.getLocalNow(moment.timeZone)

    private val hourOfDay: Float
        get() = TimeUtils.getHourOfDay(timeZoneOffset)

    /**
     * End of the moment's local day: its local day start plus 24 h.
     */
    val dayEndMs: Long
        get() = moment.getLocalDayStartMs() + 86_400_000L

    /**
     * Time at the left of the live window: dayEndMs less visibleHourCount hours.
     */
    val windowStartMs: Long
        get() = dayEndMs - (visibleHourCount * 3_600_000L).toLong()

    /**
     * Picks the mapping: live uses the now-based window, otherwise the whole day spans the content
     * width.
     */
    val isLive: Boolean
        get() = moment.isToday()

    /** Whether the bar mirrors itself in right-to-left locales. */
    var supportsRtl = false

    val isRtl: Boolean
        get() = supportsRtl && Localizer.isRtl

    /**
     * For example, limitX 200, margin 50 and scale 2 give 200 - 50 + 40 = 190 px.
     */
    val limitOffset: Float
        get() {
            if (java.lang.Float.isNaN(limitX)) {
                return 0f
            }
            val scale = requireStage().getHitTester().scale
            return limitX - margin + 20 * scale
        }

    /**
     * The child order in contentLayer is current-time bar, grid lines, hour scale, then cursor.
     * The skins are inserted ahead of all of them in doInit.
     */
    init {
        name = "TimeBar"
        supportsRtl = true
        moment = momentModel.moment
        isInteractive = true
        setFocusEnabled(true)
        buttonMode = true
        ticker = GuideTimer(60000L)
        ticker.onTick.add(clockListener)
        root = DisplayContainer()
        contentLayer = DisplayContainer()
        root.addChild(contentLayer)
        currentTimeBar = CurrentTimeBar(this)
        contentLayer.addChild(currentTimeBar)
        gridLines = GridLines(this)
        contentLayer.addChild(gridLines)
        hourScale = TimeLayer(this)
        contentLayer.addChild(hourScale)
        cursor = Cursor2(this)
        contentLayer.addChild(cursor)
        addMotionListener()
        updateTicker()
        addChild(root)
    }

    /**
     * True when more hours remain today than visibleHours, so the rest of today alone fills the
     * content width.
     */
    fun isShortWindow(): Boolean = hourOfDay < 24 - visibleHours

    /**
     * Off today the whole day is spread linearly over the content width. With width 400 and margin
     * 50, 06:00 gives ratio 0.25 and x = 50 + 300*0.25 = 125.
     */
    fun getXForLocalTime(localTimeMs: Long): Float {
        if (!isLive) {
            val ratio = ((localTimeMs - moment.getLocalDayStartMs()) / 3_600_000f) / 24f
            return margin + (width - margin * 2) * ratio
        }
        return getXForTime(localTimeMs)
    }

    /**
     * Hours are counted from the current local time, not from the day start. In a short window,
     * later hours scale over the remaining day, and anything from tomorrow returns width.
     * Otherwise today is placed from xOrigin and tomorrow from contentEndX. With width 400, margin
     * 50, visibleHours 15 and now at 18:00, contentEndX is 170 and xOrigin is 50, so 21:00 lands
     * at 110 and tomorrow 01:00 at 170 + 1*20 = 190.
     */
    private fun getXForTime(localMs: Long): Float {
        val todayStart = TimeUtils.getDayStart(timeZoneOffset)
        val nextDayStart = todayStart + 86_400_000L
        var hours = (localMs - timeZoneOffset) / 3_600_000f
        var x = margin
        if (isShortWindow()) {
            if (localMs >= nextDayStart) {
                return width
            }
            val ratio = hours / (24 - hourOfDay)
            x += ratio * (width - margin * 2)
        } else {
            val hourPixels: Float
            if (localMs < nextDayStart) {
                x = xOrigin
                hourPixels = pixelsPerHourTotal
            } else {
                x = contentEndX
                hours -= (24 - hourOfDay)
                hourPixels = pixelsPerHour
            }
            x += hours * hourPixels
        }
        return x
    }

    /**
     * Off today this inverts the whole-day mapping using the truncated contentWidth2, so with a
     * content width of 300, x = 125 gives dayStart + 6 h.
     */
    fun getTimeAtX(x: Float): Long {
        val dayStart = moment.getLocalDayStartMs()
        val width2 = contentWidth2
        if (!isLive) {
            return dayStart + (86_400_000L * (x - margin) / width2).toLong()
        }
        return getTimeAtXLive(x)
    }

    /**
     * Inverse of getXForTime over its same three cases. Using the 18:00 example there, x = 110
     * gives now + 3 h, and x = 190 gives todayStart + 25 h, which is tomorrow 01:00.
     */
    private fun getTimeAtXLive(x: Float): Long {
        val width2 = contentWidth2
        val todayStart = TimeUtils.getDayStart(timeZoneOffset)
        if (hourOfDay < 24f - visibleHours) {
            val hours = (24f - hourOfDay) * (x - margin) / width2
            return timeZoneOffset + (hours * 3_600_000L).toLong()
        }
        if (x < contentEndX) {
            return timeZoneOffset + (3_600_000L * (x - xOrigin) / pixelsPerHourTotal).toLong()
        }
        return todayStart + ((24f + (x - contentEndX) / pixelsPerHour) * 3_600_000L).toLong()
    }

    /**
     * Re-syncs the key listener whenever focus availability changes; off-stage the sync does
     * nothing.
     */
    override fun setFocusEnabled(value: Boolean) {
        super.setFocusEnabled(value)
        updateKeyListener()
    }

    /**
     * Listens only while on a stage and focused. The isListening guard keeps add and remove
     * balanced.
     */
    private fun updateKeyListener() {
        if (stage == null) {
            return
        }
        val shouldListen = hasFocus
        if (isListening == shouldListen) {
            return
        }
        isListening = shouldListen
        if (shouldListen) {
            requireStage().keyEvents.add(keyHandler)
        } else {
            requireStage().keyEvents.remove(keyHandler)
        }
    }

    /**
     * keyHandler calls this only for action 0, so from there the step is 30 minutes. If the new
     * time would not be later than now, it moves focus to the previous element when the moment is
     * real time, and otherwise resets the moment to now.
     */
    private fun stepBackward(e: KeyEvent2) {
        val step = if (e.getAction() == 0) 1_800_000L else 3_600_000L
        val ms = moment.getLocalTimeMs() - step
        if (ms > timeZoneOffset) {
            moment.setLocalTimeMs(ms)
        } else {
            if (moment.isRealTime() && e.getAction() == 0) {
                requireStage().getHitTester().requireStageListener().focusPrevious()
            } else {
                moment.setToNow()
            }
        }
    }

    private fun dragMove(event: RsEvent) {
        val vector = Vector2(event.x, event.y)
        globalToLocal(vector, vector)
        val startPoint: Vector2
        startPoint = this.dragStartPoint ?: return
        // dx is measured from the start point, not from the previous move, so the time is always
        // recomputed from dragStartMs.
        var dx = vector.getValues()[0] - startPoint.getValues()[0]
        // A vertical gesture blocks horizontal dragging until the pointer is released
        if (!isDragging) {
            if (event.isVerticalDrag) {
                isDragStarted = true
            }
        }
        // On recognition, the start point and start time move to the current pointer, and dx is
        // zeroed so the moment does not jump.
        if (!isDragging && !isDragStarted) {
            if (event.isHorizontalDrag) {
                isDragging = true
                val x = toDisplayX(vector.getValues()[0])
                dragStartMs = getTimeAtX(x)
                this.dragStartPoint = vector
                dx = 0f
            }
        }
        if (!isDragging) {
            return
        }
        // For example, with hourWidth 20 and dx 50 in LTR this is 2.5 h, which adds 9,000,000 ms
        // to dragStartMs.
        val deltaHours = getDirectionSign() * dx / hourWidth
        val dragDate = dragStartMs + (deltaHours * 3_600_000f).toLong()
        // Hour within the day of dragDate; it is used only in the log line.
        val duration = (dragDate % 86_400_000L) / 3_600_000f
        Log.i("dx=$dx, localMs, hours=$duration")
        // Dragging to or before the moment of the press resets the moment to now instead of
        // setting a past time.
        if (dragDate > dragLimitMs) {
            moment.setLocalTimeMs(dragDate)
        } else {
            moment.setToNow()
        }
        moment.apply()
    }

    /**
     * Unlike stepBackward, this has no bound.
     */
    private fun stepForward(e: KeyEvent2) {
        val step = if (e.getAction() == 0) 1_800_000L else 3_600_000L
        moment.setLocalTimeMs(moment.getLocalTimeMs() + step)
    }

    /**
     * Takes the time under the press, mirrored for RTL by toDisplayX, and records now as the lower
     * limit.
     */
    private fun dragStart(event: RsEvent) {
        isDragging = false
        isDragStarted = false
        val globalX = event.x
        val vector = Vector2(globalX, event.y)
        globalToLocal(vector, vector)
        dragStartPoint = vector
        dragLimitMs = TimeUtils.getLocalNow(moment.timeZone)
        dragStartMs = getTimeAtX(toDisplayX(vector.getValues()[0]))
        hourWidth = getHourWidth()
    }

    /**
     * Events of type 3 return before any drag state is reset.
     */
    private fun dragEnd(event: RsEvent) {
        if (event.type == 3) {
            return
        }
        val startPoint: Vector2
        startPoint = this.dragStartPoint ?: return
        val vector = Vector2(event.x, event.y)
        globalToLocal(vector, vector)
        // A release without dragging is a tap: the offset from the press point moves the time
        if (!isDragging && !isDragStarted) {
            // With no drag, the offset from the press point is scaled so the content width equals
            // 24 h. A release at the press point sets the time under it; with a content width of
            // 300, a release 75 px to the right adds 6 h.
            val contentWidth = width - margin * 2
            val dragTime = getDirectionSign() * (vector.getValues()[0] - startPoint.getValues()[0]) / contentWidth
            val dragMs = (dragTime * 86_400_000L).toLong()
            val newLocalTimeMs = dragStartMs + dragMs
            if (newLocalTimeMs > dragLimitMs) {
                moment.setLocalTimeMs(newLocalTimeMs)
            } else {
                moment.setToNow()
            }
            moment.apply()
        }
        // Reset and notify on every handled release, whether it was a tap or a drag.
        isDragging = false
        isDragStarted = false
        dragStartPoint = null
        dragEndDispatcher.dispatch(null)
    }

    /**
     * Mirrors around the width in RTL, for example 100 to 300 when width is 400; applying it twice
     * returns the input.
     */
    fun toDisplayX(f: Float): Float {
        if (isRtl) {
            return width - f
        }
        return f
    }

    private fun addMotionListener() {
        onMotion.add(motionListener)
    }

    /**
     * Off today this gives 300/24 = 12.5 px per hour for a 300 px content width.
     */
    private fun getHourWidth() = if (isLive) {
        // In the short window the hours left of the day fill the bar, so a drag moves by them.
        val visibleHoursLimit = if (24 - hourOfDay > visibleHours) {
            24 - hourOfDay
        } else {
            visibleHours
        }
        (width - margin * 2) / visibleHoursLimit
    } else {
        (width - margin * 2) / 24f
    }

    private fun removeMotionListener() {
        onMotion.remove(motionListener)
    }

    /**
     * The alpha is halved when the world is disabled. With focus, the current-time indicator turns
     * white and opaque.
     */
    private fun updateColors() {
        if (stage == null) {
            return
        }
        val data = requireStage().getHitTester()
        val minorColor = data.getIntProperty("minorColor")
        val alpha = run {
            var v = data.getFloatProperty("alpha")
            if (!isWorldEnabled) {
                v *= 0.5f
            }
            v
        }
        hourScale.color = minorColor
        hourScale.setAlpha(alpha)
        gridLines.color = 0xFFFFFF
        gridLines.setAlpha(alpha)
        val currentTimeColors = currentTimeBar.getIndicator()
        currentTimeColors.setColorLight(if (hasFocus) 0xFFFFFF else minorColor)
        currentTimeColors.setAlpha(if (hasFocus) 1f else alpha)
    }

    /**
     * The cursor x is floored before mirroring. Its y is the vertical centre of the current-time
     * bar less one scaled pixel. Needs a stage.
     */
    private fun updateLayout() {
        val scale = requireStage().getHitTester().scale
        cursor.isVisible = isWorldEnabled
        cursor.setLive(moment.isRealTime())
        cursor.validate()
        val cursorX = getXForLocalTime(moment.localTime)
        cursor.x = toDisplayX(Math.floor(cursorX.toDouble()).toFloat())
        val barHalfHeight = currentTimeBar.height / 2
        cursor.y = Math.floor((currentTimeBar.y + barHalfHeight).toDouble()).toFloat() - scale * 1.0f
    }

    private fun updateTicker() {
        if (moment.isRealTime()) {
            ticker.start()
        } else {
            ticker.stop()
        }
    }

    /**
     * The comparison is IEEE, so passing NaN while limitX is NaN still invalidates.
     */
    fun setLimitX(x: Float) {
        if (limitX == x) {
            return
        }
        limitX = x
        invalidate()
    }

    fun setBarHeight(height: Float) {
        barHeight = height
    }

    fun setLabelOffset(offset: Int) {
        val f = offset.toFloat()
        if (labelOffset == f) {
            return
        }
        labelOffset = f
        updateColors()
    }

    /**
     * Takes effect at the next layout, where the limit button is shown or hidden.
     */
    fun setAlertHours(hours: Int) {
        if (alertHours == hours) {
            return
        }
        alertHours = hours
        invalidate()
    }

    /**
     * Stage-bound listeners are removed in doStageRemoved; this removes only the ticker and motion
     * listeners and disposes the cursor once.
     */
    override fun doDispose() {
        if (!cursor.isDisposed) {
            cursor.dispose()
        }
        ticker.onTick.remove(clockListener)
        ticker.stop()
        removeMotionListener()
    }

    /**
     * Each insert goes to index 0, so the final order is tomorrowSkin, todaySkin, todayBackSkin,
     * then the layers from init.
     */
    override fun doInit() {
        super.doInit()
        contentLayer.addChildAt(todayBackSkin, 0)
        contentLayer.addChildAt(todaySkin, 0)
        contentLayer.addChildAt(tomorrowSkin, 0)
    }

    /**
     * Listeners are registered only once a stage exists. updateKeyListener can now register
     * because stage is set.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val hitTester = requireStage().getHitTester()
        hitTester.events.add(stageListener)
        dateChangeMonitor = DateChangeMonitor(moment)
        dateChangeMonitor.onDateChange.add(dateChangeHandler)
        moment.onChange.add(momentListener)
        location.onChange.add(locationListener)
        if (DebugFlags.isEnabled) {
            TimeUtils.onTimeChange.add(refreshHandler)
        }
        updateKeyListener()
        updateColors()
    }

    /**
     * Removal runs before super because requireStage is still needed here.
     */
    override fun doStageRemoved() {
        requireStage().getHitTester().events.remove(stageListener)
        if (isListening) {
            requireStage().keyEvents.remove(keyHandler)
            isListening = false
        }
        dateChangeMonitor.onDateChange.remove(dateChangeHandler)
        dateChangeMonitor.dispose()
        moment.onChange.remove(momentListener)
        if (DebugFlags.isEnabled) {
            TimeUtils.onTimeChange.remove(refreshHandler)
        }
        location.onChange.remove(locationListener)
        super.doStageRemoved()
    }

    fun getDirectionSign(): Int = if (isRtl) -1 else 1

    fun getCursor(): Cursor2 = cursor

    /**
     * Refuses the base handling while a horizontal drag is in progress.
     */
    override fun shouldHandle(e: RsEvent): Boolean {
        return super.shouldHandle(e) && !isDragging
    }

    /**
     * Returns early unless layout or an update is pending. Grid lines sit at 2*scale from the top,
     * and the current-time bar sits at the bottom: a height of 60 and a bar height of 8 give y 52.
     * The hour scale sits above it, overlapping by 2*scale.
     */
    override fun onLayout() {
        super.onLayout()
        val stage = stage ?: return
        val scale = stage.getHitTester().scale
        if (!layoutPending && !updatePending) {
            return
        }
        background?.let {
            DisplayUtil.setSizeOf(it, width, height)
        }
        val barMargin = 2 * scale
        gridLines.width = width
        gridLines.validate()
        gridLines.x = 0f
        gridLines.y = Math.floor(barMargin.toDouble()).toFloat()
        currentTimeBar.setAlpha(if (isWorldEnabled) 1f else 0.5f)
        currentTimeBar.width = width
        currentTimeBar.validate()
        currentTimeBar.x = 0f
        currentTimeBar.y = Math.floor((height - currentTimeBar.height).toDouble()).toFloat()
        hourScale.width = width
        hourScale.updateLabels()
        hourScale.x = 0f
        hourScale.y = Math.floor((currentTimeBar.y - hourScale.height + barMargin).toDouble()).toFloat()
        // The limit applies when the moment is at least alertHours from now.
        val localTimeMs = moment.localTime
        // The forecast only reaches a limited number of hours ahead
        val isLimitNeeded = alertHours != -1 && TimeUtils.hoursBetween(localTimeMs, timeZoneOffset) >= alertHours
        var displayWidth = width.toInt()
        // tomorrowSkin shows only on today; the live block below may hide it again.
        tomorrowSkin.setVisible(moment.isToday())
        if (isLive) {
            // In live mode today's skin ends where tomorrow starts, less pixelOffset. Tomorrow's
            // skin covers from there to the right edge and is hidden once that start lies beyond
            // width plus margin.
            val tomorrowStartX = getXForLocalTime(TimeUtils.getDayStart(timeZoneOffset) + 86_400_000L)
            displayWidth = (tomorrowStartX - pixelOffset).toInt()
            TimeUtils.getDayStart(timeZoneOffset)
            tomorrowSkin.setVisible(tomorrowStartX - margin < width)
            val nextSkinX = tomorrowStartX.toInt()
            tomorrowSkin.x = if (isRtl) 0f else nextSkinX.toFloat()
            DisplayUtil.setSizeOf(tomorrowSkin, width - nextSkinX, height)
        }
        // This reduces to not (RTL and live): the left corners are square only when live in RTL.
        val topRound = !(isRtl && (!isRtl || isLive))
        // This reduces to not (LTR and live): the right corners are square only when live in LTR,
        // so in live mode the edge facing tomorrow is square.
        val bottomRound = !(!isRtl && (isRtl || isLive))
        todaySkin.x = if (isRtl) width - displayWidth else 0f
        DisplayUtil.setSizeOf(todaySkin, displayWidth.toFloat(), height)
        (todaySkin.body as NineSliceBox).let { slice ->
            slice.setCornerOverlay(NineSliceBox.Companion.Corner.TOP_LEFT, topRound)
            // Bottom corners also lose rounding when BuildFlags.isFlatBottom().
            slice.setCornerOverlay(NineSliceBox.Companion.Corner.BOTTOM_LEFT, topRound && !BuildFlags.isFlatBottom())
            slice.setCornerOverlay(NineSliceBox.Companion.Corner.TOP_RIGHT, bottomRound)
            slice.setCornerOverlay(NineSliceBox.Companion.Corner.BOTTOM_RIGHT, bottomRound && !BuildFlags.isFlatBottom())
        }
        // The back skin copies today's position and size, and its corners attach wherever today's
        // are square.
        todayBackSkin.x = todaySkin.getX()
        DisplayUtil.setSizeOf(todayBackSkin, displayWidth.toFloat(), height)
        (todayBackSkin.body as NineSliceBox).let { backSlice ->
            backSlice.setCornerAttached(NineSliceBox.Companion.Corner.TOP_LEFT, !topRound)
            backSlice.setCornerAttached(NineSliceBox.Companion.Corner.BOTTOM_LEFT, !topRound)
            backSlice.setCornerAttached(NineSliceBox.Companion.Corner.TOP_RIGHT, !bottomRound)
            backSlice.setCornerAttached(NineSliceBox.Companion.Corner.BOTTOM_RIGHT, !bottomRound && (!BuildFlags.isFlatBottom() || isLive))
        }
        if (isLimitNeeded) {
            // Created once and added to the bar itself, not to contentLayer. It is centred
            // horizontally and centred vertically on half the hour scale's bottom edge.
            val button = limitButton ?: createLimitButton().also {
                limitButton = it
                addChild(it)
            }
            button.validate()
            button.x = width / 2f - button.width / 2f
            button.y = (hourScale.y + hourScale.height) / 2f - button.height / 2f
        }
        // Hidden rather than removed, so later layouts reuse it.
        limitButton?.isVisible = isLimitNeeded
        updateLayout()
        updateColors()
    }

    /**
     * Children refresh before the base refresh.
     */
    override fun refreshContent() {
        gridLines.refreshContent()
        hourScale.refreshContent()
        currentTimeBar.refreshContent()
        super.refreshContent()
    }

    /**
     * A non-interactive label with the lock texture at alpha 0.2 as its icon.
     */
    private fun createLimitButton(): PressButton {
        val scale = requireStage().getHitTester().scale
        val button = PressButton()
        button.isInteractive = false
        button.name = "RsButtonTransparent"
        button.setText(Localizer.get("Weather forecast is limited"))
        val lockSkin = Sprite2(assets.getTexture("lock"))
        lockSkin.setAlpha(0.2f)
        button.setNewSkin(lockSkin)
        button.setGap(5 * scale)
        button.setSkinAlign(2)
        return button
    }

    override val styleName: String = "TimeBar"

    private var spacing = 0f

    /**
     * Today's part of the bar.
     */
    fun setTopSkin(value: AlphaSkin) {
        // Must be set before doInit, and onLayout casts its body to NineSliceBox.
        todaySkin = value
    }

    /**
     * Drawn under today's part, where it meets tomorrow.
     */
    fun setBackSkin(value: AlphaSkin) {
        todayBackSkin = value
    }

    /**
     * Tomorrow's part of the bar, to the right of today's.
     */
    fun setOverlaySkin(value: AlphaSkin) {
        tomorrowSkin = value
    }

    /**
     * The height of the hour labels above the bar.
     */
    fun setLabelsHeight(value: Float) {
        hourScale.height = value
    }

    /**
     * Room between the labels and the bar.
     */
    fun setSpacing(value: Float) {
        spacing = value
        invalidate()
    }

    /**
     * The layer that holds the stripe along the bar and the hour labels.
     */
    fun getStripePanel(): TimeLayer = hourScale

    fun getTimeLabels(): TimeLayer = hourScale

    companion object

    /** The user set the time elsewhere: a drag of the bar ends, so it does not set it back. */
    fun handleUserTimeChange() {
        // dragStartPoint stays set, so a later horizontal move in the same gesture starts a new
        // drag from that move's point.
        isDragging = false
        isDragStarted = false
    }

    /** Where the bar's hours begin, from its left edge. */
    fun setLeftPadding(value: Float) {
        // Read only in live layout, where it shortens today's skin.
        pixelOffset = value
        invalidateLayout()
    }

    /** The bar's background: today's part. */
    fun getBackground(): AlphaSkin = todaySkin
}
