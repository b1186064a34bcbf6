/*
 * Wraps one OpenGL ES 2D texture and keeps its size, pixel format, filter flags and an estimate of
 * its GPU memory, which it adds to and subtracts from the manager's running total. Pixels come in
 * through a constructor (a byte array, or storage only, with the format chosen from component
 * count and data type) or through the bitmap setter, which records size and format and uploads
 * into an existing GL object. createGlTexture builds the GL object only while a context is bound,
 * maps sized formats to base formats for upload, applies the flag-driven filtering and registers
 * with the manager. release deletes the GL object and takes back its memory count, and dispose
 * unregisters.
 */
package rs.lib.mp.pixi

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES20.GL_LUMINANCE
import android.opengl.GLES20.GL_RGB
import android.opengl.GLES20.GL_RGB565
import android.opengl.GLES20.GL_RGBA
import android.opengl.GLES20.GL_TEXTURE_2D
import android.opengl.GLES30.GL_R16F
import android.opengl.GLES30.GL_R32F
import android.opengl.GLES30.GL_R8
import android.opengl.GLES30.GL_RED
import android.opengl.GLES30.GL_RG
import android.opengl.GLES30.GL_RG16F
import android.opengl.GLES30.GL_RG32F
import android.opengl.GLES30.GL_RG8
import android.opengl.GLES30.GL_RGB16F
import android.opengl.GLES30.GL_RGB32F
import android.opengl.GLES30.GL_RGBA16F
import android.opengl.GLES30.GL_RGBA32F
import p5.Debug
import p5.Log
import p5.Platform
import j6.GlState
import graphics.Bitmap
import listener.TextureListener
import logging.Logger
import rs.lib.mp.event.DispatchEvent
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min

/**
 * flags is a fixed bit set read by applyFilters2, bindToUnit, calculateMemorySize and the size
 * check in createGlTexture; nothing in the class changes it after construction.
 */
open class MpTexture(val textureManager: MpTextureManager, val flags: Int) {
    /**
     * Set true only by the bitmap setter and never cleared here.
     */
    protected var bitmapLoaded: Boolean = false
        private set
    var disposed = false
        private set
    var hasBitmap = false
        protected set
    var enabled = false
    var pixelAlignment = 0
    var listener: TextureListener? = null

    @JvmName("setListenerFn") fun setListener(value: TextureListener?) {
        listener = value
    }
    /**
     * Guards registerTexture, which both the bitmap setter and createGlTexture reach, so this
     * class registers the texture with the manager at most once.
     */
    private var registered = false
    /**
     * The sized format copied from format at GL creation; until then it is 0, so
     * calculateMemorySize counts one byte per component.
     */
    private var internalFormat = 0
    private var mipmapDirty = false
    /**
     * This texture's share of textureManager.totalGpuMemory; every change to it is mirrored in the
     * total, so subtracting it in release or resize removes exactly what was added.
     */
    private var gpuMemory = 0
    var name: String? = null
    /**
     * -1 means no minimum; otherwise createGlTexture allocates at least this many rows and uploads
     * only sourceHeight rows, e.g. minHeight 512 with a 300-row bitmap gives 512 rows with the
     * bitmap in the first 300.
     */
    var minHeight = -1
        protected set
    var height = -1
        private set
    var width = -1
        private set
    private var components = 0
    /**
     * Rows actually supplied by the last bitmap; stays -1 until one is set.
     */
    private var sourceHeight = -1
    /**
     * Holds the sized internal format until createGlTexture runs, and the matching base format
     * after that.
     */
    private var format = 0
    private var type = 0
    private var target = GL_TEXTURE_2D
    var events = DispatchEvent()
        private set
    val cache = TextureState()
    /**
     * The value returned by both getAtlasId and getResolutionIndex; applyFilters2 never reads it,
     * since filtering comes from flags.
     */
    var filter = -1

    /**
     * The density (index of ScreenDensity) of the atlas the texture was loaded for, which the
     * atlas load keeps in [filter]; -1 when unknown.
     */
    fun getAtlasId(): Int = filter

    fun getResolutionIndex(): Int = filter
    var wrap = 1
    /**
     * Stays 1 unless the bitmap setter shrank an oversized bitmap, e.g. a 4096 limit and an
     * 8192x2048 bitmap give 0.5.
     */
    var downscaleFactor = 1f
        private set

    var pixels: ByteArray? = null
        private set

    val isGlCreated: Boolean
        get() = glId >= 0

    /**
     * -1 when no GL object exists; release puts it back to -1 only when the context is bound.
     */
    var glId = -1
    var scale = 1f

