package app.landscape2

import color.ColorTransforms
import events.EventBus
import graphs.Timeline
import geom.Vector2
import math.MathUtils
import app.village.chicken.ChickenActor
import app.village.chicken.ChickenManager
import app.dog.VillageSpineActor
import app.grandma.GrandmaController
import app.pasture.GrandpaSpineActor
import pasture.CowSpawner
import rs.lib.mp.spine.SpineObject
import landscape.actor.SpineLandscapeActor
import landscape3.LandscapePart
import landscapecontext.FrameDelta
import rs.lib.mp.gl.actor.PhysicsActor
import village.door.ActorOffsets
import village.door.DoorController
import village.cart.VillageSpawner
import app.cat.motion.VillageActorScheduler
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3

/**
 * The living part of the village: its characters (grandpa, the horse and the rest made by
 * [actorFactory]) and the parts placed among them with [add]. Shadows and glares of the
 * characters take [seasonTint], which follows the landscape's light.
 */
class VillageLifePart(val villageLandscape: HouseLandscape, path: String) : LandscapePart(villageLandscape, path) {
    val actorFactory = VillageSceneFactory(this)

    /** The colour (0xRRGGBB) shadows and glares are drawn in under the current light. */
    var seasonTint = 0xffffff
        private set

    lateinit var grandpaActor: SpineLandscapeActor
        private set

    lateinit var horseActor: SpineLandscapeActor
        private set

    lateinit var cowActor: SpineLandscapeActor
        private set

    private val ct = ColorTransforms.create()

    /** The events the characters send each other (a bark, rain, a request to talk). */
    val timeline = EventBus()

    /** Whether the weather had precipitation at its last change; its start is sent as "rain". */
    private var isPrecipitation = false

    /** Grandpa, the main character of the village. */
    fun getMainActor(): SpineLandscapeActor = grandpaActor

    val grandpa: SpineLandscapeActor
        get() = grandpaActor

    val actor: SpineLandscapeActor
        get() = grandpaActor

    fun getCow(): SpineLandscapeActor = cowActor

    /** The pig: hidden until a scene of grandpa's brings it out of the house. */
    lateinit var pigActor: SpineLandscapeActor
        private set

    /** The house door the characters go in and out by. */
    val doorController: DoorController by lazy { DoorController(villageLandscape.model) }

    /** Where each character sits on the bench, off its seat node. */
    val seatOffsets: ActorOffsets by lazy { ActorOffsets(villageLandscape.model) }

    /** The village's walking graph: the places the characters go to, by node id. */
    val navGraph: Timeline by lazy { NavGraphOverlay(villageLandscape).graph }

    val locationHelper: Timeline
        get() = navGraph

    /** The route nodes by which the characters leave the village on the left. */
    fun getLeftEdge(): List<Int> = listOf(navGraph.leftEndId())

    /** The route nodes by which the characters leave the village on the right. */
    fun getRightEdge(): List<Int> = listOf(navGraph.rightEndId())

    /** A tap on grandma changes her outfit to the next skin. */
    val grandmaOutfitListener: (Any?) -> Unit = { nextOutfit(grandmaActor, GRANDMA_OUTFITS) }

    /** A tap on grandpa changes his outfit to the next skin. */
    val grandpaOutfitListener: (Any?) -> Unit = { nextOutfit(grandpaActor, GRANDPA_OUTFITS) }

    lateinit var grandmaActor: SpineLandscapeActor
        private set

    private fun nextOutfit(actor: SpineLandscapeActor, outfits: List<String>) {
        val skeleton = actor.spineObject.skeleton
        val next = outfits[(outfits.indexOf(skeleton.skin) + 1) % outfits.size]
        skeleton.skin = next
    }

    fun add(part: LandscapePart) {
        addChild2(part)
    }

    /** The yard's props loaded with the landscape, each put in place when the part attaches. */
    private val props = ArrayList<() -> Unit>()

    /**
     * Loads the house door, the well, the apple tree with its storm leaves, the chopping stump and,
     * once grandpa has built one, the snowman.
     */
    override fun createPreloadTask(): Task2 {
        val task = Task3()
        task.name = "VillageLifePart.props"
        task.add(actorFactory.loadDoorTask { door -> props.add { actorFactory.addDoor(door) } })
        task.add(actorFactory.loadWellTask { well -> well?.let { props.add { actorFactory.addWell(it) } } })
        task.add(actorFactory.loadTreeTask { tree -> tree?.let { props.add { actorFactory.addTree(it) } } })
        task.add(actorFactory.loadTreeAddTask { leaves -> leaves?.let { props.add { actorFactory.addStormTree(it) } } })
        task.add(actorFactory.loadWoodLogTask { stump -> stump?.let { props.add { actorFactory.addStump(it) } } })
        val info = villageLandscape.landscapeInfoOrNull
        if (info != null && JsonHelper.getLong(info.customJson, "snowman_build_timestamp", 0L) != 0L) {
            task.add(actorFactory.loadSnowmanTask { snowman -> props.add { attachSpine(snowman) } })
        }
        return task
    }

