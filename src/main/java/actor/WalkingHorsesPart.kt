/*
 * Keeps a small herd of walking animal actors on a landscape by spawning WalkingHorsePart children
 * into random areas. onInit prepares two atlas renderers, and loadSource turns one into a movie
 * clip source on demand, caching it in horseSources. onAttachDob copies the cached sources into
 * roleSources and, if the role 0 source is missing, starts preloadTimer to load one. updateTimers
 * arms tickTimer while more horses are allowed, and each tick spawns one horse. In winter, or on
 * detach, every horse is removed and spawning stops.
 */
package actor

import build.BuildFlags
import landscapecontext.FrameDelta
import horse.HorseActor
import landscape3.LandscapePart
import util.RandomUtils
import movieclip.MovieClipSource
import random.RandomGenerator
import app.services.CrashlyticsFacade
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.AtlasRenderer
import rs.lib.mp.pixi.ScreenDensity
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.time.GuideTimer
import core.DebugFlags
import core.Log

open class WalkingHorsesPart(name: String?, secondName: String? = null) : LandscapePart(name, secondName) {
    lateinit var areas: ArrayList<ActorParams>
    @JvmField
    var horseScale = 1f
    /**
     * Indexed by role, 0 or 1. Filled from horseSources on attach or by sourceReadyCallback, and
     * hasSources is true when either slot is set.
     */
    private val roleSources = arrayOfNulls<MovieClipSource>(2)
    /**
     * Holds -1 when no preload is pending, and the preload listeners skip in that case.
     */
    private var roleToPreload: Int = -1

    /**
     * These counts are only incremented in this class, so names chosen in createNextHorse depend
     * on how many horses of each role were ever created, not on how many are alive.
     */
    private var marfaCount = 0
    private var millieCount = 0
    /**
     * Counts every onReady call, null results included, and rolesLoadedTask finishes on the second
     * call.
     */
    private var loadedSourceCount = 0
    private lateinit var rolesLoadedTask: EmptyTask
    private val rolesLoadedCallback: MovieClipSource.Callback = object : MovieClipSource.Callback {
        override fun onReady(source: MovieClipSource?) {
            loadedSourceCount++
            if(loadedSourceCount == 2) rolesLoadedTask.done()
        }
    }
    /**
     * Slot 0 renders the horse atlas and slot 1 the cow atlas, both built in loadAtlases; slot i
     * feeds horseSources[i].
     */
    private lateinit var horseAtlasTasks: Array<AtlasRenderer?>
    private lateinit var horseSources: Array<MovieClipSource?>
    private val preloadTimer = GuideTimer(1000, 1)
    private val tickTimer = GuideTimer(1000, 1)

    init {
        this.pseudoZ = 1000f
    }

    /**
     * Only in static or preload mode are both sources loaded up front, behind a task that
     * rolesLoadedCallback completes. Otherwise null is returned and loading waits for the preload
     * timer.
     */
    override fun createPreloadTask(): Task2? {
        if (DebugFlags.isStaticMode || DebugFlags.isPreloadMode) {
            rolesLoadedTask = EmptyTask()
            loadSource(0, rolesLoadedCallback)
            loadSource(1, rolesLoadedCallback)
            return rolesLoadedTask
        }
        return null
    }

    /**
     * Both timer listeners are removed and the timers stopped, so no spawn or load fires after
     * detach.
     */
    override fun onDetach() {
        removeAllHorses()
        preloadTimer.onTick.remove(ignitePreloadListener)
        preloadTimer.stop()

        tickTimer.onTick.remove(tickListener)
        tickTimer.stop()
    }

