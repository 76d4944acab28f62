package yo.lib.sound.station

import app.tasks.Sound
import yo.lib.mp.gl.sound.SoundContext

/**
 * The station's background loop, playing from creation until [dispose].
 */
class StationAmbientSoundController(soundContext: SoundContext) {
    private val sound: Sound = soundContext.soundManager.getSound("station/station_loop.ogg")

    init {
        sound.setLoop(-1)
        sound.play()
    }

    fun dispose() {
        sound.dispose()
    }
}
