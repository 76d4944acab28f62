/*
 * Imports the "location" array from an imported JSON document into the location table. doNeed
 * returns false unless the JSON has a "locations" object holding a "location" array. doRun then
 * turns each element into a parcel keyed by its normalized server id and inserts all the parcels
 * in one database transaction.
 */
package app.migration

import core.Platform
import app.storage.LocationQueries
import json.JsonConverter
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.ScopedTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationRepository

class ImportLocationsTask(private val json: JsonObject?): ScopedTask(Platform.threads()) {
    override fun doNeed(): Boolean {
        val locationJson = json ?: return false
        val locationsJson = JsonHelper.getObject(locationJson, "locations") ?: return false
        return JsonHelper.getArray(locationsJson, "location") != null
    }

    override fun doRun() {
        importLocations()
    }

    private fun importLocations() {
        val importJsonObject = json
        val locationsJson = JsonHelper.getObject(importJsonObject, "locations") ?: return
        val locationsArray = JsonHelper.getArray(locationsJson, "location") ?: return
        val locationParcels = mutableListOf<LocationRepository.LocationInfoParcel>()
        for (locationElement in locationsArray) {
            val locationJson = JsonConverter.toJsonObject(locationElement)
            val serverJson = JsonHelper.getObject(locationJson, "server")
            val id = JsonHelper.getString(serverJson, "id")
            // Elements whose server.id is missing or fails normalization are dropped without
            // notice. The whole element, not just its server part, is stored as the JSON string.
            val locationId = LocationId.normalizeIdOrNull(id) ?: continue
            val locationJsonStr = JsonHelper.stringify(locationJson)
            val parcel = LocationRepository.LocationInfoParcel(locationId, locationJsonStr)
            locationParcels.add(parcel)
        }
        val jsonMapQueries: LocationQueries = MpOptionsDatabaseAccess.INSTANCE.db.locationQueries
        // Parcels are built before the transaction opens, so all the inserts commit or roll back
        // together.
        jsonMapQueries.transaction {
            for (parcel in locationParcels) {
                jsonMapQueries.insertLocation(parcel.id, parcel.json)
            }
        }
    }
}
