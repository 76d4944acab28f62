/*
 * Provides producer coroutine builders. produce creates a channel, wraps it in a ProducerCoroutine
 * running in this scope and returns that coroutine as the receiving end. awaitClose2 lets a
 * producer body suspend until its channel closes and then run cleanup.
 */
package app.channels

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine

public suspend fun ProducerScope<*>.awaitClose2(block: () -> Unit) {
    // Comparing the caller's Job with this scope rejects calls made from any other coroutine,
    // because the suspension below must belong to the producer itself.
    check(kotlin.coroutines.coroutineContext[Job] === this) { "awaitClose() can only be invoked from the producer context" }
    try {
        suspendCancellableCoroutine<Unit> { cont ->
            invokeOnClose { e ->
                cont.resume(Unit)
            }
        }
    } finally {
        // Because block sits in finally, it runs after a normal close and also when the waiting
        // coroutine is cancelled.
        block()
    }
}

fun <E> CoroutineScope.produce(
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = 0,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    onCompletion: ((Throwable?) -> Unit)? = null,
    block: suspend ProducerScope<E>.() -> Unit
): ReceiveChannel<E> {
    val channel = Channel<E>(capacity, onBufferOverflow)
    val newContext = newCoroutineContext(context)
    val producerScope = ProducerCoroutine(newContext, channel)
    // The handler is registered before start, so it is already attached even when the coroutine
    // completes at once, as an UNDISPATCHED start can allow.
    onCompletion?.let { producerScope.invokeOnCompletion(it) }
    producerScope.start(start, producerScope, block)
    return producerScope
}
