package inspector

import app.ui.button.BaseController
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.RsEvent
import ui.widgets.TapListener

/**
 * The inspector's folder: pressing it opens or closes the inspector; it is busy while it moves.
 */
class InspectorFolderController : BaseController() {
    val pressSignal = Signal()
    var isBusy = false

    private val tapListener = TapListener()

    init {
        isInteractive = true
        tapListener.attach(this, TapListener.Handler2 { _: RsEvent -> pressSignal.dispatch(null) })
    }

    override fun doDispose() {
        tapListener.detach()
        super.doDispose()
    }
}
