/*
 * Shows a photo landscape: a PhotoLoadTask loads the photo and its extra textures, and its finish
 * callback builds a rotated DisplayContainer around a PhotoSprite and adds it to the stage root. A
 * render-frame listener starts the load once the view is attached, and detaching cancels an
 * unfinished load. While the view is on stage, a ticker listener moves the parallax viewpoint
 * around a circle. An optional WaterLayer reflects the sky and the photo sprite. A fade timer
 * tints the content in from alpha 0 to 1 over a stub below the horizon, and onDispose releases
 * every texture the view took from the task.
 */
package app.photo

import app.services.CrashlyticsFacade
import graphics.RsBitmap
import color.ColorTransforms
import build.BuildFlags
import ui.widgets.FlowGroup
import geom.Vector2
import landscape.element.SkyColorTintElement
import landscape3.Landscape
import landscape3.LandscapeReflection
import landscape3.LandscapeView
import landscapecontext.FrameDelta
import core.Log
import core.Platform
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.task.Task3
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask
import app.time.GuideTimer
import water.WaterLayer
import water.WaterLayerLoadTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.ParallaxInfo
import yo.lib.mp.model.options.GeneralOptions
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Landscape view for photo landscapes.
 *
 * @see [PhotoLandscape]
 */
class PhotoLandscapeView(landscape: Landscape, info: LandscapeViewInfo) : LandscapeView(landscape, info) {

    /**
     * Set in onInit from the landscape info id and used as the server key in
     * createLandscapeFileTask; reading it before onInit throws.
     */
    private lateinit var myLandscapeId: String
    /**
     * The current load. It is set by createPreloadTask, onAttached or restartPhotoLoad, cleared by
     * a successful finish, and cancelled and cleared on detach.
     */
    private var myPhotoLoadTask: PhotoLoadTask? = null
    /**
     * Photo texture from the finished load. It supplies the width for computeParallaxOffset and
     * the water layer's auxTexture, and is disposed in disposeContent.
     */
    private var myBaseContainer: MpTexture? = null
    /**
     * Taken from task.photoMask and sampled by hitTestPoint. Its presence, together with
     * manifest.wantSky, turns on fitToScreen.
     */
    private var myDepthMap: RsBitmap? = null
    /**
     * These three task textures are owned by the view once the load finishes and are disposed in
     * disposeContent; the first two go to PhotoSprite, the third is the water mask.
     */
    private var myLandSprite: MpTexture? = null
    private var mySkySprite: MpTexture? = null
    private var myOverlaySprite: MpTexture? = null
    /**
     * Root of the loaded photo; non-null means a photo is built, which many methods use as their
     * guard.
     */
    private var myContent: DisplayContainer? = null
    /**
     * Receives focus, offset and parallax; updateDobTransform and showWaterLayer throw if it is
     * null.
     */
    private var myParallaxSprite: PhotoSprite? = null
    /**
     * Pending water load; attachWaterLayer and onWaterTaskFinished consume it and set it back to
     * null.
     */
    private var myWaterTask: WaterLayerLoadTask? = null
    /**
     * Non-null is how applyWaterOptions judges water to be visible.
     */
    private var myWaterLayer: WaterLayer? = null
    /**
     * Reflection entry for the water layer; detachWaterLayer throws if it is null.
     */
    private var myWaterLayerEntry: WaterLevelSprite? = null

    /**
     * Placeholder shown below the horizon while the photo fades in
     */
    private var myLandscapeStub: SkyColorTintElement? = null
    /**
     * Non-null only while the fade-in runs.
     */
    private var myFadeTimer: GuideTimer? = null

    /**
     * Parallax effect enabled/disabled.
     */
    private var myParallaxEnabled = false
    /**
     * When non-null, replaces the manifest radiusFactor in computeParallaxOffset.
     */
    private var myManualOffset: Vector2? = null
    /**
     * Set when a render frame wants a load while the view is detached; onAttachDob consumes it.
     */
    private var myPendingLoad = false
    /**
     * Passed to each new load task as its mipmap flag.
     */
    private var myUseTextureFilter = false
    /**
     * NaN means no override; any other value replaces the rotation speed in updateParallaxState.
     */
    private var mySpeedOverride = Float.NaN


    /**
     * Replaced by the content's own transform on every updateColorTransform call.
     */
    private var myColorTransform = ColorTransforms.create()
    /**
     * Tint strength from 0 to 1; it stays at 1 except during the fade-in.
     */
    private var myFadeAlpha = 1f
    private var myStubIndex = -1

