/*
 * A horizontal button showing the current location's city name, with an optional geo-location
 * arrow and search icon, tinted from named UI theme properties. Only while on stage does it listen
 * to the UI manager's events, its own motion events and location changes, refreshing text,
 * visibility and color through update and updateColor. A press released over the button, or any
 * key down, dispatches clickEvent after cancelling an active highlight. setTargetY animates
 * vertical moves with a lazily created 250 ms tween.
 */
package app.tablet

import app.animation.props.ObjectProperties
import rs.lib.mp.gl.ui.AlphaSkin
import landscape2.LandscapeStage
import i18n.Localizer
import app.ui.scheme.LandscapeGlView
import layout.HorizontalLayout
import core.Log
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.ui.Button
import rs.lib.mp.ui.FlowContainer
import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import animation.Tween

class LocationButton(
    private val view: LandscapeGlView
) : Button(ContainerFactory.createContainer()) {
    private var buttonName = "LocationButton"

    /** Is invoked on button click */
    @JvmField
    var clickEvent = Signal()

    private val geoArrow: Sprite2
    private val cityLabel: TextField
    private var colorName: String? = null
    private var alphaName: String? = null
    private var searchIcon: Sprite2? = null
    private var highlighted = false
    /**
     * NaN until the first setTargetY, which jumps straight to the value before starting the tween.
     */
    private var targetY = Float.NaN
    /**
     * Created on first use, so a button never moved through setTargetY builds no tween.
     */
    private val yAnimation = lazy { createYAnimation() }

    /* ---------------- init ---------------- */
    init {
        isInteractive = true
        setAutoSize(true)
        setFocusable(true)

        val atlas = LandscapeStage.getInstance().uiAtlas
        val stage = view.stage
        val controlManager = stage.getUiManager()
        val scale = controlManager.scale

        val container = checkNotNull(getContent()) as FlowContainer
        val layout = container.layout as HorizontalLayout
        // Spacing scales with the UI manager's scale; at scale 2 the gap is 16 and each side
        // padding is 32.
        layout.setGap(8 * scale)
        layout.setLeftPadding(16 * scale)
        layout.setRightPadding(16 * scale)
        geoArrow = Sprite2(atlas.getTexture("geo-location-arrow"))
        container.addChild(geoArrow)
        val fontStyle = controlManager.requireRootControl().mediumFontStyle

        cityLabel = TextLabelFactory.create(fontStyle)
        cityLabel.setText("?")
        // Long names are capped at 325 scaled pixels.
        cityLabel.setMaxWidth(325 * scale)
        invalidate()
        container.addChild(cityLabel)
        // The search icon is created only for these display and view modes; update later shows it
        // only while the button is interactive.
        if (view.getDisplayMode() != 2 && view.screen.getViewMode() == 0) {
            searchIcon = Sprite2(atlas.getTexture("search"))
            container.addChild(searchIcon!!)
        }
    }

    private fun getYAnimation(): Tween {
        return yAnimation.value
    }

    private fun onPress() {
        setPressed(true)
    }

    private fun onRelease() {
        setPressed(false)
        // A release counts as a click only if the pointer is still over the button; dragging off
        // clears pressed through onDrag.
        if (!isHit) return

        handleClick()
    }

    private fun onDrag() {
        setPressed(isHit)
    }

    /**
     * Stub locations show a search prompt instead of a name only while interactive, and missing
     * city info shows "?". The content layout and button are then invalidated and validated in the
     * same call.
     */
    override fun update() {
        val location = view.locationHolder.location
        val info = location.resolveCityInfo()
        var locationName = info?.name ?: "?"
        if (location.isStubLocation && isInteractive) {
            locationName = Localizer.translate("Tap to search for a location")
        }
        cityLabel.setText(locationName)
        geoArrow.setVisible(location.isGeoLocation)
        searchIcon?.setVisible(isInteractive)
        updateColor()
        checkNotNull(getContent()).invalidateLayout()
        invalidate()
        validate()
    }

    /**
     * Focus overrides the theme with white at full alpha; otherwise colorName and alphaName must
     * already be set or checkNotNull throws. When the world is disabled, alpha is halved, so 0.8
     * becomes 0.4.
     */
    private fun updateColor() {
        val stage = checkNotNull(this.stage)
        val controlManager = stage.getUiManager()
        val mainColor = if (isFocused()) 0xFFFFFF else controlManager.getColor(checkNotNull(colorName))
        var alpha = if (isFocused()) 1f else controlManager.getFloatProperty(checkNotNull(alphaName))
        if (!isWorldEnabled) {
            alpha *= .5f
        }
        cityLabel.setMultColor(mainColor)
        cityLabel.setAlpha(alpha)
        geoArrow.setColor(mainColor)
        geoArrow.setAlpha(alpha)
        searchIcon?.let {
            it.setColor(mainColor)
            it.setAlpha(alpha)
        }
    }

    override fun isFocused(): Boolean = super.isFocused()

    fun getCityLabel(): TextField = cityLabel

    /**
     * Setting a name does not recolor; the new value is read at the next updateColor.
     */
    fun setAlphaName(name: String?) {
        if (alphaName == name) return

        alphaName = name
    }

    override fun setFocused(focused: Boolean) {
        super.setFocused(focused)
        updateColor()
    }

    fun setColorName(name: String?) {
        if (colorName == name) return

        colorName = name
    }

    /**
     * An equal target is ignored; a new one stops any running tween and starts it again toward the
     * new value.
     */
    fun setTargetY(value: Float) {
        if (targetY == value) return

        if (targetY.isNaN()) {
            setY(value)
        }
        targetY = value
        getYAnimation().target = value
        if (getYAnimation().isRunning) {
            getYAnimation().stop()
        }
        getYAnimation().start()
    }

    /* overrides */
    override fun doAfterChildrenAdded() {
        // Throws if children are added before the button is on a stage.
        checkNotNull(stage) { "stage is null" }
        update()
    }

    override fun doSetInteractive(z: Boolean) {
        // Without a stage, update would throw in updateColor's stage check, so it is skipped.
        if (stage == null) {
            return
        }
        update()
    }

    override fun doStageAdded() {
        // Each subscription here is removed again in doStageRemoved.
        super.doStageAdded()
        val stage = checkNotNull(this.stage)
        stage.getUiManager().events.add(colorUpdateHandler)
        onMotion.add(motionHandler)
        view.locationHolder.location.onChange.subscribe(onLocationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val stage = checkNotNull(this.stage)
        stage.getUiManager().events.remove(colorUpdateHandler)
        onMotion.remove(motionHandler)
        view.locationHolder.location.onChange.unsubscribe(onLocationChange)
    }

    override fun doKeyDown(e: KeyEvent2) {
        // Any key down triggers a click and is consumed; key up does nothing.
        handleClick()
        e.consumed = true
    }

    override fun doKeyUp(e: KeyEvent2) {
        // no-op
    }

    override fun getDebugName(): String = buttonName

    /* ---------------- helpers ---------------- */

    fun highlight() {
        // The flag is set even off stage, but the skin highlight starts only when the button is on
        // a stage.
        highlighted = true
        if (stage == null) return

        val skin = getSkin() as AlphaSkin
        skin.highlight()
        update()
    }

    fun cancelHighlight() {
        // Without a prior highlight, this only logs a warning.
        if (!highlighted) {
            Log.warning("Not in highlight state")
            return
        }
        highlighted = false
        if (stage == null) return

        val skin = getSkin() as AlphaSkin
        skin.stopHighlight()
        update()
    }

    /* ---------------- internals ---------------- */

    private fun handleClick() {
        if (highlighted) {
            cancelHighlight()
        }
        clickEvent.dispatch()
    }

    private fun createYAnimation(): Tween {
        val animation = ObjectProperties.createYTween(this)
        animation.setDuration(250)
        return animation
    }

    private val onLocationChange = { _: Event ->
        update()
    }

    /* ---------------- listeners ---------------- */

    private val colorUpdateHandler: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            updateColor()
        }
    }

    private val motionHandler: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            // Events are ignored while not interactive; down presses, move sets pressed from the
            // hit test, and up may click.
            val e = o as RsEvent
            if (!isInteractive) return

            when {
                e.isDown -> onPress()
                e.isMove -> onDrag()
                e.isUp -> onRelease()
            }
        }
    }

    companion object ContainerFactory {
        /**
         * Kept in the companion because the container must exist before the Button superclass
         * constructor runs.
         */
        private fun createContainer(): FlowContainer {
            val layout = HorizontalLayout().apply {
                setVerticalAlign(2)
            }
            val container = FlowContainer(layout)
            container.setName("container")
            return container
        }
    }

    /**
     * The theme property the button's alpha comes from.
     */
    fun setAlphaProperty(name: String?) {
        setAlphaName(name)
    }

    /**
     * Names the theme color property read in updateColor, forwarding to setColorName.
     */
    fun setColorProperty(name: String?) {
        setColorName(name)
    }
}
