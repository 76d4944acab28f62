/*
 * Gives helper functions over a tree of display objects: it measures sizes, prints debug dumps,
 * applies color transforms down the tree, attaches and detaches children, clones nodes and finds
 * nodes by path. Measuring always starts in measureExtent, which zeroes a point and then lets
 * clampToBounds walk the visible nodes, keeping the largest width and height seen. getBoundingBox
 * and measureWidth work from that result. Only Sprite nodes report a nonzero size, and size
 * setters silently ignore any other type. Path lookup compares name hashes one level at a time.
 */
package rs.lib.mp.pixi

import build.BuildFlags
import ui.widgets.FlowGroup
import core.Log
import geom.Vector2
import rs.lib.mp.gl.actor.PhysicsActor
import app.ui.button.BaseController
import util.NameHashes

object DisplayUtil {
	/**
	 * Recursively raises the point's coordinates to at least the width and height
	 * of the display object and of its visible descendants.
	 * The point is modified.
	 */
	private fun clampToBounds(dob: DisplayObject, point: Vector2) {
		// Position is ignored, so a child at x=100 with width 20 adds 20, not 120. The root itself
		// is measured even when it is invisible.
		point.data[0] = point.data[0].coerceAtLeast(getWidthOf(dob))
		point.data[1] = point.data[1].coerceAtLeast(getHeightOf(dob))
		if (dob !is DisplayContainer) {
			return
		}

		for (i in dob.children.indices) {
			val o = dob.children[i]
			// An invisible child is skipped along with its whole subtree.
			if (!o.isVisible) continue
			clampToBounds(o, point)
		}
	}

	/**
	 * Writes one line per node, indented by the padding, then appends the lines of every child,
	 * visible or not, two spaces deeper.
	 */
	private fun describeDisplayObject(dob: DisplayObject, padding: String, index: Float): String {
		var out = "" + padding
		if (!dob.isVisible) {
			out += "[INVISIBLE]"
		}
		var name = dob.name
		val isMovieClip = dob is SubTextureAnimation
		if (isMovieClip) {
			out += "[MovieClip] "
		}
		if (name == null) {
			name = dob::class.simpleName
		}
		// If building the text throws, the name and coordinates are logged as a warning and this
		// line leaves them out.
		try {
			out += "" + name + ", x=" + dob.x + ", y=" + dob.y
		} catch (re: RuntimeException) {
			val m = "" + re.toString() + " o.x=" + dob.x + ", o.y=" + dob.y + ", name=" + name
			Log.warning(m)
		}

		if (dob is Sprite2) {
			val b = dob as Sprite2
			out += ", width=" + b.width + ", height=" + b.height
		} else if (dob is Sprite) {
			val b = dob as Sprite
			out += ", width=" + b.width + ", height=" + b.height
		}
		if (dob.pivotX != 0f || dob.pivotY != 0f) {
			out += ", pivotX=" + dob.pivotX + ", pivotY=" + dob.pivotY
		}
		// Rotation is read as radians, so 1.5707964 prints an angle of about 90.
		val angle = dob.rotation * 180f / Math.PI
		if (!dob.rotation.isNaN() && dob.rotation != 0f) {
			out += ", angle=" + angle
		}
		if (dob is PhysicsActor) {
			out += ", actor.z=" + dob.worldZ
		}
		if (!dob.pseudoZ.isNaN()) {
			out += ", pseudoZ=" + dob.pseudoZ
		}
		if (dob is FlowGroup) {
			out += ", size: " + dob.width + ", " + dob.height
		}
		if (isMovieClip) {
			val mc = dob as SubTextureAnimation
			out += ", currentFrame=" + mc.frameIndex + ", numFrames=" + mc.frameCount
		}
		if (dob.alpha != 1f) {
			out += ", alpha=" + dob.alpha
		}
		if (dob.scaleX != 1f || dob.scaleY != 1f) {
			out += "\n"
			// Scale goes on its own line under the node, at the same indent.
			out += padding + "scaleX=" + dob.scaleX + ", scaleY=" + dob.scaleY
		}
		out += "\n"
		if (dob is DisplayContainer) {
			val len = dob.children.size
			for (i in 0 until len) {
				val child = dob.children[i]
				out += describeDisplayObject(child, padding + "  ", index + 1f)
			}
		}
		return out
	}

	@JvmStatic
	fun setColorTransformRecursive(dob: DisplayObject?, colorTransform: FloatArray?) {
		// A null transform leaves the tree as it is. A Sprite2 gets the transform and its children
		// are not visited. Invisible children and their subtrees are skipped.
		if (colorTransform == null) return
		if (dob is Sprite2) {
			(dob as Sprite2).colorTransform = colorTransform
			return
		}
		if (dob !is DisplayContainer) {
			return
		}
		val len = dob.children.size
		for (i in 0 until len) {
			val o = dob.getChildAt(i)
			if (!o.isVisible) continue
			setColorTransformRecursive(o, colorTransform)
		}
	}

	/**
	 * Resets the point and stores in it the largest width and height found
	 * in the display object and its visible descendants.
	 */
	@JvmStatic
	fun measureExtent(dob: DisplayObject, outPoint: Vector2) {
		outPoint.data[0] = 0f
		outPoint.data[1] = 0f
		clampToBounds(dob, outPoint)
	}

	/** The width [measureExtent] finds. */
	@JvmStatic
	fun measureWidth(dob: DisplayObject): Float {
		val v = Vector2(0f, 0f)
		measureExtent(dob, v)
		return v.data[0]
	}

