package landscape

import color.ColorTransforms
import landscape3.Landscape
import landscape3.LandscapePart
import landscapecontext.FrameDelta
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.task.Task2

/**
 * A house lit as at depth [scaleFactor], placed at [y] (landscape units) and depth [z], drawn from
 * its own sprite tree. [createLoadTask] loads the tree
 * and [onPreloaded] picks [rootObject] from it; on attach [createRootContainer] makes the house's
 * display object, the root becomes the container the house's parts live in, and the background
 * and the rooms ([createChildren], through [roomLoader]) are added. The house takes the light at
 * its depth through [applyColorTransforms].
 */
abstract class HouseRoomsPart(path: String, val scaleFactor: Float) : LandscapePart(path) {
    /** The house's root in its sprite tree. */
    var rootObject: DisplayObject? = null
    val roomLoader = RoomLoader()
    private var built = false
    var y = 0f
    var z: Float
        get() = pseudoZ
        set(value) {
            pseudoZ = value
        }

    fun getBaseLandscape(): Landscape = landscape

    protected abstract fun createLoadTask(): Task2

    protected abstract fun onPreloaded(task: Task2)

    protected abstract fun createRootContainer(): DisplayObject

    protected open fun subscribeToCulture() {}

    protected open fun addBackgroundPart() {}

    protected open fun createChildren() {}

    protected open fun removeOldDoor() {}

    /** [matrix] is the light at the house's depth; [mask] and [v] are left to the house. */
    protected open fun applyColorTransforms(matrix: FloatArray?, mask: FloatArray?, v: Boolean) {}

    /** Adds [dob] to the house's root. */
    fun addChild(dob: DisplayObject) {
        getContainer().addChild(dob)
    }

    /** The house's parts now live in [root]. */
    fun linkRoot(root: DisplayContainer) {
        setContainer(root)
    }

    /** The house's parts leave the root they lived in. */
    fun unlinkRoot() {
        detachChildren()
    }

    override fun createPreloadTask(): Task2 = createLoadTask()

    override fun onPreloadFinished(preloadTask: Task2) {
        onPreloaded(preloadTask)
    }

    override fun createDob(): DisplayObject = createRootContainer()

    override fun onAttachDob() {
        checkNotNull(dob).y = y * stageScale
        linkRoot(checkNotNull(rootObject) as DisplayContainer)
        if (!built) {
            built = true
            addBackgroundPart()
            removeOldDoor()
            createChildren()
        }
        subscribeToCulture()
    }

    override fun onAttached() {
        updateLight()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    private fun updateLight() {
        val ct = ColorTransforms.create()
        context.computeColorTransform(ct, scaleFactor)
        applyColorTransforms(ct, null, false)
    }

    /** Makes the house's rooms; a room stands for the window of that name in the house. */
    inner class RoomLoader {
        fun loadRoom(name: String): RoomPart {
            val room = RoomPart(this@HouseRoomsPart, children.size)
            room.roomType = name
            return room
        }

        /** Adds a room that is not handed on. */
        fun attachRoom(name: String) {
            loadRoom(name)
        }
    }
}
