/*
 * A pressable tile in a weather panel that shows one day: a weekday title, a temperature
 * interpolated to the tile's moment and a weather icon, or, in today mode, a date title with a
 * localized "Today" text. doInit builds the child tree once a stage exists. Later rebuilds are
 * lazy: location weather changes, becoming visible or requestRefresh set needsRefresh, and
 * updateLayout then calls refreshContent before it places the underline and recolors. Location and
 * pointer subscriptions follow onScreen, so a tile without a parent or not visible neither listens
 * nor reacts. A click moves the panel's day moment to this tile's day, or to now in today mode.
 */
package weather.ui

import app.App
import color.ColorTransforms
import color.ColorUtil
import app.ui.button.BaseController
import geom.Vector2
import i18n.DateFormatter
import i18n.Localizer
import app.weather.panel.WeatherIconView
import layout.HorizontalLayout
import layout.VerticalLayout
import device.DeviceInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.time.Moment
import rs.lib.mp.ui.Button
import rs.lib.mp.ui.FlowContainer
import graphics.sprite.TextField
import graphics.sprite.FontStyle
import graphics.sprite.TextLabelFactory
import units.TemperatureFormatter
import util.StringFormatter
import time.TimeUtils
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.icon.WeatherIcon
import yo.lib.mp.model.yodata.YoNumber

/**
 * The content is a FlowContainer around the companion's vertical layout, and doInit casts that
 * layout back to VerticalLayout to set the gap.
 */
