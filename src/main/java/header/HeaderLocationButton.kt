/*
 * A header button that shows the current location's title and, sometimes, a subtitle, plus a
 * geo-location arrow for geo locations and a search icon in display mode 1; a tap opens location
 * search. Changes from the UI manager, the location manager and the current location lead to
 * applyColors or refreshTexts. refreshTexts works out the texts and passes them to setTitle and
 * setSubtitle, whose invalidate calls let updateLayout shorten and place the text and icons. The
 * text fields are created only in doStageAdded, so code that touches them needs the button to be
 * staged first. A highlight state is started by startGuide or enterHighlight and ended by a tap,
 * by stopGuide or by a non-stub location.
 */
package header

import build.BuildFlags
import core.Log
import core.Platform
import i18n.Localizer
import kotlin.math.max
import landscape2.LandscapeStage
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.ui.Button
import app.ui.scheme.LandscapeGlView
import app.services.AnalyticsFacade
import app.services.CrashlyticsFacade
import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo

class HeaderLocationButton(private val header: HeaderView) : Button(null) {

    /**
     * Looks up header.screen.view on every access rather than caching it.
     */
    val model: LandscapeGlView get() = header.screen.view

    private val colorListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onThemeChanged()
        }
    }

    private val locationListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            onLocationManagerChanged()
        }
    }

    /**
     * Kept in a field so doDispose can remove this same lambda instance from onChange.
     */
    private val locationChangeHandler: (Event) -> Unit = { event: Event ->
        onLocationChanged(event)
    }

    private val geoLocationIcon: Sprite2
    private var searchIcon: Sprite2? = null
    /**
     * Created once in doStageAdded; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var titleTxt: TextField
    private lateinit var summaryTxt: TextField
    private var subtitle: String? = null
    /**
     * While non-null, updateLayout shows only this text; init sets "?" until a non-null setTitle
     * clears it.
     */
    private var titleOverride: String? = null
    private var highlighted = false
    private var regionShown = false
    private var locationTitle: String? = null
    private var debugName = "HeaderLocationButton"
    /**
     * Stays NaN until updateLayout runs with a non-zero width; wrapTextToField rejects NaN.
     */
    private var maxTextWidth = Float.NaN
    /**
     * Makes doStageAdded build the text fields only on the first stage add.
     */
    private var needsSetup = true

    init {
        val uiManager = model.stage.uiManager
        val scale = uiManager.scale
        val atlas = LandscapeStage.getInstance().skinAtlas
        setName("location-button")
        isInteractive = true
        setPadding(8.0f * scale)
        geoLocationIcon = Sprite2(atlas.getTexture("geo-location-arrow"))
        addChild(geoLocationIcon)
        setTitleOverride("?")
        if (model.getDisplayMode() == 1) {
            val icon = Sprite2(atlas.getTexture("search"))
            addChild(icon)
            searchIcon = icon
        }
        uiManager.onChange.addListener(colorListener)
        // Adding here and removing in doDispose are both posted to the main thread, so
        // locationManager listeners change only there.
        Platform.getMainThreadController().post {
            addLocationListener()
        }
        model.locationHolder.location.onChange.add(locationChangeHandler)
        // onInitRegion is posted and checks isDisposed, because the button may be disposed before
        // the post runs.
        Platform.getMainThreadController().post {
            onInitRegion()
        }
    }

    private fun onTap() {
        // The highlight ends first; opening search is posted and skipped if the button is disposed
        // by then.
        if (highlighted) {
            exitHighlight()
        }
        Platform.getMainThreadController().post {
            if (isDisposed) return@post
            model.window.uiFactory.openLocationSearch()
        }
    }

    private fun updateRegionVisibility() {
        if (isDisposed) return
        // The remote-config flag is read on the calling thread and applied on this button's
        // threadController.
        val shown = YoModel.remoteConfig.getBoolean("show_region_in_header")
        threadController.post {
            applyRegionVisibility(shown)
        }
    }

    private fun exitHighlight() {
        // The analytics event is logged before the state check, so it is sent even when the button
        // is not highlighted.
        AnalyticsFacade.logEvent("exit_initial_search", null)
        if (!highlighted) {
            Log.error("Not in highlight state")
            return
        }
        highlighted = false
        (getRegularView() as AlphaSkin).stopHighlight()
        refreshTexts()
    }

    private fun onPress() {
        setPressed(true)
    }

    private fun onRelease(e: RsEvent) {
        setPressed(false)
        // A release counts as a tap only while the pointer still hits the button and the event
        // type is not 3.
        if (!isHit) return
        if (e.type == 3) return
        onTap()
    }

    private fun onRollOut() {
        // During a move, the pressed look follows whether the pointer is still over the button.
        setPressed(isHit)
    }

    private fun onThemeChanged() {
        applyColors()
    }

    private fun onInitRegion() {
        if (isDisposed) return
        updateRegionVisibility()
    }

    private fun onLocationManagerChanged() {
        updateRegionVisibility()
    }

    private fun applyRegionVisibility(value: Boolean) {
        if (isDisposed) return
        this@HeaderLocationButton.regionShown = value
        refreshTexts()
    }

    private fun onLocationChanged(e: Event) {
        refreshTexts()
    }

    private fun setSubtitle(value: String?) {
        // Equal values return early, so layout is invalidated only on a real change.
        if (this.subtitle == value) return
        subtitle = value
        invalidate()
    }

    fun setTitle(value: String?) {
        if (this.locationTitle == value) return
        locationTitle = value
        // A real title replaces the "?" placeholder, but only when the title itself changes.
        if (value != null) titleOverride = null
        invalidate()
    }

    fun setTitleOverride(value: String?) {
        if (titleOverride == value) return
        titleOverride = value
        // An override is shown alone, so any subtitle is dropped.
        if (value != null) subtitle = null
        invalidate()
    }

    /**
     * If the featureCode fetched from the server is PPLX or starts with ADM,
     * it is not shown in the header.
     */
    private fun isExcludedFeature(info: LocationInfo): Boolean {
        val code = info.serverInfo.featureCode ?: return false
        if (code == "PPLX") return true
        if (code.indexOf("ADM") == 0) return true
        return false
    }

    private fun refreshTexts() {
        val location = model.locationHolder.location
        // checkNotNull throws IllegalStateException if the location has no info yet.
        val info = checkNotNull(location.info)
        val shrink = if (location.isGeoLocation) {
            var shrink = !this.regionShown
            // Example: a geo location with regionShown true, isDistrict true and featureCode
            // "ADM2" still sets shrink, so the subtitle is hidden.
            if (info.serverInfo.isDistrict && isExcludedFeature(info)) shrink = true
            shrink
        } else {
            false
        }
        var textTitle = info.formatTitle()
        var textSummary: String? = info.formatSubtitle()
        if (shrink) textSummary = null
        // A stub location shows the search prompt. Any other location ends the highlight, and
        // exitHighlight calls refreshTexts once more with highlighted now false.
        if (location.isStubLocation) {
            textTitle = Localizer.localize("Tap to search for a location")
            textSummary = null
        } else {
            if (highlighted) {
                exitHighlight()
            }
        }
        geoLocationIcon.setVisible(location.isGeoLocation)
        setTitle(textTitle)
        setSubtitle(textSummary)
        applyColors()
        invalidate()
        header.invalidate()
    }

    private fun applyColors() {
        // Does nothing when the button is not on a stage.
        val stage = stage ?: return
        val uiManager = stage.uiManager
        applyTextColors()
        val mainColor = uiManager.getInt("color")
        val alpha = uiManager.getFloat("alpha")
        geoLocationIcon.color = mainColor
        // The arrow is drawn fainter than the text: theme alpha 1.0 gives 0.7.
        geoLocationIcon.alpha = alpha * 0.7f
        searchIcon?.let {
            it.color = mainColor
            it.alpha = alpha
        }
    }

    private fun applyTextColors() {
        val uiManager = requireStage().uiManager
        val color = uiManager.getInt("color")
        val alpha = uiManager.getFloat("alpha")
        titleTxt.multColor = color
        titleTxt.alpha = alpha
        summaryTxt.multColor = color
        summaryTxt.alpha = alpha
    }

    private fun wrapTextToField(field: TextField, text: String?, maxWidth: Float) {
        var text = text ?: ""
        // When maxWidth is NaN, this logs and returns, and the field keeps its old text.
        if (maxWidth.isNaN()) {
            CrashlyticsFacade.logException(IllegalStateException("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN."))
            return
        }
        // Clearing maxWidth makes width measure the text as one unbroken line.
        field.maxWidth = Float.NaN
        field.text = text
        if (field.width <= maxWidth) return
        var i = 0
        // One character at a time is cut and "..." is added until the text fits. Example: if
        // "Springfield" is too wide and "Spring..." fits, it tries "Springfiel...", "Springfi..."
        // and so on. i counts only the tries that were still too wide.
        while (i < 200) {
            if (text.isEmpty()) break
            text = text.substring(0, text.length - 1)
            field.text = "$text..."
            if (field.width > maxWidth) {
                i += 1
            } else {
                break
            }
        }
        // Reaching 200 means the text never fitted; the field keeps the last shortened text.
        if (i == 200) {
            CrashlyticsFacade.logException(IllegalStateException("HeaderLocationButton.wrapTextToField(), too many iterations."))
        }
    }

    /**
     * The location search guide starts by highlighting the button
     */
    fun startGuide() {
        enterHighlight()
    }

    /**
     * The guide's end stops the highlight, unless a tap or a picked place has stopped it already.
     */
    fun stopGuide() {
        if (highlighted) exitHighlight()
    }

    /**
     * There is no guard, so calling it again restarts the skin highlight and logs the event again.
     */
    fun enterHighlight() {
        AnalyticsFacade.logEvent("enter_initial_search", null)
        highlighted = true
        (getRegularView() as AlphaSkin).startHighlight()
        refreshTexts()
    }

    override fun updateLayout() {
        // Skipped until the button has a width, so the text fields keep their earlier layout.
        if (width == 0f) return
        val rtl = Localizer.isRtl
        val scale = requireStage().uiManager.scale
        val statusIconWidth = 8 * scale
        // Example with scale 2: width 300 and contentX 16 give 284; a 40-wide search icon removes
        // 40+48, leaving 196; a 20-wide arrow removes 20+16, leaving 160.
        var maxWidth = minOf(maxWidth, width - getContentX())
        val searchIconMargin = 12 * scale
        searchIcon?.let {
            maxWidth -= (it.width + 2 * searchIconMargin)
        }
        if (geoLocationIcon.isVisible) {
            maxWidth -= (geoLocationIcon.width + statusIconWidth)
        }
        this.maxTextWidth = maxWidth
        // A very small width is only reported; layout goes on with it.
        if (maxWidth < 10) {
            val message = "HeaderLocationButton.maxWidth is small, maxWidth=$maxWidth" +
                    ", getIconWidth()=$width" +
                    ", gap=$statusIconWidth" +
                    ", searchIcon=${searchIcon?.width ?: "null"}" +
                    ", geoLocationIcon=${geoLocationIcon.width}"
            CrashlyticsFacade.logException(IllegalStateException(message))
        }
        titleTxt.maxLines = 2
        val titleOverrideText = titleOverride
        if (titleOverrideText != null) {
            titleTxt.maxWidth = maxWidth
            titleTxt.text = titleOverrideText
            summaryTxt.isVisible = false
        } else {
            // With a subtitle, each line is cut to a single line with an ellipsis. Without one,
            // the title may wrap to two lines within maxWidth.
            val shrink = subtitle != null
            summaryTxt.isVisible = shrink
            if (shrink) {
                wrapTextToField(titleTxt, this.locationTitle, this.maxTextWidth)
                wrapTextToField(summaryTxt, this.subtitle, this.maxTextWidth)
            } else {
                titleTxt.maxWidth = maxWidth
                titleTxt.text = this.locationTitle ?: ""
            }
        }
        // textWidth is the width of the widest visible line, and totalWidth adds the icons; the
        // centered layout uses both.
        var textWidth = titleTxt.width
        if (summaryTxt.isVisible) {
            textWidth = max(textWidth, summaryTxt.width)
        }
        var totalWidth = textWidth
        if (geoLocationIcon.isVisible) {
            totalWidth = geoLocationIcon.width + statusIconWidth + textWidth
        }
        searchIcon?.let {
            totalWidth += (it.width + 2 * searchIconMargin)
        }
        var xPos = getContentX()
        // In RTL, x starts at the negative content offset and moves left, so each item subtracts
        // its own width before it is placed.
        if (rtl) {
            xPos = -getContentX()
        }
        if (BuildFlags.isCenteredHeader()) {
            xPos = width / 2 - totalWidth / 2
        }
        val yPos = height / 2
        if (geoLocationIcon.isVisible) {
            if (rtl) {
                xPos -= geoLocationIcon.width
            }
            geoLocationIcon.x = xPos
            if (rtl) {
                xPos -= statusIconWidth
            } else {
                xPos += (geoLocationIcon.width + statusIconWidth)
            }
        }
        if (rtl) {
            xPos -= titleTxt.width
        }
        if (BuildFlags.isCenteredHeader()) {
            // When the header is centered, each line is centered within the text block.
            titleTxt.x = xPos + textWidth / 2 - titleTxt.width / 2
        } else {
            titleTxt.x = xPos
        }
        if (summaryTxt.isVisible) {
            titleTxt.y = statusIconWidth
            // The title's top sits at statusIconWidth, and the summary follows after a gap of
            // 4*scale.
            summaryTxt.y = statusIconWidth + titleTxt.height + 4 * scale
            if (BuildFlags.isCenteredHeader()) {
                summaryTxt.x = xPos + textWidth / 2 - summaryTxt.width / 2
            } else {
                summaryTxt.x = xPos
            }
            if (geoLocationIcon.isVisible) {
                geoLocationIcon.y = titleTxt.y + titleTxt.height / 2 - geoLocationIcon.height / 2
            }
        } else {
            titleTxt.y = yPos - titleTxt.height / 2
        }
        val field = titleTxt.fontStyle
        // This runs in every case, so the arrow ends up centered at half the title font size below
        // the title's top.
        geoLocationIcon.y = titleTxt.y + field.size / 2 - geoLocationIcon.height / 2
        searchIcon?.let {
            // The search icon goes at the right edge inside its margin, at the right end of the
            // text block when centered, and at the left edge in RTL.
            var searchIconX = width - (it.width + searchIconMargin)
            if (BuildFlags.isCenteredHeader()) {
                searchIconX = width / 2 + totalWidth / 2 - (it.width + searchIconMargin)
            }
            if (rtl) {
                searchIconX = -width + searchIconMargin
            }
            it.x = searchIconX
            it.y = yPos - it.height / 2
        }
    }

    override fun doDispose() {
        // Removes the same listener objects that init added; the locationManager removal is posted
        // to the main thread, just as the add was.
        model.stage.uiManager.onChange.removeListener(colorListener)
        Platform.getMainThreadController().post {
            removeLocationListener()
        }
        model.locationHolder.location.onChange.remove(locationChangeHandler)
        super.doDispose()
    }

    override fun doMotion(e: RsEvent) {
        // Down presses the button, move updates the pressed state and up may count as a tap; any
        // other event is ignored.
        if (!isInteractive) return
        if (e.isDown) {
            onPress()
            return
        }
        if (e.isMove) {
            onRollOut()
            return
        }
        if (e.isUp) {
            onRelease(e)
        }
    }

    private fun addLocationListener() {
        YoModel.locationManager.onChange.addListener(locationListener)
    }

    private fun removeLocationListener() {
        YoModel.locationManager.onChange.removeListener(locationListener)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        if (needsSetup) {
            needsSetup = false
            val fonts = stage.uiManager.fontManager
            titleTxt = TextLabelFactory.create(fonts.mediumFont)
            if (BuildFlags.isCenteredHeader()) {
                // align 1 is set only for a centered header, together with the centered x
                // positions in updateLayout.
                titleTxt.align = 1
            }
            addChild(titleTxt)
            summaryTxt = TextLabelFactory.create(fonts.smallFont)
            if (BuildFlags.isCenteredHeader()) {
                summaryTxt.align = 1
            }
            addChild(summaryTxt)
            // The summary starts hidden; updateLayout shows it only while there is a subtitle and
            // no title override.
            summaryTxt.setVisible(false)
        }
    }

    override fun getDebugName(): String {
        return this.debugName
    }

    /**
     * The skin's style for this button is its debug name, "HeaderLocationButton".
     */
    override val styleName: String
        get() = debugName

    companion object
}
