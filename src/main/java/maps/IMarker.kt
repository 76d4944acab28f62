package maps

/**
 * A marker placed on a map, whatever map provider draws it.
 */
interface IMarker {
    val id: String

    fun isVisible(): Boolean

    fun setVisible(b: Boolean)

    /**
     * Opens the marker's info bubble.
     */
    fun showBubble()
}
