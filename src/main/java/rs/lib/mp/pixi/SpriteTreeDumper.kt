package rs.lib.mp.pixi

/**
 * The display tree under a root as text, one object a line, indented by depth.
 */
object SpriteTreeDumper {
    fun dump(root: DisplayObject): String {
        val text = StringBuilder()
        dump(root, 0, text)
        return text.toString()
    }

    private fun dump(dob: DisplayObject, depth: Int, text: StringBuilder) {
        text.append("  ".repeat(depth)).append(dob.name ?: dob.javaClass.simpleName)
        if (!dob.isVisible) text.append(" (hidden)")
        text.append('\n')
        if (dob is DisplayContainer) {
            for (child in dob.children) dump(child, depth + 1, text)
        }
    }
}
