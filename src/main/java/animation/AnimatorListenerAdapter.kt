package animation

/**
 * A tween listener that hears nothing until a method is overridden.
 */
abstract class AnimatorListenerAdapter : TweenListener {
    override fun onAnimationEnd(animation: Tween) {
    }

    override fun onAnimationCancel(animation: Tween) {
    }
}
