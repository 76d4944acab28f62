/*
 * Holds one placed widget's id, provider id, location id, scale and controls flag, and converts it
 * to and from a JSON map; clone copies scale, but the JSON form does not include it.
 */
package yo.widget

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.location.LocationId

class WidgetInfo internal constructor(widgetId: Int, providerId: Int, locationId: String) : Cloneable {
    @JvmField
    var widgetId: Int
    @JvmField
    var providerId: Int
    @JvmField
    var locationId: String
    @JvmField
    var scale: Float = 0f
    private var showControls: Boolean = true

    init {
        this.widgetId = widgetId
        this.providerId = providerId
        this.locationId = locationId
    }

    fun isShowControls(): Boolean {
        return showControls
    }

    fun setShowControls(i: Boolean) {
        this.showControls = i
    }

    fun toJson(parent: MutableMap<String, JsonElement>) {
        // Rejects a locationId that LocationId.stripGn reduces to an empty string before anything
        // is written; the widget id is stored as a string.
        if ("" == LocationId.stripGn(locationId)) throw IllegalArgumentException("locationId is an empty string")
        JsonHelper.putString(parent, "id", "" + widgetId)
        JsonHelper.putInt(parent, "providerId", providerId)
        JsonHelper.putString(parent, "locationId", locationId)
        JsonHelper.putBoolean(parent, "showControls", showControls)
    }



    public override fun clone(): Any {
        val info = WidgetInfo(this.widgetId, this.providerId, this.locationId)
        info.scale = this.scale
        info.setShowControls(this.showControls)
        return info
    }


    override fun toString(): String {
        return "id=" + this.widgetId + ", providerId=" + this.providerId + ", locationId=" + this.locationId
    }

    companion object {
        /**
         * Missing fields fall back: id and providerId to -1, locationId to "#home". Controls
         * default to hidden for providerId 3 and shown otherwise; for a null obj that default is
         * not applied and the field keeps true.
         */
        fun fromJson(obj: JsonObject?): WidgetInfo {
            val id = JsonHelper.getInt(obj, "id", -1)
            val providerId = JsonHelper.getInt(obj, "providerId", -1)
            val locationId = checkNotNull(JsonHelper.getStringOr(obj, "locationId", "#home"))

            val small = providerId == 3
            val showControls = JsonHelper.getBoolean(obj, "showControls", !small)
            val fromJson = WidgetInfo(id, providerId, locationId)
            if (obj == null) return fromJson
            fromJson.setShowControls(showControls)
            return fromJson
        }

    }
}
