package app.tablet

import app.weather.settings.WeatherSettingsViewModel
import weatherpanel.WeatherPanelModel

/**
 * The TV screen's forecast panel, laid out as its weather panel model says, with the weather
 * settings of the moment it shows.
 */
class ForecastController(
    screen: LandscapeHud,
    val model: WeatherPanelModel,
    val settings: WeatherSettingsViewModel,
) : HomeScreenController(screen.view)
