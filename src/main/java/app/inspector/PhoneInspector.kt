/*
 * Builds a paged weather panel. doInit puts the time, temperature and wind parts on a main page
 * and hooks swipe events, and doStageAdded subscribes to moment, TemperatureFormatter and locale
 * changes. doLayout then places the named items two per row, creating, reusing or dropping pages
 * as they fill. Items are built once per name from the companion's factory map and kept in
 * itemCache, which the refresh, show and dispose paths walk. setTextStyle must be called before
 * any text field is created, and doInit must run before layout or refreshes reach the lateinit
 * parts.
 */
package app.inspector

import app.ui.button.BaseController
import app.ui.skin.TimeLabel
import core.Inspector
import graphics.sprite.FontStyle
import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import i18n.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import app.time.TimeFormat
import units.TemperatureFormatter
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import kotlin.math.floor
import kotlin.math.max

/**
 * Weather inspector that lays its items out in two columns over swipeable pages.
 */
class PhoneInspector(momentModel: MomentModel) : Inspector(momentModel) {
    /**
     * Lateinit, so createTextField throws until setTextStyle has assigned it.
     */
    lateinit var fontStyle: FontStyle
    lateinit var smallFontStyle: FontStyle
    lateinit var hugeFontStyle: FontStyle
    lateinit var windFontStyle: FontStyle

    /**
     * Tint copied into each text field at creation by createTextField.
     */
    override var multColor = 0xffffff

    private val _name = "PhoneInspector"

    private lateinit var mainPage: BaseController
    private lateinit var temperaturePart: TemperatureItem
    private lateinit var timePart: MomentItem
    private lateinit var windPart: WindPanel
    private var lineHeight = 0
    /**
     * Holds one item per name, filled lazily by getItem; only attached entries are updated,
     * refreshed or detached.
     */
    private val itemCache = HashMap<String, InspectorItem>()

    init {
        name = _name
        // Rows on pages after the first; the first page gets two fewer because the header parts
        // sit above its grid.
        rowsPerPage = 4
    }

    override fun getInspectorId(): String {
        return _name
    }

    private val momentListener = ObjectEventListener<Event> { value ->
        val delta = value.data as MomentModelDelta
        val all = delta.all
        // A location change rebuilds everything through updateAll, while a weather or day change
        // only refreshes part content.
        if (all || delta.location != null) {
            updateAll()
        } else if (all || delta.weather || delta.day) {
            refreshParts()
        }
    }

    private val weatherListener = ObjectEventListener<Any?> {
        // Refreshes through threadController.post instead of running refreshParts inside the
        // notification.
        threadController.post { refreshParts() }
    }

    private val localeListener: (Any?) -> Unit = { threadController.post { refreshParts() } }

    /**
     * Keeps the pages container in step with the swipe position.
     */
    private val scrollListener = ObjectEventListener<Any?> { applyScrollX(getSwipeController().getScrollX()) }

    /**
     * Keeps the page indicator's selected dot on the current page before notifying onPageSelected
     * listeners.
     */
    private val pageChangeListener = ObjectEventListener<Any?> {
        if (hasPageIndicator()) {
            getPageIndicator().setSelectedIndex(getSwipeController().getCurrentPage())
        }
        onPageSelected.dispatch(null)
    }

    /**
     * Every name in itemNames has a factory, so this throws only for a name outside the map.
     */
    private fun createItem(name: String): InspectorItem {
        val factory = itemFactories[name] ?: throw IllegalStateException("Required value was null.")
        return factory.invoke()
    }

    private fun applyScrollX(value: Float) {
        // Floors to whole pixels: a scroll of -12.7 puts the container at x = -13.
        getPagesContainer().x = floor(value + 0f)
    }

    /**
     * Reuses the cached item so repeated layout passes move the same instance between pages
     * instead of creating new ones.
     */
    private fun getItem(name: String): InspectorItem {
        var item = itemCache[name]
        if (item == null) {
            item = createItem(name)
            itemCache[name] = item
        }
        return item
    }

