/*
 * Shows the flag of the current location's country on a pole. A texture task loads the flag image
 * for the detected country code; it starts as a preload wrapped in a 500 timeout and is restarted
 * when the location switches. When a load succeeds, FlagLoadListener replaces any flag already
 * shown, and if the part is attached, buildFlag draws the pole and the flag sprite and may start a
 * FlagAnimator. buildFlag and onUpdate recolor the flag from sky and light, releaseFlag clears
 * everything, and questionable regions get no flag.
 */
package app.flag

import core.DebugFlags
import core.Log
import color.ColorTransforms
import landscape2.AppdataTextureTask
import landscape3.LandscapePart
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask
import landscapecontext.FrameDelta
import landscapecontext.LandscapeContext
import sprites.FlagSprite
import yo.lib.mp.model.location.LocationDelta

class FlagView(name: String?, pseudoZ: Float) : LandscapePart(name) {
    private var loadTask: TextureTask? = null
    var anchorY = 0f
    var flagSize = 40f
    private var poleWidth = 2.5f
    private var poleColor = 0xAAAAAA
    private var tintStrength = 0.25f
    /**
     * Reused buffer that fillColorTransform fills for this part's depth before it is multiplied
     * into the display object's transform.
     */
    private val colorTransform = ColorTransforms.createTransform()
    var flagSprite: FlagSprite? = null
        private set
    /**
     * Code of the flag shown or loaded; a newly detected code is compared with it so an unchanged
     * country does not reload, and releaseFlag clears it.
     */
    private var countryCode: String? = null
    private var flagAnimator: FlagAnimator? = null

