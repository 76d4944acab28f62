package platform

/**
 * The platform services of one store build of the app.
 */
interface PlatformHelper
