package state

enum class LoadState {
    DEFAULT,
    PROGRESS,
    SUCCESS,
    ERROR;

    companion object {
        fun fromOrdinal(ordinal: Int): LoadState = entries[ordinal]
    }
}
