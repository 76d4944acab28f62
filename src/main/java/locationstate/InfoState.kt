package locationstate

/**
 * A note at the top of the location screen: a title and a text.
 */
class InfoState(val isVisible: Boolean, val text1: String, val text2: String)
