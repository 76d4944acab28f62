package people

import town.Man
import town.ManScript

/**
 * A man comes out on a balcony: he rises from behind its rail, [setStartY] px below his place, at
 * [setStartX], looks at the street a while, then goes back in and the script finishes.
 */
class BalconyScript(man: Man) : ManScript(man) {
    private var startX = 0
    private var startY = 0
    private var placeY = 0f
    private var time = 0L
    private var stay = 0L

    fun setStartX(value: Int) {
        startX = value
    }

    fun setStartY(value: Int) {
        startY = value
    }

    override fun onStart() {
        placeY = man.screenY
        man.screenX = startX.toFloat()
        man.screenY = placeY + startY
        time = 0L
        stay = STAY_MIN + (Math.random() * (STAY_MAX - STAY_MIN)).toLong()
    }

    override fun onUpdate(dt: Long) {
        time += dt
        // Up over the first second, down over the last one.
        val shown = minOf(time, stay + MOVE - time, MOVE).coerceAtLeast(0L).toFloat() / MOVE
        man.screenY = placeY + startY * (1f - shown)
        if (time >= stay + MOVE) finish()
    }

    private companion object {
        const val MOVE = 1000L
        const val STAY_MIN = 10000L
        const val STAY_MAX = 40000L
    }
}
