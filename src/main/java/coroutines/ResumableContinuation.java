/*
 * A continuation that can be resumed with a value or a throwable, each reporting a boolean
 * outcome.
 */
package coroutines;

public interface ResumableContinuation extends ContinuationBase {
    boolean tryResume(Object obj);

    boolean tryResumeWithException(Throwable th);
}
