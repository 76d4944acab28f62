/*
 * Ties a future to a cancellable continuation by installing a cancellation handler that wraps that
 * future.
 */
package coroutines;

import java.util.concurrent.Future;

abstract class FutureCancellationKt {
    public static final void cancelFuture(CancellableContinuation $this$cancelFuture, Future future) {
        $this$cancelFuture.setCancellationHandler(new FutureCancellationHandler(future));
    }
}
