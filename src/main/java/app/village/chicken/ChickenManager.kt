/*
 * Manages a village flock of one rooster plus three or four chickens, all made by the village
 * actor factory. randomizeChickens decides whether the flock is outside, loads each actor and
 * places it at one shared random slot, then starts a timer. The timer alternates between "show"
 * and "hide" phases. scareChickensAt sends nearby birds running, and rearrangeChickens re-places
 * an outside flock. disposeChickens tears everything down and resets the timer ticker. The
 * chickens list, the chickensOut flag and the timer are shared by all of these paths.
 */
package app.village.chicken

import app.landscape2.HouseLandscape
import app.landscape2.VillageLifePart
import geom.Vector2
import kotlin.random.Random
import landscape.actor.SpineLandscapeActor
import landscape3.LandscapeView
import rs.lib.mp.event.ObjectEventListener
import app.time.GuideTimer

class ChickenManager(private val view: LandscapeView) {

    /**
     * Computed on first use, so the landscape must already be a HouseLandscape when a chicken is
     * first created.
     */
    private val villageData: Lazy<VillageLifePart> = lazy {
        val landscape = view.landscape
        (landscape as HouseLandscape).life
    }
    private fun getVillageData() = villageData.value

    /**
     * This cast runs at construction, so the view must already hold a HouseLandscape when the
     * manager is built.
     */
    private val landscape = view.landscape as HouseLandscape

    private val isContextEnabled: Boolean
        get() = landscape.context.isAnimationEnabled()


    private val chickenContainer = landscape.life.getContainer()
    private val timer = GuideTimer(talkDuration)
    private var chickensOut = false
    /**
     * The upper bound is exclusive, so this gives 3 or 4. With the rooster, that makes 4 or 5
     * actors.
     */
    private val chickenCount = Random.nextInt(3, 5)
    /**
     * One of these values is chosen per outing and passed to scatter2 and graze2 as the house
     * index.
     */
    private val hourSlots = listOf(25, 34, 23)
    /**
     * The rooster is always first. Building this list reads villageData during construction, so
     * the lazy value resolves here.
     */
    private var chickens =
        mutableListOf<SpineLandscapeActor>().apply {
            add(villageData.value.actorFactory.createChicken("rooster"))
            repeat(chickenCount) { add(getVillageData().actorFactory.createChicken("chicken")) }
        }

    private fun scatterNearby(pos: Vector2, length: Float, houseIndex: Int, chicken: ChickenActor) {
        val delta = Vector2(chicken.actor.worldX, chicken.actor.worldZ) - pos
        // The squared distance is compared with the squared radius, which avoids a square root.
        // For example, a bird offset by (60, 80) gives 3600 + 6400 = 10000, which is not above
        // 100², so it runs.
        val distanceSquare = delta.getValues()[0] * delta.getValues()[0] + delta.getValues()[1] * delta.getValues()[1]
        if (distanceSquare <= length * length) {
            chicken.runTo2(houseIndex)
            // The second argument is random, from 20000 to 24999.
            chicken.addCmd(1_000, Random.nextInt(20_000, 25_000))
        }
    }

    fun disposeChickens() {
        chickens.forEach {
            // Actors that are already disposed are skipped before the list is emptied.
            if (!it.isDisposed) it.dispose()
        }
        chickens.clear()
        timer.ticker.reset()
    }

    fun forEachChicken(action: (ChickenActor) -> Unit) {
        chickens.forEach {
            val script = it.script
            // Every actor's script must be a ChickenActor, or this cast throws.
            val chickenScript = script as ChickenActor
            action(chickenScript)
        }
    }

    fun scareChickensAt(selectedHouse: Int) {
        val center = getVillageData().locationHelper.getNode(selectedHouse).position
        // Only birds within 100 of the selected house's node, measured on the X/Z plane, react.
        forEachChicken { scatterNearby(center, 100.0f, selectedHouse, it) }
    }

