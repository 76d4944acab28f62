package app.valrefen

/**
 * What the temperature-leap notification shows. [date] and [time] are the local day of the leap,
 * "yyyy-MM-dd", and its time, "HH:mm", that the main screen opens at on tap.
 */
data class LeapNotificationData(
    val title: String,
    val text: String,
    val date: String,
    val time: String,
    val icon: Int,
    val smallIcon: Int,
    val iconColor: Int
)
