/*
 * Shows the time of a Moment as separate hour, colon, minute and am/pm text fields, plus an
 * optional date line, all laid out around the colon. Stage attach subscribes to UI-manager events,
 * two timers, the moment, format-change callbacks and, when DebugFlags.isDebug is set, debug time
 * changes; the first attach also builds the five fields. Stage removal stops both timers and drops
 * those subscriptions. refresh() rewrites every text from moment.localTime and then forces layout.
 * updateSecondsDisplay() decides colon blinking and whether the per-second timer keeps running.
 * The fields are lateinit, so refresh needs a prior attach.
 */
package app.ui.skin

import app.ui.button.BaseController
import core.DebugFlags
import core.Platform
import build.BuildFlags
import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import i18n.DateFormatter
import i18n.Localizer
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.time.Moment
import app.time.GuideTimer
import util.StringFormatter
import app.time.TimeFormatter
import time.TimeUtils
import java.util.Locale
import kotlin.math.floor

class TimeLabel(private val moment: Moment) : BaseController() {
    /**
     * When 0, layout centres the time in the width left after the am/pm text; otherwise it centres
     * on the full width and ignores am/pm width.
     */
    private var columnSpacing = 0
    /**
     * Guards one-time creation of the text fields; later attaches keep the same fields and only
     * restyle them.
     */
    private var initialized = false
    private var dateVisible = false
    private var useAltColor = false
    private lateinit var leftTxt: TextField
    private lateinit var rightTxt: TextField
    private lateinit var columnTxt: TextField
    private lateinit var ampmTxt: TextField
    private lateinit var dateTxt: TextField
    /**
     * Platform.now() when the colon began spinning; the rotation listener measures elapsed time
     * from this value.
     */
    private var columnStartTime = 0L
    private var label = "TimeLabel"
    private var showAmPm = true
    /**
     * Drives the per-second refresh and colon blinking; it is started only when the display is not
     * paused.
     */
    private val secondTimer = GuideTimer(1000)
    /**
     * Fast-ticking timer used only to animate the colon's spin during second 59.
     */
    private var rotationTimer = GuideTimer(16)
    private var secondsVisible = true

    override fun doInit() {
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val skin = requireStage().getUiManager()
        val changeSignal = skin.events
        // UI-manager events only re-tint the fields through optionsListener; they do not rebuild
        // the text.
        changeSignal.add(optionsListener)
        rotationTimer.onTick.add(rotationListener)
        secondTimer.onTick.add(secondTickListener)
        moment.onChange.add(momentListener)
        // Format changes reach refresh through timeZoneListener, which posts the call to the
        // thread controller.
        TimeFormatter.getOnFormatChange().addCallback(timeZoneListener)
        if (DebugFlags.isDebug) {
            TimeUtils.onDebugTimeChange.addCallback(debugListener)
        }
        if (!initialized) {
            initialized = true
            val fonts = skin.requireRootControl()
            val timeTheme = fonts.largeFontStyle
            var text = timeTheme
            if (BuildFlags.useAltTimeFont()) {
                text = fonts.hugeFontStyle
            }
            val text1 = fonts.ampmFontStyle
            var dateTheme = text
            var ampmtheme = text1
            // With the date shown, the hour, colon, minute and am/pm fields are created with
            // smallTimeFontStyle instead of the large or huge time font.
            if (dateVisible) {
                dateTheme = fonts.smallTimeFontStyle
                ampmtheme = dateTheme
            }

            leftTxt = TextLabelFactory.createDefaultTextField(dateTheme)
            addChild(leftTxt)

            columnTxt = TextLabelFactory.createDefaultTextField(dateTheme)
            addChild(columnTxt)
            columnTxt.text = ":"

            rightTxt = TextLabelFactory.createDefaultTextField(dateTheme)
            addChild(rightTxt)

            ampmTxt = TextLabelFactory.createDefaultTextField(ampmtheme)
            addChild(ampmTxt)

            dateTxt = TextLabelFactory.createDefaultTextField(fonts.smallFontStyle)
            addChild(dateTxt)
        } else {
            applyTextStyles()
        }

        // Order matters: the fields must exist before these calls touch them, and seconds handling
        // runs before the first refresh.
        updateSecondsDisplay()
        refresh()
    }

