package holiday

import lamp.LampSwitch

/**
 * The switch of the New Year decorations' lights, such as a fir's garland.
 */
class NewYearMonitor : LampSwitch()
