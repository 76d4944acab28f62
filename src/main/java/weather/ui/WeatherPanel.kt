package weather.ui

import color.HslColor
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.time.Moment
import app.ui.button.BaseController
import yo.lib.mp.model.location.Location

/**
 * The forecast panel that holds the day tiles: the location they show, the day a tap selects, and
 * the focus and press rules the tiles follow.
 */
interface WeatherPanel {
    val tileGap: Float

    /**
     * The atlas the tiles' weather icons come from
     */
    val resources: UiAtlas

    /**
     * Scratch colour the tiles work weekend colours out in
     */
    val hsl: HslColor

    fun isInteractive(): Boolean

    fun isPressedSkinEnabled(): Boolean

    fun getLocation(): Location

    /**
     * The day the panel shows; a tile click moves it and applies it
     */
    fun getDayMoment(): Moment

    /**
     * What gets the focus when it leaves the tiles downwards
     */
    fun getNextFocusControl(): BaseController

    fun onTileFocusChanged(value: Boolean)

    fun onTileRelease(tile: DayTile)

    fun onTileClick(tile: DayTile)

    /**
     * Whether the tiles show their temperature
     */
    fun isTemperatureShown(): Boolean = true
}
