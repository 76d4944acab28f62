package appwindow

/**
 * The platform's content shown with the window; the window creates it once, when first asked.
 */
abstract class ContentController
