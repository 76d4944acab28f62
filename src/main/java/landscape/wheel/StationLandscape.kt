package landscape.wheel

import landscape.element.ElementLayer
import landscape3.Landscape
import landscape3.LandscapePart
import landscape3.LandscapeView
import street.StreetLife
import app.wind.DynamicWindModel
import yo.lib.sound.station.StationSoundController

/**
 * The railway station landscape: the station's art (the "station" sprite tree) with the terminal
 * and its clock, the houses along the street, the railway line and the street's life
 * (WheelLandscape), which sends the trains and the passengers.
 */
class StationLandscape : Landscape() {
    /** The station landscape shown now. */
    val currentLandscape: StationLandscape
        get() = this

    private lateinit var windModel: DynamicWindModel

    private lateinit var soundController: StationSoundController

    private lateinit var buildings: StationBuildings

    private lateinit var trainLine: LandscapePart

    fun buildings(): StationBuildings = buildings

    /** The part the trains run in. */
    fun trainLine(): LandscapePart = trainLine

    override fun doInit() {
        val view = LandscapeView(this)
        setModel(view)
        val art = ElementLayer("station")
        art.assetPath = requiredAssetsUrl + "/station"
        view.rootPart.addChild2(art)
        val line = LandscapePart("train_line")
        line.pseudoZ = 1200f
        art.addChild2(line)
        trainLine = line
        // The houses' doors stand along the street, x in stage units; house6 has none.
        val houses = ArrayList<LandscapePart>()
        for (i in 1..8) {
            val house = if (i == 6) WheelNoDoorsHouse("house6", 900f) else StationHouse("house$i", 900f, 110f * i)
            art.addChild2(house)
            houses.add(house)
        }
        val terminal = WheelHouse("terminal", 900f)
        art.addChild2(terminal)
        buildings = StationBuildings(houses, terminal)
        art.addChild2(WheelLandscape("street"))
        windModel = DynamicWindModel()
        windModel.setContext(context)
        windModel.setEnabled(this.isPlay())
        soundController = StationSoundController(context, windModel)
        soundController.setPlay(this.isPlay())
        soundController.start()
    }

    override fun onAttaching() {
        super.onAttaching()
        // The street's walkers are drawn at their own size at the street's depth (790), on the
        // ground line of the doors (1156).
        StreetLife.setStreetProjector(model, 790f, 1156f)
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

/**
 * The station's buildings: the houses along the street and the terminal.
 */
class StationBuildings(private val houses: List<LandscapePart>, private val terminal: WheelHouse) {
    fun house1() = houses[0] as StationHouse
    fun house2() = houses[1] as StationHouse
    fun house3() = houses[2] as StationHouse
    fun house4() = houses[3] as StationHouse
    fun house5() = houses[4] as StationHouse
    fun house7() = houses[6] as StationHouse
    fun house8() = houses[7] as StationHouse
    fun terminal() = terminal
}
