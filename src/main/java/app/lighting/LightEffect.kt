/*
 * Animates a lamp's bulbs by turning each child of the container into a BulbItem that reads
 * period, amplitude, speed, threshold, glow strength and elapsed from this object. The container
 * is shown only while the light is enabled and the attached LampSwitch reports on. Whenever it
 * becomes shown, elapsed is recomputed and all bulbs update at once. A ticker listener keeps
 * updating them only while shown, host-visible and in an animated style (1 or 4). Static styles 2
 * and 3 hold elapsed at 0, which gives every bulb a full pulse.
 */
package app.lighting

import lamp.LampSwitch
import random.RandomGenerator
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import core.DebugFlags
import core.Log
import core.Platform
import time.Ticker
import kotlin.math.floor

/**
 * Lamp light effect.
 *
 * Style values:
 *  1 - animated, multicolor
 *  2 - static, white
 *  3 - static, multicolor
 *  4 - animated, white
 */
class LightEffect(private val container: DisplayContainer, private val ticker: Ticker) {
    /**
     * Length of one pulse cycle, in the same scaled milliseconds as elapsed.
     */
    var period = 3500f
    var amplitude = 1f
    var speed = 1f
    private var baseScale = 1f
    var threshold = 0.5f
    /**
     * Read by each BulbItem only when it is created, to tint its glow child.
     */
    var glowStrength = 0.6f
    private var light: LampSwitch? = null
    private var hostVisible = false
    private var shown = false
    private var tickerAttached = false
    private var style = 1
    private var lightEnabled = false
    private var bulbs: MutableList<BulbItem>? = null
    var elapsed: Long = 0
    private var startTime = 0L

    init {
        container.isVisible = false
        container.isInteractive = false
    }

    fun stop() {
        setLight(null)
        ticker.signal.remove(tickListener)
    }

    fun setBaseScale(value: Float) {
        baseScale = value
    }

    /**
     * If a switch is already set, its listener is detached before the new value is stored and
     * attached.
     */
    fun setLight(value: LampSwitch?) {
        light?.let {
            it.onChange.remove(stateListener)
        }

        light = value
        value?.let {
            it.onChange?.add(stateListener)
        }
        if (value != null) updateVisibility()
    }

    fun setHostVisible(value: Boolean) {
        if (hostVisible == value) return
        hostVisible = value
        updateTicker()
    }

    fun setStyle(value: Int) {
        // This only changes whether the ticker runs; bulb colors were picked from the style in
        // force when the bulbs were built.
        style = value
        updateTicker()
    }

    fun setColorTransform(transform: FloatArray, enabled: Boolean) {
        container.colorTransform = transform
        lightEnabled = enabled
        updateVisibility()
    }

    private fun createBulb(dob: DisplayObject): BulbItem {
        val bulb = BulbItem(this, dob, pickColor())
        bulb.setScale(baseScale)
        dob.isVisible = true
        return bulb
    }

    companion object {
        private val palette = intArrayOf(0xffffff, 0xfff600, 0x91ff, 0x42ff61, 0xffa422, 0xff3434)
    }

    private fun pickColor(): Int {
        val n = palette.size
        // nextFloat lies in [0, 1), so the index is 0..5 for the six-entry palette; 0.5 gives
        // index 3. The white styles ignore the index.
        val index = floor(n * RandomGenerator.instance.nextFloat()).toInt()
        return when (style) {
            1, 3 -> palette[index]
            2, 4 -> 0xffffff
            else ->  {
                Log.error("unexpected style value, style=$style")
                0xffffff
            }
        }
    }

    private fun updateBulbs() {
        if (style == 3 || style == 2) {
            elapsed = 0
        }
        var items = bulbs
        // Bulbs are built once, on the first update, from every current child; each child must be
        // a DisplayContainer or the cast throws.
        if (items == null) {
            items = ArrayList()
            val n = container.children.size
            for (i in 0 until n) {
                val item = container.getChildAt(i) as DisplayContainer
                item.isVisible = true
                items.add(createBulb(item))
            }
            bulbs = items
        }
        val n = items.size
        for (i in 0 until n) {
            items[i].update()
        }
    }

    private fun computeElapsed() {
        // Scaled wall-clock time: milliseconds divided by DebugFlags.timeScale, minus startTime.
        elapsed = (Platform.nowMillis() / DebugFlags.timeScale - startTime).toLong()
    }

    private fun updateTicker() {
        val wantsTicker = shown && hostVisible && (style == 1 || style == 4)
        // Returning early keeps the listener from being added twice or removed when it was never
        // added.
        if (tickerAttached == wantsTicker) return
        tickerAttached = wantsTicker
        if (tickerAttached) {
            ticker.signal.add(tickListener)
        } else {
            ticker.signal.remove(tickListener)
        }
    }

    private fun updateVisibility() {
        // Throws IllegalStateException when no switch is set, so setLight must come first.
        val l = checkNotNull(light)
        val shouldShow = lightEnabled && l.isOn()
        if (shown == shouldShow) return
        shown = shouldShow
        container.isVisible = shown
        // The first frame is drawn right away instead of waiting for a tick, which static styles
        // never get.
        if (shown) {
            computeElapsed()
            updateBulbs()
        }
        updateTicker()
    }

    private val stateListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateVisibility()
        }
    }

    private val tickListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        fun onTick(delta: Long) {
            if (style != 3 && style != 2) {
                computeElapsed()
                updateBulbs()
            }
        }

        override fun onEvent(e: Any?) {
            onTick((e as Number).toLong())
        }
    }
}
