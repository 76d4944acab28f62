/*
 * A cancellable continuation bound to an optional parent job. Both resume paths feed
 * tryResumeState, with failures wrapped in CompletedExceptionally. getResult reads the suspended
 * result and then notifies the debug probe.
 */
package coroutines;

import continuations.Continuation;
import probes.DebugProbesKt;

final class ResumableContinuationImpl extends AbstractContinuation implements ResumableContinuation {
    public ResumableContinuationImpl(Job parent) {
        super(true);
        initParentJob(parent);
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public Object getResult(Continuation continuation) {
        Object result = getSuspendedResult(continuation);
        DebugProbesKt.onResumed();
        return result;
    }

    @Override
    public boolean tryResumeWithException(Throwable ex) {
        return tryResumeState(new CompletedExceptionally(ex, false, 2, null));
    }

    @Override
    public boolean tryResume(Object value) {
        return tryResumeState(value);
    }
}
