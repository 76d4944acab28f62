/*
 * Draws a centred row of square dots, one per page, and marks the selected dot with full opacity
 * and its own texture. The setters only store values and invalidate the layout. onLayout then
 * sizes and places every visible dot from the stage's scale, and does nothing while there is no
 * stage.
 */
package app.inspector

import app.ui.button.BaseController
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureRegion

/**
 * A row of dots, one per page, the selected one opaque.
 */
class PageIndicator : BaseController() {
    private val dots = ArrayList<Rectangle>()
    private var selectedIndex = 0
    override val styleName: String = "CrumbBar"

    /**
     * Dots are only ever added, never removed. A smaller count hides the extra dots, which show
     * again when the count grows.
     */
    fun setCount(value: Int) {
        while (dots.size < value) {
            val dot = Rectangle()
            dots.add(dot)
            addChild(dot)
        }
        for ((i, dot) in dots.withIndex()) {
            dot.isVisible = i < value
        }
        invalidateLayout()
    }

    fun setSelectedIndex(value: Int) {
        selectedIndex = value
        invalidateLayout()
    }

    override fun onLayout() {
        val scale = stage?.hitTester?.scale ?: return
        val size = 6 * scale
        val visible = dots.filter { it.isVisible }
        // Each dot and each gap is one size wide, so n dots span (2n-1) sizes. With 3 dots and a
        // size of 6, the row starts 15 left of the centre.
        var x = width / 2 - (visible.size * 2 - 1) * size / 2
        for ((i, dot) in visible.withIndex()) {
            dot.width = size
            dot.height = size
            dot.x = x
            dot.y = size
            dot.alpha = if (i == selectedIndex) 1f else 0.4f
            dot.setTextureRegion(if (i == selectedIndex) selectedTexture else texture)
            x += 2 * size
        }
        applySize(width, 3 * size, false)
    }

    private var texture: TextureRegion? = null
    private var selectedTexture: TextureRegion? = null

    /**
     * The art of a page's dot; the selected page's dot takes [setSelectedTexture].
     */
    fun setTexture(value: TextureRegion) {
        texture = value
        invalidateLayout()
    }

    fun setSelectedTexture(value: TextureRegion) {
        selectedTexture = value
        invalidateLayout()
    }
}
