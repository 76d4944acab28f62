package core

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import rs.lib.mp.thread.AndroidThreadController
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadControllerRegistry

/**
 * The app's way to Android: its context, its main thread (where the UI and the model live), the
 * background work and the clock. Platform is first touched on the main thread, at the start of
 * the application, so the main thread controller is created there.
 */
object Platform {
    private val mainHandler = Handler(Looper.getMainLooper())

    private val background = Executors.newSingleThreadExecutor { Thread(it, "Platform.background") }

    private val mainController: ThreadController = AndroidThreadController(mainHandler).also {
        ThreadControllerRegistry.mainThreadController = it
        ThreadControllerRegistry.register(it, Looper.getMainLooper().thread)
    }

    /**
     * Work off the main thread: file, database and network jobs.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @JvmStatic
    fun mainThreadController(): ThreadController = mainController

    @JvmStatic
    fun getMainThreadController(): ThreadController = mainController

    @JvmStatic
    val mainThreadController: ThreadController
        @JvmName("mainThreadControllerValue")
        get() = mainController

    @JvmStatic
    fun mainThread(): ThreadController = mainController

    @JvmStatic
    val mainThread: ThreadController
        @JvmName("mainThreadValue")
        get() = mainController

    @JvmStatic
    fun getMainThread(): ThreadController = mainController

    @JvmStatic
    fun uiThread(): ThreadController = mainController

    @JvmStatic
    fun getUiThread(): ThreadController = mainController

    @JvmStatic
    fun defaultThreadController(): ThreadController = mainController

    @JvmStatic
    val defaultThreadController: ThreadController
        @JvmName("defaultThreadControllerValue")
        get() = mainController

    @JvmStatic
    val host: ThreadController
        get() = mainController

    /**
     * The model lives on the main thread.
     */
    @JvmStatic
    val modelThreadController: ThreadController
        @JvmName("modelThreadControllerValue")
        get() = mainController

    @JvmStatic
    fun getModelThreadController(): ThreadController = mainController

    @JvmStatic
    fun getModelThread(): ThreadController = mainController

    @JvmStatic
    fun getModelController(): ThreadController = mainController

    /**
     * The renderer's thread. OpenGL is a stand-in here, and the renderer works on the main thread.
     */
    @JvmStatic
    fun glThread(): ThreadController = mainController

    @JvmStatic
    fun getWorkScheduler(): ThreadController = mainController

    @JvmStatic
    fun getScheduler(): ThreadController = mainController

    @JvmStatic
    val scheduler: ThreadController
        @JvmName("schedulerValue")
        get() = mainController

    @JvmStatic
    fun getExecutor(): ThreadController = mainController

    @JvmStatic
    fun getThreadChecker(): ThreadController = mainController

    /**
     * The controller registered for the calling thread, or null on a thread without one.
     */
    @JvmStatic
    fun currentThreadController(): ThreadController? = ThreadControllerRegistry.currentController

    @JvmStatic
    fun getCurrentThreadController(): ThreadController? = ThreadControllerRegistry.currentController

    @JvmStatic
    fun currentThread(): ThreadController? = ThreadControllerRegistry.currentController

    @JvmStatic
    fun findThreadController(): ThreadController? = ThreadControllerRegistry.currentController

    @JvmStatic
    val threadControllerOrNull: ThreadController?
        get() = ThreadControllerRegistry.currentController

    /**
     * Throws IllegalStateException on a thread without a controller.
     */
    @JvmStatic
    fun requireThreadController(): ThreadController = ThreadControllerRegistry.requireCurrentController()

    /**
     * The calling thread's controller; the main one on a thread without its own.
     */
    @JvmStatic
    fun threadController(): ThreadController = ThreadControllerRegistry.currentController ?: mainController

    @JvmStatic
    fun getThreadController(): ThreadController = threadController()

    @JvmStatic
    val threadController: ThreadController
        @JvmName("threadControllerValue")
        get() = threadController()

    @JvmStatic
    fun mainDispatcher(): CoroutineDispatcher = Dispatchers.Main

    @JvmStatic
    fun backgroundDispatcher(): CoroutineDispatcher = Dispatchers.IO

    @JvmStatic
    fun mainScope(): CoroutineScope = mainScope

    @JvmStatic
    fun i(): CoroutineScope = backgroundScope

    @JvmStatic
    fun scope(): CoroutineScope = backgroundScope

    @JvmStatic
    fun getScope(): CoroutineScope = backgroundScope

    @JvmStatic
    fun threads(): CoroutineScope = backgroundScope

    @JvmStatic
    fun workerScope(): CoroutineScope = backgroundScope

    @JvmStatic
    fun workerThread(): CoroutineScope = backgroundScope

    @JvmStatic
    fun backgroundThread(): CoroutineScope = backgroundScope

    @JvmStatic
    fun getBackgroundScope(): CoroutineScope = backgroundScope

    @JvmStatic
    fun taskThread(): CoroutineScope = backgroundScope

    @JvmStatic
    fun taskScope(): CoroutineScope = backgroundScope

    @JvmStatic
    fun getTaskScope(): CoroutineScope = backgroundScope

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

    /**
     * Throws IllegalStateException until the application is attached.
     */
    fun init() {
        AppHolder.getApplication()
    }

    /**
     * The system's key click, played where the user opens something.
     */
    class Feedback internal constructor() {
        fun play() {
            val audio = AppHolder.getContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audio.playSoundEffect(AudioManager.FX_KEY_CLICK)
        }
    }

    private val feedback = Feedback()

    @JvmStatic
    fun getFeedback(): Feedback = feedback

    /**
     * Drops the cached default time zone, so local times follow the system's current setting.
     */
    fun refresh() {
        TimeZone.setDefault(null)
    }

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
    fun post(callback: () -> Unit) {
        mainHandler.post(callback)
    }

    fun runOnUi(block: () -> Unit) = post(block)

    /**
     * Posts to the main thread.
     */
    @JvmStatic
    fun dispatcher(): ThreadController = mainController

    @JvmStatic
    fun getDispatcher(): ThreadController = mainController

    @JvmStatic
    val dispatcher: ThreadController
        @JvmName("dispatcherValue")
        get() = mainController

    @JvmStatic
    fun runOnUiThread(block: () -> Unit) = post(block)

    /**
     * Runs the block on the one background thread, in the order of the calls.
     */
    fun runOnBackground(block: () -> Unit) {
        background.execute(block)
    }
}
