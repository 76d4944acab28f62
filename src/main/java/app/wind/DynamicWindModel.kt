/*
 * Turns the wind values of a landscape context into settings for a `WindInterpolator` and relays
 * its changes. The interpolator ticks only while `setEnabled(true)` holds, and each change it
 * reports is rebroadcast as `windChanged` with a null payload. `getCurrentSpeed` reads the
 * interpolated value. A context or viewport change on the attached context recomputes the base
 * speed, range and curve in `updateWind`.
 */
package app.wind

import kotlin.math.abs
import landscapecontext.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.MotionSignal
import core.Log

class DynamicWindModel() {
  private var context: LandscapeContext? = null
  private val interpolator = WindInterpolator()
  val windChanged = MotionSignal<Any?>()

  init {
    // Five updates per second, so the timer interval becomes 200 ms times the debug time scale.
    interpolator.setFrequency(5f)
    interpolator.changedSignal.add(::onWindGeneratorChange)
  }

  fun dispose() {
    interpolator.changedSignal.remove(::onWindGeneratorChange)
    interpolator.dispose()
    disposeContext()
  }

  private fun disposeContext() {
    val context = context ?: return
    context.onChange.remove(::onLandscapeContextChange)
    this.context = null
  }

  private fun onLandscapeContextChange(e: DeltaEvent) {
    applyContextDelta(e)
  }

  private fun onWindGeneratorChange(e: Any?) {
    handleWindGeneratorChange(e)
  }

  private fun applyContextDelta(e: DeltaEvent) {
    context ?: return
    val delta = e.data as LandscapeContextDelta

    if (delta.contextChanged || delta.viewportChanged) {
      updateWind()
    }
  }

  private fun handleWindGeneratorChange(e: Any?) {
    windChanged.dispatch(null)
  }

  fun getCurrentSpeed(): Float {
    return interpolator.currentValue
  }

  /**
   * A non-null context is never swapped directly for another; the caller must pass null first to
   * detach it. Passing the same value does nothing.
   */
  fun setContext(value: LandscapeContext?) {
    val context2 = context
    if (context2 != null && value != null) {
      Log.warn("DynamicWindModel, context is already set")
      return
    }
    if (context2 == value) {
      return
    }
    if (context2 != null) {
      disposeContext()
    }
    context = value
    value?.onChange?.add(::onLandscapeContextChange)
    value ?: return

    updateWind()
  }

  fun setEnabled(value: Boolean) {
    interpolator.setActive(value)
  }

  private fun updateWind() {
    val context = context ?: return
    var baseSpeed = context.getWindSpeed()
    // A NaN base or gust speed is treated as 0 so the interpolator never receives NaN.
    if (baseSpeed.isNaN()) baseSpeed = 0f
    var gustsSpeed = context.weather.wind.gustsSpeed.value
    if (gustsSpeed.isNaN()) gustsSpeed = 0f

    val defaultSpeed: Float = baseSpeed
    val defaultRange = abs(defaultSpeed)
    // Example: base 4 and gusts 10 give (10+4)/2 = 7, so range is 1.4 and targets fall between 2.6
    // and 5.4. Gusts of 3 keep the range at 4 × 0.2 = 0.8.
    val gustsRange = if (abs(gustsSpeed) > defaultRange) {
      val avarageSymmetricSpeed = (abs(gustsSpeed) + defaultRange) / 2f
      avarageSymmetricSpeed
    } else {
      defaultRange
    }
    val range = (gustsRange) * 0.2f

    val defaultRate = 0f
    val speedMS = defaultSpeed / 1f
    // `defaultRate` is 0, so the curve has no linear part. With a speed of 4, the offset after 1 s
    // is 4 × 1 / 2 = 2.
    val curve = WindInterpolator.QuadraticCurve(defaultRate * abs(speedMS), abs(speedMS))
    interpolator.setRange(range) // +-
    interpolator.curve = curve
    // The new base also resets `currentValue` at once. Each of these setters clears the start
    // value, so the next tick begins a fresh interpolation.
    interpolator.setBaseValue(defaultSpeed)
  }
}
