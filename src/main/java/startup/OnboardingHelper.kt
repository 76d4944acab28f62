package startup

/**
 * Tells whether the location onboarding is running in this process, so a new main screen does
 * not start a second one.
 */
object OnboardingHelper {
    private var running = false

    fun isRunning(): Boolean = running

    fun setRunning(value: Boolean) {
        running = value
    }
}