    /**
     * Handles the change of the location
     */
    private val changeListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val delta = value.data as LocationDelta
            // Only full updates or location switches are handled; because releaseFlag clears
            // countryCode, leaving a questionable region always starts a new load.
            if (delta.all || delta.switched) {
                if (isQuestionableRegion()) {
                    if (flagSprite != null) releaseFlag()
                } else {
                    var code = detectCountryCode()
                    if (countryCode != code) {
                        startLoad(code)
                    }
                }
            }
        }
    }

    /**
     * Truncated to an int; pseudoZ 300 at stageScale 1.5 gives 450.
     */
    val scaledZ: Int
        get() = (pseudoZ * stageScale).toInt()

    val scaledAnchorY: Int
        get() = (anchorY * stageScale).toInt()

    init {
        this.pseudoZ = pseudoZ
    }

    override fun createPreloadTask(): Task2? {
        if (isQuestionableRegion()) return null
        Log.i("doCreatePreloadTask(), this=" + this)
        var code = detectCountryCode()
        // Offline or test runs always load the "us" flag.
        if (DebugFlags.isOffline || DebugFlags.isTestMode) {
            code = "us"
        }
        countryCode = code
        val task = createLoadTask(code)
        loadTask = task
        // Waits at most 500 on the load and is marked to ignore errors; the inner task is kept in
        // loadTask so onAttachDob can use its result.
        val waitTask = TimeoutTask(500, task)
        waitTask.isIgnoreError = true
        return waitTask
    }

    override fun onDetach() {
        Log.i("doDetach(), this=" + this)
        context.location.onChange.remove(changeListener)
        if (flagSprite != null) releaseFlag()
    }

    override fun onDispose() {
        Log.i("doDispose(), this=" + this)
        // Cancels any load still in progress.
        loadTask?.cancel()
        loadTask = null
    }

    override fun onUpdate(delta: FrameDelta) {
        if (flagSprite == null) return
        // Sky and light changes alter the tint, so the color transform is rebuilt for them too.
        if (delta.all || delta.sky || delta.light) {
            updateColorTransform()
        }
    }

    override fun onAttachDob() {
        Log.i("doAttach(), this=" + this)
        val task = loadTask
        // A preload that succeeded before attachment is built here; later loads build through
        // FlagLoadListener instead.
        if (task?.isSuccess == true) {
            buildFlag(task.texture as MpTexture)
        }
        context.location.onChange.add(changeListener)
    }

    private fun detectCountryCode(): String {
        // Falls back to "us" when the location has no country code.
        return context.location.requireInfo().findCountryCode() ?: "us"
    }

    private fun isQuestionableRegion(): Boolean {
        return context.location.requireInfo().isQuestionableRegion()
    }

    private fun startLoad(countryCode: String) {
        // The previous task is cancelled first, so an older request is not left running alongside
        // the new one.
        loadTask?.cancel()
        val task = createLoadTask(countryCode)
        task.start()
        loadTask = task
    }

    private fun createLoadTask(countryCode: String): TextureTask {
        val path = "flag/256/" + countryCode + ".png"
        // The cached flag stays valid for a week
        val task = AppdataTextureTask(renderer, path, 604800000L)
        task.quality = 4
        // On start the task is registered with the landscape.
        task.onStartSignal.add { _ -> landscape.addTask(task) }
        task.onFinishSignal.addOnce(FlagLoadListener(task, countryCode))
        return task
    }

    private fun releaseFlag() {
        // Callers must check flagSprite first; this throws when no flag is shown.
        if (flagSprite == null) throw IllegalStateException("myFlag is null")
        flagAnimator?.let { animator ->
            animator.stopIfRunning()
            flagAnimator = null
        }
        // Removes the pole and flag sprite that buildFlag added.
        getContainer().removeChildren()
        flagSprite = null
        countryCode = null
    }

    private fun buildFlag(texture: MpTexture) {
        val scale = stageScale
        val poleWidth = this.poleWidth * scale
        // The pole runs from the anchor to the base: with scaledZ 450 and scaledAnchorY 150 it is
        // 300 high, with its top at y -300.
        val poleHeight = scaledZ.toFloat() - scaledAnchorY
        val pole = Rectangle()
        pole.y = scaledAnchorY.toFloat() - scaledZ
        pole.setSize(poleWidth, poleHeight)
        val color = poleColor
        pole.color = color
        getContainer().addChild(pole)
        val flagHeight = (flagSize * scale).toInt()
        // The width keeps the texture's aspect: flagSize 40 at scale 1.5 gives height 60, and a
        // 256 by 128 texture then gives width 120.
        val flagWidth = ((flagHeight * texture.width).toFloat() / texture.height).toInt()
        val size = context.scaleFactor()
        val mySprite = FlagSprite(texture)
        mySprite.y = scaledAnchorY.toFloat() - scaledZ
        mySprite.setSize(flagWidth, flagHeight)
        mySprite.setScaleFactor(size)
        getContainer().addChild(mySprite)
        flagSprite = mySprite
        updateColorTransform()
        // The rising animation runs only when the date check passes and animation is enabled.
        if (context.info.day.isNotableDate(5) && context.isAnimationEnabled()) {
            val animator = FlagAnimator(this@FlagView)
            animator.start()
            flagAnimator = animator
        }
    }

    private fun updateColorTransform() {
        val scale = context.scaleFactor()
        // Requires both a flag sprite and a display object; it is called only after buildFlag has
        // set the sprite.
        val sprite = flagSprite ?: throw IllegalStateException("Required value was null.")
        val dob = dob ?: throw IllegalStateException("Required value was null.")
        sprite.setScaleFactor(scale)
        val it = dob.requestColorTransform()
        // The tint toward white by tintStrength comes first, then the depth-based color from the
        // context is multiplied in.
        ColorTransforms.tint(it, 0xFFFFFF, tintStrength)
        context.fillColorTransform(colorTransform, pseudoZ, null)
        ColorTransforms.multiply(it, colorTransform, it)
        dob.applyColorTransform()
    }

    private inner class FlagLoadListener(private val task: AppdataTextureTask, private val code: String) : ObjectEventListener<TaskEvent> {

        override fun onEvent(value: TaskEvent) {
            // Failed loads leave the current flag and countryCode untouched.
            if (!task.isSuccess) return
            val texture = task.texture as MpTexture
            // createFromData runs on the renderer's thread and is skipped if the texture was
            // disposed by then.
            renderer.threadController.post { releaseTexture(texture) }
            if (flagSprite != null) releaseFlag()
            countryCode = code
            // When not attached the flag is not built now; onAttachDob builds it from loadTask
            // later.
            if (attached) {
                buildFlag(texture)
            }
        }

        private fun releaseTexture(texture: MpTexture) {
            if (texture.isDisposed) return
            texture.createFromData()
        }
    }
}
