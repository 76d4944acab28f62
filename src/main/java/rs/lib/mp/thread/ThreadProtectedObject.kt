/*
 * Guards an object against access from the wrong thread and against changes once sealed, and
 * carries both settings down to registered child objects. Thread protection, sealing and the
 * temporary permission to modify a sealed object each propagate to the children. Subclasses call
 * assertThread and assertSeal before touching state.
 */
package rs.lib.mp.thread

import core.Platform

abstract class ThreadProtectedObject {
    var threadController: ThreadController? = null

    var isThreadProtected: Boolean = true
        set(isThreadProtected) {
            field = isThreadProtected
            for (o in children) {
                o.isThreadProtected = isThreadProtected
            }
        }

    /**
     * Uses the current thread's controller, or the main one if the current thread has none.
     */
    constructor() {
        threadController = Platform.currentThreadController() ?: Platform.mainThreadController()
    }

    /**
     * Object with controller will be checking against thread access
     */
    constructor(threadController: ThreadController?) {
        this.threadController = threadController
    }

    var isSealed = false
        private set

    private var isModifyingSealed = false
    private val children: MutableList<ThreadProtectedObject> = ArrayList<ThreadProtectedObject>()

    /**
     * Call inside method when do need ignore seal or thread access.
     *
     * @param isModifyingSealed is modifying sealed
     */
    private fun setModifyingSealed(isModifyingSealed: Boolean) {
        this.isModifyingSealed = isModifyingSealed
        assertThread()
        for (o in children) {
            o.setModifyingSealed(isModifyingSealed)
        }

    }

    /**
     * Copies the parent's protection, seal and modify flags so the child starts in the same state;
     * setModifyingSealed here also checks the child's thread.
     */
    protected fun addInterThreadChild(child: ThreadProtectedObject) {
        child.isThreadProtected = isThreadProtected
        child.isSealed = isSealed
        child.setModifyingSealed(isModifyingSealed)
        this.children.add(child)
    }

    protected fun assertSeal() {
        if (isSealed && !isModifyingSealed) {
            throw IllegalStateException("sealed")
        }
    }

    protected fun assertThread() {
        // The check is skipped when the object is unprotected, has no controller or is sealed, or
        // when the calling thread has no controller of its own.
        if (!isThreadProtected) {
            return
        }
        val threadController = threadController ?: return
        if (isSealed) {
            return
        }
        if (Platform.currentThreadController() == null) {
            return
        }
        threadController.assertThread()
    }

    fun modifySealed(code: () -> Unit) {
        setModifyingSealed(true)
        // Children get the permission too, so code may change sealed children during this call.
        code.invoke()
        setModifyingSealed(false)
    }

    protected fun removeInterThreadChild(child: ThreadProtectedObject) {
        // Throws IllegalStateException if the child was never added.
        check(children.remove(child))
    }

    fun seal() {
        for (o in children) {
            o.seal()
        }
        this.isSealed = true
    }
}
