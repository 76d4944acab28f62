/*
 * Lets the user tune the photo's sky-edge mask blur with a slider and re-masks the photo in the
 * background. doGlStart builds the masker, wires slider listeners and adds the buttons and slider
 * to the screen; doGlFinish undoes each of these steps. Each value change writes the blur settings
 * into the default view's manifest on the main thread, then runs a PhotoMaskerTask on the task
 * thread. Only one task runs at a time, and changes made meanwhile collapse into a single
 * follow-up run.
 */
package yo.lib.mp.window.edit

import app.photo.PhotoLandscapeView
import app.photo.PhotoMasker
import rs.lib.mp.gl.ui.AlphaSkin
import app.ui.button.PressButton
import app.ui.skin.Slider
import build.BuildFlags
import layout.VerticalLayout
import landscape3.Landscape
import rs.lib.mp.task.ScopedTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.FlowContainer
import rs.lib.mp.ui.SliderContainer
import core.Log
import core.Platform
import i18n.Localizer
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class SkyEdgePage : GlPage(Localizer.translate("Sky edge")) {

    companion object {
        const val MIN_BLUR_SCALE = 0.1f
    }

    private val sliderContainer by lazy { createSliderContainer() }
    private val horizonButton by lazy { createHorizonButton() }
    private var _photoMasker: PhotoMasker? = null
    /**
     * Throws when read before doGlStart creates the masker or after doGlFinish clears it.
     */
    private val photoMasker
        get() = checkNotNull(_photoMasker)
    private val slider
        get() = sliderContainer.content as Slider
    // auto-reset isPhotoUpdatePending when a new PhotoMaskerTask is created
    private var photoMaskerTask: PhotoMaskerTask? = null

    private var isPhotoUpdatePending = false

    /**
     * Shared setup for both action buttons: tints the up skin once the button is initialized and
     * takes the medium font from the stage's root control.
     */
    private fun createSecondaryButton(): PressButton {
        val button = PressButton()
        button.name = "action-button"
        button.initialize()
        (button.getUpSkin() as AlphaSkin).color = 0x509265
        val skinStyle = host.win.glView.stage.uiManager
        button.fontStyle = skinStyle.requireRootControl().mediumFontStyle
        return button
    }

    private val eraseSkyManuallyButton by lazy { createEraseSkyManuallyButton() }

    private fun createEraseSkyManuallyButton(): PressButton {
        val button = createSecondaryButton()
        button.orCreateLabel.text = Localizer.translate("Erase the sky")
        button.clicked.add { onEraseSkyManuallyClick() }
        return button
    }

    /**
     * Reads the native UI and landscape id now, then reloads on the main thread; the callback
     * marks the landscape's info as pending reload.
     */
    private fun onEraseSkyManuallyClick() {
        val nativeUi = host.win.nativeUi
        val landscapeId = host.requireLandscapeId()
        Platform.mainThread().post {
            nativeUi.reload(landscapeId) { LandscapeInfoCollection.get(landscapeId).isReloadPending = true }
        }
    }

    private fun createHorizonButton(): PressButton {
        val button = createSecondaryButton()
        button.orCreateLabel.text = Localizer.translate("Horizon Level")
        button.clicked.add { onHorizonClick() }
        return button
    }


    private fun onHorizonClick() {
        Log.i("Horizon page")
        Platform.mainThread().post {
            host.pushPage(host.horizonPage)
        }
    }

    /**
     * Cancels a running masker task and clears the pending flag first, so no queued follow-up
     * starts once the page is gone.
     */
    override fun doGlFinish() {
        isPhotoUpdatePending = false
        photoMaskerTask?.let {
            if (it.isRunning) {
                it.cancel()
            }
        }
        _photoMasker = null
        screen.controlsPanel().isVisible = true
        // Removes exactly the listeners that doGlStart added, so a later start does not register
        // them twice.
        slider.onValueChanged.remove(this::onSliderValueChange)
        slider.onDragStarted.remove(this::onSliderPress)
        slider.onDragEnded.remove(this::onSliderRelease)
        screen.removeChild(sliderContainer)
        screen.setContentInset(0)
        (horizonButton.parent?.parent?.removeChild(horizonButton.requireParent()))
        eraseSkyManuallyButton.parent?.parent?.removeChild(eraseSkyManuallyButton.requireParent())
    }

    override fun doGlStart() {
        super.doGlStart()

        // A default view and manifest are needed below, so the page refuses to start without main
        // info.
        check(landscape.requiredInfo.isMainInfoAvailable()) { "mainInfo missing" }

        val photoLandscapeInfo = landscape.requiredInfo.defaultView

        _photoMasker = PhotoMasker(photoLandscapeInfo)

        screen.controlsPanel().isVisible = false

        slider.setFormatter(object : Slider.ValueFormatter() {
            override fun format(value: Float): String = Platform.formatNumber(value, "%.2f")
        })

        slider.color = screen.requireStage().uiManager.getColor("focusColor")
        // The stored blur radius becomes the initial slider position; the slider range is 0 to 1.
        slider.setValue(landscape.requiredInfo.defaultView.manifest.maskBlurRadius)
        slider.setMinValue(0f)
        slider.setMaxValue(1f)
        slider.setLabelText(Localizer.translate("Sky edge"))
        slider.setLabelStyle(screen.requireStage().uiManager.requireRootControl().mediumFontStyle)
        // The slider takes drags; the value set above, off stage and before the listeners, reflects
        // the stored blur radius without triggering an update.
        slider.isEnabled = true
        slider.onValueChanged.add(this::onSliderValueChange)
        slider.onDragStarted.add(this::onSliderPress)
        slider.onDragEnded.add(this::onSliderRelease)

        val layout = VerticalLayout()
        layout.setGap(screen.gap)
        val container = FlowContainer(layout)
        // Index 0 puts the button column first in hContainer; the erase button is shown only when
        // the build flag is enabled.
        host.hContainer.addChildAt(container, 0)
        container.addChild(horizonButton)
        if (BuildFlags.flags.isEnabled){
            container.addChild(eraseSkyManuallyButton)
        }

        screen.addChild(sliderContainer)

        val theme = screen.requireStage().uiManager
        // Example: with a theme scale of 2, each slider inset is 32.
        val margins = theme.scale * 16f
        slider.leftInset = margins
        slider.rightInset = margins
        slider.topInset = margins
        slider.bottomInset = margins
        // Validating first gives the slider its final height, which then becomes the screen's
        // content inset.
        slider.validate()
        screen.setContentInset(slider.height.toInt())

    }

    private fun onSliderValueChange(source: Any?) {
        Log.i("value=" + slider.getValue())
        reflectPhase(slider.getValue())
    }

    /**
     * Maps the slider value to both mask parameters. Example: value 0.5 gives radius (1 + 12 - 1)
     * / 24 = 0.5 and scale (0.2 - 0.05) / 0.9 ≈ 0.167.
     */
    private fun reflectPhase(value: Float) {
        val blurRadius = (1f + 24f * value - 1f)/24f
        val blurScale = (0.2f - 0.1f * value)/0.9f

        Log.i("blur, radius=${blurRadius}, scale=${blurScale}")
        val manifest = landscape.requiredInfo.defaultView.manifest
        val mainInfo = landscape.requiredInfo.getMainInfo()
        // The manifest edit and the delta apply run on the main thread, inside modifySealed, so
        // they happen after this call returns.
        Platform.mainThread().post {
            manifest.modifySealed {
                manifest.maskBlurRadius = blurRadius
                manifest.maskBlurScale = blurScale
            }
            mainInfo.requestDelta().manifest = true
            mainInfo.apply()
        }

        // if previous masker task is running start new one after it's finished
        photoMaskerTask?.let {
            isPhotoUpdatePending = true
            return
        }

        startPhotoUpdate()
    }

    private fun startPhotoUpdate() {
        isPhotoUpdatePending = false
        val task = PhotoMaskerTask(photoMasker, landscape)
        task.setOnFinishCallbackFun { onPhotoMaskerFinished() }
        photoMaskerTask = task
        task.start()
    }

    /**
     * Clears the task reference before checking the flag, so the next reflectPhase starts a task
     * directly instead of queueing.
     */
    private fun onPhotoMaskerFinished() {
        photoMaskerTask = null
        if (isPhotoUpdatePending) {
            startPhotoUpdate()
        }
    }

    /**
     * Loads the mask off the main thread. In doFinish, a successful load uploads the bitmap into
     * the photo view's base container.
     */
    private class PhotoMaskerTask(val photoMasker: PhotoMasker, val landscape: Landscape): ScopedTask(Platform.taskThread()) {
        override fun doRun() {
            photoMasker.load()
        }

        override fun doFinish(e: TaskEvent) {
            // A cancelled or failed task releases the masker here because the success path below is skipped.
            if (!isSuccess){
                photoMasker.release()
            }
            if (!isSuccess){
                return
            }
            val photoLandscapeView = landscape.model as PhotoLandscapeView
            val baseContainer = checkNotNull(photoLandscapeView.getBaseContainer())
            baseContainer.uploadBitmap(photoMasker.getPhotoBitmap())
            // The sample size from the load becomes the container's alignment value.
            baseContainer.alignment = photoMasker.getSampleSize()
            Log.i("SkyEdgePage, photo applied, sampleSize=" +
                    photoMasker.getSampleSize()
            )
            photoMasker.release()

        }

    }


    /**
     * Press and release both post a save request on the main thread and update the top bar.
     */
    private fun onSliderPress(source: Any?) {
        Platform.mainThread().post {
            host.requestSave()
        }
        reflectPress()
    }

    private fun onSliderRelease(source: Any?) {
        Platform.mainThread().post {
            host.requestSave()
        }
        reflectPress()
    }

    private fun reflectPress() {
        // The top bar is shown only while the slider's dragState equals 1.
        val ourActive = slider.dragState == 1
        screen.topBar.isVisible = ourActive
    }

    /**
     * Builds the slider panel with a solid 0x27485D background, and no fill or border skins.
     */
    private fun createSliderContainer(): SliderContainer {
        val container = SliderContainer(Slider())
        container.initialize()
        container.name = "skyEdgeContainer"
        val skin = container.skin as AlphaSkin
        skin.color = 0x27485D
        skin.alpha = 1f
        skin.setFillSkin(null)
        skin.setBorderSkin(null)
        return container
    }

    override fun doLayout() {
        // Layout requires the slider container to be on stage, which holds only between doGlStart
        // and doGlFinish.
        checkNotNull(sliderContainer.stage)
        val w = screen.width
        sliderContainer.x = 0f
        // Places the slider panel across the full screen width, just below the top bar.
        sliderContainer.y = screen.topBar.y + screen.topBar.height
        sliderContainer.width = w
    }

}
