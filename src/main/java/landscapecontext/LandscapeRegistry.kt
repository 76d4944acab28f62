package landscapecontext

import landscape3.Landscape

/**
 * Builders of the landscapes the app ships, by landscape id. A builder makes a new landscape on
 * each call.
 */
class LandscapeRegistry {
    private val builders = HashMap<String, () -> Landscape>()

    fun putBuilder(landscapeId: String, builder: () -> Landscape) {
        builders[landscapeId] = builder
    }

    fun findFactory(landscapeId: String): (() -> Landscape)? = builders[landscapeId]
}
