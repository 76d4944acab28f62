package input

import android.view.KeyEvent
import rs.lib.mp.pixi.KeyEvent2

/**
 * An Android key event as the GL stage's key event.
 */
class GlKeyEvent(private val event: KeyEvent, timestamp: Long) : KeyEvent2(event.keyCode, event.metaState, timestamp) {
    override fun getAction(): Int = event.action

    override fun getRepeatCount(): Int = event.repeatCount
}
