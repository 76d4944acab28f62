package resultcode

import android.app.Activity

/**
 * The app's screens answer with their own result codes; a screen left with back answers
 * [CANCELLED].
 */
object ResultCodes {
    const val CANCELLED = 11

    fun of(resultCode: Int): Int = if (resultCode == Activity.RESULT_CANCELED) CANCELLED else resultCode
}
