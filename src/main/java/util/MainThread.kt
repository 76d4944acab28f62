/*
 * Throws IllegalStateException whenever called on a thread other than the main thread.
 */
package util

import android.os.Looper

fun assertMainThread() {
    check(Looper.myLooper() == Looper.getMainLooper()) { "Not the main thread" }
}
