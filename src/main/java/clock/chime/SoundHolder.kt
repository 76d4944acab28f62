/*
 * Wraps a sound context. release() has an empty body.
 */
package clock.chime

import yo.lib.mp.gl.sound.SoundContext

class SoundHolder(private val soundContext: SoundContext) {
    fun release() {
    }
}
