package grandpa

import app.landscape2.RuleCatalog
import landscape.actor.SpineLandscapeActor
import rs.lib.mp.gl.actor.Actor2dScript
import script.Script
import script.WalkAction
import time.TimeUtils
import core.DebugFlags
import core.Platform
import yo.mood.MoodIndicatorController
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * The grandpa villager's behaviour: idle walks alternate with scenes picked at random among
 * those the season, weather and hour allow. While another script rides him (a cart, a sleigh)
 * he is scripted and picks no scenes.
 */
class VillageHorseBehavior(private val spineActor: SpineLandscapeActor) : Actor2dScript(spineActor) {
    private val random: Random by lazy { Random(Platform.timeMillis()) }
    private val mood = MoodIndicatorController(spineActor.landscapeView)
    private var scripted = false

    /**
     * The scene or idle walk running now.
     */
    var currentAction: Script? = null
        private set

    private val sceneDoneListener = object : Script.ActionListener {
        override fun onFinish(script: Script) {
            startWalk()
        }
    }

    private val walkDoneListener = object : Script.ActionListener {
        override fun onFinish(script: Script) {
            chooseNextMood()
        }
    }

    /**
     * The season id, which also names grandpa's default skin for that season.
     */
    val seasonTag: String
        get() = spineActor.landscapeView.context.model.day.getSeasonId()

    val isScripted: Boolean
        get() = scripted

    /**
     * True while an idle walk, not a scene, is running.
     */
    val idleRunning: Boolean
        get() = currentAction is WalkAction

    fun setScripted(value: Boolean) {
        scripted = value
    }

    fun getMood(): MoodIndicatorController = mood

    fun getCurrentScript(): Script? = currentAction

    /**
     * True while a scene with the dog, the pig or the chickens runs.
     */
    fun isBusyWithAnimal(): Boolean {
        val action = currentAction
        return action is DogFetchScene || action is PigPursuitScene || action is GrandpaSledScene || action is GrandpaBenchChicken
    }

    /**
     * Starts an idle walk; when it ends, the next scene is chosen.
     */
    fun startWalk() {
        val delay = random.nextInt(idleDelayRange)
        val walk = WalkAction(delay.toLong())
        walk.setTicker(spineActor.landscapeView.context.stage.ticker)
        runAction(walk, walkDoneListener)
    }

    /**
     * Plays [name] in a loop on the main track, as when grandpa rides something.
     */
    fun playAnimationDefault(name: String) {
        spineActor.spineObject.state.setAnimation(0, name, true)
    }

    /**
     * Tries random scenes until one fits the current rules; otherwise walks again.
     */
    fun chooseNextMood() {
        if (!started || isFinished || scripted) return
        mood.updateIntensity()
        var i = 64
        while (i-- > 0) {
            val scene = createScene()
            if (isSceneAllowed(scene)) {
                runAction(scene, sceneDoneListener)
                return
            }
        }
        startWalk()
    }

    override fun onStart() {
        spineActor.onTap.addListener { (currentAction as? GrandpaScene)?.onTap() }
        startWalk()
    }

    private fun runAction(action: Script, listener: Script.ActionListener) {
        currentAction = action
        runScript(action, listener)
    }

    private fun createScene(): GrandpaScene {
        return when (random.nextInt(13)) {
            0 -> GrandpaArtist(this, spineActor, random.nextInt(2))
            1 -> GrandpaBenchActor(this, spineActor, random.nextInt(4), mood)
            2 -> GrandpaCoffeeActivity(this, spineActor, mood)
            3 -> GrandpaDiggingScene(this, spineActor, mood)
            4 -> GrandpaIceSkatingActivity(this, spineActor, mood)
            5 -> GrandpaKite(this, spineActor, 0)
            6 -> GrandpaShamanScene(this, spineActor, mood)
            7 -> GrandpaSki(this, spineActor, mood)
            8 -> GrandpaSledScene(this, spineActor, mood)
            9 -> GrandpaSwimmingScript(this, spineActor, random.nextBoolean(), mood)
            10 -> GrandpaWoodcutter(this, spineActor, mood)
            11 -> GrandpaWorkout(this, spineActor, random.nextInt(3), mood)
            else -> PigPursuitScene(this, spineActor)
        }
    }

    /**
     * A scene without a rule is never allowed. The weather has no water temperature, so the
     * swimming range is checked against the air.
     */
    private fun isSceneAllowed(scene: GrandpaScene): Boolean {
        val rule = RuleCatalog.getRules()[scene.name] ?: return false
        val context = spineActor.landscapeView.context
        val weather = context.weather
        val sky = weather.sky
        val hour = TimeUtils.getHours(context.moment.localTime)
        val temperature = weather.temperature
        val clouds = sky.clouds.value
        return rule.seasons.contains(seasonTag)
            && (rule.clouds.isEmpty() || rule.clouds.contains(clouds))
            && (!temperature.isProvided() || rule.temp.contains(temperature.value.toInt()))
            && (!temperature.isProvided() || rule.waterTemp.contains(temperature.value.toInt()))
            && rule.hour.contains(hour)
            && (rule.ignoreSleep || !mood.isNightHour())
            && (rule.ignorePrecip || !sky.precipitation.isPrecipitation)
            && (rule.ignoreOvercast || clouds != "overcast")
    }

    companion object {
        private val idleDelayRange = if (DebugFlags.enabled) IntRange(10000, 10001) else IntRange(20000, 30000)
    }
}
