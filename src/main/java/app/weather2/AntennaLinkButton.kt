/*
 * Shows a press button labelled with the weather station or provider name next to an antenna icon,
 * and opens the weather's link URL when it is pressed. The button is built once in init.
 * createView subscribes the click listener and copies the inspector's font style, and disposeView
 * unsubscribes it. updateView rereads the moment model's weather each time: it hides the button
 * when weather is missing or expired, and makes it non-interactive when there is no URL.
 */
package app.weather2

import app.ui.button.PressButton
import build.BuildFlags
import landscape2.LandscapeStage
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.Stage
import core.Log
import core.Platform
import i18n.Localizer
import yo.lib.mp.model.weather.WeatherManager

class AntennaLinkButton : WeatherItem() {
    private var antennaSprite: Sprite2? = null
    private val linkButton: PressButton
    private val linkListener = AntennaLinkListener()

    override val view: DisplayObject
        get() = linkButton

    private inner class AntennaLinkListener: ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onButtonClicked(value as PressButton)
        }

        private fun onButtonClicked(value: PressButton) {
            // Clicks are ignored while the inspector is not interactive, and nothing happens when
            // the weather has no link.
            if (!inspector.isInteractive) return
            val link = inspector.momentModel.weather.link ?: return
            val url = link.url
            // The URL is read now and passed by value to a task posted to the main thread, so the
            // task opens the URL the link held at click time.
            Platform.mainThread.post { openUrl(url) }
        }

        private fun openUrl(value: String?) {
            // A link whose url is null logs an error instead of opening anything.
            if (value == null) {
                Log.error("url missing")
                return
            }
            BuildFlags.openUrl(value)
        }
    }

    init {
        // Sizes scale with the hit tester's scale; for example, at scale 2 the gap is 8, the
        // padding 2 and the content height 100.
        val scale = Stage.current().hitTester.scale
        linkButton = PressButton().apply {
            name = "RsButtonTransparent"
            initialize()
            setAutoHandle(true)
            setSkinAlign(0)
            setAlphaKey("alpha")
            setColorKey("color")
            setGap(4 * scale)
            setPadding(scale)
            minHeight = 0f
            minWidth = 0f
            contentHeight = 50 * scale
        }
    }

    override fun createView() {
        linkButton.clicked.add(linkListener)
        linkButton.fontStyle = inspector.buttonFontStyle
    }

    override fun disposeView() {
        linkButton.clicked.remove(linkListener)
    }

    private fun getAntennaSprite() : Sprite2 {
        // The sprite is cached after the first call, so every later update reuses the same antenna
        // sprite.
        antennaSprite?.let{return it}
        val atlas = LandscapeStage.getInstance().uiAtlas
        val sprite = atlas.createSprite("antenna")
        sprite.setFrameMode(2)
        antennaSprite = sprite
        return sprite
    }

    override fun updateView() {
        val nmv = inspector.momentModel
        val weather = nmv.weather
        // checkNotNull throws IllegalStateException when the location resolves no city info, but
        // stationInfo itself may be null.
        val stationInfo = checkNotNull(nmv.location.resolveCityInfo()).stationInfo
        val haveWeather = weather.have && !weather.isExpired
        if (haveWeather) {
            val providerId = weather.providerId
            val link = weather.link
            val url = link?.url
            linkButton.isInteractive = url != null
            // The station name wins unless the weather is substituted. Otherwise the provider's
            // short name is used. If either branch yields null, the localized "Unknown" is shown.
            val name = if (stationInfo != null && !weather.isSubstituted()) {
                stationInfo.name
            } else {
                providerId?.let{WeatherManager.getShortProviderName(providerId)}
            } ?: Localizer.localize("Unknown")

            linkButton.getOrCreateLabel().setText(name)
            linkButton.setNewSkin(getAntennaSprite())
            linkButton.validate()
        }
        // Visibility is set on every update, so a label left from earlier weather is hidden once
        // the weather expires.
        linkButton.setVisible(haveWeather)
    }
}