    /**
     * The fixed header parts are always updated, but cached items only while attached; the time
     * part is not touched here.
     */
    private fun refreshParts() {
        temperaturePart.update()
        windPart.update()
        for (item in itemCache.values) {
            if (item.isAttached) {
                item.update()
            }
        }
        // Schedules a new layout, since updated content can change item sizes, visibility and
        // therefore paging.
        invalidate()
    }

    /**
     * Reads fontStyle, so setTextStyle must have been called first.
     */
    fun createTextField(text: String): TextField {
        val result = TextLabelFactory.createDefaultTextField(fontStyle)
        result.text = text
        result.multColor = multColor
        return result
    }

    override fun getTemperatureLabel(): TextField {
        // Has no isInitialized guard, so it throws until doInit has assigned temperaturePart.
        return temperaturePart.root as TextField
    }

    override fun getTimeLabel(): TimeLabel? {
        // Returns null before doInit has created timePart.
        if (!isInitialized) return null
        return timePart.root as TimeLabel
    }

    /**
     * Covers the same parts as refreshParts but calls refresh and does not invalidate.
     */
    override fun showParts() {
        temperaturePart.refresh()
        windPart.refresh()
        for (item in itemCache.values) {
            if (item.isAttached) {
                item.refresh()
            }
        }
    }

    override fun onWeatherUpdated() {
        moment.location.weather.current.lastResponseProviderId
        // Puts the provider back in its list position on the next layout, and maxRows on the first
        // page drops back to rowsPerPage - 2.
        isProviderOnFirstPage = false
        refreshParts()
    }


    override fun doBeforeChildrenDispose() {
        // The swipe listeners are added only in doInit, so they are removed only if initialization
        // happened.
        if (isInitialized) {
            getSwipeController().onPageChange.remove(pageChangeListener)
            getSwipeController().onScroll.remove(scrollListener)
            getSwipeController().dispose()
        }
        for (item in itemCache.values) {
            if (item.isAttached) {
                item.detach()
            }
        }
        // Emptying the cache means a later getItem builds fresh items instead of returning
        // detached ones.
        itemCache.clear()
        super.doBeforeChildrenDispose()
    }

    override fun doInit() {
        super.doInit()
        getSwipeController().onScroll.add(scrollListener)
        getSwipeController().onPageChange.add(pageChangeListener)
        getSwipeController().setMode(0)
        getSwipeController().snapStep = 1
        getSwipeController().setStartOffset(0f)
        // Density scale used for every size in this class: at 2, lineHeight becomes 96.
        val density = requireStage().hitTester.scale
        mainPage = BaseController()
        mainPage.name = "mainPage"
        lineHeight = (48 * density).toInt()
        timePart = MomentItem()
        timePart.attach(this, mainPage)
        temperaturePart = TemperatureItem()
        temperaturePart.attach(this, mainPage)
        windPart = WindPanel()
        windPart.attach(this, mainPage)
        // The main page is always pages[0]; doLayout reads its height to size the whole inspector.
        pages.add(mainPage)
        getPagesContainer().addChild(mainPage)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        moment.onChange.add(momentListener)
        TemperatureFormatter.onChange.add(weatherListener)
        Localizer.onLocaleChange.add(localeListener)
        // Lays out with current data right after the listeners are attached; doStageRemoved
        // removes the same three listeners.
        updateAll()
    }

    override fun doStageRemoved() {
        moment.onChange.remove(momentListener)
        TemperatureFormatter.onChange.remove(weatherListener)
        Localizer.onLocaleChange.remove(localeListener)
        super.doStageRemoved()
    }

