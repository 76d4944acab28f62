package app.image

import android.content.Intent

/**
 * The intent that lets the user pick a photo from the device's gallery.
 */
object ImagePicker {
    fun createIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
}
