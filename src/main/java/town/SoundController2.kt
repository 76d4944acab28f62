/*
 * Keeps a SoundContext; release performs no action.
 */
package town

import yo.lib.mp.gl.sound.SoundContext

class SoundController2(private val soundContext: SoundContext) {

    fun release() {

    }

}
