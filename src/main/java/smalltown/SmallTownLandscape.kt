package smalltown

import landscape.element.ElementLayer
import landscape3.Landscape
import landscape3.LandscapeView
import street.StreetLife
import town.TownHouse
import welrivex.AmericanaWelriVex

/**
 * The small town landscape ("town"): its art (the "town" sprite tree) with the houses along the
 * main street and the buildings of the square behind, and the street's life (AmericanaWelriVex, in
 * the art's "welriVex" container) with its cars, walkers and cafe.
 */
class SmallTownLandscape : Landscape() {
    private lateinit var houses: SmallTownHouses
    private lateinit var square: TownSquare

    fun houses(): SmallTownHouses = houses

    fun square(): TownSquare = square

    override fun doInit() {
        val view = LandscapeView(this)
        setModel(view)
        val art = ElementLayer("town")
        art.assetPath = requiredAssetsUrl + "/town"
        view.rootPart.addChild2(art)
        houses = SmallTownHouses(
            TownHouse("house0", HOUSE_Z, 80f),
            TownHouse("house1", HOUSE_Z, 200f),
            TownHouse("house2", HOUSE_Z, 320f),
            TownHouse("shop", HOUSE_Z, 440f),
            TownHouse("cafe", HOUSE_Z, 690f),
            TownHouse("house3", HOUSE_Z, 820f),
            TownHouse("house4", HOUSE_Z, 940f),
            TownHouse("house5", HOUSE_Z, 1060f)
        )
        square = TownSquare(
            TownHouse("church", SQUARE_Z, 250f),
            TownHouse("townHall", SQUARE_Z, 560f, 640f),
            TownHouse("square_house2", SQUARE_Z, 900f)
        )
        for (house in houses.all() + square.all()) art.addChild2(house)
        art.addChild2(AmericanaWelriVex("welriVex"))
    }

    override fun onAttaching() {
        super.onAttaching()
        // The street's walkers are drawn at their own size at the main street's depth (860), on
        // the ground line of the doors (1150).
        StreetLife.setStreetProjector(model, 860f, 1150f)
    }

    private companion object {
        const val HOUSE_Z = 900f
        const val SQUARE_Z = 1100f
    }
}

/**
 * The houses along the small town's main street, each with its door on it.
 */
class SmallTownHouses(
    val house0: TownHouse,
    val house1: TownHouse,
    val house2: TownHouse,
    val shop: TownHouse,
    val cafe: TownHouse,
    val house3: TownHouse,
    val house4: TownHouse,
    val house5: TownHouse
) {
    fun all() = listOf(house0, house1, house2, shop, cafe, house3, house4, house5)
}

/**
 * The buildings of the small town's square, on the street behind; the town hall has two doors.
 */
class TownSquare(val church: TownHouse, val townHall: TownHouse, val house2: TownHouse) {
    fun all() = listOf(church, townHall, house2)
}
