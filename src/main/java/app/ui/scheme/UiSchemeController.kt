/*
 * Builds the UI colour scheme from the landscape's sky and sun and hands it to ControlManager. The
 * scheme is a string-keyed map of Int colours and Float alphas. Landscape changes and frame deltas
 * from the landscape context only activate a DeferredAction; when it runs, applyScheme rebuilds
 * the scheme. startListening also builds it at once. applyScheme uses a fixed dark scheme for
 * sky-less picture landscapes. Otherwise computeScheme branches on cloud kind and sun elevation,
 * and during a cloud transition two computed schemes are blended. All passes write into the same
 * reused maps and the same HSV scratch object.
 */
package app.ui.scheme

import app.ui.button.ControlManager
import d6.ColorHelper
import color.ColorUtil
import color.Container
import build.BuildFlags
import landscapecontext.FrameDelta
import math.MathUtils2
import landscape3.LandscapeNest
import core.DebugFlags
import core.Log
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.thread.DeferredAction

class UiSchemeController(private val uiManager: ControlManager, private val landscapeNest: LandscapeNest) {
    /**
     * The one map given to uiManager on every pass; it is reused, so a key that a pass does not
     * write keeps its value from an earlier pass.
     */
    private val activeScheme = HashMap<String, Any>()
    /**
     * fromScheme and toScheme are scratch maps, used only while a cloud transition is in progress.
     */
    private val fromScheme = HashMap<String, Any>()
    private val toScheme = HashMap<String, Any>()
    /**
     * Shared HSV scratch value; computeScheme and fillDarkScheme both overwrite it, so their steps
     * must not interleave.
     */
    private val hsvColor = Container()
    private val defaultScheme = createDefaultScheme()
    /**
     * A tablet build whose opaque UI is not disabled by the debug flag gets background alpha 0.9;
     * every other build gets 0.65.
     */
    private val dayScheme = HashMap<String, Any>().apply {
        put("color", 0xFFFFFF)
        put("alpha", 1f)
        put("minorColor", 0xFFFFFF)
        val alpha = if (BuildFlags.isTablet() && !DebugFlags.disableOpaqueUi) 0.9f else 0.65f
        put("backgroundAlpha", alpha)
        put("darkBackgroundAlpha", alpha)
        put("backgroundColor", 0x5E97C2)
        put("darkBackgroundColor", 0x6186A3)
        put("highlightColor", 0x6A9343)
    }
    /**
     * Its alpha of 0.6 is also the value that the day and overcast branches fade text alpha
     * toward.
     */
    private val nightScheme = HashMap<String, Any>().apply {
        put("color", 0xEEEEEE)
        put("alpha", 0.6f)
        put("minorColor", 0xEEEEEE)
        put("backgroundAlpha", 0.55f)
        put("backgroundColor", 0x202020)
        put("darkBackgroundAlpha", 0.55f)
        put("darkBackgroundColor", 0)
        put("highlightColor", 0x6A9343)
    }
    /**
     * invalidateScheme only activates this action; the scheme is rebuilt when the action calls
     * onValidate, not inside the listener.
     */
    private val schemeUpdater = DeferredAction(::onValidate, "UiSchemeController")
    private val landscapeChangeListener: (Any?) -> Unit = { _ ->
        invalidateScheme()
    }
    private val contextDeltaListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val delta = value.data as FrameDelta
            // The event is skipped only if every broad flag here is false and the moment delta
            // changed astro data alone; a null moment delta or any other change rebuilds the
            // scheme.
            if (!delta.all && !delta.light && !delta.viewport && !delta.location && !delta.landscape &&
                !delta.isSkyChanged() && !delta.isTimeChanged()
            ) {
                val delta2 = delta.momentDelta
                // A moment change that only touches astro data does not affect the scheme
                if (delta2 != null && !delta2.all && !delta2.weather && !delta2.day && !delta2.moment && delta2.astro) {
                    return
                }
            }
            invalidateScheme()
        }
    }

    /**
     * Copies every key listed by UiScheme.requiredKeys() from a into b and throws if a lacks any
     * of them; other keys in b are left as they are.
     */
    private fun copyRequiredValues(a: HashMap<String, Any>, b: HashMap<String, Any>) {
        var i = 0
        val n = UiScheme.requiredKeys().size
        while (i < n) {
            val key = UiScheme.requiredKeys()[i]
            val value = a[key] ?: throw IllegalStateException("Required value was null.")
            b[key] = value
            i++
        }
    }

    /**
     * Colours and alphas move with phase from a to b, while text colours switch all at once: phase
     * 0.3 takes color and minorColor from a, and phase 0.5 takes them from b.
     */
    private fun blendSchemes(a: HashMap<String, Any>, b: HashMap<String, Any>, result: HashMap<String, Any>, phase: Float) {
        if (a["backgroundColor"] == null) {
            throw IllegalStateException("missing a.backgroundColor")
        }
        if (b["backgroundColor"] == null) {
            throw IllegalStateException("missing b.backgroundColor")
        }
        result["backgroundColor"] = ColorHelper.mix(a["backgroundColor"] as Int, b["backgroundColor"] as Int, phase)
        result["darkBackgroundColor"] = ColorHelper.mix(a["darkBackgroundColor"] as Int, b["darkBackgroundColor"] as Int, phase)
        result["backgroundAlpha"] = MathUtils2.interpolate(phase, 0f, 1f, a["backgroundAlpha"] as Float, b["backgroundAlpha"] as Float)
        result["darkBackgroundAlpha"] = MathUtils2.interpolate(phase, 0f, 1f, a["darkBackgroundAlpha"] as Float, b["darkBackgroundAlpha"] as Float)
        val color = if (phase < 0.5) a["color"] else b["color"]
        if (color == null) {
            throw IllegalStateException("Required value was null.")
        }
        result["color"] = color
        val minorColor = if (phase < 0.5) a["minorColor"] else b["minorColor"]
        if (minorColor == null) {
            throw IllegalStateException("Required value was null.")
        }
        result["minorColor"] = minorColor
    }

    private fun invalidateScheme() {
        schemeUpdater.activate()
    }

    private fun onValidate() {
        this.applyScheme()
    }

    private fun applyScheme() {
        // The landscape info must already be loaded; a null value throws.
        val info = this.landscapeNest.landscape.landscapeInfoOrNull
            ?: throw IllegalStateException("Required value was null.")

        // A picture landscape that does not want a sky gets the dark scheme whatever the weather
        // is.
        if (info.manifest.type == "picture" && !info.defaultView.manifest.wantSky) {
            Log.i("no sky photo")
            this.fillDarkScheme(this.activeScheme)
            this.uiManager.setScheme(this.activeScheme)
            this.uiManager.commit()
            return
        }
        val weather = this.landscapeNest.context.momentModel.weather
        val sky = weather.sky
        val clouds = sky.clouds.value
        val cloudsNext = sky.cloudsNext.value
        val transitionPhase = sky.getCloudsTransitionPhase()
        // A phase of 0 means no transition is running, so the scheme is computed directly into
        // activeScheme.
        if (transitionPhase == 0f) {
            this.computeScheme(this.activeScheme, clouds)
        } else {
            this.computeScheme(this.fromScheme, clouds)
            this.computeScheme(this.toScheme, cloudsNext)
            // The required values are copied from the starting scheme first, so keys that
            // blendSchemes does not write, such as alpha and highlightColor, come from that side.
            this.copyRequiredValues(this.fromScheme, this.activeScheme)
            this.blendSchemes(this.fromScheme, this.toScheme, this.activeScheme, transitionPhase)
        }
        this.uiManager.setScheme(this.activeScheme)
        this.uiManager.commit()
    }

    @Suppress("NAME_SHADOWING")
    private fun computeScheme(scheme: HashMap<String, Any>, clouds: String?) {
        val moonState = this.landscapeNest.context.momentModel.astro.sunMoonState
        val altitude = moonState.sun.elevation
        // Sun elevation below -1 picks the night focus colour.
        val focusColor = if (altitude < -1) 0x1B3853 else 0x2B6794
        scheme["focusColor"] = focusColor
        // The overcast branch starts from defaultScheme and derives both backgrounds from the
        // current sky colour, not from the day or night maps.
        if (clouds == "overcast") {
            val skyColor = this.landscapeNest.context.getSkyContext().getColor()
            ColorUtil.toHsv(skyColor, this.hsvColor)
            val brightness = this.hsvColor.brightness()
            val secondSkyColor = ColorHelper.multiply(0xACC3D6, skyColor)
            ColorUtil.toHsv(secondSkyColor, this.hsvColor)
            this.hsvColor.setSaturation(0.2f)
            // The background brightness is 0.85 times the brightness of the multiplied sky colour,
            // held between 0.25 and 0.45. For example, 0.6 gives 0.51 and is capped to 0.45, with
            // 0.25 for the dark background; 0.2 gives 0.17 and is raised to 0.25, and its dark
            // value of 0.05 is raised to 0.15.
            var alpha = this.hsvColor.brightness() * 0.85f
            if (alpha > 0.45f) {
                alpha = 0.45f
            }
            if (alpha < 0.25f) {
                alpha = 0.25f
            }
            this.hsvColor.setBrightness(alpha)
            val backgroundColor = ColorUtil.toColor(this.hsvColor)
            alpha -= 0.2f

            val darkBackgroundAlpha = if (alpha < 0.15f) 0.15f else alpha
            this.hsvColor.setBrightness(darkBackgroundAlpha)
            val darkBackgroundColor = ColorUtil.toColor(this.hsvColor)
            copyRequiredValues(this.defaultScheme, scheme)
            scheme["backgroundColor"] = backgroundColor
            scheme["darkBackgroundColor"] = darkBackgroundColor
            scheme["backgroundAlpha"] = 0.5f
            scheme["darkBackgroundAlpha"] = 0.5f
            // Uses the brightness of the original sky colour: above 0.75 the alpha stays at the
            // default of 1, and from 0.75 down to 0.3 it moves toward the night alpha.
            if (brightness <= 0.75f) {
                scheme["alpha"] = MathUtils2.interpolate(brightness, 0.75f, 0.3f, 1f, this.nightScheme["alpha"] as Float)
            }
            return
        }
        val landscape = this.landscapeNest.landscape
        val dayPart = landscape.model.skyRenderer
        // Sun elevation at or above -7 uses the day scheme; lower elevations fall through to the
        // night branch.
        if (altitude >= -7) {
            copyRequiredValues(this.dayScheme, scheme)
            var backgroundAlpha = this.dayScheme["backgroundAlpha"] as Float
            if (clouds == "clear") {
                backgroundAlpha = 0.45f
            } else if (clouds == "partlyCloudy") {
                backgroundAlpha = 0.8f
            }
            // The sky renderer colour is read with argument 25, since 255 * 0.1 = 25.5 is
            // truncated.
            ColorUtil.toHsv(dayPart.getColor((255 * 0.1f).toInt()), this.hsvColor)
            // Twilight fade between elevations 9 and -7. At elevation 1, f = (1 - 9) / -16 = 0.5,
            // so alpha = 1 - 0.4 * 0.5 = 0.8 and background alpha is multiplied by 0.7. At -7, f =
            // 1, alpha is 0.6 and the multiplier is 0.4.
            if (altitude < 9) {
                val f = ((altitude - 9) / -16f).toFloat()
                val nightAlpha = this.nightScheme["alpha"] as Float
                scheme["alpha"] = 1f - (1f - nightAlpha) * f
                backgroundAlpha *= 1f - f * 0.6f
            }
            scheme["backgroundAlpha"] = backgroundAlpha
            // Mostly cloudy replaces the background alpha computed above with one driven by
            // elevation, so only the text alpha keeps the twilight fade.
            if (clouds == "mostlyCloudy") {
                val backgroundColor1: Int
                val darkBackgroundColor1: Int
                val alpha: Float
                val darkBackgroundAlpha1: Float = altitude.toFloat()
                val saturation = MathUtils2.interpolate(darkBackgroundAlpha1, 10f, 5f, 0.4f, 0.2f)
                this.hsvColor.setSaturation(saturation)
                val brightness = this.hsvColor.brightness() * 0.8f
                this.hsvColor.setBrightness(brightness)
                backgroundColor1 = ColorUtil.toColor(this.hsvColor)
                // The dark background is 0.1 darker than the background, held between 0.15 and
                // 0.5. For example, a sky brightness of 0.7 gives 0.56 for the background and 0.46
                // for the dark background.
                val darkBrightness = brightness - 0.1f
                val darkBackgroundAlpha = if (darkBrightness < 0.15f) 0.15f else darkBrightness
                val darkBackgroundAlpha2 = if (darkBackgroundAlpha > 0.5f) 0.5f else darkBackgroundAlpha
                this.hsvColor.setBrightness(darkBackgroundAlpha2)
                darkBackgroundColor1 = ColorUtil.toColor(this.hsvColor)
                alpha = MathUtils2.interpolate(darkBackgroundAlpha1, 5f, 2f, 0.8f, 0.6f)
                scheme["backgroundAlpha"] = alpha
                scheme["darkBackgroundAlpha"] = alpha
                scheme["backgroundColor"] = backgroundColor1
                scheme["darkBackgroundColor"] = darkBackgroundColor1
                return
            }

            if (this.hsvColor.saturation() > 0.5f) {
                this.hsvColor.setSaturation(0.5f)
            }

            val brightness = this.hsvColor.brightness()
            val backgroundColor1 = ColorUtil.toColor(this.hsvColor)
            this.hsvColor.setBrightness(brightness - 0.15f)
            val darkBackgroundColor1 = ColorUtil.toColor(this.hsvColor)
            // Both backgrounds get the same alpha plus 0.1; for example, a clear sky at elevation
            // 9 or above gives 0.45 + 0.1 = 0.55.
            val alpha = backgroundAlpha + 0.1f
            scheme["backgroundAlpha"] = alpha
            scheme["darkBackgroundAlpha"] = alpha
            scheme["backgroundColor"] = backgroundColor1
            scheme["darkBackgroundColor"] = darkBackgroundColor1
            return
        }
        val factor = if (altitude > -7) ((altitude - 0) / -7f).toFloat() else 1f
        // Reached only when the sun is below -7; starts from the night scheme's required values.
        copyRequiredValues(this.nightScheme, scheme)
        ColorUtil.toHsv(dayPart.getColor(0), this.hsvColor)
        // The sky colour is lifted by 0.27 in brightness with saturation capped at 0.6, and the
        // dark background is 0.2 darker. For example, brightness 0.1 gives 0.37 and 0.17.
        var brightness = this.hsvColor.brightness() + 0.27f
        this.hsvColor.setBrightness(brightness)
        if (this.hsvColor.saturation() > 0.6f) {
            this.hsvColor.setSaturation(0.6f)
        }
        var backgroundColor = ColorUtil.toColor(this.hsvColor)
        brightness -= 0.2f
        this.hsvColor.setBrightness(brightness)
        var darkBackgroundColor = ColorUtil.toColor(this.hsvColor)
        if (altitude > -7) {
            backgroundColor = ColorHelper.mix(0x4C525A, backgroundColor, factor)
            darkBackgroundColor = ColorHelper.mix(0x3D4044, darkBackgroundColor, factor)
        }
        scheme["backgroundColor"] = backgroundColor
        scheme["darkBackgroundColor"] = darkBackgroundColor
    }

    @Suppress("NAME_SHADOWING")
    private fun fillDarkScheme(scheme: HashMap<String, Any>) {
        val moonState = this.landscapeNest.context.momentModel.astro.sunMoonState
        val altitude = moonState.sun.elevation
        val focusColor = if (altitude < -1) 0x1B3853 else 0x2B6794

        ColorUtil.toHsv(0x4C5B6D, this.hsvColor)
        var f = altitude.toFloat()
        var brightness = this.hsvColor.brightness()
        // Brightness moves from the fixed colour's own value toward 0.15 as elevation goes from 0
        // to -7; the dark background moves toward 0.08, and alpha moves from 0.9 to 0.5.
        var v = MathUtils2.interpolate(f, 0f, -7f, brightness, 0.15f)
        this.hsvColor.setBrightness(v)
        val backgroundColor = ColorUtil.toColor(this.hsvColor)
        ColorUtil.toHsv(0x35404D, this.hsvColor)
        brightness = this.hsvColor.brightness()
        v = MathUtils2.interpolate(f, 0f, -7f, brightness, 0.08f)
        this.hsvColor.setBrightness(v)
        val darkBackgroundColor = ColorUtil.toColor(this.hsvColor)
        f = altitude.toFloat()
        val alpha = MathUtils2.interpolate(f, 0f, -7f, 0.9f, 0.5f)
        scheme["focusColor"] = focusColor
        scheme["backgroundAlpha"] = 0.95f
        scheme["darkBackgroundAlpha"] = 0.95f
        scheme["backgroundColor"] = backgroundColor
        scheme["darkBackgroundColor"] = darkBackgroundColor
        scheme["color"] = 0xFFFFFF
        scheme["alpha"] = alpha
    }

    /**
     * Removes the same listener instances that startListening added.
     */
    fun stopListening() {
        this.landscapeNest.changeDispatcher.remove(this.landscapeChangeListener)
        this.landscapeNest.context.onChange.remove(this.contextDeltaListener)
    }

    /**
     * Builds the scheme at once, so the landscape info must be loaded before this is called.
     */
    fun startListening() {
        this.landscapeNest.changeDispatcher.add(this.landscapeChangeListener)
        this.landscapeNest.context.onChange.add(this.contextDeltaListener)
        this.applyScheme()
    }

    companion object {
        /**
         * Used only as the base map for the overcast branch.
         */
        private fun createDefaultScheme(): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("color", 0xFFFFFF)
                put("alpha", 1f)
                put("minorColor", 0xFFFFFF)
                val alpha = if (BuildFlags.isTablet() && !DebugFlags.disableOpaqueUi) 0.8f else 0.6f
                put("backgroundAlpha", alpha)
                put("backgroundColor", 0xACB0B5)
                put("darkBackgroundAlpha", alpha)
                put("darkBackgroundColor", 0x8C9096)
                put("highlightColor", 0x6A9343)
            }
        }

        fun createDarkScheme(): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("color", 0xFFFFFF)
                put("alpha", 1f)
                put("minorColor", 0xFFFFFF)
                put("backgroundAlpha", 0.6f)
                put("backgroundColor", 0x4D6981)
                put("darkBackgroundAlpha", 0.6f)
                put("darkBackgroundColor", 0x555555)
                put("highlightColor", 0x6A9343)
            }
        }
    }
}
