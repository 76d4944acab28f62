package audio

/**
 * Whether the wallpaper plays its sounds ([isEnabled]) and whether the animated ones play too
 * ([isAnimated]).
 */
class AudioController {
    var isEnabled = false

    var isAnimated = false
}
