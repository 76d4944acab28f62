/*
 * Stores a water configuration and an optional mask rectangle for an owning LandscapeViewInfo, and
 * converts the rectangle to and from "x, y, width, height" text. Assigning maskRect checks the
 * thread and the seal, then invalidates the owner; after seal() every assignment throws. copy and
 * setContent transfer only the rectangle, not config.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.thread.ThreadController

import core.Platform

class WaterInfo(
	val landscapeViewInfo: LandscapeViewInfo,
) {
	private var isSealed = false
	/**
	 * Captured at construction, and checked only while unsealed and only when the calling thread
	 * has its own controller.
	 */
	private var threadController: ThreadController = Platform.currentThreadController() ?: Platform.defaultThreadController()

	lateinit var config: WaterConfig

	var maskRect: Rect2? = null
		set(value) {
			assertThread()
			assertSeal()

			field = value
			invalidate()
		}

	private fun assertSeal() {
		if (isSealed) throw IllegalStateException("sealed")
	}

	private fun assertThread() {
		if (isSealed) return
		if (Platform.currentThreadController() != null) threadController.checkThread()
	}

	fun copy(landscapeViewInfoCopy: LandscapeViewInfo): WaterInfo {
		val result = WaterInfo(landscapeViewInfoCopy)
		result.setContent(this)
		return result
	}

	fun formatRect(r: Rect2): String {
		return "${r.x}, ${r.y}, ${r.width}, ${r.height}"
	}

	fun invalidate() {
		landscapeViewInfo.invalidate()
	}

	/**
	 * Fills r when it is given, otherwise a new Rect2. Null or non-matching text returns null and
	 * leaves r untouched. " 1, 2.5 ,3,4" gives x 1, y 2.5, width 3, height 4. Text like "a,b,c,d"
	 * matches but fails in toFloat.
	 */
	fun parseRect(
		r: Rect2?,
		rectStr: String?,
	): Rect2? {
		rectStr ?: return null
		val rect: Rect2
		if (r == null) rect = Rect2() else rect = r

		val match = RECT_REGEXP.matchEntire(rectStr)

		if (match == null) return null

		rect.x = match.groupValues[1].toFloat()
		rect.y = match.groupValues[2].toFloat()
		rect.width = match.groupValues[3].toFloat()
		rect.height = match.groupValues[4].toFloat()
		return rect
	}

	fun readJson(node: JsonObject) {
		maskRect = parseRect(null, JsonHelper.getString(node, "maskRect"))
	}

	fun seal() {
		isSealed = true
	}

	/**
	 * Copies values into this instance's own Rect2, so the two objects never share one instance.
	 * When maskRect already exists, copyFrom bypasses the setter and so skips invalidation and the
	 * seal check.
	 */
	fun setContent(ob: WaterInfo) {
		assertThread()

		var r = ob.maskRect
		if (r == null) {
			maskRect = null
		} else {
			if (maskRect == null) {
				maskRect = Rect2()
			}
			maskRect!!.copyFrom(r)
		}
	}

	/**
	 * A null mask writes no key, and readJson turns a missing key back into null.
	 */
	fun writeJson(json: MutableMap<String, JsonElement>) {
		maskRect?.let { JsonHelper.putString(json, "maskRect", formatRect(it)) }
	}

	companion object {
		/**
		 * The form formatRect writes: "x, y, width, height".
		 */
		private val RECT_REGEXP = Regex("""\s*([^,\s]+)\s*,\s*([^,\s]+)\s*,\s*([^,\s]+)\s*,\s*([^,\s]+)\s*""")
	}
}
