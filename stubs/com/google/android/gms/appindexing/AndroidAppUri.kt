// Stands in for Play services' AndroidAppUri: it reads an android-app:// referrer uri.
package com.google.android.gms.appindexing

import android.net.Uri

class AndroidAppUri private constructor(private val uri: Uri) {
    fun getPackageName(): String? = uri.host

    companion object {
        @JvmStatic
        fun newAndroidAppUri(uri: Uri): AndroidAppUri {
            require(uri.scheme == "android-app") { "android-app scheme expected: $uri" }
            return AndroidAppUri(uri)
        }
    }
}
