/*
 * Draws a bottom bar with a social or photo-credit link on the left and the weather provider name
 * on the right; tapping either opens its URL. doInit must run first: it reads the location and
 * landscape, registers listeners, picks the left link at random and builds both labels, and
 * doDispose removes those listeners. Landscape swaps, landscape model changes and location changes
 * all just invalidate, and onLayout then recomputes text, URL, colors and positions. setBright,
 * also reached through setOverlay and setFadeEnabled, switches the background shading factors and
 * the label color.
 */
package app.copyright

import app.tablet.LandscapeHud
import app.ui.button.BaseController
import app.ui.skin.TopCoverRenderable
import core.Log
import core.Threads
import graphics.sprite.FontStyle
import graphics.sprite.TextLabelFactory
import i18n.Localizer
import kotlin.math.floor
import landscape3.Landscape
import landscape3.LandscapeChange
import build.BuildFlags
import random.RandomGenerator
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.ui.LabelButton
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherUtil

class CopyrightBar(private val screen: LandscapeHud) : BaseController() {
    private val background = TopCoverRenderable()
    /**
     * linkUrl and linkName are set once in doInit and read by onLayout, so a layout before doInit
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var linkUrl: String
    private lateinit var linkName: String
    /**
     * Must be assigned before doInit, because both labels build their text fields from it.
     */
    lateinit var fontStyle: FontStyle
    private var margin = 0
    private var logo: Sprite2? = null
    private lateinit var leftLabel: LabelButton
    private lateinit var providerLabel: LabelButton
    /**
     * The URL the left label opens. Each layout starts it from linkUrl and may replace it with a
     * photo URL or clear it; null makes taps do nothing.
     */
    private var url: String? = null
    /**
     * Starts true, so an early setBright(true) returns at once and the background factors are left
     * unchanged.
     */
    private var bright = true

    private lateinit var landscape: Landscape

    private lateinit var location: Location

    /**
     * The cast expects the dispatcher to deliver a LandscapeChange; any other payload throws
     * ClassCastException.
     */
    private val landscapeListener: (Any?) -> Unit = { onLandscapeChanged(it as LandscapeChange) }

    private val landscapeRedrawListener: (Any?) -> Unit = { onLandscapeRedraw() }

    private val locationListener: (Event) -> Unit = { onLocationChanged() }

    /**
     * Moves the redraw listener from the previous landscape, which may be null, to the current
     * one, so only the landscape on screen triggers relayouts.
     */
    private fun onLandscapeChanged(window: LandscapeChange) {
        val landscape = screen.landscape
        val prev = window.previous
        prev?.modelChanged?.removeListener(landscapeRedrawListener)
        landscape.modelChanged.add(landscapeRedrawListener)
        this.landscape = landscape
        this.invalidate()
    }

    private fun onLandscapeRedraw() {
        this.invalidate()
    }

    private fun onLocationChanged() {
        this.invalidate()
    }

    init {
        background.setDirection(3)
    }

    private val socialClickListener = object : ObjectEventListener<RsEvent> {
        override fun onEvent(value: RsEvent) {
            // Reacts only to release events that are not type 3, and only while the pointer is
            // still over the label.
            if (!value.isUp || value.type == 3) return
            if (!leftLabel.isHit) return
            // The URL is copied to a local so the posted lambda opens the value held at tap time,
            // even if a later layout changes url.
            val currentUrl = url
            if (currentUrl != null) Threads.getController().onUiThread { BuildFlags.openUrl(currentUrl) }
        }
    }

    private val providerClickListener = object : ObjectEventListener<RsEvent> {
        override fun onEvent(value: RsEvent) {
            if (!value.isUp || value.type == 3) return
            if (!providerLabel.isHit) return
            // With no weather link, the tap does nothing; a link without a URL only logs a
            // warning.
            val weatherLink = location.weather.forecast.getWeatherLink() ?: return
            val url = weatherLink.getUrl()
            if (url == null) {
                Log.warn("url missing")
                return
            }
            Threads.getController().onAppThread { BuildFlags.openUrl(url) }
        }
    }

    private val componentName = "CopyrightBar"
    override val styleName: String get() = componentName

    /**
     * When bright, the color is always 0xcccccc; otherwise it is 0xa0a0a0 for a free license and
     * 0x505050 for any other.
     */
    private fun labelColor(): Int {
        val color = if (YoModel.licenseManager.isFree()) 0xa0a0a0 else 0x505050
        return if (bright) 0xcccccc else color
    }

