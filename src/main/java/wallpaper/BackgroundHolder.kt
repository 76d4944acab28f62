/*
 * Builds one named PhoneInspector from the model's context, with a background and no interaction,
 * and keeps the latest one built so getBackground can return it.
 */
package wallpaper

import wallpapermodel.BackgroundModel
import app.inspector.PhoneInspector

class BackgroundHolder(private val model: BackgroundModel) {
    private var background: PhoneInspector? = null
    fun createBackground(): PhoneInspector {
        val b = PhoneInspector(model.context)
        b.setName("background")
        b.hasBackground = true
        b.setInteractive(false)
        background = b
        return b
    }

    fun getBackground(): PhoneInspector? = background

}
