package organizer

import common.Bundle2

/**
 * How the card closed: its result [code], the values it hands back and the landscape to open.
 */
class FinishResult(val code: Int, val params: Bundle2, val uri: String?)
