package yo.lib.mp.model.landscape

/**
 * What changed in the LandscapeInfo with [id] since its last apply; [isModified] marks a change
 * that is stored.
 */
class LandscapeInfoDelta(val id: String) {
    var all = false

    var manifest = false

    var isModified = false

    override fun toString(): String = "id=$id, all=$all, manifest=$manifest, isModified=$isModified"
}
