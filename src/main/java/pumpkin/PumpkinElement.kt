package pumpkin

import app.pumpkin.PumpkinActor
import landscape3.LandscapePart
import landscapecontext.FrameDelta
import yo.lib.mp.model.location.LocationInfo

/**
 * On Halloween, a pumpkin stands at ([centerX], [centerY]) (landscape units), drawn at [scale] and
 * [alpha] and lit as at [distance] meters; it comes and goes as the shown day turns.
 */
class PumpkinElement(private val distance: Float) : LandscapePart() {
    var centerX = 0f
    var centerY = 0f
    var alpha = 1f
    private var pumpkin: PumpkinActor? = null

    override fun onAttached() {
        updatePumpkin()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.day) updatePumpkin()
    }

    private fun updatePumpkin() {
        if (context.momentModel.day.isNotableDate(LocationInfo.HALLOWEEN) == (pumpkin != null)) return
        if (pumpkin != null) return onDetach()
        val actor = PumpkinActor(landscapeView)
        actor.distanceMeters = distance
        actor.x = centerX * stageScale
        actor.y = centerY * stageScale
        actor.setScale(scale)
        actor.alpha = alpha
        getContainer().addChild(actor)
        pumpkin = actor
    }

    override fun onDetach() {
        pumpkin?.dispose()
        pumpkin = null
    }
}
