package sky2

import lc.Sky
import screen.ScreenController

/**
 * A [SkyLayer] that shows what happens in the sky: it is shown while on stage
 * ([onVisibilityChanged]), and lays its bolts out ([layoutBolts]) on each layout.
 */
abstract class SkyPart(sky: Sky) : SkyLayer(sky) {
    /** The sky this part is drawn in. */
    val view: Sky
        get() = sky

    /** The landscape view's sky part that shows the sky and sends its events. */
    fun skyHost(): ScreenController = sky.host

    protected open fun layoutBolts() {}

    /** Lays the bolts out again on the next validation. */
    fun refreshBolts() {
        invalidate()
    }

    override fun doLayout() {
        layoutBolts()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        onVisibilityChanged(true)
    }

    override fun doStageRemoved() {
        onVisibilityChanged(false)
        super.doStageRemoved()
    }
}
