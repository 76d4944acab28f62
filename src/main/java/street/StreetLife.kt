package street

import app.cat.drink.CatState
import app.welrivex.traffic.AbstractCarItem
import armature.ArmatureFactory
import armature.ArmatureFactoryCollectionTask
import car.CarStreet
import landscape.actor.PassengerScript
import landscape.street.Skyline
import landscape.street.Spawner
import landscape.street.StreetBoundaries
import landscape.street.StreetPath
import landscape3.LandscapePart
import landscape3.LandscapeView
import p6.Projector
import random.RandomGenerator
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.Task2
import seating.Bench
import seating.SitScript
import seating.StreetBench
import town.Man
import util.flags.SpawnPoint
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * The life of a town's streets: cars, walkers and street items, each made from a symbol of the
 * street's armature library.
 *
 * Once its preload has finished and it is attached, [initLandscape] lays the streets, benches and
 * gates out; then the [createSpawner] spawner brings walkers in and the [createTraffic] traffic
 * drives cars along the roads while the landscape plays.
 */
open class StreetLife(path: String) : LandscapePart(path) {
    /**
     * The armature library of the street's actors, set once they have loaded.
     */
    lateinit var mainFactory: ArmatureFactory

    /** The load of the actors' library, whose sprite tree [mainFactory] builds from. */
    var streetPreloadNext: Task2? = null

    /** The armatures of the actors' library. */
    private var factoryCollection: ArmatureFactoryCollectionTask? = null

    val pathFinder = PathFinder(this)
    private val walkers = WalkerFactory(this)
    val streetList = ArrayList<Street>()
    val pathList = ArrayList<StreetPath>()
    val crossStreets = ArrayList<CrossStreet>()
    private val roadsInZone = ArrayList<Int>()

    /** The depth of the street's front edge. */
    var streetOffset = 0f

    /** The width of the scene, in stage units. */
    private var sceneWidth = Float.NaN
    val spawnPoints = ArrayList<SpawnPoint>()
    val benches = ArrayList<Bench>()
    private val cafes = ArrayList<CatState>()
    private val gates = ArrayList<GateLocation>()
    private val gateLocations = ArrayList<GateLocation>()
    private val men = ArrayList<Man>()
    private val cars = ArrayList<AbstractCarItem>()
    private val actors = DisplayContainer()
    private val wind = WindModel()
    private var boundaries: StreetBoundaries? = null
    private var spawner: Spawner? = null
    private var traffic: Traffic? = null
    private var laidOut = false

    fun getSymbolFactory(): ArmatureFactory = mainFactory

    /** The container the street's walkers and cars move in, over the street's own art. */
    fun getContentContainer(): DisplayContainer = actors

    /** The street's walkers and cars. */
    fun getActors(): DisplayContainer = actors

    fun isActorAttached(actor: LandscapeActor): Boolean = actor.parent === getContentContainer()

    fun detachActor(actor: LandscapeActor) {
        getContentContainer().removeChild(actor)
    }

    protected open fun createBoundaries(): StreetBoundaries? = null

    /**
     * By default, now and then a walker comes out at one of the street's gates and walks to a
     * door or a place in the street's outline.
     */
    protected open fun createSpawner(): Spawner? = object : Spawner(this, 3000L, 10000L) {
        override fun spawn() {
            if (gates.isEmpty()) return
            val gate = gates[RandomGenerator.instance.nextInt(gates.size)]
            val start = StreetLocation().also {
                it.street = gate.street
                it.x = gate.x
                it.z = gate.z
            }
            val man = walkers.createActor()
            man.runScript(PassengerScript(man, pathFinder.path(start, randomDestination())))
        }
    }

    protected open fun createSkyline(): Skyline? = null

    protected open fun createTraffic(): Traffic? = null

    /** Lays the street out; the actors' library has loaded. */
    protected open fun initLandscape() {
    }

    /** Sets the scene's view to rest once it is laid out. */
    protected open fun centerCamera() {
    }

    /** The air over the street. */
    fun findPart(): WindModel? = wind

    /** Handles the debug key [id]; true when handled. */
    open fun handleDebugKey(id: String): Boolean = false

    override fun matchesName(name: String): Boolean = handleDebugKey(name)

    private val tickListener: (Long) -> Unit = { tick(context.stage.ticker.deltaMs) }

    /**
     * Lays the street out on its first attach, once the view has its projector; the life moves
     * with the stage's frames while attached.
     */
    override fun onAttached() {
        context.stage.ticker.onTick.add(tickListener)
        if (actors.parent == null) getContainer().addChild(actors)
        if (laidOut) return
        laidOut = true
        boundaries = createBoundaries()
        createSkyline()?.let { addChild2(it) }
        initLandscape()
        centerCamera()
        spawner = createSpawner()
        traffic = createTraffic()
        traffic?.start()
    }

