/*
 * Runs a loop that alternates between a random wait and a short scene in which a walker, a
 * front-facing walker or a cat shadow crosses the panel. When the timer script finishes,
 * resumeListener calls runRandomScene, which runs one of three Runnables. When that scene's actor
 * finishes, timerListener calls startTimer again. currentAction always holds whichever script is
 * running, or null when the loop is stopped; activation and visibility restart the loop only from
 * that null state. Both listeners ignore canceled scripts, so a cancel in onDeactivated ends the
 * loop instead of restarting it.
 */
package app.scene.decor

import math.Range
import geom.Vector2
import kotlin.random.Random
import landscape.LandscapeWindow
import app.weather.WeatherPanel
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayUtil
import script.Script
import script.WalkAction
import util.RandomUtils

/**
 * Randomly runs short scenes: passers-by and a cat shadow.
 */
class DecorationScene(window: LandscapeWindow) : WeatherPanel(window) {
    /**
     * Set before every start() call to the timer or to one of the three actors. playSoundEffect
     * compares it by identity against the actor fields to choose a sound.
     */
    private var currentAction: Script? = null
    /**
     * Created once by startTimer and reused for every wait. onDeactivated drops it, together with
     * its resumeListener, so the next startTimer builds a fresh one.
     */
    private var timer: WalkAction? = null

    /**
     * The actors are built lazily by their tasks and kept for reuse. timerListener is added only
     * at creation, so each actor carries exactly one copy.
     */
    private var mowerActor: MowerActor? = null
    private var manActor: ManActor? = null
    private var catShadowActor: CatShadowActor? = null

    init {
        window.addPanel(this)
        enabled = false
    }

    override fun onActivated() {
        if (isActive && currentAction == null) {
            startTimer()
        }
    }

    /**
     * Removing resumeListener first means the discarded timer can no longer start a scene. Any
     * running script is then canceled, and the isCanceled checks in both listeners keep that
     * cancel from queuing another wait.
     */
    override fun onDeactivated() {
        val timer = this.timer
        if (timer != null) {
            timer.onFinishSignal.remove(resumeListener)
            this.timer = null
        }
        val currentAction = this.currentAction
        if (currentAction != null) {
            if (currentAction.isRunning) {
                currentAction.cancel()
            }
            this.currentAction = null
        }
    }

    /**
     * Always reports false after trying to play a sound.
     */
    override fun playEffectOnEvent(soundEnabled: Boolean): Boolean {
        playSoundEffect(soundEnabled)
        return false
    }

    override fun onVisibilityChanged(value: Boolean) {
        if (value && isActive && currentAction == null) {
            startTimer()
        }
        // Visibility only pauses or resumes the running script through isPlay; it never cancels
        // it.
        currentAction?.isPlay = value
    }

    private fun playSoundEffect(soundEnabled: Boolean) {
        // Only the man and cat scenes have sounds. If the timer or the mower is running, vid stays
        // null and the method returns at the vid check.
        val action = currentAction ?: return

        val landscapeStage = window().getLandscape()
        val landscape = landscapeStage.model
        val soundManager = landscape.context.soundManager ?: return

        var vid: String? = null

        // A sound is picked only when soundEnabled is true; with it false, vid stays null and
        // nothing plays.
        if (soundEnabled) {
            if (action === manActor) {
                vid = RandomUtils.randomItem(checkNotNull(manActor!!.getSoundNames()))
            } else if (action === catShadowActor) {
                vid = RandomUtils.randomItem(CatShadowActor.getSoundNames())
            }
        }
        if (vid == null) return

        // The panel origin is taken to global coordinates, then into landscape space. Its x is
        // then mapped from 0..landscapeWidth to a pan of -1..1: x=0 gives -1, half the width gives
        // 0, and the full width gives 1.
        val pan = localToGlobal(Vector2(0f, 0f))
        val landNode = landscapeStage
        val landPan = landNode.globalToLocal(pan)
        val panZ = landPan.getValues()[0] / landscape.landscapeWidth * 2 - 1

        soundManager.play("core/$vid", 1f, panZ, 0)
    }

