package landscape.street

import landscape3.LandscapePart

/**
 * The far houses behind a street, the art at [path].
 */
open class Skyline(path: String) : LandscapePart(path)
