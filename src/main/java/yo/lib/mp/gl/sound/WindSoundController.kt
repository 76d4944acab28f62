package yo.lib.mp.gl.sound

import app.tasks.Sound
import app.wind.DynamicWindModel
import kotlin.math.abs
import kotlin.math.min

/**
 * The wind's loop: louder as the wind of [windModel] blows harder, silent while not [enabled].
 */
class WindSoundController(private val soundContext: SoundContext, private val windModel: DynamicWindModel) {
    var enabled = true
        set(value) {
            field = value
            update()
        }

    private var sound: Sound? = null

    private var landscapeName: String? = null

    private val windListener: (Any?) -> Unit = { update() }

    init {
        windModel.windChanged.add(windListener)
    }

    fun update() {
        // Full volume from 10 m/s.
        val volume = if (enabled) min(1f, abs(soundContext.windSpeed) / 10f) else 0f
        if (volume == 0f) {
            sound?.stop()
            return
        }
        val s = sound ?: soundContext.soundManager.getSound("wind.ogg").also {
            it.setLoop(-1)
            it.setOwnerName(landscapeName)
            soundContext.addSound(it)
            sound = it
        }
        s.setVolume(volume)
        if (!s.isPlayingAllowedFlag()) s.play()
    }

    fun dispose() {
        windModel.windChanged.remove(windListener)
        sound = null
    }

    /** Names the wind's sound after the landscape it blows in. */
    fun setLandscapeName(name: String?) {
        landscapeName = name
    }
}
