/*
 * Turns a node tree and its single atlas texture into display objects. The constructor indexes
 * every node whose named flag reads true, so the keyed methods can build a subtree, a single
 * object or just texture regions on demand. Nodes of type image become Sprite2, nodes of type
 * movieClip become SubTextureAnimation, and any other node becomes a DisplayContainer. Region
 * rectangles are multiplied by the texture's downscale. Objects built with data carry an
 * FbDobHolder, which createChild and addChildInOrder read to place later children in the node
 * tree's order.
 */
package rs.lib.mp.pixi

import fb.DobNode
import fb.FbDobHolder
import fb.RegionNode
import core.Log
import app.services.CrashlyticsFacade

class TextureBinding(
    private var texture: MpTexture,
    private val dobTree: DobNode
) {
    /**
     * Caches the tree built by getRoot; dispose clears it.
     */
    private var root: DisplayContainer? = null
    /**
     * Read only when a missing key is reported.
     */
    private var disposed = false
    private var scale = 1f
    /**
     * Maps names to named nodes; filled once by the constructor and emptied by dispose.
     */
    private val dobsByName = HashMap<String, DobNode>()

    init {
        // Indexing starts at the root's children, so the root node itself is never indexed; a null
        // child throws.
        val n = dobTree.getChildCount()
        var i = 0
        while (i < n) {
            val child = dobTree.getChild(i) ?: throw IllegalStateException("Required value was null.")
            registerNamedDobs(child)
            i++
        }
    }

    /**
     * The region node and the x and y text are required, while pivot and alpha are optional. Text
     * that parses to NaN is ignored, and text that is not a number makes toFloat throw
     * NumberFormatException.
     */
    private fun buildImage(dob: DobNode): Sprite2 {
        val region = dob.getRegion() ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
        val region2 = buildTexture(region)
        val image = Sprite2(region2, false)
        image.name = null
        if (dob.getName() != null) {
            image.name = dob.getName()
        }
        val sx = dob.getXText()
        val sy = dob.getYText()
        image.x = (sx ?: throw IllegalStateException("Required value was null.")).toFloat()
        image.y = (sy ?: throw IllegalStateException("Required value was null.")).toFloat()
        val spx = dob.getPivotXText()
        if (spx != null) {
            val f = spx.toFloat()
            if (!f.isNaN()) {
                image.pivotX = f
            }
        }
        val spy = dob.getPivotYText()
        if (spy != null) {
            val f = spy.toFloat()
            if (!f.isNaN()) {
                image.pivotY = f
            }
        }
        val salpha = dob.getAlphaText()
        if (salpha != null) {
            val f = salpha.toFloat()
            if (!f.isNaN()) {
                image.alpha = f
            }
        }
        return image
    }

    /**
     * Each region of the node becomes one animation frame, in node order. As in buildImage,
     * rotation is not read.
     */
    private fun buildMovieClip(dob: DobNode): SubTextureAnimation {
        val m = buildTextures(dob) ?: throw IllegalArgumentException("Required value was null.")
        val mc = SubTextureAnimation(m.toTypedArray())
        mc.name = dob.getName()
        val sx = dob.getXText() ?: throw IllegalStateException("Required value was null.")
        val sy = dob.getYText() ?: throw IllegalStateException("Required value was null.")
        mc.x = sx.toFloat()
        mc.y = sy.toFloat()
        val spx = dob.getPivotXText()
        if (spx != null) {
            val f = spx.toFloat()
            if (!f.isNaN()) {
                mc.pivotX = f
            }
        }
        val spy = dob.getPivotYText()
        if (spy != null) {
            val f = spy.toFloat()
            if (!f.isNaN()) {
                mc.pivotY = f
            }
        }
        val salpha = dob.getAlphaText()
        if (salpha != null) {
            val f = salpha.toFloat()
            if (!f.isNaN()) {
                mc.alpha = f
            }
        }
        return mc
    }

    /**
     * A node with a region list yields one region per entry; a node with no list must carry a
     * single region. For example, region x 40 at downscale 0.5 becomes 20.
     */
    private fun buildTextures(node: DobNode?): ArrayList<TextureRegion>? {
        if (node == null) {
            Log.log("SpriteTree.buildTexturesForNode(), node missing")
            return null
        }
        val textures = ArrayList<TextureRegion>()
        val regionCount = node.getRegionCount()
        if (regionCount != 0) {
            var i = 0
            while (i < regionCount) {
                val region = node.getRegionAt(i)
                val x = region.getX().toFloat() * texture.downscale
                val y = region.getY().toFloat() * texture.downscale
                val width = region.getWidth().toFloat() * texture.downscale
                val height = region.getHeight().toFloat() * texture.downscale
                textures.add(TextureRegion(texture, Rect2(x, y, width, height)))
                i++
            }
        } else {
            val region2 = node.getRegion() ?: throw IllegalStateException("Required value was null.")
            val x = region2.getX().toFloat() * texture.downscale
            val y = region2.getY().toFloat() * texture.downscale
            val width = region2.getWidth().toFloat() * texture.downscale
            val height = region2.getHeight().toFloat() * texture.downscale
            textures.add(TextureRegion(texture, Rect2(x, y, width, height)))
        }
        return textures
    }

    /**
     * Each coordinate is multiplied by the downscale, so a 200 by 100 region at downscale 0.5
     * becomes 100 by 50.
     */
    private fun buildTexture(node: RegionNode): TextureRegion {
        val x = node.getX().toFloat() * texture.downscale
        val y = node.getY().toFloat() * texture.downscale
        val width = node.getWidth().toFloat() * texture.downscale
        val height = node.getHeight().toFloat() * texture.downscale
        return TextureRegion(texture, Rect2(x, y, width, height))
    }

    /**
     * Children are registered before their parent, and siblings in order, so for a repeated name
     * the last node visited wins. The flag counts only when its text equals "true" ignoring case,
     * and a flagged node must have a name.
     */
    private fun registerNamedDobs(dob: DobNode) {
        val n = dob.getChildCount()
        var i = 0
        while (i < n) {
            val child = dob.getChild(i)
            registerNamedDobs(child)
            i++
        }
        val namedFlag = dob.getNamedFlag()
        if (namedFlag != null && namedFlag.toBoolean()) {
            val name = dob.getName()
            dobsByName[name ?: throw IllegalStateException("Required value was null.")] = dob
        }
    }

    /**
     * Images and movie clips come back without children. Children that carry a named flag,
     * whatever its value, are skipped and left to the keyed methods.
     */
    fun build(fbDob: DobNode): DisplayObject {
        val dob = buildDisplayObject(fbDob)
        if (dob !is DisplayContainer) {
            return dob
        }
        if (fbDob.getChildCount() > 0) {
            val childCount = fbDob.getChildCount()
            var i = 0
            while (i < childCount) {
                val child = fbDob.getChild(i)
                if (child.getNamedFlag() == null) {
                    val childDob = build(child)
                    dob.addChild(childDob)
                }
                i++
            }
        }
        return dob
    }

    /**
     * Throws IllegalStateException after createByKey has reported the missing key.
     */
    fun getRequired(key: String): DisplayObject {
        return createByKey(key) ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * For a missing key, reports the key and the disposed state to the crash reporter and returns
     * null. For a found key, builds the full subtree.
     */
    fun createByKey(key: String): DisplayObject? {
        val dob = dobsByName[key]
        if (dob == null) {
            CrashlyticsFacade.reporter.setString("key", key)
            CrashlyticsFacade.reporter.setBoolean("SpriteTree.isDisposed", disposed)
            CrashlyticsFacade.reporter.recordException(IllegalStateException("SpriteTree, dob not found"))
            return null
        }
        return build(dob)
    }

    /**
     * Builds only the node, not its children. It attaches the node as data so that createChild and
     * createChildWithData can later add its children.
     */
    fun createWithData(key: String?): DisplayObject? {
        val dob = findDob(key) ?: return null
        val displayObject = buildDisplayObject(dob)
        displayObject.data = FbDobHolder(dob)
        return displayObject
    }

    /**
     * A null or unrecognised type falls back to a container. Position is read only when x is
     * present, and then y must be present too; rotation is applied only on this container path.
     */
    fun buildDisplayObject(fbDob: DobNode): DisplayObject {
        if (fbDob.getType() != null) {
            val type = fbDob.getType()
            if ("image" == type) {
                return buildImage(fbDob)
            }
            if ("movieClip" == type) {
                return buildMovieClip(fbDob)
            }
        }
        val displayObject = DisplayContainer()
        displayObject.name = null
        if (fbDob.getName() != null) {
            displayObject.name = fbDob.getName()
        }
        val sx = fbDob.getXText()
        if (sx != null) {
            displayObject.x = sx.toFloat()
            val sy = fbDob.getYText() ?: throw IllegalStateException("Required value was null.")
            displayObject.y = sy.toFloat()
        }
        val spx = fbDob.getPivotXText()
        if (spx != null) {
            val f = spx.toFloat()
            if (!f.isNaN()) {
                displayObject.pivotX = f
            }
        }
        val spy = fbDob.getPivotYText()
        if (spy != null) {
            val f = spy.toFloat()
            if (!f.isNaN()) {
                displayObject.pivotY = f
            }
        }
        val srotation = fbDob.getRotationText()
        if (srotation != null) {
            val f = srotation.toFloat()
            if (!f.isNaN()) {
                displayObject.rotation = f
            }
        }
        val salpha = fbDob.getAlphaText()
        if (salpha != null) {
            val f = salpha.toFloat()
            if (!f.isNaN()) {
                displayObject.alpha = f
            }
        }
        return displayObject
    }

    /**
     * Works like createWithData but attaches no data; a missing key returns null without being
     * reported.
     */
    fun findDisplayObject(key: String): DisplayObject? {
        val dob = dobsByName[key] ?: return null
        return buildDisplayObject(dob)
    }

    /**
     * Throws IllegalStateException for an unknown key.
     */
    fun requireTexture(key: String): TextureRegion {
        return findTexture(key) ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Returns null for an unknown key; a known node without a region throws.
     */
    fun findTexture(key: String): TextureRegion? {
        val dob = dobsByName[key] ?: return null
        val dob2 = dob
        val region = dob2.getRegion()
        return buildTexture(region ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildTextureForKeyOrNull(), \"region\" node missing, skipped"))
    }

    /**
     * Throws IllegalStateException when findTextures returns null.
     */
    fun requireTextures(key: String): Array<TextureRegion> {
        return findTextures(key) ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * For an unknown key, logs the key and returns null.
     */
    fun findTextures(key: String): Array<TextureRegion>? {
        val dob = dobsByName[key]
        if (dob == null) {
            Log.log("SpriteTree.buildTexturesForKey(), node not found, key=$key")
            return null
        }
        val textures = buildTextures(dob)
        if (textures == null) {
            return null
        }
        return textures.toTypedArray()
    }

    /**
     * Once the index is cleared, every keyed lookup returns null.
     */
    fun dispose() {
        disposed = true
        dobsByName.clear()
        root = null
        texture.dispose()
    }

    fun findDob(key: String?): DobNode? {
        return dobsByName[key]
    }

    fun getTexture(): MpTexture {
        return texture
    }

    /**
     * The parent must carry an FbDobHolder, and the key is looked up through that holder. The node
     * is built with its children, and the result is placed among the parent's children in node
     * order.
     */
    fun createChild(parent: DisplayContainer, key: String): DisplayObject? {
        val data = parent.data
        if (data !is FbDobHolder) {
            throw IllegalArgumentException("parent doesn't have fbDob")
        }
        val dob = data.getDob(key) ?: return null
        val childDob = build(dob)
        addChildInOrder(parent, childDob)
        return childDob
    }

    /**
     * Works like createChild, but builds only the node itself and gives it its own holder so
     * further children can be added beneath it.
     */
    fun createChildWithData(parent: DisplayContainer, key: String): DisplayObject? {
        val data = parent.data
        if (data !is FbDobHolder) {
            throw IllegalArgumentException("parent doesn't have fbDob")
        }
        val dob = data.getDob(key) ?: return null
        val objectWithData = buildDisplayObject(dob)
        objectWithData.data = FbDobHolder(dob)
        addChildInOrder(parent, objectWithData)
        return objectWithData
    }

    fun getRoot(): DisplayContainer {
        // The root is built once and cached; the cast throws when the root node's type is image or
        // movieClip.
        return root ?: (build(dobTree) as DisplayContainer).also { root = it }
    }

    companion object {
        // Walks the dob's children in order alongside the existing children and inserts newChild
        // before the first existing child that follows it; -1 when no such child is found.
        private fun insertAt(parent: DisplayContainer, dob: DobNode, newChild: DisplayObject) {
            var index = -1
            val childCount = dob.getChildCount()
            val childrenCount = parent.children.size
            var j = 0
            // j is not reset for each existing child, so the node children are walked only once.
            // Example: nodes A, B, C; existing children A, C; new child B. Existing A matches node
            // A at j 0. For existing C, node A matches neither name, so j becomes 1. Node B then
            // matches the new child, so index is 1 and the order becomes A, B, C.
            for (i in 0 until childrenCount) {
                // Existing children may be of any display object type; only their names are compared.
                val child = parent.getChildAt(i)
                while (j < childCount) {
                    if (dob.getChild(j).getName() == child.name) {
                        break
                    }
                    if (dob.getChild(j).getName() == newChild.name) {
                        index = i
                        break
                    }
                    j++
                }
                if (index != -1) {
                    break
                }
            }
            parent.addChildAt(newChild, index)
        }

        /**
         * The order is taken from the node that the parent's holder returns from getRoot.
         */
        fun addChildInOrder(parent: DisplayContainer, newChild: DisplayObject) {
            val data = parent.data
            if (data !is FbDobHolder) {
                throw IllegalArgumentException("parent doesn't have fbDob")
            }
            insertAt(parent, data.getRoot(), newChild)
        }
    }

    /**
     * Same as requireTextures, so it throws for an unknown key.
     */
    fun getTextures(key: String): Array<TextureRegion> = requireTextures(key)
}
