package rs.lib.mp.pixi

object LayoutUtil {
    /**
     * Sizes a Sprite; other display objects keep their size.
     */
    fun setSize(dob: DisplayObject, width: Float, height: Float) {
        DisplayUtil.setSizeOf(dob, width, height)
    }
}
