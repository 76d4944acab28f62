/*
 * Blocks on a ListenableFuture and turns cancellation, failure or interruption into null after
 * logging the exception.
 */
package app.futures

import app.services.CrashlyticsFacade
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

fun <T> ListenableFuture<T>.getOrNull(): T? = try {
    get()
} catch (t: CancellationException) {
    CrashlyticsFacade.logException(t)
    null
} catch (t: ExecutionException) {
    CrashlyticsFacade.logException(t)
    null
} catch (t: InterruptedException) {
    // Catching InterruptedException clears the thread's interrupt flag, so it is set again for
    // callers.
    Thread.currentThread().interrupt()
    CrashlyticsFacade.logException(t)
    null
}