    /**
     * The scale the texture's art was drawn at, the same as [scale].
     */
    val resolution: Float get() = scale

    // The accessor forms of the properties above, which callers use.
    @JvmName("getFlagsFn") fun getFlags(): Int = flags
    @JvmName("getScaleFn") fun getScale(): Float = scale
    @JvmName("setScaleFn") fun setScale(value: Float) { scale = value }
    @JvmName("setNameFn") fun setName(value: String?) { name = value }
    @JvmName("setFilterFn") fun setFilter(value: Int) { filter = value }
    @JvmName("getWidthFn") fun getWidth(): Int = width
    @JvmName("getHeightFn") fun getHeight(): Int = height
    @JvmName("isGlCreatedFn") fun isGlCreated(): Boolean = isGlCreated

    /**
     * The texture that holds the pixels: this one.
     */
    fun getBaseTexture(): MpTexture = this

    init {
        // Default pixel type; the secondary constructors set type again after this runs.
        this.type = GlState.defaultPixelType()
    }

    /**
     * glTexImage2D takes a base format as its format argument, so the GLES3 sized formats are
     * mapped to theirs; GL_RGB, GL_RGBA and GL_LUMINANCE pass through unchanged because they serve
     * as both.
     */
    private fun toBaseFormat(internalFormat: Int): Int {
        if (internalFormat == GL_RG8) return GL_RG
        if (internalFormat == GL_R8) return GL_RED
        if (internalFormat == GL_R16F) return GL_RED
        if (internalFormat == GL_R32F) return GL_RED
        if (internalFormat == GL_RG16F) return GL_RG
        if (internalFormat == GL_RG32F) return GL_RG
        if (internalFormat == GL_RGB16F) return GL_RGB
        if (internalFormat == GL_RGB32F) return GL_RGB
        if (internalFormat == GL_RGBA16F) return GL_RGBA
        if (internalFormat == GL_RGBA32F) return GL_RGBA
        return internalFormat
    }

    /**
     * pixelDataType 2 picks a 32-bit float sized format, 1 a 16-bit float one and any other value
     * an 8-bit one; component counts outside 1 to 4 throw. No pixels are given, so creation
     * allocates storage only.
     */
    constructor(name: String, manager: MpTextureManager, width: Int, height: Int, components: Int, flags: Int, pixelDataType: Int) : this(manager, flags) {
        this.name = name
        target = GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.components = components
        when (components) {
            1 -> format = when(pixelDataType) {
                2 -> GL_R32F
                1 -> GL_R16F
                0 -> GL_R8
                else -> GL_R8
            }
            2 -> format = when(pixelDataType) {
                2 -> GL_RG32F
                1 -> GL_RG16F
                0 -> GL_RG8
                else -> GL_RG8
            }
            3 -> format = when(pixelDataType) {
                2 -> GL_RGB32F
                1 -> GL_RGB16F
                0 -> GL_RGB
                else -> GL_RGB
            }
            4 -> format = when(pixelDataType) {
                2 -> GL_RGBA32F
                1 -> GL_RGBA16F
                0 -> GL_RGBA
                else -> GL_RGBA
            }
            else -> throw IllegalArgumentException("Wrong components number = $components")
        }
        // Both float choices share GlState.floatPixelType(); the 16 or 32 bit width lives only in
        // the sized format.
        type = when(pixelDataType) {
            2 -> GlState.floatPixelType()
            1 -> GlState.floatPixelType()
            0 -> GlState.defaultPixelType()
            else -> GlState.defaultPixelType()
        }
        // Returns false with glId left at -1 when no context is bound; a later createGlTexture2 or
        // resize can still create it.
        createGlTexture2()
    }

    /**
     * Create texture using OpenGL primitives.
     *
     * @param width      is width of texture data array
     * @param height     is height of texture data array
     * @param components is 1/2/3/4 components per single pixel in texture
     * @param mpData       is texture pixel data
     * @param flags      texture flags
     */
    constructor(manager: MpTextureManager, width: Int, height: Int, components: Int, mpData: ByteArray, flags: Int) : this(manager, flags) {
        target = GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.components = components
        type = GlState.defaultPixelType()
        // Kept so createGlTexture2 can upload it, now or on a later call if no context is bound
        // yet.
        pixels = mpData
        format = when (components) {
            1 -> GL_R8
            2 -> GL_RG8
            3 -> GL_RGB
            4 -> GL_RGBA
            else -> throw IllegalArgumentException("Wrong components number = $components")
        }
        createGlTexture2()
    }

