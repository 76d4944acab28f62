/*
 * Turns single characters of one FontStyle into bitmaps and packs them into the Renderer's shared
 * atlas texture. createGlyph measures and draws a character with the shared TextPaint and Canvas.
 * packGlyph then reserves atlas space through allocateRegion and queues uploadBitmap, which copies
 * the bitmap into the texture on the renderer's update task and then recycles it. createGlyph
 * reuses one canvas and one char buffer, so calls must not overlap.
 */
package graphics.sprite

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.GLES20
import android.opengl.GLUtils
import android.text.TextPaint
import core.DebugFlags
import display.DisplayInfo
import app.font.GlyphItem
import render.PixiRendererHolder
import gl.GlHelper
import kotlin.math.ceil
import kotlin.math.roundToInt
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.ScreenDensity
import rs.lib.mp.pixi.Size
import rs.lib.mp.pixi.TextureRegion

class GlyphRasterizer(private val fontManager: Renderer, private val style: FontStyle) {
    private var glErrorsIgnored = false
    val textPaint = TextPaint()
    val paint = Paint()
    val canvas = Canvas()
    private val bounds = Rect()
    private val charBuffer = CharArray(1)
    private val charWidths = FloatArray(1)
    /**
     * One-pixel border on each side of a glyph bitmap that packGlyph leaves out of the texture
     * region and that createGlyph adds back into posX/posY.
     */
    private val padding = 1

    /**
     * Draws white antialiased glyphs at the style's size; paint is the transparent fill used on
     * each new bitmap before the glyph is drawn.
     */
    init {
        textPaint.typeface = Typeface.create(style.fontName, Typeface.NORMAL)
        textPaint.isAntiAlias = true
        textPaint.color = Color.WHITE
        textPaint.textSize = style.fontSize.toFloat()
        paint.color = Color.TRANSPARENT
        paint.style = Paint.Style.FILL
    }

    /**
     * Android font metrics give ascent as a negative offset above the baseline and descent as a
     * positive one below it.
     */
    val ascent: Int
        get() = textPaint.getFontMetricsInt().ascent

    val descent: Int
        get() = textPaint.getFontMetricsInt().descent