    /**
     * Overrides manifest's parallax focus value unless it is NaN.
     */
    private var myFocusOverride = Float.NaN

    /**
     * Current value of parallax viewpoint direction in degrees (0-359)
     */
    private var myCurrentAngle = 0f

    /**
     * Parallax viewpoint angle movement speed in RPS (rotations per second)
     */
    private var myRotationSpeed = 0f

    /**
     * Forces the parallax effect when the sky sprite is present
     */
    private var myForceParallax = false

    /**
     * Listens to delta changes in context
     */
    private val myContextDeltaListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val d = value.data as FrameDelta
            // Parallax state is only re-evaluated when the frame delta reports a change.
            if (d.changed) {
                updateParallaxState()
            }
        }
    }

    /**
     * Listens to ticks to rotate the parallax viewpoint
     */
    private val myRotationListener = object : EventListener<Long> {
        override fun onEvent(value: Long) {
            // Example: a 16 ms tick at 0.1 RPS gives dt 0.016 s and 0.016 × 360 × 0.1 = 0.576
            // degrees per tick, so a full turn takes 10 s.
            val dt = context.stage.ticker.deltaMs / 1000f
            val deg = dt * 360 * myRotationSpeed
            myCurrentAngle = (myCurrentAngle + deg) % 360
            // The angle becomes a point on the unit circle, so the parallax input always has
            // length 1.
            val worldX = cos(myCurrentAngle * PI / 180).toFloat()
            val worldY = sin(myCurrentAngle * PI / 180).toFloat()
            setParallax(worldX, worldY)
        }
    }

    private var myReflectionContainer: LandscapeReflection? = null

    /**
     * Listens for renderer frame events to start the photo load
     */
    private val myRenderListener: () -> Unit = { startPhotoLoadWhenReady() }

    private val myFadeListener = object : EventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            // The listener is registered only while myFadeTimer is set, so a null value here
            // breaks that pairing.
            val timer = myFadeTimer ?: throw IllegalStateException("Required value was null.")
            // Example: at 16 ms ticks each step adds 16/600 ≈ 0.027, so the alpha passes 1 after
            // about 38 ticks, roughly 600 ms.
            myFadeAlpha += timer.deltaMs / 600f
            if (myFadeAlpha > 1) {
                // Clamps the alpha, stops the timer and drops the stub once the photo is fully
                // faded in.
                myFadeAlpha = 1f
                timer.stop()
                timer.onTick.remove(this)
                myFadeTimer = null
                val stub = myLandscapeStub
                if (stub != null) {
                    stub.dispose()
                    myLandscapeStub = null
                }
            }
            // Runs on every tick, including the final clamped one.
            updateColorTransform()
        }
    }

    /**
     * Listens for task start: adds task to landscape tasks
     */
    private val photoStartListener: (TaskEvent) -> Unit = { e ->
        landscape.addTask(e.task)
    }

    /**
     * Listens for task completion
     */
    private val photoFinishListener = Task2.FinishCallback { e: TaskEvent ->
        if (Platform.getThreadController() == null) {
            // Records diagnostics when no thread controller is current, then carries on.
            CrashlyticsFacade.setString("stage.threadController", getStage2().threadController.toString())
            CrashlyticsFacade.recordException(IllegalStateException("current threadController is null"))
        }

        val task = e.task as PhotoLoadTask
        // Unhooks both listeners so this task cannot call back again.
        task.onStartSignal.remove(photoStartListener)
        task.onFinishCallback = null
        // A task that did not succeed stays in myPhotoLoadTask as finished, so the next render
        // frame's startPhotoLoadWhenReady may start a new one.
        if (!task.isSuccess) {
            return@FinishCallback
        }
        // Cleared before the disposal checks so that an early return still leaves no task held.
        setPhotoLoadTask(null)
        // A disposed view or thread controller only records diagnostics; no content is built and
        // the task's textures are not taken.
        if (isDisposed) {
            CrashlyticsFacade.setBoolean("attached", isAttached)
            CrashlyticsFacade.setBoolean("cancelled", task.isCancelled)
            CrashlyticsFacade.recordException(IllegalStateException("PhotoLandscapeView is already disposed"))
            return@FinishCallback
        }

        if (getStage2().threadController.isDisposed) {
            CrashlyticsFacade.setBoolean("attached", isAttached)
            CrashlyticsFacade.setBoolean("cancelled", task.isCancelled)
            CrashlyticsFacade.recordException(IllegalStateException("landscape.threadController is already disposed"))
            return@FinishCallback
        }

        // A fresh container for each completed load; myContent is set before anything that depends
        // on it, such as createReflectionContainer.
        val content = DisplayContainer()
        content.name = "land.content"
        myContent = content

        val texture = task.photoTexture ?: throw IllegalStateException("Required value was null.")
        setBaseContainer(texture)
        // The shown view's photo gives the landscape its colours.
        if (landscape.model === this) landscape.taskQueue.colors = texture.params.colors
        // From here on the view owns these task outputs; disposeContent releases them.
        myDepthMap = task.photoMask
        myLandSprite = task.depthTexture
        mySkySprite = task.parallaxTexture
        myOverlaySprite = task.waterMaskTexture

        val depthInfo = info.manifest.depthInfo
        val sprite = PhotoSprite(context, depthInfo, texture, myLandSprite, mySkySprite)
        myParallaxSprite = sprite
        // The focus is the override if it is set, otherwise the manifest value, otherwise 0.
        sprite.setFocus(getParallaxFocus())
        content.addChild(sprite)

        // Must run after myParallaxSprite and myBaseContainer are set, because
        // computeParallaxOffset reads both.
        applyParallaxOffset()

        val rotation = info.manifest.rotation
        // Rejects values such as 45 before the when, which handles only 0, 90, 180, 270 and 360;
        // other multiples of 90, such as -90 or 450, fall to else and throw.
        if (rotation % 90 != 0) {
            throw RuntimeException("Rotation must be a multiple of 90, rotation=$rotation")
        }

        val pos = Vector2()

        // Rotating about the top-left corner moves the image out of the positive quadrant, and
        // this shift moves it back. Example: a 400×300 texture at 90 degrees spans x from -300 to
        // 0, so x = 300 restores it; 180 degrees needs both width and height.
        when (rotation) {
            0 -> {
                pos.values[0] = 0f
                pos.values[1] = 0f
            }
            90 -> {
                pos.values[0] = texture.height.toFloat()
                pos.values[1] = 0f
            }
            180 -> {
                pos.values[0] = texture.width.toFloat()
                pos.values[1] = texture.height.toFloat()
            }
            270 -> {
                pos.values[0] = 0f
                pos.values[1] = texture.width.toFloat()
            }
            360 -> {
                pos.values[0] = 0f
                pos.values[1] = 0f
            }
            else -> {
                throw RuntimeException("Unexpected rotation value=$rotation")
            }
        }

        // Converts degrees to radians; for example, 90 becomes about 1.5708.
        content.rotation = (rotation * PI / 180.0).toFloat()
        content.x = pos.values[0]
        content.y = pos.values[1]

        // The size is taken from the unrotated texture, and the aspect from the scale the task
        // chose.
        setWidth(texture.width)
        setHeight(texture.height)
        setAspect(task.scale)

        fitToScreen = info.manifest.wantSky && getDepthMap() != null

        // A detached view keeps the built content off stage; onAttached adds it later and attaches
        // the water then.
        if (!isAttached) {
            return@FinishCallback
        }
        // The water layer is attached after the content is on stage, then the root is refreshed
        // and the parent FlowGroup relaid out; the cast throws if the parent is not a FlowGroup.
        stageRoot.getContainer().addChild(content)
        attachWaterLayer()
        landscape.refreshRoot()
        (landscape.parent as FlowGroup).relayout()

        // Either starts the fade-in or shows the photo at full alpha at once.
        updateLandscapeStub()
    }

    /**
     * Creates the preload task for the photo and, if shown, the water layer
     */
    override fun createPreloadTask(): Task2 {
        // Groups the photo load with an optional water load so that both preload together.
        val result = Task3()
        result.name = "PhotoLand.preloadTask"

        val landscape = this.landscape as PhotoLandscape
        if (!landscape.infoLoaded) {
            throw IllegalStateException("Manifest is not loaded yet")
        }

        val task = createPhotoLoadTask()
        // Throws if a load is already held, so preload must come before any other load start.
        check(myPhotoLoadTask == null)
        myPhotoLoadTask = task
        result.add(task)

        // The water task is created only when the option is on and the manifest has water;
        // attachWaterLayer consumes it later.
        if (GeneralOptions.toShowWaterInPhotoLandscapes && landscapeViewInfo.manifest.water != null) {
            val waterLayer = WaterLayer(this)
            val waterTask = WaterLayerLoadTask(waterLayer)
            result.add(waterTask)
            myWaterTask = waterTask
        }
        // The group is wrapped in a TimeoutTask with a 2000 ms limit.
        return TimeoutTask(2000L, result)
    }

    override fun onInit() {
        super.onInit()

        // Fixed camera settings for photos: no overlap until the parallax offset is known, pan
        // locked, and aspect 1 until the load sets the real scale.
        setOverlap(0f, 0f)
        panLocked = true
        setDamping(1f)
        setDampingStart(1000f)
        registerSource(skyModel)
        registerSource(stageRoot)
        setAspect(1f)

        // Both the info and its id are required; a null for either throws here.
        val info = landscape.landscapeInfoOrNull ?: throw IllegalStateException("Required value was null.")
        myLandscapeId = info.id ?: throw IllegalStateException("Required value was null.")
    }

    override fun onAttached() {
        super.onAttached()
        // Content that was built while detached, or dropped from its parent, is re-added to the
        // stage, and water and tint are re-applied.
        if (myContent != null) {
            if (myContent!!.parent == null) {
                stageRoot.getContainer().addChild(myContent!!)
                attachWaterLayer()
            }
            updateColorTransform()
            applyWaterOptions()
        } else {
            // Starts a load only if none is held, for example when createPreloadTask already made
            // one.
            if (myPhotoLoadTask == null) {
                val task = createPhotoLoadTask()
                task.start()
                myPhotoLoadTask = task
            }
        }
    }

    override fun onAttachDob() {
        super.onAttachDob()

        // Context changes drive updateParallaxState, which also runs once now to set up the
        // initial state.
        context.onChange.add(myContextDeltaListener)
        updateParallaxState()
        if ((landscape as PhotoLandscape).isDisposed) {
            Log.warning("landscape is already disposed")
        }
        // Options listeners are added on the main thread; onOptionsChange then hops back to the
        // landscape thread.
        Platform.getMainThreadController().post { YoModel.options.onChange.add(::onOptionsChange) }
        // Runs a load that startPhotoLoadWhenReady deferred while the view was detached.
        if (myPendingLoad) {
            myPendingLoad = false
            restartPhotoLoad()
        }
    }

    override fun onDetach() {
        // Cancels an unfinished load; after reattach a new one starts through onAttached or the
        // render listener.
        if (myPhotoLoadTask != null) {
            myPhotoLoadTask!!.cancel()
            myPhotoLoadTask = null
        }
        context.onChange.remove(myContextDeltaListener)
        // The rotation listener may or may not be registered, depending on the last parallax
        // state.
        if (context.stage.ticker.onTick.contains(myRotationListener))
            context.stage.ticker.onTick.remove(myRotationListener)
        Platform.getMainThreadController().post { YoModel.options.onChange.remove(::onOptionsChange) }
        super.onDetach()
    }

    override fun onDispose() {
        Log.info("PhotoLand.doDispose(), id=" + landscape.landscapeInfoOrNull?.id)

        // The render listener added in onStart stays until dispose, so it is removed here first.
        val renderer = this.renderer
        if (renderer.frameEvent.contains(myRenderListener)) {
            renderer.frameEvent.remove(myRenderListener)
        }

        myReflectionContainer?.dispose()

        // Releases the water resources before the content they use.
        if (myWaterTask != null) {
            if (myWaterTask!!.isRunning) {
                myWaterTask!!.cancel()
            }
            myWaterTask = null
        }

        if (myWaterLayer != null) {
            // detachWaterLayer throws unless both the reflection entry and the reflection
            // container exist.
            detachWaterLayer(myWaterLayer!!)
            myWaterLayer = null
        }

        if (myContent != null) {
            disposeContent()
        }
    }

    override fun onStart() {
        // From now on, every frame calls startPhotoLoadWhenReady, which returns early once a photo
        // is built or loading.
        renderer.frameEvent.add(myRenderListener)
    }

    override fun onUpdate(delta: FrameDelta) {
        // Only full or light changes affect the tint.
        if (delta.all || delta.light) {
            updateColorTransform()
        }
    }

    /**
     * Creates download task for a landscape file. The file name gets the view id prefix,
     * "<id>_<fileName>".
     */
    fun createLandscapeFileTask(fileName: String): FileDownloadClientTask {
        // Example: view id "v2" and file "photo.jpg" give "v2_photo.jpg"; a null view id keeps
        // "photo.jpg".
        var name = fileName

        val id = landscapeViewInfo.id
        if (id != null) {
            name = id + "_" + fileName
        }

        return LandscapeServer.createFileDownloadTask(myLandscapeId, name)
    }

    /**
     * Applies the parallax offset and focus to the photo sprite.
     */
    override fun updateDobTransform() {
        // Before a photo is built there is nothing to move.
        if (myContent == null) {
            return
        }

        val input = parallaxInput()
        // Parallax needs both the context's permission and the view's own flag.
        val shouldParallax = context.isParallaxAllowed() && myParallaxEnabled

        val sprite = myParallaxSprite ?: throw IllegalStateException("Required value was null.")
        if (shouldParallax) {
            val worldScale = stageScale
            val focusVector = focusVector()
            val factor = getParallaxFactor(scale)

            var offsetX = 0f
            var offsetY = 0f
            if (focusVector != null) {
                // The focus y is negated. Example: focus (0.2, 0.1), worldScale 2 and factor 0.5
                // give an offset of (0.2, -0.1).
                offsetX = focusVector.values[0] * worldScale * factor
                offsetY = -focusVector.values[1] * worldScale * factor
            }
            sprite.setOffset(offsetX, offsetY)
            sprite.setParallax(input.values[0] * worldScale * factor, input.values[1] * worldScale * factor)
        } else {
            // When parallax is off, both offset and parallax are reset so the photo rests at its
            // origin.
            sprite.setParallax(0f, 0f)
            sprite.setOffset(0f, 0f)
        }
    }

    /**
     * Returns 0 when there is no depth map, the sprite is off stage, the bitmap is not
     * single-component, or the local y is negative.
     */
    override fun hitTestPoint(stageX: Float, stageY: Float): Float {
        val sprite = myParallaxSprite
        val depthMap = myDepthMap
            ?: return 0f

        if (sprite == null || !sprite.isOnStage) {
            return 0f
        }

        if (depthMap.components() != 1) {
            return 0f
        }

        // Transforms stage coordinates into the local coordinates
        val point = Vector2(stageX, stageY)
        sprite.globalToLocal(point, point)
        // toInt truncates toward zero, so a local y of -0.5 becomes 0 and passes the check.
        val w = point.values[0].toInt()
        val h = point.values[1].toInt()
        if (h < 0) {
            return 0f
        }
        // Masks the sample to its low byte and inverts it: 0 gives 1, 255 gives 0, and 51 gives
        // 0.8.
        return (1 - (255 and depthMap.sample(w, h, 1)) / 255f)
    }

    fun getDepthMap(): RsBitmap? {
        return myDepthMap
    }

    fun getPhotoLoadTask(): PhotoLoadTask? {
        return myPhotoLoadTask
    }

    fun getBaseContainer(): MpTexture? {
        return myBaseContainer
    }

    /**
     * Turns parallax effect on and off.
     */
    fun setParallaxEnabled(value: Boolean) {
        // Skips the transform update when the value is unchanged.
        if (myParallaxEnabled == value) {
            return
        }
        myParallaxEnabled = value
        updateDobTransform()
    }

    fun setPhotoLoadTask(value: PhotoLoadTask?) {
        myPhotoLoadTask = value
    }

    fun setBaseContainer(baseContainer: MpTexture?) {
        myBaseContainer = baseContainer
    }

    fun setUseTextureFilter(avalue: Boolean) {
        myUseTextureFilter = avalue
    }

    private fun startPhotoLoadWhenReady() {
        // A photo that is loaded or still loading is kept.
        if (myContent != null || myPhotoLoadTask?.isFinished == false) return
        // A detached view defers the load through myPendingLoad until onAttachDob.
        if (isAttached) {
            restartPhotoLoad()
            return
        }
        myPendingLoad = true
    }

    private fun createPhotoLoadTask(): PhotoLoadTask {
        val loadTask = PhotoLoadTask(this)
        // Both the mipmap flag and the listeners must be set before the task is started.
        loadTask.setUseMipmaps(myUseTextureFilter)
        loadTask.onStartSignal.add(photoStartListener)
        loadTask.onFinishCallback = photoFinishListener
        return loadTask
    }

    private fun restartPhotoLoad() {
        // Drops any built photo before cancelling the old task; the new task then becomes the
        // current one.
        if (myContent != null) {
            disposeContent()
        }
        myPhotoLoadTask?.cancel()

        val task = createPhotoLoadTask()
        task.start()
        myPhotoLoadTask = task
    }

    private fun attachWaterLayer() {
        // A reflection container is only needed when a water task is pending; it requires
        // myContent.
        if (myWaterTask != null && myReflectionContainer == null) {
            createReflectionContainer()
        }

        if (myWaterTask == null) {
            return
        }
        // Hands the task's layer over to myWaterLayer. If the option was turned off in the
        // meantime, the layer is disposed instead of shown.
        myWaterLayer = myWaterTask!!.getWaterLayer()
        myWaterTask = null
        if (myWaterLayer == null) {
            return
        }
        if (GeneralOptions.toShowWaterInPhotoLandscapes) {
            showWaterLayer(myWaterLayer!!)
        } else {
            myWaterLayer!!.dispose()
            myWaterLayer = null
        }
    }

    private fun createReflectionContainer() {
        val parentDisplayObject = myContent ?: throw IllegalStateException("Required value was null.")
        val reflectionContainer = LandscapeReflection(context)
        myReflectionContainer = reflectionContainer
        // Index 0 puts the reflection below the photo sprite inside the content, and the sky
        // object is its first source.
        parentDisplayObject.addChildAt(reflectionContainer, 0)

        val sky = checkNotNull(skyModel.dob)
        val skySource = LandscapeReflection.Reflection(sky)
        reflectionContainer.addReflection(skySource)
    }

    private fun showWaterLayer(waterLayer: WaterLayer) {
        val parallaxSprite = myParallaxSprite ?: throw IllegalStateException("Required value was null.")
        // The photo sprite entry is registered with the reflection before the mask is checked.
        val waterLevelSprite = WaterLevelSprite(waterLayer, parallaxSprite)
        myWaterLayerEntry = waterLevelSprite

        val reflectionContainer = myReflectionContainer ?: throw IllegalStateException("Required value was null.")
        reflectionContainer.addReflection(waterLevelSprite)

        val mask = myOverlaySprite
        if (mask != null) {
            // A mask that has neither GL memory nor a source bitmap cannot be used, so the water
            // layer is dropped.
            if (!mask.isGlAllocated && mask.sourceBitmap == null) {
                waterLayer.dispose()
                myWaterLayer = null
                return
            }

            waterLayer.auxTexture = myBaseContainer
            waterLayer.maskTexture = mask
            waterLayer.reflection = reflectionContainer
            waterLayer.iceEnabled = GeneralOptions.toShowIceInPhotoLandscapes
            waterLayer.x = 0f
            waterLayer.y = 0f
            waterLayer.setSize(landscapeWidth.toFloat(), height2.toFloat())
            // On Android below SDK 24, subsurface, global foam and interactive water are turned
            // off; interactive water also needs GL 3 or higher.
            val isUsingPrebuildShaders = BuildFlags.osName == "Android" && BuildFlags.sdkVersion < 24
            waterLayer.subsurfaceEnabled = !isUsingPrebuildShaders
            waterLayer.beachEnabled = false
            waterLayer.deepWaterEnabled = false
            waterLayer.localFoamEnabled = true
            waterLayer.globalFoamEnabled = !isUsingPrebuildShaders
            waterLayer.shadowFoamEnabled = false
            waterLayer.interactiveEnabled = !isUsingPrebuildShaders and (GlCapabilities.instance.glVersion >= 3)
            waterLayer.snowEnabled = false

            myWaterLayer = waterLayer
            stageRoot.getContainer().addChild(waterLayer)
        }
    }

    private fun detachWaterLayer(waterLayer: WaterLayer) {
        // Removes the entry and disposes the layer but leaves the fields alone; callers clear
        // myWaterLayer.
        val waterLevelSprite = myWaterLayerEntry ?: throw IllegalStateException("Required value was null.")
        val reflectionContainer = myReflectionContainer ?: throw IllegalStateException("Required value was null.")
        reflectionContainer.removeReflection(waterLevelSprite)
        waterLayer.dispose()
    }

    fun updateLandscapeStub() {
        val renderer = getStage2().renderer
        // When the renderer needs a post-render pass there is no fade: the photo is shown at full
        // alpha and any stub is removed.
        if (renderer.needsPostRender()) {
            if (myLandscapeStub != null) {
                disposeLandscapeStub()
            }

            myFadeAlpha = 1f
            updateColorTransform()
            return
        }
        myFadeAlpha = 0f
        updateColorTransform()
        // Ticks every 16 ms, driving myFadeListener from alpha 0.
        val timer = GuideTimer(16L)
        timer.onTick.add(myFadeListener)
        timer.start()
        myFadeTimer = timer

        val stub = SkyColorTintElement(this)
        myLandscapeStub = stub
        // The stub starts one stage-scaled pixel above the horizon and reaches the bottom.
        // Example: horizon 500, height2 800 and stageScale 2 give y 498 and height 300.
        stub.y = horizonHeight - 1 * stageScale
        stub.setSize(landscapeWidth.toFloat(), (height2 - horizonHeight).toFloat())
        // Index 0 puts the stub behind everything in the stage root.
        stageRoot.getContainer().addChildAt(stub, 0)
    }

    private fun disposeLandscapeStub() {
        // Throws on null; callers check for it first.
        if (myLandscapeStub == null) {
            throw IllegalStateException("myLandscapeStub is null")
        }
        myLandscapeStub!!.dispose()
        myLandscapeStub = null
    }

    private fun disposeContent() {
        if (myContent == null) {
            throw IllegalStateException("myContent is null")
        }
        // The fade timer is stopped before its stub and the content are disposed, so no tick
        // touches freed objects.
        if (myFadeTimer != null) {
            myFadeTimer!!.stop()
            myFadeTimer!!.onTick.remove(myFadeListener)
            myFadeTimer = null
        }
        if (myLandscapeStub != null) {
            disposeLandscapeStub()
        }
        val parent = myContent!!.parent
        parent?.removeChild(myContent!!)
        myContent!!.dispose()
        myContent = null
        if (myBaseContainer != null) {
            myBaseContainer!!.dispose()
            myBaseContainer = null
        }

        if (myDepthMap != null) {
            myDepthMap!!.dispose()
            myDepthMap = null
        }
        if (myLandSprite != null) {
            myLandSprite!!.dispose()
            myLandSprite = null
        }
        if (mySkySprite != null) {
            mySkySprite!!.dispose()
            mySkySprite = null
        }
        if (myOverlaySprite != null) {
            myOverlaySprite!!.dispose()
            myOverlaySprite = null
        }
    }

    private fun getParallaxFocus(): Float {
        val parallaxInfo = getParallaxInfo2()
        val parentValue = parallaxInfo?.focus ?: 0f
        // NaN means no override, so the manifest focus applies, or 0 without parallax info.
        return if (myFocusOverride.isNaN()) parentValue else myFocusOverride
    }

    private fun computeParallaxOffset(output: Vector2) {
        // Without a sprite the output is left unchanged.
        if (myParallaxSprite == null) {
            return
        }

        val texture = myBaseContainer ?: throw IllegalStateException("Required value was null.")
        val sensitivity = 0.05f // 5% of the photo width

        // Example: a 2000-pixel texture at stageScale 2 gives 1000 world units; 5% of that is 50,
        // and a radiusFactor of (0.4, 0.2) gives (20, 10).
        val baseParallaxContentWidth = texture.width / stageScale

        val baseMaxShiftWorldX = baseParallaxContentWidth * sensitivity
        val parallaxInfo = getParallaxInfo2()
        var dx = 0f
        var dy = 0f
        if (parallaxInfo != null) {
            // Parallax info without a radiusFactor throws.
            val radiusFactor = parallaxInfo.radiusFactor ?: throw IllegalStateException("Required value was null.")
            dx = radiusFactor.values[0] * baseMaxShiftWorldX
            dy = radiusFactor.values[1] * baseMaxShiftWorldX
        }
        val manualOffset = myManualOffset
        // A manual offset takes precedence over the manifest factor; with neither, the result is
        // (0, 0).
        if (manualOffset != null) {
            dx = manualOffset.values[0] * baseMaxShiftWorldX
            dy = manualOffset.values[1] * baseMaxShiftWorldX
        }
        output.values[0] = dx
        output.values[1] = dy
    }

    private fun getParallaxInfo2(): ParallaxInfo? {
        // Reads this view's manifest, while updateParallaxState reads the landscape's default
        // view.
        return landscapeViewInfo.manifest.parallaxInfo
    }

    private fun hasSkySprite(): Boolean {
        return mySkySprite != null
    }

    private fun onOptionsChange(value: Any?) {
        if (isDisposed) {
            return
        }
        // Options change on the main thread, and the water is updated on the landscape's thread.
        landscape.threadController.post { applyWaterOptions() }
    }

    private fun applyWaterOptions() {
        if (isDisposed) {
            return
        }
        if (landscapeViewInfo.manifest.water == null) {
            return
        }
        if (myWaterLayer != null) {
            // Ice follows the option even when visibility is unchanged.
            myWaterLayer!!.iceEnabled = GeneralOptions.toShowIceInPhotoLandscapes
        }
        val waterVisible = myWaterLayer != null
        // Returns when visibility already matches the option. Otherwise it starts a load with its
        // own finish callback, or cancels the load and removes the layer.
        if (waterVisible == GeneralOptions.toShowWaterInPhotoLandscapes) {
            return
        }
        if (GeneralOptions.toShowWaterInPhotoLandscapes) {
            if (myWaterTask == null) {
                val task = WaterLayerLoadTask(WaterLayer(this))
                task.setOnFinishCallbackFun { e: TaskEvent -> onWaterTaskFinished(task, e) }
                myWaterTask = task
                task.start()
            }
        } else {
            if (myWaterTask != null) {
                myWaterTask!!.cancel()
            }
            myWaterTask = null
            if (myWaterLayer != null) {
                detachWaterLayer(myWaterLayer!!)
            }
            myWaterLayer = null
        }
    }

    private fun onWaterTaskFinished(task: WaterLayerLoadTask, e: TaskEvent) {
        // Handles loads started by applyWaterOptions; the reflection container it may create
        // requires myContent.
        myWaterLayer = task.getWaterLayer()
        if (myReflectionContainer == null) {
            createReflectionContainer()
        }
        if (myWaterLayer != null) {
            showWaterLayer(myWaterLayer!!)
        }
        myWaterTask = null
    }

    private fun applyParallaxOffset() {
        val offset = Vector2()
        computeParallaxOffset(offset)
        // The offset becomes the overlap before the transform is refreshed.
        setOverlap(offset.values[0], offset.values[1])
        updateDobTransform()
    }

    private fun updateColorTransform() {
        val dob = myContent ?: return

        val night = landscapeViewInfo.manifest.isNight
        var landscapeColor = context.light.color
        // Night photos are not tinted by the light colour; only the fade alpha varies.
        if (night) {
            landscapeColor = 16777215 // 0xffffff
        }
        // The transform is requested from the content each time rather than kept from the last
        // call.
        myColorTransform = dob.requestColorTransform()
        ColorTransforms.applyTint(myColorTransform, landscapeColor, myFadeAlpha)
        dob.applyColorTransform()
    }

    /**
     * Updates the parallax rotation and turns the effect on and off depending on the state of the
     * context.
     */
    private fun updateParallaxState() {
        val landscapeInfo = landscape.landscapeInfoOrNull ?: throw IllegalStateException("Required value was null.")
        val manifest = landscapeInfo.manifest
        val viewInfo = manifest.defaultView
        val parallaxInfo = viewInfo.parallaxInfo

        // && binds tighter than ||, so either parallax info or the forced flag with a sky sprite
        // satisfies the last term.
        val enabled = panLocked && context.isAnimationEnabled() && context.isParallaxAllowed() && (parallaxInfo != null || myForceParallax && hasSkySprite())
        val frameTicks = context.stage.ticker.onTick
        setParallaxEnabled(enabled)
        if (enabled) {
            // Speed precedence: the default, then the manifest value, then a non-NaN override.
            myRotationSpeed = ParallaxInfo.SPEED_RPS
            if (parallaxInfo != null) {
                myRotationSpeed = parallaxInfo.speedRps
            }
            if (!mySpeedOverride.isNaN()) {
                myRotationSpeed = mySpeedOverride
            }
            if (!frameTicks.contains(myRotationListener)) {
                frameTicks.add(myRotationListener)
            }
        } else if (frameTicks.contains(myRotationListener)) {
            frameTicks.remove(myRotationListener)
            setParallax(0f, 0f)
        }
    }

    /**
     * Reflection entry for the photo sprite, shifted by the water horizon level and reflection shift
     */
    private class WaterLevelSprite(
        private val myWaterLayer: WaterLayer,
        sprite: PhotoSprite
    ) : LandscapeReflection.Reflection(sprite) {
        override fun getYOffset(): Float {
            // The reflection of the photo moves down by the horizon level plus the reflection
            // shift from the water config.
            return myWaterLayer.waterConfig.horizonLevel + myWaterLayer.waterConfig.reflectionShift
        }
    }
}
