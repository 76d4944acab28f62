/*
 * Builds a house landscape part from a sprite tree loaded from disk, picks the house variant from
 * the landscape's climate region and swaps it in when the culture changes. Loading runs from
 * createLoadTask to onPreloaded, which stores the sprite tree, sets the root through
 * reflectCulture and then subscribes to culture changes. createRootContainer needs rootObject
 * already set by that step. Rooms w1 to w3 are loaded and w4 is attached, with a DoorController
 * placed in w2, and color transforms reach the roof and, in winter only, the roof snow.
 */
package village

import landscapecontext.LandscapeContext
import landscape.HouseRoomsPart
import core.Log
import util.NameHashes
import app.landscape2.ClimateRegionTracker
import app.landscape2.HouseLandscape
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.TextureBinding
import rs.lib.mp.task.Task2

class VillageHousePart(scaleFactor: Float) : HouseRoomsPart("house", scaleFactor) {
    lateinit var door: DoorController
    lateinit var houseMc: DisplayContainer
    lateinit var spriteTree: TextureBinding

    private val villageLandscape: HouseLandscape
        get() {
            return getBaseLandscape() as HouseLandscape
        }

    protected override fun createLoadTask(): Task2 {
        // Assets come from the landscape's required assets URL with a /house suffix.
        return SpriteTreeDiskLoadTask(renderer, getBaseLandscape().requiredAssetsUrl + "/house", 4)
    }

    protected override fun subscribeToCulture() {
        super.subscribeToCulture()
        if (isAutoAttach()) {
            villageLandscape.helper.changeDispatcher.remove(this::onCultureChange)
        }
    }

    private fun onCultureChange(x: Any?) {
        reflectCulture()
    }

    override fun addBackgroundPart() {
        super.addBackgroundPart()

        // Adds an empty container offset 51 along x, placed after the background.
        val container = Container()
        container.setX(51f)
        container.setY(0f)
        addChild(container)
    }

    override fun createChildren() {
        roomLoader.loadRoom("w1")
        val room2 = roomLoader.loadRoom("w2")
        // The door controller is created for room w2 and registered as one of its objects.
        this.door = DoorController(room2)
        room2.addObject(this.door)
        roomLoader.loadRoom("w3")
        roomLoader.attachRoom("w4")
    }

    override fun applyColorTransforms(matrix: FloatArray?, mask: FloatArray?, v: Boolean) {
        // Only the first child whose name hash matches roof_top receives the matrix.
        var roofTop: DisplayObject? = null
        val roofHash = NameHashes.instance.hashOf("roof_top")
        for (g in getContainer().children) {
            if (g.nameHash == roofHash) {
                roofTop = g
                break
            }
        }
        if (roofTop != null) {
            roofTop.colorTransform = matrix
        }

        // Snow on the roof is shown in winter only
        var snowTop: DisplayObject? = null
        val snowHash = NameHashes.instance.hashOf("snow_top")
        for (g in getContainer().children) {
            if (g.nameHash == snowHash) {
                snowTop = g
                break
            }
        }
        if (snowTop != null) {
            // The seasonId must equal winter; the transform is computed only while the snow is
            // visible, from the snow key and the part's scale factor.
            snowTop.isVisible = (context.seasonModel.seasonId == "winter")
            if (snowTop.isVisible) {
                val t = snowTop.requestColorTransform()
                context.computeColorTransform(t, scaleFactor, "snow")
                snowTop.applyColorTransform()
            }
        }
    }

    private fun reflectCulture() {
        val region = (getBaseLandscape() as HouseLandscape).helper.region
        Log.i("reflectCulture(), " + region)
        // RUSSIA and CIS share the VillageHouse variant, and WEST uses WesternHouse.
        val childName = when (region) {
            ClimateRegionTracker.ClimateRegion.RUSSIA -> "VillageHouse"
            ClimateRegionTracker.ClimateRegion.CIS -> "VillageHouse"
            ClimateRegionTracker.ClimateRegion.WEST -> "WesternHouse"
        }
        // The cast requires the chosen variant to be a DisplayContainer.
        this.houseMc = spriteTree.getRequired(childName) as DisplayContainer
        val old = rootObject
        rootObject = houseMc
        var oldParent: DisplayContainer? = null

        // The swap runs only when a previous root exists and has a parent. On the first call only
        // rootObject is set, and parenting is left to whoever adds it, such as
        // createRootContainer.
        if (old != null && old.parent.also { oldParent = it } != null) {
            // The old root is unlinked before it is removed, and the new one is linked after it is
            // added to the same parent.
            unlinkRoot()
            oldParent?.removeChild(old)
            oldParent?.addChild(houseMc)
            linkRoot(houseMc)
        }
    }

    override fun removeOldDoor() {
        super.removeOldDoor()
        val doorHash = NameHashes.instance.hashOf("door")
        var room2Door: DisplayObject? = null
        // Only the first child named door in the part's container is removed.
        for (g in getContainer().children) {
            if (g.nameHash == doorHash) {
                room2Door = g
                break
            }
        }
        if (room2Door != null) {
            getContainer().removeChild(room2Door)
        }
    }

    override fun onPreloaded(task: Task2) {
        // A failed load leaves spriteTree unset and skips the culture subscription.
        if (!task.isSuccess) return
        val diskTask = task as SpriteTreeDiskLoadTask
        val binding = diskTask.textureBinding as TextureBinding
        // This must come before reflectCulture, which reads the lateinit spriteTree.
        this.spriteTree = binding
        reflectCulture()
        villageLandscape.helper.changeDispatcher.add(this::onCultureChange)
    }

    override fun createRootContainer(): DisplayObject {
        val result = DisplayContainer()
        // checkNotNull throws IllegalStateException if rootObject is still null, for instance when
        // onPreloaded has not completed successfully.
        result.addChild(checkNotNull(rootObject))
        return result
    }

}
