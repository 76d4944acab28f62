package app.cat.drink

import street.Street
import town.Man

/**
 * A cafe chair, [name], at [x] on [street] ([z] its depth); its sitter is seen at [stayX],
 * [stayY] on the stage, facing [direction].
 */
class CatContext(
    val name: String,
    val street: Street,
    val x: Float,
    val z: Float,
    val stayX: Float,
    val stayY: Float,
    val direction: Int
) {
    var state: CatState? = null
    var table: DrinkTask? = null

    /** The man sitting on the chair. */
    var sitBehavior: Man? = null
}
