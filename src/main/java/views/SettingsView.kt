package views

/** The platform's view of the window's settings. */
interface SettingsView
