/*
 * Configures a street-life scene with one street, no paths and no skyline, bounded by four ground
 * points. createPreloadTask stores the town actors preload task, and initLandscape later reads it,
 * so the preload must be created first. initLandscape then builds doors, a train spawn task, four
 * benches, a flowers book, three spawn points and ten gates. It also assigns bench1, which
 * onUpdate reads each frame to follow night and day. spawnPassengers creates walkers for a train
 * in proportion to its occupancy, and disposeDecorations clears spawn points and thins out seated
 * workday actors.
 */
package landscape.wheel

import landscapecontext.FrameDelta
import landscape.actor.PassengerScript
import landscape.element.SnowGroundBook
import landscape.street.ClassicTownActorsPreloadTask
import street.GateLocation
import landscape.street.Skyline
import landscape.street.Spawner
import street.Street
import landscape.street.StreetBoundaries
import street.StreetLife
import landscape.street.StreetPath
import landscape.train.TrainSpawnTask
import landscape3.Vector3
import core.FloatRange
import rs.lib.mp.task.Task2
import seating.StreetBench
import train.Train
import util.flags.SpawnPoint
import random.RandomGenerator

public class WheelLandscape(path: String) : StreetLife(path) {
    private lateinit var classicTownActorsPreloadTask: ClassicTownActorsPreloadTask
    private val paths = arrayOf<StreetPath>()
    private val streets = arrayOf<Street>(Street(0.0f, 1800.0f, 780.0f, 790f))
    private lateinit var bench1: StreetBench

    override fun createBoundaries(): StreetBoundaries {
        val boundaries = StreetBoundaries(this)
        boundaries.setPoints(
                arrayOf(
                        Vector3.ofXZ(714f, 1166f),
                        Vector3.ofXZ(900f, 1018f),
                        Vector3.ofXZ(900f, 1145f),
                        Vector3.ofXZ(665f, 982f)
                )
        )
        return boundaries
    }

    override fun createPreloadTask(): Task2 {
        val preload = ClassicTownActorsPreloadTask(renderer, "assets://landscape/share/town/town_actors", 1.7916666f)
        this.classicTownActorsPreloadTask = preload
        return preload
    }

    /**
     * Keeps bench1 enabled only at night and changes its seating only when that differs from its
     * current state. At night with nobody seated it seats everyone, by day with people seated it
     * unseats everyone, and otherwise it returns early.
     */
    override fun onUpdate(delta: FrameDelta) {
        super.onUpdate(delta)
        // The first bench is only in use at night
        val isBenchOn = context.astro.isNight
        this.bench1.setEnabled(isBenchOn)
        val isSeated = this.isSeatedBench(this.bench1)
        if (isSeated == isBenchOn) return
        if (isBenchOn) {
            this.seatAllBenches(this.bench1)
            return
        }
        this.unseatAllBenches(this.bench1)
    }

    override fun createSpawner(): Spawner? {
        return StationSpawner(this)
    }

    /**
     * q closes the first door if there is one; q, w and e all report the key as handled, and any
     * other key returns false.
     */
    override fun handleDebugKey(keyCode: String): Boolean {
        when (keyCode) {
            "q" -> {
                this.onKeyQ()
                return true
            }
            "w" -> {
                this.onKeyW()
                return true
            }
            "e" -> {
                this.onKeyE()
                return true
            }
            else -> {
                return false
            }
        }
    }

    override fun createSkyline(): Skyline? {
        return null
    }

    private fun onKeyE() {
    }

    private fun onKeyQ() {
        val door = this.firstDoor()
        if (door != null) door.setOpen(false)
    }

    private fun onKeyW() {
    }

