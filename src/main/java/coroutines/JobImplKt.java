/*
 * Helpers that create jobs, cancel the Job held in a context, and check that a job is still
 * active. The $default variants follow a bitmask rule: when bit 1 is set, the first optional
 * argument becomes null before the call goes on to the matching JobsKt entry point.
 */
package coroutines;

import java.util.concurrent.CancellationException;

import continuations.CoroutineContext;

abstract class JobImplKt {
    public static final CompletableJob createJobImpl(Job parent) {
        return new JobImpl(parent);
    }

    public static CompletableJob createJobImpl$default(Job job, int i, Object obj) {
        if ((i & 1) != 0) {
            job = null;
        }
        return JobsKt.createJob(job);
    }

    public static final void cancelContextJob(CoroutineContext $this$cancelContextJob, CancellationException cause) {
        Job job = (Job) $this$cancelContextJob.get(Job.Key);
        if (job != null) {
            job.cancel(cause);
        }
    }

    public static void cancelContextJob$default(CoroutineContext coroutineContext, CancellationException cancellationException, int i, Object obj) {
        if ((i & 1) != 0) {
            cancellationException = null;
        }
        JobsKt.cancelCoroutine(coroutineContext, cancellationException);
    }

    public static final void ensureActiveJob(Job $this$ensureActiveJob) {
        if (!$this$ensureActiveJob.isActive()) {
            // An inactive job throws its own cancellation exception, so the caller leaves through
            // that exception.
            throw $this$ensureActiveJob.getCancellationException();
        }
    }

    public static final void ensureActiveContext(CoroutineContext $this$ensureActiveContext) {
        // A context with no Job is treated as active, and nothing is thrown.
        Job job = (Job) $this$ensureActiveContext.get(Job.Key);
        if (job != null) {
            JobsKt.ensureActive(job);
        }
    }
}
