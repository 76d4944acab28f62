/*
 * Public entry points for job creation, cancellation and activity checks. Each method forwards its
 * arguments unchanged to JobImplKt or FutureCancellationKt, so the behaviour lives there.
 */
package coroutines;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import continuations.CoroutineContext;

public abstract class JobsKt {
    public static final CompletableJob createJob(Job parent) {
        return JobImplKt.createJobImpl(parent);
    }

    /**
     * With bit 1 of the mask set, JobImplKt nulls the job and calls createJob again, giving a job
     * with no parent.
     */
    public static CompletableJob createJob$default(Job job, int i, Object obj) {
        return JobImplKt.createJobImpl$default(job, i, obj);
    }

    /**
     * Does nothing when the context holds no Job.
     */
    public static final void cancelCoroutine(CoroutineContext $this$cancelCoroutine, CancellationException cause) {
        JobImplKt.cancelContextJob($this$cancelCoroutine, cause);
    }

    public static void cancelCoroutine$default(CoroutineContext coroutineContext, CancellationException cancellationException, int i, Object obj) {
        JobImplKt.cancelContextJob$default(coroutineContext, cancellationException, i, obj);
    }

    public static final void cancelFutureOnCompletion(CancellableContinuation $this$cancelFutureOnCompletion, Future future) {
        FutureCancellationKt.cancelFuture($this$cancelFutureOnCompletion, future);
    }

    public static final void ensureActive(Job $this$ensureActive) {
        JobImplKt.ensureActiveJob($this$ensureActive);
    }

    public static final void ensureActiveInContext(CoroutineContext $this$ensureActiveInContext) {
        JobImplKt.ensureActiveContext($this$ensureActiveInContext);
    }
}
