package landscape.street

import street.Street

/**
 * A crossing at [x] that joins street [from] to street [to].
 */
class StreetPath(val from: Street, val to: Street, val x: Float)
