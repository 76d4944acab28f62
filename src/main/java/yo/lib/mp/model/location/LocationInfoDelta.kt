package yo.lib.mp.model.location

/**
 * What changed in the LocationInfo with [id] since its last apply.
 */
class LocationInfoDelta(val id: String) {
    var all = false

    var landscape = false

    var stationInfo = false

    /**
     * Landscapes of the location that are new or need a reload.
     */
    val landscapeItems: MutableList<ServerLocationInfo.LandscapeItem> = ArrayList()

    override fun toString(): String = "id=$id, all=$all, landscape=$landscape, stationInfo=$stationInfo, landscapeItems=${landscapeItems.size}"
}