    fun release() {
        if (glId != -1) {
            // The GL object is deleted only with the renderer's context bound, but the memory
            // count below is subtracted and zeroed either way, so a second call subtracts nothing.
            if (textureManager.renderer.isGlContextBound()) {
                val ids = intArrayOf(glId)
                GLES20.glDeleteTextures(1, ids, 0)
                glId = -1
            }
        }
        textureManager.totalGpuMemory = textureManager.totalGpuMemory - gpuMemory
        gpuMemory = 0
        if (TextureDebug.logEnabled) {
            Log.i("Unregister texture, $width" + "x" + "$height, gpumem=0, name=$name, renderer.name=" + textureManager.renderer.name)
        }
    }

    /**
     * Drops the pixel data and clears the bitmap on the main thread
     */
    fun scheduleBitmapClear() {
        // Cleared at once on the calling thread, while the bitmap is cleared later on the main
        // thread, where the setter returns early for null.
        pixels = null
        Platform.getMainThread().post {
            bitmap = null
        }
    }

    /**
     * Marks mipmaps dirty, they are regenerated on the next bind
     */
    fun markMipmapDirty() {
        mipmapDirty = true
    }

    /**
     * Reset texture width and height
     *
     * @param width
     * @param height
     */
    fun resize(width: Int, height: Int) {
        // With a GL object, level 0 is reallocated with no data, which discards its contents; an
        // unchanged size or a target other than GL_TEXTURE_2D returns without work.
        if (isGlCreated) {
            if (this.width == width && this.height == height) return
            if (target != GL_TEXTURE_2D) return
            textureManager.totalGpuMemory = textureManager.totalGpuMemory - gpuMemory
            gpuMemory = 0
            this.width = width
            this.height = height
            val size = max(width, height)
            // Each side is clamped separately, e.g. 5000x100 with a 4096 limit becomes 4096x100.
            if (size > GlCapabilities.getMaxTextureSize()) {
                Log.w("Texture.resize() texture " + name + " size greater than maximum size (" + width + "x" + height + ")")
                this.width = min(this.width, GlCapabilities.getMaxTextureSize())
                this.height = min(this.height, GlCapabilities.getMaxTextureSize())
            }
            GLES20.glBindTexture(target, glId)
            // Uses the sized internalFormat and the base format that createGlTexture left in
            // place.
            GLES20.glTexImage2D(target, 0, internalFormat, this.width, this.height, 0, format, type, null)
            if (Debug.enabled) {
                GlState.checkError("Texture.resize()")
            }
            gpuMemory = calculateMemorySize()
            textureManager.totalGpuMemory = textureManager.totalGpuMemory + gpuMemory
        }
        else {
            // Without a GL object only the size is stored and creation is attempted again.
            this.width = width
            this.height = height
            createGlTexture2()
        }
    }

    var bitmap: Bitmap? = null
        set(value) {
            field = value
            if (value == null) {
                return
            }

            // E.g. a 4096 limit and an 8192x4096 bitmap give factor 0.5 and 4096x2048; min keeps
            // float rounding from going past the limit.
            val maxTextureSize = GlCapabilities.getMaxTextureSize()
            val maxSize = max(value.width, value.height)
            if (maxSize > maxTextureSize) {
                downscaleFactor = maxTextureSize.toFloat() / maxSize.toFloat()
                val newWidth = min((value.width * downscaleFactor).toInt(), maxTextureSize)
                val newHeight = min((value.height * downscaleFactor).toInt(), maxTextureSize)
                value.resize(newWidth, newHeight, 1)
            }

            hasBitmap = true
            width = value.width
            height = value.height
            sourceHeight = height
            // Any other bytesPerPixel leaves components and format as they were.
            when (value.bytesPerPixel) {
                4 -> {
                    components = 4
                    format = GL_RGBA
                }
                1 -> {
                    components = 1
                    format = GL_LUMINANCE
                }
            }
            pixels = value.pixels
            bitmapLoaded = true
            // A minimum below the bitmap's rows is raised to sourceHeight and reported, so the
            // texture is never allocated shorter than its source; the logged minHeight is the
            // raised value.
            if (minHeight != -1 && minHeight < sourceHeight) {
                minHeight = sourceHeight
                val err = IllegalStateException("minHeight < height")
                Logger.setInt("height", height)
                Logger.setInt("minHeight", minHeight)
                Logger.report(err)
            }

            if (!registered) {
                textureManager.registerTexture(this)
                registered = true
            }
            // An existing GL object gets a sub-image upload with no reallocation, so the bitmap
            // has to fit its current storage; otherwise the pixels wait for createGlTexture2.
            if (isGlCreated) {
                GLES20.glBindTexture(target, glId)
                GLES20.glTexSubImage2D(
                    target, 0, 0, 0, width, sourceHeight, format, type, value.pixels?.let { ByteBuffer.wrap(it) }
                )
            }
            // Fires after every non-null bitmap, whether or not it was uploaded.
            events.fire()
        }

