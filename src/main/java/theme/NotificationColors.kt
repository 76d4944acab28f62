package theme

/**
 * The colours of the app's custom notifications in a notification theme; null leaves the
 * system's colour.
 */
class NotificationColors(
    @JvmField val background: Int?,
    @JvmField val top: Int?,
    @JvmField val bottom: Int?,
) {
    companion object {
        /**
         * "night" and "day" (the settings' Night and Day) have colours of their own; any other theme follows the system.
         */
        @JvmStatic
        fun from(theme: String?): NotificationColors {
            return when (theme) {
                "night" -> NotificationColors(0xFF202124.toInt(), 0xFFFFFFFF.toInt(), 0xFFBDC1C6.toInt())
                "day" -> NotificationColors(0xFFFFFFFF.toInt(), 0xFF202124.toInt(), 0xFF5F6368.toInt())
                else -> NotificationColors(null, null, null)
            }
        }
    }
}
