/*
 * Builds the app's visual styles on top of SkinManager: it registers one SkinHandler per style
 * name, and when a handler's apply runs it casts the given control to its concrete type and fits
 * it with skins, font styles, sizes and paddings. Construction happens in three steps: the texture
 * and slice fields are built from the UI atlas, then the init block creates the six font styles,
 * then it registers the handlers, which read those font styles later. All sizes are design values
 * multiplied by getScale(), which reads the ControlManager's scale. Build flags for phone, tablet
 * and TV choose between sizes and corner shapes.
 */
package app.ui.skin

import app.tablet.LocationButton
import app.tablet.TopBarComponent
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.ui.Holder
import rs.lib.mp.ui.Tooltip
import rs.lib.mp.ui.TooltipBody
import graphics.sprite.FontStyle
import graphics.sprite.TextLabelFactory
import build.BuildFlags
import landscape2.YoStage
import ui.widgets.NineSliceBox
import ui.widgets.StretchableBar
import app.texture.NineSlice
import app.texture.ThreePartSlice
import app.ui.button.BaseController
import app.ui.button.ColoredSkin
import app.ui.button.PressButton
import app.ui.button.SkinManager
import app.ui.button.SkinManager.SkinHandler
import app.ui.button.TextButton
import app.ui.button.ControlManager
import app.mathutil.NumberUtils
import core.DebugFlags
import app.copyright.CopyrightBar
import i18n.Localizer
import app.inspector.PageIndicator
import weather.ui.DayTile
import weather.ui.ForecastPanel
import weather.ui.LayeredPressable
import app.tablet.InspectorFolder
import app.weather2.WeatherTile
import app.inspector.PhoneInspector
import app.timebar.TimeBar
import app.weather.panel.WeatherStatePanel
import header.HeaderView
import kotlin.math.floor

/**
 * Takes the ControlManager whose scale and stage drive every size and texture lookup here. Its
 * stage must be a YoStage, or getUiAtlas() fails with a ClassCastException while the fields below
 * are being built.
 */
open class AppSkin(private val uiManager: ControlManager) : SkinManager() {
    /**
     * Nine-slice insets are 16, 16, 14 and 14 scaled with no rounding. At scale 1.3 that gives
     * 20.8 and 18.2, while the floored fields next to it would get 20 and 18.
     */
    private val roundRectSkin: NineSlice = NineSlice(getUiAtlas().getTexture("round-rect"), Rect2(16f * getScale(), 16f * getScale(), 14f * getScale(), 14f * getScale()))
    /**
     * Uses the same insets as roundRectSkin, but each is floored. At scale 1.5: floor(24) = 24 and
     * floor(21) = 21.
     */
    private val roundRectInvertedSkin = NineSlice(getUiAtlas().getTexture("round-rect-inverted"), Rect2(floor((16f * getScale()).toDouble()).toFloat(), floor((16f * getScale()).toDouble()).toFloat(), floor((14f * getScale()).toDouble()).toFloat(), floor((14f * getScale()).toDouble()).toFloat()))
    private var rectTexture: TextureRegion = getUiAtlas().getTexture("rect")
    /**
     * Tab slice with insets floor(24 * scale) and floor(6 * scale). At scale 2 that is 48 and 12.
     */
    private val roundTabSkin: NineSlice = NineSlice(getUiAtlas().getTexture("round-tab"), Rect2(floor((24f * getScale()).toDouble()).toFloat(), floor((24f * getScale()).toDouble()).toFloat(), floor((6f * getScale()).toDouble()).toFloat(), floor((6f * getScale()).toDouble()).toFloat()))
    /**
     * The inverted tab has the same floored insets as roundTabSkin, so front and back layers of a
     * DayTile tab line up.
     */
    private val roundTabInvertedSkin = NineSlice(getUiAtlas().getTexture("round-tab-inverted"), Rect2(floor((24f * getScale()).toDouble()).toFloat(), floor((24f * getScale()).toDouble()).toFloat(), floor((6f * getScale()).toDouble()).toFloat(), floor((6f * getScale()).toDouble()).toFloat()))
    /**
     * The first value is 19 (phone) or 23 (other builds) scaled. The second is the difference 28 −
     * 19 = 9 or 40 − 23 = 17, scaled. At scale 2 on a phone that gives 38 and 18.
     */
    private val liveButtonSkin = ThreePartSlice(getUiAtlas().getTexture("live-button-up"), (if (BuildFlags.isPhone()) 19f else 23f) * getScale(), ((if (BuildFlags.isPhone()) 28f else 40f) - (if (BuildFlags.isPhone()) 19f else 23f)) * getScale(), "horizontal")
    /**
     * Three-part slice for the TimeBar stripe, with 14 and 5 scaled. A new StretchableBar wraps it
     * each time the TimeBar style is applied.
     */
    private val timeStripeSkin: ThreePartSlice = ThreePartSlice(getUiAtlas().getTexture("time-stripe-round"), 14 * getScale(), 5 * getScale())
    /**
     * The cursor textures are looked up once here; each TimeBar application wraps them in new
     * Sprite2 instances.
     */
    private val cursorTexture: TextureRegion = getUiAtlas().getTexture("cursor")
    private val cursorShadowTexture: TextureRegion = getUiAtlas().getTexture("cursor-shadow")
    private val cursorDotTexture: TextureRegion = getUiAtlas().getTexture("cursor-dot")
    private val cursorGlowTexture: TextureRegion = getUiAtlas().getTexture("cursor-glow")

