// Stand-in for App Center's future (see com.microsoft.appcenter.AppCenter): a value that is already there.
package com.microsoft.appcenter.utils.async

class AppCenterFuture<T>(private val value: T) {
    /**
     * Hands the value to the consumer.
     */
    fun thenAccept(consumer: (T?) -> Unit) {
        consumer(value)
    }
}
