/*
 * Exposes shared coroutine dispatchers as static singletons: default and IO dispatchers from the
 * scheduling package, an unconfined dispatcher, and a platform dispatcher read on each call.
 */
package coroutines;

public final class Dispatchers {
    public static final Dispatchers INSTANCE = new Dispatchers();
    private static final CoroutineDispatcher defaultDispatcher = kotlinx.coroutines.scheduling.c_2.q;
    private static final CoroutineDispatcher unconfinedDispatcher = Unconfined.INSTANCE;
    private static final CoroutineDispatcher ioDispatcher = kotlinx.coroutines.scheduling.b_2.g;

    public static final CoroutineDispatcher getDefault() {
        return defaultDispatcher;
    }

    public static final CoroutineDispatcher getIo() {
        return ioDispatcher;
    }

    public static final PlatformDispatcher getPlatformDispatcher() {
        return kotlinx.coroutines.internal.s_2.c;
    }

    private Dispatchers() {
    }
}
