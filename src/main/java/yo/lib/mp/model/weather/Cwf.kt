package yo.lib.mp.model.weather

/**
 * The weather alert conventions: severities from "unknown" to "extreme", and the hazard icons
 * an alert may name.
 */
object Cwf {
    private val SEVERITY_ORDER = listOf("unknown", "minor", "moderate", "severe", "extreme")

    @JvmField
    val ALERT_SEVERITY_SET: Set<String> = SEVERITY_ORDER.toSet()

    @JvmField
    val ALERT_ICON_SET: Set<String> = setOf(
        "warning", "wind", "rain", "snow", "ice", "thunderstorm", "fog", "heat", "cold", "flood",
        "fire", "avalanche", "coastal", "dust", "tornado", "hurricane",
    )

    /**
     * Negative when [a] is less severe than [b]; an unknown severity ranks lowest.
     */
    @JvmStatic
    fun compareSeverity(a: String?, b: String?): Int = rank(a) - rank(b)

    @JvmStatic
    fun isSeveritySeverOrHigher(severity: String?): Boolean = compareSeverity(severity, "severe") >= 0

    /**
     * The icon of an alert that names none: the general warning.
     */
    @JvmStatic
    fun iconIdForSeverity(severity: String?): String = "warning"

    private fun rank(severity: String?): Int = SEVERITY_ORDER.indexOf(severity).coerceAtLeast(0)
}
