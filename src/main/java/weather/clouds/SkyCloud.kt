package weather.clouds

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Sprite2

/**
 * One cloud of the sky: its [sprite], drifting at [speed] px per second (negative to the left),
 * carrying at most one [CloudSprite] over it at a time.
 */
class SkyCloud(val sprite: Sprite2, private var speed: Float) : DisplayContainer() {
    private var overlay: CloudSprite? = null

    init {
        addChild(sprite)
    }

    fun speed(): Float = speed

    fun setSpeed(value: Float) {
        speed = value
    }

    fun currentSprite(): CloudSprite? = overlay

    fun attachSprite(sprite: CloudSprite?) {
        overlay = sprite
    }
}
