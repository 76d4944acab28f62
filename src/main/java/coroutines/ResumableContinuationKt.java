/*
 * Creates resumable continuations and resumes one from a Result value.
 */
package coroutines;

import core.Result;

public abstract class ResumableContinuationKt {
    public static final ResumableContinuation createResumableContinuation(Job parent) {
        return new ResumableContinuationImpl(parent);
    }

    /**
     * Bit 1 of the mask drops the given job, giving a continuation with no parent.
     */
    public static ResumableContinuation createResumableContinuation$default(Job job, int i, Object obj) {
        if ((i & 1) != 0) {
            job = null;
        }
        return createResumableContinuation(job);
    }

    /**
     * A failed Result resumes with its throwable; any other value goes to tryResume unchanged.
     */
    public static final boolean tryResumeWith(ResumableContinuation $this$tryResumeWith, Object result) {
        Throwable exceptionOrNull = Result.exceptionOrNullImpl(result);
        return exceptionOrNull == null ? $this$tryResumeWith.tryResume(result) : $this$tryResumeWith.tryResumeWithException(exceptionOrNull);
    }
}
