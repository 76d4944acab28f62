package core

import app.inspector.PageIndicator
import app.inspector.PageSwipeController
import app.ui.button.BaseController
import app.ui.skin.TimeLabel
import graphics.sprite.TextField
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.model.location.moment.MomentModel

/**
 * Base of the weather inspector: the moment's weather as items on pages that are swiped sideways,
 * with a dot per page below them.
 */
abstract class Inspector(val momentModel: MomentModel) : BaseController() {
    val moment: MomentModel
        get() = momentModel

    var rowsPerPage = 1
    var isProviderOnFirstPage = true
    var isClipEnabled = false
    val clipBounds = Rect2()
    val frame = DisplayContainer()
    val pages = ArrayList<DisplayObject>()
    val onPageSelected = Signal()
    private var textColor = 0xffffff
    private var textAlpha = 1f

    private val swipeController: PageSwipeController
    private val pagesContainer = object : BaseController() {
        override fun onLayout() {
            for ((i, page) in children.withIndex()) {
                page.x = i * swipeController.pageStep
            }
        }
    }
    private val pageIndicator = PageIndicator()

    init {
        // Swiped and its links tapped: only the wallpaper's background inspector is set
        // non-interactive
        isInteractive = true
        swipeController = PageSwipeController(this)
        addChild(frame)
        addChild(pagesContainer)
        addChild(pageIndicator)
    }

    fun getSwipeController(): PageSwipeController = swipeController

    fun getPagesContainer(): BaseController = pagesContainer

    fun hasPageIndicator(): Boolean = true

    fun getPageIndicator(): PageIndicator = pageIndicator

    fun getTextColor(): Int = textColor

    fun setTextColor(value: Int) {
        textColor = value
        if (isInitialized) showParts()
    }

    fun getTextAlpha(): Float = textAlpha

    abstract fun getInspectorId(): String

    abstract fun getTemperatureLabel(): TextField

    abstract fun getTimeLabel(): TimeLabel?

    /**
     * Re-applies the text colours to every part.
     */
    abstract fun showParts()

    abstract fun onWeatherUpdated()

    protected abstract fun doLayout()

    /**
     * Fills every part from the moment again and lays the pages out anew.
     */
    fun updateAll() {
        onWeatherUpdated()
        showParts()
        invalidateLayout()
    }

    override fun onLayout() {
        doLayout()
    }

    /**
     * The inspector stands on a background of its own, its skin's "background" variant.
     */
    var hasBackground = false

    @JvmName("assignInteractive")
    fun setInteractive(value: Boolean) {
        isInteractive = value
    }

    private var editable = true

    /**
     * An editable inspector lets the user change what it shows.
     */
    fun setEditable(value: Boolean) {
        editable = value
    }
}