    /**
     * Font styles must be assigned before any handler's apply runs, because the handlers read them
     * from this instance. Each style is named so it can be told apart later.
     */
    init {
        val fonts = AppFonts
        val fontStyle = FontStyle(fonts.getTextFont(), getSmallFontSize())
        fontStyle.name = "small"
        smallFontStyle = fontStyle
        val fontStyle2 = FontStyle(fonts.getTextFont(), getMediumFontSize())
        fontStyle2.name = "medium"
        mediumFontStyle = fontStyle2
        val fontStyle3 = FontStyle(fonts.getHeadlineFont(), getLargeFontSize())
        fontStyle3.name = "large"
        largeFontStyle = fontStyle3
        val fontStyle4 = FontStyle(fonts.getTextFont(), getAmPmFontSize())
        fontStyle4.name = "ampm"
        ampmFontStyle = fontStyle4
        val fontStyle5 = FontStyle(fonts.getTextFont(), getSmallTimeFontSize())
        fontStyle5.name = "smallTime"
        smallTimeFontStyle = fontStyle5
        val fontStyle6 = FontStyle(fonts.getHeadlineFont(), getHugeFontSize())
        fontStyle6.name = "huge"
        hugeFontStyle = fontStyle6
        // Handlers are registered under a style name, with an optional second name for a variant
        // of that style (for example "RsButton" with "game-button"). Each call creates its own
        // handler instance.
        register(RsButtonSetup(), "RsButton")
        register(RsButtonTransparentSetup(), "RsButton", "RsButtonTransparent")
        register(NanoMonitorSetup(), "NanoMonitor")
        register(HeaderLocationButtonSetup(), "HeaderLocationButton")
        register(LocationButtonSetup(), "LocationButton")
        register(TopBarSetup(), "TopBar")
        register(HeaderSetup(), "Header")
        register(RefreshSwitchSetup(), "RefreshSwitch")
        register(TransparentRoundButtonSetup(), "transparent-round-button")
        register(RoundButtonSetup(), "round-button")
        register(GameButtonSetup(), "RsButton", "game-button")
        register(ActionButtonSetup(), "RsButton", "action-button")
        register(YoLiveButtonSetup(), "RsButton", "yo-live-button")
        register(TvButtonSetup(), "RsButton", "tv-button")
        register(CloseButtonSetup(), "RsButton", "close-button")
        register(MessageLabelSetup(), "RsButton", "message-label")
        register(TooltipSetup(), "RsTooltip")
        register(SkinnedContainerSetup(), "RsSkinnedContainer")
        register(TimeIndicatorSetup(), "TimeIndicator")
        register(InspectorFolderSetup(), "InspectorFolder")
        register(PhoneInspectorSetup(), "PhoneInspector")
        register(PhoneInspectorBackgroundSetup(), "PhoneInspector", "background")
        register(ClassicInspectorSetup(), "ClassicInspector")
        register(ClassicInspectorBackgroundSetup(), "ClassicInspector", "background")
        register(CrumbBarSetup(), "CrumbBar")
        register(CopyrightBarSetup(), "CopyrightBar")
        register(LandscapeActionsSetup(), "LandscapeActionsContainer")
        register(TimeBarSetup(), "TimeBar")
        register(ForecastPanelSetup(), "ForecastPanel")
        register(DayTileSetup(), "DayTile")
        register(DayTileSeparatorSetup(), "DayTileSeparator")
        register(WeatherStatePanelSetup(), "WeatherStatePanel")
        // The same LandscapePanelSetup class serves two style names through two separate
        // instances.
        register(LandscapePanelSetup(), "AppLandscapePanel")
        register(LandscapePanelSetup(), "WallpaperLandscapePanel")
    }

    /**
     * Left empty: all styling is set up in the init block and applied through the registered
     * handlers.
     */
    override fun buildSkin() {}

    /**
     * Each call wraps a new NineSliceBox around the shared roundRectSkin slice, so controls never
     * share a display object. Normal mode reads the background keys and dark mode reads the dark
     * background keys.
     */
    private fun createRoundRectSkin(): DisplayObject {
        val skin = ColoredSkin(NineSliceBox(this.roundRectSkin))
        skin.setAlphaKey("backgroundAlpha")
        skin.setColorKey("backgroundColor")
        skin.setDarkAlphaKey("darkBackgroundAlpha")
        skin.setDarkColorKey("darkBackgroundColor")
        return skin
    }

    /**
     * Ring used as a round button's selected state. Its thickness is 2 * scale, raised to 4 *
     * scale on TV; at scale 1.5 that is 3 or 6. The colour and alpha come from the "color" and
     * "alpha" keys.
     */
    private fun createSelectedSkin(): ColoredSkin {
        val circle = CircleShape()
        circle.setThickness(getScale() * 2.0f)
        if (BuildFlags.isTv()) {
            circle.setThickness(getScale() * 4.0f)
        }
        val skin = ColoredSkin(circle)
        skin.name = "skin"
        skin.setAlphaKey("alpha")
        skin.setColorKey("color")
        return skin
    }

    /**
     * The tablet check comes first, then any non-phone build, then phone. The base sizes are 26,
     * 24 and 16; at scale 2 they become 52, 48 and 32.
     */
    private fun getAmPmFontSize(): Int {
        return if (BuildFlags.isTablet()) {
            NumberUtils.roundFloatToInt(26 * getScale())
        } else if (!BuildFlags.isPhone()) {
            NumberUtils.roundFloatToInt(24 * getScale())
        } else {
            NumberUtils.roundFloatToInt(16 * getScale())
        }
    }

    /**
     * Base size is 18 on builds that are neither TV nor tablet, and 21 on TV or tablet. At scale
     * 1.5: 27 versus 31.5 before conversion to Int.
     */
    private fun getMediumFontSize(): Int {
        return if (!BuildFlags.isTv() && !BuildFlags.isTablet()) {
            NumberUtils.roundFloatToInt(18 * getScale())
        } else NumberUtils.roundFloatToInt(21 * getScale())
    }

    /**
     * Base size is 15 on phone and 17 on other builds. At scale 2: 30 or 34.
     */
    private fun getSmallFontSize(): Int {
        return if (BuildFlags.isPhone()) {
            NumberUtils.roundFloatToInt(15 * getScale())
        } else NumberUtils.roundFloatToInt(17 * getScale())
    }

