package views

/** The platform's view of a window dialog. */
interface DialogView
