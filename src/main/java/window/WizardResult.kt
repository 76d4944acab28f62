package window

/**
 * What the user chose on a wizard step.
 */
class WizardResult {
    enum class Action {
        BACK,
        DONE
    }
}