    override fun onDetach() {
        context.stage.ticker.onTick.remove(tickListener)
    }

    /** The street's walkers and cars stop while the landscape is paused and go on with it. */
    override fun onVisibilityChanged(value: Boolean) {
        for (actor in men + cars) actor.isPlay = value
    }

    /** Brings walkers and cars in, and sends on the men who stand with nothing to do. */
    private fun tick(dt: Long) {
        if (!isPlaying()) return
        spawner?.tick(dt)
        traffic?.tick(dt)
        cars.removeAll { it.isDisposed }
        for (man in ArrayList(men)) {
            if (man.script == null && isActorAttached(man)) walkTo(man, randomDestination())
        }
    }

    /** Walks [man] from where he stands to [destination]. */
    private fun walkTo(man: Man, destination: StreetLocation) {
        val here = StreetLocation().also {
            it.street = man.street ?: streetList[0]
            it.x = man.worldX
            it.z = man.worldZ
        }
        man.runScript(PassengerScript(man, pathFinder.path(here, destination)))
    }

    /**
     * The street's actors go with it: the seated men stand up as they go, which frees their seats
     * before the benches are cleared.
     */
    override fun onDispose() {
        for (man in ArrayList(men)) removeMan(man)
        for (actor in ArrayList(actors.children)) actor.dispose()
        for (bench in benches) bench.releaseSeats()
        cars.clear()
        doDispose()
    }

    /** Lets go of what the scene made; the street is being disposed. */
    protected open fun doDispose() {
    }

    /** The men the street's actors are made from come from the library at [actorsUrl]. */
    fun setupDoors(actorsUrl: String) {
        mainFactory = ArmatureFactory()
    }

    fun setFactoryCollection(collection: ArmatureFactoryCollectionTask) {
        factoryCollection = collection
    }

    fun setWidth(value: Float) {
        sceneWidth = value
    }

    fun setStreetArray(streets: List<Street>) {
        streetList.clear()
        streetList.addAll(streets)
    }

    fun setPathArray(paths: List<StreetPath>) {
        pathList.clear()
        pathList.addAll(paths)
    }

    /**
     * Lays out the walkways and roads of [streets], in their order, and the crossings among them,
     * each a path between the walkways at its two depths. The roads' indices are the ones the
     * traffic drives on. [gateSlots] is the grid the gates stand in.
     */
    fun initStreets(streets: Array<BaseStreet>, gateSlots: Array<GateSlot>) {
        val walkways = streets.filterIsInstance<Street>()
        setStreetArray(walkways)
        crossStreets.clear()
        crossStreets.addAll(streets.filterIsInstance<CrossStreet>())
        roadsInZone.clear()
        walkways.forEachIndexed { i, street -> if (street is CarStreet) roadsInZone.add(i) }
        val paths = ArrayList<StreetPath>()
        for (crossing in crossStreets) {
            val from = walkways.firstOrNull { it !is CarStreet && it.holds(crossing.y1) } ?: continue
            val to = walkways.firstOrNull { it !is CarStreet && it.holds(crossing.y2) } ?: continue
            paths.add(StreetPath(from, to, crossing.x1))
        }
        setPathArray(paths)
    }

    /** The indices in [streetList] of the roads that cars drive on. */
    fun getRoadsInZone(): List<Int> = roadsInZone

    /**
     * Gives [mainFactory] the library loaded by [streetPreloadNext] and checks that every path
     * joins two of [streets].
     */
    fun setupDoorsAndPaths(streets: Array<Street>, paths: Array<StreetPath>) {
        val tree = checkNotNull((streetPreloadNext as SpriteTreeDiskLoadTask).textureBinding)
        mainFactory.setSpriteTree(tree)
        for (path in paths) {
            check(path.from in streets && path.to in streets) { "path joins an unknown street" }
        }
    }

    /** The scale of the street's x coordinates on the stage. */
    fun stageWidth(): Float = stageScale

    /** The depth the street's parts are drawn at. */
    fun setDepthOffset(value: Float) {
        pseudoZ = value
    }

    /** A door walkers come out at. */
    fun registerGateLocation(gate: GateLocation) {
        gate.updateX()
        gates.add(gate)
    }

    /** A door walkers go in at. */
    fun addGateLocation(gate: GateLocation) {
        gateLocations.add(gate)
    }

