/*
 * Runs the grandma actor as a loop that alternates idle walks with randomly chosen moods.
 * chooseMood builds candidate moods and tests each one against its RuleCatalog rule and the
 * current season, weather, hour and mood indicator. It starts the first candidate that fits once
 * the spine actor has loaded, and falls back to an idle walk if none fits. The idle walk's end
 * calls chooseMood, and a mood's end calls startIdle, so the two listeners keep the loop running
 * until dispose sets disposed. The mood field holds the running script, so it can be queried and
 * cancelled.
 */
package app.grandma

import script.Script
import script.WalkAction
import time.TimeUtils
import app.landscape2.RuleCatalog
import app.landscape2.YoScriptCondition
import landscape3.LandscapeView
import rs.lib.mp.gl.actor.Actor2dScript
import yo.mood.MoodIndicatorController
import landscape.actor.SpineLandscapeActor
import core.DebugFlags
import core.Platform
import yo.lib.mp.model.yodata.YoNumber
import kotlin.random.Random
import kotlin.random.nextInt

class GrandmaController(private val spineActor: SpineLandscapeActor): Actor2dScript(spineActor) {
    private val landscape: LandscapeView = spineActor.landscapeView
    /**
     * The Random is created on first use and seeded from the platform clock in milliseconds.
     */
    private val radom = lazy { createRandom() }
    private val moodIndicator: MoodIndicatorController
    /**
     * When an idle walk finishes, a new mood is chosen; together with idleListener this forms the
     * idle, mood, idle cycle.
     */
    private val moodDoneListener = object: Script.ActionListener {
        override fun onFinish(script: Script) {
            chooseMood()
        }
    }
    private val idleListener = object: Script.ActionListener {
        override fun onFinish(script: Script) {
            this@GrandmaController.startIdle()
        }
    }


    init {
        moodIndicator = MoodIndicatorController(landscape)
    }

    /**
     * Every condition must hold. checkNotNull throws IllegalStateException when the mood id has no
     * rule, and the cast throws if the rule is not a YoScriptCondition.
     */
    private fun isMoodAllowed(mood: GrandmaActor): Boolean {
        val rule = checkNotNull(RuleCatalog.rules[mood.getId()]) as YoScriptCondition

        val temperatureRange = rule.temperature.first..rule.temperature.second
        val swimmingTemperatureRange = rule.swimmingTemperature.first..rule.swimmingTemperature.second

        val momentWeather = landscape.context.weather
        val hour = TimeUtils.getHour(landscape.context.moment.localTime)
        val sky = landscape.context.weather.sky
        val skyClouds = sky.clouds.value
        val precipitation = sky.precipitation
        // The swimming range is tested against the water temperature, or against the air
        // temperature when no water value is provided.
        var temperature: YoNumber = momentWeather.water.swimmingTemperature
        if (!temperature.isProvided()) temperature = momentWeather.temperature

        // A temperature that is not provided passes its check, and provided values are truncated,
        // so 21.9 is tested as 21. The hour bounds are inclusive: with hours 8..18, hour 18 passes
        // and hour 19 fails.
        return (rule.seasons.contains(landscape.context.model.day.getSeasonId()))
                && (rule.clouds.isEmpty() || rule.clouds.contains(skyClouds))
                && (!momentWeather.temperature.isProvided() || temperatureRange.contains(momentWeather.temperature.value.toInt()))
                && (!temperature.isProvided() || swimmingTemperatureRange.contains(temperature.value.toInt()))
                && (hour >= rule.hours.first && hour <= rule.hours.last)
                && (rule.ignoreIndicator || !moodIndicator.isActive)
                && (rule.allowPrecipitation || !precipitation.isPrecipitation())
                && (rule.allowOvercast || !sky.isOvercast())
    }


    private val random: Random
        get() = radom.value

    val currentMood: Script?
        get() = this.mood

    /**
     * True only while a bench mood is in mode 2000 or a coffee mood is in mode 2002.
     */
    val isCowMoodActive: Boolean
        get() {
            val mood = mood
            if (mood == null) return false
            return (mood is GrandmaBench && listOf(2000).contains(mood.mode)) ||
                    (mood is GrandmaCoffee && listOf(2002).contains(mood.mode))
        }

    private fun createRandom(): Random {
        return Random(Platform.timeMillis())
    }

    private fun createMood(): GrandmaActor {
        // nextInt(4) yields 0 to 3, which matches the four branches below.
        val tt = random.nextInt(4)
        return when (tt) {
            0 -> WanderingGrandma(this, spineActor)
            1 -> MilkingCow(this, spineActor, 0)
            2 -> GrandmaBench(this, spineActor, 0)
            3 -> GrandmaCoffee(this, spineActor)
            else -> throw Exception("Unknown mood")
        }
    }

    /**
     * Starts the mood as soon as the actor has loaded, without any rule check; when it ends, the
     * idle cycle resumes.
     */
    fun scheduleCowMood(speed: Int) {
        spineActor.load { _, _ ->
            startMood(GrandmaBench(this, spineActor, 0, speed), idleListener)
        }
    }

    fun scheduleMilkMood(speed: Int) {
        spineActor.load { _, _ ->
            startMood(MilkingCow(this, spineActor, speed), idleListener)
        }
    }

    fun scheduleFillMood(speed: Int = 0) {
        spineActor.load { _, _ ->
            startMood(GrandmaCoffee(this, spineActor, speed), idleListener)
        }
    }

    private fun startIdle() {
        if (disposed) return
        if (!started) return
        // nextInt with an IntRange includes both ends, so the delay is 20000 to 30000, or 10000 to
        // 10001 with debug flags on.
        val delay = random.nextInt(idleDelayRange)
        val walkAction = WalkAction(delay.toLong())
        walkAction.setTicker(landscape.context.stage.ticker)
        startMood(walkAction, moodDoneListener)
    }

    private fun chooseMood() {
        if (disposed) return
        if (!started) return
        // try random moods until one fits the current rules, otherwise wait
        var i = 64
        while(i-- > 0) {
            val mood = createMood()
            if (isMoodAllowed(mood)) {
                spineActor.load { _, _ -> startMood(mood, idleListener) }
                return
            }
            // A rejected candidate is cancelled only if it has already started.
            if (mood.started) mood.cancel()
        }
        startIdle()
    }


    override fun updateVisibility() {
        // startIdle returns early unless the controller has started and has not been disposed.
        startIdle()
        super.updateVisibility()
    }

    /**
     * Holds the last script passed to startMood; it is not cleared when that script finishes.
     */
    private var mood: Script? = null

    private var disposed = false

    /** Runs [script] as the current mood; [listener] hears when it ends. */
    private fun startMood(script: Script, listener: Script.ActionListener) {
        mood = script
        runScript(script, listener)
    }

    override fun doDispose() {
        // Once this is set, any listener that fires after the cancel cannot restart the cycle.
        disposed = true
        mood?.cancel()
    }

    companion object {
        private val idleDelayRange = if (DebugFlags.enabled) IntRange(10000, 10001) else IntRange(20000, 30000)
    }
}
