/*
 * Shows a horizontally scrolling strip of day tiles for one location's forecast and keeps the tile
 * of the selected day marked. The constructor nests the clip, scroll, content and tile containers.
 * doInit creates the kinetic scroller and the day-change timer, and doStageAdded subscribes to the
 * moment, location, theme and time-bar events and loads the forecast. reloadForecast stores
 * today's date and the day count, then invalidates layout; onLayout sizes the tiles from the panel
 * width and calls layoutTiles, which gives each tile a successive day. Arrow keys change
 * currentMoment, whose change event runs updateSelectedTile. timeBar must be assigned before the
 * panel joins a stage, because doStageAdded and layoutTiles use it.
 */
package weather.ui

import app.time.GuideTimer
import time.TimeUtils
import app.timebar.TimeBar
import app.ui.button.BaseController
import app.ui.button.KineticScroller
import build.BuildFlags
import core.DebugFlags
import layout.HorizontalLayout
import i18n.Localizer
import app.App
import color.HslColor
import rs.lib.mp.event.BaseEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.KeyEvent2 as RsKeyEvent
import rs.lib.mp.pixi.SubTextureAnimation
import rs.lib.mp.pixi.findSubTextures
import rs.lib.mp.time.Moment
import rs.lib.mp.ui.FlowContainer
import units.TemperatureFormatter
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import kotlin.math.floor

class ForecastPanel : BaseController {
    private var location: Location

    /**
     * Property initializers run before this body, so the containers already exist here. Scrolling
     * moves only scrollContainer, while the margin rectangles sit beside tileContainer inside
     * contentContainer.
     */
    constructor(location: Location) : super() {
        this.location = location
        name = "ForecastPanel"
        isInteractive = true
        setAutoHandle(true)
        setFocusRequested(true)
        addChild(clipContainer)
        clipContainer.addChild(scrollContainer)
        contentContainer.name = "content"
        scrollContainer.addChild(contentContainer)
        val builder = HorizontalLayout()
        builder.setGap(0f)
        builder.reversed = true
        builder.keepHiddenRoom = true
        // tileContainer is assigned here rather than at its declaration because it needs the
        // layout configured above.
        tileContainer = FlowContainer(builder)
        tileContainer.setFillWidth(false)
        tileContainer.name = "tileContainer"
        contentContainer.addChild(tileContainer)
    }

    private var panelName = "ForecastPanel"
    private var fillWidth = false
    @JvmField
    var marginSize = 0
    @JvmField
    var marginColor = 0
    private var marginsEnabled = true
    /**
     * onLayout overwrites this whenever a layout or update is pending, so a value from
     * setBaseTileWidth lasts only until then.
     */
    private var baseTileWidth = 150f
    private var tintColor = 0xffffff
    private var tintAlpha = 0.5f
    /**
     * -1 means no tile is selected; otherwise it is the tile index that findSelectedIndex computed
     * from currentMoment and todayDate.
     */
    private var selectedIndex = -1
    /**
     * -1 limits no tile; otherwise tiles from this index up to, but not including,
     * forecastDayCount get the limited flag in layoutTiles.
     */
    private var rangeStart = -1
    private val currentMoment = Moment()
    /**
     * Holds every DayTile that layoutTiles creates, by position. clearTiles only detaches tiles,
     * so they are reused from here. todayMode is set only when slot 0 is created.
     */
    private val tilePool = ArrayList<DayTile>()
    private val clipContainer = DisplayContainer()
    private val scrollContainer = DisplayContainer()
    private val contentContainer = DisplayContainer()
    private val tileContainer: FlowContainer
    @JvmField
    var weatherIcon = SubTextureAnimation(
        findSubTextures(
            App.getInstance().getUiAtlas(),
            "weather_icon",
        ),
    )
    private var highlight: ForecastHighlight? = null
    private lateinit var swipeController: KineticScroller