    fun firstDoor() = gates.firstOrNull()?.door

    /** The door walkers go in at that is called [name], if any. */
    fun findLocation(name: String): StreetLocation? = gateLocations.firstOrNull { it.name == name }

    fun welriVex(): WalkerFactory? = walkers

    fun addCafe(cafe: CatState) {
        if (cafe !in cafes) cafes.add(cafe)
    }

    /** The benches, by their order. */
    fun getFirstSpot(): Bench? = benches.getOrNull(0)

    fun getSecondSpot(): Bench? = benches.getOrNull(1)

    fun getThirdSpot(): Bench? = benches.getOrNull(2)

    /** A door to walk to, or a place within the street's outline. */
    fun randomDestination(): StreetLocation {
        val b = boundaries
        if (gateLocations.isNotEmpty() && (b == null || RandomGenerator.instance.nextFloat() < 0.5f)) {
            return gateLocations[RandomGenerator.instance.nextInt(gateLocations.size)]
        }
        return b?.randomLocation() ?: walkers.streetExit(streetList[0], 2)
    }

    fun getMen(): List<Man> = ArrayList(men)

    fun containsMan(man: Man): Boolean = man in men

    fun addMan(man: Man) {
        men.add(man)
        man.isPlay = isPlaying()
        getContentContainer().addChild(man)
    }

    /** Takes [man] off the street for good. */
    fun removeMan(man: Man) {
        men.remove(man)
        if (isActorAttached(man)) detachActor(man)
        man.dispose()
    }

    fun getCars(): List<AbstractCarItem> = cars

    /** Puts [car] on the street, where it drives on its lane. */
    fun addCar(car: AbstractCarItem) {
        cars.add(car)
        car.isPlay = isPlaying()
        getContentContainer().addChild(car)
    }

    fun removeCar(car: AbstractCarItem) {
        cars.remove(car)
        if (car.parent === getContentContainer()) getContentContainer().removeChild(car)
    }

    /** The cars keep to their lanes' own directions here. */
    fun getDirectionMode(): Int = 0

    fun isSeatedBench(bench: Bench): Boolean = bench.seats.any { it.isOccupied() }

    /** Seats a new man on each free seat of [bench]. */
    fun seatAllBenches(bench: Bench) {
        if (bench !in benches) benches.add(bench)
        if (!bench.isAvailableForSitting) return
        for (i in bench.seats.indices) {
            if (bench.seats[i].isOccupied()) continue
            val man = walkers.createActor()
            val seat = checkNotNull(bench.occupySeat(man, i))
            man.street = streetList.firstOrNull()
            val script = SitScript(bench, seat)
            script.setStandingUp(true)
            man.runScript(script)
        }
    }

    /**
     * [path] with a stop at a free seat of a bench it passes, which [man] takes by the bench's
     * sitChance.
     */
    fun seatOnTheWay(man: Man, path: List<ManAction>): List<ManAction> {
        for (bench in benches) {
            if (bench !is StreetBench || !bench.isEnabled() || !bench.isAvailableForSitting) continue
            val action = bench.createSeatAction(man) ?: continue
            val i = (1 until path.size).firstOrNull {
                val a = path[it - 1]
                val b = path[it]
                a.street === action.street && b.street === action.street &&
                    action.worldX > minOf(a.worldX, b.worldX) && action.worldX < maxOf(a.worldX, b.worldX)
            }
            if (i != null && RandomGenerator.instance.nextFloat() < bench.sitChance) {
                return path.subList(0, i) + action + path.subList(i, path.size)
            }
            bench.releaseSeat(action.seat)
        }
        return path
    }

    /** The men on [bench] stand up and walk off the street. */
    fun unseatAllBenches(bench: Bench) {
        for (seat in ArrayList(bench.seats)) {
            val man = seat.occupant ?: continue
            man.script?.finish()
            val side = if (man.worldX < landscapeView.landscapeWidth / 2f) 1 else 2
            walkTo(man, walkers.streetExit(man.street ?: streetList[0], side))
        }
    }

    companion object {
        /**
         * Whether people come out onto balconies.
         */
        @JvmField
        var balconyEnabled = true

        /**
         * Gives [view] a projector that draws the street's walkers at their own size at the
         * street's [depth], on the ground line [groundY] (stage units).
         */
        fun setStreetProjector(view: LandscapeView, depth: Float, groundY: Float) {
            val projector = Projector()
            projector.setup(0f, 100f * view.stageScale, depth, depth)
            projector.setGroundY(groundY * view.stageScale - 100f * view.stageScale)
            view.projector = projector
        }
    }
}
