package power

import android.content.Context
import android.os.PowerManager
import core.AppHolder

/**
 * The one wake lock of the process that keeps the CPU and screen on while an alarm wakes the
 * user; shared by every activity that acquires it.
 */
object WakeLockHelper {
    private var wakeLock: PowerManager.WakeLock? = null

    /** Acquired and not yet released, also once the lock itself has lapsed after its timeout. */
    fun isHeld(): Boolean = wakeLock != null

    @Suppress("DEPRECATION")
    fun acquire() {
        if (wakeLock?.isHeld == true) return
        val powerManager = AppHolder.context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE,
            "yo:alarm"
        )
        lock.acquire(WAKE_LOCK_TIMEOUT_MS)
        wakeLock = lock
    }

    fun release() {
        val lock = wakeLock ?: return
        if (lock.isHeld) {
            lock.release()
        }
        wakeLock = null
    }

    private const val WAKE_LOCK_TIMEOUT_MS = 10 * 60 * 1000L
}
