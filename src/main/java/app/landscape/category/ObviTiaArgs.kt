package app.landscape.category

import app.args.Arguments
import app.landscape.ui.CategoryViewItem

object ObviTiaArgs {
    fun createArgs(locationId: String, isGeoLocation: Boolean, categoryItem: CategoryViewItem): Arguments = Arguments().apply {
        // These keys must match the ones read back in ObviTiaViewModel.startWithArgs and
        // the locationId getter.
        putString("locationId", locationId)
        putBoolean("isGeoLocation", isGeoLocation)
        putString("categoryItem", categoryItem.toJson())
    }
}
