/*
 * Keeps font styles given from outside and one background object drawn behind the other children,
 * which onLayout stretches to the tile's size.
 */
package app.weather2

import app.ui.button.BaseController
import graphics.sprite.FontStyle
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * The classic inspector's tile; its fonts and background come from the skin.
 */
class WeatherTile : BaseController() {
    private var titleStyle: FontStyle? = null
    private var textStyle: FontStyle? = null
    private var amPmStyle: FontStyle? = null

    var backgroundSkin: DisplayObject? = null
        set(value) {
            // The old background is removed before the new one goes in at index 0, so only one
            // background exists. A null value just clears it.
            field?.let { removeChild(it) }
            field = value
            value?.let { addChildAt(it, 0) }
        }

    fun setTitleStyle(value: FontStyle) {
        titleStyle = value
    }

    fun setTextStyle(value: FontStyle) {
        textStyle = value
    }

    fun setAmPmStyle(value: FontStyle) {
        amPmStyle = value
    }

    override fun onLayout() {
        DisplayUtil.setSizeOf(backgroundSkin, width, height)
    }
}
