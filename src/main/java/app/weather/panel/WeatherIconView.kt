package app.weather.panel

import landscape2.LandscapeStage
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.TextureRegion
import yo.lib.mp.model.weather.MomentWeather

/**
 * Shows the weather icon of a moment: [textures] holds one texture per icon index.
 */
class WeatherIconView(private val textures: Array<TextureRegion>) : Sprite2(null) {
    var iconIndex = -1
        private set

    /**
     * The chance of precipitation in percent; NaN when none is given.
     */
    var precipitationChance = Float.NaN
        private set

    fun setPrecipitationChance(value: Float) {
        precipitationChance = value
    }

    fun updateFromWeather(weather: MomentWeather, isNight: Boolean) {
        iconIndex = LandscapeStage.getInstance().weatherIconPicker.pickNativeIconOffset(weather, isNight)
        setTextureRegion(textures.getOrNull(iconIndex))
    }
}
