package yo.lib.mp.model.ui

import app.ui2.formatStationTitle
import yo.lib.mp.model.location.StationInfo

/**
 * One-line station summaries for the settings lists.
 */
object StationsInfoSummaryUtil {
    /**
     * The station title as [formatStationTitle] writes it, as plain text.
     */
    fun buildStationSummary(stationInfo: StationInfo): String = formatStationTitle(stationInfo).toString()
}
