// Stands in for Google Play services' connection result codes.
package com.google.android.gms.common

object ConnectionResult {
    const val SUCCESS = 0
}
