/*
 * Plays the station scene's sound by building one SoundContext over the landscape context's sound
 * manager and sharing it with ambient, wind, bird and cricket controllers. start subscribes to
 * landscape changes and runs a first refresh. After that, a refresh runs on a full or invalid
 * change, or on an astro moment that moves the sun elevation. dispose removes the listener and
 * releases the ambient, wind and context objects.
 */
package yo.lib.sound.station

import audio.SoundMixer
import landscapecontext.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import app.wind.DynamicWindModel
import yo.lib.mp.gl.sound.BirdSoundController
import yo.lib.mp.gl.sound.CricketSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

class StationSoundController(private val context: LandscapeContext, windModel: DynamicWindModel) {
    private var soundContext: SoundContext
    private var ambientController: StationAmbientSoundController
    private var windController: WindSoundController
    private val birdMultiController: BirdSoundController
    private val cricketController: CricketSoundController
    /**
     * Last sun elevation acted on. Starting at NaN makes the first astro comparison unequal,
     * because NaN equals no number, so the first astro moment always refreshes.
     */
    private var currentSunElevation = Double.NaN
    private val onLandscapeContextChange: ObjectEventListener<Event>

    init {
        // checkNotNull throws IllegalStateException when the landscape context has no sound
        // manager, so construction fails at once.
        this.soundContext = SoundContext(checkNotNull(context.soundManager), context)
        this.ambientController = StationAmbientSoundController(this.soundContext)
        this.windController = WindSoundController(this.soundContext, windModel)
        this.birdMultiController = BirdSoundController(this.soundContext)
        this.cricketController = CricketSoundController(this.soundContext)
        this.soundContext.mixer = SoundMixer()
        this.windController.enabled = false
        this.onLandscapeContextChange = object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                val delta = value.data as LandscapeContextDelta
                val reflect = delta.fullUpdate
                // A full or invalid delta refreshes without a check and resyncs the stored
                // elevation, so a later astro moment at that same elevation is skipped.
                if (reflect || delta.invalid) {
                    currentSunElevation = context.model.astro.getSunMoonState().position.elevation
                    reflectModel()
                    return
                }
                val moment = delta.moment
                if (moment != null && moment.astro) {
                    val sunElevation = context.model.astro.getSunMoonState().position.elevation
                    // Time can move while the sun does not: an elevation of 12.5 followed by 12.5
                    // again skips the refresh.
                    if (currentSunElevation != sunElevation) {
                        currentSunElevation = sunElevation
                        reflectModel()
                    }
                }
            }
        }
    }

    private fun reflectModel() {
        // The shared context updates before the controllers that read it.
        this.soundContext.update()
        this.windController.update()
        this.birdMultiController.update()
        this.cricketController.update()
    }

    fun dispose() {
        this.context.onChange.removeListener(this.onLandscapeContextChange)
        this.ambientController.dispose()
        this.windController.dispose()
        this.soundContext.dispose()
    }

    fun setPlay(play: Boolean) {
        this.soundContext.setPlay(play)
    }

    fun start() {
        // From here on, changes reach reflectModel until dispose removes this same listener
        // object.
        this.context.onChange.addListener(this.onLandscapeContextChange)
        reflectModel()
    }
}
