/*
 * Copies the "random" value found under "locationManager" in imported JSON into the JSON map table
 * under the "landscape" key. doNeed checks only that "locationManager" exists. The "random" child
 * is not checked before it is stringified and stored.
 */
package app.migration

import core.Platform
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.ScopedTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class SaveRandomSeedTask(private val json: JsonObject?): ScopedTask(Platform.threads()) {
    override fun doNeed(): Boolean {
        val importJson = json ?: return false
        val locationManagerJson = JsonHelper.getByPath(importJson, "locationManager") ?: return false
        return true
    }

    override fun doRun() {
        saveRandomSeed()
    }

    private fun saveRandomSeed() {
        val importedRandomManagerJson = JsonHelper.getByPath(json, "locationManager")
        val importedRandomJson = JsonHelper.getByPath(importedRandomManagerJson, "random")
        val importedRandomJsonStr = JsonHelper.stringify(importedRandomJson)
        val jsonMapQueries = MpOptionsDatabaseAccess.INSTANCE.db
        // The transaction is opened on the database object itself, and the insert goes through its
        // jsonMapQueries.
        jsonMapQueries.transaction {
            jsonMapQueries.jsonMapQueries.insertJsonMap("landscape", importedRandomJsonStr)
        }
    }
}
