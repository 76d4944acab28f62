/*
 * Default skin for button-like controls. It registers handlers for the "RsButton" and
 * "NanoMonitor" style names, which pad, size and style a PressButton and give it a tinted
 * nine-slice background. Every pixel size, including font sizes and the nine-slice insets, is
 * multiplied by the scale taken from the control manager.
 */
package app.ui.button

import graphics.sprite.FontStyle
import build.BuildFlags
import ui.widgets.NineSliceBox
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Stage
import app.texture.NineSlice
import kotlin.math.roundToInt

class DefaultSkin(uiManager: ControlManager) : SkinManager() {
    private var scale = 1f
    private val backgroundSkin: NineSlice

    override fun buildSkin() {
    }

    private open inner class ButtonSkinHandler : SkinHandler() {
        override fun apply(control: BaseController) {
            val button = control as PressButton
            applyLayout(button)
            button.setFontStyle(smallFontStyle)
            val boxContent = NineSliceBox(backgroundSkin)
            val boxSkin = AlphaSkin(boxContent)
            boxSkin.name = "skin"
            boxSkin.setColor(0x4876a5)
            boxSkin.setAlpha(0.8f)
            boxSkin.setRadius(.4f)
            button.setUpSkin(boxSkin)
        }
    }

    private inner class MonitorSkinHandler : SkinHandler() {
        override fun apply(control: BaseController) {
            val button: PressButton = control as MonitorButton
            applyLayout(button)
            val boxContent = NineSliceBox(backgroundSkin)
            val boxSkin = AlphaSkin(boxContent)
            boxSkin.name = "skin"
            boxSkin.setColor(0x4876a5)
            boxSkin.setAlpha(0.8f)
            button.setUpSkin(boxSkin)
            button.setFontStyle(smallFontStyle)
        }
    }

    /**
     * Sets the medium font, but both handlers set the small font after calling this, so the small
     * one wins. Example: scale 2 gives vertical padding 8, horizontal padding 16, gap 12 and an 84
     * by 84 minimum.
     */
    private fun applyLayout(button: PressButton) {
        button.setPaddingTop(4f * scale)
        button.setPaddingBottom(4f * scale)
        button.setPaddingLeft(8f * scale)
        button.setPaddingRight(8f * scale)
        button.setGap(6f * scale)
        button.minWidth = 42f * scale
        button.minHeight = 42f * scale
        button.setFontStyle(mediumFontStyle)
        button.setAlphaKey("alpha")
        button.setColorKey("color")
    }

    /**
     * Rounds 15 × scale on desktop builds and 17 × scale otherwise; scale 1.5 gives 23 or 26.
     */
    private fun smallFontSize(): Int {
        return if (BuildFlags.isDesktop()) (15f * scale).roundToInt() else (17f * scale).roundToInt()
    }

    private fun mediumFontSize(): Int {
        return if (BuildFlags.isTablet || BuildFlags.isPhone) (21f * scale).roundToInt() else (18f * scale).roundToInt()
    }

    /**
     * Handlers are registered before the fonts are built, which works because they read the fonts
     * only when applied. Requires a current stage whose render target holds the "round-rect"
     * texture.
     */
    init {
        scale = uiManager.scale
        register(ButtonSkinHandler(), "RsButton")
        register(MonitorSkinHandler(), "NanoMonitor")
        smallFontStyle = FontStyle(FontFamily.defaultTypeface(), smallFontSize())
        mediumFontStyle = FontStyle(FontFamily.defaultTypeface(), mediumFontSize())
        val renderTarget = checkNotNull(Stage.current().renderTarget)
        val puff = checkNotNull(renderTarget.findTexture("round-rect"))
        val rect = Rect2(12 * scale, 12 * scale, 4 * scale, 5 * scale)
        backgroundSkin = NineSlice(puff, rect)
    }
}
