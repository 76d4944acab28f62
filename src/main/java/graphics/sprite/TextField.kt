/*
 * Lays out a string as one reused Sprite2 per visible character, with word wrapping, a line limit
 * and alignment. Property setters only mark the layout as dirty. doFrameUpdate, or reading width
 * or height, rebuilds positions from the StyledGlyphCache of the current style. Sprites from
 * earlier layouts are reused and any surplus is hidden. An optional shadow layer mirrors the
 * visible glyphs behind the text, and while the field is on stage a Renderer reload forces a new
 * layout.
 */
package graphics.sprite

import app.color.ColorTransform
import app.services.CrashlyticsFacade
import math.MathUtils2
import util.NameHashes
import kotlin.math.max
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Sprite2

abstract class TextField(val fontManager: Renderer, text: String, style: FontStyle) : Container(),
    Sprite {
    /**
     * Half-open [start, end) range of indices into text, reused as the output of findLineBreak.
     */
    class LineRange() {
        var start = 0
        var end = 0
    }

    /**
     * Assigning an equal value does nothing; otherwise the layout is rebuilt on the next frame or
     * on the next width or height read.
     */
    var style = style
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }
    var text = text
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }

    /**
     * A distinct JVM name keeps this method from clashing with the property's generated setter.
     */
    @JvmName("assignText")
    fun setText(value: String) {
        text = value
    }
    val contentContainer = Container()
    /**
     * Created on the first shadow sprite and inserted at child index 0, so the shadow draws behind
     * contentContainer.
     */
    private var glyphContainer: Container? = null
    private var layoutDirty = false
    /**
     * Set by layout and by shadowTransform; it makes the next frame rerun updateSprites.
     */
    protected var visualsDirty = false
    var shadowTransform: ColorTransform? = null
        set(value) {
            if (field == value) {
                return
            }
            field = value
            // Only the shadow needs refreshing, because glyph positions do not depend on it.
            visualsDirty = true
        }
    private var measuredHeight = 0f
    private var measuredWidth = 0f
    var letterSpacing = 0f
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }
    /**
     * Read only when a glyph sprite is first created, so changing it does not affect existing
     * sprites and does not trigger a new layout.
     */
    var pixelScale = 1
    /**
     * -1 means no line limit.
     */
    var maxLineCount = -1
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }
    /**
     * NaN disables wrapping, so each line ends only at a newline or at the end of the text.
     */
    var maxWidth = Float.NaN
        set(value) {
            if (MathUtils2.isNearlyEqual(field, value)) {
                return
            }
            field = value
            invalidate()
        }
    /**
     * -1 and 0 lay lines out from x=0. A value of 2 shifts each line left by its own width, and
     * any other value centers each line against the widest line.
     */
    var alignment = -1
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }
    var glyphColor = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
    /**
     * Pool of glyph sprites; only the leading run that the last layout made visible belongs to the
     * current text.
     */
    val glyphSprites = ArrayList<Sprite2>()
    /**
     * Index in glyphSprites where each line starts; when aligned, layout also appends the total
     * glyph count as a final entry.
     */
    val lineStartIndices = ArrayList<Int>()
    val lineWidths = ArrayList<Float>()
    /**
     * Shadow sprites, where entry i mirrors glyphSprites[i].
     */
    private val renderedSprites = ArrayList<Sprite2>()
    val layoutRange = LineRange()
    /**
     * Looked up through the renderer's map on each access; the cache is created on first use of a
     * style.
     */
    val styledCache: StyledGlyphCache
        get() = fontManager.getStyledCache(style)

    init {
        // Needed so that doFrameUpdate runs each frame.
        isFrameUpdateEnabled = true
        addChild(contentContainer)
    }

    /**
     * Mirrors the visible glyph sprites into a layer drawn behind the text,
     * offset and tinted by the color transform.
     * Hides the layer sprites when there is no color transform.
     */
    private fun updateSprites() {
        val colorTransform = shadowTransform
        if (colorTransform == null) {
            run {
                var i = 0
                val n = renderedSprites.size
                while (i < n) {
                    renderedSprites[i].isVisible = false
                    i++
                }
            }
            return
        }
        // layout makes a prefix of glyphSprites visible and hides the rest, so counting visible
        // sprites from the start gives the glyph count of the current text.
        var layerCount = 0
        run {
            var i = 0
            val n = glyphSprites.size
            while (i < n && glyphSprites[i].isVisible) {
                i++
                layerCount++
            }
        }
        val currentLayerCount = renderedSprites.size
        var i = 0
        while (i < layerCount) {
            val sourceSprite = glyphSprites[i]
            val sourceTexture = sourceSprite.requireTexture()
            // Shadow sprites are created only beyond the existing pool; existing ones are given
            // the glyph's current texture instead.
            val isNewSprite = i >= currentLayerCount
            if (isNewSprite) {
                val sprite: Sprite2 = Sprite2(sourceTexture)
                renderedSprites.add(sprite)
                var container = glyphContainer
                if (container == null) {
                    container = Container()
                    addChildAt(container, 0)
                    glyphContainer = container
                }
                container.addChild(sprite)
            }
            val targetSprite = renderedSprites[i]
            if (!isNewSprite) {
                targetSprite.setTexture(sourceTexture)
            }
            targetSprite.x = sourceSprite.x + colorTransform.offsetX
            targetSprite.y = sourceSprite.y + colorTransform.offsetY
            targetSprite.scaleX = sourceSprite.scaleX
            targetSprite.scaleY = sourceSprite.scaleY
            targetSprite.color = colorTransform.color
            targetSprite.alpha = colorTransform.alpha
            targetSprite.isVisible = true
            i++
        }
        // Hides shadow sprites left over from a longer earlier text.
        if (currentLayerCount > layerCount) {
            var i = layerCount
            val n = currentLayerCount
            while (i < n) {
                renderedSprites[i].isVisible = false
                i++
            }
        }
    }

    /**
     * Assigns the measured size through the width and height setters; a later layout overwrites
     * both.
     */
    override fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    /**
     * Finds the next line range to print in the text field that fit the text field's width
     */
    private fun findLineBreak(
        start: Int,
        end: Int,
        metrics: StyledGlyphCache,
        result: LineRange
    ): Boolean {
        // Skips leading spaces and newlines; if only those remain, lineStart stays at end and the
        // method returns false.
        var lineStart = end
        for (i in start until end) {
            val c = text[i]
            if (c != ' ' && c != '\n') {
                lineStart = i
                break
            }
        }
        if (lineStart >= end) {
            return false
        }
        val maxWidth = maxWidth
        var width = 0f
        for (i in lineStart until end) {
            var c = text[i]
            // A newline ends the line at the last character before it that is not a space, CR or
            // newline. In "ab \ncd" the scan goes back from index 3 to 'b' at index 1, so end=2.
            if (c == '\n') {
                for (e in i downTo lineStart) {
                    c = text[e]
                    if (c != '\r' && c != ' ' && c != '\n') {
                        result.start = lineStart
                        result.end = e + 1
                        return true
                    }
                }
            }
            // The width counts only glyph advances; letterSpacing is added only during placement
            // in layout.
            width += metrics.getGlyph(c).scale
            if (!maxWidth.isNaN() && width > maxWidth) {
                // Text field is full, put the rest of the text into the next line
                if (NameHashes.isBreakChar(c)) {
                    result.start = lineStart
                    result.end = i
                    if (lineStart == i) {
                        result.end = i + 1
                    }
                    return true
                }
                // Find last space or breaking character and leave the rest to the next line
                for (e in i - 1 downTo lineStart + 1) {
                    val current = text[e]
                    if (' ' == current
                        || '-' == current
                        || '/' == current
                        || '.' == current
                    ) {
                        result.start = lineStart
                        result.end = e
                        return true
                    }
                }
            }
        }
        // The rest of the text fits, so it forms the last line, including any trailing spaces.
        result.start = lineStart
        result.end = end
        return true
    }

    private fun invalidate() {
        layoutDirty = true
    }

    /**
     * Runs findLineBreak repeatedly, places one reused sprite per character, then hides unused
     * sprites and applies alignment.
     */
    fun layout() {
        val text = text
        val textLength = text.length
        lineStartIndices.clear()
        lineWidths.clear()
        val currentLetterCount = glyphSprites.size
        val lineHeight = styledCache.lineHeight.toFloat()
        var indexInText = 0
        var indexInGlyphSprites = 0
        var posY = 0f
        var textWidth = 0f
        while (true) {
            // Returns false once only spaces and newlines remain.
            val notDone: Boolean = findLineBreak(indexInText, textLength, styledCache, layoutRange)
            if (!notDone) break
            lineStartIndices.add(indexInGlyphSprites)
            val lineStart: Int = layoutRange.start
            val lineEnd: Int = layoutRange.end
            var lineWidth = 0f
            var posX = 0f
            var i = lineStart
            while (i < lineEnd) {
                val letter = text[i]
                val charItem = styledCache.getGlyph(letter)
                val isNewSprite = indexInGlyphSprites >= currentLetterCount
                if (isNewSprite) {
                    val sprite = Sprite2(charItem.displayObject, true)
                    sprite.setFrameMode(pixelScale)
                    glyphSprites.add(sprite)
                    contentContainer.addChild(sprite)
                }
                val glyphSprite = glyphSprites[indexInGlyphSprites]
                if (!isNewSprite) {
                    val texture = charItem.displayObject
                        ?: throw IllegalStateException("Required value was null.")
                    glyphSprite.setTexture(texture)
                }
                glyphSprite.x = posX + charItem.posX
                // Subtracting the negative ascent puts the baseline one ascent below posY, so each
                // line's top is at posY.
                glyphSprite.y = -styledCache.ascent + posY + charItem.posY
                glyphSprite.isVisible = true
                posX += charItem.scale + letterSpacing
                // Line width is the right edge of the last placed glyph, so spacing after the last
                // glyph is not counted.
                lineWidth = glyphSprite.x + glyphSprite.width
                indexInGlyphSprites++
                i++
            }
            posY += lineHeight
            // A failed add is reported to crash reporting, and layout carries on.
            try {
                lineWidths.add(lineWidth)
            } catch (e: Exception) {
                val crashlytics = CrashlyticsFacade.Companion
                crashlytics.setFloat("posY", posY)
                crashlytics.setString("textToMeasure", this.text)
                crashlytics.recordException(IllegalStateException("TextField.OutOfMemoryError"))
            }
            // Stops after 1000 lines and reports the text to crash reporting.
            if (lineWidths.size > 1000) {
                val crashlytics = CrashlyticsFacade.Companion
                crashlytics.setFloat("posY", posY)
                crashlytics.setString("textToMeasure", this.text)
                crashlytics.recordException(IllegalStateException("LineWidths.size() is too long"))
                break
            }
            textWidth = max(lineWidth, textWidth)
            indexInText = layoutRange.end
            // Steps over one space at a wrap point so the next line does not start with it;
            // findLineBreak also skips any further spaces.
            if (indexInText < this.text.length && this.text[indexInText] == ' ') indexInText++
            if (maxLineCount != -1 && lineStartIndices.size >= maxLineCount) {
                // Text field can contain only maxLines lines of text and no more
                break
            }
        }
        // Hides sprites left over from a longer earlier text, which keeps the visible-prefix rule
        // that updateSprites depends on.
        var i = indexInGlyphSprites
        val n: Int = currentLetterCount
        while (i < n) {
            glyphSprites[i].isVisible = false
            i++
        }
        // Glyph positions may have changed, so the shadow must be rebuilt.
        visualsDirty = true
        var alignment = alignment
        if (alignment == -1) {
            alignment = 0
        }
        if (alignment != 0) {
            // The added end index gives the last line its end index in glyphSprites.
            lineStartIndices.add(indexInGlyphSprites)
            val lineCount: Int = lineStartIndices.size - 1
            i = 0
            while (i < lineCount) {
                var lineStartIndex: Int = lineStartIndices[i]
                val lineEndIndex: Int = lineStartIndices[i + 1]
                val lineWidth = lineWidths[i]
                // For example, with textWidth 100 and lineWidth 60, centering shifts the line by
                // 20, while alignment 2 shifts it by -60.
                val alignOffsetX: Float = if (alignment == 2) -lineWidth else 0.5f * textWidth - 0.5f * lineWidth
                while (lineStartIndex < lineEndIndex) {
                    val glyphSprite = glyphSprites[lineStartIndex]
                    glyphSprite.x += alignOffsetX
                    lineStartIndex++
                }
                i++
            }
        }
        if (measuredWidth != textWidth || measuredHeight != posY) {
            measuredWidth = textWidth
            measuredHeight = posY
        }
    }

    /**
     * layout must run first, because it sets visualsDirty and decides which sprites updateSprites
     * mirrors.
     */
    override fun doFrameUpdate() {
        if (layoutDirty) {
            layout()
            layoutDirty = false
        }
        if (visualsDirty) {
            updateSprites()
            visualsDirty = false
        }
    }

    /**
     * Kept as one lambda instance so that remove finds the same listener that add registered.
     */
    private val invalidateListener: (Any?) -> Unit = { invalidate() }

    /**
     * Occurs when this is added to the stage, either directly or indirectly.
     * Subscribes to the font manager's reload signal so the layout is rebuilt after the glyph texture is reloaded.
     */
    override fun doStageAdded() {
        fontManager.reloadSignal.add(invalidateListener)
    }

    /**
     * Occurs when this is removed from the stage, either directly or indirectly.
     * Unsubscribes from the font manager's reload signal.
     */
    override fun doStageRemoved() {
        fontManager.reloadSignal.remove(invalidateListener)
    }

    /**
     * Reading the size runs any pending layout first, so the value is current. Setting it
     * overrides the measured value until the next layout.
     */
    override var height: Float
        get() {
            // Runs any pending layout first, so the returned value reflects the current text and
            // style.
            if (layoutDirty) {
                layout()
                layoutDirty = false
            }
            return measuredHeight
        }
        set(value) {
            if (measuredHeight == value) {
                return
            }
            measuredHeight = value
        }

    override var width: Float
        get() {
            if (layoutDirty) {
                layout()
                layoutDirty = false
            }
            return measuredWidth
        }
        set(value) {
            if (measuredWidth == value) {
                return
            }
            measuredWidth = value
        }

    companion object {}

    @JvmName("assignMaxWidth")
    fun setMaxWidth(value: Float) {
        maxWidth = value
    }

    @JvmName("assignFontStyle")
    fun setFontStyle(value: FontStyle) {
        style = value
    }

    /**
     * Alias for maxLineCount, with the same invalidation behaviour.
     */
    var maxLines: Int
        get() = maxLineCount
        set(value) {
            maxLineCount = value
        }

    /**
     * Alias for alignment, which uses the same values.
     */
    var align: Int
        get() = alignment
        set(value) {
            alignment = value
        }

    var fontStyle: FontStyle
        get() = style
        set(value) {
            style = value
        }

    /**
     * Same as assigning shadowTransform: it refreshes only the shadow layer and leaves the layout
     * alone.
     */
    fun setShadow(value: ColorTransform?) {
        shadowTransform = value
    }
}
