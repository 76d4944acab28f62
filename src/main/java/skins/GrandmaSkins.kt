package skins

/**
 * Names of the grandma skeleton animations that her scenes pick by index.
 */
object GrandmaSkins {
    /**
     * Leaving the home: 0 in dry weather, 1 under the umbrella in rain. They turn only when facing
     * right.
     */
    fun fromWalkAnim(): List<String> = listOf(
        "home_out/plain",
        "home_out/umbrella"
    )

    /**
     * Entering the home: 0 the direct entrance.
     */
    fun fromCharacterName(): List<String> = listOf(
        "home_in/direct"
    )
}