    /**
     * Requires fontManager to also be a PixiRendererHolder, or the cast throws, and the texture to
     * be registered with its texture manager. The copy itself is deferred to the renderer's update
     * task.
     */
    private fun uploadBitmap(texture: MpTexture, x: Int, y: Int, charItem: GlyphItem) {
        val renderer = (fontManager as PixiRendererHolder).getRenderer()
        check(renderer.textureManager.textures.contains(texture)) { "TextureManager.texSubImage2D(), texture is missing in textures, name=" + texture.name }
        renderer.postUpdateTask {
            if (DebugFlags.enabled) {
                GlHelper.log("before texSubImage2D()")
            }
            // The task runs later, so the texture may have been disposed in the meantime; in that
            // case the glyph is dropped silently.
            if (texture.isDisposed) {
                return@postUpdateTask
            }
            if (texture.glTextureId == -1) {
                throw IllegalStateException("Attempt to draw to a texture not existing in Open GL, char=\"" + charItem.name + "\"")
            }
            val bitmap = charItem.bitmap ?: return@postUpdateTask
            texture.bindToUnit(0)
            GLUtils.texSubImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                x,
                y,
                bitmap,
                GLES20.GL_RGBA,
                GlHelper.defaultPixelType()
            )
            if (DebugFlags.enabled) {
                GlHelper.log(
                    "glTexSubImage2D, x=" + x + ", y=" + y + ", bitmap.width=" + bitmap.width + ", bitmap.height=" + bitmap.height
                            + ", baseTexture.width=" + texture.width + ", baseTexture.height=" + texture.height
                )
                val error = GLES20.glGetError()
                if (error != GLES20.GL_NO_ERROR && !glErrorsIgnored) {
                    throw IllegalStateException("glTexSubImage2D, GLES20 error=$error")
                }
            }
            // The bitmap is freed and cleared once it is in GL memory, so each GlyphItem can be
            // uploaded only once.
            bitmap.recycle()
            charItem.bitmap = null
        }
    }

    fun createGlyph(ch: Char): SpriteBase {
        charBuffer[0] = ch
        textPaint.getTextWidths(charBuffer, 0, 1, charWidths)
        textPaint.getTextBounds(charBuffer, 0, 1, bounds)
        val x = bounds.left
        val y = bounds.top
        val letterW = bounds.width()
        val letterH = bounds.height()
        // A zero advance becomes 1 so every glyph moves the pen forward and whitespace bitmaps are
        // at least 1 pixel wide.
        val letterAdvance = if (charWidths[0] != 0f) charWidths[0] else 1f
        val isWhitespace = Character.isWhitespace(ch.code) || letterW == 0 || letterH == 0
        // Margin in pixels around the glyph ink; for example, a density scale of 3.0 gives (3 + 2)
        // = 5, so a 10x14 glyph gets a 20x24 bitmap.
        val textScale = (ScreenDensity.instance.getScale(DisplayInfo.getDpi()) + 2).toInt()
        var bitmapWidth: Int
        var bitmapHeight: Int
        // Whitespace and glyphs with empty ink bounds get a blank square bitmap sized by their
        // advance and keep the default posX/posY.
        if (isWhitespace) {
            bitmapWidth = ceil(letterAdvance).roundToInt()
            bitmapHeight = ceil(letterAdvance).roundToInt()
        } else {
            bitmapWidth = textScale * 2 + letterW
            bitmapHeight = textScale * 2 + letterH
            if (letterW <= 0 || letterH <= 0) {
                throw RuntimeException("letterW=" + letterW + ", letterH=" + letterH + ", text=" + String(charBuffer) + " bitmap width and height must be > 0")
            }
        }
        val charItem = GlyphItem(Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888))
        charItem.scale = letterAdvance
        if (!isWhitespace) {
            // Drawing at (textScale - x, textScale - y) puts the ink's top-left at (textScale,
            // textScale), so the region, which starts at padding, sits x - textScale + padding
            // from the pen. With x=1, y=-12 and textScale=5 this gives posX=-3 and posY=-16.
            charItem.posX = ((x - textScale + padding).toFloat())
            charItem.posY = ((y - textScale + padding).toFloat())
        }
        canvas.setBitmap(charItem.bitmap)
        canvas.drawRect(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat(), paint)
        if (!isWhitespace) {
            canvas.drawText(
                charBuffer,
                0,
                1,
                (textScale - x).toFloat(),
                (textScale - y).toFloat(),
                textPaint
            )
        }
        // The glyph must be named before packGlyph, because the upload task's error message reads
        // the name.
        charItem.name = charBuffer.concatToString()
        charItem.displayObject = packGlyph(charItem)
        return charItem
    }

    /**
     * Must run before the queued upload, because the upload recycles the bitmap and clears it. The
     * argument must be a GlyphItem, or the cast throws.
     */
    fun packGlyph(charItem: SpriteBase): TextureRegion {
        val glyph = charItem as GlyphItem
        val bitmap = glyph.bitmap ?: throw IllegalStateException("Required value was null.")
        val rect = Size(bitmap.getWidth().toFloat(), bitmap.getHeight().toFloat())
        val coords = fontManager.allocateRegion(rect)
        val texture = fontManager.getTexture()
        // allocateRegion returns the top-left of the reserved space, which is also where the
        // bitmap is copied.
        uploadBitmap(texture, coords.toArray()[0].toInt(), coords.toArray()[1].toInt(), glyph)
        texture.invalidateMipmaps()
        // The region is inset by padding on every side: a 20x24 bitmap placed at (100,40) maps to
        // (101,41) with a size of 18x22.
        val region = Rect2(
            coords.toArray()[0] + padding,
            coords.toArray()[1] + padding,
            bitmap.width.toFloat() - padding * 2,
            bitmap.height.toFloat() - padding * 2
        )
        val displayObject = TextureRegion(fontManager.getTexture(), region)
        return displayObject
    }
}
