/*
 * Shows the weather station or provider name on a transparent press button with an antenna icon.
 * Clicking the button opens the weather link. The click listener is added in createChildren and
 * removed in destroyChildren, so it is registered only while the item is attached. Update picks
 * the name, enables the button only when a link URL exists, and relayouts the button.
 */
package app.inspector

import app.ui.button.PressButton
import core.Platform
import landscape2.LandscapeStage
import i18n.Localizer
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite2
import build.BuildFlags
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherManager

class StationLinkPanel : InspectorItem() {
    private val button: PressButton by lazy {
        createButton(this)
    }
    /**
     * The sprite is created once by getAntenna and reused on later updates.
     */
    private var antennaSprite: Sprite2? = null


    private fun createButton(p: StationLinkPanel): PressButton {
        val stage = p.inspector.requireStage() as LandscapeStage
        val s = stage.uiManager.scale
        val button = PressButton()
        button.setName("RsButtonTransparent")
        button.initialize()
        button.setUpSkin(null)
        button.labelAlign = 0
        button.setAlphaKey("alpha")
        button.setColorKey("color")
        // Gap and padding scale with the UI scale, while the left and top padding are zeroed after
        // the general padding is set.
        button.setGap(4 * s)
        button.setPadding(1 * s)
        button.setPaddingLeft(0f)
        button.setPaddingTop(0f)
        button.minWidth = 50 * s
        return button
    }

    /**
     * Clicks are ignored unless the inspector is interactive and the current weather has a link
     * with a non-null URL.
     */
    private val linkListener = object: ObjectEventListener<Any?> {
        private fun openLink(s: String) {
            val flags = BuildFlags
            flags.openUrl(s)
        }

        fun onClick(e: PressButton) {
            val inspector = inspector
            if (!inspector.isInteractive) return
            val link = inspector.momentModel.weather.link
            if (link == null) return
            val url = link.getUrl()
            if (url == null) return
            val p = Platform.getMainThread()
            // The URL is opened through a post to the main thread instead of directly inside the
            // click handler.
            p.post { openLink(url) }
        }

        override fun onEvent(e: Any?) {
            // The event object is assumed to be the pressed button, and any other type throws
            // ClassCastException.
            onClick(e as PressButton)
        }
    }

    private fun getAntenna(): Sprite2 {
        var tempSprite = antennaSprite
        if (tempSprite == null) {
            val stage = inspector.requireStage() as LandscapeStage
            tempSprite = stage.uiAtlas.createSprite("antenna")
            tempSprite.filterMode = 2
            antennaSprite = tempSprite
        }
        return tempSprite as Sprite2
    }

    override fun createChildren() {
        button.fontStyle = inspector.smallFontStyle
        button.clicked.add(linkListener)
    }

    override fun destroyChildren() {
        button.clicked.remove(linkListener)
    }

    override fun getRoot(): DisplayObject {
        return button
    }

    override fun update() {
        val model: MomentModel = inspector.momentModel
        val weather = model.weather
        val cityInfo = model.location.resolveCityInfo()
        // If the location cannot resolve city info, the !! here throws.
        val info = cityInfo!!.stationInfo
        val providerId = weather.providerId
        val link = weather.link
        val url = link?.getUrl()
        // The URL is read again on each click, but this line disables clicking whenever no URL is
        // present at update time.
        button.isInteractive = url != null
        // The station name is used only when the weather is not substituted. Otherwise the short
        // provider name is used, and if both are missing the name falls back to the translated
        // "Unknown".
        var rawName = if (info != null && !weather.isSubstituted()) info.name else
            if (providerId != null) WeatherManager.getShortProviderName(providerId) else null
        if (rawName == null) rawName = Localizer.translate("Unknown")
        button.setText(rawName)
        button.setNewSkin(getAntenna())
        button.relayout()
    }
}
