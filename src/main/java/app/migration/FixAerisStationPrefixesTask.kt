/*
 * Migrates cached locations whose current-weather provider is "aeris" so that each station id
 * starts with "PWS_" or "MID_" and no longer with "pws:". doStart walks LocationInfoCache.map,
 * edits each matching StationInfo in place, marks the change in the entry's delta and applies the
 * entry. It then applies the cache and the location manager, records the migration flag in
 * GeneralSettings and finishes synchronously with done().
 */
package app.migration

import core.Log
import app.host3.Host
import app.log.Logger
import rs.lib.mp.task.Task2
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.options.GeneralSettings

class FixAerisStationPrefixesTask : Task2() {
    override fun doStart() {
        Logger.debug("FixAerisStationPrefixesTask.doStart()")
        val locationManager = Host.shared.getModel().locationManager
        for ((key, info) in LocationInfoCache.map) {
            // Entries with no station info are skipped entirely, so info.apply() is not called for
            // them.
            val stationInfo = info.stationInfo ?: continue
            val providerId = info.getProviderId("current")
            Log.info("station, id=" + stationInfo.id + ", location=" + info.name + ", provider=" + providerId)
            if ("aeris" == providerId) {
                var stationId = stationInfo.id
                var needToUpdateStation = false
                val pwsPrefixToRemove = "pws:"
                if (stationId != null && stationId.startsWith(pwsPrefixToRemove)) {
                    Log.info("aeris \"" + pwsPrefixToRemove + "\" prefix stripped.")
                    // For example "pws:ABC" becomes "ABC" here, and the check below then turns it
                    // into "PWS_ABC".
                    stationId = stationId.substring(pwsPrefixToRemove.length)
                    needToUpdateStation = true
                }
                val pwsPrefix = "PWS_"
                val midPrefix = "MID_"
                // indexOf(...) != 0 means the id starts with neither prefix, so "PWS_X" and
                // "MID_X" are left as they are, while an empty id becomes "PWS_".
                if (stationId != null
                    && stationId.indexOf(pwsPrefix) != 0
                    && stationId.indexOf(midPrefix) != 0
                ) {
                    Log.info("aeris \"pws_\" prefix missing. Adding the prefix to StationInfo.id")
                    stationId = pwsPrefix + stationId
                    needToUpdateStation = true
                }
                if (needToUpdateStation) {
                    Log.info("updating StationInfo.id with id=$stationId")
                    stationInfo.id = stationId
                    // Flags the stationInfo field in the delta so the new id is carried by the
                    // info.apply() call below.
                    info.requestDelta().stationInfo = true
                }
            }
            info.apply()
        }
        LocationInfoCache.apply()
        locationManager.apply()
        GeneralSettings.setFixAerisStationPrefixesMigrated(true)
        done()
    }
}
