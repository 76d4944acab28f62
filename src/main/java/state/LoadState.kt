/*
 * Four stages of a load, with checks for its two outcomes.
 */
package state

enum class LoadState {
    DEFAULT,
    PROGRESS,
    SUCCESS,
    ERROR;

    companion object {
        /**
         * An ordinal outside 0 to 3 throws.
         */
        fun fromOrdinal(ordinal: Int): LoadState = entries[ordinal]
    }

    fun isSuccess(): Boolean = this == SUCCESS

    fun isError(): Boolean = this == ERROR
}
