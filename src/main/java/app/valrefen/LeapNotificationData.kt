package app.valrefen

/**
 * What the temperature-leap notification shows. [time] is the local time of the leap, "HH:mm",
 * that the main screen opens at on tap.
 */
data class LeapNotificationData(
    val title: String,
    val text: String,
    val time: String,
    val icon: Int,
    val smallIcon: Int,
    val iconColor: Int
)