    /**
     * Shared layout for circular buttons: a minimum size of 44 * scale, and an icon of floor(36 *
     * scale), or floor(54 * scale) on TV or tablet. At scale 1.5 the icon is 54 or 81. The focus
     * skin is a filled circle rather than the default rounded rectangle.
     */
    private fun setupRoundButton(button: PressButton) {
        button.minWidth = getScale() * 44.0f
        button.minHeight = 44.0f * getScale()
        button.setAlphaKey("alpha")
        button.setColorKey("color")
        var size = floor((getScale() * 36.0f).toDouble()).toFloat()
        if (BuildFlags.isTv() || BuildFlags.isTablet()) {
            size = floor((getScale() * 54.0f).toDouble()).toFloat()
        }
        button.setFocusSkin(createFocusedSkin(CircleShape()))
        // Every call builds a new selected skin, so two buttons never share the ring.
        val selectedSkin: DisplayObject = createSelectedSkin()
        selectedSkin.name = "selected"
        button.setSelectedSkin(selectedSkin)
        button.setFocusable(true)
        button.setIconWidth(size)
        button.setIconHeight(size)
        button.fontStyle = mediumFontStyle
    }

    /**
     * Filled circle background for round buttons. It uses the same four keys as the
     * rounded-rectangle skins.
     */
    private fun createCircleSkin(): ColoredSkin {
        val skin = ColoredSkin(CircleShape())
        skin.name = "skin"
        skin.setAlphaKey("backgroundAlpha")
        skin.setColorKey("backgroundColor")
        skin.setDarkAlphaKey("darkBackgroundAlpha")
        skin.setDarkColorKey("darkBackgroundColor")
        return skin
    }

    /**
     * Same as createRoundRectSkin, but named "skin" and typed as ColoredSkin so callers can change
     * its values.
     */
    private fun createRoundRectButtonSkin(): ColoredSkin {
        val skin = ColoredSkin(NineSliceBox(this.roundRectSkin))
        skin.name = "skin"
        skin.setAlphaKey("backgroundAlpha")
        skin.setColorKey("backgroundColor")
        skin.setDarkAlphaKey("darkBackgroundAlpha")
        skin.setDarkColorKey("darkBackgroundColor")
        return skin
    }

    /**
     * In normal mode the alpha and colour come from the dark background keys. In dark mode they
     * are fixed values instead of keys.
     */
    protected fun createRectSkin(): DisplayObject {
        val skin = ColoredSkin(Sprite2(this.rectTexture))
        skin.name = "skin"
        skin.setAlphaKey("darkBackgroundAlpha")
        skin.setColorKey("darkBackgroundColor")
        skin.setDarkAlphaValue(1.0f)
        skin.setDarkColorValue(16711680)
        return skin
    }

    /**
     * Built on the flat rect texture. It sets both a key and a fixed value of 0 for alpha, and
     * takes its dark mode colour and alpha from the dark background keys.
     */
    protected fun createTransparentRectSkin(): ColoredSkin {
        val skin = ColoredSkin(Sprite2(this.rectTexture))
        skin.setAlphaKey("darkBackgroundAlpha")
        skin.setColorKey("darkBackgroundColor")
        skin.setAlphaValue(0.0f)
        skin.setDarkAlphaKey("darkBackgroundAlpha")
        skin.setDarkColorKey("darkBackgroundColor")
        return skin
    }

    /**
     * Base setup for text buttons. It sets padding of 4 by 8 scaled, a minimum size of 44 scaled,
     * the large font, and an icon of floor(36 * scale), or floor(54 * scale) on TV. Many handlers
     * call this first and then override some of these values, so the order of their calls matters.
     */
    protected fun setupButton(b: PressButton) {
        b.setPaddingTop(getScale() * 4.0f)
        b.setPaddingBottom(4.0f * getScale())
        b.setPaddingLeft(getScale() * 8.0f)
        b.setPaddingRight(8.0f * getScale())
        b.setGap(6 * getScale())
        b.minWidth = getScale() * 44.0f
        b.minHeight = 44.0f * getScale()
        b.fontStyle = largeFontStyle
        b.setAlphaKey("alpha")
        b.setColorKey("color")
        b.setGap(0.0f)
        var size = floor((getScale() * 36.0f).toDouble()).toFloat()
        if (BuildFlags.isTv()) {
            size = floor((getScale() * 54.0f).toDouble()).toFloat()
        }
        b.setIconWidth(size)
        b.setIconHeight(size)
    }

    /**
     * Base size is 43 on phone and 50 on other builds. At scale 2: 86 or 100.
     */
    protected fun getHugeFontSize(): Int {
        return if (BuildFlags.isPhone()) {
            NumberUtils.roundFloatToInt(43 * getScale())
        } else NumberUtils.roundFloatToInt(50 * getScale())
    }

    /**
     * Base size is 35 on tablet, 42 on other non-phone builds and 29 on phone. At scale 1: 35, 42
     * or 29.
     */
    protected fun getLargeFontSize(): Int {
        return if (BuildFlags.isTablet()) {
            NumberUtils.roundFloatToInt(35 * getScale())
        } else if (!BuildFlags.isPhone()) {
            NumberUtils.roundFloatToInt(42 * getScale())
        } else {
            NumberUtils.roundFloatToInt(29 * getScale())
        }
    }

    protected fun getLiveButtonSkin(): ThreePartSlice {
        return this.liveButtonSkin
    }

    protected fun getRoundRectInvertedSkin(): NineSlice {
        return this.roundRectInvertedSkin
    }

    protected fun getRoundRectSkin(): NineSlice {
        return this.roundRectSkin
    }

    protected fun getRoundTabInvertedSkin(): NineSlice {
        return this.roundTabInvertedSkin
    }

    protected fun getRoundTabSkin(): NineSlice {
        return this.roundTabSkin
    }

    /**
     * Read from the manager on every call. Values computed later follow the current scale, while
     * the slice fields keep the scale they were built with.
     */
    protected fun getScale(): Float {
        return this.uiManager.scale
    }

