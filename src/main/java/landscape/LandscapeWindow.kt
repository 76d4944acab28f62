package landscape

import app.weather.WeatherPanel
import landscape3.Landscape

/**
 * A window in a landscape that shows panels (scenes played behind the glass).
 */
interface LandscapeWindow {
    fun addPanel(panel: WeatherPanel)

    fun getLandscape(): Landscape
}
