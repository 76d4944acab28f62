package app.melvabex

import android.os.Bundle

/**
 * The location a location screen is opened for.
 */
class LocationArguments(val locationId: String) {
    companion object {
        fun fromBundle(bundle: Bundle): LocationArguments = LocationArguments(checkNotNull(bundle.getString("extra_location_id")))
    }
}