    override fun doLayout() {
        val stage = this.stage
        // Needs both a stage, for the density scale, and doInit's parts.
        if (stage == null || !isInitialized) {
            return
        }
        val density = requireStage().hitTester.scale
        val padding = 8 * density


        val w = width.toFloat()
        val spacing = 4 * density
        // At density 2 the time part is 190 wide, or 240 when the time format is not compact, and
        // 74 high.
        var timeItemWidth = 95 * density
        if (!TimeFormat.getDefault().isCompact()) {
            timeItemWidth += 25 * density
        }
        DisplayUtil.setSizeOf(timePart.root, timeItemWidth, 37 * density)
        timePart.root.x = floor(0f)
        timePart.root.y = floor(spacing)
        val temperatureWidth = 82 * density
        // Centres the temperature part horizontally, and only moves it while it still belongs to
        // the main page.
        var x = w / 2f - DisplayUtil.getWidthOf(temperaturePart.root) / 2f
        var y = 0f


        var o = temperaturePart.root
        if (o.parent == mainPage) {
            o.x = floor(x)
            o.y = floor(y)
        }


        o = windPart.root
        // The wind panel gets half of the width left beside an 82-unit temperature slot: w = 720
        // at density 2 gives (720 - 164) / 2 = 278.
        DisplayUtil.setSizeOf(o, (width - temperatureWidth) / 2f, lineHeight.toFloat())
        DisplayUtil.relayoutText(windPart.root)
        // The text is relaid out first so its measured width is current before the panel is
        // aligned to the right edge.
        x = w - DisplayUtil.getWidthOf(windPart.root)
        windPart.root.x = floor(x)
        windPart.root.y = floor(spacing)

        // The item grid starts one lineHeight down, below the header parts.
        var kids_y = lineHeight.toFloat()
        val spacingV = spacing.toInt()
        // The first page has rowsPerPage - 2 = 2 grid rows, or 3 when the provider is placed
        // there.
        var maxRows = rowsPerPage - 2
        if (isProviderOnFirstPage) {
            maxRows++
        }
        // Fetched up front so the loop can compare by identity and skip the provider's own list
        // entry once it has been placed early.
        val stationLinkPanelPart = getItem(ITEM_PROVIDER)
        var pageBottom = 0f
        var currentRow = 0
        var page: BaseController? = null
        var currentColumn = 0
        var index = 0
        var pageIndex = 0
        var maxContentHeight = 0
        var providerPlaced = false

        // items layout
        while (index < itemNames.size) {
            // on the first page the provider item takes the second cell of the last row
            val insertProvider = isProviderOnFirstPage && pageIndex == 0 && currentRow == maxRows - 1 && currentColumn == 1
            var item = getItem(itemNames[index])
            if (!insertProvider) {
                // Skips the provider's regular entry after it was already inserted on the first
                // page.
                if (item === stationLinkPanelPart && providerPlaced) {
                    index++
                    continue
                }
            } else if (!providerPlaced) {
                // the current name is laid out again on the next pass
                index--
                item = stationLinkPanelPart
                // Set only here, so the provider is inserted at most once per layout.
                providerPlaced = true
            }

            val currentPage: BaseController
            // Pages from earlier layouts are reused by index; a new page is added only when the
            // content needs more pages than before.
            if (pageIndex < pages.size) {
                currentPage = pages[pageIndex] as BaseController
            } else {
                currentPage = BaseController()
                currentPage.name = "page"
                getPagesContainer().addChild(currentPage)
                pages.add(currentPage)
            }
            page = currentPage

            // Items are attached lazily to the page they first land on.
            if (!item.isAttached) {
                item.attach(this, currentPage)
            }
            val o1 = item.root
            // A hidden item takes no cell: column, row and page stay as they were.
            if (!o1.isVisible) {
                index++
                continue
            }
            // Moves the item when a relayout puts it on a different page.
            if (o1.parent != currentPage) {
                o1.requireParent().removeChild(o1)
                currentPage.addChild(o1)
            }
            // Validates first so that the measured width and height below are current.
            if (o1 is BaseController) {
                o1.validate()
            }
            if (currentColumn == 0) {
                o1.x = floor(padding)
            } else {
                // Right-aligns the second column: w = 720, padding 16 and an item 200 wide give x
                // = 504.
                o1.x = floor(w - DisplayUtil.getWidthOf(o1) - padding)
            }
            o1.y = kids_y
            // Tracks the tallest item in the row so the next row starts below it.
            maxContentHeight = max(maxContentHeight.toFloat(), DisplayUtil.getHeightOf(o1)).toInt()
            currentColumn++
            if (currentColumn == 2) {
                // Closing a row: pageBottom is its lower edge and the next row begins one spacing
                // lower.
                currentRow++
                pageBottom = kids_y + maxContentHeight
                kids_y = pageBottom + spacingV
                currentColumn = 0
                maxContentHeight = 0
            }
            val nextPart = if (index + 1 < itemNames.size) itemNames[index + 1] else null
            val nextIsSunrise = nextPart == ITEM_SUNRISE
            // A page also closes once maxRows rows are filled and names remain. In the sunrise
            // case, with maxRows 4 at row 3 and column 1, the free cells are 8 - 7 = 1.
            val completePage =
                if (currentRow == maxRows && index + 1 < itemNames.size) {
                    true
                } else if (nextIsSunrise && maxRows * 2 - (currentRow * 2 + currentColumn) < 2) {
                    // fewer than two free cells are left, so sunrise starts the next page
                    true
                } else {
                    false
                }
            if (completePage) {
                currentPage.setSize(w, pageBottom)
                currentPage.validate()
                // Pages after the first use all rowsPerPage rows and start at the top, with no
                // header.
                maxRows = rowsPerPage
                pageIndex++
                kids_y = spacingV.toFloat()
                currentColumn = 0
                currentRow = 0
                pageBottom = 0f
            }
            index++
        }
        // Adds the height of a last row that was left half filled.
        kids_y += maxContentHeight
        // The first name is not the provider, so the first pass always assigns a page.
        val lastPage = page ?: throw IllegalStateException("Required value was null.")
        lastPage.setSize(w, kids_y)
        lastPage.validate()
        // Drops pages past the last one used, walking backwards so removeAt does not shift indices
        // still to be visited; with 4 pages and pageIndex 2, only index 3 goes.
        for (i in pages.indices.reversed()) {
            if (i <= pageIndex) break
            getPagesContainer().removeChild(pages[i] as BaseController)
            pages.removeAt(i)
        }
        // Pages are 2 * padding narrower than the inspector, with the same offset passed to the
        // swipe controller.
        getSwipeController().setPageOffset(2 * padding)
        val x1 = w - 2 * padding
        getSwipeController().setPageWidth(x1)
        getPagesContainer().invalidate()
        getSwipeController().setPageCount(pages.size)
        getPagesContainer().validate()
        // The inspector's height follows the main page only, not the tallest page.
        val p = (pages[0] as BaseController).height
        val resultHeight = (padding + p).toInt()
        var height = resultHeight
        // The indicator overlaps the content by 80% of its own height: a 40-high indicator sits 32
        // above resultHeight and adds 8 to the total height.
        if (hasPageIndicator() && getPageIndicator().parent != null) {
            val dots = getPageIndicator()
            dots.setCount(pages.size)
            dots.width = width.toFloat()
            dots.validate()
            val dotsPanelHeight = dots.height.toInt()
            y = dotsPanelHeight * 0.8f
            dots.y = resultHeight - y
            height += dotsPanelHeight - y.toInt()
        } else {
            height += spacingV
        }
        // Clamps the current page when the page count has shrunk.
        if (getSwipeController().getCurrentPage() > pages.size - 1) {
            getSwipeController().setCurrentPage(pages.size - 1)
        }
        // Clips to the whole computed inspector area.
        if (isClipEnabled) {
            x = 0f
            val imageY = 0f
            clipBounds.x = x
            clipBounds.y = imageY
            clipBounds.width = width.toFloat()
            clipBounds.height = height.toFloat()
            clipRect = clipBounds
        }
        x = width.toFloat()
        y = height.toFloat()
        // The frame, and so the background skin, gets the final size computed here.
        DisplayUtil.setSizeOf(frame, x, y)
        applySize(width.toFloat(), y, false)
    }


