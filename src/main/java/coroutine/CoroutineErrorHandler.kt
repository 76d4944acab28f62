package coroutine

import app.services.CrashlyticsFacade
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Reports an exception that escapes a coroutine instead of letting it crash the app.
 */
val CoroutineErrorHandler = CoroutineExceptionHandler { _, throwable ->
    CrashlyticsFacade.recordException(throwable)
}
