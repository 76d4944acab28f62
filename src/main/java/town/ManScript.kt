package town

import rs.lib.mp.pixi.RsEvent
import script.Script

/**
 * A script that drives [man]: [onUpdate] each frame, [onStageEvent] when the man is tapped, and
 * [onFinished] once the script has ended, finished or cancelled.
 */
abstract class ManScript(val man: Man) : Script() {
    init {
        onFinish.add { onFinished() }
    }

    override fun doTick(delta: Long) {
        onUpdate(delta)
    }

    protected open fun onUpdate(dt: Long) {
    }

    protected open fun onFinished() {
    }

    open fun onStageEvent(e: RsEvent) {
    }
}
