/*
 * Shows a dated time label for the moment and sizes this controller to the label's width and
 * height.
 */
package indicator

import app.ui.button.BaseController
import app.ui.skin.TimeLabel
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The moment's time and date over the tablet's inspector.
 */
class TimeIndicatorModel(momentModel: MomentModel) : BaseController() {
    private val timeLabel = TimeLabel(momentModel.moment)

    init {
        timeLabel.setDateVisible(true)
        addChild(timeLabel)
    }

    override fun onLayout() {
        timeLabel.width = width
        // The label is validated after it gets its width, so the height read next fits that width.
        timeLabel.validate()
        applySize(width, timeLabel.height, false)
    }
}
