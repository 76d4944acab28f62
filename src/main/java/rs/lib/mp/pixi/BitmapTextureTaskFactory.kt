/*
 * Creates texture load tasks for a renderer, from either an XML locator or a path string, and
 * passes an optional target texture through to the task.
 */
package rs.lib.mp.pixi

import xml.XmlLocator
import texture.BitmapTextureLoadTask

object BitmapTextureTaskFactory {
	fun createTask(renderer: MpPixiRenderer, locator: XmlLocator, texture: MpTexture? = null):MpBitmapTextureLoadTask {
		return BitmapTextureLoadTask(renderer, locator, texture)
	}

	fun createTask(renderer: MpPixiRenderer, path: String, texture: MpTexture? = null) : MpBitmapTextureLoadTask {
		return BitmapTextureLoadTask(renderer, path, texture)
	}
}
