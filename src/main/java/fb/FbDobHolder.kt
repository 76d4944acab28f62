package fb

/**
 * Display object data that keeps the tree node it was built from, so its children can be built
 * later by name.
 */
class FbDobHolder(private val root: DobNode) {
    fun getRoot(): DobNode = root

    fun getDob(key: String): DobNode? {
        for (i in 0 until root.getChildCount()) {
            val child = root.getChild(i)
            if (child.getName() == key) {
                return child
            }
        }
        return null
    }
}
