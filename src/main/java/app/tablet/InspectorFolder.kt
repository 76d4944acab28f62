package app.tablet

import app.ui.button.BaseController
import app.ui.button.PressButton
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Rect2

/**
 * The inspector in a folder: tapping the header bar opens or closes it, and the views under the
 * bar show as far as the folder is open ([getProgress], 0 closed to 1 open).
 */
class InspectorFolder(content: BaseController) : BaseController() {
    val headerBar = HeaderBar()

    /** The open state the folder goes to. */
    val state = State()

    private val body = DisplayContainer()
    private var progress = 0f
    private var hidden = false
    private var horizontalPadding = 0f

    init {
        addChild(headerBar)
        body.addChild(content)
        addChild(body)
        headerBar.clicked.add {
            if (headerBar.isExpandable()) setOpen(!state.isOpen)
        }
    }

    fun isOpen(): Boolean = state.isOpen

    fun getProgress(): Float = progress

    fun setProgress(value: Float) {
        progress = value
        invalidate()
    }

    fun setOpen(value: Boolean) {
        state.isOpen = value
        setProgress(if (value) 1f else 0f)
    }

    /** A hidden folder shows its header bar only, whatever its state. */
    fun setHidden(value: Boolean) {
        hidden = value
        invalidate()
    }

    fun setHorizontalPadding(value: Int) {
        horizontalPadding = value.toFloat()
        invalidate()
    }

    /** Adds a view under the folder's content. */
    fun addContent(view: BaseController) {
        body.addChild(view)
        invalidate()
    }

    override fun onLayout() {
        val innerWidth = width - 2 * horizontalPadding
        headerBar.x = horizontalPadding
        headerBar.width = innerWidth
        headerBar.validate()
        var bodyHeight = 0f
        for (child in body.children) {
            if (child !is BaseController) continue
            child.y = bodyHeight
            child.width = innerWidth
            child.validate()
            if (child.isVisible) bodyHeight += child.height
        }
        val shownHeight = if (hidden) 0f else bodyHeight * progress
        body.x = horizontalPadding
        body.y = headerBar.height
        body.isVisible = shownHeight > 0f
        body.clipRect = Rect2(0f, 0f, innerWidth, shownHeight)
        applySize(width, headerBar.height + shownHeight, false)
    }

    class State {
        var isOpen = false
    }

    /** The bar over the folder; it folds the folder only while expandable. */
    class HeaderBar : PressButton() {
        private var expandable = true

        fun isExpandable(): Boolean = expandable

        fun setExpandable(value: Boolean) {
            expandable = value
        }

        fun setChecked(value: Boolean) {
            setSelected(value)
        }

        fun isShown(): Boolean = isVisible && stage != null

        public override fun update() {
            super.update()
        }
    }

    /** True while the folder moves between closed and open. */
    val isBusy: Boolean
        get() = progress > 0f && progress < 1f
}
