package yo.lib.mp.gl.sound

import app.tasks.Sound

/**
 * The birds' song, looping through the morning of the landscape's moment.
 */
class BirdSoundController(private val soundContext: SoundContext) {
    private var sound: Sound? = null

    fun update() {
        if (!soundContext.isMorning) {
            sound?.stop()
            return
        }
        val s = sound ?: soundContext.soundManager.getSound("birds.ogg").also {
            it.setLoop(-1)
            soundContext.addSound(it)
            sound = it
        }
        if (!s.isPlayingAllowedFlag()) s.play()
    }
}
