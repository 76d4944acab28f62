package input

import android.view.KeyEvent

/**
 * A key press of the activity with the time it went down.
 */
class KeyPressEvent(val event: KeyEvent, val downTime: Long)
