/*
 * RsTimer is another name for GuideTimer; both are one type.
 */
package time

import app.time.GuideTimer

typealias RsTimer = GuideTimer