    override fun onAttached() {
        updateSeasonTint()
        props.forEach { it() }
        grandpaActor = actorFactory.createGrandpa()
        horseActor = actorFactory.createHorse()
        cowActor = actorFactory.createCow()
        grandmaActor = actorFactory.createGrandma()
        pigActor = actorFactory.createPig()
        dogActor = actorFactory.createDog()
        tractorActor = actorFactory.createTractor()
        catActor = actorFactory.createCat()
        // Grandpa and grandma wait at the door until a scene brings them out; at depth 0 the
        // projector's scale is infinite and their places would be NaN.
        for (actor in listOf(grandpaActor, grandmaActor)) {
            actor.worldX = navGraph.node(2).point.values[0]
            actor.worldZ = HouseLandscape.groundZ - 3f
        }
        actorFactory.subscribeShakeListener()
        grandmaActor.runScript(GrandmaController(grandmaActor))
        getDog().runScript(VillageSpineActor(getDog()))
        cowActor.runScript(CowSpawner(cowActor))
        horseActor.runScript(GrandpaSpineActor(horseActor))
        tractorActor.runScript(VillageSpawner(tractorActor))
        catActor.runScript(VillageActorScheduler(catActor))
        grandpaActor.load { _, _ -> }
        horseActor.load { _, _ -> }
        cowActor.load { _, _ -> }
        grandmaActor.load { _, _ -> }
        pigActor.load { _, _ -> }
        tractorActor.load { _, _ -> }
        catActor.load { _, _ -> }
        chickenManager = ChickenManager(villageLandscape.model)
        chickenManager.randomizeChickens()
    }

    override fun onDetach() {
        chickenManager.disposeChickens()
        tractorActor.dispose()
        catActor.dispose()
        grandpaActor.dispose()
        horseActor.dispose()
        cowActor.dispose()
        grandmaActor.dispose()
        pigActor.dispose()
        getDog().dispose()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.light) {
            updateSeasonTint()
        }
        if (delta.all || delta.weather) {
            val precipitation = context.weather.sky.precipitation.isPrecipitation
            if (precipitation && !isPrecipitation) timeline.dispatch(EventBus.Event("rain", this))
            isPrecipitation = precipitation
        }
    }

    /** Takes the landscape's new info (season, options) into account. */
    fun updateInfo() {
        if (attached) {
            updateSeasonTint()
        }
    }

    /** Stops the characters so that a shot of the landscape catches them at rest. */
    fun prepareForShot() {
        for (child in getContainer().children) {
            if (child is PhysicsActor) {
                child.isPlay = false
            }
        }
    }

    private fun updateSeasonTint() {
        context.computeColorTransform(ct, pseudoZ)
        val r = (ct[0] * 255).toInt().coerceIn(0, 255)
        val g = (ct[1] * 255).toInt().coerceIn(0, 255)
        val b = (ct[2] * 255).toInt().coerceIn(0, 255)
        seasonTint = (r shl 16) or (g shl 8) or b
    }

    /** The pasture's nodes of [navGraph], left to right, along which the cow and the pig go. */
    val obstacleIndices: List<Int> = listOf(39, 38, 37, 43, 15, 10, 11, 42, 29, 30, 31)

    /** The road's nodes of [navGraph] in front of the house, left to right. */
    val spotIndices: List<Int> = listOf(24, 5, 0, 23, 1, 21, 22)

    private lateinit var dogActor: SpineLandscapeActor

    fun getDog(): SpineLandscapeActor = dogActor

    private val chickenFlock: Chickens get() = Chickens(ArrayList<SpineLandscapeActor>().also { list -> chickenManager.forEachChicken { list.add(it.actor) } })

    fun getChickens(): Chickens = chickenFlock

    /** The rooster and hens let out into the yard and back in turn. */
    lateinit var chickenManager: ChickenManager
        private set

    /** The chicken that keeps grandpa company on the bench. */
    fun getChickenActor(): SpineLandscapeActor = chickenFlock.actors[0]

    /** The character that answers grandpa's requests to join him. */
    fun getInteractionActor(): SpineLandscapeActor = grandmaActor

    /** Leaves [spineObject] (a finished snowman) standing in the village. */
    fun attachSpine(spineObject: SpineObject?) {
        actorFactory.addSnowman(spineObject)
    }

    /**
     * The road node where a path crosses the road ahead of [p] (x, z) in [facing], within
     * [distance]; -1 when there is none.
     */
    fun findCrossing(p: Vector2, facing: Int, distance: Float): Int {
        val sign = MathUtils.directionSign(facing)
        var best = -1
        var bestDx = distance
        for (id in CROSSING_INDICES) {
            val dx = (navGraph.getNode(id).position.x - p.x) * sign
            if (dx in 0f..bestDx) {
                best = id
                bestDx = dx
            }
        }
        return best
    }

    /** The yard's chickens. */
    class Chickens(val actors: List<SpineLandscapeActor>) {
        /** Sends each chicken running to node [node] to peck the feed there. */
        fun startFeeding(node: Int) {
            for (actor in actors) {
                (actor.script as? ChickenActor)?.runTo2(node)
            }
        }
    }

    companion object {
        /** The road nodes from which a path leads to the house. */
        private val CROSSING_INDICES = listOf(5, 0, 1)
        private val GRANDMA_OUTFITS = listOf("russian", "american")
        private val GRANDPA_OUTFITS = listOf("holiday", "russian", "american")
        private val HORSE_COLOURS = listOf("grey", "default")
    }

    /** The tractor that [VillageSpawner] sends along the road now and then. */
    private lateinit var tractorActor: SpineLandscapeActor

    /** The cat that [VillageActorScheduler] sends across the road now and then. */
    private lateinit var catActor: SpineLandscapeActor

    /** A tap on the horse changes its colour to the next skin. */
    val horseColorListener: (Any?) -> Unit = { nextOutfit(horseActor, HORSE_COLOURS) }

    /** The frozen pasture's nodes of [navGraph], left to right, along which the winter horse goes; it leaves by 32. */
    val winterRoute: List<Int> = obstacleIndices + 32
}
