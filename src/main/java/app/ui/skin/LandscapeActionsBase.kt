package app.ui.skin

import app.tablet.LandscapeHud
import app.ui.button.BaseController
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite
import yo.lib.mp.model.options.UiOptions

/**
 * The panel of the landscape's actions on a skin, its children in columns. It shows while the
 * landscape actions option is on and the landscape declares actions.
 */
abstract class LandscapeActionsBase(private val screen: LandscapeHud) : BaseController() {
    private var skin: DisplayObject? = null
    private var columnCount = 0

    fun getScreen(): LandscapeHud = screen

    open fun updateVisibility() {
        setVisible(UiOptions.areLandscapeActionsVisible && screen.landscape.landscapeInfoOrNull?.manifest?.actions != null)
    }

    /**
     * The screen's time mode changed.
     */
    fun updateTimeLabel() {
        updateVisibility()
    }

    fun setSkin(value: DisplayObject) {
        skin?.let { removeChild(it) }
        skin = value
        addChildAt(value, 0)
        invalidate()
    }

    fun setColumnCount(value: Int) {
        if (columnCount == value) return
        columnCount = value
        invalidate()
    }

    override fun onLayout() {
        // Without a column count from its screen the panel leaves its children where the screen
        // puts them (the tablet lays out its hud parts in it).
        if (columnCount == 0) return
        val items = children.filter { it !== skin }
        val columnWidth = width / columnCount
        var rowTop = 0f
        var rowHeight = 0f
        items.forEachIndexed { i, item ->
            val column = i % columnCount
            if (column == 0) {
                rowTop += rowHeight
                rowHeight = 0f
            }
            item.x = column * columnWidth
            item.y = rowTop
            rowHeight = maxOf(rowHeight, (item as? Sprite)?.height ?: 0f)
        }
        applySize(width, rowTop + rowHeight, false)
        (skin as? Sprite)?.setSize(width, height)
    }
}
