package yo.lib.mp.model.landscape.ui

/**
 * Where a landscape property keeps its on/off value.
 */
interface BooleanRepo {
    var b: Boolean
}
