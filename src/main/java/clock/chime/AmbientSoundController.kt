/*
 * Keeps the landscape's ambient sounds in step with the sun's elevation. A listener on the
 * landscape context's change event stores the elevation and refreshes the sound context and the
 * wind sound. It does so on a full or reloaded change, or when an astronomical change moves the
 * elevation. start() attaches the listener and runs a first refresh. dispose() detaches it before
 * releasing the holder, the wind sound and the context. setEnabled only switches playback on the
 * shared sound context.
 */
package clock.chime

import app.wind.DynamicWindModel
import landscapecontext.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import app.time.TimerQueue
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

class AmbientSoundController(private val landscapeContext: LandscapeContext, windModel: DynamicWindModel) {
    /**
     * checkNotNull throws IllegalStateException when the context has no sound manager, so
     * construction fails at once instead of later.
     */
    private val soundContext: SoundContext = SoundContext(checkNotNull(landscapeContext.soundManager), landscapeContext)
    private val soundHolder = SoundHolder(soundContext)
    private val windSound = WindSoundController(soundContext, windModel)
    private val deltaListener: ObjectEventListener<Any?>
    /**
     * Starts as NaN, and NaN is unequal to every value, so the first astronomical change always
     * triggers a refresh.
     */
    private var sunAltitude = Double.NaN

    init {
        soundContext.timerQueue = TimerQueue()
        // Nothing in this class turns the wind sound back on; updateSounds still calls its update.
        windSound.enabled = false
        deltaListener = object : ObjectEventListener<Any?> {
            override fun onEvent(e: Any?) {
                val delta: LandscapeContextDelta = (e as Event).data as LandscapeContextDelta
                if (delta.all || delta.reloaded) {
                    sunAltitude = landscapeContext.momentModel.astro.getSunMoonState().sun.elevation
                    updateSounds()
                } else {
                    val astroDelta = delta.momentModel
                    if (astroDelta != null && astroDelta.astro) {
                        // The elevation is rounded through Float, so differences below float
                        // precision compare equal to the stored value and cause no refresh.
                        val altitude = landscapeContext.momentModel.astro.getSunMoonState().sun.elevation.toFloat().toDouble()
                        if (sunAltitude != altitude) {
                            sunAltitude = altitude
                            updateSounds()
                        }
                    }
                }
            }
        }
    }

    fun dispose() {
        // The listener is removed first, so no change event reaches parts that are being disposed.
        landscapeContext.onChange.remove(deltaListener)
        soundHolder.release()
        windSound.dispose()
        soundContext.dispose()
    }

    private fun updateSounds() {
        soundContext.update()
        windSound.update()
    }

    fun setEnabled(enabled: Boolean) {
        soundContext.setPlay(enabled)
    }

    fun start() {
        landscapeContext.onChange.add(deltaListener)
        updateSounds()
    }
}
