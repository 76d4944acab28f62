package yo.mood

/**
 * Names of the character skeleton animations and slots that the character scenes pick by index.
 */
object AnimationNames {
    /**
     * Entering the home: 0 the scene entrance, 1 and 2 the direct entrances, 5 the pig scene.
     */
    val homeInAnimations = listOf(
        "home_in/scene",
        "home_in/direct",
        "home_in/direct_2",
        "home_in/scene_cat",
        "home_in/scene_dog",
        "home_in/scene_pig2"
    )

    /**
     * Leaving the home: 0 happy, 1 sad, 2 plain.
     */
    val homeOutAnimations = listOf(
        "home_out/happy",
        "home_out/sad",
        "home_out/plain"
    )

    /**
     * Head poses while looking forward: 1 is the passing pose between the other three.
     */
    val forwardHeadAnimations = listOf(
        "tracks/head2/forward/0",
        "tracks/head2/forward/pass",
        "tracks/head2/forward/down",
        "tracks/head2/forward/up"
    )

    /**
     * Base animations whose hands take the neutral hand track.
     */
    val neutralHandAnimations = listOf(
        "idle/default",
        "idle/look_around",
        "idle/wait"
    )

    /**
     * Skin slots that take the seasonal tint.
     */
    val tintSlotNames = listOf(
        "coat",
        "sleeve_left",
        "sleeve_right",
        "hat"
    )

    /**
     * Head animations of the single-animation scenes; 1 is the sleepy head of the sleigh idle.
     */
    fun names(): List<String> = listOf(
        "tracks/head2/0/head",
        "tracks/head2/0/head_sleepy"
    )
}