	@JvmStatic
	fun setChildAttached(container: DisplayContainer?, child: DisplayObject?, attached: Boolean, index: Int = -1) {
		if (child == null) return
		if (container == null) {
			Log.warning("UiUtil.nest(), parent is null")
			return
		}
		val isAttached = child.parent != null
		if (isAttached == attached) return
		if (attached) {
			if (index == -1) {
				container.addChild(child)
			} else {
				container.addChildAt(child, index)
			}
		} else {
			container.removeChild(child)
		}
	}

	/**
	 * Clones a display object tree made of movie clips, bitmaps and containers.
	 * Any other display object type throws.
	 */
	fun cloneDisplayObject(dob: DisplayObject): DisplayObject {
		// The animation clone shares the source's subTextures and copies only name, position and
		// pivot.
		if (dob is SubTextureAnimation) {
			val result = SubTextureAnimation(dob.subTextures)
			result.name = dob.name
			result.x = dob.x
			result.y = dob.y
			result.pivotX = dob.pivotX
			result.pivotY = dob.pivotY
			return result
		}
		if (dob is Sprite2) {
			val result = Sprite2(dob.texture)
			result.name = dob.name
			result.x = dob.x
			result.y = dob.y
			result.setSize(dob.width, dob.height)
			result.pivotX = dob.pivotX
			result.pivotY = dob.pivotY
			return result
		}
		if (dob !is DisplayContainer) {
			throw IllegalStateException("DisplayUtil.clone() unexpected dob type")
		}
		val result = DisplayContainer()
		result.name = dob.name
		result.x = dob.x
		result.y = dob.y
		result.pivotX = dob.pivotX
		result.pivotY = dob.pivotY
		val dobc = dob as DisplayContainer
		for (i in dobc.children.indices) {
			val child = dobc.children[i]
			// Children are cloned in order, so the clone keeps the same child order and tree
			// shape.
			val clone = checkNotNull(cloneDisplayObject(child))
			result.addChild(clone)
		}
		return result
	}

	/**
	 * Returns a box derived from the measured extent of the display object,
	 * at least 30 scaled units wide and high.
	 */
	fun getBoundingBox(dob: DisplayObject): Rect2 {
		val point = Vector2()
		measureExtent(dob, point)
		// Each side is at least density*30, and the box stays centered on the measured extent. For
		// example, density 2 and an extent of 40x10 give a 60x60 box at (-10, -25).
		val width = point.data[0].coerceAtLeast(BuildFlags.density() * 30)
		val height = point.data[1].coerceAtLeast(BuildFlags.density() * 30)
		return Rect2(point.data[0] / 2 - width / 2, point.data[1] / 2 - height / 2, width, height)
	}

	/**
	 * Finds a descendant by a slash-separated path of child names.
	 */
	fun findByPath(dob: DisplayObject?, path: String): DisplayObject? {
		if (dob !is DisplayContainer) return null
		// For "a/b/c", the first child whose name hash equals hash("a") is taken, and the search
		// recurses with "b/c". A missing name gives null, because the recursive call on a null
		// match returns null at its first check.
		val pos = path.indexOf("/")
		val name: String
		var restPath: String? = null
		if (pos != -1) {
			name = path.substring(0, pos)
			restPath = path.substring(pos + 1)
		} else {
			name = path
		}
		var match: DisplayObject? = null
		val nameHash = NameHashes.hash(name)
		for (index in 0 until dob.children.size) {
			val child = dob.children[index]
			if (child.nameHash == nameHash) {
				match = child
				break
			}
		}
		if (restPath === null) return match
		return findByPath(match, restPath)
	}

	fun requireBitmap(parent: DisplayObject, path: String): Sprite2 {
		// Throws if the path finds nothing or finds a node that is not a Sprite2.
		return checkNotNull(findBitmap(parent, path))
	}

	fun findBitmap(parent: DisplayObject, path: String): Sprite2? {
		return findByPath(parent, path) as? Sprite2
	}

	fun toDebugString(o: DisplayObject): String {
		return describeDisplayObject(o, "", 1f)
	}

	fun getHeightOf(dob: DisplayObject): Float {
		if (dob is Sprite) {
			return dob.height
		}
		return 0f
	}

	fun getTextHeight(dob: DisplayObject): Float {
		if (dob is BaseController) {
			return dob.textHeight
		}
		return 0f
	}

	fun getWidthOf(dob: DisplayObject): Float {
		if (dob is Sprite) {
			return dob.width
		}
		return 0f
	}

	fun relayoutText(dob: DisplayObject) {
		if (dob is BaseController) {
			val bc = dob as BaseController
			bc.relayout()
		}
	}

	/**
	 * Walks up the parents starting at child. The container counts as its own descendant, and a
	 * null child gives false.
	 */
	fun isDescendantOf(container: DisplayObject, child: DisplayObject?): Boolean {
		var node = child
		while(node != null) {
			if (node === container) return true
			node = node.parent
		}
		return false
	}

	fun setHeightOf(dob: DisplayObject, height: Float) {
		if (dob is Sprite) {
			val b = dob as Sprite
			b.height = height
		}
	}

	/**
	 * Sets all x/y/width/height in one shot.
	 */
	fun setPositionAndSize(dob: DisplayObject, x: Int, y: Int, width: Int, height: Int) {
		// The ints become floats, and the size part only applies when dob is a Sprite.
		dob.x = x.toFloat()
		dob.y = y.toFloat()
		setSizeOf(dob, width.toFloat(), height.toFloat())
	}

	fun setSizeOf(dob: DisplayObject?, width: Float, height: Float) {
		if (dob == null) return
		if (dob is Sprite) {
			val b = dob as Sprite
			b.setSize(width, height)
			return
		}
	}

	fun setWidthOf(dob: DisplayObject, width: Float) {
		if (dob is Sprite) {
			val b = dob as Sprite
			b.width = width
		}
	}
}
