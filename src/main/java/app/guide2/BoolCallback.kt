package app.guide2

/**
 * The tutorials' finger art.
 */
object BoolCallback {
    /**
     * The finger image's scale at one unit of UI scale; its art is drawn at twice that size.
     */
    fun getScale(): Float = 0.5f
}
