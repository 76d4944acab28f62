/*
 * Builds a named PhoneInspector from the model's context that has a background but takes no input
 * and cannot be edited, and keeps the latest one for getBackground.
 */
package wallpaper

import app.inspector.PhoneInspector
import wallpapermodel.BackgroundModel

class InspectorBackgroundHolder(private val model: BackgroundModel) {
    private var background: PhoneInspector? = null
    fun createBackground(): PhoneInspector {
        val b = PhoneInspector(model.context)
        b.setName("background")
        b.hasBackground = true
        b.setInteractive(false)
        b.setEditable(false)
        background = b
        return b
    }

    fun getBackground(): PhoneInspector? = background

}
