package app.channels

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.internal.UndeliveredElementException
import kotlinx.coroutines.internal.callUndeliveredElementCatchingException

/**
 * Channel that buffers at most one element; a newly sent element replaces the buffered one.
 */
open class ConflatedChannel<E>(onUndeliveredElement: ((E) -> Unit)?) : AbstractChannel<E>(onUndeliveredElement) {
    /**
     * Guards value and every receive-queue step taken under it; exchangeValue must only run while
     * it is held.
     */
    private val lock = ReentrantLock()

    // holds the latest element or EMPTY
    private var value: Any? = EMPTY

    /**
     * The buffer never reports full, so a send never suspends: it either hands the element to a
     * receiver or replaces the buffered one.
     */
    final override val isBufferAlwaysEmpty: Boolean get() = false
    final override val isBufferEmpty: Boolean get() = lock.withLock { value === EMPTY }
    final override val isBufferAlwaysFull: Boolean get() = false
    final override val isBufferFull: Boolean get() = false

    /**
     * Replaces the buffered value; returns the failure of the undelivered-element handler for the old value, if any.
     */
    private fun exchangeValue(token: Any?): UndeliveredElementException? {
        val oldValue = value
        var undeliveredElementException: UndeliveredElementException? = null
        if (oldValue !== EMPTY)
            // The handler's failure is caught and returned, so value is still replaced; callers
            // throw it only after their own state is consistent.
            undeliveredElementException = onUndeliveredElement?.callUndeliveredElementCatchingException(oldValue as E)
        value = token
        return undeliveredElementException
    }

    override fun offerLocked(element: Receive<E>): Boolean = lock.withLock { super.offerLocked(element) }

    override fun offerImpl(element: E): Any? {
        var resumed: ReceiveOrClosed<E>? = null
        lock.withLock {
            val closed = closedForSend
            if (closed != null) return closed
            // if there is no value yet --- try to hand the element to a waiting receiver
            if (this.value === EMPTY) {
                // Retries while tryResumeReceive returns null, which means that receiver can no
                // longer take the element, so the next waiter or closed token is tried.
                do {
                    val receive = takeFirstReceiveOrPeekClosed()
                    if (receive == null) {
                        // update value --- nobody is waiting for it
                        val undeliveredElementException = exchangeValue(element)
                        undeliveredElementException?.let { throw it }
                        return OFFER_SUCCESS
                    } else if (receive is Closed<*>) {
                        return receive
                    } else if (receive.tryResumeReceive(element,  /*idempotent = */null) != null) {
                        resumed = receive
                    }
                } while (resumed == null)
            } else {
                // A buffered element is dropped and passed to onUndeliveredElement; the new one
                // takes its place.
                val undeliveredElementException = exchangeValue(element)
                undeliveredElementException?.let { throw it }
                return OFFER_SUCCESS
            }
        }
        // the receiver is completed outside the lock
        resumed!!.completeResumeReceive(element)
        return resumed!!.returnValue()
    }

    override fun pollInternal(): Any? {
        return lock.withLock {
            val value = value
            // An empty buffer yields the close token when closed for send, otherwise POLL_FAILED.
            if (value === EMPTY) return closedForSend ?: POLL_FAILED
            this.value = EMPTY
            value
        }
    }

    override fun onClosed(wasClosed: Boolean) {
        var undeliveredElementException: UndeliveredElementException? = null
        lock.withLock {
            // The buffered element is cleared under the lock, but a handler failure is thrown only
            // after super.onClosed has run.
            undeliveredElementException = exchangeValue(EMPTY)
        }
        super.onClosed(wasClosed)
        undeliveredElementException?.let { throw it }
    }

    override fun describeState(): String = lock.withLock { "(value=$value)" }
}
