// Stand-in for Google Play services' Task: a result or a failure that is already complete.
package com.google.android.gms.tasks

import android.app.Activity
import java.util.concurrent.Executor

/**
 * Listeners added to the completed task are called at once, on the caller's thread.
 */
class Task<TResult> private constructor(private val value: TResult?, val exception: Exception?) {
    val isComplete: Boolean get() = true

    val isSuccessful: Boolean get() = exception == null

    /**
     * Throws when the task failed, as Play services does.
     */
    @Suppress("UNCHECKED_CAST")
    val result: TResult
        get() {
            exception?.let { throw RuntimeExecutionException(it) }
            return value as TResult
        }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }

    /**
     * The activity is ignored; in Play services it scopes the listener, which is removed when the
     * activity stops.
     */
    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<TResult>): Task<TResult> = addOnCompleteListener(listener)

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TResult>): Task<TResult> {
        executor.execute { listener.onComplete(this) }
        return this
    }

    fun addOnSuccessListener(listener: OnSuccessListener<TResult>): Task<TResult> {
        @Suppress("UNCHECKED_CAST")
        if (exception == null) listener.onSuccess(value as TResult)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        exception?.let { listener.onFailure(it) }
        return this
    }

    companion object {
        fun <TResult> forResult(value: TResult?): Task<TResult> = Task(value, null)

        fun <TResult> forException(exception: Exception): Task<TResult> = Task(null, exception)
    }
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)
