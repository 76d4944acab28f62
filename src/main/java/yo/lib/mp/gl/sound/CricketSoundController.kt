package yo.lib.mp.gl.sound

import app.tasks.Sound

/**
 * The crickets' chirping, looping while the sun is below the horizon, but not in winter.
 */
class CricketSoundController(private val soundContext: SoundContext) {
    private var sound: Sound? = null

    fun update() {
        val elevation = soundContext.landscapeContext.momentModel.astro.getSunMoonState().sun.elevation
        if (elevation >= 0 || soundContext.landscapeContext.seasonModel.seasonId == "winter") {
            sound?.stop()
            return
        }
        val s = sound ?: soundContext.soundManager.getSound("crickets.ogg").also {
            it.setLoop(-1)
            soundContext.addSound(it)
            sound = it
        }
        if (!s.isPlayingAllowedFlag()) s.play()
    }
}
