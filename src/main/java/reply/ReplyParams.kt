package reply

import app.landscape.ui.LandscapeViewItem

/**
 * What the landscape card's reply sheet opens with: the comment replied to and the landscape it
 * is about.
 */
class ReplyParams(private val comment: String?, private val item: LandscapeViewItem) {
    fun build(): Map<String, Any?> = mapOf("comment" to comment, "item" to item.toJsonString())
}
