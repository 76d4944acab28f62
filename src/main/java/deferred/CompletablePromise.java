/*
 * Implements a one-shot promise. The first resolve stores the value and opens a one-count latch,
 * and later resolves are ignored. Callbacks added before that are queued and then run together in
 * one task posted to TaskDispatcher. Callbacks added after resolution each get their own posted
 * task. get blocks until resolution.
 */
package deferred;

import dispatch.TaskDispatcher;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CompletablePromise implements Promise {
    /**
     * The latch counts down once, on resolve, and its open state is what isResolved and get read.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private Object value;
    private Collection callbacks;

    @Override
    public synchronized void addCallback(final Callback2 callback) {
        if (isResolved()) {
            // When the promise is already resolved, the callback still runs later on the
            // dispatcher and never inside this call.
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    callback.accept(value);
                }
            });
        } else {
            if (callbacks == null) {
                callbacks = new LinkedList();
            }
            callbacks.add(callback);
        }
    }

    public synchronized void resolve(final Object value) {
        if (isResolved()) {
            return;
        }
        // The value is stored before countDown, so a thread released by await sees it.
        this.value = value;
        latch.countDown();
        if (callbacks != null) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    // Nothing is added to this list after resolve, because addCallback then takes
                    // the resolved path.
                    for (Callback2 callback : (Collection<Callback2>) callbacks) {
                        callback.accept(value);
                    }
                    callbacks = null;
                }
            });
        }
    }

    public boolean isResolved() {
        while (true) {
            try {
                // A zero wait returns at once and gives true only after resolve; an interrupt just
                // retries.
                return latch.await(0, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) { }
        }
    }

    @Override
    public Object get() {
        while (true) {
            try {
                latch.await();
                return value;
            } catch (InterruptedException ignored) { }
        }
    }
}
