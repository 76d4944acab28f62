/*
 * Holds a location id that is read from and written to JSON under "locationId". Access runs a
 * platform thread assertion, except while readJson is assigning the value.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import core.Platform
import rs.lib.mp.json.JsonHelper

class IpLocationInfo {

    var locationId: String? = null
        set(value) {
            field = value
            assertThread()
        }

    /**
     * True only inside readJson, so the setter's thread check is skipped for that assignment.
     */
    private var isReadingJson = false

    private fun assertThread() {
        if (isReadingJson) return
        Platform.getThreadController().assertThread()
    }

    /**
     * Returns false and leaves locationId untouched when obj is null.
     */
    fun readJson(obj: JsonObject?): Boolean {
        if (obj == null) return false
        isReadingJson = true
        assertThread()
        locationId = JsonHelper.getString(obj, "locationId")
        isReadingJson = false
        return true
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        assertThread()
        JsonHelper.putString(parent, "locationId", locationId)
    }
}
