package sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import core.AppHolder
import rs.lib.mp.event.Signal
import kotlin.math.sqrt

/**
 * Listens to the device accelerometer while active and dispatches [onShake] when the device is
 * shaken hard.
 */
class AccelerometerController {
    val onShake = Signal()

    var isParallaxEnabled = false
        private set

    private var isActive = false
    private var lastShakeTime = 0L

    private val sensorManager: SensorManager? =
        AppHolder.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager?

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]
            val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
            if (g < SHAKE_THRESHOLD_G) return
            val now = System.currentTimeMillis()
            if (now - lastShakeTime < SHAKE_PAUSE_MS) return
            lastShakeTime = now
            onShake.dispatch(null)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    fun setParallaxEnabled(value: Boolean) {
        isParallaxEnabled = value
    }

    /**
     * The sensor is listened to only while active.
     */
    fun setActive(value: Boolean) {
        if (isActive == value) return
        isActive = value
        val manager = sensorManager ?: return
        if (value) {
            val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
            manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        } else {
            manager.unregisterListener(listener)
        }
    }

    companion object {
        private const val SHAKE_THRESHOLD_G = 2.7f
        private const val SHAKE_PAUSE_MS = 1000L
    }
}
