package town

import app.eltario.TownScene
import app.elmelor.CafeLocation
import app.elmelor.ShopRoomA
import app.elmelor.ShopRoomB
import app.elmelor.ShopRoomC
import landscape.element.ElementLayer
import landscape3.Landscape
import landscape3.LandscapeView
import street.StreetLife

/**
 * The americana town landscape: its art (the "americana" sprite tree) with the shops and houses
 * along the street, the street's life (TownScene, in the art's "welriVex" container) with its cars
 * and walkers, the egg hunt's eggs while the hunt is on, and the holiday birds.
 */
class TownLandscape : Landscape() {
    private lateinit var buildings: TownBuildings
    private lateinit var scene: TownScene

    fun getBuildings(): TownBuildings = buildings

    /** The street's life. */
    fun townView(): TownScene = scene

    override fun doInit() {
        val view = LandscapeView(this)
        setModel(view)
        val art = ElementLayer("americana")
        art.assetPath = requiredAssetsUrl + "/americana"
        view.rootPart.addChild2(art)
        buildings = TownBuildings(
            ShopRoomA("pizza", HOUSE_Z),
            TownHouse("house2", HOUSE_Z, 330f),
            CafeLocation("cafe", HOUSE_Z),
            ShopRoomB("cafe2", HOUSE_Z),
            ShopRoomC("fineFoods", HOUSE_Z),
            ShopRoomC("shoes", HOUSE_Z),
            TownHouse("house0", HOUSE_Z, 140f),
            TownHouse("hotel", HOUSE_Z, 640f),
            TownHouse("house8", HOUSE_Z, 960f)
        )
        for (house in buildings.all()) art.addChild2(house)
        scene = TownScene("welriVex")
        art.addChild2(scene)
        if (context.eggHuntModel.isEnabled()) art.addChild2(EggHuntLandscapePart())
        art.addChild2(AmericanaBirdsPart())
    }

    override fun onAttaching() {
        super.onAttaching()
        // The street's walkers are drawn at their own size at the park street's depth (805), on the
        // ground line of the doors (1150).
        StreetLife.setStreetProjector(model, 805f, 1150f)
    }

    private companion object {
        const val HOUSE_Z = 900f
    }
}

/**
 * The americana street's buildings, each with its door on the street.
 */
class TownBuildings(
    val pizza: ShopRoomA,
    val house2: TownHouse,
    val cafe: CafeLocation,
    val cafe2: ShopRoomB,
    val fineFoods: ShopRoomC,
    val shoes: ShopRoomC,
    private val house0: TownHouse,
    val hotel: TownHouse,
    private val house8: TownHouse
) {
    fun getHouse0(): TownHouse = house0

    fun getHouse8(): TownHouse = house8

    fun all() = listOf(pizza, house2, cafe, cafe2, fineFoods, shoes, house0, hotel, house8)
}
