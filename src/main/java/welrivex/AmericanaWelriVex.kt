/*
 * Builds a town street scene. createPreloadTask keeps the actor preload task, and initLandscape
 * takes its factories, builds streets from objectSpecs and zoneCells, sets streetOffset, and
 * attaches building gates and a cafe to them. initLandscape and doDispose both clear the task, so
 * it is consumed or cancelled once. Traffic draws its vehicles from RandomStreetItems, boundaries
 * are a fixed point list, and centerCamera also sets the wind direction. Debug keys q, w and e
 * spawn a seated actor, spawn a walker, or disable the first spot.
 */
package welrivex

import smalltown.SmallTownLandscape
import app.cat.drink.CatContext
import app.cat.drink.CatState
import app.cat.drink.DrinkTask
import car.CarStreet
import script.Script
import landscape3.Vector3
import rs.lib.mp.task.Task2
import landscape.actor.PassengerScript
import street.GateLocation
import street.BaseStreet
import street.Street
import street.StreetLocation
import street.Lane
import street.StreetLife
import landscape.street.StreetBoundaries
import street.Traffic
import landscape.street.ClassicTownActorsPreloadTask
import street.WindModel
import street.GateSlot
import street.CrossStreet
import core.Log

class AmericanaWelriVex(path: String) : StreetLife(path) {
    private var preloadTask: ClassicTownActorsPreloadTask? = null
    /**
     * streetList is read by index with casts: 0 and 3 as CarStreet, 1 and 4 as Street, matching
     * this order. Reordering this array makes those casts throw ClassCastException.
     */
    var objectSpecs: Array<BaseStreet> = arrayOf(
        CarStreet(-300f, 1500f, 831f, 810f, arrayOf(Lane(1, 831f, 831f), Lane(2, 800f, 800f))),
        Street(-300f, 1500f, 852f, 860f),
        Street(-300f, 1500f, 975f),
        CarStreet(-300f, 1500f, 1000f, 1070f, arrayOf(Lane(1, 1050f, 1050f), Lane(2, 1000f, 1000f)),
        ),
        Street(-300f, 1500f, 1085f, 1095f),
        CrossStreet(403f, 403f, 25f, 30f, 1095f, 860f),
        CrossStreet(790f, 790f, 25f, 30f, 1095f, 860f),
    )
    /**
     * Ten slots, columns 0 to 4 in rows 0 and 1, passed with objectSpecs to initStreets.
     */
    private val zoneCells = arrayOf(
        GateSlot(0, 0), GateSlot(1, 0), GateSlot(2, 0), GateSlot(3, 0), GateSlot(4, 0),
        GateSlot(0, 1), GateSlot(1, 1), GateSlot(2, 1), GateSlot(3, 1), GateSlot(4, 1))

    /**
     * Every chair coordinate is multiplied by stageWidth(). If it returned 2, chair1 would get
     * 1252, 1780, 1240 and 2234. Chairs 1 and 2 share table1, chairs 3 and 4 share table2, and
     * their last arguments alternate 2, 1, 2, 1. The state is registered with addCafe before any
     * table or chair is added.
     */
    private fun createCafeArea(): CatState {
        val scale = stageWidth()
        val segment = streetList[1] as Street
        val state = CatState(this)
        addCafe(state)
        val table1 = DrinkTask("cafeTable1")
        state.addTable(table1)
        val chair1 = CatContext("cafeChair1", segment, scale * 626, 890 * scale, scale * 620, 1117 * scale, 2)
        chair1.state = state
        chair1.table = table1
        state.addChair(chair1)
        val chair2 = CatContext("cafeChair2", segment, scale * 654, 890 * scale, scale * 660, 1117 * scale, 1)
        chair2.state = state
        chair2.table = table1
        state.addChair(chair2)
        val table2 = DrinkTask("cafeTable2")
        state.addTable(table2)
        val chair3 = CatContext("cafeChair3", segment, scale * 724, 890 * scale, scale * 715, 1117 * scale, 2)
        chair3.state = state
        chair3.table = table2
        state.addChair(chair3)
        val chair4 = CatContext("cafeChair4", segment, scale * 753, 890 * scale, scale * 760, 1117 * scale, 1)
        chair4.state = state
        chair4.table = table2
        state.addChair(chair4)
        return state
    }

    /**
     * Requires initStreets to have filled streetList. The first eight gates go on lane 0 of car
     * street 0 with street 1 as their segment. The four square buildings go on lane 0 of car
     * street 3 with street 4. Each gate is both added and registered.
     */
    private fun placeBuildings() {
        val segment = streetList[1] as Street
        val landscape = landscape as SmallTownLandscape
        val street = streetList[0] as CarStreet
        val houses = arrayOf(
            GateLocation(this, landscape.houses().house0.getGate(), "house0", segment, street),
            GateLocation(this, landscape.houses().house1.getGate(), "house1", segment, street),
            GateLocation(this, landscape.houses().house2.getGate(), "house2", segment, street),
            GateLocation(this, landscape.houses().shop.getGate(), "shop", segment, street),
            GateLocation(this, landscape.houses().cafe.getGate(), "cafe", segment, street),
            GateLocation(this, landscape.houses().house3.getGate(), "house3", segment, street),
            GateLocation(this, landscape.houses().house4.getGate(), "house4", segment, street),
            GateLocation(this, landscape.houses().house5.getGate(), "house5", segment, street),
        )
        val list = arrayListOf(*houses)
        // checkNotNull throws IllegalStateException if the car street has no lanes.
        val lanes = checkNotNull(street.getLanes())
        lanes[0].gates = list
        for (i1 in 0 until list.size) {
            val location = list[i1]
            addGateLocation(location)
            registerGateLocation(location)
        }

        val area = this.createCafeArea()

        val segment1 = streetList[4] as Street
        val street1 = streetList[3] as CarStreet

        val buildings = arrayOf(
            GateLocation(this, landscape.square().church.getGate(), "church", segment1, street1),
            GateLocation(this, landscape.square().townHall.getGate(), "townHall.door1", segment1, street1),
            GateLocation(this, landscape.square().townHall.getSideGate(), "townHall.door2", segment1, street1),
            GateLocation(this, landscape.square().house2.getGate(), "house2", segment1, street1),
        )

        val list1 = arrayListOf(*buildings)
        for (i1 in 0 until list1.size) {
            val location = list1[i1]
            addGateLocation(location)
            registerGateLocation(location)

        }
        checkNotNull(street1.getLanes())[0].gates = list1
    }

