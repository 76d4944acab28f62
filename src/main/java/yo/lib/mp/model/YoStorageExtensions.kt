package yo.lib.mp.model

import core.AppHolder
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

private val landscapeStorageInstance: LandscapeStorage by lazy { LandscapeStorage(AppHolder.context) }

/**
 * The folder for the landscapes the user makes or imports.
 */
val YoStorage.landscapeStorage: LandscapeStorage
    get() = landscapeStorageInstance
