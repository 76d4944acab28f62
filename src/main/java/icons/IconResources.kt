package icons

import yo.app.R

/**
 * The native weather icon set: its drawables follow each other in [yo.lib.mp.model.weather.icon.WeatherIcon]
 * order, so an icon's resource id is [iconPrefix] plus its index.
 */
object IconResources {
    val iconPrefix = R.drawable.weather_clear_day
}
