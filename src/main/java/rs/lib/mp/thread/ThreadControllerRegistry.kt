/*
 * Maps thread ids to their controllers under a single lock, so lookups and registration can come
 * from any thread.
 */
package rs.lib.mp.thread

/**
 * Registry for threads and their associated [ThreadController] instances.
 */
object ThreadControllerRegistry {
    private val lock = Any()
    private val controllersByThreadId = HashMap<Long, ThreadController>()

    @JvmStatic
    val currentController: ThreadController?
        get() = getControllerFor(Thread.currentThread())

    /**
     * Reading this before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var mainThreadController: ThreadController

    fun getControllerById(threadId: Long): ThreadController? =
        synchronized(lock) { controllersByThreadId[threadId] }

    fun getControllerFor(thread: Thread): ThreadController? =
        getControllerById(thread.id)

    @JvmStatic
    val deferrer: Deferrer
        get() = requireCurrentController().deferrer

    @JvmStatic
    fun register(controller: ThreadController, thread: Thread) {
        synchronized(lock) {
            // A second registration for the same thread replaces the first.
            controllersByThreadId[thread.id] = controller
        }
    }

    @JvmStatic
    fun unregister(thread: Thread) {
        synchronized(lock) {
            controllersByThreadId.remove(thread.id)
        }
    }

    /**
     * Throws IllegalStateException when the calling thread has no registered controller, which is
     * also how the deferrer property fails.
     */
    fun requireCurrentController(): ThreadController {
        return checkNotNull(currentController)
    }
}
