/*
 * Combines the favoriteLocations and recentLocations parts of imported JSON into one object and
 * stores it in the JSON map table under the "location" key. doNeed is true when either part is
 * present. doRun copies the favorites' top-level entries into an insertion-ordered map and places
 * the recents under a "recentLocations" key. It then serializes the result and writes it in a
 * transaction.
 */
package app.migration

import core.Platform
import app.storage.JsonMapQueries
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.ScopedTask
import app.services.CrashlyticsFacade
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class MergeLocationsJsonTask(private val json: JsonObject?): ScopedTask(Platform.threads()) {
    override fun doNeed(): Boolean {
        val favoritesJson = JsonHelper.getByPath(json, "favoriteLocations")
        val recentsJson = JsonHelper.getByPath(json, "recentLocations")
        return favoritesJson != null || recentsJson != null
    }

    override fun doRun() {
        val mergedEntries = LinkedHashMap<String, JsonElement>()

        val favoritesJson = JsonHelper.getByPath(json, "favoriteLocations")
        if (favoritesJson != null) {
            // The string round trip yields a JsonObject whose entries can be iterated. Favorites
            // keys are merged at the top level, not nested under a key of their own.
            val favoritesObject = JsonHelper.parseObject(JsonHelper.stringify(favoritesJson))
            for ((key, value) in favoritesObject) {
                mergedEntries[key] = value
            }
        }

        val recentsJson = JsonHelper.getByPath(json, "recentLocations")
        if (recentsJson != null) {
            val recentsObject = JsonHelper.parseObject(JsonHelper.stringify(recentsJson))
            JsonHelper.putObject(mergedEntries, "recentLocations", recentsObject)
        }

        val mergedJsonStr = JsonHelper.stringify(JsonObject(mergedEntries))

        val jsonMapQueries: JsonMapQueries = MpOptionsDatabaseAccess.INSTANCE.db.jsonMapQueries
        jsonMapQueries.transaction {
            // A rollback is reported as a non-fatal exception so that a failed save shows up in
            // crash reports. Nothing is done on commit.
            afterRollback {
                CrashlyticsFacade.recordException(IllegalStateException("jsonMap transaction error, LocationManager properties were not saved."))
            }
            afterCommit {
                // do nothing
            }
            jsonMapQueries.insertJsonMap("location", mergedJsonStr)
        }
    }
}
