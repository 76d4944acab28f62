/*
 * Draws a content object into an offscreen texture through a framebuffer, and shows that texture
 * with its own sprite. Adding it to a stage queues the first sizing of the texture and framebuffer
 * to the renderer's size times scale, and subscribes to renderer resizes. Each render clears the
 * target to clearColor, then renders content into it, or does so once when auto-update is off.
 * When the dispose-on-removal flag is set, leaving the stage removes the content and disposes the
 * texture and framebuffer.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import core.DebugFlags
import core.Log
import graphics.FrameBuffer
import gl.GlHelper

class ScreenTextureObject : DisplayContainer(), PixiRenderListener {
  /**
   * `true` to dispose `this` object when it is removed from the stage.
   */
  private var disposeWhenRemoved = false
  /**
   * True only while content is being drawn into the framebuffer.
   */
  private var rendering = false
  lateinit var renderTexture: MpTexture
  private var content: DisplayObject? = null
  private var framebuffer: FrameBuffer? = null
  private val textureSprite: Sprite2 = Sprite2(null)

  /**
   * `0xAARRGGBB`.
   */
  private var clearColor: Long = 0
  val sprite: Sprite2
    get() = textureSprite

  override fun addChild(child: DisplayObject) {
    // Inserts new children beneath textureSprite, when it is a child, so the texture sprite stays on top.
    val index = children.indexOf(textureSprite)
    if (index < 0) super.addChild(child) else super.addChildAt(child, index)
  }

  override fun render(renderer: MpPixiRenderer) {
    val content = content ?: return
    // With auto-update off, only the first render after creation draws.
    if (!autoUpdate && rendered) return
    rendered = true
    // framebuffer exists only after resizeBuffers has run, which happens in a task queued from
    // doStageAdded.
    val framebuffer = framebuffer ?: error("Required value was null.")
    framebuffer.bind()
    framebuffer.attachTexture(0, renderTexture, true)
    if (DebugFlags.enabled) framebuffer.checkErrors("ScreenTextureObject.render()")
    val ca = clearColor
    // Unpacks ARGB into the RGBA order GL expects: 0x80FF0000 gives red 1, green 0, blue 0, alpha
    // 128/255.
    GlHelper.glClearColor(
      ((ca shr 16) and 0xffL) / 255f,
      ((ca shr 8) and 0xffL) / 255f,
      (ca and 0xffL) / 255f,
      ((ca shr 24) and 0xffL) / 255f
    )
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    rendering = true
    renderer.markDisposing()
    renderer.renderDisplayObject(content)
    renderer.clearDisposing()
    rendering = false
    framebuffer.unbind()
  }

  override fun doDispose() {
    if (this::renderTexture.isInitialized) {
      renderTexture.dispose()
    }
    framebuffer?.dispose()
    super.doDispose()
  }

  override fun doStageAdded() {
    super.doStageAdded()
    val renderer = requireStage().renderer
    renderer.postUpdateTask {
      // The task can run after the object has left the stage, so it checks again before sizing.
      if (!isOnStage) return@postUpdateTask
      resizeBuffers()
    }
    renderer.resizeEvent.add(this::onRendererResize)
  }

  override fun doStageRemoved() {
    requireStage().renderer.resizeEvent.remove(this::onRendererResize)
    // Content is removed before dispose so it is not detached as part of this container's
    // disposal.
    if (disposeWhenRemoved) {
      if (!isDisposed) {
        if (content != null) removeContent()
        dispose()
      }
    }
    super.doStageRemoved()
  }

  fun onRendererResize(value: Any?) {
    Log.debug("onRendererResize()")
    resizeBuffers()
  }

  private fun resizeBuffers() {
    val renderer = requireStage().renderer
    val manager = renderer.textureManager
    // Buffer size follows the renderer, e.g. 1080 by 1920 at scale 0.5 gives 540 by 960.
    val w = (renderer.width * scale).toInt()
    val h = (renderer.height * scale).toInt()
    // The texture and its sprite region are made once; later calls only resize it.
    if (!this::renderTexture.isInitialized) {
      renderTexture = MpTexture("screen texture", manager, w, h, 4, 28, 0)
      val textureRegion = TextureRegion(renderTexture)
      textureSprite.setTextureRegion(textureRegion)
    }
    renderTexture.resize(w, h)
    if (framebuffer == null) {
      val fb = FrameBuffer(renderer, w, h)
      fb.setup()
      // Unbinding right after setup leaves the default target bound until render binds this one.
      fb.unbind()
      framebuffer = fb
    } else {
      framebuffer!!.resize(w, h)
    }
  }

  fun removeContent() {
    val content = content
    if (content != null) {
      // setContent does not add the object as a child, so it is detached only if it became one.
      if (content.parent == this) {
        super.removeChild(content)
      }
      this.content = null
    }
  }

  fun setDisposeWhenRemoved(disposeWhenRemoved: Boolean) {
    this.disposeWhenRemoved = disposeWhenRemoved
  }

  fun setContent(content: DisplayObject?) {
    this.content = content
  }

  init {
    textureSprite.name = "texture-sprite"
  }

  private var autoUpdate = true
  private var rendered = false

  /**
   * With false the content is drawn into the texture once, with true on every frame.
   */
  fun setAutoUpdate(value: Boolean) {
    autoUpdate = value
  }
}