    private fun updateProviderLabel() {
        val density = requireStage().uiManager.scale
        // A missing provider id is formatted as "default".
        val providerId = location.weather.forecast.lastResponseLongtermProviderId
        val text = WeatherUtil.formatForecastProvider(providerId ?: "default")
        providerLabel.setText(text)
        val url = location.weather.forecast.getWeatherLink()?.getUrl()
        val isLinkEnabled = url != null
        // The listener is added or removed only when interactivity flips, so repeated layouts
        // never register it twice. doInit leaves the label interactive with the listener attached,
        // so the first layout without a URL detaches it. Height and color are reset only on such a
        // flip.
        if (providerLabel.isInteractive != isLinkEnabled) {
            if (isLinkEnabled) {
                providerLabel.onMotion.addListener(providerClickListener)
            } else {
                providerLabel.onMotion.removeListener(providerClickListener)
            }
            providerLabel.isInteractive = isLinkEnabled
            providerLabel.buttonMode = isLinkEnabled
            providerLabel.contentHeight = density * 44f
            providerLabel.setMultColor(labelColor())
        }
    }


    private fun updateLabelColors() {
        val color = labelColor()
        leftLabel.setMultColor(color)
        providerLabel.setMultColor(color)
    }

    /**
     * Returns background scale while bright, otherwise 1.
     */
    val backgroundScale: Float
        get() {
            return if (bright) background.getSecondFactor() else 1f
        }

    /**
     * Undoes each registration made in doInit. landscape is the one last set by
     * onLandscapeChanged, so the redraw listener comes off the current landscape.
     */
    protected override fun doDispose() {
        screen.landscapeNest.changeDispatcher.remove(landscapeListener)
        leftLabel.onMotion.removeListener(socialClickListener)
        providerLabel.onMotion.removeListener(providerClickListener)
        location.onChange.remove(locationListener)
        landscape.modelChanged.removeListener(landscapeRedrawListener)
    }

    protected override fun doInit() {
        // Both fields must be set before any layout, since onLayout and updateProviderLabel read
        // them.
        location = screen.view.locationHolder.location
        location.onChange.add(locationListener)

        val landscapeNest = screen.landscapeNest
        landscape = landscapeNest.landscape
        val landscapeChangeDispatcher = landscapeNest.changeDispatcher
        landscapeChangeDispatcher.add(landscapeListener)
        val landscape = this.landscape
        landscape.modelChanged.add(landscapeRedrawListener)


        // arrange link data
        var linkUrl: String? = null
        var linkName: String? = null
        var logoTextureName: String? = null
        val rnd = RandomGenerator
        // For non-Russian users, this single draw is compared with rising thresholds, giving five
        // outcomes of 0.2 each; for example, 0.5 picks the third branch. Russian users use a
        // separate draw: below 0.5 they get the first branch, otherwise the final else.
        val rnd01 = rnd.nextFloat()

        val isRu = Localizer.getLanguage(Localizer.getLocale()) == "ru"

        // Russian users get the vk link half of the time, others a random social link
        if (isRu && rnd.nextFloat() < 0.5) {
            linkName = "SkyView"
            linkUrl = "http://vk.com/skyview"
            logoTextureName = "vk-logo"
        } else if (rnd01 < 0.2 && !isRu) {
            linkName = "Reddit/Sky"
            linkUrl = "https://www.reddit.com/r/SkyView"
        } else if (rnd01 < 0.4 && !isRu) {
            linkName = "Instagram/Sky"
            linkUrl =
                if (isRu) "http://instagram.com/skyview.ru" else "http://instagram.com/skyview"
        } else if (rnd01 < 0.6 && !isRu) {
            linkName = "facebook/Sky"
            linkUrl = "http://facebook.com/skyview"
        } else if (rnd01 < 0.8 && !isRu) {
            linkName = "Twitter/@Sky"
            linkUrl = "http://twitter.com/skyview"
        } else {
            linkName = "SkyView.example"
            linkUrl = "http://skyview.example?ref=android"
        }

        // Every branch sets both values, so these assertions hold.
        this.linkUrl = linkUrl!!
        this.linkName = linkName!!
        // Only the first branch names a logo texture. checkNotNull throws IllegalStateException if
        // the stage has no renderTarget.
        logo = if (logoTextureName != null) Sprite2(checkNotNull(requireStage().renderTarget).findTexture(logoTextureName)) else null
        val density = requireStage().uiManager.scale
        // At a density of 2.5, the margin is 10 px.
        margin = (4 * density).toInt()
        val leftLabel = LabelButton(
            null,
            TextLabelFactory.createDefaultTextField(fontStyle)
        )
        this.leftLabel = leftLabel
        addChild(leftLabel)
        leftLabel.isInteractive = true
        leftLabel.setName("socialLink")
        leftLabel.buttonMode = true
        leftLabel.contentHeight =
            (44 * density)
        // The provider label reuses this height, so both labels share 44*density.
        val barHeight = leftLabel.contentHeight
        leftLabel.onMotion.addListener(socialClickListener)
        // Extra edge padding of 12*density goes on the bar's outer sides.
        if (BuildFlags.needsEdgePadding()) {
            leftLabel.setPaddingLeft(12 * density)
        }
        val providerLabel = LabelButton(
            null,
            TextLabelFactory.createDefaultTextField(fontStyle)
        )
        this.providerLabel = providerLabel
        addChild(providerLabel)
        providerLabel.isInteractive = true
        providerLabel.buttonMode = true
        providerLabel.contentHeight = barHeight
        if (BuildFlags.needsEdgePadding()) {
            providerLabel.setPaddingRight(density * 12)
        }
        providerLabel.onMotion.addListener(providerClickListener)
        // Colors are applied once here so the labels are tinted before the first layout.
        updateLabelColors()
    }