    override fun doStageRemoved() {
        requireStage().getUiManager().events.remove(optionsListener)
        // The rotation timer is stopped here and its listener removed so the colon stops
        // turning.
        secondTimer.stop()
        rotationTimer.stop()
        rotationTimer.onTick.remove(rotationListener)
        secondTimer.onTick.remove(secondTickListener)
        moment.onChange.remove(momentListener)
        TimeFormatter.getOnFormatChange().removeCallback(timeZoneListener)
        if (DebugFlags.isDebug) {
            TimeUtils.onDebugTimeChange.removeCallback(debugListener)
        }
        super.doStageRemoved()
    }

    fun setSecondsVisible(value: Boolean) {
        // No-op when the value is unchanged; otherwise pausing is re-evaluated, which stops the
        // second timer or starts it again.
        if (this.secondsVisible == value) return
        this.secondsVisible = value
        updateSecondsDisplay()
    }

    fun setDateVisible(value: Boolean) {
        if (this.dateVisible == value) {
            return
        }
        this.dateVisible = value
        // Before attach the flag is only stored; doStageAdded uses it when it builds or restyles
        // the fields.
        if (stage == null) {
            return
        }
        applyTextStyles()
        refresh()
    }

    fun setUseAltColor(value: Boolean) {
        if (this.useAltColor == value) {
            return
        }
        useAltColor = value
        if (stage == null) {
            return
        }
        applyTextStyles()
        refresh()
    }

    fun refresh() {
        val clock = TimeFormatter.getFormatter()
        val time = moment.localTime
        leftTxt.text = clock.formatHours(time)
        // Minutes within the hour: e.g. localTime 3,723,000 gives 62 whole minutes, and 62 % 60 =
        // 2, which is then padded to two digits.
        val minutes = floor((time / 60000).toDouble()).toInt() % 60
        rightTxt.text = StringFormatter.padTwoDigits(minutes)
        var visible = false
        if (showAmPm) {
            val value = clock.amPmSuffix(time)
            // An empty suffix hides the am/pm field. A non-empty one is lowercased with
            // Locale.ROOT, so the result does not depend on the default locale.
            visible = !("" == value)
            if (visible) {
                ampmTxt.text = value.lowercase(Locale.ROOT)
            }
        }
        ampmTxt.isVisible = visible
        // The day number, the weekday name (looked up by day-of-week index) and the month name
        // (looked up by month index) are combined by StringFormatter.format with the language
        // code.
        if (dateVisible) {
            var theDate = ""
            val locale = Localizer.getLocale()
            val localeId = Localizer.getLanguageCode(locale)
            val day = TimeUtils.getDayOfMonth(time)
            theDate += day
            val weekIndex = TimeUtils.getDayOfWeek(time)
            val weekDayAbbr = DateFormatter.getWeekDayNames()[weekIndex]
            val month = TimeUtils.getMonth(time)
            val monthStr = DateFormatter.getMonthNames()[month]
            theDate = StringFormatter.format(monthStr, weekDayAbbr, theDate, localeId)
            dateTxt.text = theDate
        }
        dateTxt.isVisible = dateVisible
        // Colour is reapplied after every text change, then layout is invalidated and validated at
        // once, so positions follow the new text widths.
        applyColorAndAlpha()
        invalidateLayout()
        validate()
    }