    override fun initLandscape() {
        val map = this.classicTownActorsPreloadTask
        this.setupDoors(map.assetsUrl)
        this.streetPreloadNext = map.preloadTask
        this.setStreetArray(this.streets.toList())
        this.setPathArray(this.paths.toList())
        this.setupDoorsAndPaths(this.streets, this.paths)
        // Throws ClassCastException unless the owning landscape is a StationLandscape; its train
        // line feeds the spawn task placed at x = stageScale * 1165.
        val params = this.landscape as StationLandscape
        val landscapeView = this.landscapeView
        val trainX = landscapeView.stageScale * 1165f
        this.addChild2(TrainSpawnTask(1, 5, trainX, params.trainLine()))
        val streetX = 791f
        val street = this.streetList[0] as Street
        this.streetOffset = street.y2
        // token is the shared depth for all four benches and the flowers book's pseudoZ; with
        // stageWidth() 2 it is 1582, and benchX is 2300.
        val token = streetX * this.stageWidth()
        val benchX = 1150f * this.stageWidth()
        val bench1 = StreetBench(this, street, "bench1", 170f, 2)
        bench1.depth = token
        this.setDepthOffset(token)
        bench1.sitChance = 0.5f
        bench1.baseX = benchX
        // Each bench gets its own screen x range scaled by stageWidth(): 320-340, 489-512, 592-612
        // and 874-905.
        bench1.screenXRange = FloatRange(320f * this.stageWidth(), 340f * this.stageWidth())
        this.addChild2(bench1)
        // bench1 starts enabled and seated only at night, matching onUpdate; benches 2 to 4 skip
        // the weather check and are always seated.
        val benchEnabled = context.astro.isNight
        bench1.setEnabled(benchEnabled)
        if (benchEnabled) this.seatAllBenches(bench1)
        this.bench1 = bench1
        val bench2 = StreetBench(this, street, "bench2", 170f, 2)
        bench2.checkWeather = false
        bench2.depth = token
        this.setDepthOffset(token)
        bench2.sitChance = 0.5f
        bench2.baseX = benchX
        bench2.screenXRange = FloatRange(489f * this.stageWidth(), 512f * this.stageWidth())
        this.addChild2(bench2)
        this.seatAllBenches(bench2)
        val bench3 = StreetBench(this, street, "bench3", 170f, 2)
        bench3.checkWeather = false
        bench3.depth = token
        this.setDepthOffset(token)
        bench3.sitChance = 0.5f
        bench3.baseX = benchX
        bench3.screenXRange = FloatRange(592f * this.stageWidth(), 612f * this.stageWidth())
        this.addChild2(bench3)
        this.seatAllBenches(bench3)
        val bench4 = StreetBench(this, street, "bench4", 170f, 2)
        bench4.checkWeather = false
        bench4.depth = token
        this.setDepthOffset(token)
        bench4.sitChance = 0.5f
        bench4.baseX = benchX
        bench4.screenXRange = FloatRange(874f * this.stageWidth(), 905f * this.stageWidth())
        this.addChild2(bench4)
        this.seatAllBenches(bench4)
        val flowersBook = SnowGroundBook("flowers", 170f)
        this.addChild2(flowersBook)
        flowersBook.pseudoZ = token
        // Three spawn areas cover x 110-365, 450-640 and 800-1000 (times stageWidth()) across the
        // street from y1 to y2.
        this.spawnPoints.add(SpawnPoint(this, street, 110f * this.stageWidth(), street.y1, 365f * this.stageWidth(), street.y2))
        this.spawnPoints.add(SpawnPoint(this, street, 450f * this.stageWidth(), street.y1, 640f * this.stageWidth(), street.y2))
        this.spawnPoints.add(SpawnPoint(this, street, 800f * this.stageWidth(), street.y1, 1000f * this.stageWidth(), street.y2))
        this.createGates()
    }

    /**
     * Casts the landscape to StationLandscape as initLandscape does, creates one gate per listed
     * building door on the first street, ten in all, and both registers and adds each one.
     */
    private fun createGates() {
        val landscape = this.landscape as StationLandscape
        val street = this.streetList[0] as Street
        val buildings = landscape.buildings()
        val gates = arrayOf(GateLocation(this, buildings.house1().door1, "house1", street, null),
                GateLocation(this, buildings.house2().door1, "house2", street, null),
                GateLocation(this, buildings.house3().door1, "house3", street, null),
                GateLocation(this, buildings.terminal().door1, "terminal1", street, null),
                GateLocation(this, buildings.terminal().door2, "terminal2", street, null),
                GateLocation(this, buildings.terminal().door3, "terminal3", street, null),
                GateLocation(this, buildings.house4().door1, "house4", street, null),
                GateLocation(this, buildings.house5().door1, "house5", street, null),
                GateLocation(this, buildings.house7().door1, "house7", street, null),
                GateLocation(this, buildings.house8().door1, "house8", street, null))
        for (gate in gates) {
            this.registerGateLocation(gate)
            this.addGateLocation(gate)
        }
    }

    fun getStreets(): Array<Street> {
        return this.streets
    }

    /**
     * Spawns (occupancy * 12) truncated walkers; for example, 0.5 gives 6 and 0.49 gives 5. Throws
     * if welriVex() returns null, and needs at least one spawn point because the random index is
     * taken from spawnPoints.
     */
    fun spawnPassengers(train: Train) {
        val actors = welriVex()
                ?: throw IllegalStateException("Required value was null.")
        val passengerCount = (train.occupancy() * 12).toInt()
        var i = 0

        while (i < passengerCount) {
            val actor = actors.createActor()
            // nextDouble() is in [0, 1), so the index lies in 0 to size - 1; with three spawn
            // points a draw of 0.7 picks index 2.
            val spawnPointIndex = (RandomGenerator.instance.nextDouble() * this.spawnPoints.size).toInt()
            val spawnPoint = this.spawnPoints[spawnPointIndex]
            val startPlace = spawnPoint.randomLocation()

            // About 30% of walkers head for a street end; the rest go to a random destination.
            val endPlace = if (RandomGenerator.instance.nextDouble() < 0.3) {
                val street = this.streetList[0] as Street
                // Street end 1 when starting in the left half of the view, 2 otherwise
                val side = if (startPlace.x < this.landscapeView.landscapeWidth / 2f) {
                    1
                } else {
                    2
                }
                actors.streetExit(street, side)
            } else {
                this.randomDestination()
            }

            // Each walker follows the path found from its start to its goal via PassengerScript.
            val path = actors.pathFinder().path(
                    startPlace,
                    endPlace
            )
            actor.runScript(PassengerScript(actor, path))
            i++
        }

    }

    /**
     * Clears every spawn point, then disposes the occupant of each occupied seat marked
     * isWorkdayOuter with a 50% chance, so about half of those actors leave.
     */
    fun disposeDecorations() {
        for (decor in this.spawnPoints) {
            decor.clear()
        }
        val benches = this.benches.iterator()

        while (benches.hasNext()) {
            val bench = benches.next()
            val seats = bench.seats.iterator()

            while (seats.hasNext()) {
                val seat = seats.next()
                val actor = seat.occupant
                if (actor != null && seat.isWorkdayOuter) {
                    if (RandomGenerator.instance.nextDouble() < 0.5) {
                        actor.dispose()
                    }
                }
            }
        }
    }
}
