package welrivex

import smalltown.SmallTownLandscape as AmericanaLandscape
import app.cat.drink.CatContext
import app.cat.drink.CatState
import app.cat.drink.DrinkTask
import car.CarStreet
import script.Script
import landscape3.Vector3
import rs.lib.mp.task.Task2
import landscape.actor.PassengerScript as WalkScript
import street.GateLocation
import street.GateLocation as HouseEntry
import street.BaseStreet as ObjectSpec
import street.Street as Road
import street.StreetLocation
import street.Lane as SpawnPoint
import street.StreetLife
import landscape.street.StreetBoundaries as StreetDirector
import street.Traffic as WalkingPath
import landscape.street.ClassicTownActorsPreloadTask as WeatherPanel
import street.WindModel
import street.GateSlot as ZoneCell
import street.CrossStreet as Gate
import core.Log

/**
 * Town street scene: lays out roads and gates, registers house and square doors as gate locations,
 * and binds the q, w and e keys to actions.
 */
class AmericanaWelriVex(s1: String) : StreetLife(s1) {
    private var preloadTask: WeatherPanel? = null
    /**
     * streetList is read by index with casts: 0 and 3 as CarStreet, 1 and 4 as Road, matching
     * this order. Reordering this array makes those casts throw ClassCastException.
     */
    var objectSpecs: Array<ObjectSpec> = arrayOf(
        CarStreet(-300f, 1500f, 831f, 810f, arrayOf(SpawnPoint(1, 831f, 831f), SpawnPoint(2, 800f, 800f))),
        Road(-300f, 1500f, 852f, 860f),
        Road(-300f, 1500f, 975f),
        CarStreet(-300f, 1500f, 1000f, 1070f, arrayOf(SpawnPoint(1, 1050f, 1050f), SpawnPoint(2, 1000f, 1000f)),
        ),
        Road(-300f, 1500f, 1085f, 1095f),
        Gate(403f, 403f, 25f, 30f, 1095f, 860f),
        Gate(790f, 790f, 25f, 30f, 1095f, 860f),
    )
    private val zoneCells = arrayOf(
        ZoneCell(0, 0), ZoneCell(1, 0), ZoneCell(2, 0), ZoneCell(3, 0), ZoneCell(4, 0),
        ZoneCell(0, 1), ZoneCell(1, 1), ZoneCell(2, 1), ZoneCell(3, 1), ZoneCell(4, 1))

    /**
     * Builds two tables with two chairs each. Chair coordinates are multiplied by streetWidth();
     * with a factor of 0.5, the first chair's x of 626 becomes 313.
     */
    private fun createCafeArea(): CatState {
        val f1 = stageWidth()
        val segment = streetList[1] as Road
        val state = CatState(this)
        addCafe(state)
        val table1 = DrinkTask("cafeTable1")
        state.addTable(table1)
        // Each chair gets its state and table before it is added.
        val chair1 = CatContext("cafeChair1", segment, f1 * 626, 890 * f1, f1 * 620, 1117 * f1, 2)
        chair1.state = state
        chair1.table = table1
        state.addChair(chair1)
        val chair2 = CatContext("cafeChair2", segment, f1 * 654, 890 * f1, f1 * 660, 1117 * f1, 1)
        chair2.state = state
        chair2.table = table1
        state.addChair(chair2)
        val table2 = DrinkTask("cafeTable2")
        state.addTable(table2)
        val chair3 = CatContext("cafeChair3", segment, f1 * 724, 890 * f1, f1 * 715, 1117 * f1, 2)
        chair3.state = state
        chair3.table = table2
        state.addChair(chair3)
        val chair4 = CatContext("cafeChair4", segment, f1 * 753, 890 * f1, f1 * 760, 1117 * f1, 1)
        chair4.state = state
        chair4.table = table2
        state.addChair(chair4)
        return state
    }