    override fun onLayout() {
        // Layout may be requested while detached; returning early avoids touching unbuilt fields
        // and requireStage in applyColorAndAlpha.
        if (stage == null) {
            return
        }
        // offset is the natural block height: the hour text height, plus the date height when the
        // date is shown. It is used when no explicit height is set.
        var offset = 0 + leftTxt.height.toInt()
        if (dateVisible) {
            offset += dateTxt.height.toInt()
        }
        val contentHeight = if (!explicitHeight.isNaN()) {
            explicitHeight.toInt()
        } else {
            offset
        }
        val ampmExtraW = if (ampmTxt.isVisible && columnSpacing == 0) ampmTxt.width else 0f
        val contentWidth = explicitWidth
        // Spacing scales with the colon glyph. A colon 102 high gives pixelSize 2, 12 px before
        // the am/pm text and a colon slot 10 px wider than the glyph.
        val pixelSize = columnTxt.height / 51f
        val columnSpacingPx = 6f * pixelSize
        val columnSize = 5 * pixelSize + columnTxt.width
        val space = 0f * pixelSize
        // The pivot sits at the glyph's horizontal centre and 4 pixelSize below its vertical
        // centre, so the spin turns around that point.
        columnTxt.pivotX = Math.floor((columnTxt.width / 2).toDouble()).toFloat()
        val tempH = columnTxt.height / 2
        columnTxt.pivotY = Math.floor((tempH + pixelSize * 4).toDouble()).toFloat()
        val availW = contentWidth - ampmExtraW - columnSpacingPx
        // startX is the colon's x position. For example, width 300, am/pm 40 and spacing 12 give
        // (300 - 40 - 12) / 2 = 124; with non-zero columnSpacing it is 300 / 2 = 150.
        var startX = if (columnSpacing == 0) availW else contentWidth
        startX /= 2
        val heightHalf = contentHeight / 2f
        // The block of height offset is centred in contentHeight, and y is the middle of the hour
        // line, because each field's pivotY is half the colon height.
        val top = heightHalf - offset / 2
        val y = top + leftTxt.height / 2
        columnTxt.x = Math.floor(startX.toDouble()).toFloat()
        columnTxt.y = Math.floor(y.toDouble()).toFloat()
        // The hours end and the minutes start half a colon slot from the colon centre, so both
        // sides sit evenly around it.
        var textX = startX - leftTxt.width - columnSize / 2 - space
        leftTxt.x = Math.floor(textX.toDouble()).toFloat()
        leftTxt.y = Math.floor(y.toDouble()).toFloat()
        leftTxt.pivotY = Math.floor(tempH.toDouble()).toFloat()
        textX = startX + columnSize / 2 + space
        rightTxt.x = Math.floor(textX.toDouble()).toFloat()
        rightTxt.y = Math.floor(y.toDouble()).toFloat()
        rightTxt.pivotY = Math.floor(tempH.toDouble()).toFloat()

        var ampmX = rightTxt.x + rightTxt.width
        var ampmY = rightTxt.y + rightTxt.height / 2
        ampmX += columnSpacingPx
        // The bottom of the am/pm text is placed 4.5 pixelSize above rightTxt.y plus half its
        // height, and the result is rounded up.
        ampmY -= pixelSize * 4.5f
        ampmY = Math.ceil((ampmY - ampmTxt.height).toDouble()).toFloat()
        ampmTxt.x = Math.floor(ampmX.toDouble()).toFloat()
        ampmTxt.y = ampmY

        if (dateVisible) {
            // The date is centred horizontally and its bottom is aligned with the bottom of the
            // centred block.
            dateTxt.x = width / 2 - dateTxt.width / 2
            dateTxt.y = (contentHeight / 2 + offset / 2).toFloat() - dateTxt.height
        }
        // Without an explicit height the control sizes itself to offset and keeps explicitWidth.
        if (explicitHeight.isNaN()) {
            applySize(explicitWidth, offset.toFloat(), false)
        }
        applyColorAndAlpha()
    }

    fun getLabelText(): String {
        return label
    }

