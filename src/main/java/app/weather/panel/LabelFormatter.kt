package app.weather.panel

/**
 * The landscape stage's helper for weather label texts. It keeps no texts between calls, so
 * [clear], which the stage calls when it is disposed, has nothing to drop.
 */
class LabelFormatter {
    fun clear() {
    }
}
