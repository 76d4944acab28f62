package app.weather.settings

/**
 * The kinds of rows in the weather settings lists; the ordinal is the adapter's view type.
 */
enum class ItemType {
    NONE,
    TYPE_HEADER,
    TYPE_PROVIDER,
    TYPE_STATION,
    TYPE_LOADING,
    TYPE_ERROR,
    TYPE_ADD_CUSTOM_WEATHER_STATION
}