    /**
     * Base size is 12 on phone and 18 on other builds. At scale 2: 24 or 36.
     */
    protected fun getSmallTimeFontSize(): Int {
        return if (BuildFlags.isPhone()) {
            NumberUtils.roundFloatToInt(12 * getScale())
        } else NumberUtils.roundFloatToInt(18 * getScale())
    }

    protected fun getCursorGlowTexture(): TextureRegion {
        return this.cursorGlowTexture
    }

    protected fun getCursorShadowTexture(): TextureRegion {
        return this.cursorShadowTexture
    }

    protected fun getCursorTexture(): TextureRegion {
        return this.cursorTexture
    }

    protected fun getTimeStripeSkin(): ThreePartSlice {
        return this.timeStripeSkin
    }

    /**
     * Depends on the manager's stage being a YoStage. The cast throws otherwise, including during
     * field setup.
     */
    fun getUiAtlas(): UiAtlas {
        return (this.uiManager.stage as YoStage).uiAtlas
    }

    fun getUiManager(): ControlManager {
        return this.uiManager
    }

    /**
     * The focus skin has a fixed alpha of 1 in both modes and takes its colour from "focusColor",
     * with no dark colour key. By default each call builds a new rounded-rectangle body; round
     * buttons pass a CircleShape instead.
     */
    protected fun createFocusedSkin(body: DisplayObject = NineSliceBox(this.roundRectSkin)): ColoredSkin {
        val skin = ColoredSkin(body)
        skin.name = "skin"
        skin.setAlphaValue(1.0f)
        skin.setColorKey("focusColor")
        skin.setDarkAlphaValue(1.0f)
        return skin
    }

    /**
     * On tablet, the first tile overlays every corner except TOP_LEFT and the last tile overlays
     * every corner except TOP_RIGHT. Every other tile, and every tile on other builds, falls back
     * to a flat rect sprite.
     */
    protected fun createDayTileSkin(tile: DayTile): DisplayObject {
        var skin: ColoredSkin?
        if (BuildFlags.isTablet()) {
            if (tile.isFirst()) {
                val nineSliceBox = NineSliceBox(this.roundRectSkin)
                nineSliceBox.setCornerOverlay(NineSliceBox.Companion.Corner.TOP_RIGHT, true)
                nineSliceBox.setCornerOverlay(NineSliceBox.Companion.Corner.BOTTOM_LEFT, true)
                nineSliceBox.setCornerOverlay(NineSliceBox.Companion.Corner.BOTTOM_RIGHT, true)
                skin = ColoredSkin(nineSliceBox)
            } else if (tile.isLast()) {
                val nineSliceBox = NineSliceBox(this.roundRectSkin)
                nineSliceBox.setCornerOverlay(NineSliceBox.Companion.Corner.TOP_LEFT, true)
                nineSliceBox.setCornerOverlay(NineSliceBox.Companion.Corner.BOTTOM_LEFT, true)
                nineSliceBox.setCornerOverlay(NineSliceBox.Companion.Corner.BOTTOM_RIGHT, true)
                skin = ColoredSkin(nineSliceBox)
            } else {
                skin = null
            }
        } else {
            skin = null
        }
        if (skin == null) {
            skin = ColoredSkin(Sprite2(this.rectTexture))
        }
        // The keys are the reverse of the other skins: normal mode reads the dark background keys
        // and dark mode reads the plain background keys.
        skin.name = "skin"
        skin.setAlphaKey("darkBackgroundAlpha")
        skin.setColorKey("darkBackgroundColor")
        skin.setDarkAlphaKey("backgroundAlpha")
        skin.setDarkColorKey("backgroundColor")
        return skin
    }

