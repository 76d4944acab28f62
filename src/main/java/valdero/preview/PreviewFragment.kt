/*
 * Shows a photo over a GL-rendered landscape in one of four modes: preview, horizon level, crop
 * and blur. Setup runs as a chain: initViews builds a composite task holding two empty tasks, and
 * creation of the GL surface selects a location. That leads to setupMoment, which adds a landscape
 * preload task and completes the first empty task; setPreviewBitmap completes the second. When the
 * composite finishes, the landscape is built on the GL thread, and the horizon, viewport and light
 * tint are then pushed to it from touch and layout events. The mode must be set before the view is
 * created, and the destroyed flag stops late async callbacks after teardown.
 */
package valdero.preview

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.LightingColorFilter
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import app.providers.ProviderRegistrar
import b5.ThreadHub
import ch.Dimens
import ch.Ids
import ch.Menus
import f5.InsetsUtil
import viewutil.TextViewUtil
import app.services.AnalyticsFacade
import device.DeviceInfo
import app.landscape.ValdeRoView
import time.TimeUtils as TimeUtil
import landscape2.LandscapeStage
import jh.PreviewBitmapFactory
import app.sound.AndroidSoundManager
import landscapecontext.LandscapeContext
import app.ui2.ViewAnimator
import landscape3.Landscape
import landscape3.LandscapeNest
import rs.lib.thread.AbstractGLThreadController
import photo.PhotoData
import rs.lib.mp.task.Task3 as CompositeTask
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import s7.BlurHelper
import app.logging.DebugLog
import valdero.IdEnum
import horizon.HorizonLevelFromMaskLoader
import core.AppHolder
import core.DebugFlags
import core.HostTask
import core.Log
import core.Threads
import i18n.Localizer
import yo.app.R
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.valdero.ui.view.PreviewPhotoView
import app.host3.Host
import app.resources2.ViewIds

/**
 * Subclasses hook in through onAfterPhotoLoad and onBeforeExit, and as the horizon listener of the
 * preview view this stage receives drags of the horizon thumb in onHorizonLevelChanged.
 */
