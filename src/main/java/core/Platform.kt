package core

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The app's way to Android: its context, its main (UI) thread, a background thread and the clock.
 */
object Platform {
    private val mainHandler = Handler(Looper.getMainLooper())

    private val background = Executors.newSingleThreadExecutor { Thread(it, "Platform.background") }

    @JvmStatic
    fun get(): Platform = this

    @JvmStatic
    fun getInstance(): Platform = this

    @JvmStatic
    fun current(): Platform = this

    @JvmStatic
    fun instance(): Platform = this

    @JvmStatic
    val instance: Platform
        @JvmName("instanceValue")
        get() = this

    fun getContext(): Context = AppHolder.getContext()

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentTimeMs(): Long = System.currentTimeMillis()

    @JvmStatic
    fun nowMillis(): Long = System.currentTimeMillis()

    @JvmStatic
    fun timeMillis(): Long = System.currentTimeMillis()

    @JvmStatic
    fun millis(): Long = System.currentTimeMillis()

    @JvmStatic
    fun time(): Long = System.currentTimeMillis()

    @JvmStatic
    fun getTime(): Long = System.currentTimeMillis()

    @JvmStatic
    fun getTimeMs(): Long = System.currentTimeMillis()

    @JvmStatic
    fun getNow(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentTime(): Long = System.currentTimeMillis()

    @JvmStatic
    fun getCurrentTimeMillis(): Long = System.currentTimeMillis()

    @JvmStatic
    fun frameTime(): Long = System.currentTimeMillis()

    @JvmStatic
    fun getTimer(): Long = System.currentTimeMillis()

    /**
     * Milliseconds since the epoch, which is GMT.
     */
    @JvmStatic
    fun gmtNow(): Long = System.currentTimeMillis()

    @JvmStatic
    fun randomSeed(): Long = System.nanoTime()

    @JvmStatic
    fun seed(): Long = System.nanoTime()

    @JvmStatic
    fun generateId(): String = UUID.randomUUID().toString()

    @JvmStatic
    fun createUniqueId(): String = UUID.randomUUID().toString()

    @JvmStatic
    fun createCalendar(): Calendar = Calendar.getInstance()

    /**
     * Numbers are written the same way in every locale, with a dot for the decimal point.
     */
    @JvmStatic
    fun formatNumber(value: Number, pattern: String): String = String.format(Locale.US, pattern, value)

    @JvmStatic
    fun format(value: Number, pattern: String): String = String.format(Locale.US, pattern, value)

    /**
     * A count grouped in thousands for the user's locale, such as 12,345.
     */
    @JvmStatic
    fun formatCount(count: Number): String = String.format(Locale.getDefault(), "%,d", count.toLong())

    @JvmStatic
    fun getThreadName(): String = Thread.currentThread().name

    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Throws IllegalStateException off the main thread.
     */
    @JvmStatic
    fun assertUi() {
        check(isMainThread()) { "Not the main thread: ${getThreadName()}" }
    }

    @JvmStatic
    fun checkUiThread() = assertUi()

    fun assertThread() = assertUi()

    fun checkThread() = assertUi()

    /**
     * Runs the block on the main thread, after what is already queued there.
     */
    fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    fun runOnUi(block: () -> Unit) = post(block)

    /**
     * Posts to the main thread.
     */
    @JvmStatic
    fun dispatcher(): Platform = this

    @JvmStatic
    fun getDispatcher(): Platform = this

    @JvmStatic
    val dispatcher: Platform
        @JvmName("dispatcherValue")
        get() = this

    @JvmStatic
    fun runOnUiThread(block: () -> Unit) = post(block)

    /**
     * Runs the block on the one background thread, in the order of the calls.
     */
    fun runOnBackground(block: () -> Unit) {
        background.execute(block)
    }
}
