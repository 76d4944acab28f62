/*
 * Each update sets the volume from the sky's precipitation and stops the loop at zero; otherwise
 * it makes the looping sound once through the context, then sets its volume and plays it.
 */
package yo.lib.mp.gl.sound

import app.tasks.Sound

/**
 * The rain's loop: louder as the moment's rain falls denser, silent without rain.
 */
class RainSound(soundContext: SoundContext) : SoundPart(soundContext) {
    private var sound: Sound? = null

    fun update() {
        val precipitation = soundContext.landscapeContext.weather.sky.precipitation
        // Precipitation that is not rain gives 0; rain of density 0.4 plays at volume 0.4.
        val volume = if (precipitation.isRain) precipitation.density else 0f
        if (volume == 0f) {
            sound?.stop()
            return
        }
        val s = sound ?: pool.getSound("rain.ogg").also {
            it.setLoop(-1)
            soundContext.addSound(it)
            sound = it
        }
        s.setVolume(volume)
        if (!s.isPlayingAllowedFlag()) s.play()
    }
}
