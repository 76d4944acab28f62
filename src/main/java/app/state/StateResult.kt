/*
 * Holds one status code with optional data or message; the factories keep data only for success
 * and the message only for error.
 */
package app.state

/**
 * The state of a load: idle, loading, loaded with its data, or failed with a message.
 */
class StateResult<T>(val status: Int, val data: T?, val errorMessage: String?) {
    /**
     * The properties and the is-methods read the same status, so either form gives the same
     * answer.
     */
    val loading: Boolean
        get() = status == LOADING

    val loaded: Boolean
        get() = status == SUCCESS

    val error: Boolean
        get() = status == ERROR

    fun isIdle(): Boolean = status == IDLE

    fun isLoading(): Boolean = loading

    fun isSuccess(): Boolean = loaded

    override fun toString(): String = "StateResult(status=$status, data=$data, errorMessage=$errorMessage)"

    companion object {
        /**
         * The four codes are distinct, so each result is exactly one state.
         */
        const val IDLE = 0
        const val LOADING = 1
        const val SUCCESS = 2
        const val ERROR = 3

        fun <T> idle(): StateResult<T> = StateResult(IDLE, null, null)

        fun <T> loading(): StateResult<T> = StateResult(LOADING, null, null)

        fun <T> success(data: T): StateResult<T> = StateResult(SUCCESS, data, null)

        fun <T> error(message: String?): StateResult<T> = StateResult(ERROR, null, message)
    }
}
