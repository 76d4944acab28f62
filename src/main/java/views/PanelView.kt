package views

/** The platform's view of a window panel. */
interface PanelView