    /**
     * The same timer is reused each time; only its delay and play state are reset. The long-range
     * delay is always drawn, but on the notable date in holiday mode a draw from shortDelayRange
     * replaces it.
     */
    private fun startTimer() {
        val part = window().getLandscape()
        val landscapeContext = part.context
        var timer = this.timer
        if (timer == null) {
            val stage = window().getLandscape()
            timer = WalkAction(1000L)
            timer.setTicker(stage.getTicker())
            timer.onFinishSignal.add(resumeListener)
            this.timer = timer
        }
        // An inactive panel keeps the timer paused rather than stopped, so the loop continues once
        // it is played again.
        timer.isPlay = isActive
        val delay = RandomUtils.randomInRange(longDelayRange).toLong()
        timer.setDelay(if (landscapeContext.momentModel.day.isNotableDate(1) && landscapeContext.isHolidayMode()) {
            RandomUtils.randomInRange(shortDelayRange).toLong()
        } else delay)
        currentAction = timer
        timer.start()
    }

    private fun runRandomScene() {
        // With x in [0,1), the mower scene has an 80% chance, the man scene 10% and the cat scene
        // 10%. For example, x=0.85 selects manTask.
        val x = Random.nextFloat().toDouble()

        val task =
            if (x < 0.8) mowerTask
            else if (x < 0.9) manTask
            else catTask

        task.run()
    }

    /**
     * Builds a profile figure that walks along the bottom edge between x=0 and the panel width.
     * The scale is 225 divided by the content scale: a content scale of 450 gives 0.5.
     */
    private val mowerTask = Runnable {
        val part = window().getLandscape()
        val landscapeContext = part.model
        val landscapeView = landscapeContext.scale2
        val scale = 225 / part.getContentScale()

        var mowerActor = mowerActor
        if (mowerActor == null) {
            val stage = part.getTicker()
            mowerActor = MowerActor(this)
            mowerActor.setTicker(stage)
            this.mowerActor = mowerActor
            mowerActor.onFinishSignal.add(timerListener)
        }
        mowerActor.isPlay = isActive

        // The figure sits 2 units below the panel bottom. If the panel is shorter than 24 units,
        // the shortfall pushes it lower still. With scale and scale2 both 1 and a height of 20, dy
        // = 2 + 4 = 6, so y = 26.
        var dy = 2 * scale * landscapeView
        if (this.height < 24 * scale * landscapeView) {
            dy += 24 * scale * landscapeView - this.height
        }
        val names = profileNames
        // nextFloat is below 1, so the floored product is always a valid index from 0 to size-1.
        var name = names[(Random.nextFloat() * names.size.toFloat()).toInt()]
        val landscapeContext3 = landscapeContext.context
        var reverse = false
        if (landscapeContext3.momentModel.day.isNotableDate(1) && landscapeContext3.isHolidayMode()) {
            // on the notable date show a skeleton rather than a real person
            val names = skeletonNames
            name = names[(Random.nextFloat() * names.size).toInt()]
            // The skeleton is raised by a random amount of up to 10 scaled units and gets a 50%
            // chance of a mirror flip.
            dy -= 10 * scale * Random.nextFloat() * landscapeView
            reverse = Random.nextFloat() < 0.5
        }

        val mover = part.buildDob(name)
        mover.name = name

        mover.scaleX = scale
        mover.scaleY = scale
        if (reverse) {
            mover.scaleX = -mover.scaleX
        }
        mover.y = this.height + dy
        mowerActor.setBody(mover)
        mowerActor.setSpeed(RandomUtils.randomFloat(10f, 10f) * landscapeView)
        // In 5% of runs the base speed of 10 is replaced by 40, before direction and scale are
        // applied.
        if (Random.nextFloat() < 0.05) {
            mowerActor.setSpeed(RandomUtils.randomFloat(40f, 40f) * landscapeView)
        }
        mowerActor.setStartX(0f)
        mowerActor.setEndX(this.width)
        // A 50% flip mirrors the sprite and negates the speed, so the figure crosses the other
        // way. If the holiday flip also fired, the two mirrorings cancel out while the speed stays
        // negative.
        if (Random.nextFloat() > 0.5) {
            mover.scaleX = -mover.scaleX
            mowerActor.setSpeed(-mowerActor.getSpeed())
        }

        // scale
        mowerActor.setSpeed(mowerActor.getSpeed() * scale)

        currentAction = mowerActor

        mowerActor.start()
    }

