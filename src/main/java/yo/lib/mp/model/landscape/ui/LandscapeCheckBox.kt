package yo.lib.mp.model.landscape.ui

/**
 * An on/off property of a landscape; [repo] holds its value, [development] hides it outside
 * development builds.
 */
class LandscapeCheckBox {
    var id = ""
    var label = ""
    var default = false
    var development = false
    var repo: BooleanRepo? = null
}
