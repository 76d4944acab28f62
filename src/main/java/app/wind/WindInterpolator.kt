/*
 * Produces a value that wanders randomly around a base value, stepped by a timer while active.
 * Each tick either steps a fixed oscillation or moves `currentValue` from `startValue` toward a
 * random target inside base ± delta along `curve`. Once the movement passes the target, a new
 * target is picked from there. A NaN `startValue` means the next tick must begin a fresh
 * interpolation. Changes of base, range, frequency, and deactivation all set it, and
 * `changedSignal` fires on every value change.
 */
package app.wind

import app.services.CrashlyticsFacade
import kotlin.math.abs
import kotlin.random.Random
import rs.lib.mp.event.MotionSignal
import time.RsTimer
import time.TimeUtils
import core.DebugFlags

/**
 * Interpolates wind speed 
 */
class WindInterpolator() {
  private var baseValue = 0f
  var currentValue: Float = 0f
    private set
  private var active = false
  /**
   * 40 ms matches the default frequency of 25 per second (1000 / 25), before `setFrequency`
   * changes it.
   */
  private val timer = RsTimer((DebugFlags.timeScale * 40f).toLong())
  private var frequency = 25f
  private var upperDelta: Float = 0f
  private var lowerDelta: Float = 0f
  private var startTime: Long = 0
  /**
   * NaN marks that no interpolation is in progress.
   */
  private var startValue = Float.NaN
  val changedSignal = MotionSignal<Any?>()
  private var targetValue = 0f
  var curve: Curve = QuadraticCurve(1f, 5f)
  private var oscillate = false
  private var oscillationStep = 0.05f


  init {
    // Sets the initial spread to ±2 around the base.
    setRange(2f)
    timer.tickSignal.add(::interpolationTick)
  }

  private fun interpolationTick(t: RsTimer) {
    updateInterpolation(t)
  }

  /**
   * Moves by ±0.05 per tick, reversing direction whenever the next step would take the absolute
   * value above 10.
   */
  private fun oscillate() {
    if (abs(currentValue + oscillationStep) > 10) {
      oscillationStep = -oscillationStep
    }
    currentValue += oscillationStep
    notifyChanged()
  }

  private fun notifyChanged() {
    changedSignal.dispatch(null)
  }

  private fun getUpperBound(): Float {
    return baseValue + upperDelta
  }

  private fun getLowerBound(): Float {
    return baseValue - lowerDelta
  }

  private fun updateInterpolation(t: RsTimer) {
    if (oscillate) {
      oscillate()
      return
    }
    if (startValue.isNaN()) {
      // The tick that restarts only picks a new target. `currentValue` stays put and no change is
      // signalled until the following tick.
      beginInterpolation(baseValue)
      return
    }
    val currentTime = TimeUtils.now()
    val t = (currentTime - startTime )/ 1000f
    // The curve gives an unsigned distance that grows with elapsed seconds; its sign is flipped
    // when the target lies below the start.
    var delta = (curve.evaluate(t)); 
    if (targetValue - startValue < 0) {
      delta = -delta
    }
    currentValue = startValue + delta
    // Example: start 4, target 5, curve (0, 4). At 0.5 s the offset is 4 × 0.25 / 2 = 0.5, giving
    // 4.5. Past about 0.71 s the offset exceeds 1, so the value snaps to 5 and a new leg starts
    // from 5.
    if (abs(delta) > abs(targetValue - startValue)) {
      currentValue = targetValue
      notifyChanged()
      beginInterpolation(currentValue)
      return
    }
    notifyChanged()
  }

  private fun clearStartValue() {
    startValue = Float.NaN
  }

  private fun setUpperDelta(value: Float) {
    if (upperDelta == value) {
      return
    }
    upperDelta = value
    clearStartValue()
  }

  private fun setLowerDelta(value: Float) {
    if (lowerDelta == value) {
      return
    }
    lowerDelta = value
    clearStartValue()
  }

  private fun beginInterpolation(v: Float) {
    startValue = v
    startTime = TimeUtils.now()
    // `Random.nextFloat` is in [0, 1), so the target is uniform between the lower bound inclusive
    // and the upper bound exclusive.
    targetValue = getLowerBound() + Random.nextFloat() * (getUpperBound() - getLowerBound())
  }

  private fun updateTimerInterval() {
    // The interval is 1000 / frequency ms scaled by the time scale and clamped at zero; a
    // frequency of 5 gives 200 ms.
    val interval = (1000 / frequency * DebugFlags.timeScale).coerceAtLeast(0f).toLong()
    timer.setInterval(interval)
  }

  private fun syncTimerState() {
    val timerActive = active
    if (timer.isRunning() == timerActive) {
      return
    }
    if (timerActive) {
      timer.start()
    } else {
      timer.stop()
    }
    // After stopping, the cleared start makes a later reactivation begin from `baseValue` rather
    // than resume an old leg.
    if (!timerActive) {
      clearStartValue()
    }
  }

  fun dispose() {
    timer.tickSignal.remove(::interpolationTick)
    timer.stop()
  }

  fun setBaseValue(v: Float) {
    if (v.isNaN()) {
      CrashlyticsFacade.recordNonFatal(IllegalStateException("v is NaN"))
      return
    }
    if (baseValue == v) {
      return
    }
    baseValue = v
    // The value jumps to the new base immediately, and the next tick starts a leg from there.
    currentValue = v
    clearStartValue()
  }

  fun setFrequency(value: Float) {
    if (frequency == value) {
      return
    }
    frequency = value
    updateTimerInterval()
    clearStartValue()
  }

  fun isActive(): Boolean {
    return active
  }

  fun setActive(value: Boolean) {
    if (active == value) {
      return
    }
    active = value
    syncTimerState()
  }

  fun setRange(value: Float) {
    // The same delta is used on both sides, so the bounds stay symmetric around `baseValue`.
    if (upperDelta == value && lowerDelta == value) {
      return
    }
    setUpperDelta(value)
    setLowerDelta(value)
    clearStartValue()
  }

  abstract class Curve(val linearCoef: Float, val quadraticCoef: Float) {
    abstract fun evaluate(t: Float): Float
  }

  class QuadraticCurve(linearCoef: Float, quadraticCoef: Float) : Curve(linearCoef, quadraticCoef) {
    override fun evaluate(t: Float): Float {
      // Distance under a starting rate plus constant acceleration. For `QuadraticCurve(1, 5)` at t
      // = 2 this is 2 + 5 × 4 / 2 = 12.
      return linearCoef * t + quadraticCoef * t * t / 2
    }
  }
}
