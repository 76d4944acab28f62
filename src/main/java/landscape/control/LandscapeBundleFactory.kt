/*
 * Packs the arguments for a landscape view into a Bundle2 under fixed string keys, storing the
 * item as its JSON string. geoLandscapeBinding and commentHex are written only when non-null, so
 * readers must treat a missing key as absent. locationId, isGeoLocation and scrollToComments are
 * always written, and scrollToComments defaults to false.
 */
package landscape.control

import app.landscape.ui.LandscapeViewItem
import common.Bundle2

object LandscapeBundleFactory {
    fun buildLandscapeBundle(
        locationId: String,
        isGeoLocation: Boolean,
        landscapeItem: LandscapeViewItem,
        scrollToComments: Boolean = false,
        geoLandscapeBinding: String? = null,
        commentHex: String? = null
    ): Bundle2 {
        val bundle = Bundle2()
        bundle.putString("locationId", locationId)
        bundle.putBoolean("isGeoLocation", isGeoLocation)
        if (geoLandscapeBinding != null) {
            bundle.putString("geoLandscapeBinding", geoLandscapeBinding)
        }
        bundle.putString("item", landscapeItem.toJsonString())
        if (commentHex != null) {
            bundle.putString("commentHex", commentHex)
        }
        bundle.putBoolean("scrollToComments", scrollToComments)
        return bundle
    }
}
