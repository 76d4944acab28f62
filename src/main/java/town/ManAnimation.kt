package town

/**
 * What a [Man]'s body shows: the pose named by [setState] ("Front", "Profile", ...), mirrored or
 * not, and the animation its [pose] player plays. A locked animation keeps its mirroring.
 */
class ManAnimation(private val body: ManBody) {
    var isLocked = false
    val pose = ManPose()

    fun setState(name: String) {
        body.setPose(name)
    }

    fun setMirrored(value: Boolean) {
        body.scaleX = if (value) -1f else 1f
    }

    /** The current pose's animation player. */
    class ManPose {
        val player = PosePlayer()
    }

    /** Plays one named animation of the pose at a time. */
    class PosePlayer {
        var animation = "default"
            private set

        fun setAnimation(name: String) {
            animation = name
        }
    }
}