    /**
     * Front-facing walker. Gender is 2 for names starting with "Woman" and 1 otherwise; it is set
     * before the holiday skeleton swap, so the skeleton keeps the gender of the first name picked.
     * The ground line uses a base of 1 unit instead of the mower's 2, with the same short-panel
     * adjustment.
     */
    private val manTask = Runnable {
        val part = window().getLandscape()
        val landscapeContext = part.model
        val landscapeView = landscapeContext.scale2
        val scale = 225 / part.getContentScale()
        val stage = window().getLandscape()
        val ticker = stage.getTicker()
        var manActor = manActor
        if (manActor == null) {
            manActor = ManActor(this)
            this.manActor = manActor
            manActor.ticker = ticker
            manActor.onFinishSignal.add(timerListener)
        }
        manActor.isPlay = isActive
        val names = frontNames
        var name = names[(Random.nextFloat() * names.size.toFloat()).toInt()]
        manActor.setGender(if (name.indexOf("Woman") == 0) 2 else 1)
        var dy = scale * landscapeView
        if (this.height < 24 * scale * landscapeView) {
            dy += 24 * scale * landscapeView - this.height
        }
        val landscapeContext3 = window().getLandscape().context
        // The actor is reused, so the mirror setting from the last holiday run is cleared here
        // first.
        manActor.setMirrored(false)
        if (landscapeContext3.momentModel.day.isNotableDate(1) && landscapeContext3.isHolidayMode()) {
            // on the notable date show a skeleton rather than a real person
            name = skeletonNames[(Random.nextFloat() * skeletonNames.size).toInt()]
            if (Random.nextFloat() < 0.5) {
                manActor.setMirrored(true)
            }
        }
        val mover = part.buildDob(name)
        manActor.scale = scale
        manActor.setBody(mover)
        manActor.setStartX(0f)
        manActor.setEndX(this.width)
        manActor.setGroundY(this.height + dy)
        // The speed comes from the actor's own walk speed and is not negated or scaled here,
        // unlike the mower scene.
        manActor.setSpeed(manActor.getWalkSpeed())
        currentAction = manActor
        manActor.start()
    }

    /**
     * The cat shadow moves across from x=0 to the panel width. It starts one body-height below the
     * panel bottom and ends at the bottom edge, so it rises by exactly its own height.
     */
    private val catTask = Runnable {
        val part = window().getLandscape()
        val stage = window().getLandscape()
        val ticker = stage.getTicker()
        val scale = 225 / part.getContentScale()
        var catShadowActor = catShadowActor
        if (catShadowActor == null) {
            catShadowActor = CatShadowActor(this)
            catShadowActor.ticker = ticker
            catShadowActor.onFinishSignal.add(timerListener)
            this.catShadowActor = catShadowActor
        }
        catShadowActor.isPlay = isActive
        val actor = window().getLandscape().buildDob("CatShadow")
        actor.scaleX = scale
        actor.scaleY = scale
        if (Random.nextFloat() > 0.5) {
            // flip from left to right
            actor.scaleX = -actor.scaleX
        }
        catShadowActor.setBody(actor)
        catShadowActor.startX = 0f
        catShadowActor.endX = this.width
        catShadowActor.startY = this.height + DisplayUtil.getHeightOf(actor)
        catShadowActor.endY = this.height
        currentAction = catShadowActor
        catShadowActor.start()
    }

    /**
     * Added to every scene actor. After an uncanceled scene finishes, it schedules the next random
     * wait.
     */
    private val timerListener = object : ObjectEventListener<Script.Event> {
        override fun onEvent(value: Script.Event) {
            val action = value.script
            if (!action.isCanceled) {
                startTimer()
            }
        }
    }

    /**
     * Added only to the timer. After an uncanceled wait, it starts a random scene.
     */
    private val resumeListener = object : ObjectEventListener<Script.Event> {
        override fun onEvent(value: Script.Event) {
            val action = value.script
            if (!action.isCanceled) {
                runRandomScene()
            }
        }
    }

    companion object {
        private val longDelayRange = Range(500f, 40000f)
        private val shortDelayRange = Range(500f, 0f)

        /**
         * The mower scene picks from profileNames and the man scene from frontNames. Both arrays
         * hold the same four figures in the same order, but each scene picks its index on its own.
         */
        private val profileNames = arrayOf("ManThinProfile", "ManThickProfile", "WomanOnionProfile", "WomanShortHairProfile")
        private val frontNames = arrayOf("ManThinFront", "ManThickFront", "WomanOnionFront", "WomanShortHairFront")
        private val skeletonNames = arrayOf("Skeleton")
    }
}
