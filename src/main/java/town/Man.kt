package town

import landscape3.LandscapeView
import rs.lib.mp.pixi.RsEvent
import street.Street
import street.StreetLife
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.min

/**
 * A person of the town who walks in the content container of its [host], the street life. It
 * stays put once not movable, and taps reach it only while tappable; inside a house it is drawn
 * behind the door.
 */
open class Man(landscapeView: LandscapeView, private val host: StreetLife, private val body: ManBody) :
    LandscapeActor(landscapeView, body) {
    private var inside = false
    private var targetX = Float.NaN
    private var targetZ = Float.NaN
    private var movable = true

    /** The street he walks on. */
    var street: Street? = null

    /** His walking speed, in landscape pixels per millisecond. */
    var walkSpeed = 0.04f * landscapeView.stageScale

    /** Whether he may turn about while he stands; a sitting man may not. */
    var idleEnabled = true

    init {
        // He takes the air's light at his depth, as the street's cars do.
        takesLight = true
    }

    val animation = ManAnimation(body)

    fun getHost(): StreetLife = host

    fun getBody(): ManBody = body

    fun setMovable(value: Boolean) {
        movable = value
        if (!value) {
            vx = 0f
            vz = 0f
        }
    }

    fun setInside(value: Boolean) {
        inside = value
    }

    fun setTappable(value: Boolean) {
        isInteractive = value
    }

    /** Sets where [walk] takes him, and turns him in profile towards it. */
    fun walkTo(x: Float, z: Float) {
        targetX = x
        targetZ = z
        if (x != worldX) {
            direction = if (x > worldX) 2 else 1
            animation.setState("Profile")
        }
    }

    /** Moves him [dt] ms nearer the place of [walkTo]; true once he is there. */
    fun walk(dt: Long): Boolean {
        if (targetX.isNaN()) return true
        if (!movable) return false
        val step = walkSpeed * dt
        val dx = targetX - worldX
        val dz = targetZ - worldZ
        worldX += Math.signum(dx) * min(abs(dx), step)
        worldZ += Math.signum(dz) * min(abs(dz), step)
        if (worldX != targetX || worldZ != targetZ) return false
        stopWalking()
        return true
    }

    fun stopWalking() {
        targetX = Float.NaN
        targetZ = Float.NaN
        animation.setState("Front")
    }

    override fun doTap(e: RsEvent) {
        (script as? ManScript)?.onStageEvent(e)
    }
}
