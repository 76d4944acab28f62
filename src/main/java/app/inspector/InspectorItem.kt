/*
 * Gives inspector panels a common lifecycle. Attach stores the inspector, lets the subclass build
 * its children and fill them through update, then adds the root to the parent. Detach unhooks the
 * children and removes the root from whatever parent it has. Subclasses supply the root, the
 * children and update, while refresh is an optional hook that does nothing unless overridden.
 */
package app.inspector

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import app.services.CrashlyticsFacade

abstract class InspectorItem {
    private var attached = false
    protected lateinit var inspector: PhoneInspector

    fun attach(inspector: PhoneInspector, parent: DisplayContainer) {
        attached = true
        // The inspector must be assigned before createChildren and update, because subclasses
        // build lazy views that read it.
        this.inspector = inspector
        createChildren()
        update()
        parent.addChild(getRoot())
    }

    fun detach() {
        // This runs before the attached check, so destroyChildren also runs on items that were
        // never attached or were already detached.
        destroyChildren()
        if (!attached) return
        attached = false
        val x = getRoot()
        var parent: DisplayContainer? = x.parent
        if (parent != null) {
            parent.removeChild(x)
        } else {
            // A root with no parent is reported to crash logging with this item's text and is not
            // thrown, so detach still finishes.
            CrashlyticsFacade.setString("this", "" + this)
            CrashlyticsFacade.recordException(NullPointerException("parent is null"))
        }

    }

    val isAttached
        get() = attached;

    abstract fun createChildren()

    abstract fun destroyChildren()

    abstract fun getRoot(): DisplayObject

    /**
     * The JVM name keeps this property's getter from clashing with the abstract getRoot() method.
     */
    @get:JvmName("readRoot")
    val root: DisplayObject
        get() = getRoot()

    abstract fun update()

    open fun refresh() {

    }

}