    companion object {
        private const val ITEM_DESCRIPTION = "description"
        private const val ITEM_FEELS_LIKE = "feelsLike"
        private const val ITEM_PRESSURE = "pressure"
        private const val ITEM_WATER = "water"
        private const val ITEM_HUMIDITY = "humidity"
        private const val ITEM_UV_INDEX = "uvIndex"
        private const val ITEM_VISIBILITY = "visibility"
        private const val ITEM_SUNRISE = "sunRise"
        private const val ITEM_DEW_POINT = "dewPoint"
        private const val ITEM_SUNSET = "sunSet"
        private const val ITEM_DAY_LENGTH = "dayLength"
        private const val ITEM_MOON_PHASE = "moonPhase"

        private const val ITEM_PROVIDER = "provider"


        /**
         * Order of this array is the order of cells in the grid; the provider entry is skipped
         * when the provider was already placed on the first page.
         */
        private val itemNames = arrayOf(
            ITEM_DESCRIPTION,
            ITEM_FEELS_LIKE,
            ITEM_PRESSURE,
            ITEM_WATER,
            ITEM_HUMIDITY,
            ITEM_UV_INDEX,
            ITEM_VISIBILITY,
            ITEM_DEW_POINT,
            ITEM_PROVIDER,
            ITEM_SUNRISE,
            ITEM_SUNSET,
            ITEM_DAY_LENGTH,
            ITEM_MOON_PHASE
        )

        /**
         * One factory per name in itemNames; createItem throws for a name missing here.
         */
        private val itemFactories: HashMap<String, () -> InspectorItem> = HashMap<String, () -> InspectorItem>().apply {
            put(ITEM_DESCRIPTION) { createDescriptionItem() }
            put(ITEM_FEELS_LIKE) { createFeelsLikeItem() }
            put(ITEM_PRESSURE) { createPressureItem() }
            put(ITEM_HUMIDITY) { createHumidityItem() }
            put(ITEM_WATER) { createWaterItem() }

            put(ITEM_UV_INDEX) { createUvIndexItem() }
            put(ITEM_VISIBILITY) { createVisibilityItem() }
            put(ITEM_DEW_POINT) { createDewPointItem() }
            put(ITEM_PROVIDER) { createProviderItem() }
            put(ITEM_SUNRISE) { createSunRiseItem() }
            put(ITEM_SUNSET) { createSunSetItem() }
            put(ITEM_DAY_LENGTH) { createDayLengthItem() }
            put(ITEM_MOON_PHASE) { createMoonPhaseItem() }
        }

        private fun createProviderItem(): InspectorItem = StationLinkPanel()

        private fun createSunRiseItem(): InspectorItem = SunrisePanel()

        private fun createSunSetItem(): InspectorItem = SunsetPanel()

        private fun createDayLengthItem(): InspectorItem = DayLengthPart()

        private fun createMoonPhaseItem(): InspectorItem = MoonPhasePanel()

        private fun createDescriptionItem(): InspectorItem =
            // humanized weather conditions
            DescriptionPart()

        private fun createFeelsLikeItem(): InspectorItem = FeelsLikePanel()

        private fun createPressureItem(): InspectorItem = PressurePanel()

        private fun createHumidityItem(): InspectorItem = HumidityPanel()

        private fun createWaterItem(): InspectorItem = WaterPart()


        private fun createUvIndexItem(): InspectorItem = UvIndexItem()

        private fun createVisibilityItem(): InspectorItem = VisibilityItem()

        private fun createDewPointItem(): InspectorItem = DewPointPanel()
    }

    /**
     * Drawn behind the inspector's parts, the inspector's size.
     */
    var backgroundSkin: DisplayObject? = null
        set(value) {
            // Replacing the skin removes the old one from the frame first.
            field?.let { frame.removeChild(it) }
            field = value
            // Index 0 puts the skin behind every other child of the frame.
            value?.let { frame.addChildAt(it, 0) }
            invalidate()
        }

    /**
     * Must be called before any item creates its text field through createTextField.
     */
    fun setTextStyle(value: FontStyle) {
        fontStyle = value
    }

    /**
     * The font of the wind speed.
     */
    fun setValueStyle(value: FontStyle) {
        windFontStyle = value
    }

    /**
     * The font of the small labels: am/pm, wind direction and units.
     */
    fun setAmPmStyle(value: FontStyle) {
        smallFontStyle = value
    }

    fun setTemperatureStyle(value: FontStyle) {
        hugeFontStyle = value
    }

    override fun onLayout() {
        super.onLayout()
        // Keeps the background skin the inspector's size after each layout.
        DisplayUtil.setSizeOf(backgroundSkin, width, height)
    }

    override val styleName: String = "PhoneInspector"
}
