package landscape.wheel

import landscape3.Landscape
import landscape3.LandscapeView
import app.wind.DynamicWindModel
import yo.lib.sound.station.StationSoundController

/**
 * The railway station landscape, with one view; its street with the trains and the terminal
 * (WheelLandscape) waits for the train runtime.
 */
class StationLandscape : Landscape() {
    /** The station landscape shown now. */
    val currentLandscape: StationLandscape
        get() = this

    private lateinit var windModel: DynamicWindModel

    private lateinit var soundController: StationSoundController

    override fun doInit() {
        setModel(LandscapeView(this))
        windModel = DynamicWindModel()
        windModel.setContext(context)
        windModel.setEnabled(this.isPlay())
        soundController = StationSoundController(context, windModel)
        soundController.setPlay(this.isPlay())
        soundController.start()
    }

    override fun doPlayChange(isPlay: Boolean) {
        windModel.setEnabled(isPlay)
        soundController.setPlay(isPlay)
    }

    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }

    /** Lays the parts out again after the window mode changed. */
    fun relayoutForWindowMode() {
        applySize()
    }
}