    /**
     * The actor is added to the scene before a seat is requested on bench 2. When no seat is free,
     * it stays in the scene unseated and only a warning is logged.
     */
    private fun seatCustomer() {
        val man = checkNotNull(welriVex()).createActor()
        man.setScale(0.1f)
        this.addMan(man)

        val bench = benches[2]
        val seat = bench.assignSeat(man)
        if (seat == null) {
            Log.warning("All seats are busy")
        } else {
            bench.runSitScript(seat)
        }
    }

    /**
     * The walker starts on street 1 at x 1000, at that street's depth. The cast throws
     * ClassCastException if "area5" is not a StreetLocation.
     */
    private fun startWalkerScript() {
        val man = checkNotNull(welriVex()).createActor()
        man.setScale(0.1f)
        this.addMan(man)
        val street = streetList[1] as Street

        val start = StreetLocation()
        start.street = street
        start.x = 1000f
        start.z = street.depth
        val destination = findLocation("area5") as StreetLocation
        val list = pathFinder.path(start, destination)

        val script = PassengerScript(man, list)

        script.listener = NoOpCompletionListener()
        man.runScript(script)
    }

    /**
     * Does nothing when there is no first spot.
     */
    private fun hideCurrentItem() {
        getFirstSpot()?.setEnabled(false)
    }

    private fun handleQKey() {
        this.seatCustomer()
    }

    private fun handleWKey() {
        this.startWalkerScript()
    }

    override fun createPreloadTask(): Task2 {
        // Kept so that initLandscape can take its library and doDispose can cancel it.
        val task = ClassicTownActorsPreloadTask(renderer, "assets://landscape/share/town/town_actors", 1.7916666f)
        this.preloadTask = task
        return task
    }

    override fun doDispose() {
        Log.info("AmericanaStreeetLife.doDispose()")
        val task = preloadTask
        if (task != null) {
            Log.info("classicTownActorsPreloadTask.isRunning()=" + task.isRunning)
            // Cancels a preload that is still loading. The actors are disposed only when the scene
            // has started, and the base cleanup runs last.
            if (task.isRunning) {
                task.cancel()
            }
            this.preloadTask = null
        }
        if (started) {
            this.getActors().dispose()
        }
        super.doDispose()
    }

    /**
     * Returns true for q, w and e. Any other id returns false, leaving it unhandled.
     */
    override fun handleDebugKey(id: String): Boolean {
        if (id == "q") {
            this.handleQKey()
            return true
        }
        if (id == "w") {
            this.handleWKey()
            return true
        }
        if (id == "e") {
            this.hideCurrentItem()
            return true
        }
        return false
    }

    /**
     * Requires createPreloadTask to have run, or checkNotNull throws. The task is cleared after
     * its collection and main factory are taken, so doDispose will not cancel a task that is
     * already consumed.
     */
    override fun initLandscape() {
        super.initLandscape()
        Log.info("AmericanaWelriVex.doStart()")
        val task = checkNotNull(this.preloadTask)
        setFactoryCollection(task.getCollection())
        mainFactory = task.mainFactory
        this.preloadTask = null

        // Runs before streetList is indexed below and before placeBuildings.
        initStreets(objectSpecs, zoneCells)
        // streetOffset takes the y2 of street 1, the segment that the gates, cafe and walker use.
        streetOffset = (streetList[1] as Street).y2
        placeBuildings()
    }

    override fun createTraffic(): Traffic {
        val traffic = Traffic(this)
        val carFactory = RandomStreetItems(this)
        traffic.setCarFactory(carFactory)
        return traffic
    }

    /**
     * Only the first point sets a height, 300. The rest are given by x and z alone.
     */
    override fun createBoundaries(): StreetBoundaries {
        val boundaries = StreetBoundaries(this)
        boundaries.setPoints(arrayOf(
            Vector3.of(840.0f, 300.0f, 1034.0f),
            Vector3.ofXZ(940.0f, 1146.0f),
            Vector3.ofXZ(615.0f, 1127.0f),
            Vector3.ofXZ(684.0f, 1047.0f),
            Vector3.ofXZ(890.0f, 1105.0f)))
        return boundaries
    }

    /**
     * Runs the base centering first, then sets both wind direction components to 0.5 if a wind
     * part is found.
     */
    override fun centerCamera() {
        super.centerCamera()
        var wind = this.findPart()
        if (wind != null) {
            var values = wind.values
            values[WindModel.DIR_X] = 0.5f
            values[WindModel.DIR_Y] = 0.5f
        }
    }

    /**
     * Lets the walker script run to its end without a follow-up action.
     */
    class NoOpCompletionListener : Script.ActionListener {
        override fun onFinish(script: Script) {
        }
    }

}
