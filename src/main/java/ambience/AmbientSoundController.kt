/*
 * Drives a landscape's ambient audio. It builds one shared SoundContext with its own timer queue
 * and attaches wind, bird, rain, animal and cricket sound parts, plus a looping background track.
 * It refreshes them all whenever the landscape context reports a relevant change. start registers
 * the listener and does a first refresh; stop unregisters it and disposes the context and tracks.
 */
package ambience

import app.tasks.Sound
import app.tasks.SoundFactory
import app.time.TimerQueue
import app.wind.DynamicWindModel
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import landscapecontext.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.sound.BirdSoundController
import yo.lib.mp.gl.sound.CricketSoundController
import yo.lib.mp.gl.sound.RainSound
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

class AmbientSoundController(
    private val landscapeContext: LandscapeContext,
    windModel: DynamicWindModel,
) {
    private val soundContext: SoundContext
    private val windSound: WindSoundController
    private val ambientSound: BirdSoundController
    val rainSound: RainSound
    private val animalSound: AmbientAnimalSound
    private val insectSound: CricketSoundController
    private val loopTrack: Sound
    private val eventListener: ContextListener

    init {
        // checkNotNull throws IllegalStateException when the landscape has no sound manager.
        var binding = checkNotNull(landscapeContext.soundManager)
        soundContext = SoundContext(binding, landscapeContext)
        windSound = WindSoundController(soundContext, windModel)
        binding = checkNotNull(landscapeContext.soundManager)
        // Set before the parts that schedule timed events, such as AmbientAnimalSound, which reach
        // it through requireTimerQueue.
        soundContext.timerQueue = TimerQueue()
        ambientSound = BirdSoundController(soundContext)
        rainSound = RainSound(soundContext)
        animalSound = AmbientAnimalSound(soundContext)
        insectSound = CricketSoundController(soundContext)

        loopTrack = SoundFactory.create(binding, "core/naked_loop.ogg")
        loopTrack.setOwnerName(landscapeContext.getLandscape().name)
        soundContext.addSound(loopTrack)

        windSound.setLandscapeName(landscapeContext.getLandscape().name)
        // Created here but registered only in start, so no refresh happens before start.
        eventListener = ContextListener()
    }

    fun stop() {
        landscapeContext.onChange.remove(eventListener)
        windSound.dispose()
        soundContext.dispose()
        loopTrack.dispose()
    }

    private fun updateSounds() {
        // The shared context updates first, ahead of the parts that read from it.
        soundContext.update()
        windSound.update()
        ambientSound.update()
        rainSound.update()
        animalSound.update()
        insectSound.update()
    }

    fun setMuted(value: Boolean) {
        soundContext.setMuted(value)
    }

    private inner class ContextListener : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // Refreshes on a full or weather change, or on a moment change flagged astro; other
            // deltas are ignored.
            val delta = value.data as LandscapeContextDelta
            if (delta.all || delta.weather) {
                updateSounds()
            } else {
                delta.momentDelta?.let {
                    if (it.astro) {
                        updateSounds()
                    }
                }
            }
        }
    }

    fun start() {
        landscapeContext.onChange.add(eventListener)
        updateSounds()
    }
}
