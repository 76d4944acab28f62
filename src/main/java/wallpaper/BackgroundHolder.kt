package wallpaper

import wallpapermodel.BackgroundModel
import app.inspector.PhoneInspector as WeatherBackgroundView

/**
 * Holds one interactive-off weather background view, created on demand.
 */
class BackgroundHolder(private val model: BackgroundModel) {
    private var background: WeatherBackgroundView? = null
    fun createBackground(): WeatherBackgroundView {
        val b = WeatherBackgroundView(model.context)
        b.setName("background")
        b.hasBackground = true
        b.setInteractive(false)
        background = b
        return b
    }

    /**
     * Null until createBackground has been called.
     */
    fun getBackground(): WeatherBackgroundView? = background

}
