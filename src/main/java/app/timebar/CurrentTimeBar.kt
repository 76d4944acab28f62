package app.timebar

import app.ui.button.BaseController
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import time.TimeUtils

/**
 * The strip along the bottom of a time bar with a mark at the current time.
 */
class CurrentTimeBar(private val timeBar: TimeBar) : BaseController() {
    private val indicator = Rectangle()

    init {
        name = "currentTimeBar"
        addChild(indicator)
    }

    fun getIndicator(): DisplayObject = indicator

    /**
     * Moves the mark to the current local time of the bar's moment.
     */
    fun updateTime() {
        val x = timeBar.getXForLocalTime(TimeUtils.getLocalNow(timeBar.moment.timeZone))
        indicator.x = timeBar.toDisplayX(x - indicator.width / 2f)
    }

    override fun onLayout() {
        val scale = stage?.hitTester?.scale ?: return
        indicator.width = 2 * scale
        indicator.height = 8 * scale
        applySize(width, indicator.height, false)
        updateTime()
    }
}
