/*
 * Hears a tween's end and cancel; start and repeat are optional.
 */
package animation

interface TweenListener {
    fun onAnimationEnd(animation: Tween)
    fun onAnimationCancel(animation: Tween)

    fun onAnimationStart(animation: Tween) {}

    fun onAnimationRepeat(animation: Tween) {}
}