    private fun placeBuildings() {
        val segment = streetList[1] as Road
        val landscape = landscape as AmericanaLandscape
        val street = streetList[0] as CarStreet
        val houses = arrayOf(
            HouseEntry(this, landscape.houses().house0.getGate(), "house0", segment, street),
            HouseEntry(this, landscape.houses().house1.getGate(), "house1", segment, street),
            HouseEntry(this, landscape.houses().house2.getGate(), "house2", segment, street),
            HouseEntry(this, landscape.houses().shop.getGate(), "shop", segment, street),
            HouseEntry(this, landscape.houses().cafe.getGate(), "cafe", segment, street),
            HouseEntry(this, landscape.houses().house3.getGate(), "house3", segment, street),
            HouseEntry(this, landscape.houses().house4.getGate(), "house4", segment, street),
            HouseEntry(this, landscape.houses().house5.getGate(), "house5", segment, street),
        )
        val list = arrayListOf(*houses)
        val lanes = checkNotNull(street.getLanes())
        lanes[0].gates = list
        // Every door is registered both as a way in and as a way out.
        for (i1 in 0 until list.size) {
            val t = list[i1] as GateLocation
            addGateLocation(t)
            registerGateLocation(t)
        }

        val area = this.createCafeArea()

        val segment1 = streetList[4] as Road
        val street1 = streetList[3] as CarStreet

        val buildings = arrayOf(
            HouseEntry(this, landscape.square().church.getGate(), "church", segment1, street1),
            HouseEntry(this, landscape.square().townHall.getGate(), "townHall.door1", segment1, street1),
            HouseEntry(this, landscape.square().townHall.getSideGate(), "townHall.door2", segment1, street1),
            HouseEntry(this, landscape.square().house2.getGate(), "house2", segment1, street1),
        )

        val list1 = arrayListOf(*buildings)
        for (i1 in 0 until list1.size) {
            val location = list1[i1] as GateLocation
            addGateLocation(location)
            registerGateLocation(location)

        }
        checkNotNull(street1.getLanes())[0].gates = list1
    }

    private fun seatCustomer() {
        val p = checkNotNull(welriVex()).createActor()
        p.setScale(0.1f)
        // The walker is added before seating, so it stays in the scene even when no seat on bench
        // 2 is free.
        this.addMan(p)

        val b = benches[2]
        val c = b.assignSeat(p)
        if (c == null) {
            Log.warning("All seats are busy")
        } else {
            b.runSitScript(c)
        }
    }

    private fun startWalkerScript() {
        val p = checkNotNull(welriVex()).createActor()
        p.setScale(0.1f)
        this.addMan(p)
        val s = streetList[1] as Road

        // Starts at x 1000, centered in z on segment 1, and routes to "area5". That location must
        // be a StreetLocation or the cast throws.
        val x = StreetLocation()
        x.street = s
        x.x = 1000f
        x.z = s.depth
        val x1 = findLocation("area5") as StreetLocation
        val list = pathFinder.path(x, x1)

        val c = WalkScript(p, list)

        // The script's completion needs no handling here.
        c.listener = NoOpCompletionListener()
        p.runScript(c)
    }

    private fun hideCurrentItem() {
        val a = getFirstSpot()
        a?.setEnabled(false)
    }

    private fun handleQKey() {
        this.seatCustomer()
    }

    private fun handleWKey() {
        this.startWalkerScript()
    }

    override fun createPreloadTask(): Task2 {
        // Kept so that initLandscape can take its library and doDispose can cancel it.
        val task = WeatherPanel(renderer, "assets://landscape/share/town/town_actors", 1.7916666f)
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
     * Returns false for any key other than q, w and e.
     */
    override fun handleDebugKey(s1: String): Boolean {
        if (s1 == "q") {
            this.handleQKey()
            return true
        }
        if (s1 == "w") {
            this.handleWKey()
            return true
        }
        if (s1 == "e") {
            this.hideCurrentItem()
            return true
        }
        return false
    }

    override fun initLandscape() {
        super.initLandscape()
        Log.info("AmericanaWelriVex.doStart()")
        // Throws if createPreloadTask has not run. The task is cleared after use, so doDispose
        // does not cancel a task that has already been consumed.
        val h = checkNotNull(this.preloadTask)
        setFactoryCollection(h.getCollection())
        mainFactory = h.mainFactory
        this.preloadTask = null

        // Runs before streetList is indexed below and before placeBuildings.
        initStreets(objectSpecs, zoneCells)
        streetOffset = (streetList[1] as Road).y2
        placeBuildings()
    }

    override fun createTraffic(): WalkingPath {
        val f = WalkingPath(this)
        val s = RandomStreetItems(this)
        f.setCarFactory(s)
        return f
    }

    override fun createBoundaries(): StreetDirector {
        val l = StreetDirector(this)
        // Only the first waypoint sets a height (y 300); the others are given by x and z only.
        l.setPoints(arrayOf(
            Vector3.of(840.0f, 300.0f, 1034.0f),
            Vector3.ofXZ(940.0f, 1146.0f),
            Vector3.ofXZ(615.0f, 1127.0f),
            Vector3.ofXZ(684.0f, 1047.0f),
            Vector3.ofXZ(890.0f, 1105.0f)))
        return l
    }

    override fun centerCamera() {
        super.centerCamera()
        var q = this.findPart()
        if (q != null) {
            var g = q.values
            // Applied after the base centering, and only when the part is found.
            g[WindModel.DIR_X] = 0.5f
            g[WindModel.DIR_Y] = 0.5f
        }
    }

    /**
     * Completion callback that does nothing.
     */
    class NoOpCompletionListener : Script.ActionListener {
        override fun onFinish(s: Script) {
        }
    }

}
