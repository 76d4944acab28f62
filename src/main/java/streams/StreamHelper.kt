/*
 * The instance method forwards to the static one with its stored context, so both behave alike.
 */
package streams

import android.content.Context
import android.net.Uri
import java.io.InputStream

/**
 * Opens content URIs through the context's content resolver.
 */
class StreamHelper(private val context: Context) {
    fun openStream(uri: Uri): InputStream? = openStream(context, uri)

    companion object {
        // Returns null where the resolver gives no stream, where the stream providers throw
        // instead.
        @JvmStatic
        fun openStream(context: Context, uri: Uri): InputStream? = context.contentResolver.openInputStream(uri)
    }
}
