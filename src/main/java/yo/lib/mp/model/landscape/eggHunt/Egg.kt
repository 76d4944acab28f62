package yo.lib.mp.model.landscape.eggHunt

/**
 * One egg of the hunt; finding it changes the [model].
 */
class Egg(private val model: EggHuntModel, val index: Int) {
    val landscapeId: String? = EggHuntModel.HIDING_PLACES[index]

    var isFound = false
        set(value) {
            if (field == value) return
            field = value
            model.onChange.dispatch(this)
            if (value) model.onEggFound.dispatch(this)
        }
}
