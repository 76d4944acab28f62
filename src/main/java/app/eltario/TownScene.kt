/*
 * Sets up a town street scene in a fixed order. createPreloadTask starts loading actor armatures
 * and keeps the task. initLandscape then takes the loaded factories, builds streets and crossings
 * from the obstacle and gate-slot tables, and wires building gates, a cafe with two tables, and
 * lifts on three crossings. The armatureTask field is the state shared by the preload, init and
 * dispose paths. Traffic comes from TownCarSpawner, boundaries come from seven fixed points, and
 * the debug keys q, w and e switch off single spots.
 */
package app.eltario

import app.cat.drink.CatState
import app.cat.drink.CatContext
import app.cat.drink.DrinkTask
import car.CarStreet
import collections.CollectionUtils
import core.Log
import rs.lib.mp.pixi.Point
import rs.lib.mp.task.Task2
import landscape.street.ClassicTownActorsPreloadTask
import street.BaseStreet
import street.CrossStreet
import street.GateLocation
import street.GateSlot
import street.Lane
import street.Lift
import landscape.street.StreetBoundaries
import street.Street
import street.StreetLife
import street.Traffic
import town.TownLandscape

class TownScene(path: String) : StreetLife(path) {
    /**
     * Holds the task from createPreloadTask until initLandscape consumes it. It is null
     * afterwards, or if preloading never started.
     */
    private var armatureTask: ClassicTownActorsPreloadTask? = null

    /**
     * Holds three plain streets and three CarStreets, all spanning x from -292 to 1500, followed
     * by four crossings. Two CarStreets carry one lane and one carries two. Later code casts
     * streetList[0] to CarStreet and streetList[1] to Street and reads crossStreets 0, 1 and 3, so
     * a wrong type at any of those positions throws ClassCastException.
     */
    private val obstacles = arrayOf<BaseStreet>(
        CarStreet(-292f, 1500f, 786f, 763f, arrayOf(
            Lane(1, 786f, 786f),
            Lane(2, 763f, 763f)
        )),
        Street(-292f, 1500f, 805f),
        Street(-292f, 1500f, 940f),
        CarStreet(-292f, 1500f, 945f, 945f, arrayOf(Lane(2, 945f))),
        CarStreet(-292f, 1500f, 1130f, 1130f, arrayOf(Lane(1, 1130f))),
        Street(-292f, 1500f, 1150f),

        CrossStreet(295f, 290f, 10f, 50f, 1150f, 805f),
        CrossStreet(510f, 500f, 60f, 50f, 940f, 805f),
        CrossStreet(570f, 570f, 50f, 40f, 940f, 805f),
        CrossStreet(847f, 862f, 40f, 58f, 1150f, 805f)
    )

    /**
     * Defines 22 slots with a second argument of 0 to 3. Groups 0 and 3 take a first argument of 0
     * to 5; groups 1 and 2 take 0 to 4.
     */
    private val gateSlots: Array<GateSlot> = arrayOf(
        GateSlot(0, 0),
        GateSlot(1, 0),
        GateSlot(2, 0),
        GateSlot(3, 0),
        GateSlot(4, 0),
        GateSlot(5, 0),

        GateSlot(0, 1),
        GateSlot(1, 1),
        GateSlot(2, 1),
        GateSlot(3, 1),
        GateSlot(4, 1),

        GateSlot(0, 2),
        GateSlot(1, 2),
        GateSlot(2, 2),
        GateSlot(3, 2),
        GateSlot(4, 2),

        GateSlot(0, 3),
        GateSlot(1, 3),
        GateSlot(2, 3),
        GateSlot(3, 3),
        GateSlot(4, 3),
        GateSlot(5, 3)
    )

    init {
        setWidth(400f)
    }

    override fun createPreloadTask(): Task2 {
        return ClassicTownActorsPreloadTask(
            renderer,
            "assets://landscape/share/town/town_actors",
            1.7917134f
        ).also {
            armatureTask = it
        }
    }

    /**
     * Cancels the preload only while it is still running and drops the reference either way.
     * Actors are disposed only after the scene has started, and the base cleanup runs last.
     */
    override fun doDispose() {
        val task = armatureTask
        if (task != null) {
            Log.info("myArmatureFactoryCollectionLoadTask.isRunning()=${task.isRunning}")
            if (task.isRunning) {
                task.cancel()
            }
            armatureTask = null
        }

        if (started) {
            getActors().dispose()
        }

        super.doDispose()
    }

    /**
     * Returns true only for q, w and e, which disable the second, third and first spot
     * respectively.
     */
    override fun handleDebugKey(id: String): Boolean {
        if (id == "q") {
            disableSecondSpot()
            return true
        }

        if (id == "w") {
            disableThirdSpot()
            return true
        }

        if (id == "e") {
            disableFirstSpot()
            return true
        }

        return false
    }

    override fun initLandscape() {
        super.initLandscape()

        // Throws if createPreloadTask never ran or if initLandscape has already consumed the task.
        val factoryTask = armatureTask ?: throw IllegalStateException("Required value was null.")
        setFactoryCollection(factoryTask.getCollection())

        mainFactory = factoryTask.mainFactory
        // Clearing the field means a later doDispose finds nothing to cancel.
        armatureTask = null

        initStreets(obstacles, gateSlots)

        // Needs initStreets to have filled streetList first. streetOffset takes y2 of entry 1, the
        // same entry that setUpStreets uses as its park street.
        val parkStreet = streetList[1] as Street
        streetOffset = parkStreet.y2

        setUpStreets()
    }

    override fun createTraffic(): Traffic {
        return Traffic(this).apply {
            // Inside apply, plain this refers to the Traffic, so the scene must be named as
            // this@TownScene.
            setCarFactory(TownCarSpawner(this@TownScene))
        }
    }

