package yo.lib.mp.model.location.climate

/**
 * The seasons of a place through the year, as the server gives them:
 * "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter", each season
 * starting on its month.day and lasting until the next one.
 */
class SeasonMap(val text: String?) {
    private class Entry(val dayOfYear: Int, val season: String)

    private val entries: List<Entry> = parse(text)

    /**
     * The season on [month] (1..12) and [day]; null when the map is empty.
     */
    fun findSeason(month: Int, day: Int): String? {
        if (entries.isEmpty()) return null
        val d = month * 100 + day
        return (entries.lastOrNull { it.dayOfYear <= d } ?: entries.last()).season
    }

    override fun toString(): String = text ?: ""

    companion object {
        const val WINTER = "winter"
        const val SPRING = "spring"
        const val SUMMER = "summer"
        const val AUTUMN = "autumn"
        const val NAKED = "naked"

        @JvmField
        val SEASONS: List<String> = listOf(WINTER, NAKED, SPRING, SUMMER, AUTUMN)

        @JvmField
        val SEASON_NAMES: Map<String, String> = mapOf(
            WINTER to "Winter",
            NAKED to "Late autumn",
            SPRING to "Spring",
            SUMMER to "Summer",
            AUTUMN to "Autumn",
        )

        private fun parse(text: String?): List<Entry> {
            if (text.isNullOrEmpty()) return emptyList()
            return text.split("/").mapNotNull { part ->
                val i = part.indexOf(':')
                if (i == -1) return@mapNotNull null
                val date = part.substring(0, i).split(".")
                if (date.size != 2) return@mapNotNull null
                val month = date[0].toIntOrNull() ?: return@mapNotNull null
                val day = date[1].toIntOrNull() ?: return@mapNotNull null
                Entry(month * 100 + day, part.substring(i + 1))
            }.sortedBy { it.dayOfYear }
        }
    }
}