    /**
     * Bright splits the background factors into 0.65 and 0.35, which sum to 1; not bright sets
     * both to zero.
     */
    fun setBright(value: Boolean) {
        if (bright == value) return
        bright = value
        if (bright) {
            background.getFactors()[0] = 0.65f
            background.getFactors()[1] = 1 - background.getFactors()[0]
        } else {
            background.getFactors()[0] = 0f
            background.getFactors()[1] = 0f
        }
        this.invalidate()
    }

    protected override fun onLayout() {
        updateLabelColors()
        // The background is added on the first layout, at index 0, so it draws behind both labels.
        if (background.parent == null) {
            addChildAt(background, 0)
        }
        background.setX(0f)
        background.setY(0f)
        background.setSize(width.toInt(), height.toInt())
        val density = requireStage().uiManager.scale
        val yShift = 0 * density
        var linkName = this.linkName
        var logo = this.logo
        // Resetting url from linkUrl on each pass keeps a photo URL, or a cleared one, from
        // carrying over from an earlier landscape.
        this.url = linkUrl
        val landscape = screen.landscape
        val landscapeInfo = landscape.landscapeInfoOrNull
        // Layout needs landscape info, and the exception message records the landscape's disposed
        // and initialized state.
        if (landscapeInfo == null) {
            throw RuntimeException("landscapeInfo is null, landscape=" + landscape + ", landscape.isDisposed=" + landscape.isDisposed + ", landscape.isInitialised()=" + landscape.isInitialized)
        }
        // When a picture landscape has a photo author, the author's name replaces the link and the
        // logo is dropped. url becomes the photo URL, which is cleared for the two named hosts
        // when isRussiaAccountEstimation or isSberDevice holds.
        if (landscapeInfo.manifest.type == "picture") {
            val yPhoto = landscape.model.landscapeViewInfo.landscapeInfo
            val manifest = yPhoto.manifest
            val photoAuthor = manifest.photoAuthor
            if (photoAuthor != null) {
                linkName = photoAuthor
                logo = null
                val photoUrl = manifest.photoUrl
                url = photoUrl
                if (photoUrl != null && (photoUrl.contains("pixabay") || photoUrl.contains("pexels"))
                ) {
                    if (YoModel.licenseManager.isRussiaAccountEstimation || YoModel.isSberDevice) {
                        url = null
                    }
                }
            }
        }
        // This clears url and logo for any landscape, so the label shows text but
        // socialClickListener opens nothing.
        if (YoModel.isSberDevice) {
            url = null
            logo = null
        }

        leftLabel.setText(linkName)
        leftLabel.setIcon(logo)
        if (logo != null) {
            leftLabel.setIconGap(4 * density)
        }
        leftLabel.revalidate()
        leftLabel.setX(floor(margin.toDouble()).toFloat())
        // Labels sit on the bar's bottom edge, y = height - label height, floored to whole pixels.
        leftLabel.setY(floor(height + yShift - leftLabel.height))
        // The provider text is updated before revalidate so its measured width matches the new
        // text.
        updateProviderLabel()
        providerLabel.revalidate()
        // Right-aligned: with width 400, a label width of 120 and a margin of 10, x = 270.
        providerLabel.setX(floor(width - providerLabel.width - margin))
        providerLabel.setY(floor(yShift + height - providerLabel.height))
    }

    fun getComponentName(): String {
        return componentName
    }

    companion object

    /** Over the landscape the bar shades its background. */
    fun setOverlay(value: Boolean) {
        setBright(value)
    }

    fun setFadeEnabled(value: Boolean) {
        setBright(value)
    }

    /** How strongly the background shades, for the bar under it to match. */
    val opacity: Float
        get() = backgroundScale

    val backgroundAlpha: Float
        get() = backgroundScale
}
