/*
 * Draws the time bar's cursor from parts handed in through the setters and keeps their colours in
 * step with the UI manager's properties and the time bar's active state. rebuild() rescales and
 * places the dot, fills the container with either glow and body (glow style) or body and dot, then
 * recolours the parts and sizes the cursor to the body. The body, glow and dot must be set before
 * the cursor reaches the stage, since they are lateinit and stage add rebuilds at once. The colour
 * listener is registered on the UI manager's events only between stage add and stage remove.
 */
package app.timebar

import build.BuildFlags
import app.ui.button.BaseController
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

class Cursor2(private val timeBar: TimeBar) : BaseController() {
    lateinit var glow: DisplayObject
    lateinit var body: DisplayObject
    lateinit var ring: DisplayObject
    lateinit var dot: DisplayObject

    private val container = DisplayContainer()
    private var overlay = false
    /**
     * Recolours the parts on every UI manager event.
     */
    private val listener: ObjectEventListener<Any?>

    init {
        name = "cursor"
        addChild(container)
        listener = ObjectEventListener<Any?> {
            applyColors()
        }
    }

    /**
     * Starts at 1, so the cursor is visible until setLevel(0f) is called.
     */
    private var level = 1f

    fun setLevel(value: Float) {
        // The early return skips recolouring when the value is unchanged.
        if (level == value) return
        level = value
        applyColors()
        // Only zero hides the cursor; any other value, negative included, shows it.
        isVisible = value != 0f
    }

    fun setHighlighted(value: Boolean) {
        if (overlay == value) return
        overlay = value
        // A change of highlight alters the dot colour, so the parts are rebuilt and recoloured.
        rebuild()
    }

    private fun rebuild() {
        // Clearing first keeps repeated rebuilds from stacking copies of the parts.
        container.removeChildren()
        // The dot is scaled to 60% of the body, e.g. a body scale of 2 gives a dot scale of 1.2.
        dot.scaleX = body.scaleX * 0.6f
        dot.scaleY = body.scaleY * 0.6f
        val d = DisplayUtil
        val w = d.getWidthOf(body)
        // The dot is centred using the body's width on both axes
        dot.x = w / 2f - d.getWidthOf(dot) / 2f
        dot.y = w / 2f - d.getHeightOf(dot) / 2f
        // Glow style draws the glow under the body and never adds the dot; otherwise the dot is
        // added last so it draws on top of the body.
        if (BuildFlags.isGlowStyle()) {
            if (overlay) {
                container.addChild(glow)
                container.addChild(body)
            } else {
                container.addChild(glow)
                container.addChild(body)
            }
        } else {
            container.addChild(body)
            container.addChild(dot)
        }
        applyColors()
        // The cursor takes the body's size, so its layout and pivot follow the body.
        applySize(d.getWidthOf(body), d.getHeightOf(body), false)
        invalidateLayout()
    }

    fun refresh() {
        rebuild()
    }

    /**
     * Shows whether the cursor follows the real time; a fixed time is drawn highlighted.
     */
    fun setLive(value: Boolean) {
        // A live cursor is never highlighted; a fixed time turns the highlight on.
        setHighlighted(!value)
    }

    /**
     * Re-applies the colours after the time bar's active state changed.
     */
    fun updateState() {
        // applyColors calls requireStage, so off stage the call is skipped.
        if (stage == null) return
        applyColors()
    }

    private fun applyColors() {
        val stage = this.requireStage()
        val controls = stage.uiManager
        val minorColor = controls.getIntProperty("minorColor")
        val worldMode = this.isWorldEnabled
        val colorLight = minorColor
        setColorLight(colorLight)
        // When highlighted the dot takes a fixed colour while the body keeps the minor colour;
        // otherwise both use the minor colour.
        if (overlay) {
            val glow = 0x70A7C3
            dot.color = glow
            body.color = minorColor
        } else {
            dot.color = minorColor
            body.color = minorColor
        }
        // Glow style then overrides body and glow together: light blue while the time bar is
        // active, white otherwise.
        if (BuildFlags.isGlowStyle()) {
            val color = if (timeBar.isActive) 0xA9E6FF else 0xFFFFFF
            body.color = color
            glow.color = color
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        rebuild()
        // The listener is added after the rebuild, so the parts are already placed when the first
        // event recolours them.
        requireStage().uiManager.events.add(listener)
    }

    override fun doStageRemoved() {
        // The listener is removed before super runs, while requireStage still returns the stage.
        val stage = requireStage()
        stage.uiManager.events.remove(listener)
        super.doStageRemoved()
    }

    override fun onLayout() {
        val shape = body
        val stage = this.stage ?: return
        val d = DisplayUtil
        // The pivot sits at the body's centre so the cursor is positioned by its middle; off stage
        // the method returns before this.
        pivotX = d.getWidthOf(shape) / 2f
        pivotY = d.getHeightOf(shape) / 2f
    }

    @JvmName("assignBody")
    fun setBody(value: DisplayObject) {
        body = value
    }

    /**
     * The ring drawn around the body.
     */
    fun setShadow(value: DisplayObject) {
        ring = value
    }

    /**
     * The inner mark, coloured while the time is fixed.
     */
    fun setFocusedBody(value: DisplayObject) {
        dot = value
    }

    @JvmName("assignGlow")
    fun setGlow(value: DisplayObject) {
        glow = value
    }

    /**
     * Rebuilds the cursor from the parts set; off stage, the stage add rebuilds it.
     */
    public override fun update() {
        // Off stage nothing happens here, because doStageAdded rebuilds anyway.
        if (stage != null) rebuild()
    }
}
