/*
 * A display node that owns an ordered list of child display objects. It keeps each child's parent
 * and stage root in step with the container. It pushes invalidation of world alpha, clip rect,
 * transform, visibility, enabled state and color transform down the tree. Children can be found by
 * name hash, by plain name or by regex. Frame updates and hit tests recurse into the children, and
 * the container itself is marked as not renderable.
 */
package rs.lib.mp.pixi

import color.ColorTransforms
import util.NameHashes
import core.Log

open class DisplayContainer : DisplayObject() {

    init {
        isRenderable = false
    }

    private var isReported = false
    /**
     * Cache returned by the compositeColorTransform getter. It is the container's own
     * colorTransform, the parent's composite, or the inherited composite array holding their
     * product.
     */
    private var lastColorTransform: FloatArray? = null

    val children: ArrayList<DisplayObject> = ArrayList()

    private var mouseChildren = true

    /**
     * Off, hit tests stop at this container, so its children take no touches of their own.
     */
    fun setMouseChildren(value: Boolean) {
        mouseChildren = value
    }

    fun hasMouseChildren(): Boolean = mouseChildren
    /**
     * Snapshot buffer reused by frameUpdate, so children may be added or removed during the pass
     * without a ConcurrentModificationException.
     */
    val childrenTemp: ArrayList<DisplayObject> = ArrayList()

    /**
     * The child is detached from any previous parent first, which includes this container; a child
     * that is already here is moved to the end rather than listed twice.
     */
    open fun addChild(child: DisplayObject) {
        if (!isReported) {
            isReported = true
        }

        child.parent?.removeChild(child)

        child.parent = this@DisplayContainer
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateWorldEnabled()
        child.updateColorTransform()
        child.stageRoot = stage
        children.add(child)

        (child as DisplayObject).afterAdded()
    }

    /**
     * Valid indices run from -1, meaning append, up to children.size. A child already in this
     * container is only reordered, without invalidation or afterAdded. For example, moving a out
     * of [a,b,c] to index 3 leaves a list of size 2 after the removal, so a is appended, giving
     * [b,c,a].
     */
    open fun addChildAt(child: DisplayObject, index: Int) {
        threadController.checkThread()
        if (index < -1 || index > children.size) {
            throw IndexOutOfBoundsException()
        }

        val prevParent = child.parent
        if (prevParent == this) {
            children.remove(child)
            if (index == -1 || index >= children.size) {
                children.add(child)
            } else {
                children.add(index, child)
            }
            return
        }

        prevParent?.removeChild(child)

        if (index == -1 || index == children.size) {
            children.add(child)
        } else {
            children.add(index, child)
        }
        child.parent = this@DisplayContainer
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateWorldEnabled()
        child.updateColorTransform()
        child.stageRoot = stageRoot

        child.afterAdded()
    }

    /**
     * Each child's dispose must take it out of children, or the loop below never ends.
     * doBeforeChildrenDispose runs before any child is disposed.
     */
    override fun dispose() {
        if (isDisposed) {
            Log.warn("DisplayObjectContainer() Attempt to dispose for the second time, name=" + name)
            return
        }
        doBeforeChildrenDispose()
        while (!children.isEmpty()) {
            children.first().dispose()
        }
        super.dispose()
    }

    /**
     * Disposes at most the starting number of children and stops early if the list empties. The
     * container stays alive, and doBeforeChildrenDispose is not called.
     */
    fun disposeChildren() {
        threadController.checkThread()
        val n = children.size
        var i = 0
        while (i < n && children.size != 0) {
            children[0].dispose()
            i++
        }
    }

    override fun dragged() {
        val n = children.size
        for (i in 0 until n) {
            children[i].dragged()
        }
        super.dragged()
    }

    /**
     * The container updates before its children. A child added during the pass waits for the next
     * frame, and a child removed during it still gets this frame's update.
     */
    override fun frameUpdate(time: Long) {
        super.frameUpdate(time)

        threadController.checkThread()

        childrenTemp.clear()
        childrenTemp.addAll(children)

        val it = childrenTemp.iterator()
        while (it.hasNext()) {
            val doc = it.next()
            doc.frameUpdate(time)
        }
    }

    fun getChildAt(index: Int): DisplayObject {
        return children[index]
    }

    /**
     * Matches by name hash and returns the first hit; an absent name throws IllegalStateException
     * with "missing".
     */
    fun getChildByName(name: String): DisplayObject {
        val hash = NameHashes.hash(name)
        val child = children.firstOrNull { it.nameHash == hash } ?: error("$name missing")
        return child
    }

    fun getChildByNameOrNull(name: String): DisplayObject? {
        val hash = NameHashes.hash(name)
        for (child in children) {
            if (child.nameHash == hash) return child
        }
        return null
    }

    /**
     * Depth-first search: each child is checked before its own subtree, so a direct child wins
     * over a deeper one with the same name.
     */
    fun getChildByNameOrNullRecursive(name: String): DisplayObject? {
        val hash = NameHashes.hash(name)
        for (child in children) {
            if (child.nameHash == hash) return child
            if (child is DisplayContainer) {
                child.getChildByNameOrNullRecursive(name)?.let { return it }
            }
        }
        return null
    }

    /**
     * Compares names as strings rather than hashes, and returns -1 when none matches.
     */
    fun getChildIndexByName(name: String): Int {
        var result = -1
        val n = children.size
        for (i in 0 until n) {
            val childName = children[i].name
            if (childName == name) {
                result = i
                break
            }
        }
        return result
    }

