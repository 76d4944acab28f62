package app.landscape.repo

import dratalia.LandscapeIdReplacer

/**
 * Points every location that was bound to a migrated landscape at the landscape's new id.
 */
object LandscapeIdMigrator {
    /**
     * idMap holds the new id for each old id; ids not in it are left alone.
     */
    fun migrate(idMap: Map<String, String>) {
        LandscapeIdReplacer().replaceLandscapeIds({ it in idMap }, { idMap.getValue(it) })
    }
}
