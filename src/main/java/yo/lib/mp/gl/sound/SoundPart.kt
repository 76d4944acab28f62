package yo.lib.mp.gl.sound

import app.tasks.SoundManager

/**
 * One kind of ambient sound of a landscape, played through its context's sound manager.
 */
abstract class SoundPart(val soundContext: SoundContext) {
    val pool: SoundManager
        get() = soundContext.soundManager
}
