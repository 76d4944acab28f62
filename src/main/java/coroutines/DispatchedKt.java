/*
 * Routes a dispatched task's result to its continuation. dispatch either hands the task to the
 * delegate's dispatcher, runs it on the current event loop, or resumes the continuation directly.
 * resumeDirect turns the task's taken state into a success or failure Result. Mode 4 always takes
 * the direct path, and modes 1 and 2 count as cancellable.
 */
package coroutines;

import continuations.Continuation;
import continuations.CoroutineContext;
import core.Result;
import core.ResultKt;
import core.Unit;
import kotlinx.coroutines.internal.e0_2;
import kotlinx.coroutines.internal.f_2;

public abstract class DispatchedKt {
    /**
     * Takes the dispatcher path only when the delegate is an f_2 and both modes agree on
     * cancellability. For example, mode 1 against resumeMode 2 passes, while mode 0 against
     * resumeMode 1 resumes directly.
     */
    public static final void dispatch(DispatchedTask $this$dispatch, int mode) {
        Continuation delegate = $this$dispatch.getDelegate();
        boolean z = mode == 4;
        Object delegateObj = (z || !(delegate instanceof f_2)) ? null : delegate;
        if (delegateObj != null && isCancellableMode(mode) == isCancellableMode($this$dispatch.resumeMode)) {
            CoroutineDispatcher dispatcher = ((f_2) delegate).g;
            CoroutineContext context = delegate.getContext();
            if (dispatcher.isDispatchNeeded(context)) {
                dispatcher.dispatch(context, $this$dispatch);
            } else {
                resumeOnEventLoop($this$dispatch);
            }
        } else {
            // The undispatched flag passed here is true only for mode 4.
            resumeDirect($this$dispatch, delegate, z);
        }
    }

    public static final boolean isCancellableMode(int $this$isCancellableMode) {
        return $this$isCancellableMode == 1 || $this$isCancellableMode == 2;
    }

    public static final boolean isUndispatchedMode(int $this$isUndispatchedMode) {
        return $this$isUndispatchedMode == 2;
    }

    public static final void resumeDirect(DispatchedTask $this$resumeDirect, Continuation delegate, boolean isUndispatchedMode) {
        // takeState is read once, and both the failure check and the success value come from that
        // single state.
        Object takeState = $this$resumeDirect.takeState();
        Throwable exceptionalResult = $this$resumeDirect.getExceptionalResult(takeState);
        Result.Companion companion;
        Result.Companion companion2;
        Object createFailure;
        if (exceptionalResult != null) {
            companion2 = Result.Companion;
            createFailure = ResultKt.createFailure(exceptionalResult);
        } else {
            companion = Result.Companion;
            createFailure = $this$resumeDirect.getSuccessfulResult(takeState);
        }
        Object result = Result.constructorImpl(createFailure);
        // In undispatched mode, the inner continuation i is resumed with context value o
        // installed. The old value is put back in finally unless updateUndispatched returned a
        // state saying not to restore.
        if (isUndispatchedMode) {
            f_2 $this$withContinuationContext$iv = (f_2) delegate;
            Continuation continuation = $this$withContinuationContext$iv.i;
            Object value$iv = $this$withContinuationContext$iv.o;
            CoroutineContext context$iv$iv = continuation.getContext();
            Object oldValue$iv = e0_2.c(context$iv$iv, value$iv);
            ThreadState threadState = oldValue$iv != e0_2.a_5 ? VoidResult.updateUndispatched(continuation, context$iv$iv, oldValue$iv) : null;
            try {
                $this$withContinuationContext$iv.i.resumeWith(result);
                Unit unit = Unit.INSTANCE;
            } finally {
                if (threadState == null || threadState.shouldRestore()) {
                    e0_2.a(context$iv$iv, oldValue$iv);
                }
            }
            return;
        }
        delegate.resumeWith(result);
    }

    /**
     * When an unconfined loop is already running, the task is queued on it instead of nesting.
     * Otherwise the use count is raised, the task resumed and queued events drained. The count is
     * lowered even if handleFatalException throws.
     */
    private static final void resumeOnEventLoop(DispatchedTask $this$resumeOnEventLoop) {
        EventLoop eventLoop = MainController.INSTANCE.getEventLoop();
        if (eventLoop.isUnconfinedLoopActive()) {
            eventLoop.dispatchUnconfined($this$resumeOnEventLoop);
            return;
        }
        eventLoop.incrementUseCount(true);
        try {
            resumeDirect($this$resumeOnEventLoop, $this$resumeOnEventLoop.getDelegate(), true);
            while (eventLoop.processUnconfinedEvent()) {
            }
        } catch (Throwable th) {
            try {
                DispatchedTask dispatchedTask = $this$resumeOnEventLoop;
                Throwable it = th;
                dispatchedTask.handleFatalException(it, null);
            } catch (Throwable th2) {
                eventLoop.decrementUseCount(true);
                throw th2;
            }
        }
        eventLoop.decrementUseCount(true);
    }
}
