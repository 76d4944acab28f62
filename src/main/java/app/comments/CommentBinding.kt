/*
 * Finds the comment panel's views inside a given root by id. Each getter calls findViewById again
 * on every read, so no view is cached. The spinner's id comes from WeatherPanel, while the other
 * ids come from ViewIds.
 */
package app.comments

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources2.ViewIds
import app.weather.WeatherPanel
import yo.ui.view.EditTextWithBackListener

internal class CommentBinding(root: ViewGroup) {
    private val root: ViewGroup

    init {
        this.root = root
    }

    val sendButton: View get() = root.findViewById(ViewIds.sendButton)
    val progressView: View get() = root.findViewById(ViewIds.progressView)
    val commentInput: EditTextWithBackListener get() = root.findViewById(ViewIds.commentInput)
    val overlay: View get() = root.findViewById(ViewIds.overlay)
    val inputPanel: View get() = root.findViewById(ViewIds.inputPanel)
    val spinner: View get() = root.findViewById(WeatherPanel.spinner)
    val hintLabel: TextView get() = root.findViewById(ViewIds.hintLabel)

    companion object {
    }
}
