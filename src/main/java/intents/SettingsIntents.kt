/*
 * Builds explicit intents for two weather settings activities by class name and copies the
 * optional arguments into the extras.
 */
package intents

import android.content.Intent
import bundleutil.BundleWriter
import common.Bundle2
import core.AppHolder

/**
 * Intents of the weather settings screens, carrying the request's arguments as extras.
 */
object SettingsIntents {
    fun editLocationInfo(args: Bundle2?): Intent = create("yo.weather.ui.mp.CurrentWeatherSettingsActivity", args)

    fun loadLocationWeather(args: Bundle2?): Intent = create("yo.weather.ui.mp.ForecastWeatherSettingsActivity", args)

    private fun create(className: String, args: Bundle2?): Intent {
        // The activity is named by a string, so a renamed class is not caught at compile time.
        val intent = Intent().setClassName(AppHolder.context, className)
        // With null arguments the intent carries no extras.
        if (args != null) intent.putExtras(BundleWriter.fromMap(args.toMap()))
        return intent
    }
}