    /**
     * Sits in the stage's keyEvents only while updateKeyListener finds focus or forceVisible.
     * Handled keys are marked consumed so no other listener acts on them.
     */
    private val keyListener2 =
        ObjectEventListener<Any?> { e ->
            val kev = e as RsKeyEvent
            val keyCode = kev.keyCode
            // only key-down events are handled
            if (kev.getAction() != 0) {
                return@ObjectEventListener
            }
            when (keyCode) {
                // left arrow
                21 -> {
                    navigateDay(kev)
                    kev.consumed = true
                }

                // right arrow
                22 -> {
                    advanceOneDay()
                    kev.consumed = true
                }
            }
        }

    private val swipeListener =
        ObjectEventListener<Any?> {
            // setScrollX floors the position and rechecks which tiles overlap the viewport.
            setScrollX(swipeController.getPosition())
        }

    // page changes need no handling
    private val swipePageListener = ObjectEventListener<Any?> { }

    /**
     * Reacts to changes from TemperatureFormatter. The rebuild is posted to threadController;
     * clearing the tiles makes the next layoutTiles re-add and refresh every one.
     */
    private val threadListener =
        ObjectEventListener<Any?> {
            threadController.post {
                clearTiles()
                invalidateLayout()
            }
        }

    private val settingsListener: (Any?) -> Unit = {
        onSettingsChanged()
    }

    private val timeListener: (Any?) -> Unit = {
        onTimeZoneChanged()
    }

    /**
     * Comes from the forecast. tileCount below is what onLayout chose and can differ from it.
     */
    private var forecastDayCount: Int = 0
    private var tileCount: Int = 0
    /**
     * Local start of the first tile's day in ms. Each later tile adds one day to it.
     */
    private var todayDate: Long = 0
    private var leftMargin: Rectangle? = null
    private var rightMargin: Rectangle? = null
    private var selectedTile: DayTile? = null
    /**
     * Whole tiles that fit the width, as computed in onLayout.
     */
    private var visibleTileCount = 0
    private var tileWidth = 0f
    private lateinit var liveDateChangeTimer: GuideTimer
    /**
     * Unrounded sum of the tile widths. The right margin is placed at its floor.
     */
    private var contentWidth2 = 0f
    private var scrollToSelected = false

