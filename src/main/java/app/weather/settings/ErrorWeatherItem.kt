/*
 * Error-type list row that carries error text and a button label.
 */
package app.weather.settings

class ErrorWeatherItem(val buttonText: String, errorText: String) : ListItem(ItemType.TYPE_ERROR, description = errorText)
