package app.tablet

import app.inspector.PhoneInspector
import app.ui.button.BaseController
import app.ui.skin.ActionsController
import indicator.TimeIndicatorModel
import weather.WeatherModel

/**
 * The hud's inspector in its [InspectorFolder]. The phone's folder holds the inspector with the
 * actions row under it; the tablet's holds the time and the weather, at the right of its info
 * view. The hud folds it while it scrolls: [setAnimating] starts that, [setProgressValue] follows
 * the scroll and [finishAnimation] or [setExpanded] settles it.
 */
class InspectorFolderController private constructor(
    private val screen: LandscapeHud,
    val folder: InspectorFolder,
) {
    lateinit var actionsController: ActionsController
        private set
    lateinit var infoView: InfoView
        private set

    init {
        folder.headerBar.clicked.add { refreshLayout() }
    }

    constructor(screen: LandscapeHud, inspector: PhoneInspector, actionsController: ActionsController) :
        this(screen, InspectorFolder(inspector)) {
        this.actionsController = actionsController
        folder.addContent(actionsController)
    }

    constructor(screen: LandscapeHud, weatherModel: WeatherModel, timeIndicatorModel: TimeIndicatorModel) :
        this(screen, InspectorFolder(timeIndicatorModel)) {
        folder.addContent(weatherModel)
        infoView = InfoView(folder)
    }

    /** The phone's folder, under the forecast. */
    val forecastPanel: InspectorFolder
        get() = folder

    fun getView(): InspectorFolder = folder

    @JvmName("requireFolder")
    fun getFolder(): InspectorFolder = folder

    fun getButton(): InspectorFolder.HeaderBar = folder.headerBar

    fun getSettings(): InspectorFolder.State? = folder.state

    /** The folder's bar, where the views beside the inspector must keep clear of. */
    fun getBatteryView(): BaseController = folder

    fun getLinkView(): BaseController = folder

    fun getLinkButton(): InspectorFolder.HeaderBar = folder.headerBar

    fun getProgress(): Float = folder.getProgress()

    fun setProgressValue(value: Float) {
        folder.setProgress(value)
    }

    fun isExpanded(): Boolean = folder.getProgress() > 0f

    fun setExpanded(value: Boolean) {
        folder.setOpen(value)
    }

    /** The folder takes no touches while the hud folds it. */
    fun setAnimating(value: Boolean) {
        folder.isInteractive = !value
    }

    /** The fold is done where the scroll left it: open at 1, closed at 0. */
    fun finishAnimation() {
        folder.setOpen(folder.getProgress() == 1f)
    }

    /** Sets the state the fold goes to. */
    fun setFolded(value: Boolean) {
        folder.state.isOpen = value
    }

    fun refreshLayout() {
        folder.invalidate()
        screen.invalidateLayout()
    }

    fun dispose() {
        folder.dispose()
    }

    /** The tablet's row over the landscape, the folder at its right, [setSideInset] from the edge. */
    class InfoView(val view: InspectorFolder) : BaseController() {
        private var sideInset = 0f

        init {
            addChild(view)
        }

        fun setSideInset(value: Int) {
            sideInset = value.toFloat()
            invalidate()
        }

        fun layout() {
            validate()
        }

        fun updateAfterResize() {
            view.invalidate()
            invalidate()
        }

        override fun onLayout() {
            view.width = 320 * requireStage().uiManager.scale
            view.validate()
            view.x = width - view.width - sideInset
            view.y = 0f
            applySize(width, view.height, false)
        }
    }
}
