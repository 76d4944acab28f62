/*
 * Wraps one OpenGL ES 2D texture and keeps its size, pixel format, optional pixel bytes and an
 * estimate of its GPU memory. A constructor or uploadBitmap supplies dimensions and data.
 * createFromData then calls createGlTexture2, which allocates the GL texture, applies filters
 * chosen by flag bits and registers the texture with its manager, but only once the renderer
 * reports it is ready. If the renderer is not ready, creation returns false and must be retried
 * later. Each allocation, resize and release adjusts the manager's reloadedCount by this texture's
 * share. dispose ends the texture's life and unregisters it.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import android.opengl.GLES30
import core.DebugFlags
import core.Log
import core.Platform
import gl.GlHelper
import graphics.RsBitmap
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min
import app.services.CrashReporter
import rs.lib.mp.event.Signal

open class MpTexture {
    /**
     * Dispatched at the end of every uploadBitmap call that gets a non-null bitmap; resizes,
     * sub-bitmap draws and null uploads do not fire it.
     */
    val changeEvent: Signal = Signal()

    val params: WallpaperColorsHolder = WallpaperColorsHolder()

    /**
     * Bitmap last passed to [uploadBitmap]
     */
    var sourceBitmap: RsBitmap? = null
        private set

    /**
     * Signifies that this texture is no longer active
     */
    var isDisposed: Boolean = false
        private set

    /**
     * Whether the texture data came from a bitmap; such data is cleared on dispose
     */
    var isUploaded: Boolean = false
        protected set

    var isSmoothing: Boolean = false

    var sampleCount: Int = 0

    /**
     * dispose sets this to null, so getLoadTask throws IllegalStateException from checkNotNull
     * once the texture is disposed or if no source was ever set.
     */
    var textureSource: TextureTask.TextureTaskFactory? = null

    /**
     * A task that loads this texture again from its [textureSource].
     */
    fun getLoadTask(): TextureTask = checkNotNull(textureSource).create()

    /**
     * OpenGL texture ID.
     */
    var glTextureId: Int = -1

    /**
     * Texture width.
     */
    var width: Int = -1
        private set

    /**
     * Texture height.
     */
    var height: Int = -1
        private set

    /**
     * Minimum allocated texture height, -1 if not used. The texture is allocated at least this tall and its data
     * is uploaded as a sub-image, so more can be drawn into it later.
     */
    var minHeight: Int = -1

    /**
     * Channels per pixel (1 to 4). The constructors set it, and uploadBitmap sets it only for 1-
     * or 4-channel bitmaps; estimateGpuBytes multiplies by it.
     */
    private var components: Int = 0

    var priority: Int = -1

    /**
     * Rows of real pixel data from the last uploadBitmap, or -1 if none yet; when minHeight is in
     * use only this many rows are uploaded.
     */
    private var dataHeight: Int = -1

    /**
     * Guards registerTexture2 so the manager gets this texture once, whichever of uploadBitmap or
     * createGlTexture2 runs first.
     */
    private var registered: Boolean = false

    /**
     * OpenGL texture format.
     */
    private var format: Int = 0

    /**
     * OpenGL internal texture format.
     */
    private var internalFormat: Int = 0

    /**
     * Texture data.
     */
    var data: ByteArray? = null
        private set
    var name: String? = null

    var scale: Float = 1f

    /**
     * Read by getPixelRatio; for example, alignment 2 with downscale 0.5 gives 2 / 0.5 = 4 source
     * pixels per texture pixel.
     */
    var alignment: Int = 1

    /**
     * Scale applied to a bitmap larger than the maximum texture size. Defaults to 1.
     */
    var downscale: Float = 1f
        private set

    /**
     * Set by invalidateMipmaps and cleared whenever mipmaps are generated, either in applyFilters2
     * or lazily in bindToUnit.
     */
    private var mipmapDirty: Boolean = false

    /**
     * Texture target.
     */
    private var target: Int = GLES20.GL_TEXTURE_2D

    private var pixelType: Int = GlHelper.defaultPixelType()

    /**
     * This texture's contribution to textureManager.reloadedCount; each change first subtracts the
     * old amount so the manager total stays consistent.
     */
    private var gpuMemory: Int = 0

    val textureManager: MpTextureManager

    protected var isDataLoaded: Boolean = false
        private set

    /**
     * Texture creation flags.
     */
    val flags: Int

    /**
     * Whether the OpenGL texture has been created.
     */
    val isGlAllocated: Boolean
        get() {
            // -1 means no GL name has been generated yet or it was deleted by releaseGlTexture.
            return glTextureId >= 0
        }

    /**
     * Sets only the manager and flags; width, height and format keep their -1/0 defaults, so no GL
     * texture can be created until a later call supplies them.
     */
    constructor(textureManager: MpTextureManager, flags: Int) {
        this.textureManager = textureManager
        this.flags = flags
    }

    /**
     * Allocates an empty texture (data stays null). For example, components 2 with dataType 1
     * stores the sized GL_RG16F in format, which createGlTexture2 then moves to internalFormat
     * while narrowing format to GL_RG. A component count outside 1..4 throws
     * IllegalArgumentException.
     */
    constructor(
        name: String,
        manager: MpTextureManager,
        width: Int,
        height: Int,
        components: Int,
        flags: Int,
        dataType: Int
    ) : this(manager, flags) {
        this.name = name
        target = GLES20.GL_TEXTURE_2D

        this.width = width
        this.height = height
        this.components = components

        // dataType: 1 - half float, 2 - float
        when (components) {
            1 -> {
                format = when (dataType) {
                    2 -> GLES30.GL_R32F
                    1 -> GLES30.GL_R16F
                    else -> GLES30.GL_R8
                }
            }

            2 -> {
                format = when (dataType) {
                    2 -> GLES30.GL_RG32F
                    1 -> GLES30.GL_RG16F
                    else -> GLES30.GL_RG8
                }
            }

            3 -> {
                // rgb
                format = when (dataType) {
                    2 -> GLES30.GL_RGB32F
                    1 -> GLES30.GL_RGB16F
                    else -> GLES20.GL_RGB
                }
            }

            4 -> {
                // rgba
                format = when (dataType) {
                    2 -> GLES30.GL_RGBA32F
                    1 -> GLES30.GL_RGBA16F
                    else -> GLES20.GL_RGBA
                }
            }

            else -> throw kotlin.IllegalArgumentException("Wrong components number = " + components)
        }

        // Both float data types select GlHelper.fallbackPixelType(); any other dataType keeps the
        // default pixel type.
        pixelType = when (dataType) {
            2 -> GlHelper.fallbackPixelType()
            1 -> GlHelper.fallbackPixelType()
            else -> GlHelper.defaultPixelType()
        }

        // The Boolean result is ignored; if the renderer is not ready, isGlAllocated stays false
        // until createFromData is called again.
        createFromData()
    }

    /**
     * Only 8-bit formats are chosen here; the bytes are kept in data so any later createFromData
     * can upload them again.
     */
    constructor(
        manager: MpTextureManager,
        width: Int,
        height: Int,
        components: Int,
        mpData: ByteArray,
        flags: Int
    ) : this(manager, flags) {
        this.target = GLES20.GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.components = components
        pixelType = GlHelper.defaultPixelType()
        data = mpData

        when (components) {
            1 -> {
                format = GLES30.GL_R8
            }

            2 -> {
                format = GLES30.GL_RG8
            }

            3 -> {
                format = GLES20.GL_RGB
            }

            4 -> {
                format = GLES20.GL_RGBA
            }

            else -> {
                throw kotlin.IllegalArgumentException("Wrong components number = " + components)
            }
        }

        createFromData()
    }

    /**
     * Maps a sized internal format to the unsized base format that glTexImage2D expects as its
     * format argument; unlisted values such as GL_RGB, GL_RGBA or GL_LUMINANCE come back
     * unchanged.
     */
    private fun toBaseFormat(format: Int): Int {
        return when (format) {
            GLES30.GL_R8 -> {
                GLES30.GL_RED
            }

            GLES30.GL_R16F -> {
                GLES30.GL_RED
            }

            GLES30.GL_R32F -> {
                GLES30.GL_RED
            }

            GLES30.GL_RG8 -> {
                GLES30.GL_RG
            }

            GLES30.GL_RG16F -> {
                GLES30.GL_RG
            }

            GLES30.GL_RG32F -> {
                GLES30.GL_RG
            }

            GLES30.GL_RGB16F -> {
                GLES20.GL_RGB
            }

            GLES30.GL_RGB32F -> {
                GLES20.GL_RGB
            }

            GLES30.GL_RGBA16F -> {
                GLES20.GL_RGBA
            }

            GLES30.GL_RGBA32F -> {
                GLES20.GL_RGBA
            }

            else -> {
                format
            }
        }
    }

    /**
     * Frees all memory referenced by this texture.
     */
    fun releaseGlTexture() {
        // The GL name is deleted only while the renderer is ready. The memory share is removed
        // from reloadedCount in either case, and data and sourceBitmap are left untouched.
        if (glTextureId != -1 && this.textureManager.renderer.isRenderReady()) {
            GLES20.glDeleteTextures(1, intArrayOf(this.glTextureId), 0)
            this.glTextureId = -1
        }
        this.textureManager.reloadedCount -= this.gpuMemory
        gpuMemory = 0
        if (PixiFlags.enabled) {
            val texture = this
            val width = texture.width
            val height = texture.height
            Log.info("Unregister texture, " + width + "x" + height + ", gpumem=" + 0 + ", name=" + texture.name + ", renderer.name=" + textureManager.renderer.name)
        }
    }

    /**
     * Drops the byte array immediately, then on the GL thread uploadBitmap(null) clears
     * sourceBitmap and returns at its null check.
     */
    fun clearDataAsync() {
        data = null
        Platform.glThread().post { uploadBitmap(null) }
    }

    /**
     * Use after changing level 0 through drawSubBitmap or similar; regeneration waits for the next
     * bindToUnit on a mipmapped texture.
     */
    fun invalidateMipmaps() {
        mipmapDirty = true
    }

    fun resize(w: Int, h: Int) {
        // When a GL texture exists, level 0 is reallocated with no data, so its previous contents
        // are lost. The size is clamped per axis: for example, 5000x100 with a 4096 limit becomes
        // 4096x100.
        if (isGlAllocated) {
            if (width == w && height == h) return
            if (target != GLES20.GL_TEXTURE_2D) return
            textureManager.reloadedCount -= gpuMemory
            gpuMemory = 0
            width = w
            height = h
            val max = max(w, h)
            if (max > GlCapabilities.instance.maxTextureSize) {
                Log.warn("Texture.resize() texture " + name + " size greater than maximum size (" + w + "x" + h + ")")
                width = min(width, GlCapabilities.instance.maxTextureSize)
                height = min(height, GlCapabilities.instance.maxTextureSize)
            }
            GLES20.glBindTexture(target, glTextureId)
            GLES20.glTexImage2D(
                target,
                0,
                internalFormat,
                width,
                height,
                0,
                format,
                pixelType,
                null
            )
            if (DebugFlags.enabled) {
                GlHelper.checkError("Texture.resize()")
            }
            gpuMemory = estimateGpuBytes()
            textureManager.reloadedCount += gpuMemory
            return
        }
        // Without a GL texture, only the stored size changes and creation is attempted, uploading
        // data if it is present.
        width = w
        height = h
        createFromData()
    }

    /**
     * A null bitmap only clears sourceBitmap. A bitmap over the size limit is resized in place:
     * for 8192x2048 with a 4096 limit, downscale is 0.5 and the bitmap becomes 4096x1024.
     */
    fun uploadBitmap(bitmap: RsBitmap?) {
        sourceBitmap = bitmap
        if (bitmap == null) return
        val maxSize = GlCapabilities.instance.maxTextureSize
        val max = max(bitmap.width(), bitmap.height())
        downscale = 1f
        if (maxSize < max) {
            downscale = maxSize.toFloat() / max
            bitmap.resize(
                min((bitmap.width() * downscale).toInt(), maxSize),
                min((bitmap.height() * downscale).toInt(), maxSize),
                1
            )
        }
        isUploaded = true
        width = bitmap.width()
        height = bitmap.height()
        dataHeight = height
        val colorComponents = bitmap.components()
        // Only 1- and 4-channel bitmaps set format and components; any other count keeps the
        // values from before.
        when (colorComponents) {
            1 -> {
                format = GLES20.GL_LUMINANCE
                components = 1
            }

            4 -> {
                format = GLES20.GL_RGBA
                components = 4
            }
        }
        data = bitmap.data()
        isDataLoaded = true
        // A minHeight below the data height is raised to fit the data and reported to
        // CrashReporter as a non-fatal exception; the upload still continues.
        if (minHeight != -1 && minHeight < this.dataHeight) {
            minHeight = this.dataHeight
            CrashReporter.setInt("height", height)
            CrashReporter.setInt("minHeight", minHeight)
            CrashReporter.recordException(IllegalStateException("minHeight < height"))
        }
        if (!registered) {
            textureManager.registerTexture2(this)
            registered = true
        }
        // An existing texture gets only a sub-image write of width x dataHeight into its current
        // storage, with no reallocation. Without a GL texture, the bytes wait in data for
        // createFromData.
        if (isGlAllocated) {
            GLES20.glBindTexture(target, glTextureId)
            GLES20.glTexSubImage2D(
                target,
                0,  //sub texture mip map index
                0,
                0,  //x left, y bottom sub texture position
                width,
                dataHeight,  //sub texture size
                format,
                pixelType,
                bitmap.data()?.let { ByteBuffer.wrap(it) }
            )
        }
        changeEvent.dispatch()
    }

    /**
     * Applies appropriate filters to the bound texture. call after bind texture
     */
    protected fun applyFilters2() {
        // min filter; flag 8 - mipmapping
        if (this.flags and 8 != 0) {
            // Flag 2 is tested before flag 1, so when both are set, flag 2's filters apply.
            if (this.flags and 2 != 0) {
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST)
            } else if (this.flags and 1 != 0) {
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST_MIPMAP_NEAREST)
            } else {
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
            }
            GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST)
            GLES20.glGenerateMipmap(this.target)
            mipmapDirty = false

            // flag 0x10 - anisotropic filtering
            if (this.flags and 0x10 != 0) {
                // Anisotropy is applied only when the device reports a positive maximum, and then
                // at that full maximum.
                if (GlCapabilities.instance.maxAnisotropy > 0) {
                    GLES20.glTexParameterf(
                        this.target,
                        34046, // GL_TEXTURE_MAX_ANISOTROPY_EXT
                        GlCapabilities.instance.maxAnisotropy.toFloat()
                    )
                }
            }
        } else {
            if (this.flags and 1 != 0) {
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
            } else {
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            }
        }

        // flag 0x20 - repeat wrapping
        if ((this.flags and 0x20) != 0) {
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT)
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT)
        } else {
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }

        if (DebugFlags.enabled) {
            GlHelper.checkError("applyFilters() \"" + name + "\" " + width + "x" + height)
        }
    }

    /**
     * Binds texture to given slot.
     *
     * @param textureUnit - GLES20.GL_TEXTURE0 (0) for example
     */
    fun bindToUnit(textureUnit: Int) {
        // The argument is an index added to GL_TEXTURE0, so 0 selects the first unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit)
        GLES20.glBindTexture(target, glTextureId)
        // Without flag 8, a dirty mark stays set and nothing is generated.
        if (mipmapDirty) {
            if (this.flags and 8 != 0) {
                GLES20.glGenerateMipmap(this.target)
                mipmapDirty = false
            }
        }
    }

    /**
     * Only logs a warning; it neither recreates the texture nor returns a result.
     */
    fun checkGlTexture() {
        if (!GLES20.glIsTexture(glTextureId)) {
            Log.warn("Texture.check() glIsTexture() failed (" + name + ")")
        }
    }

    /**
     * @return estimated gpu memory in bytes
     */
    fun estimateGpuBytes(): Int {
        // Bytes per pixel are components scaled by the float size of internalFormat, except
        // RGB565, which is fixed at 2. For example, a 256x256 RGBA16F texture uses 8 bytes per
        // pixel, so 524288 bytes; with flag 8 the halved levels 128², 64² and so on down to 1² are
        // added, giving about 4/3 of that. Before creation, internalFormat is 0, so only
        // components is counted.
        var colorComponents = components
        if (this.internalFormat == GLES30.GL_R16F || this.internalFormat == GLES30.GL_RG16F || this.internalFormat == GLES30.GL_RGB16F || this.internalFormat == GLES30.GL_RGBA16F) {
            // each component must be 16 bit = 2 bytes
            colorComponents *= 2
        } else if (this.internalFormat == GLES30.GL_R32F || this.internalFormat == GLES30.GL_RG32F || this.internalFormat == GLES30.GL_RGB32F || this.internalFormat == GLES30.GL_RGBA32F) {
            // each component must be 32 bit = 4 bytes
            colorComponents *= 4
        } else if (this.internalFormat == GLES20.GL_RGB565) {
            // RGB565 takes 2 bytes per pixel
            colorComponents = 2
        }
        var w = width
        var h = height
        var gpuBytes = w * h * colorComponents
        if (this.flags and 8 != 0) {
            while (w > 1 || h > 1) {
                w /= 2
                h /= 2
                gpuBytes += w * h * colorComponents
            }
        }
        return gpuBytes
    }

    /**
     * Open so subclasses can supply their own data path; the base version uploads the stored data
     * bytes.
     */
    open fun createFromData(): Boolean {
        return createGlTexture2(this.data)
    }

    protected fun createGlTexture2(data: ByteArray?): Boolean {
        // Returns true without re-uploading if a texture already exists. Returns false and does
        // nothing while the renderer is not ready.
        if (this.isGlAllocated) return true
        if (!this.textureManager.renderer.isRenderReady()) {
            Log.warn("MpTexture.createGlTexture() - gl context not bound")
            return false
        }
        if (DebugFlags.enabled) {
            this.textureManager.renderer.checkGlThread("createGlTexture()")
            GlHelper.checkError("MpTexture.createGlTexture() \"" + this.name + "\" " + this.width + "x" + this.height)
        }
        // flag 2 without any of the flags 1, 4, 8 and 0x20 skips the power of two check
        if (!((this.flags and 2) != 0 && (this.flags and 0x2d) == 0)) {
            if (!(width != 0 && (width and (width - 1)) == 0 && height != 0 && (height and (height - 1)) == 0)) {
                Log.info("MpTexture.createGlTexture() texture \"" + name + "\" size is non power of two (" + width + "x" + height + ")")
            }
        }
        val max = max(this.width, this.height)
        if (max > GlCapabilities.instance.maxTextureSize) {
            Log.warn("MpTexture.createGlTexture() texture " + this.name + " is larger than maximum (" + this.width + "x" + this.height + ")")
        }
        // For example, a constructor that set format GL_RGBA leaves internalFormat 0;
        // toBaseFormat(0) is 0, which differs from GL_RGBA, so internalFormat becomes GL_RGBA and
        // format stays GL_RGBA.
        if (toBaseFormat(internalFormat) != format) internalFormat = format
        // format is narrowed to its base (unsized) form only after internalFormat keeps the sized
        // value, so glTexImage2D gets e.g. GL_R16F as internal format and GL_RED as format;
        // a sized internalFormat whose base already matches format is kept on a later creation.
        format = toBaseFormat(internalFormat)
        val createdGlTextures = intArrayOf(0)
        GLES20.glGenTextures(1, createdGlTextures, 0)
        glTextureId = createdGlTextures[0]
        GLES20.glBindTexture(target, glTextureId)
        // An unpack alignment of 1 reads rows tightly packed, which is needed for row sizes not
        // divisible by 4, such as RGB; it is context state and stays in effect for later uploads.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        if (minHeight == -1) {
            GLES20.glTexImage2D(
                target,
                0,
                internalFormat,
                width,
                height,
                0,
                format,
                pixelType,
                data?.let { ByteBuffer.wrap(it) }
            )
            if (DebugFlags.enabled) {
                GlHelper.checkError("createGlTexture() \"" + name + "\" " + width + "x" + height)
            }
        } else {
            // Storage is made at least minHeight tall: with 300 data rows and minHeight 512, a
            // 512-row texture is allocated and only rows 0 to 299 are filled.
            height = max(height, minHeight)
            minHeight = max(minHeight, dataHeight)
            GLES20.glTexImage2D(
                target,
                0,
                internalFormat,
                width,
                height,
                0,
                format,
                pixelType,
                null
            )
            // dataHeight is -1 when no bitmap was uploaded, so the storage is left without any
            // data.
            if (dataHeight != -1) {
                GLES20.glTexSubImage2D(
                    target,
                    0,
                    0,
                    0,  // x left, y bottom sub texture position
                    width,
                    dataHeight,
                    format,
                    pixelType,
                    data?.let { ByteBuffer.wrap(it) })
            }
            if (DebugFlags.enabled) {
                GlHelper.checkError("createGlTexture() \"" + name + "\" " + width + "x" + height)
            }
        }
        applyFilters2()
        if (!registered) {
            this.textureManager.registerTexture2(this)
            registered = true
        }
        // Added to rather than assigned; releaseGlTexture and resize reset the share to 0 before
        // it is estimated again.
        this.gpuMemory += estimateGpuBytes()
        this.textureManager.reloadedCount += this.gpuMemory
        return true
    }

    /**
     * Disposes the texture and unregisters it from the texture manager.
     */
    open fun dispose() {
        // A repeated call returns here. onDispose runs before isDisposed becomes true, and this
        // method does not itself delete the GL texture.
        if (isDisposed) return
        if (isUploaded) clearDataAsync()
        onDispose()
        this.textureSource = null
        isDisposed = true
        textureManager.unregisterTexture(this)
    }

    protected open fun onDispose() {
    }

    /**
     * Writes a bitmap into rows starting at yOffset, always from x = 0, and always as RGBA with
     * the default pixel type whatever the texture's own format. Binding to unit 0 changes the
     * active unit, and mipmaps are not marked dirty, so call invalidateMipmaps afterwards if
     * needed. The size checks only log.
     */
    fun drawSubBitmap(subRsBitmap: RsBitmap, yOffset: Int) {
        val subWidth = subRsBitmap.width()
        val subHeight = subRsBitmap.height()
        if (!(subWidth != 0 && (subWidth and (subWidth - 1)) == 0 && subHeight != 0 && (subHeight and (subHeight - 1)) == 0)) {
            Log.warn("MpTexture.drawGlSubTexture() bitmap size is non power of two (" + subWidth + "x" + subHeight + "), parent.name=" + name)
        }
        val max = max(subWidth, subHeight)
        if (max > GlCapabilities.instance.maxTextureSize) {
            Log.warn("MpTexture.drawGlSubTexture() texture is larger than maximum (" + subWidth + "x" + subHeight + "), parent.name=" + name)
        }
        if (DebugFlags.enabled) {
            this.textureManager.renderer.checkGlThread("drawGlSubTexture()")
            GlHelper.checkError("MpTexture.drawGlSubTexture() parent.name=\"" + name + "\" " + subWidth + "x" + subHeight)
        }
        bindToUnit(0)
        GLES20.glTexSubImage2D(
            target,
            0,
            0,
            yOffset,
            subWidth,
            subHeight,
            GLES20.GL_RGBA,
            GlHelper.defaultPixelType(),
            subRsBitmap.data()?.let { ByteBuffer.wrap(it) })
        if (DebugFlags.enabled) {
            GlHelper.checkError("drawGlSubTexture() parent.name=" + name + " " + subWidth + "x" + subHeight)
        }
    }

    companion object

    /**
     * Source pixels per texture pixel: the sample size the image was decoded with over [downscale].
     */
    fun getPixelRatio(): Float = alignment / downscale
}
