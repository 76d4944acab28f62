/*
 * Each open asks the context's content resolver for a new stream on the URI.
 */
package streams

import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import java.io.InputStream

class ContentUriStreamProvider(private val context: Context, private val uri: Uri) : StreamProvider {
    override fun open(): InputStream {
        // A null stream from the resolver becomes FileNotFoundException naming the URI.
        return context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
    }
}