    override var compositeColorTransform: FloatArray?
        get() {
            if (isColorTransformInvalid) {
                updateColorTransform()
            }
            return lastColorTransform
        }
        set(value) {
            super.compositeColorTransform = value
            lastColorTransform = value
        }

    /**
     * Assigning the stage root pushes it to every child. doAfterChildrenAdded runs only when a
     * non-null stage is set.
     */
    override var stageRoot: Stage?
        get() = super.stageRoot
        set(value) {
            super.stageRoot = value
            var n = children.size
            var i = 0
            while (i < n) {
                val doc = children[i]
                doc.stageRoot = value
                // a child that disposed itself has left the list
                if (doc.isDisposed) {
                    i -= 1
                    n -= 1
                }
                i++
            }
            if (value != null) {
                doAfterChildrenAdded()
            }
        }

    /**
     * A container that wants hit tests itself is tested as one object. Otherwise it is hit when
     * any visible child is hit, checked in list order.
     */
    override fun globalHitTest(x: Float, y: Float): Boolean {
        if (wantHitTest()) {
            return super.globalHitTest(x, y)
        }

        val count = children.size
        var i = 0
        while (i < count) {
            val child = getChildAt(i)
            if (child.isVisible && child.globalHitTest(x, y)) {
                return true
            }

            i++
        }

        return false
    }

    fun hasChild(name: String, recursive: Boolean = false): Boolean {
        val child = if (!recursive) {
            val hash = NameHashes.hash(name)
            children.firstOrNull { it.nameHash == hash }
        } else {
            getChildByNameOrNullRecursive(name)
        }
        return child != null
    }

    /**
     * Unlike the world-state invalidations below, this one always recurses, even when the flag is
     * already set.
     */
    override fun invalidateColorTransform() {
        val it = children.iterator()
        while (it.hasNext()) {
            it.next().invalidateColorTransform()
        }
        isColorTransformInvalid = true
    }

    override fun invalidateWorldAlpha() {
        // The early return relies on the rule that an invalid container already has an invalid
        // subtree.
        if (isWorldAlphaInvalid) return
        super.invalidateWorldAlpha()
        val it = children.iterator()
        while (it.hasNext()) {
            it.next().invalidateWorldAlpha()
        }
    }

    override fun invalidateWorldClipRect() {
        if (isWorldClipRectInvalid) return
        super.invalidateWorldClipRect()
        val it = children.iterator()
        while (it.hasNext()) {
            it.next().invalidateWorldClipRect()
        }
    }

    override fun invalidateWorldTransform(force: Boolean) {
        // force recurses even through nodes that are already invalid.
        if (!force && isWorldTransformInvalid) return

        super.invalidateWorldTransform(force)
        val it = children.iterator()
        while (it.hasNext()) {
            it.next().invalidateWorldTransform(force)
        }
    }

    override fun invalidateWorldVisible() {
        if (isWorldVisibleInvalid) return
        super.invalidateWorldVisible()
        val it = children.iterator()
        while (it.hasNext()) {
            it.next().invalidateWorldVisible()
        }
    }

    /**
     * Only direct children with a name are tested, and Regex.matches requires the whole name to
     * match.
     */
    fun queryChildren(regex: Regex): List<DisplayObject> {
        val result = ArrayList<DisplayObject>()
        for (child in children) {
            var name = child.name ?: continue
            if (regex.matches(name)) {
                result.add(child)
                continue
            }
        }
        return result
    }

    /**
     * Throws when the object is not a child. Clearing stageRoot before removal lets a child
     * container clear its own subtree, and afterRemoved runs after the list update.
     */
    open fun removeChild(child: DisplayObject) {
        threadController.checkThread()
        val index = children.indexOf(child)
        if (index == -1) {
            throw RuntimeException("child not found, child=" + child + ", this=" + this)
        }

        child.parent = null
        if (child.stageRoot != null) {
            child.stageRoot = null
        }

        children.removeAt(index)

        child.afterRemoved()
    }

    /**
     * Always removes index 0, once for each child counted at the start.
     */
    fun removeChildren() {
        threadController.checkThread()
        val count = children.size
        for (i in 0 until count) {
            val child = children[0]
            removeChild(child)
        }
    }

    fun hasChild(child: DisplayObject): Boolean {
        return children.contains(child)
    }

    /**
     * With no parent transform, the container's own one is used; with no own one, the parent's
     * array is shared. With both, they are multiplied into the inherited composite array, which is
     * allocated once on first need. The children then apply the new transform.
     */
    override fun updateColorTransform() {
        val parentTransform: FloatArray?
        val parent = parent
        parentTransform = parent?.compositeColorTransform
        if (parentTransform == null) {
            lastColorTransform = colorTransform
        } else if (colorTransform == null) {
            lastColorTransform = parentTransform
        } else {
            if (super.compositeColorTransform == null) {
                compositeColorTransform = ColorTransforms.create()
            }
            ColorTransforms.multiply(checkNotNull(colorTransform), parentTransform, checkNotNull(super.compositeColorTransform))
            lastColorTransform = super.compositeColorTransform
        }
        isColorTransformInvalid = false

        val n2 = children.size
        var j = 0
        while (j < n2) {
            val doc = children[j]
            doc.applyColorTransform()
            j++
        }
    }

    override fun updateWorldEnabled() {
        super.updateWorldEnabled()
        val it = children.iterator()
        while (it.hasNext()) {
            it.next().updateWorldEnabled()
        }
    }

    /**
     * Hook called each time a non-null stage root is set on this container.
     */
    protected open fun doAfterChildrenAdded() {
    }

    /**
     * Hook called by dispose only, not by disposeChildren.
     */
    protected open fun doBeforeChildrenDispose() {
    }
}
