package scenery

import landscape.element.SnowGroundBook
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

/**
 * A windmill at depth [distance] whose sails (the child "sails") turn with the landscape's wind
 * while it plays.
 */
class WindMillPart(name: String, distance: Float) : SnowGroundBook(name, distance) {
    private var sails: DisplayObject? = null
    private val tick: (Long) -> Unit = { turn() }

    override fun onAttached() {
        sails = (dob as? DisplayContainer)?.getChildByNameOrNull("sails")
        context.stage.ticker.onTick.add(tick)
    }

    override fun onDetach() {
        context.stage.ticker.onTick.remove(tick)
        sails = null
        super.onDetach()
    }

    private fun turn() {
        val sails = sails ?: return
        if (!isPlaying()) return
        sails.rotation += context.getWindSpeed() * TURN_PER_WIND * context.stage.ticker.delta / 1000f
    }

    private companion object {
        /**
         * Radians a second that one meter a second of wind turns the sails.
         */
        const val TURN_PER_WIND = 0.1f
    }
}