class DayTile(
    private val panel: WeatherPanel
) : Button(FlowContainer(createLayout())) {

    /**
     * When true, getTemperature yields NaN, the icon and temperature are hidden and updateForecast
     * shows the lock stub.
     */
    var limited: Boolean = false
    /**
     * doInit reads this to pick fonts, the pivot shift and whether a lock stub exists, so changing
     * it after init leaves a child tree built for the other mode.
     */
    var todayMode: Boolean = false
        set(value) {
            field = value
        }
    var locked: Boolean = false
    var hidden: Boolean = false
    /**
     * Selected counts as pressed in selectSkin.
     */
    var selected: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // The underline shows only on tiles that are not selected.
            selectionUnderline.setVisible(!value)
            invalidateAll()
        }

    /**
     * Both styles are read in doInit, so setTextStyle and setTemperatureStyle must run before init
     * or the lateinit access throws.
     */
    lateinit var mediumFontStyle: FontStyle
    lateinit var smallFontStyle: FontStyle
    lateinit var titleLabel: TextField
        private set
    lateinit var temperatureLabel: TextField
        private set

    private lateinit var contentLayout: HorizontalLayout
    /**
     * Set by anything that makes the content stale and cleared by updateLayout when it calls
     * refreshContent.
     */
    private var needsRefresh = false
    /**
     * Last result of updateVisibility; the location and pointer subscriptions are tied to it.
     */
    private var onScreen = false
    private var pressPoint: Vector2? = null
    private var highlightTarget: DisplayObject? = null
    private var pressedSkin: DisplayContainer? = null
    private val typeName = "DayTile"
    /**
     * The day this tile stands for: its gmt picks the forecast interval and its localTime gives
     * the title.
     */
    private val moment = Moment()
    /**
     * Reused scratch number for the temperature blend, so no new object is made per refresh.
     */
    private val temperatureNumber = YoNumber()

    private var currentWeather: MomentWeather? = null
    private lateinit var weatherIcon: WeatherIconView
    private lateinit var limitedWeatherStub: DisplayObject
    private lateinit var selectionUnderline: Rectangle

    /**
     * Only deltas that touch weather, or that mark everything changed, trigger a rebuild.
     */
    private val locationListener = ObjectEventListener<Any?> { event ->
        val delta = (event as Event).data as LocationDelta
        if (delta.all || delta.weather != null) {
            needsRefresh = true
            invalidateAll()
        }
    }

    /**
     * Pointer events are dropped while the panel is not interactive, so no press state starts.
     */
    private val pointerListener = ObjectEventListener<Any?> { event ->
        val motion = event as RsEvent
        if (!panel.isInteractive()) return@ObjectEventListener
        when {
            motion.isDown -> onPressDown(motion)
            motion.isMove -> onPressMove(motion)
            motion.isUp -> onPressUp(motion)
        }
    }

    /**
     * Theme changes only recolor; they do not rebuild the text or icon.
     */
    private val refreshListener = ObjectEventListener<Any?> {
        updateColors()
    }

    init {
        name = "dayTile"
        isInteractive = true
        buttonMode = true
        setFocusable(true)
    }

    fun getMoment(): Moment = moment

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("readVisible")
    override fun isVisible(): Boolean = super.isVisible()

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("assignVisible")
    override fun setVisible(value: Boolean) {
        if (super.isVisible() == value) return
        super.setVisible(value)
        updateVisibility()
    }

    override fun isFocused(): Boolean = super.isFocused()

    /**
     * The panel is told about both gaining and losing focus.
     */
    override fun setFocused(value: Boolean) {
        super.setFocused(value)
        panel.onTileFocusChanged(value)
    }

    /**
     * A plain invalidate is enough because updateLayout performs the rebuild when needsRefresh is
     * set.
     */
    fun requestRefresh() {
        needsRefresh = true
        invalidate()
    }

    fun setHighlightTarget(dob: DisplayObject) {
        if (highlightTarget == dob) return
        highlightTarget = dob
        invalidateSkin()
    }

    /**
     * Hidden tiles skip layout, so refreshContent waits until the tile becomes visible again.
     */
    override fun validate() {
        if (!isVisible()) return
        super.validate()
    }

    /**
     * Priority: a focused skin wins; then, if pressed or selected, the tab skin when the panel
     * allows it, else the highlight target; else the default skin. Example: selected, unfocused,
     * no tab skin, highlight set, so the highlight is returned.
     */
    override fun selectSkin(): DisplayObject {
        val pressDown = isPressed() || selected
        val back = getFocusedSkin()
        if (isFocused() && back != null) {
            return back
        }
        val pressed = pressedSkin
        val highlight = highlightTarget
        return if (pressDown && pressed != null && panel.isPressedSkinEnabled()) {
            pressed
        } else if (pressDown && highlight != null) {
            highlight
        } else {
            checkNotNull(getDefaultSkin())
        }
    }

    protected override fun doDispose() {
        unsubscribeMotion()
        currentWeather = null
    }

    /**
     * The underline is added to the tile itself, not to the flow content, so the layouts do not
     * place it; updateLayout positions it by hand.
     */
    protected override fun doInit() {
        val stage = requireStage()
        val scale = stage.getUiTheme().dpiScale
        ((getContent() as FlowContainer).layout as VerticalLayout).setGap(panel.tileGap)
        val smallStyle = smallFontStyle
        // The title uses the medium style on large screens and the small style otherwise.
        val fontStyle = if (DeviceInfo.isLargeScreen()) mediumFontStyle else smallStyle
        val renderer = stage.renderer
        val titleLabel = TextLabelFactory.create(renderer, fontStyle)
        titleLabel.setName("title")
        this.titleLabel = titleLabel
        val controller: BaseController = getContent()
            ?: throw IllegalStateException("Required value was null.".toString())
        controller.addChild(titleLabel)
        val layout = HorizontalLayout()
        val layoutContainer = FlowContainer(layout)
        layoutContainer.setName("hc")
        layout.setGap(0.0f)
        layout.setPadding(0.0f)
        layout.setVerticalAlign(2)
        contentLayout = layout
        controller.addChild(layoutContainer)
        weatherIcon = WeatherIconView(panel.resources.getWeatherIconTextures())
        weatherIcon.setName("sky_icon")
        layoutContainer.addChild(weatherIcon)
        // The temperature uses the small style only in today mode on screens that are not large.
        val temperatureFont = if (todayMode && !DeviceInfo.isLargeScreen()) smallStyle else mediumFontStyle
        val temperatureLabel = TextLabelFactory.create(renderer, temperatureFont)
        temperatureLabel.setName("temperature")
        this.temperatureLabel = temperatureLabel
        if (todayMode && !DeviceInfo.isTv()) {
            // Example: with scale 1.5 the pivot becomes floor(-7.5) = -8.
            temperatureLabel.setPivotY(Math.floor((-5.0f * scale).toDouble()).toFloat())
        }
        layoutContainer.addChild(temperatureLabel)
        val underline = Rectangle()
        underline.setColor(16777215)
        selectionUnderline = underline
        underline.setAlpha(0.5f)
        underline.height = 3.0f * scale
        addChild(underline)
        // Only forecast tiles get the lock stub, which updateForecast then relies on.
        if (!todayMode) {
            val lockOverlay = createLockOverlay()
            limitedWeatherStub = lockOverlay
            layoutContainer.addChild(lockOverlay)
        }
        needsRefresh = true
        invalidateAll()
    }

    /**
     * updateVisibility runs first; the location subscription is then checked again now that a
     * stage exists.
     */
    protected override fun doStageAdded() {
        super.doStageAdded()
        updateVisibility()
        requireStage().getUiTheme().onChange.add(refreshListener)
        updateLocationSubscription()
    }

    /**
     * The location listener is removed directly rather than through updateLocationSubscription.
     */
    protected override fun doStageRemoved() {
        requireStage().getUiTheme().onChange.remove(refreshListener)
        updateVisibility()
        super.doStageRemoved()
        panel.getLocation().onChange.remove(locationListener)
    }

    override fun dragged() {
        super.dragged()
        // Clearing the press makes onPressUp return early, so a drag never ends in a click.
        setPressed(false)
    }

    override fun handleKeyEvent(e: KeyEvent2) {
        // A fresh press of key code 20 (down) hands the focus on.
        if (e.getAction() == 0 && e.keyCode == 20 && e.getRepeatCount() == 0) {
            panel.getNextFocusControl().setFocused(true)
            e.consumed = true
            return
        }
        super.handleKeyEvent(e)
    }

    /**
     * Content is rebuilt before the spacing and underline are set, so the parent layout measures
     * the new text.
     */
    override fun updateLayout() {
        if (needsRefresh) {
            needsRefresh = false
            refreshContent()
        }
        val stage = requireStage()
        val scale = stage.getUiTheme().dpiScale
        // The row spacing is 4*scale on TV or compact stages and 7*scale otherwise; with scale 2
        // that is 8 or 14.
        val height = if (DeviceInfo.isTv() || stage.isCompact()) 4.0f * scale else 7.0f * scale
        contentLayout.setSpacing(height)
        val underline = selectionUnderline
        val localHeight = this.height
        // The underline sits on the tile's bottom edge and spans its full width.
        underline.setY(localHeight - selectionUnderline.height)
        selectionUnderline.width = width
        updateColors()
        super.updateLayout()
    }

    override fun getTypeName(): String = typeName

    private fun formatLocalTime(value: Long): String {
        return DateFormatter.formatWeekday(value, Localizer.getLanguage(Localizer.getLocale()))
    }

    /**
     * The lock icon is dimmed by setting brightness 0.2 on the stage's color transform buffer.
     */
    private fun createLockOverlay(): DisplayObject {
        val icon = Sprite2(App.getInstance().getUiAtlas().getTexture("lock"))
        val colorTransform = requireStage().getColorTransformBuffer()
        ColorTransforms.setBrightness(colorTransform, 0.2f)
        icon.colorTransform = colorTransform
        return icon
    }

    /**
     * Returns NaN when the tile is limited or has no interval. Otherwise it returns the interval's
     * temperature, blended toward the next interval by t, the moment's fraction of the interval.
     * Example: an interval of 0..3600000 with gmt 900000 gives t = 0.25.
     */
    private fun getTemperature(interval: WeatherInterval?): Float {
        if (limited) return Float.NaN
        if (interval == null) return Float.NaN
        val temperatureNumber = temperatureNumber
        temperatureNumber.setNumber(interval.weather.temperature)
        val nextInterval = interval.next
        if (nextInterval != null) {
            val t = (moment.gmt - interval.start).toFloat() / (interval.end - interval.start).toFloat()
            temperatureNumber.interpolate(nextInterval.weather.temperature, t)
        }
        return temperatureNumber.value
    }

    /**
     * Off stage it returns quietly. The title and temperature take the theme's minor color and
     * alpha, focus swaps in focusedColor at full alpha, and a disabled world halves each alpha.
     * Example: theme alpha 0.8 while disabled gives the icon 0.8*0.9*0.5 = 0.36.
     */
    private fun updateColors() {
        val stage = stage ?: return
        val style = stage.getUiTheme()
        val moment = moment
        val localTime = moment.localTime
        val titleLabel = titleLabel
        var minorColor = style.getColor("minorColor")
        val backgroundColor = style.getColor("backgroundColor")
        var minorAlpha = style.getFloat("alpha")
        // Weekend days give the title a fixed color unless focus overrides it below.
        if (panel.getLocation().requireInfo().isWeekend(localTime)) {
            ColorUtil.rgbToHsl(backgroundColor, panel.hsl)
            ColorUtil.rgbToHsl(minorColor, panel.hsl)
            panel.hsl.setHue(0.02f)
            panel.hsl.setSaturation(0.6f)
            panel.hsl.setLightness(0.9f)
            minorColor = 16702602
        }
        var selectedAlpha = 1.0f
        if (isFocused()) {
            minorColor = focusedColor
            minorAlpha = 1.0f
        }
        if (!isWorldEnabled){
            minorAlpha *= 0.5f
        }
        titleLabel.setMultColor(minorColor)
        titleLabel.setAlpha(minorAlpha)
        val temperatureLabel = temperatureLabel
        val temperatureMult = if (isFocused()) {
            focusedColor
        } else {
            style.getColor("minorColor")
        }
        if (!isFocused()) {
            selectedAlpha = style.getFloat("alpha")
        }
        if (!isWorldEnabled) {
            selectedAlpha *= 0.5f
        }
        temperatureLabel.setMultColor(temperatureMult)
        temperatureLabel.setAlpha(selectedAlpha)
        var weatherIconAlpha = style.getFloat("alpha") * 0.9f
        if (!isWorldEnabled) {
            weatherIconAlpha *= 0.5f
        }
        weatherIcon.setColor(16777215)
        weatherIcon.setScale(0.9f)
        weatherIcon.setAlpha(weatherIconAlpha)
    }

    override fun refreshContent() {
        if (todayMode) {
            updateToday()
        } else {
            updateForecast()
        }
    }

    /**
     * currentWeather is cleared first, so a moment outside the forecast leaves no stale weather
     * for updateWeatherIcon.
     */
    private fun updateForecast() {
        val forecastWeather = panel.getLocation().weather.forecast
        currentWeather = null
        val weatherInterval = forecastWeather.findForecastIntervalForGmt(moment.gmt)
        if (weatherInterval != null) {
            currentWeather = weatherInterval.weather
        }
        val localTime = moment.localTime
        titleLabel.setText(formatLocalTime(localTime))
        updateTemperature(weatherInterval)
        updateWeatherIcon()
        limitedWeatherStub.setVisible(limited)
        // Both the content and the row are invalidated because text and visibility changes alter
        // their sizes.
        checkNotNull(getContent()).invalidate()
        val parent = limitedWeatherStub.parent
        (parent as FlowContainer).invalidate()
    }

    /**
     * The hasListener check keeps this idempotent, so repeated calls never add the listener twice.
     */
    private fun updateLocationSubscription() {
        val shouldSubscribe = onScreen && stage != null
        val isSubscribed = panel.getLocation().onChange.hasListener(locationListener)
        if (isSubscribed == shouldSubscribe) return
        if (shouldSubscribe) {
            panel.getLocation().onChange.add(locationListener)
        } else {
            panel.getLocation().onChange.remove(locationListener)
        }
    }

    /**
     * The icon is hidden when limited or without weather; precipitation icons get a NaN chance.
     */
    private fun updateWeatherIcon() {
        val visible = !limited && currentWeather != null
        weatherIcon.setVisible(visible)
        if (!visible) {
            return
        }
        val currentWeather = currentWeather
        if (currentWeather == null) {
            throw IllegalStateException("Required value was null.".toString())
        } else {
            weatherIcon.updateFromWeather(currentWeather, false)
            if (WeatherIcon.isPrecipitation(weatherIcon.iconIndex)) {
                weatherIcon.setPrecipitationChance(Float.NaN)
            }
            val iconParent = weatherIcon.parent
            (iconParent as BaseController).invalidate()
            return
        }
    }

    private fun updateTemperature(interval: WeatherInterval?) {
        val temperatureLabel = temperatureLabel
        val temperature = getTemperature(interval)
        // The label shows only for a real number on an unlimited tile when the panel shows
        // temperatures.
        val isVisible = !java.lang.Float.isNaN(temperature) && !limited && panel.isTemperatureShown()
        temperatureLabel.setVisible(isVisible)
        if (isVisible) {
            val format = TemperatureFormatter.formatValue("temperature", temperature, false)
            // A degree sign is appended when the unit system's format has none.
            val text = if (TemperatureFormatter.getUnitSystem().hasDegreeSign()) format else format + "°"
            temperatureLabel.setText(text)
            val groupParent = temperatureLabel.parent
            (groupParent as BaseController).invalidate()
        }
    }

    /**
     * Today mode reuses the temperature label for the localized "Today" text and hides the icon.
     */
    private fun updateToday() {
        val scale = requireStage().getUiTheme().dpiScale
        val localTime = moment.localTime
        val titleLabel = titleLabel
        // getDayOfWeek is treated as 1-based: a value of 1 reads index 0 of the weekday names.
        val dayName = DateFormatter.getWeekdayNames()[TimeUtils.getDayOfWeek(localTime) - 1] as String
        val dayNumber = "" + TimeUtils.getDayOfMonth(localTime)
        val language = Localizer.getLanguage(Localizer.getLocale())
        var dateLabel = StringFormatter.formatDayAndDate(dayName, dayNumber, language)
        // Persian and Arabic use a plain "name number" title.
        if (language == "fa" || language == "ar") {
            dateLabel = "$dayName $dayNumber"
        }
        contentLayout.setGap(scale * 2.5f)
        titleLabel.setX(0.0f)
        titleLabel.setText(dateLabel)
        weatherIcon.setVisible(false)
        val titleParent = titleLabel.parent
        (titleParent as BaseController).invalidate()
        checkNotNull(getContent()).invalidate()
        temperatureLabel.setText(Localizer.get("Today"))
    }

    /**
     * This acts only when the state changes. On becoming visible it asks for a full rebuild,
     * because location changes were not heard while the tile was off screen.
     */
    private fun updateVisibility() {
        val visible = parent != null && isVisible()
        if (onScreen == visible) return
        onScreen = visible
        updateLocationSubscription()
        if (visible) {
            subscribeMotion()
            needsRefresh = true
            invalidateAll()
            return
        }
        unsubscribeMotion()
    }

    private fun onPressDown(event: RsEvent) {
        val point = Vector2(event.x, event.y)
        pressPoint = point
        setPressed(true)
    }

    /**
     * The panel hears of the release even when the pointer has left the tile. A click needs a hit
     * and a button other than 3.
     */
    private fun onPressUp(event: RsEvent) {
        if (!isPressed()) return
        setPressed(false)
        panel.onTileRelease(this)
        val isHit = this.isHit
        if (!isHit) return
        val pointerButton = event.getButton()
        if (pointerButton == 3) return
        handleClick()
    }

    private fun onPressMove(event: RsEvent) {}

    /**
     * Today mode resets the panel's day moment to now; other tiles set its local day to this
     * tile's. The moment is applied before the panel hears of the click.
     */
    private fun handleClick() {
        if (todayMode) {
            panel.getDayMoment().resetToNow()
            panel.getDayMoment().apply()
        } else {
            panel.getDayMoment().localDay = moment.localTime
            panel.getDayMoment().apply()
        }
        panel.onTileClick(this)
    }

    private fun subscribeMotion() {
        onMotion.add(pointerListener)
    }

    private fun unsubscribeMotion() {
        onMotion.remove(pointerListener)
    }

    companion object {

        private fun createLayout(): VerticalLayout {
            val verticalLayout = VerticalLayout()
            verticalLayout.setHorizontalAlign(5)
            verticalLayout.setVerticalAlign(2)
            return verticalLayout
        }
    }

    override val styleName: String
        get() = typeName

    /**
     * Room beside the tile's edges; tiles sit edge to edge
     */
    val leftPadding = 0f
    val rightPadding = 0f

    /**
     * The first tile of its row.
     */
    fun isFirst(): Boolean = parent?.children?.firstOrNull() === this

    /**
     * The last tile of its row.
     */
    fun isLast(): Boolean = parent?.children?.lastOrNull() === this

    /**
     * The tab shown while the tile is held down or selected.
     */
    fun setTabSkin(value: DisplayObject) {
        // The value must be a DisplayContainer, or the cast throws.
        pressedSkin = value as DisplayContainer
        invalidateSkin()
    }

    /**
     * Proxy for focusedColor, which updateColors uses for the title and temperature while focused.
     */
    var focusedTextColor: Int
        get() = focusedColor
        set(value) {
            focusedColor = value
        }

    /**
     * The font of the day title.
     */
    fun setTextStyle(value: FontStyle) {
        // smallFontStyle feeds the title on screens that are not large and the today temperature
        // on such screens.
        smallFontStyle = value
    }

    /**
     * The font of the temperature, larger than the title's.
     */
    fun setTemperatureStyle(value: FontStyle) {
        // mediumFontStyle feeds the title on large screens and the temperature in every other
        // case.
        mediumFontStyle = value
    }
}
