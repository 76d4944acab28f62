package landscape3

/**
 * The landscape's scrolling by the TV remote's keys: in mode 1 the keys move the landscape, in
 * mode 0 they go to the screen's controls. [offset] is how far the landscape is moved from its
 * start, px.
 */
class KeyScroller {
    private var currentMode = 0

    val mode: Int
        get() = currentMode

    var offset = 0f

    fun setMode(value: Int) {
        currentMode = value
    }
}
