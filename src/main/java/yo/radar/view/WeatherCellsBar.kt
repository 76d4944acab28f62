/*
 * Holds one weather per cell and draws the cells as equal-width rectangles across the view. Each
 * setter stores its value and calls redraw, which invalidates the view so that onDraw repaints it.
 */
package yo.radar.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import yo.lib.mp.model.weather.MomentWeather

/**
 * A strip of cells under the timeline, one a frame, coloured by the precipitation at its time.
 */
class WeatherCellsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint()
    private var cells: List<MomentWeather?> = emptyList()
    private var compact = false

    fun isMeasured(): Boolean = width > 0 && height > 0

    fun setCompact(value: Boolean) {
        compact = value
        redraw()
    }

    fun setWeatherCells(cells: List<MomentWeather?>) {
        this.cells = cells
        redraw()
    }

    fun redraw() {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (cells.isEmpty()) return
        // Example: a width of 300 px and 12 cells give 25 px per cell. Cell i spans from i*25 to
        // (i+1)*25-1, which leaves a 1 px gap between cells.
        val cellWidth = width / cells.size.toFloat()
        // In compact mode only the bottom quarter of the height is filled.
        val top = if (compact) height * 0.75f else 0f
        cells.forEachIndexed { i, weather ->
            val precipitation = weather?.sky?.precipitation
            // A missing weather or no precipitation leaves the cell transparent; snow is white and
            // any other precipitation is blue.
            paint.color = when {
                precipitation == null || !precipitation.isPrecipitation() -> Color.TRANSPARENT
                precipitation.isSnow() -> Color.WHITE
                else -> Color.rgb(0, 120, 255)
            }
            canvas.drawRect(i * cellWidth, top, (i + 1) * cellWidth - 1, height.toFloat(), paint)
        }
    }
}