    /**
     * A DayTile gets three skins: the body from createDayTileSkin, a tab skin layering a front tab
     * over an inverted back tab, and, unless focus is disabled, a focused tab skin of the same
     * shape. The control must be a DayTile, or the cast throws.
     */
    private inner class DayTileSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            val tile = control as DayTile
            tile.setSkin(this@AppSkin.createDayTileSkin(tile))
            val front = ColoredSkin(NineSliceBox(this@AppSkin.getRoundTabSkin()))
            front.name = "front"
            front.setAlphaKey("backgroundAlpha")
            front.setColorKey("backgroundColor")
            front.setDarkAlphaKey("backgroundAlpha")
            front.setDarkColorKey("backgroundColor")
            val backBox = NineSliceBox(this@AppSkin.getRoundTabInvertedSkin())
            // On tablet, the first tile detaches its top-left back corner and the last tile its
            // top-right one. This matches the corners left rounded in createDayTileSkin.
            if (BuildFlags.isTablet()) {
                if (tile.isFirst()) {
                    backBox.setCornerAttached(NineSliceBox.Companion.Corner.TOP_LEFT, false)
                } else if (tile.isLast()) {
                    backBox.setCornerAttached(NineSliceBox.Companion.Corner.TOP_RIGHT, false)
                }
            }
            val back = ColoredSkin(backBox)
            back.name = "back"
            back.setAlphaKey("darkBackgroundAlpha")
            back.setColorKey("darkBackgroundColor")
            back.setDarkAlphaKey("darkBackgroundAlpha")
            back.setDarkColorKey("darkBackgroundColor")
            val layeredPressable: DisplayObject = LayeredPressable(front, back)
            layeredPressable.name = "skin"
            tile.setTabSkin(layeredPressable)
            // The focused pair is built only when focus is enabled. Its front uses the fixed-alpha
            // focusColor pattern, and its back has no dark keys of its own.
            if (!DebugFlags.disableFocus) {
                val frontFocused = ColoredSkin(NineSliceBox(this@AppSkin.getRoundTabSkin()))
                frontFocused.name = "frontFocusedSkin"
                frontFocused.setAlphaValue(1.0f)
                frontFocused.setColorKey("focusColor")
                frontFocused.setDarkAlphaValue(1.0f)
                // The same corner rule as the normal back layer is repeated, so the focused and
                // normal tabs have the same outline.
                val backFocusedBox = NineSliceBox(this@AppSkin.getRoundTabInvertedSkin())
                if (BuildFlags.isTablet()) {
                    if (tile.isFirst()) {
                        backFocusedBox.setCornerAttached(NineSliceBox.Companion.Corner.TOP_LEFT, false)
                    } else if (tile.isLast()) {
                        backFocusedBox.setCornerAttached(NineSliceBox.Companion.Corner.TOP_RIGHT, false)
                    }
                }
                val backFocused = ColoredSkin(backFocusedBox)
                backFocused.name = "backFocusedSkin"
                backFocused.setAlphaKey("darkBackgroundAlpha")
                backFocused.setColorKey("darkBackgroundColor")
                val layeredPressable2: DisplayObject = LayeredPressable(frontFocused, backFocused)
                layeredPressable2.name = "skin"
                tile.setFocusedSkin(layeredPressable2)
                tile.focusedTextColor = 16777215
            }
            tile.setTextStyle(this@AppSkin.mediumFontStyle)
            tile.setTemperatureStyle(this@AppSkin.largeFontStyle)
        }
    }

    private inner class DayTileSeparatorSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            // This style can't be applied, it always ends with an exception.
            checkNotNull(control)
            this@AppSkin.createRectSkin()
            throw NullPointerException()
        }
    }

    private inner class CopyrightBarSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as CopyrightBar
            control.fontStyle = this@AppSkin.mediumFontStyle
        }
    }

    /**
     * Sets only the separator's colour and alpha, 0.55. The panel itself gets no skin here.
     */
    private inner class ForecastPanelSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as ForecastPanel
            control.setSeparatorColor(8224125)
            control.setSeparatorAlpha(0.55f)
        }
    }

    /**
     * Builds the time bar in layers, each with its own NineSliceBox: a top skin, an inverted back
     * skin and an overlay skin. It then sets sizes, the stripe, the cursor sprites and the label
     * styles. The control must be a TimeBar.
     */
    private inner class TimeBarSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as TimeBar
            val skin: ColoredSkin
            // On tablet the top skin overlays its two top corners; on other builds all four
            // corners use the plain slice.
            if (BuildFlags.isTablet()) {
                val nineSliceBox = NineSliceBox(this@AppSkin.getRoundRectSkin())
                nineSliceBox.setCornerOverlay(NineSliceBox.Companion.Corner.TOP_LEFT, true)
                nineSliceBox.setCornerOverlay(NineSliceBox.Companion.Corner.TOP_RIGHT, true)
                skin = ColoredSkin(nineSliceBox)
            } else {
                skin = ColoredSkin(NineSliceBox(this@AppSkin.getRoundRectSkin()))
            }
            skin.name = "skin"
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            control.setTopSkin(skin)
            val backSkin = ColoredSkin(NineSliceBox(this@AppSkin.getRoundRectInvertedSkin()))
            backSkin.name = "back"
            backSkin.setAlphaKey("darkBackgroundAlpha")
            backSkin.setColorKey("darkBackgroundColor")
            backSkin.setDarkAlphaKey("darkBackgroundAlpha")
            backSkin.setDarkColorKey("darkBackgroundColor")
            control.setBackSkin(backSkin)
            // The overlay skin overlays three corners always, and the bottom-right one too except
            // on tablet.
            val nineSliceBox2 = NineSliceBox(this@AppSkin.getRoundRectSkin())
            nineSliceBox2.setCornerOverlay(NineSliceBox.Companion.Corner.TOP_LEFT, true)
            nineSliceBox2.setCornerOverlay(NineSliceBox.Companion.Corner.TOP_RIGHT, true)
            nineSliceBox2.setCornerOverlay(NineSliceBox.Companion.Corner.BOTTOM_LEFT, true)
            nineSliceBox2.setCornerOverlay(NineSliceBox.Companion.Corner.BOTTOM_RIGHT, !BuildFlags.isTablet())
            val overlaySkin = ColoredSkin(nineSliceBox2)
            overlaySkin.name = "skin"
            overlaySkin.setAlphaKey("backgroundAlpha")
            // The alpha comes from the plain background key, but the colour comes from the dark
            // background key.
            overlaySkin.setColorKey("darkBackgroundColor")
            control.setOverlaySkin(overlaySkin)
            // The phone values are set first and replaced on other builds. At scale 1.5 the phone
            // gets height 96, labels 37 and spacing 6; other builds get 127, 60 and 6.
            var height = floor((64.0f * this@AppSkin.getScale()).toDouble()).toFloat()
            control.setLabelsHeight(floor((25.0f * this@AppSkin.getScale()).toDouble()).toFloat())
            control.setSpacing(floor((this@AppSkin.getScale() * 4.0f).toDouble()).toFloat())
            if (!BuildFlags.isPhone()) {
                height = floor((85.0f * this@AppSkin.getScale()).toDouble()).toFloat()
                control.setLabelsHeight(floor((40.0f * this@AppSkin.getScale()).toDouble()).toFloat())
                control.setSpacing(floor((4.0f * this@AppSkin.getScale()).toDouble()).toFloat())
            }
            control.height = height
            val stretchableBar = StretchableBar(this@AppSkin.getTimeStripeSkin())
            stretchableBar.name = "timeStripe"
            control.getStripePanel().setStripe(stretchableBar)
            // The stripe panel is 15 * scale on phone and 20 * scale elsewhere, with no flooring.
            // At scale 1.5 that is 22.5 or 30.
            control.getStripePanel().height = if (BuildFlags.isPhone()) 15.0f * this@AppSkin.getScale() else 20.0f * this@AppSkin.getScale()
            // The body and the focused body each get their own Sprite2 of the same cursor texture.
            // update() is called only after all four parts are set.
            val cursor = control.getCursor()
            cursor.setBody(Sprite2(this@AppSkin.getCursorTexture()))
            cursor.setShadow(Sprite2(this@AppSkin.getCursorShadowTexture()))
            cursor.setFocusedBody(Sprite2(this@AppSkin.getCursorTexture()))
            cursor.setGlow(Sprite2(this@AppSkin.getCursorGlowTexture()))
            cursor.update()
            val timeLabels = control.getTimeLabels()
            timeLabels.setTextStyle(this@AppSkin.largeFontStyle)
            // Time label height is 21.5 * scale on phone and 24 * scale elsewhere. At scale 2 that
            // is 43 or 48.
            timeLabels.height = if (BuildFlags.isPhone()) 21.5f * this@AppSkin.getScale() else 24 * this@AppSkin.getScale()
            control.getStripePanel().setLabelStyle(this@AppSkin.smallFontStyle)
        }
    }

    private inner class WeatherStatePanelSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as WeatherStatePanel
            control.setSkin(this@AppSkin.createRoundRectSkin())
        }
    }

    /**
     * Open so that subclasses of AppSkin can override apply. The up skin is a filled circle on top
     * of the shared round-button layout.
     */
    protected open inner class RoundButtonSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            val button = control as PressButton
            this@AppSkin.setupRoundButton(button)
            button.setUpSkin(this@AppSkin.createCircleSkin())
        }
    }

    /**
     * Same as the round button, but its circle skin also has a fixed alpha of 0.
     */
    protected open inner class TransparentRoundButtonSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            val button = control as PressButton
            this@AppSkin.setupRoundButton(button)
            val skin = this@AppSkin.createCircleSkin()
            skin.setAlphaValue(0.0f)
            button.setUpSkin(skin)
        }
    }

    /**
     * The icon texture is cleared. Builds other than phone get top and bottom margins of 4 *
     * scale.
     */
    private inner class TimeIndicatorSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as TimeIndicator
            control.setSkin(this@AppSkin.createRoundRectSkin())
            control.setIconTexture(null)
            if (!BuildFlags.isPhone()) {
                control.setMarginTop(this@AppSkin.getScale() * 4.0f)
                control.setMarginBottom(this@AppSkin.getScale() * 4.0f)
            }
        }
    }

    /**
     * The bottom margin is 0 for any scale. The focused skin is the flat rect skin.
     */
    private inner class HeaderSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as HeaderView
            control.setMarginBottom(0 * this@AppSkin.getScale())
            control.setFocusedSkin(this@AppSkin.createRectSkin())
            control.setTitleStyle(this@AppSkin.largeFontStyle)
        }
    }

    /**
     * The control must be a Holder. Its skin is the flat rect skin with alpha set to 0.
     */
    private inner class HeaderLocationButtonSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as Holder
            control.setSkin(this@AppSkin.createTransparentRectSkin())
        }
    }

    private inner class TopBarSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as TopBarComponent
            control.setSkin(this@AppSkin.createRectSkin())
        }
    }

    /**
     * Both sprites are new for each control, built from atlas textures by name.
     */
    private inner class RefreshSwitchSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as RefreshSwitch
            val atlas = getUiAtlas()
            control.setBackground(Sprite2(atlas.getTexture("ic_circle_container_24dp")))
            control.setIcon(Sprite2(atlas.getTexture("ic_refresh_white_24dp")))
        }
    }

    private inner class SkinnedContainerSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as Holder
            control.setSkin(this@AppSkin.createRoundRectSkin())
        }
    }

    /**
     * Only the folder's header gets a skin. It uses the same keys as createRoundRectButtonSkin.
     */
    private inner class InspectorFolderSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as InspectorFolder
            val skin = ColoredSkin(NineSliceBox(this@AppSkin.getRoundRectSkin()))
            skin.name = "skin"
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            skin.setDarkAlphaKey("darkBackgroundAlpha")
            skin.setDarkColorKey("darkBackgroundColor")
            control.setHeaderSkin(skin)
        }
    }

    /**
     * The pointer's pivot X is set to half its width, so the pointer is positioned by its
     * horizontal centre. The body pairs the pointer with a rounded-rectangle box. The highlight
     * colour is read from the manager's "highlightColor" int property each time the style is
     * applied.
     */
    private inner class TooltipSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as Tooltip
            val pointer = getUiAtlas().getTexture("tooltip-pointer")
            val sprite = Sprite2(pointer)
            sprite.setPivotX(sprite.width / 2.0f)
            control.setBody(TooltipBody(sprite, NineSliceBox(this@AppSkin.getRoundRectSkin())))
            val highlightColor = this@AppSkin.getUiManager().getIntProperty("highlightColor")
            control.setTextStyle(this@AppSkin.mediumFontStyle)
            control.setHighlightColor(highlightColor)
        }
    }

    /**
     * Protected, so subclasses can use it. The control must be a LandscapePanel.
     */
    protected inner class LandscapePanelSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as LandscapePanel
            control.setSkin(this@AppSkin.createRoundRectSkin())
        }
    }

    /**
     * Calls setupButton first, then replaces its padding with a uniform 4 * scale and its icon
     * with 53 * scale without flooring. At scale 1.5 that gives 6 and 79.5 instead of 6 by 12 and
     * 81.
     */
    private inner class TvButtonSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            val button = control as PressButton
            this@AppSkin.setupButton(button)
            val scale = this@AppSkin.getScale()
            val padding = 4 * scale
            button.setPaddingTop(padding)
            button.setPaddingBottom(padding)
            button.setPaddingLeft(padding)
            button.setPaddingRight(padding)
            val size = 53 * scale
            button.setIconWidth(size)
            button.setIconHeight(size)
            button.fontStyle = this@AppSkin.largeFontStyle
            button.setUpSkin(this@AppSkin.createRoundRectSkin())
            button.setFocusSkin(this@AppSkin.createFocusedSkin())
            button.setFocusable(true)
        }
    }

    /**
     * Sets text styles and a fixed text colour, with no background. The "background" variant below
     * repeats these same steps and then adds a skin.
     */
    private inner class PhoneInspectorSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as PhoneInspector
            control.setTextStyle(this@AppSkin.mediumFontStyle)
            control.setValueStyle(this@AppSkin.mediumFontStyle)
            control.setAmPmStyle(this@AppSkin.ampmFontStyle)
            control.setTemperatureStyle(this@AppSkin.hugeFontStyle)
            control.setTextColor(16777215)
        }
    }

    /**
     * The text setup is identical to PhoneInspectorSetup. It adds a rounded-rectangle background
     * that has only normal-mode keys and no dark keys.
     */
    private inner class PhoneInspectorBackgroundSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as PhoneInspector
            control.setTextStyle(this@AppSkin.mediumFontStyle)
            control.setValueStyle(this@AppSkin.mediumFontStyle)
            control.setAmPmStyle(this@AppSkin.ampmFontStyle)
            control.setTemperatureStyle(this@AppSkin.hugeFontStyle)
            control.setTextColor(16777215)
            val skin = ColoredSkin(NineSliceBox(this@AppSkin.getRoundRectSkin()))
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            skin.name = "skin"
            control.backgroundSkin = skin
        }
    }

    /**
     * The style is named ClassicInspector, but the control must be a WeatherTile, or the cast
     * throws.
     */
    private inner class ClassicInspectorSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as WeatherTile
            control.setTitleStyle(this@AppSkin.largeFontStyle)
            control.setTextStyle(this@AppSkin.mediumFontStyle)
            control.setAmPmStyle(this@AppSkin.ampmFontStyle)
        }
    }

    /**
     * Repeats ClassicInspectorSetup and then adds a rounded-rectangle background with normal-mode
     * keys only.
     */
    private inner class ClassicInspectorBackgroundSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as WeatherTile
            control.setTitleStyle(this@AppSkin.largeFontStyle)
            control.setTextStyle(this@AppSkin.mediumFontStyle)
            control.setAmPmStyle(this@AppSkin.ampmFontStyle)
            val skin = ColoredSkin(NineSliceBox(this@AppSkin.getRoundRectSkin()))
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            skin.name = "skin"
            control.backgroundSkin = skin
        }
    }

    /**
     * Open so that subclasses of AppSkin can override apply. This is the default text button:
     * setupButton plus the rounded-rectangle up skin.
     */
    protected open inner class RsButtonSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            val button = control as PressButton
            this@AppSkin.setupButton(button)
            button.setUpSkin(this@AppSkin.createRoundRectButtonSkin())
        }
    }

    private inner class ActionButtonSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            val button = control as PressButton
            this@AppSkin.setupButton(button)
            // Clearing the button's keys drops the alpha and colour keys set by setupButton. The
            // skin below then uses fixed values: alpha 1 in normal mode and 0.8 in dark mode.
            button.setAlphaKey(null)
            button.setColorKey(null)
            val skin = ColoredSkin(NineSliceBox(this@AppSkin.getRoundRectSkin()))
            skin.name = "skin"
            skin.setAlphaValue(1.0f)
            skin.setColorValue(414096)
            skin.setDarkAlphaValue(0.8f)
            button.setUpSkin(skin)
        }
    }

    /**
     * Builds the live button without setupButton, so every size is set here. The up skin and the
     * focus skin each get their own StretchableBar over liveButtonSkin. In right-to-left layouts
     * each bar is flipped with a scaleX of −1 and the icon is mirrored.
     */
    private inner class YoLiveButtonSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            val button = control as PressButton
            val atlas = getUiAtlas()
            val stretchableBar = StretchableBar(this@AppSkin.getLiveButtonSkin())
            stretchableBar.name = "liveButtonBody"
            if (Localizer.isRtl) {
                stretchableBar.setScaleX(-1.0f)
            }
            val skin = ColoredSkin(stretchableBar)
            skin.name = "skin"
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            skin.setDarkAlphaKey("darkBackgroundAlpha")
            skin.setDarkColorKey("darkBackgroundColor")
            button.setAlphaKey("alpha")
            button.setColorKey("color")
            // This replaces the name "skin" set above, so the up skin's final name is "liveButton
            // upSkin".
            skin.name = "liveButton upSkin"
            button.setUpSkin(skin)
            val stretchableBar2 = StretchableBar(this@AppSkin.getLiveButtonSkin())
            if (Localizer.isRtl) {
                stretchableBar2.setScaleX(-1.0f)
            }
            stretchableBar2.name = "liveButtonBody"
            val focusedSkin = ColoredSkin(stretchableBar2)
            focusedSkin.name = "skin"
            focusedSkin.setAlphaValue(1.0f)
            focusedSkin.setColorKey("focusColor")
            focusedSkin.setDarkAlphaValue(1.0f)
            button.setFocusSkin(focusedSkin)
            button.setFocusable(true)
            // toInt truncates. At scale 1.5, 6 * 1.5 = 9; at scale 1.3, 7.8 becomes 7.
            button.setGap((6 * this@AppSkin.getScale()).toInt().toFloat())
            val labelStyle: FontStyle
            // Phone uses no vertical padding, start and end padding of 12 and 8 scaled, and the
            // medium font. Other builds use truncated vertical padding of 10 * scale, 20 * scale
            // at start and end, and the large font. Start and end padding follow the layout
            // direction, unlike left and right.
            if (BuildFlags.isPhone()) {
                button.setPaddingTop(this@AppSkin.getScale() * 0.0f)
                button.setPaddingBottom(0.0f * this@AppSkin.getScale())
                button.setPaddingStart(12 * this@AppSkin.getScale())
                button.setPaddingEnd(8 * this@AppSkin.getScale())
                labelStyle = this@AppSkin.mediumFontStyle
            } else {
                button.setPaddingTop((this@AppSkin.getScale() * 10.0f).toInt().toFloat())
                button.setPaddingBottom((10.0f * this@AppSkin.getScale()).toInt().toFloat())
                button.setPaddingStart(this@AppSkin.getScale() * 20.0f)
                button.setPaddingEnd(20.0f * this@AppSkin.getScale())
                labelStyle = this@AppSkin.largeFontStyle
            }
            // A new label is built from the chosen style instead of setting fontStyle.
            button.setLabel(TextLabelFactory.create(labelStyle))
            // The icon box is truncated to whole pixels. At scale 1.5: 105 by 52, since 52.5
            // truncates to 52.
            button.setIconWidth((70.0f * this@AppSkin.getScale()).toInt().toFloat())
            button.setIconHeight((35.0f * this@AppSkin.getScale()).toInt().toFloat())
            button.minWidth = 30.0f * this@AppSkin.getScale()
            button.minHeight = 75.0f * this@AppSkin.getScale()
            button.setIcon(Sprite2(atlas.getTexture("live-rewind")))
            button.setIconMirrored(Localizer.isRtl)
            button.setIconColor(16777215)
            button.setIconAlign(0)
        }
    }

    /**
     * Calls setupButton and then overrides the minimum height to 60 * scale and the padding to 8
     * by 16 scaled. The button's colour keys are cleared, so the label and skin keep fixed colour
     * and alpha values.
     */
    private inner class GameButtonSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            val button = control as PressButton
            this@AppSkin.setupButton(button)
            button.minHeight = 60.0f * this@AppSkin.getScale()
            button.setPaddingTop(this@AppSkin.getScale() * 8.0f)
            button.setPaddingBottom(8.0f * this@AppSkin.getScale())
            button.setPaddingLeft(this@AppSkin.getScale() * 16.0f)
            button.setPaddingRight(16.0f * this@AppSkin.getScale())
            button.setAlphaKey(null)
            button.setColorKey(null)
            val label = TextLabelFactory.create(this@AppSkin.largeFontStyle)
            label.setMultColor(16777215)
            label.setAlpha(1.0f)
            button.setLabel(label)
            val skin = ColoredSkin(NineSliceBox(this@AppSkin.getRoundRectSkin()))
            skin.name = "skin"
            skin.setAlphaValue(0.8f)
            skin.setColorValue(1130351)
            skin.setDarkColorValue(1130351)
            // Fixed alpha is 0.8 in normal mode and 0.6 in dark mode. The same colour value is
            // used in both modes.
            skin.setDarkAlphaValue(0.6f)
            button.setUpSkin(skin)
        }
    }

    /**
     * Does not call setupButton. The button keeps whatever padding and sizes it already has, and
     * gets atlas sprites for its circle background and its icon.
     */
    private inner class CloseButtonSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            val button = control as PressButton
            val circle = getUiAtlas().createSprite("small-circle")
            val skin = ColoredSkin(circle)
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            button.setUpSkin(skin)
            button.setAlphaKey("alpha")
            button.setColorKey("color")
            button.setIcon(getUiAtlas().createSprite("small-close-icon"))
        }
    }

    private inner class NanoMonitorSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            // The cast to TextButton means this style only accepts text buttons.
            val button = control as TextButton
            // setupButton sets the large font; it is then replaced by the medium font below.
            this@AppSkin.setupButton(button)
            button.setUpSkin(this@AppSkin.createRoundRectButtonSkin())
            button.fontStyle = this@AppSkin.mediumFontStyle
        }
    }

    /**
     * Styled like a button but made non-interactive, so it shows a message only. The button's
     * colour keys are cleared, and the skin uses fixed values: alpha 0.8 in normal mode and 1 in
     * dark mode.
     */
    private inner class MessageLabelSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            val button = control as PressButton
            this@AppSkin.setupButton(button)
            button.fontStyle = this@AppSkin.mediumFontStyle
            button.setLabelPadding(8 * this@AppSkin.getScale())
            button.setAlphaKey(null)
            button.setColorKey(null)
            val skin = ColoredSkin(NineSliceBox(this@AppSkin.getRoundRectSkin()))
            skin.name = "skin"
            skin.setAlphaValue(0.8f)
            skin.setColorValue(4016727)
            skin.setDarkAlphaValue(1.0f)
            button.setUpSkin(skin)
            button.isInteractive = false
        }
    }

    /**
     * The control must be a LandscapeActionsBase. It gets the shared rounded-rectangle skin.
     */
    private inner class LandscapeActionsSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as LandscapeActionsBase
            control.setSkin(this@AppSkin.createRoundRectSkin())
        }
    }

    /**
     * The control must be a PageIndicator. It gets separate atlas textures for the selected crumb
     * and the plain crumb.
     */
    private inner class CrumbBarSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as PageIndicator
            val atlas = getUiAtlas()
            control.setSelectedTexture(atlas.getTexture("android-crumb-selected"))
            control.setTexture(atlas.getTexture("android-crumb"))
        }
    }

    /**
     * The control must be a LocationButton. Its colour binding is set through setAlphaProperty and
     * setColorProperty instead of the setAlphaKey and setColorKey used by the button handlers. The
     * focused skin is the default rounded-rectangle focus skin.
     */
    private inner class LocationButtonSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            control as LocationButton
            control.setAlphaProperty("alpha")
            control.setColorProperty("color")
            val nineSliceBox: DisplayObject = NineSliceBox(this@AppSkin.getRoundRectSkin())
            nineSliceBox.name = "locationButtonBody"
            val skin = ColoredSkin(nineSliceBox)
            skin.name = "skin"
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            skin.setDarkAlphaKey("darkBackgroundAlpha")
            skin.setDarkColorKey("darkBackgroundColor")
            control.setSkin(skin)
            control.setFocusedSkin(this@AppSkin.createFocusedSkin())
        }
    }

    /**
     * Registered as the "RsButtonTransparent" variant of "RsButton". It pairs setupButton with the
     * transparent flat rect up skin and a rounded-rectangle focus skin.
     */
    private inner class RsButtonTransparentSetup : SkinHandler() {
        override fun apply(control: BaseController) {
            val button = control as PressButton
            this@AppSkin.setupButton(button)
            button.setUpSkin(this@AppSkin.createTransparentRectSkin())
            button.setFocusSkin(this@AppSkin.createFocusedSkin())
        }
    }

    companion object
}
