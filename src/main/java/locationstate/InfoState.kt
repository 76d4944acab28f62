package locationstate

/**
 * The name of a location other than home on the location screen: its title and subtitle.
 */
class InfoState(val isVisible: Boolean, val text1: String, val text2: String)
