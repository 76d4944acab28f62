package app.host

/**
 * Why [StoragePermissionWizard] asks for the storage: the dialog's message follows it.
 */
enum class PermissionMode {
    RESTORATION,
    SAVE_LANDSCAPE,
    MIGRATION
}
