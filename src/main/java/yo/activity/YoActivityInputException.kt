package yo.activity

/**
 * An intent the main screen cannot open.
 */
class YoActivityInputException(message: String) : Exception(message)