    // The colon is hidden on odd seconds; on second 59 it spins instead.
    private fun updateColumnVisibility(seconds: Int, paused: Boolean) {
        // Each call first resets visibility, rotation and the spin timer, so a spin started on
        // second 59 ends at the next update. A paused display keeps the colon steadily visible.
        val vis = seconds % 2 == 0 || paused
        columnTxt.isVisible = true
        columnTxt.rotation = 0f
        rotationTimer.stop()
        if (!vis) {
            if (seconds != 59) {
                columnTxt.isVisible = false
            } else {
                columnStartTime = Platform.now()
                rotationTimer.start()
            }
        }
    }

    private fun applyTextStyles() {
        // The small time style is used only when the date and the alt colour are both on;
        // otherwise the large and am/pm styles are applied.
        val fonts = requireStage().getUiManager().requireRootControl()
        var labelTheme = fonts.largeFontStyle
        var ampmtheme = fonts.ampmFontStyle
        if (dateVisible && useAltColor) {
            labelTheme = fonts.smallTimeFontStyle
            ampmtheme = labelTheme
        }
        leftTxt.style = labelTheme
        columnTxt.style = labelTheme
        rightTxt.style = labelTheme
        ampmTxt.style = ampmtheme
    }

    private fun applyColorAndAlpha() {
        val stage = requireStage()
        val skin = stage.getUiManager()
        // A colour of -1 means none is set, so the current tints are left unchanged.
        var value = skin.getIntProperty("color")
        if (value != -1) {
            leftTxt.multColor = value
            columnTxt.multColor = value
            rightTxt.multColor = value
            ampmTxt.multColor = value
            if (dateTxt.isVisible) {
                dateTxt.multColor = value
            }
        }
        var alpha = skin.getFloatProperty("alpha")
        // A NaN alpha leaves every field's alpha as it is.
        if (alpha.isNaN()) {
            return
        }
        // A disabled world halves the skin alpha, e.g. 0.8 becomes 0.4.
        if (!isWorldEnabled) {
            alpha *= 0.5f
        }
        leftTxt.alpha = alpha
        columnTxt.alpha = alpha
        rightTxt.alpha = alpha
        ampmTxt.alpha = alpha
        if (dateTxt.isVisible) {
            dateTxt.alpha = alpha
        }
    }

    private fun updateSecondsDisplay() {
        secondTimer.stop()
        // The display is paused for a non-live moment, frozen debug time or hidden seconds. For
        // example, localTime 125,000 gives 5000 ms into the minute, so second 5 is odd and the
        // colon is hidden.
        val paused = !moment.isLive() || DebugFlags.isTimeFrozen || !this.secondsVisible
        val seconds = floor((moment.localTime % 60000 / 1000).toDouble()).toInt()
        updateColumnVisibility(seconds, paused)
        if (paused) {
            return
        }
        secondTimer.start()
    }

    /**
     * A moment change rewrites the text and then re-evaluates blinking and the timer, just as a
     * timer tick does.
     */
    private val momentListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            refresh()
            updateSecondsDisplay()
        }
    }

    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            applyColorAndAlpha()
        }
    }

    private val rotationListener = object : ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            // one full turn per second
            val pixelTime = ((Platform.now() - columnStartTime) / 1000f * 6.283185307179586).toFloat()
            columnTxt.rotation = pixelTime
        }
    }

    private val secondTickListener = object : ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            refresh()
            updateSecondsDisplay()
        }
    }

    /**
     * Both callbacks defer refresh through threadController.post instead of running it inside the
     * callback.
     */
    private val timeZoneListener: (Unit?) -> Unit = {
        threadController.post { refresh() }
    }

    private val debugListener: (Unit) -> Unit = {
        threadController.post { refresh() }
    }

    companion object

    /**
     * A faded label is drawn at half alpha.
     */
    fun setFaded(value: Boolean) {
        // This sets the alpha of the whole control, which is separate from the per-field alpha
        // taken from the skin.
        alpha = if (value) 0.5f else 1f
    }
}
