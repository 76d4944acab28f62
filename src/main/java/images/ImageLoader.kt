package images

import android.content.Context
import com.squareup.picasso.Picasso

/**
 * Makes the image loaders that fetch pictures such as commenters' avatars.
 */
class ImageLoader private constructor() {
    fun create(context: Context): Picasso = Picasso.Builder(context).build()

    companion object {
        private val instance = ImageLoader()

        fun get(): ImageLoader = instance
    }
}
