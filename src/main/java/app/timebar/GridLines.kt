package app.timebar

import app.ui.button.BaseController
import rs.lib.mp.pixi.Rectangle

/**
 * A thin vertical line at every hour of the time bar's range. Lines are pooled and reused by
 * index on each layout.
 */
class GridLines(private val timeBar: TimeBar) : BaseController() {
    private val lines = ArrayList<Rectangle>()

    init {
        name = "gridLines"
    }

    override fun onLayout() {
        val scale = stage?.hitTester?.scale ?: return
        val dayStart = timeBar.moment.getLocalDayStartMs()
        var used = 0
        for (hour in 0..48) {
            val x = timeBar.getXForLocalTime(dayStart + hour * 3_600_000L)
            if (x < timeBar.margin || x > width - timeBar.margin) continue
            if (used == lines.size) {
                val line = Rectangle()
                lines.add(line)
                addChild(line)
            }
            val line = lines[used++]
            line.isVisible = true
            line.width = scale
            line.height = 4 * scale
            line.x = timeBar.toDisplayX(x)
        }
        for (i in used until lines.size) {
            lines[i].isVisible = false
        }
        applySize(width, 4 * scale, false)
    }
}
