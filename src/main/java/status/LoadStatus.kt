package status

/**
 * Where a load stands: still running, or done (with or without a result).
 */
class LoadStatus private constructor(val isLoading: Boolean) {
    override fun toString(): String = if (isLoading) "loading" else "done"

    companion object {
        fun loading(): LoadStatus = LoadStatus(true)

        fun done(): LoadStatus = LoadStatus(false)
    }
}