    /**
     * An unfinished atlas task is cancelled, and its atlas is disposed only if the task succeeded.
     * This needs horseAtlasTasks and horseSources, which loadAtlases sets in onInit.
     */
    override fun onDispose() {
        val pixiTask0 = horseAtlasTasks[0]
        if (pixiTask0 != null) {
            if (!pixiTask0.isFinished) {
                pixiTask0.cancel()
            }
            if (pixiTask0.isSuccess) pixiTask0.requireAtlas().dispose()
        }
        val pixiTask1 = horseAtlasTasks[1]
        if (pixiTask1 != null) {
            if (!pixiTask1.isFinished) {
                pixiTask1.cancel()
            }
            if (pixiTask1.isSuccess) pixiTask1.requireAtlas().dispose()
        }
        horseSources[0]?.dispose()
        horseSources[1]?.dispose()
    }

    override fun onInit() {
        loadAtlases()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (!hasSources()) return
        // A season change can mean winter, which updateHorses uses to clear the herd.
        if (delta.all || delta.season) {
            updateHorses()
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        // Hiding the part pauses spawning, and showing it re-checks whether spawning should
        // resume.
        tickTimer.setEnabled(visible)
        if (visible) updateTimers()
    }

    override fun matchesName(name: String): Boolean {
        when (name) {
            "q" -> {
                spawnDebugHorse()
                return true
            }
        }
        return false
    }

    private fun createNextHorse(): WalkingHorsePart {
        // The cast assumes every child is a WalkingHorsePart, and child 0 supplies the area to
        // avoid repeating.
        val lastArea = if (children.size == 0) null else (children[0] as WalkingHorsePart).area
        val index = RandomUtils.randomInt(0, areas.size - 1)
        var newArea = areas[index]
        // A repeat pick is swapped for area 1 or 0. For example, a repeat of index 0 becomes 1 and
        // a repeat of index 2 becomes 0, so with three or more areas the swap target is fixed.
        if (lastArea != null && newArea === lastArea && areas.size > 1) {
            val anotherIndex = if (index == 0) 1 else 0
            newArea = areas[anotherIndex]
        }
        val hasSource0 = roleSources[0] != null
        val hasSource1 = roleSources[1] != null
        // With marfaCount at 1 this is false, so role 1 is never chosen a second time while the
        // count stays 1.
        val isMillieFull = marfaCount != 1 && hasSource1
        var role: Int
        // Role 1 is forced when no role 0 source exists. Otherwise it is a 50% chance, allowed
        // only when isMillieFull holds.
        var isMarfa = !hasSource0 || (hasSource0 && RandomGenerator.nextFloat() < 0.5f && isMillieFull)
        if (isMarfa) {
            role = 1
            marfaCount++
        } else {
            role = 0
            millieCount++
        }
        val horse = createHorsePart(role, newArea)
        addChild2(horse)
        var color = 0xffffff
        when (role) {
            0 -> {
                horse.setHorseName("Millie")
                // The checks run in order, so later ones override earlier names and colours. The
                // 5% rare name beats the second horse's name, and a weekend beats both. Role 1
                // keeps the white default.
                if (millieCount == 2) {
                    horse.setHorseName("Franky")
                    color = 0xE5E4E4
                }
                if (RandomGenerator.nextFloat() < 0.05f) {
                    horse.setHorseName("Oilly")
                    color = 0x555555
                }
                if (context2.model.day.isWeekend()) {
                    horse.setHorseName("Billy")
                    color = if (millieCount == 2) {
                        horse.setHorseName("Washy")
                        0xEDBE8A
                    } else {
                        0xBF9260
                    }
                }
            }
            1 -> {
                horse.setHorseName("Marfa")
            }
        }
        horse.setColor(color)
        return horse
    }

    private fun isNotWinter(): Boolean {
        return context2.seasonModel.seasonId != "winter"
    }

    private fun hasSources(): Boolean {
        return roleSources[0] != null || roleSources[1] != null
    }

    private fun loadAtlases() {
        // The atlas index is 3 on screens of 240 dpi or more and -1 otherwise.
        val atlasIndex = if (BuildFlags.densityDpi() >= 240) 3 else -1
        horseAtlasTasks = arrayOfNulls(2)
        horseSources = arrayOfNulls(2)
        var pixiTask = AtlasRenderer(renderer, "landscape/share/animal/horse", 2)
        pixiTask.atlasIndex = atlasIndex
        horseAtlasTasks[0] = pixiTask
        pixiTask = AtlasRenderer(renderer, "landscape/share/animal/cow", 2)
        pixiTask.atlasIndex = atlasIndex
        horseAtlasTasks[1] = pixiTask
    }

    private fun spawnHorsesIfReady() {
        if (roleSources[0] != null) {
            areas.size
        }
        // a single horse is spawned at start
        for (i in 0 until 1) {
            val horsePart = createNextHorse()
            horsePart.startWalking()
        }
    }

    fun getHorseSource(i: Int): MovieClipSource? {
        return horseSources[i]
    }
    fun removeHorsePart(part: WalkingHorsePart) {
        // Timers are re-evaluated after removal so that a replacement spawn can be scheduled.
        part.dispose4()
        updateTimers()
    }

    private fun removeAllHorses() {
        if (!hasSources()) return
        // Parts are taken from the end of children. The loop relies on dispose4 removing each part
        // from children, and each release balances the acquire made in createHorsePart.
        while (children.size != 0) {
            val horsePart = children[children.size - 1] as WalkingHorsePart
            val role = horsePart.actor.role
            val source = roleSources[role] ?: throw IllegalStateException("Required value was null.")
            source.release()
            horsePart.dispose4()
        }
    }

    /**
     * There are three paths: a cached source is reported at once, a finished atlas task is
     * converted straight away, and otherwise the conversion waits for the task to finish. If slot
     * i has no atlas task, the callback is never called.
     */
    fun loadSource(i: Int, callback: MovieClipSource.Callback) {
        if (horseSources[i] != null) {
            callback.onReady(horseSources[i])
            return
        }
        val pixiTask = horseAtlasTasks[i] ?: return
        if (pixiTask.isFinished) {
            attachSourceLoader(i, pixiTask, callback)
            return
        }
        pixiTask.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                // The listener removes itself first, so the conversion runs once per load request.
                pixiTask.onFinishSignal.remove(this)
                attachSourceLoader(i, pixiTask, callback)
            }
        })
        if (!pixiTask.isRunning) {
            pixiTask.start()
        }
    }

    private fun attachSourceLoader(i: Int, atlasRenderer: AtlasRenderer, callback: MovieClipSource.Callback) {
        atlasRenderer.requestAtlas(object : AtlasRenderer.TextureAtlasCallback {
            override fun onLoaded(value: Atlas?) {
                val atlas = value
                // A failed atlas load is reported as a null source, and horseSources keeps its
                // null.
                if (atlas == null) {
                    callback.onReady(null)
                    return
                }
                // Caching the source here lets later loadSource calls for the same slot take the
                // immediate path.
                horseSources[i] = HorseActor.factory.createSource(i, atlas)
                callback.onReady(horseSources[i])
            }
        })
    }
    private fun spawnDebugHorse() {
        var horsePart = createNextHorse()
        horsePart.prepareForDebug()
        horsePart.startDebug()
    }

    private fun spawnHorse() {
        var horsePart = createNextHorse()
        horsePart.startWalking()
    }

    private fun updateHorses() {
        // In winter all horses are removed, and updateTimers then stops the tick timer because
        // isNotWinter is false.
        if (!isNotWinter()) {
            removeAllHorses()
        }
        updateTimers()
    }

    private fun updateTimers() {
        // Two horses are allowed when the role 0 source exists and either there are several areas
        // or the single area's enabled equals its pressed; otherwise one. isBlocked is true when
        // the part is playing, has a source, is not in winter and is below that limit.
        var allowedHorseCount = if (roleSources[0] != null && (areas.size != 1 || areas[0].enabled == areas[0].pressed)) 2 else 1
        var isBlocked = isPlaying() && hasSources() && isNotWinter() && children.size < allowedHorseCount
        // This returns when the tick timer's running state already matches isBlocked, so a pending
        // delay is not restarted.
        if (isBlocked == tickTimer.isRunning()) return
        if (!isBlocked) {
            tickTimer.stop()
            return
        }
        // The first horse comes after 1 second, and later ones after a random 10 to 60 seconds.
        // For example, a draw of 25 gives 25000 ms.
        val duration: Long = if (children.size > 0) (RandomUtils.randomFloat(10f, 60f) * 1000f).toLong() else 1000L
        if (!DebugFlags.isStaticMode) {
            tickTimer.setDelay(duration)
            tickTimer.reset()
            tickTimer.start()
        }
    }

    override fun onAttachDob() {
        // The role to preload is picked at random, so a missing role 0 source can still lead to
        // loading the role 1 source.
        val role = if (RandomGenerator.nextFloat() < 0.5f) 0 else 1
        roleSources[0] = getHorseSource(0)
        roleSources[1] = getHorseSource(1)
        if (roleSources[0] == null) {
            if (role == -1) {
                CrashlyticsFacade.logException(IllegalStateException("role is -1"))
            }
            roleToPreload = role
            preloadTimer.onTick.add(ignitePreloadListener)
            preloadTimer.start()
        }

        // Horses are spawned at once only when a source is already cached. Otherwise spawning
        // starts from sourceReadyCallback through updateTimers.
        if (isNotWinter() && hasSources() && !DebugFlags.isStaticMode) {
            spawnHorsesIfReady()
        }

        tickTimer.onTick.add(tickListener)
        updateTimers()
    }

    private val ignitePreloadListener: ObjectEventListener<GuideTimer> = object : ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            if (roleToPreload == -1) {
                Log.warning("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped")
                return
            }
            loadSource(roleToPreload, sourceReadyCallback)
        }
    }

    private val sourceReadyCallback: MovieClipSource.Callback = object : MovieClipSource.Callback {
        override fun onReady(avatarMovieClipSource: MovieClipSource?) {
            // A result that arrives after detach, or a null source, is dropped, and roleToPreload
            // stays as it was.
            if (!isAttached) return
            if (avatarMovieClipSource == null) {
                return
            }
            if (roleToPreload == -1) {
                Log.warning("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped")
                return
            }
            roleSources[roleToPreload] = avatarMovieClipSource
            // Clearing the pending role means later preload ticks only log a warning.
            roleToPreload = -1

            if (!isNotWinter()) return
            updateTimers()
        }
    }

    private val tickListener: ObjectEventListener<GuideTimer> = object : ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            if (DebugFlags.isStaticMode) return
            // Each tick adds one horse, and updateTimers stops the timer once the allowed count is
            // reached.
            spawnHorse()
            updateTimers()
        }
    }

    fun createHorsePart(role: Int, area: ActorParams): WalkingHorsePart {
        if (!hasSources()) {
            throw IllegalStateException("WalkingHorsesPart.addHorsePart(), source missing, skipped")
        }
        // Each part holds an animation acquired from its role's source, which removeAllHorses
        // releases.
        val requiredSource = roleSources[role] ?: throw IllegalStateException("Required value was null.")
        val pixiAnimation = requiredSource.acquire()
        val size = children.size
        val part = WalkingHorsePart(this, area, role, pixiAnimation, "horse" + (size + 1))
        part.pseudoZ = pseudoZ
        val subTexture = pixiAnimation[0].subTextures[0]
        val bitmapList = subTexture.texture
        val textureIndex = bitmapList.priority
        // scale relative to the base density, if the texture has one
        val scale = if (textureIndex != -1) {
            ScreenDensity.instance.getScale(textureIndex) / ScreenDensity.instance.getScale(1)
        } else {
            1f
        }
        val horseActor = part.actor
        part.scale = horseScale / scale
        // The actor's worldY is the area's speed times stageScale.
        horseActor.worldY = area.speed * stageScale
        area.attach()
        return part
    }

    companion object
}
