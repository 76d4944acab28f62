package landscape2

/**
 * How weather rows show a value's error: "notProvided" (no data) hides the row, any other error
 * shows the row's title with "?" for the value, as the inspector's rows do.
 */
class WeatherErrorTexts {
    fun isSilent(error: String): Boolean = error == "notProvided"

    fun formatMessage(title: String, error: String): String = "$title ?"
}