    /**
     * Help method to apply filters to glTexture
     */
    protected fun applyFilters2() {
        // flag 8: mipmaps, flag 2: linear, flag 1: nearest, flag 0x10: anisotropic, flag 0x20: repeat
        if (flags and 8 != 0) {
            // With mipmaps, linear wins over nearest when both bits are set, and neither bit gives
            // trilinear filtering.
            if (flags and 2 != 0) {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST)
            } else if (flags and 1 != 0) {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST_MIPMAP_NEAREST)
            } else {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
            }
            GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_FASTEST)
            // Builds the chain from level 0, which was just uploaded by createGlTexture, so the
            // dirty mark can be cleared.
            GLES20.glGenerateMipmap(target)
            mipmapDirty = false
            // Needs both bit 0x10 and a driver maximum above 0, and then uses that maximum.
            if (flags and 0x10 != 0) if (GlCapabilities.getMaxAnisotropy() > 0) {
                val value = GlCapabilities.getMaxAnisotropy().toFloat()
                GLES20.glTexParameterf(target, GLES11Ext.GL_TEXTURE_MAX_ANISOTROPY_EXT, value)
            }
        } else {
            if (flags and 1 != 0) {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
            } else {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            }
        }
        if (flags and 0x20 != 0) {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT)
        } else {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }
        if (Debug.enabled) {
            GlState.checkError("applyFilters() \"$name\" $width" + "x" + "$height")
        }
    }

    /**
     * Bind texture to specified gl texture unit
     *
     * @param unit
     */
    fun bindToUnit(unit: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(target, glId)
        // Regeneration only happens here, after binding, because glGenerateMipmap acts on the
        // texture bound to the active unit.
        if (mipmapDirty && flags and 8 != 0) {
            GLES20.glGenerateMipmap(target)
            mipmapDirty = false
        }
    }

    /**
     * Logs a message when the gl id is not a valid texture
     */
    fun checkGlTexture() {
        // glIsTexture is also false while glId is -1.
        if (!GLES20.glIsTexture(glId)) Log.w("Texture.check() glIsTexture() failed ($name)")
    }

    /**
     * E.g. 256x256 RGBA with flag 8 gives 262144 for level 0 plus each halved level down to 1x1,
     * 349524 in all.
     */
    fun calculateMemorySize(): Int {
        // Estimate only, each driver decides how much memory to allocate
        var componentSize = components
        if (internalFormat == GL_R16F || internalFormat == GL_RG16F || internalFormat == GL_RGB16F || internalFormat == GL_RGBA16F) {
            componentSize *= 2
        } else if (internalFormat == GL_R32F || internalFormat == GL_RG32F || internalFormat == GL_RGB32F || internalFormat == GL_RGBA32F) {
            componentSize *= 4
        }
        else if(internalFormat == GL_RGB565) {
            componentSize = 2
        }
        var totalMipmapsSize = 0
        var width = this.width
        var height = this.height
        totalMipmapsSize += width * height * componentSize
        if (flags and 8 != 0) // mipmaps may be created
        {
            // Both sides are halved together until each is at most 1, so a non-square texture
            // reaches 0 on one side first, e.g. 4x1 goes to 2x0 and adds nothing for that level.
            while (width > 1 || height > 1) {
                width /= 2
                height /= 2
                totalMipmapsSize += width * height * componentSize
            }
        }
        return totalMipmapsSize
    }

    /**
     * Open so a subclass can supply the pixels some other way.
     */
    open fun createGlTexture2(): Boolean {
        return createGlTexture(pixels)
    }

    protected fun createGlTexture(pixels: ByteArray?): Boolean {
        // An existing GL object returns at once, so allocation and the memory count happen once
        // per object.
        if (isGlCreated) {
            return true
        }
        if (!textureManager.renderer.isGlContextBound()) {
            Log.w("MpTexture.createGlTexture() - gl context not bound")
            return false
        }
        if (Debug.enabled) {
            textureManager.renderer.checkContext("createGlTexture()")
            GlState.checkError("MpTexture.createGlTexture() \"$name\" $width" + "x" + "$height")
        }

        // No size check when flag 2 is set and none of the flags 0x2d
        if (!(flags and 2 != 0 && flags and 0x2d == 0)) {
            var isNpot: Boolean
            // n and n-1 share no bits only when n is a power of two, e.g. 256 and 255 give 0 but
            // 300 and 299 do not; 0 counts as non power of two. The result is only logged.
            isNpot = width == 0 || (width.toUInt() and (width.toUInt() - 1u)) != 0u
            isNpot = isNpot or (height == 0 || (height.toUInt() and (height.toUInt() - 1u)) != 0u)
            if (isNpot) Log.i("MpTexture.createGlTexture() texture \"" + name + "\" size is non power of two (" + width + "x" + height + ")")
        }
        if (max(width, height) > GlCapabilities.getMaxTextureSize()) Log.w("MpTexture.createGlTexture() texture " + name + " is larger than maximum (" + width + "x" + height + ")")
        val internalFormat = format
        this.internalFormat = internalFormat
        format = toBaseFormat(internalFormat)

        // Create Texture
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        glId = ids[0]
        GLES20.glBindTexture(target, glId)
        // Alignment 1 lets rows of any byte length be read without padding, e.g. odd widths with 3
        // components.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        if (minHeight == -1) {
            GLES20.glTexImage2D(
                target, 0, this.internalFormat, width, height, 0, format, type, if (pixels != null) ByteBuffer.wrap(pixels) else null
            )
            if (Debug.enabled) {
                GlState.checkError("createGlTexture() \"$name\" $width" + "x" + "$height")
            }
        } else {
            // Allocate at least minHeight rows, upload only the source rows
            height = max(height, minHeight)
            // Keeps minHeight no smaller than the source rows for later checks.
            minHeight = max(minHeight, sourceHeight)
            GLES20.glTexImage2D(target, 0, this.internalFormat, width, height, 0, format, type, null)
            // With no bitmap yet, sourceHeight is -1 and the storage stays empty.
            if (sourceHeight != -1) {
                GLES20.glTexSubImage2D(
                    target, 0, 0, 0, width, sourceHeight, format, type, if (pixels != null) ByteBuffer.wrap(pixels) else null
                )
            }
            if (Debug.enabled) {
                GlState.checkError("createGlTexture() \"$name\" $width" + "x" + "$height")
            }
        }
        // Runs while the texture is still bound, which the parameter calls and mipmap generation
        // rely on.
        applyFilters2()

        if (!registered) {
            textureManager.registerTexture(this)
            registered = true
        }
        gpuMemory += calculateMemorySize()
        textureManager.totalGpuMemory = textureManager.totalGpuMemory + gpuMemory
        return true
    }

    /**
     * Dispose instance. Clear all used data and references to be correctly collected by GC
     */
    open fun dispose() {
        // A second call does nothing; dispose does not delete the GL object, which release does.
        if (disposed) {
            return
        }
        if (hasBitmap) scheduleBitmapClear()
        onDispose()
        listener = null
        disposed = true
        textureManager.unregisterTexture(this)
    }

    protected open fun onDispose() {}

    /**
     * Uploads the bitmap at column 0, row offsetY, always as GL_RGBA with the default pixel type
     * whatever this texture's format is; the size checks only log.
     */
    fun drawSubTexture(subRsBitmap: Bitmap, offsetY: Int) {
        val w: Int = subRsBitmap.width
        val h: Int = subRsBitmap.height
        var e: String
        var isNpot: Boolean = w == 0 || (w.toUInt() and (w.toUInt() - 1u)) != 0u
        isNpot = isNpot or (h == 0 || (h.toUInt() and (h.toUInt() - 1u)) != 0u)
        if (isNpot) {
            e = "MpTexture.drawGlSubTexture() bitmap size is non power of two (" + w + "x" + h + "), parent.name=" + name
            Log.w(e)
        }
        if (max(w, h) > GlCapabilities.getMaxTextureSize()) {
            e = "MpTexture.drawGlSubTexture() texture is larger than maximum (" + w + "x" + h + "), parent.name=" + name
            Log.w(e)
        }
        if (Debug.enabled) {
            textureManager.renderer.checkContext("drawGlSubTexture()")
            GlState.checkError("MpTexture.drawGlSubTexture() parent.name=\"$name\" $w" + "x" + "$h")
        }
        // Leaves texture unit 0 active with this texture bound.
        bindToUnit(0)
        val type = GlState.defaultPixelType()
        GLES20.glTexSubImage2D(
            target, 0, 0, offsetY, w, h, GL_RGBA, type, subRsBitmap.pixels?.let { ByteBuffer.wrap(it) }
        )
        if (Debug.enabled) {
            GlState.checkError("drawGlSubTexture() parent.name=$name $w" + "x" + "$h")
        }
    }

    companion object
}
