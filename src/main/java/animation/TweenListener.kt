package animation

interface TweenListener {
    fun onAnimationEnd(animation: Tween)
    fun onAnimationCancel(animation: Tween)
}