abstract class PreviewFragment protected constructor(
    rs_lib_context: String?
) : Stage(rs_lib_context),
    PreviewPhotoView.HorizonLevelListener {
    /**
     * Called last in onPhotoDataLoaded, after the mode-specific setup and the options menu
     * refresh.
     */
    protected open fun onAfterPhotoLoad() {
        // Override in subclasses for custom post-load behavior
    }

    /**
     * Called only when isModified() is true, from finishWithCrop, openEditor, and the blur and
     * crop branches of onBackPressed.
     */
    protected open fun onBeforeExit() {
        // Override in subclasses for custom pre-exit behavior
    }

    /**
     * Decides which layouts initViews and onViewCreated inflate, which guide section, title and
     * menu are used, and how getHorizonYPosition finds the horizon.
     */
    enum class PreviewMode {
        MODE_PREVIEW,
        MODE_HORIZON_LEVEL,
        MODE_CROP,
        MODE_BLUR
    }

    /**
     * Non-null only while a HorizonLevelFromMaskLoader runs; loadHorizonLevel requires it to be
     * null and onDestroyView cancels it.
     */
    private var horizonLoadTask: Task? = null

    /**
     * blurRadius arrives already scaled from the manifest value (manifest radius * 24 + 1), and
     * both values are passed straight to BlurHelper.blur.
     */
    class BlurParams(
        val blurRadius: Float,
        val blurScale: Float
    )

    private var blurHelper: BlurHelper? = null
    /**
     * Stays null when the manifest blur radius is NaN, and applyBlurMask then composes with the
     * unblurred mask.
     */
    private var blurParams: BlurParams? = null
    private var mode: PreviewMode = PreviewMode.MODE_PREVIEW
    /**
     * Holds the same composite as initViews' local taskManager, so that setupMoment can add the
     * landscape preload task to it later.
     */
    private var loadTasks: CompositeTask? = null
    /**
     * Completed on the main thread by setupMoment, which keeps the composite open until the moment
     * model exists and the preload task has joined.
     */
    private var loadTask: EmptyTask? = null
    /**
     * Completed by the first setPreviewBitmap call, even a call with null, which crop mode makes
     * on purpose.
     */
    private var bitmapLoadTask: EmptyTask? = null
    /**
     * Set in onDestroyView and cleared in onCreateView; every async callback checks it before
     * touching views or the landscape.
     */
    private var destroyed: Boolean = false
    private var insetsView: View? = null
    /**
     * Set at the end of initLandscape. Until then scrolling is ignored and progress hiding is left
     * to onGlPreloadFinish.
     */
    private var landscapeReady: Boolean = false
    private var previewBitmap: Bitmap? = null
    private var gestureDetector: GestureDetector? = null
    /**
     * The local hour picked by swiping, kept in [0, 24) after the first scroll. The starting -1
     * feeds only into that first scroll.
     */
    private var horizonOffset: Float = -1f
    /**
     * Screen pixels per hour of swipe: a 1080 px wide bitmap gives 45 px per hour.
     */
    private var stepWidth: Float = 0f
    /**
     * Cleared in initViews and set in initLandscape once the landscape nest is on the stage;
     * updateSkyHorizon pushes the horizon only while it is true.
     */
    private var splashVisible: Boolean = false
    /**
     * 0 means onCreateOptionsMenu falls back to sky_eraser_main.
     */
    private var menuResId: Int = 0
    /**
     * Set by onBackPressed for sky-less photos with unsaved preview changes, and it makes
     * onPreDisplay discard the navigator changes.
     */
    private var cropPending: Boolean = false
    /**
     * True while the horizon level is being computed from the mask, which stops onGlPreloadFinish
     * from hiding the progress early.
     */
    private var horizonLevelPending: Boolean = false
    private lateinit var splashView: View
    /**
     * Set by finishWithCrop so that, in crop mode, onPreDisplay applies the changes instead of
     * discarding them.
     */
    private var cropFinished: Boolean = false
    private lateinit var location: Location
    private lateinit var momentModel: MomentModel
    private lateinit var landscapeContext: LandscapeContext
    /**
     * Built on the GL thread in initLandscape; the other members reach it only after
     * landscapeReady or the initialized check in onDestroyView.
     */
    protected lateinit var landscapeNest: LandscapeNest
    private lateinit var previewView: PreviewPhotoView
    private lateinit var glView: ValdeRoView
    private var cropButton: Button? = null

    /**
     * Registered on the preview view in horizon mode only, and it keeps the guide clear of the
     * thumb after each relayout.
     */
    private val layoutChangeListener: (View, Int, Int, Int, Int, Int, Int, Int, Int) -> Unit =
        { _, _, _, _, _, _, _, _, _ ->
            if (mode == PreviewMode.MODE_HORIZON_LEVEL) {
                positionGuideSection()
            }
        }

    /**
     * Receives window coordinates in positionGuideSection and is reused on each call.
     */
    private val locationBuffer = IntArray(2)

    /**
     * A new Location is built per surface creation, and loading is handed to the main controller
     * so that location selection runs there.
     */
    private val surfaceCreatedListener: () -> Unit = {
        DebugLog.log(craslyticsKey, "onEvent: onSurfaceCreated")
        if (!destroyed) {
            location = Location(getLocationManager(), "valdeRoPreview")
            Threads.getMainController().enqueue { loadLocation() }
        }
    }

    /**
     * destroyed is checked both here and inside the select callback, because the view can be torn
     * down while the location is still selecting.
     */
    private fun loadLocation() {
        if (destroyed) {
            return
        }
        location.select("2640729", object : HostTask {
            override fun run() {
                if (destroyed) {
                    return
                }
                setupMoment()
            }
        })
    }

    /**
     * Runs once the location is selected and creates the moment model that initLandscape later
     * needs.
     */
    private fun setupMoment() {
        val localMomentModel = MomentModel(location, "Preview moment model")
        momentModel = localMomentModel
        if (mode == PreviewMode.MODE_HORIZON_LEVEL) {
            // Horizon level is edited at the moment of sunrise of the current local day
            val timeMs = localMomentModel.day.getSunRiseSetTime().getRiseTime()
            // The moment is set to the start of today in the moment's own time zone plus the rise
            // time from the day's sunrise/sunset data.
            val dayStartMs = TimeUtil.getDayStart(TimeUtil.getLocalTimeNow(momentModel.moment.timeZone))
            momentModel.moment.setLocalTime(dayStartMs + timeMs)
            momentModel.moment.apply()
        }
        // The preload task joins the composite before loadTask is marked done, so the composite
        // still has unfinished work when the preload is added.
        val landscapeSetupTask = LandscapeStage.getInstance().getLandscapeRepository().createPreloadTask()
        loadTasks?.add(landscapeSetupTask)
        ThreadHub.getInstance().getMainThread().enqueue { loadTask?.done() }
    }

    /**
     * The composite's finish callback. It bails out after teardown and otherwise moves to the GL
     * thread, where the landscape is built first and the horizon is then applied to it.
     */
    private val loadFinishListener: Task.FinishCallback = object : Task.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (destroyed) {
                return
            }
            val threadController = glView.renderer.getThreadController()
            threadController.post {
                onGlPreloadFinish()
                updateSkyHorizon()
            }
        }
    }

    /**
     * Runs on the GL thread. In horizon mode with a level still loading, or with no bitmap yet,
     * hiding the progress is left to loadHorizonLevel or setPreviewBitmap.
     */
    private fun onGlPreloadFinish() {
        DebugLog.log(craslyticsKey, "glOnPreloadFinish")
        initLandscape()
        val modeVal = mode
        if (modeVal == PreviewMode.MODE_PREVIEW ||
            modeVal == PreviewMode.MODE_CROP ||
            (previewBitmap != null && !horizonLevelPending)
        ) {
            ThreadHub.getInstance().getMainThread().post {
                hideProgress()
                // With no bitmap outside crop mode there is nothing to preview, so the navigator
                // goes back, unless the fragment is already detached.
                if (previewBitmap == null && mode != PreviewMode.MODE_CROP) {
                    if (!isDetached) {
                        getNavigator().goBack()
                    }
                } else {
                    hideSplash()
                }
            }
        }
    }

    /**
     * Must be called before the view is created, because initViews and onViewCreated branch on the
     * mode.
     */
    fun setMode(newMode: PreviewMode) {
        mode = newMode
    }

    /**
     * Added to the stage's onResize in initLandscape so that the landscape viewport follows the
     * stage size.
     */
    private val renderListener: (Any?) -> Unit = { _: Any? ->
        updateViewport()
    }

    /**
     * The gesture detector exists only in preview and blur modes; in the other modes touches are
     * not consumed here.
     */
    private val touchListener = View.OnTouchListener { _, event ->
        if (gestureDetector != null) {
            gestureDetector!!.onTouchEvent(event)
        } else {
            false
        }
    }

    /**
     * Only stores the bitmap. In preview mode initViews then hands it to setPreviewBitmap, which
     * also shows it and completes bitmapLoadTask.
     */
    fun setPhotoBitmap(bitmap: Bitmap?) {
        previewBitmap = bitmap
    }

    private val gestureListener: GestureDetector.OnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down is what lets the detector go on to report the scroll events of
        // the same gesture.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (!landscapeReady) {
                return true
            }
            onUserInteraction()
            // Swiping moves the local hour around the 24-hour clock
            val offset = horizonOffset + (-distanceX / stepWidth)
            val hoursInDay = 24f
            // Kotlin's % keeps the sign of the dividend, hence the added 24 and the second %: 25
            // becomes 1 and -0.5 becomes 23.5.
            horizonOffset = (offset % hoursInDay + hoursInDay) % hoursInDay

            val glThread = landscapeNest.threadController

            // The moment and the landscape are updated on the landscape's own thread. The
            // resulting light color is then set on the UI thread as a multiply-only filter, so the
            // photo is tinted the way the landscape is lit.
            glThread.post {
                val landscapeContext = landscapeNest.context
                val contextMomentModel = landscapeContext.momentModel
                landscapeContext.moment.setLocalRealHour(horizonOffset)
                contextMomentModel.apply()
                landscapeContext.update()

                val lightColor = landscapeContext.light.getColor()
                activity?.runOnUiThread {
                    val cf = LightingColorFilter(lightColor, 0)
                    previewView.setColorFilter(cf)
                }
            }
            return true
        }
    }

    /**
     * old is the previous bitmap only when both bitmaps exist and differ. A null argument keeps
     * the current bitmap but still completes bitmapLoadTask and refreshes the layout hooks.
     */
    fun setPreviewBitmap(bitmap: Bitmap?) {
        DebugLog.log(craslyticsKey, "onPreviewReady")
        val tmp = previewBitmap
        val old = if (tmp == null || bitmap == null || tmp == bitmap) null else previewBitmap
        TextViewUtil.doOnLayout(previewView) {
            if (activity != null) {
                updateForwardButton()
            }
        }
        previewView.setPreviewChanged { fitGlViewToPhoto() }
        if (bitmap != null) {
            previewBitmap = bitmap
            previewView.setPhoto(bitmap)
        }
        previewBitmap?.let {
            // Recomputes the pixels per hour from whichever bitmap is now held.
            stepWidth = it.width / 24f
        }
        val task = bitmapLoadTask
        if (task != null && !task.isFinished) {
            task.done()
        }
        // Recycled only after setPhoto has switched the view to the new bitmap.
        old?.recycle()

        if (mode == PreviewMode.MODE_HORIZON_LEVEL) {
            previewView.setHorizonLevelListener(this)
            val info = getPhotoData()
            val defaultView = getLandscapeInfo().manifest.defaultView
            val preset = defaultView.isHorizonLevelSet
            // The manifest keeps the level in units divided by the photo scale here and multiplied
            // back in saveHorizonLevel: a stored 1200 with scale 2 shows at 600.
            var horizonLevel = defaultView.horizonLevel.toFloat() / info.scale
            // Without a preset level the thumb starts at half the photo height while the real
            // level is computed from the mask.
            if (!preset) {
                val photo = info.photo ?: throw IllegalStateException("Required value was null.")
                horizonLevel = (photo.height / 2).toFloat()
                previewView.setHorizonLevelChanged(true)
            }
            previewView.setHorizonLevel(horizonLevel)
            if (!preset) {
                horizonLevelPending = true
                loadHorizonLevel()
            }
            // If the landscape was built before the bitmap arrived, onGlPreloadFinish could not
            // end the progress, so it ends here.
            if (landscapeReady) {
                hideProgress()
                hideSplash()
            }
        }
    }

    private fun onCropButtonClick(v: View?) {
        if (getPhotoData() != null) {
            onForwardPressed()
        }
    }

    override fun getTitle(): String? {
        return when (mode) {
            PreviewMode.MODE_HORIZON_LEVEL -> Localizer.translate("Horizon Level")
            PreviewMode.MODE_CROP -> Localizer.translate("Pan and Crop")
            // Blur mode titles the step by whether the photo has sky.
            PreviewMode.MODE_BLUR -> if (getPhotoData().hasSky()) Localizer.translate("Sky edge") else Localizer.translate("Edit Landscape")
            else -> Localizer.translate("Preview")
        }
    }

    override fun onPhotoDataLoaded(photoData: PhotoData) {
        super.onPhotoDataLoaded(photoData)
        DebugLog.log(craslyticsKey, "onPhotoDataLoaded")
        val info = photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val blurRadius = info.defaultView.manifest.maskBlurRadius
        val inputPhoto = photoData.photo ?: throw IllegalStateException("Required value was null.")
        // A NaN radius means the mask is not blurred. Otherwise a manifest radius of 0.5, for
        // example, gives 0.5 * 24 + 1 = 13.
        if (!blurRadius.isNaN()) {
            blurParams = BlurParams(
                blurRadius * 24f + 1f,
                info.defaultView.manifest.maskBlurScale
            )
        }
        if (mode == PreviewMode.MODE_HORIZON_LEVEL) {
            val inputMask = photoData.mask ?: throw IllegalStateException("Required value was null.")
            setPreviewBitmap(applyBlurMask(inputPhoto, inputMask, blurParams))
            showGuide(getGuideSection(), Localizer.translate("Set horizon level"))
            positionGuideSection()
            updateMaxHorizonThreshold()
            // Removing the listener before adding it keeps repeated loads from registering it
            // twice.
            previewView.removeOnLayoutChangeListener(layoutChangeListener)
            previewView.addOnLayoutChangeListener(layoutChangeListener)
        } else if (mode == PreviewMode.MODE_BLUR) {
            // Sky photos move on to another step and so get "Next"; sky-less photos finish here.
            if (photoData.hasSky()) {
                cropButton?.text = Localizer.translate("Next")
                menuResId = R.menu.sky_eraser_forward
            } else {
                cropButton?.text = Localizer.doneLabel()
                menuResId = Menus.sky_eraser_done
            }
        } else if (mode == PreviewMode.MODE_PREVIEW) {
            if (isPreviewStage()) {
                // Composes a preview only when none was supplied through setPhotoBitmap.
                if (previewBitmap == null && photoData.photo != null && photoData.mask != null) {
                    setPreviewBitmap(
                        PreviewBitmapFactory.compose(LandscapeIndexer.getIndex(info), photoData.photo, photoData.mask)
                    )
                }
            }
        } else if (mode == PreviewMode.MODE_CROP) {
            val applyBlur = previewBitmap == null && photoData.photo != null && photoData.mask != null
            val wantSky = info.manifest.defaultView.wantSky
            // Crop proceeds when no sky is wanted and a photo exists, or when a composite preview
            // still has to be built. The GL view is hidden when no sky is wanted.
            if ((!wantSky && photoData.photo != null) || applyBlur) {
                glView.visibility = if (wantSky) View.VISIBLE else View.INVISIBLE
                stepWidth = getCropContainer().width / 24f
                // Completes bitmapLoadTask and installs the layout hooks without replacing any
                // bitmap already held.
                setPreviewBitmap(null)
                val inputMask = photoData.mask
                if (inputMask != null && previewBitmap == null) {
                    // The composed bitmap becomes the preview when none is held yet.
                    setPreviewBitmap(applyBlurMask(inputPhoto, inputMask, blurParams))
                }
                cropButton?.text = Localizer.doneLabel()
                previewView.setInCropMode(true)
            }
        }
        // Rebuilds the options menu so that a menuResId chosen above takes effect.
        activity?.invalidateOptionsMenu()
        onAfterPhotoLoad()
    }

    /**
     * Sizes the GL view to the on-screen photo. It defaults to the full root view, and when the
     * mapped photo is narrower than the preview it takes the photo's size and is centered by half
     * the spare width: a 720 px photo in a 1080 px view moves it 180 px right.
     */
    private fun fitGlViewToPhoto() {
        if (previewView.getWidth() == 0) {
            // preview was not laid out yet
            return
        }
        val photo = previewView.getPhoto() ?: return
        val r = RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
        previewView.getPhotoToView().mapRect(r)
        val params = glView.getLayoutParams()
        val v = view ?: return
        val container = v.findViewById<View>(Ids.gl_container) as ViewGroup
        // Fills the GL container with opaque black behind the resized GL view.
        container.setBackgroundColor(-0x1000000)
        params.height = v.height
        params.width = v.width
        glView.setTranslationY(0f)
        glView.setTranslationX(0f)
        val lp = previewView.getLayoutParams()
        // Copying the horizontal margins keeps the GL view aligned with the preview view's photo.
        if (lp is ViewGroup.MarginLayoutParams && params is ViewGroup.MarginLayoutParams) {
            params.leftMargin = lp.leftMargin
            params.rightMargin = lp.rightMargin
        }
        if (r.width() < previewView.getWidth()) {
            params.height = r.height().toInt()
            params.width = r.width().toInt()
            val maxSwipe = previewView.getWidth() - r.width().toInt()
            glView.setTranslationX(maxSwipe / 2f)
            glView.setTranslationY(0f)
        }
        glView.setLayoutParams(params)
        // A new size moves the horizon on screen, so the landscape horizon, the guide and the
        // thumb limit are all refreshed.
        if (mode == PreviewMode.MODE_HORIZON_LEVEL) {
            updateSkyHorizon()
            positionGuideSection()
            updateMaxHorizonThreshold()
        }
    }

    private fun updateViewport() {
        val stage = glView.renderer.getStage()
        // A zero stage width means the stage is not laid out yet, and the viewport is left unset.
        if (stage.width != 0) {
            landscapeNest.setViewport(
                0f,
                0f,
                stage.width.toFloat(),
                stage.height.toFloat()
            )
        }
    }

    /**
     * Turns the horizon's Y position in view coordinates into a level inside the GL view by
     * subtracting its translationY: y 500 with translation 0 gives 500.
     */
    private fun applyHorizonPosition() {
        val y = getHorizonYPosition()
        val width = y - glView.translationY.toInt()
        // Crop and blur modes yield -1 here, so they never push a level.
        if (width < 0) return
        val landscape = landscapeNest.landscape
        // The landscape is only touched on its own thread, and the call is posted there when made
        // from elsewhere.
        if (!landscapeNest.threadController.isCurrentThread()) {
            landscapeNest.threadController.post {
                applyHorizonLevelToLandscape(landscape, width)
            }
        } else {
            applyHorizonLevelToLandscape(landscape, width)
        }
    }

    private fun applyHorizonLevelToLandscape(landscape: Landscape, level: Int) {
        val info = landscape.getInfo()
        if (info != null) {
            // The manifest is copied, changed and reassigned, followed by apply, instead of being
            // changed in place.
            val manifest = info.manifest.copy()
            manifest.defaultView.setHorizonLevel(level)
            info.manifest = manifest
            info.apply()
        }
        landscape.invalidate()
    }

    private fun hideSplash() {
        // Does nothing when the splash is already hidden, so it is safe to call from every path
        // that finishes loading.
        if (!TextViewUtil.isVisible(splashView)) {
            return
        }
        ViewAnimator.fadeOut(splashView)
    }

    private fun loadHorizonLevel() {
        DebugLog.debug(craslyticsKey, "loadHorizonLevel:")
        // Only one loader may run at a time; a second call while one is running fails this check.
        check(horizonLoadTask == null)
        showProgress()
        val info = getSession().getPhotoData()
        val task: Task = HorizonLevelFromMaskLoader(info)
        // Once the loader finishes, the level now in the manifest is shown on the thumb using the
        // same scale conversion as setPreviewBitmap.
        task.onFinishSignal.once { _: TaskEvent ->
            DebugLog.debug(craslyticsKey, "onHorizonLevelLoaded:")
            horizonLoadTask = null
            val defaultView = getLandscapeInfo().manifest.defaultView
            previewView.setHorizonLevel(defaultView.horizonLevel.toFloat() / getPhotoData().scale)
            updateSkyHorizon()
            horizonLevelPending = false
            // If the landscape is not ready yet, onGlPreloadFinish hides the progress instead, now
            // that the pending flag is cleared.
            if (landscapeReady) {
                hideProgress()
                hideSplash()
            }
        }
        horizonLoadTask = task
        task.start()
    }

    private fun updateSkyHorizon() {
        // Before initLandscape the nest does not exist, so the call is skipped and only logged.
        if (splashVisible) {
            applyHorizonPosition()
        } else {
            DebugLog.log(craslyticsKey, "updateSkyHorizon: stage NOT loaded yet")
        }
    }

    /**
     * Runs on the GL thread after the composite finishes, which guarantees that setupMoment
     * already set momentModel.
     */
    private fun initLandscape() {
        val stage = glView.renderer.getStage() ?: throw IllegalStateException("Required value was null.")

        val glc = glView.renderer
        val context = requireContext()
        val soundManager = AndroidSoundManager(context, "sound")

        landscapeContext = LandscapeContext(glc, momentModel, soundManager)
        ProviderRegistrar.register(landscapeContext)
        landscapeNest = LandscapeNest(landscapeContext)
        Log.i("PreviewFragment, landscapeNest=" + landscapeNest)
        stage.addChild(landscapeNest)
        updateViewport()
        stage.onResize.add(renderListener)
        splashVisible = true
        // The swipe hint is a view change, so it is enqueued on the main thread rather than shown
        // from the GL thread.
        if (mode == PreviewMode.MODE_PREVIEW) {
            scheduleSwipeHint()
        }
        applyHorizonPosition()
        // Set last, so that swipes are ignored until the nest is on stage and the horizon has been
        // applied.
        landscapeReady = true
    }

    private fun scheduleSwipeHint() {
        ThreadHub.getInstance().getMainThread().enqueue {
            showSwipeHint()
        }
    }

    private fun showSwipeHint() {
        showGuide(getGuideSection(), Localizer.translate("Swipe the screen to see weather changes over time"))
    }

    /**
     * commit decides whether saveHorizonLevel applies the manifest or only stores it.
     */
    override fun onHorizonLevelChanged(level: Float, commit: Boolean) {
        saveHorizonLevel(commit)
        updateSkyHorizon()
        positionGuideSection()
    }

    /**
     * Converts the thumb level back to manifest units by multiplying by the photo scale (600 * 2 =
     * 1200) and replaces the manifest with a modified copy.
     */
    private fun saveHorizonLevel(push: Boolean) {
        if (getPhotoData() == null) {
            return
        }
        val info = getPhotoData()
        val cloned = getLandscapeInfo().manifest.copy()
        // In debug builds, a copy that prints differently from the original fails loudly before it
        // can replace it.
        if (DebugFlags.debug && cloned.toString() != getLandscapeInfo().manifest.toString()) {
            throw IllegalStateException("manifests mismatch")
        }
        cloned.defaultView.setHorizonLevel((previewView.getHorizonLevel() * info.scale).toInt())
        getLandscapeInfo().manifest = cloned
        if (push) {
            getLandscapeInfo().apply()
        }
    }

    private fun finishWithCrop() {
        if (isModified()) {
            onBeforeExit()
        }
        // Must be set before exit so that onPreDisplay, in crop mode, applies the changes.
        cropFinished = true
        exit(false)
    }

    /**
     * Crop mode always finishes. The other modes open the next editor step only when the photo has
     * sky and the manifest wants sky.
     */
    private fun onForwardPressed() {
        val info = getPhotoData() ?: return

        if (mode == PreviewMode.MODE_CROP) {
            finishWithCrop()
            return
        }
        val item = info.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val view = item.manifest.defaultView
        if (!info.hasSky() || !view.wantSky) {
            finishWithCrop()
        } else {
            openEditor()
        }
    }

    private fun setupBlurButtons() {
        // The docked bottom button is used only on large screens in landscape; everywhere else the
        // side button in the blur container is used.
        val isLandscape = isLandscapeOrientation() && DeviceInfo.isLargeScreen()
        val v = view ?: return
        val panHintSection = v.findViewById<View>(R.id.blur_container)
        val docked = v.findViewById<View>(R.id.bottom_container).findViewById<View>(R.id.button)
        val side = panHintSection.findViewById<View>(R.id.right_button) as Button
        TextViewUtil.setVisible(docked, isLandscape)
        TextViewUtil.setVisible(side, !isLandscape)
        val button = if (isLandscape) docked as Button else side
        button.text = if (getPhotoData().hasSky()) Localizer.translate("Next") else Localizer.doneLabel()
        button.setOnClickListener(
            View.OnClickListener { clicked -> onBlurNextClick(clicked) })
    }

    private fun onBlurNextClick(v: View?) {
        onForwardPressed()
    }

    /**
     * Only portrait-shaped photos leave side room. The photo is fitted to the content height: a
     * 1500x3000 photo in a 1000 px tall area is 500 px wide on screen, and the leftover width must
     * hold the buttons section plus two edge gaps.
     */
    private fun hasRoomForSideButton(): Boolean {
        val photo = previewView.getPhoto() ?: return false
        if (photo.getHeight() <= photo.getWidth()) {
            return false
        }
        val v = view ?: return false
        val photoArea = v.findViewById<View>(ViewIds.main_content) ?: return false
        val sideSection = photoArea.findViewById<View>(Ids.buttons_section) ?: return false
        sideSection.measure(0, 0)
        // Despite its name, h holds the measured width of the buttons section.
        val h = sideSection.getMeasuredWidth()
        val gap = getResources().getDimensionPixelSize(Dimens.screen_edge_gap) * 2
        val photoWidthOnScreen =
            (photoArea.height.toFloat() / photo.getHeight() * photo.getWidth()).toInt()
        return photoArea.width - photoWidthOnScreen >= h + gap
    }

    /**
     * Acts only in horizon mode. Both buttons are hidden first, then exactly one is shown, and the
     * menu resource is chosen by the same sky rule as onForwardPressed.
     */
    private fun updateForwardButton() {
        if (mode == PreviewMode.MODE_HORIZON_LEVEL) {
            val orientation = getResources().configuration.orientation
            val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
            val v = requireView()
            val sideButton = v.findViewById<View>(R.id.preview_container).findViewById<View>(R.id.button) as Button
            TextViewUtil.setVisible(sideButton, false)
            val dockedButton = v.findViewById<View>(R.id.bottom_container).findViewById<View>(R.id.button) as Button
            TextViewUtil.setVisible(dockedButton, false)
            var button = sideButton
            if (!isLandscape || !DeviceInfo.isLargeScreen() || !hasRoomForSideButton()) {
                button = dockedButton
            }
            TextViewUtil.setVisible(button, true)
            button.setOnClickListener(View.OnClickListener { clicked -> onForwardClick(clicked) })
            val info = getPhotoData().landscapeInfo ?: throw IllegalStateException("Required value was null.")
            val view = info.manifest.defaultView
            if (!getPhotoData().hasSky() || !view.wantSky) {
                button.text = Localizer.doneLabel()
                menuResId = Menus.sky_eraser_done
            } else {
                button.text = Localizer.translate("Next")
                menuResId = R.menu.sky_eraser_forward
            }
        }
    }

    private fun onForwardClick(v: View?) {
        if (getPhotoData() != null) {
            onForwardPressed()
        }
    }

    /**
     * Puts the guide one gap above the docked bar, or above the bottom of the photo area when the
     * buttons section is hidden. If the thumb's lower half would overlap it, the guide moves above
     * the thumb instead: thumb top 900, size 60, gap 16 and guide height 100 give 754.
     */
    private fun positionGuideSection() {
        val v = requireView()
        val docked = v.findViewById<View>(R.id.bottom_container) ?: return
        docked.getLocationInWindow(locationBuffer)
        val buttonsSection = docked.findViewById<View>(Ids.buttons_section)

        getGuideSection().measure(0, 0)
        // Despite its name, width holds the guide's measured height.
        val width = getGuideSection().measuredHeight
        val gap = getResources().getDimensionPixelSize(Dimens.screen_edge_gap)

        val translation =
            docked.getTop().toFloat() - gap.toFloat() - width.toFloat()

        getGuideSection().translationY = translation

        if (!TextViewUtil.isVisible(buttonsSection)) {
            val photoArea = v.findViewById<View>(ViewIds.main_content)
            getGuideSection().translationY =
                photoArea.height - gap.toFloat() - width.toFloat()
        }
        val thumbTop = previewView.getThumbVerticalPosition()
        if (thumbTop + previewView.getThumbSize() / 2 >= getGuideSection().translationY) {
            getGuideSection().setTranslationY(thumbTop - previewView.getThumbSize() / 2 - gap.toFloat() - width.toFloat())
        }
    }

    /**
     * Keeps the horizon thumb at least one edge gap below the top of the photo.
     */
    private fun updateMaxHorizonThreshold() {
        val gap = getResources().getDimensionPixelSize(Dimens.screen_edge_gap)
        val photoRect = previewView.getPhotoRect()
        previewView.setMaxHorizonThreshold(photoRect.top.toInt() + gap)
    }

    private fun getCropContainer(): ViewGroup {
        val v = requireView()
        val container = v.findViewById<View>(R.id.crop_view_container) as ViewGroup
        return container
    }

    /**
     * Preview and crop share preview_guide_section, while horizon and blur use guide_section.
     */
    private fun getGuideSection(): ViewGroup {
        val v = requireView()
        val container: ViewGroup
        when (mode) {
            PreviewMode.MODE_HORIZON_LEVEL -> container =
                v.findViewById<View>(R.id.guide_section) as ViewGroup

            PreviewMode.MODE_PREVIEW -> container =
                v.findViewById<View>(R.id.preview_guide_section) as ViewGroup

            PreviewMode.MODE_CROP -> container =
                v.findViewById<View>(R.id.preview_guide_section) as ViewGroup

            else -> container =
                v.findViewById<View>(R.id.guide_section) as ViewGroup
        }
        return container
    }

    private fun getLocationManager(): LocationManager {
        return Host.getModel().getLocationManager()
    }

    /**
     * In preview mode the horizonLevel argument, in photo pixels and defaulting to the bitmap's
     * bottom edge, is mapped into view coordinates. Horizon mode uses the thumb position, and
     * every other mode returns -1.
     */
    private fun getHorizonYPosition(): Int {
        val y: Float
        if (mode == PreviewMode.MODE_PREVIEW) {
            val args = requireArguments()
            val startPhoto = previewBitmap ?: throw IllegalStateException("Required value was null.")
            val horizonLevel = args.getInt("horizonLevel", startPhoto.height)
            val p = floatArrayOf(0f, horizonLevel.toFloat())
            previewView.getPhotoToView().mapPoints(p)
            y = p[1]
        } else if (mode == PreviewMode.MODE_HORIZON_LEVEL) {
            y = previewView.getThumbVerticalPosition()
        } else {
            return -1
        }
        return y.toInt()
    }

    /**
     * Checks run in order: super first, then blur or crop with changes exits and keeps the result,
     * and a sky-less photo with preview changes exits with cropPending so that onPreDisplay
     * discards them. Returning false leaves the back press to default handling.
     */
    override fun onBackPressed(): Boolean {
        if (super.onBackPressed()) {
            return true
        }
        val info = getPhotoData()
        if (mode == PreviewMode.MODE_BLUR) {
            if (isBackAllowed() && isModified()) {
                onBeforeExit()
                exit(true)
                return true
            }
        }
        if (mode == PreviewMode.MODE_CROP) {
            if (isBackAllowed() && isModified()) {
                onBeforeExit()
                exit(true)
                return true
            }
        }
        if (info != null && !getPhotoData().hasSky()) {
            if (previewView.hasChanges() && isBackAllowed()) {
                cropPending = true
                exit(true)
                return true
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.preview_layout, container, false)
        // A recreated view clears the flag left by the previous onDestroyView.
        destroyed = false
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        val inflater = getLayoutInflater()
        // initViews runs first because the mode layouts are inflated into the crop container it
        // leaves in place.
        if (mode == PreviewMode.MODE_BLUR) {
            inflater.inflate(R.layout.blur_configuration_layout, getCropContainer(), true)
            setupBlurButtons()
        } else if (mode == PreviewMode.MODE_CROP) {
            if (getParams().logAnalytics) {
                AnalyticsFacade.logEvent("dse_crop", null)
            }
            inflater.inflate(R.layout.cut_frame_fragment, getCropContainer(), true)
            val button = getCropContainer().findViewById<View>(R.id.button) as Button?
            cropButton = button
            button?.setOnClickListener(
                View.OnClickListener { v: View? ->
                    onCropButtonClick(
                        v
                    )
                })
        }
        setupToolbar()
        // applyBlurMask requires this helper, so photo data in horizon and crop modes must arrive
        // after this point.
        blurHelper = BlurHelper(getActivity())
    }

    override fun releasePhoto() {
        if (previewBitmap != null) {
            // The bitmap is recycled here, so callers must not keep using it.
            previewBitmap!!.recycle()
        }
        previewBitmap = null
        previewView.clearPhoto()
    }

    /**
     * The blurred mask is used when blurring succeeds, with the raw mask as fallback. The index is
     * 0 in crop mode and otherwise comes from the landscape info. Only a temporary blurred mask is
     * recycled, never the caller's mask.
     */
    protected fun applyBlurMask(photo: Bitmap, mask: Bitmap, params: BlurParams?): Bitmap {
        val blurHelper = blurHelper ?: throw IllegalStateException("Required value was null.")
        var blurMask = mask
        if (params != null) {
            val alt: Bitmap? = blurHelper.blur(mask, params.blurRadius, params.blurScale)
            if (alt != null) {
                blurMask = alt
            }
        }
        var radius = 0
        if (mode != PreviewMode.MODE_CROP) {
            val landscapeInfo = getLandscapeInfo()
            radius = LandscapeIndexer.getIndex(landscapeInfo)
        }
        val bitmap = PreviewBitmapFactory.compose(radius, photo, blurMask)
        if (blurMask != mask) {
            blurMask.recycle()
        }
        return bitmap!!
    }

    private fun initViews(rootView: View) {
        splashVisible = false
        splashView = rootView.findViewById(R.id.splash)
        DebugLog.log(craslyticsKey, "init: mode=" + mode)
        val context: Context = AppHolder.getContext()
        val taskManager = CompositeTask()
        glView = ValdeRoView(context)
        glView.onSurfaceCreated.add(surfaceCreatedListener)
        val previewContainer = rootView.findViewById<View>(Ids.gl_container) as ViewGroup
        if (mode == PreviewMode.MODE_CROP) {
            // In crop mode the GL container gets 5 mm margins on the left, right and top, and a
            // bottom margin of the guide height plus two edge gaps.
            val previewPadding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_MM,
                5f,
                rootView.getContext().getResources().getDisplayMetrics()
            ).toInt()
            val layoutParams = previewContainer.getLayoutParams() as FrameLayout.LayoutParams
            layoutParams.leftMargin = previewPadding
            layoutParams.rightMargin = previewPadding
            layoutParams.topMargin = previewPadding
            val cropSectionHeight =
                getResources().getDimensionPixelSize(Dimens.guide_section_height)
            layoutParams.bottomMargin =
                cropSectionHeight + getResources().getDimensionPixelSize(Dimens.screen_edge_gap) * 2
            previewContainer.setLayoutParams(layoutParams)
        }
        previewContainer.addView(glView)
        val glViewTask = EmptyTask()
        taskManager.add(glViewTask)
        loadTask = glViewTask
        insetsView = rootView.findViewById<View>(Ids.container)
        previewView = rootView.findViewById<View>(Ids.preview_image) as PreviewPhotoView
        // Window insets are forwarded to the preview view and consumed on API 29 and above;
        // onStart requests them again there.
        if (Build.VERSION.SDK_INT >= 29) {
            insetsView?.setOnApplyWindowInsetsListener { _, windowInsets ->
                val insets = InsetsUtil.getInsets(windowInsets)
                previewView.setInsets(insets)
                InsetsUtil.consumeInsets(windowInsets)
            }
        }
        val bitmapLoadTask = EmptyTask()
        this.bitmapLoadTask = bitmapLoadTask
        bitmapLoadTask.name = "bitmapLoadTask"
        taskManager.add(bitmapLoadTask)
        bitmapLoadTask.start()
        // A bitmap supplied earlier through setPhotoBitmap is shown at once, which also completes
        // bitmapLoadTask.
        if (mode == PreviewMode.MODE_PREVIEW) {
            val bitmap = previewBitmap
            if (bitmap != null) {
                setPreviewBitmap(bitmap)
            }
        }
        if (mode == PreviewMode.MODE_PREVIEW || mode == PreviewMode.MODE_BLUR) {
            gestureDetector = GestureDetector(
                context,
                gestureListener
            )
            insetsView?.setOnTouchListener(touchListener)
            val cardView = rootView.findViewById<View>(R.id.card_view) as ViewGroup
            val layoutParams = cardView.getLayoutParams()
            // The card's bottom margin is zeroed in the swipeable modes.
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.setMargins(
                    layoutParams.leftMargin,
                    layoutParams.topMargin,
                    layoutParams.rightMargin,
                    0
                )
                cardView.setLayoutParams(layoutParams)
            }
        }
        // The finish callback is set before start, so even an immediate finish reaches
        // loadFinishListener.
        loadTasks = taskManager
        taskManager.onFinishCallback = loadFinishListener
        taskManager.start()
        updateForwardButton()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Button choice depends on the measured size, so it waits for the next layout.
        TextViewUtil.doOnLayout(previewView) { updateForwardButton() }
        if (mode == PreviewMode.MODE_BLUR) {
            setupBlurButtons()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Its listeners are removed before it is cancelled, so the finish callback cannot touch
        // the torn-down views.
        if (horizonLoadTask != null) {
            val task = horizonLoadTask!!
            task.onFinishSignal.removeAll()
            task.cancel()
            horizonLoadTask = null
        }
        previewView.setPreviewChanged(null)
        destroyed = true
        if (blurHelper != null) {
            blurHelper!!.dispose()
        }
        if (!::glView.isInitialized) {
            return
        }
        // The GL view is detached and its thread stopped before the landscape, moment model and
        // location are disposed.
        val parent: ViewGroup = glView.getParent() as ViewGroup
        parent.removeView(glView)
        if (glView.renderer.isStarted()) {
            val glThread = glView.renderer.getThreadController() as AbstractGLThreadController
            glThread.stop(true)
        }
        if (::landscapeNest.isInitialized) {
            val landscape = landscapeNest
            // renderListener was only added in initLandscape, which also set landscapeReady.
            if (landscapeReady) {
                glView.renderer.getStage()?.onResize?.remove(renderListener)
            }
            landscape.dispose()
        }
        if (::momentModel.isInitialized) {
            momentModel.dispose()
        }
        if (::location.isInitialized) {
            location.dispose()
        }
        glView.release()
        landscapeReady = false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        // A menuResId of 0 (none chosen yet) falls back to the main menu.
        if (menuResId > 0) {
            inflater.inflate(menuResId, menu)
        } else {
            inflater.inflate(Menus.sky_eraser_main, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == R.id.forward) {
            openEditor()
        } else if (item.getItemId() == Ids.save) {
            finishWithCrop()
        } else {
            return false
        }
        return true
    }

    /**
     * In preview mode no step is opened, but onBeforeExit still runs when the stage is modified.
     */
    private fun openEditor() {
        if (isModified()) {
            onBeforeExit()
        }
        when (mode) {
            PreviewMode.MODE_HORIZON_LEVEL -> getNavigator().openStep(IdEnum.HORIZON_LEVEL)
            PreviewMode.MODE_CROP -> getNavigator().openStep(IdEnum.CROP)
            PreviewMode.MODE_BLUR -> getNavigator().openStep(IdEnum.OUTLINE)
            else -> {}
        }
    }

    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= 29) {
            previewView.requestApplyInsets()
        }
    }

    override fun onStop() {
        // Leaving horizon mode persists the thumb level with apply, before super.onStop.
        if (mode == PreviewMode.MODE_HORIZON_LEVEL && getPhotoData() != null) {
            saveHorizonLevel(true)
            val defaultView = getLandscapeInfo().manifest.defaultView
            DebugLog.log(craslyticsKey, "onStop: level=%d", defaultView.horizonLevel)
        }
        super.onStop()
    }

    override fun onPreDisplay() {
        // In crop mode changes are applied only if committed or finished through finishWithCrop;
        // otherwise they are discarded, and in dev mode the check fails instead. The other modes
        // discard only when cropPending is set.
        if (mode == PreviewMode.MODE_CROP) {
            if (isCommitted() || cropFinished) {
                getNavigator().applyChanges()
            } else {
                check(!DebugFlags.devMode)
                getNavigator().discardChanges()
            }
        } else if (cropPending) {
            getNavigator().discardChanges()
        } else {
            getNavigator().applyChanges()
        }
        super.onPreDisplay()
    }

    /**
     * Without photo data, sky is assumed to be wanted.
     */
    override fun isSkyWanted(): Boolean {
        if (getPhotoData() != null) {
            val item = getPhotoData().landscapeInfo ?: throw IllegalStateException("Required value was null.")
            return item.manifest.defaultView.wantSky
        }
        return true
    }

    /**
     * Preview mode decides readiness only by isPreviewStage; the other modes defer to the base
     * class.
     */
    override fun isReadyToShow(): Boolean {
        if (mode != PreviewMode.MODE_PREVIEW) {
            return super.isReadyToShow()
        }
        return isPreviewStage()
    }

    companion object {
    }
}