    private fun placeChicken(
        dob: SpineLandscapeActor,
        chickenScript: ChickenActor,
        value: SpineLandscapeActor,
        result: Boolean,
    ) {
        chickenContainer.addChild(dob)
        // With animation on, idle birds get a timer between 20000 and 27999. With it off, running
        // birds switch to grazing at index 25.
        if (isContextEnabled) {
            if (chickenScript.isIdle2()) {
                chickenScript.setTimer(Random.nextInt(20_000, 28_000))
            }
        } else {
            if (chickenScript.moveMode == "run") {
                chickenScript.graze2(25)
            }
        }
    }

    fun rearrangeChickens() {
        // When the flock is indoors, nothing is reloaded.
        if (!chickensOut) return
        chickens.forEach { chicken ->
            val chickenScript = chicken.script as ChickenActor
            // Placement happens in the load callback, not right after load is called.
            chicken.load(){ value, result -> placeChicken(chicken, chickenScript, value, result)}
        }
    }

    private fun placeChickenAt(
        actor: SpineLandscapeActor,
        houseIndex: Int,
        value: SpineLandscapeActor,
        result: Boolean,
    ) {
        chickenContainer.addChild(actor)
        val script = actor.script
        val chickenScript = script as ChickenActor
        // Each bird scatters and then grazes at the same randomly chosen slot.
        chickenScript.scatter2(houseIndex)
        chickenScript.graze2(houseIndex)
    }

    fun randomizeChickens() {
        // Chickens start outside with a 50% chance
        chickensOut = Random.nextFloat() > 0.5f

        if (chickensOut) {
            val chickenSpot = hourSlots.random()
            chickens.forEach { chicken ->
                chicken.load { value, result -> placeChickenAt(chicken, chickenSpot, value, result) }
            }
        }

        // The cycle starts even when the flock stays indoors. In that case chickenList is empty
        // and the ticks only switch the phase and duration.
        startChickenCycle()
    }

    // Alternates between the "show" and "hide" phases on each timer tick
    private fun startChickenCycle() {
        timer.setPhase("show")
        timer.ticker.reset()
        timer.ticker.addListener(object : ObjectEventListener<GuideTimer> {
            override fun onEvent(value: GuideTimer) {

                fun returnChicken(chicken: SpineLandscapeActor, chickenScript: ChickenActor,  value: SpineLandscapeActor, result: Boolean) {
                    chickenContainer.addChild(chicken)
                    if (chickenScript.moveMode != "run") {
                        chickenScript.setTimer(Random.nextInt(500))
                    }
                }
                fun sendChickenAway(chicken: SpineLandscapeActor, chickenScript: ChickenActor,  value: SpineLandscapeActor, result: Boolean) {
                    chickenContainer.addChild(chicken)
                    chickenScript.graze2(25)
                }

                val enabled = landscape.context.isAnimationEnabled()
                val chickenList =
                    if (chickensOut) chickens
                    else emptyList()

                // In "show", birds are added back with a short random timer unless they are
                // running, and the next wait is absenceDuration.
                if (timer.getPhase() == "show") {
                    chickenList.forEach { chicken ->
                        val script = chicken.script
                        val chickenScript = script as ChickenActor
                        chicken.load { value, result -> returnChicken(chicken, chickenScript,  value, result)}
                    }
                    timer.setPhase("hide")
                    timer.setDuration(absenceDuration)
                }
                else {
                    // While animation is enabled, the phase stays "hide" and only the duration is
                    // reset to talkDuration.
                    if (!enabled) {
                        chickenList.forEach { chicken ->
                            val script = chicken.script
                            val chickenScript = script as ChickenActor
                            chicken.load { value, result -> sendChickenAway(chicken, chickenScript,  value, result)}
                        }
                        timer.setPhase("show")
                    }
                    timer.setDuration(talkDuration)
                }
            }
        })
        timer.start()
    }

    companion object {
        /**
         * These are the timer lengths for the "show" wait and the "hide" wait, in the units
         * GuideTimer uses.
         */
        const val talkDuration = 600_000L
        const val absenceDuration = 420_000L
    }
}
