package street

import armature.ArmatureFactory
import landscape.actor.PassengerScript
import landscape.street.Skyline
import landscape.street.Spawner
import landscape.street.StreetBoundaries
import landscape.street.StreetPath
import landscape3.LandscapePart
import random.RandomGenerator
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.Task2
import seating.Bench
import seating.SitScript
import town.Man
import util.flags.SpawnPoint
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * The life of a town's streets: cars, walkers and street items, each made from a symbol of the
 * street's armature library.
 *
 * Once its preload has finished and it is attached, [initLandscape] lays the streets, benches and
 * gates out; then the [createSpawner] spawner brings walkers in while the landscape plays.
 */
open class StreetLife(path: String) : LandscapePart(path) {
    /**
     * The armature library of the street's actors, set once they have loaded.
     */
    lateinit var mainFactory: ArmatureFactory

    /** The load of the actors' library, whose sprite tree [mainFactory] builds from. */
    var streetPreloadNext: Task2? = null

    val pathFinder = PathFinder(this)
    private val walkers = WalkerFactory(this)
    val streetList = ArrayList<Street>()
    val pathList = ArrayList<StreetPath>()

    /** The depth of the street's front edge. */
    var streetOffset = 0f
    val spawnPoints = ArrayList<SpawnPoint>()
    val benches = ArrayList<Bench>()
    private val gates = ArrayList<GateLocation>()
    private val gateLocations = ArrayList<GateLocation>()
    private val men = ArrayList<Man>()
    private var boundaries: StreetBoundaries? = null
    private var spawner: Spawner? = null
    private var laidOut = false

    fun getSymbolFactory(): ArmatureFactory = mainFactory

    /** The container the street's walkers move in. */
    fun getContentContainer(): DisplayContainer = getContainer()

    fun isActorAttached(actor: LandscapeActor): Boolean = actor.parent === getContentContainer()

    fun detachActor(actor: LandscapeActor) {
        getContentContainer().removeChild(actor)
    }

    protected open fun createBoundaries(): StreetBoundaries? = null

    protected open fun createSpawner(): Spawner? = null

    protected open fun createSkyline(): Skyline? = null

    /** Lays the street out; the actors' library has loaded. */
    protected open fun initLandscape() {
    }

    /** A debug key; true when handled. */
    open fun onKeyPressed(keyCode: String?): Boolean = false

    private val tickListener: (Long) -> Unit = { tick(context.stage.ticker.deltaMs) }

    /**
     * Lays the street out on its first attach, once the view has its projector; the life moves
     * with the stage's frames while attached.
     */
    override fun onAttached() {
        context.stage.ticker.onTick.add(tickListener)
        if (laidOut) return
        laidOut = true
        boundaries = createBoundaries()
        createSkyline()?.let { addChild2(it) }
        initLandscape()
        spawner = createSpawner()
    }

    override fun onDetach() {
        context.stage.ticker.onTick.remove(tickListener)
    }

    /** Brings walkers in, and sends on the men who stand with nothing to do. */
    private fun tick(dt: Long) {
        if (!isPlaying()) return
        spawner?.tick(dt)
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

    override fun onDispose() {
        for (bench in benches) bench.releaseSeats()
        for (man in ArrayList(men)) removeMan(man)
    }

    /** The men the street's actors are made from come from the library at [actorsUrl]. */
    fun setupDoors(actorsUrl: String) {
        mainFactory = ArmatureFactory()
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

    fun addGate(gate: GateLocation) {
        gate.updateX()
        gates.add(gate)
    }

    fun addGateLocation(gate: GateLocation) {
        gateLocations.add(gate)
    }

    fun firstDoor() = gates.firstOrNull()?.door

    fun welriVex(): WalkerFactory? = walkers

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
        getContentContainer().addChild(man)
    }

    /** Takes [man] off the street for good. */
    fun removeMan(man: Man) {
        men.remove(man)
        if (isActorAttached(man)) detachActor(man)
        man.dispose()
    }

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
    }
}
