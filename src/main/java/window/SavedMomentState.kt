package window

/**
 * The moment the window opens at once its landscape has loaded: a local day and time, where 0
 * leaves that part live.
 */
open class SavedMomentState {
    open val localDay: Long
        get() = 0L

    /** The time of day, ms since midnight, on the day shown. */
    open val localTime: Long
        get() = 0L

    /** The location to open at, or null for the usual start location. */
    open val locationId: String?
        get() = null
}