    override fun createBoundaries(): StreetBoundaries {
        return StreetBoundaries(this).apply {
            setPoints(
                Point.of(607f, 1103f),

                Point.of(139f, 1168.65f),

                Point.of(979.6f, 1160.6f),

                Point.of(588.5f, 1141.6f),

                Point.of(606.5f, 1059.55f),

                Point.of(521.5f, 1111.6f),

                Point.of(704.55f, 1198.6f)
            )
        }
    }

    private fun setUpStreets() {
        val parkStreet = streetList[1] as Street
        val parkStreet2 = streetList[0] as CarStreet
        val leftSidewalk = parkStreet2.getLanes()[0]

        // Throws ClassCastException if the landscape is not a TownLandscape.
        val pack = (landscape as TownLandscape).getBuildings()
        val gates = arrayOf(
            GateLocation(this, pack.pizza.getGate(), "pizza", parkStreet, parkStreet2),
            GateLocation(this, pack.house2.getGate(), "house2", parkStreet, parkStreet2),
            GateLocation(this, pack.cafe.getSideGate(), "cafe1", parkStreet, parkStreet2),
            GateLocation(this, pack.cafe2.getGate(), "cafe2", parkStreet, parkStreet2),
            GateLocation(this, pack.fineFoods.getGate(), "fineFoods", parkStreet, parkStreet2),
            GateLocation(this, pack.shoes.getGate(), "shoes", parkStreet, parkStreet2),
            GateLocation(this, pack.getHouse0().getGate(), "house0", parkStreet, parkStreet2),
            GateLocation(this, pack.hotel.getGate(), "hotel", parkStreet, parkStreet2),
            GateLocation(this, pack.getHouse8().getGate(), "house8", parkStreet, parkStreet2)
        )

        // Nine gates, each tied to the same two streets. The list becomes the gates of
        // streetList[0]'s first lane, and each entry is then both added and registered.
        val buildings = CollectionUtils.of(*gates)
        leftSidewalk.gates = buildings

        // The returned CatState is discarded; addCafe inside buildCafe already attaches the cafe.
        buildCafe()
        for (i in 0 until buildings.size) {
            addGateLocation(buildings[i] as GateLocation)
            registerGateLocation(buildings[i] as GateLocation)
        }

        val street = crossStreets[0] as CrossStreet
        // Lift lists are set on crossings before lifts are added; the second lift goes into
        // crossing 1's list.
        val coffeeLift = ArrayList<Lift>()
        street.setLifts(coffeeLift)
        // The offset scales with the stage, so a stageScale of 2 gives 450. Crossing 2 gets no
        // lifts.
        val ascendant = Lift().apply {
            offset = stageScale * 225f
            setAscending(true)
        }
        coffeeLift.add(ascendant)

        val secondLift = ArrayList<Lift>()
        (crossStreets[1] as CrossStreet).setLifts(secondLift)
        val secondAscendant = Lift().apply {
            offset = stageScale * 225f
            setAscending(true)
        }
        secondLift.add(secondAscendant)

        // run gives street and ascendant their own scope so they do not clash with the names
        // above.
        run {
            val street = crossStreets[3] as CrossStreet
            val foodLift = ArrayList<Lift>()
            street.setLifts(foodLift)
            val ascendant = Lift().apply {
                offset = stageScale * 225f
                setAscending(true)
            }
            foodLift.add(ascendant)
        }
    }

    /**
     * Every coordinate is multiplied by stageWidth(); a value of 0.5 turns 335 into 167.5. Each
     * chair is linked four ways: its state points to this CatState, it joins its table's chair
     * list, it points back to the table, and addChair registers it.
     */
    private fun buildCafe(): CatState {
        val landscape = landscape as TownLandscape
        val townScale = stageWidth()
        val parkStreet = streetList[1] as Street

        val cafe = CatState(this).apply {
            addCafe(this)

            name = "cafe"
            setGate(landscape.getBuildings().cafe.getGate())

            DrinkTask("table1").also { table1 ->
                addTable(table1)
                val chairTask1 = CatContext("chair1", parkStreet, 335f * townScale, 825f * townScale, 337f * townScale, 1139f * townScale, 1)
                chairTask1.state = this
                table1.getChairs().add(chairTask1)
                chairTask1.table = table1
                addChair(chairTask1)
            }

            DrinkTask("table2").also { table2 ->
                addTable(table2)
                // Both chairs at table2 share one stay-spot y. The last CatContext argument is 2 for
                // chair2 and 1 for the others.
                val singlePersonStaySpotY = 1140.5f * townScale

                val chairTask1 = CatContext("chair2", parkStreet, 360f * townScale, 825f * townScale, 358f * townScale, singlePersonStaySpotY, 2)
                chairTask1.state = this
                table2.getChairs().add(chairTask1)
                chairTask1.table = table2
                addChair(chairTask1)

                val chairTask2 = CatContext("chair3", parkStreet, 391f * townScale, 825f * townScale, 394f * townScale, singlePersonStaySpotY, 1)
                chairTask2.state = this
                table2.getChairs().add(chairTask2)
                chairTask2.table = table2
                addChair(chairTask2)
            }
        }
        return cafe
    }

    private fun disableFirstSpot() {
        getFirstSpot()?.setEnabled(false)
    }

    private fun disableSecondSpot() {
        getSecondSpot()?.setEnabled(false)
    }

    /**
     * Unlike the other two methods, this one throws IllegalStateException when there is no third
     * spot instead of doing nothing.
     */
    private fun disableThirdSpot() {
        checkNotNull(getThirdSpot()).setEnabled(false)
    }
}
