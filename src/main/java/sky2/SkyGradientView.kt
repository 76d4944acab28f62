/*
 * Paints the sky as a vertical gradient of stacked quads built from the renderer's color stops,
 * with a flat quad below them down to the horizon. While the view is on stage, a listener on the
 * renderer's signal rechecks visibility and calls invalidate, which leads to onLayout rebuilding
 * the quads from the current stops. The listener is added in doStageAdded and removed in
 * doStageRemoved, so the renderer only holds it while the view is staged.
 */
package sky2

import kotlin.math.floor
import app.mathutil.NumberUtils
import app.services.CrashlyticsFacade
import skyrender.SkyRenderer
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import ui.widgets.FlowGroup

class SkyGradientView(private val skyModel: SkyRenderer) : FlowGroup() {
    /**
     * Three quads are created up front, and each spans two neighbouring stops, so layout handles
     * at most four color stops.
     */
    private val quads = ArrayList<Rectangle>()
    private val container = DisplayContainer()
    private val horizonQuad = Rectangle()

    init {
        addChild(container)
        val width = width
        val height = height
        for (i in 0 until 3) {
            val quad = Rectangle()
            quad.name = "quad_$i"
            quad.width = width
            quad.height = height
            quads.add(quad)
            container.addChild(quad)
        }
        horizonQuad.name = "horizonQuad"
        isInteractive = true
    }

    private val listener: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            updateVisibility()
        }
    }

    private fun updateVisibility() {
        val overcastPower = skyModel.model.weather.sky.getOvercastTransitionPhase()
        // The gradient is hidden when the overcast phase is exactly 1 or when the renderer has no
        // height yet.
        val visible: Boolean = (overcastPower != 1f && canShowHorizon())
        container.isVisible = visible
        if (visible) {
            invalidate()
        }
    }

    /**
     * The sky has an area to paint: its renderer has been sized.
     */
    private fun canShowHorizon(): Boolean = skyModel.height > 0f

    override fun doStageAdded() {
        super.doStageAdded()
        // The listener is added here and removed in doStageRemoved, so the renderer only refers to
        // this view while it is staged.
        skyModel.signal.addListener(listener)
        updateVisibility()
    }

    override fun doStageRemoved() {
        skyModel.signal.removeListener(listener)
        super.doStageRemoved()
    }

    override fun onVisibilityChanged(flag: Boolean) {
        // Becoming hidden does nothing; becoming shown rechecks, because signals may have been
        // missed meanwhile.
        if (!flag) return
        updateVisibility()
    }

    override fun onLayout() {
        // Layout is skipped until a width has been assigned.
        if (width.isNaN()) return
        val height = height
        val colors = skyModel.colorStops
        val length = colors.size
        // Assumes at least one stop; each loop pass pairs the previous stop's color (top corners)
        // with the current one (bottom corners).
        var prev = colors[0].color
        var y = 0f
        var i = 1
        while (i < length) {
            val colorStop = colors[i]
            val quad = quads[i - 1]
            quad.isVisible = true
            val cur = colorStop.color
            quad.setCornerColor(0, prev)
            quad.setCornerColor(1, prev)
            quad.setCornerColor(2, cur)
            quad.setCornerColor(3, cur)
            quad.x = 0f
            quad.y = y
            quad.width = NumberUtils.roundFloatToInt(width).toFloat()
            // A level of 0 to 255 is a fraction of the height, and the height is taken down to
            // that edge from the running y; with height 600, level 128 gives floor(301.18)=301,
            // and a following level 255 gives 600-301=299.
            quad.height = NumberUtils.roundFloatToInt(floor((colorStop.level * height / 255).toDouble()).toInt() - y).toFloat()
            y += quad.height
            prev = colorStop.color

            i++
        }
        // Quads beyond the stop count minus one are hidden, so two stops show only quads[0].
        var i1 = length - 1
        while (i1 < quads.size) {
            quads[i1].isVisible = false
            i1++
        }
        var extraHeight = Float.NaN

        if (!skyModel.getSkyHeight().isNaN()){
            // Distance from the horizon down to the sky bottom, scaled and truncated, fills the
            // gap below the gradient.
            extraHeight = ((skyModel.getSkyHeight() - skyModel.getHorizonY()) * skyModel.getScale()).toInt().toFloat()
            // A negative height is reported and treated as no horizon quad.
            if (extraHeight < 0) {
                CrashlyticsFacade.recordException(IllegalStateException("extraHeight < 0"))
                extraHeight = Float.NaN
            } else {
                // The horizon quad continues the last stop's color from where the gradient ends.
                val color = prev
                horizonQuad.color = color
                horizonQuad.x = 0f
                horizonQuad.y = y
                horizonQuad.width = width
                horizonQuad.height = extraHeight
            }
        }
        // Attached only with a valid height and when the renderer says the horizon is visible;
        // otherwise detached.
        DisplayUtil.setChildAttached(container, horizonQuad, !extraHeight.isNaN() && skyModel.isHorizonVisible())
    }
}