    /**
     * Setting the same value does nothing; otherwise the tiles are cleared and laid out again.
     */
    var compactLayout: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            invalidateLayout()
            clearTiles()
        }

    private var selectionIndicator: Rectangle? = null
    private var forceVisible = false
    /**
     * Mirrors whether keyListener2 is currently registered, so every add is paired with one
     * remove.
     */
    private var tickerRegistered = false

    lateinit var timeBar: TimeBar

    /**
     * isCellInsideView returns 0 when the cell is in view; otherwise its sign picks a direction,
     * which is flipped for right-to-left text.
     */
    private fun scrollToSelectedTile() {
        val selected = selectedIndex
        if (selected == -1) return
        val selfloat = selected.toFloat()
        var dx = swipeController.isCellInsideView(selfloat)
        if (Localizer.isRtl) {
            dx = -dx
        }
        if (selected == -1) {
            swipeController.snapToPage()
        } else if (dx != 0f) {
            // Scrolls so the selection lands at the far edge. Example: selection 5, four visible
            // tiles and dx 1 give item 8, clamped to 6 when tileCount is 7.
            var index = (selfloat + (visibleTileCount - 1) * dx).toInt()
            if (index < 0) index = 0
            if (index > tileCount - 1) index = tileCount - 1
            swipeController.scrollToItem(index)
        }
    }

    /**
     * Without a stage there is no theme to read. Both margins share the dark background colour and
     * alpha, and the highlight takes the focus colour.
     */
    private fun updateColors() {
        if (stage == null) return
        val theme = requireStage().uiManager
        leftMargin?.let {
            it.color = theme.getIntProperty("darkBackgroundColor")
            it.setAlpha(theme.getFloatProperty("darkBackgroundAlpha"))
        }
        rightMargin?.let {
            it.color = theme.getIntProperty("darkBackgroundColor")
            it.setAlpha(theme.getFloatProperty("darkBackgroundAlpha"))
        }

        highlight?.setColor(theme.getIntProperty("focusColor"))
    }

    private val momentListener =
        ObjectEventListener<Moment> {
            updateSelectedTile()
        }

    /**
     * Changes on the time bar's moment model also recheck the selection.
     */
    private val timeZoneListener =
        ObjectEventListener<BaseEvent> {
            updateSelectedTile()
        }

    private val timerListener =
        ObjectEventListener<GuideTimer> {
            // The tick at the day change reloads the forecast, and reloadForecast schedules the
            // next tick.
            reloadForecast()
        }

    /**
     * Trims extra children, creates both margins once, then for each index takes the attached
     * child, a pooled tile or a new one. When tileCount is 0 the trimming is skipped and the loop
     * adds nothing.
     */
    private fun layoutTiles() {
        val timeZone = location.timeZone
        var day = todayDate
        val count = tileCount
        val b = tileContainer
        if (count != -1 && count != 0) {
            while (b.children.size > count) {
                b.removeChild(b.getChildAt(b.children.size - 1))
            }
        }
        if (leftMargin == null && marginsEnabled) {
            val m = createMarginTile()
            m.name = "leftMargin"
            m.height = tileContainer.height
            contentContainer.addChild(m)
            leftMargin = m
            val rightMargin = createMarginTile()
            rightMargin.name = "rightMargin"
            rightMargin.height = tileContainer.height
            contentContainer.addChild(rightMargin)
            this.rightMargin = rightMargin
            updateColors()
        }
        var x = 0f
        for (i in 0 until count) {
            val tile = if (i < b.children.size) {
                b.getChildAt(i) as DayTile
            } else {
                val newTile = if (i < tilePool.size) {
                    tilePool[i]
                } else {
                    DayTile(tilePanel).also {
                        it.todayMode = i == 0
                        it.setVisible(false)
                        tilePool.add(it)
                    }
                }
                b.addChild(newTile)
                newTile
            }
            // Tile edges land on whole pixels. With tileWidth 100.4 the widths are 100, 100 and
            // 101, since floor(301.2) − floor(200.8) = 101.
            tile.width = (floor(x + tileWidth) - floor(x)).toInt().toFloat()
            x += tileWidth
            tile.height = tileContainer.height
            val start = rangeStart
            // Example: rangeStart 3 and forecastDayCount 10 mark tiles 3 to 9 as limited. Tiles
            // from 10 on, and all tiles when rangeStart is -1, are not.
            tile.limited = start != -1 && i >= start && i < forecastDayCount
            val moment = tile.getMoment()
            moment.timeZone = timeZone
            moment.isDeviceTimeZone = location.isDeviceTimeZone
            // the place's hour now, which localDay keeps
            moment.setToNow()
            moment.localDay = day
            moment.localLock = true
            moment.apply()
            tile.requestRefresh()
            tile.validate()
            // The time bar is limited to the width of today's tile.
            if (moment.isCurrentDay() && tile.width > 0) {
                timeBar.setLimitX(tile.width)
            }
            // Advances one day in ms for the next tile.
            day += 86400000L
        }
        contentWidth2 = x
        // The margins depend on contentWidth2, so they are placed only after the loop.
        positionMargins()
        b.invalidate()
        b.validate()
        updateAllTileVisibility()
    }

    /**
     * Restarts the timer so it fires just after the next local midnight of currentMoment's time
     * zone.
     */
    private fun scheduleDateChange() {
        liveDateChangeTimer.stop()
        val delayMs = millisUntilNextDay(TimeUtils.localNow(currentMoment.timeZone))
        liveDateChangeTimer.setDelay(delayMs)
        liveDateChangeTimer.start()
    }

    private fun updateSelectedTile() {
        var selected = findSelectedIndex()
        // Nothing changes while the selected index stays the same. The local selectedIndex below
        // shadows the field until the assignment at the end.
        if (selectedIndex != -1 && selectedIndex == selected) return
        var selectedIndex = -1
        if (selected != -1) {
            selectedIndex = selected
        }
        // Without attached tiles there is no tile to mark, and the selection resets to -1.
        val selectedTile = if (selectedIndex != -1 && tileContainer.children.size != 0) {
            tileContainer.getChildAt(selectedIndex) as DayTile
        } else {
            null
        }
        if (this.selectedTile === selectedTile) {
            return
        }
        // Only the previously marked tile is cleared, so at most one tile carries the selected
        // flag.
        this.selectedTile?.selected = false
        if (selectedTile != null) {
            selectedTile.selected = true
        } else {
            selected = -1
        }
        this.selectedTile = selectedTile
        this.selectedIndex = selected
        if (selectedTile != null && scrollToSelected) {
            scrollToSelectedTile()
        }
        updateSelectionIndicator()
    }

    /**
     * Acts only when focus-or-forceVisible flips. It shows or hides the highlight together with
     * the key listener.
     */
    private fun updateKeyListener() {
        if (stage == null) return
        val focus = isFocusEnabled() || forceVisible
        if (tickerRegistered == focus) return
        tickerRegistered = focus
        highlight?.setVisible(focus)
        if (focus) {
            requireStage().keyEvents.add(keyListener2)
        } else {
            requireStage().keyEvents.remove(keyListener2)
        }
    }

    /**
     * Pressed tiles keep their current visibility. The loop stops at whichever is smaller,
     * tileCount or the number of attached tiles.
     */
    private fun updateAllTileVisibility() {
        for (i in 0 until minOf(tileCount, tileContainer.children.size)) {
            val tile = tileContainer.getChildAt(i) as DayTile
            if (!tile.isPressed()) {
                updateTileVisibility(tile)
            }
        }
    }

    /**
     * A tile is visible when its span overlaps 0..width in panel coordinates. In right-to-left
     * mode tileContainer.x is the panel width, which is why width is added. Example: width 400,
     * tile at −120 with width 100 ends at −20 and is hidden.
     */
    fun updateTileVisibility(tile: DayTile) {
        var pad = 0f
        var globalX: Float = scrollContainer.x + tileContainer.x + tile.x
        if (Localizer.isRtl) {
            globalX = scrollContainer.x + (width - pad) + tile.x
        }
        val max = 0 + pad
        val visible = !(globalX + tile.width < 0 + max || globalX > width - pad)
        if (tile.isVisible != visible) {
            tile.setVisible(visible)
            // A tile is validated as it becomes visible, so it appears with current content.
            if (visible) {
                tile.validate()
            }
        }
    }

    private fun createMarginTile(): Rectangle {
        val s = Rectangle()
        // The height of 40 is replaced with the tile container's height right after creation in
        // layoutTiles.
        s.setSize(marginSize.toFloat(), 40f)
        return s
    }

    /**
     * Detaches tiles without disposing them; they stay in tilePool.
     */
    private fun clearTiles() {
        val b = tileContainer
        while (b.children.size != 0) {
            b.removeChild(b.getChildAt(b.children.size - 1))
        }
    }

    private fun getForecastDayCount(): Int = location.weather.forecast.findForecastDayCount()

    /**
     * Example: 23 hours past local midnight, 86,400,000 + 1,000 − 82,800,000 gives 3,601,000 ms,
     * one second after the next midnight.
     */
    private fun millisUntilNextDay(serverTimeMillis: Long): Long = TimeUtils.startOfDay(serverTimeMillis) + 86400000L + 1000 - serverTimeMillis

    private fun findSelectedIndex(): Int {
        val index = TimeUtils.daysBetween(currentMoment.localTime, todayDate)
        // Days before today, or past the last tile, give -1. With seven tiles, a day eight days
        // ahead yields -1.
        return if (index < 0 || index > tileCount - 1) -1 else {
            index.toInt()
        }
    }

    /**
     * Left-to-right puts the left margin just before x 0 and the right one at the end of the
     * tiles. Right-to-left mirrors both around tileContainer.x. Both margins are created together,
     * so the right one exists whenever the left one does.
     */
    private fun positionMargins() {
        val rtl = Localizer.isRtl
        leftMargin?.let { l ->
            var x = floor(-l.width)
            if (rtl) {
                x =
                    tileContainer.x -
                    tileContainer.width -
                    floor(l.width)
            }
            l.x = x
            x = floor(contentWidth2)
            if (rtl) {
                x =
                    tileContainer.x
            }
            checkNotNull(rightMargin).x = x
        }
    }

    private fun updateSelectionIndicator() {
        val tile = selectedTile
        // Needs a stage; the border is two scaled pixels thick.
        val scale = requireStage().uiManager.scale
        selectionIndicator?.let {
            it.isVisible = tile != null
            if (tile != null) {
                val borderWidth = (2 * scale).toInt()
                // The indicator spans the selected tile plus its padding on both sides.
                it.x = tile.x - tile.leftPadding
                it.y = (borderWidth - borderWidth).toFloat()
                it.setSize(tile.width + tile.leftPadding + tile.rightPadding, borderWidth.toFloat())
            }
        }
        positionMargins()
        // Focus moves to the selected tile, or to the panel itself under forceVisible, only when
        // the panel is focusable or forced visible.
        if (!isFocusEnabled() && !forceVisible) {
            return
        }
        if (selectedTile != null) {
            selectedTile!!.setFocusEnabled(true)
        } else if (forceVisible) {
            setFocusEnabled(true)
        }
        highlight?.refresh()
    }

    private fun onTimeZoneChanged() {
        threadController.post(this::reloadTodayDate)
    }

    /**
     * Today's date is recomputed, then the cleared tiles are rebuilt on the next layout with the
     * new days.
     */
    private fun reloadTodayDate() {
        todayDate = location.weather.forecast.createTodayDate()
        clearTiles()
        invalidateLayout()
    }

    private fun navigateDay(e: RsKeyEvent) {
        // Despite its name, this local holds the start of tomorrow.
        val todayDate = TimeUtils.startOfDay(TimeUtils.localNow(currentMoment.timeZone)) + 86400000L
        val selectedDate =
            currentMoment.getLocalTimeMs() - 86400000L
        // Example: with tomorrow at 10:00 selected, the target is today 10:00, which is not after
        // tomorrow's start, so the moment returns to now. If it is already live, a first press
        // reports the edge instead.
        if (selectedDate <= todayDate) {
            if (currentMoment.isLive() && e.getRepeatCount() == 0) {
                val focusManager = checkNotNull(requireStage().uiManager.stageListener)
                focusManager.notifyEdgeReached()
                return
            }
            currentMoment.setToNow()
            currentMoment.apply()
            return
        }
        currentMoment.localDay = selectedDate
        currentMoment.apply()
        return
    }

    private fun onSettingsChanged() {
        threadController.post(this::clearAndRefresh)
    }

    private fun clearAndRefresh() {
        clearTiles()
        invalidateLayout()
    }

    /**
     * There is no upper bound here. Past the last tile, findSelectedIndex yields -1 and no tile is
     * marked.
     */
    private fun advanceOneDay() {
        val count = 86400000L
        currentMoment.localDay = currentMoment.getLocalTimeMs() + count
        currentMoment.apply()
    }

    private fun setScrollX(f: Float) {
        scrollContainer.x = floor(f)
        updateAllTileVisibility()
    }

    private val locationListener =
        ObjectEventListener<Event> { e ->
            val l = e.data as LocationDelta
            val weatherDelta = l.weather
            // Only a full change, an info change or a forecast change reloads. Other weather
            // deltas are ignored.
            if (l.all || l.info || (weatherDelta != null && (weatherDelta.all || weatherDelta.forecast))) {
                reloadForecast()
            }
        }

    /**
     * Requires a location id and returns quietly until info exists. It relies on doInit having
     * created the timer.
     */
    private fun reloadForecast() {
        if (location.id == null) {
            throw RuntimeException("locationId is null")
        }
        if (location.info == null) {
            return
        }
        scheduleDateChange()
        todayDate = location.weather.forecast.createTodayDate()
        forecastDayCount = getForecastDayCount()
        invalidateLayout()
    }

    private val themeListener =
        ObjectEventListener<Any?> {
            updateColors()
        }

    override val styleName: String?
        get() = panelName

    fun getLocation() = location

    fun getMoment() = currentMoment

    /**
     * Scrolls to the tile of the current selection.
     */
    fun onTilePressed(tile: DayTile) {
        scrollToSelectedTile()
    }

    fun setScrollToSelected(scroll: Boolean) {
        if (scrollToSelected == scroll) return
        scrollToSelected = scroll
        // Turning this on scrolls to the selection at once.
        if (scroll) {
            scrollToSelectedTile()
        }
    }

    fun setTintColor(value: Int) {
        tintColor = value
    }

    fun setTintAlpha(value: Float) {
        tintAlpha = value
    }

    fun setFillWidth(fill: Boolean) {
        fillWidth = fill
    }

    /**
     * The tiles are cleared so the next layout sets the limited flags afresh.
     */
    fun setRangeStart(value: Int) {
        if (rangeStart == value) return
        rangeStart = value
        invalidate()
        clearTiles()
    }

    fun setBaseTileWidth(value: Float) {
        baseTileWidth = value
    }

    fun setMarginsEnabled(value: Boolean) {
        marginsEnabled = value
    }

    fun setForceVisible(value: Boolean) {
        forceVisible = value
        updateKeyListener()
    }

    override fun isFocusEnabled(): Boolean = super.isFocusEnabled()

    /**
     * When enabling, focus goes to the selected tile instead of the panel if there is one. The key
     * listener is then updated to match.
     */
    override fun setFocusEnabled(value: Boolean) {
        if (isFocusEnabled() == value) return
        if (!value) {
            super.setFocusEnabled(false)
        } else {
            if (selectedTile != null) {
                selectedTile!!.setFocusEnabled(true)
            } else {
                super.setFocusEnabled(true)
            }
        }
        updateKeyListener()
        invalidate()
    }

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("readVisible")
    override fun isVisible(): Boolean = super.isVisible()

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("assignVisible")
    override fun setVisible(visible: Boolean) {
        if (super.isVisible() == visible) return
        super.setVisible(visible)
        // Becoming visible while in a parent reloads the forecast.
        if (parent == null) return
        if (visible) {
            reloadForecast()
        }
    }

    override fun doDispose() {
        // The scroller and timer exist only after doInit, so they are released only when it has
        // run.
        if (isInitialized) {
            swipeController.onPageChanged.remove(swipePageListener)
            swipeController.onPositionChanged.remove(swipeListener)
            swipeController.detachView()
            swipeController.dispose()
            liveDateChangeTimer.onTick.remove(timerListener)
            liveDateChangeTimer.stop()
        }
        TemperatureFormatter.onChange.remove(threadListener)
        Localizer.onChange.remove(settingsListener)
        // The same debug flag guards both adding and removing, so the listener is removed only if
        // it was added.
        if (DebugFlags.listenTimeChanges) {
            TimeUtils.onChange.remove(timeListener)
        }
    }

    override fun doInit() {
        swipeController = KineticScroller()
        swipeController.onPositionChanged.add(swipeListener)
        swipeController.onPageChanged.add(swipePageListener)
        swipeController.setDragEnabled(true)
        // The scroller is always set up reversed and right-to-left, matching the reversed tile
        // layout. The damping comes from marginSize.
        swipeController.rtl = true
        swipeController.reversed = true
        swipeController.setSnapEnabled(false)
        swipeController.setDamping(marginSize.toFloat())
        swipeController.attachView(this)
        TemperatureFormatter.onChange.add(threadListener)
        Localizer.onChange.add(settingsListener)
        if (DebugFlags.listenTimeChanges) {
            TimeUtils.onChange.add(timeListener)
        }
        // The one-second delay is replaced by scheduleDateChange on the first reload.
        liveDateChangeTimer = GuideTimer(1000)
        liveDateChangeTimer.onTick.add(timerListener)
        val scale = requireStage().uiManager.scale
        // The panel height is fixed here at 70 or 48 scaled pixels, depending on the build flag,
        // and floored.
        height = floor(
            if (!BuildFlags.shared.newWeather) {
                70f * scale
            } else {
                48f * scale
            },
        )
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The highlight is created once and stays hidden until updateKeyListener shows it.
        if (BuildFlags.shared.backdropsEnabled &&
            !DebugFlags.hideFocusHighlight && highlight == null
        ) {
            val h = ForecastHighlight(this)
            h.setVisible(false)
            addChild(h)
            highlight = h
        }
        requireStage().uiManager.events.add(themeListener)
        currentMoment.onChange.add(momentListener)
        location.onChange.add(locationListener)
        timeBar.momentModel.onChange.add(timeZoneListener)
        // The forecast is loaded only after the listeners are added.
        reloadForecast()
        updateKeyListener()
    }

    override fun doStageRemoved() {
        requireStage().uiManager.events.remove(themeListener)
        currentMoment.onChange.remove(momentListener)
        location.onChange.remove(locationListener)
        timeBar.momentModel.onChange.remove(timeZoneListener)
        // The key listener is removed while the stage is still reachable, before the base class
        // detaches.
        if (tickerRegistered) {
            requireStage().keyEvents.remove(keyListener2)
            tickerRegistered = false
        }
        super.doStageRemoved()
    }

    /**
     * While the scroller is dragging, events are not handled.
     */
    override fun shouldHandle(e: RsEvent): Boolean = if (super.shouldHandle(e)) {
        !swipeController.isDragging()
    } else {
        false
    }

    /**
     * Example: width 400 and base width 80 give visible = floor(360 / 80) = 4 and tileWidth = 400
     * / 4.5 ≈ 88.9, so half a tile shows the strip continues. With only 3 forecast days, four
     * tiles of 100 fill the width starting at 0.
     */
    override fun onLayout() {
        if (!isVisible) return
        if (stage == null) return
        val stage = requireStage()
        val scale = stage.uiManager.scale
        if (layoutPending || updatePending) {
            baseTileWidth = floor(80f * scale)
            if (!BuildFlags.shared.newWeather) {
                baseTileWidth = stage.let { if (it.isPortrait) floor(94f * scale) else floor(114f * scale) }
            }
            val visible = floor((width - baseTileWidth / 2) / baseTileWidth).toInt()
            tileCount = forecastDayCount
            tileWidth = width / (visible + 0.5f)
            var start = tileWidth / 2
            if (fillWidth || tileCount <= visible) {
                tileCount = visible
                tileWidth = width / visible.toFloat()
                start = 0f
            }
            if (visibleTileCount != visible) {
                visibleTileCount = visible
            }
            tileContainer.height = height
            // Tiles are laid out before the scroller learns the count and sizes, and the selection
            // is resolved against the new tiles.
            layoutTiles()
            tileContainer.validate()
            tileContainer.x = if (Localizer.isRtl) this.width else 0f
            swipeController.setItemCount(tileCount)
            swipeController.setCellSize(tileWidth)
            swipeController.visibleCount = visibleTileCount
            swipeController.setStartOffset(start)
            swipeController.setViewportSize(width)
            updateSelectedTile()
            scrollToSelectedTile()
        }
        updateSelectionIndicator()
        // The existing hit rectangle is resized rather than replaced.
        val rect = hitRect
        if (rect == null) {
            hitRect = Rect2(0f, 0f, width, height)
        } else {
            rect.width = width
            rect.height = height
        }
    }

    companion object {
        private val sharedHitRect = Rect2()
    }

    /**
     * Bridges the tiles back to the panel: they read the location and currentMoment, focus moves
     * on to timeBar, and a click scrolls to the selection.
     */
    private val tilePanel = object : WeatherPanel {
        override val tileGap = 0f
        override val resources get() = App.getInstance().getUiAtlas()
        override val hsl = HslColor()

        override fun isInteractive() = this@ForecastPanel.isInteractive

        override fun isPressedSkinEnabled() = true

        override fun getLocation() = location

        override fun getDayMoment() = currentMoment

        override fun getNextFocusControl(): BaseController = timeBar

        override fun onTileFocusChanged(value: Boolean) {
            highlight?.refresh()
        }

        override fun onTileRelease(tile: DayTile) {}

        override fun isTemperatureShown() = showTemperature

        override fun onTileClick(tile: DayTile) {
            onTilePressed(tile)
        }
    }

    /**
     * The colour of the lines between the tiles.
     */
    fun setSeparatorColor(value: Int) {
        // Stored as the tint colour.
        setTintColor(value)
    }

    fun setSeparatorAlpha(value: Float) {
        setTintAlpha(value)
    }

    /** An editable panel lets the user pick a day. */
    fun setEditable(value: Boolean) {
        isInteractive = value
    }

    /** Days from [value] on are locked, as the free licence limits them; -1 locks none. */
    fun setLimitedDaysCount(value: Int) {
        // Passes through to setRangeStart, which clears the tiles for a rebuild.
        setRangeStart(value)
    }

    private var portrait = false

    /** The tiles are sized for the orientation, so a change lays them out again. */
    fun setPortrait(value: Boolean) {
        if (portrait == value) return
        portrait = value
        invalidateLayout()
    }

    /** An expanded panel stays shown. */
    fun setExpanded(value: Boolean) {
        setForceVisible(value)
    }

    /** The gap between the day tiles. */
    var spacing = 0
        set(value) {
            field = value
            // The gap is applied to the tile layout when one is set, and the tiles are laid out
            // again.
            tileContainer.layout?.setGap(value.toFloat())
            invalidateLayout()
        }

    /** Moves the days' strip right of the panel's left edge. */
    fun setContentOffset(value: Float) {
        // Shifts the clip container, which carries the whole strip.
        clipContainer.x = value
    }

    private var showTemperature = true

    /** Whether the day tiles show their temperatures. */
    fun setShowTemperature(value: Boolean) {
        if (showTemperature == value) return
        showTemperature = value
        // The tiles are rebuilt so they pick up the new setting through tilePanel.
        clearAndRefresh()
    }

    /** Whether the tiles may show a day's low temperature; the tiles here show none. */
    private var showMinTemp = false

    fun setShowMinTemp(value: Boolean) {
        showMinTemp = value
    }

    /** Moves today's tile on when [time], the stage's clock in ms GMT, is past the day it shows. */
    fun setTime(time: Long) {
        if (location.info == null) return
        // Example: when the stage's clock passes midnight at the location, its day start exceeds
        // todayDate and the forecast reloads with the new today.
        if (TimeUtils.startOfDay(TimeUtils.toLocalTime(time, currentMoment.timeZone)) > todayDate) reloadForecast()
    }
}
