/*
 * Renders the stage's display tree with OpenGL ES 2.0 by packing sprite and colored-quad vertices
 * into one shared mesh and issuing one draw per batch. renderFrame clears the screen and walks the
 * visible children through drawObject, which sends each node to addQuad, addTexturedSprite,
 * drawRenderable or drawCustom. The add methods append to vertexData and packedVertices while the
 * batch state (texture, blend flags, blend key, premultiplied flag, clip) still matches, and call
 * flush first otherwise. flush turns the pending quads into one indexed triangle draw with the
 * matching shader, blend function and scissor, then resets the batch. Masked objects are drawn in
 * two stencil passes, and GlObject and Drawable2 nodes flush before drawing so that earlier quads
 * stay beneath them.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import g7.HalfFloat
import j6.GlState
import j6.Position
import j6.Shader
import j6.SpriteMesh
import j6.TexCoords
import p5.Log
import p5.NativeBridge
import t3.MathUtil
import logging.Logger
import kotlin.math.max

/**
 * Batches sprites into textured quads with culling, masks, and custom draw callbacks.
 */
class SpriteBatchRenderer(
    private val renderer: MpPixiRenderer,
    private val native: NativeBridge
) {
    /**
     * Limits for one batch are 2048 quads of 4 vertices and 6 indices each, so the largest vertex
     * index, 8191, fits in a short.
     */
    companion object {
        private const val MAX_QUADS_PER_BATCH = 2048
        private const val VERTICES_PER_QUAD = 4
        private const val INDICES_PER_QUAD = 6
        /**
         * Picks (u, v) from the quad's [u1, v1, u2, v2] for each corner in vertex order: (u1,v1),
         * (u2,v1), (u2,v2), (u1,v2), matching the default corners (0,0), (w,0), (w,h), (0,h).
         */
        private val QUAD_UV_INDICES = intArrayOf(0, 1, 2, 1, 2, 3, 0, 3)

        /**
         * BLEND_MODE_NONE means no quad has set batchMode yet, so the first quad never mismatches
         * it; flush draws any mode other than BLEND_MODE_NORMAL additively.
         */
        private const val BLEND_MODE_NONE = -1
        private const val BLEND_MODE_NORMAL = 0
    }

    /**
     * Batch state of the open batch: a quad whose texture, flags, key, premultiplied flag or clip
     * differs forces a flush, which draws and then clears texture, clip and premultiplied.
     */
    private var currentTexture: MpTexture? = null
    private var batchClip: Rectangle? = null
    /**
     * Non-null only while drawObject draws a mask, so that flush picks the mask shader.
     */
    private var maskTarget: DisplayObject? = null
    private var premultiplied = false
    private var shader: Shader? = null
    private var maskShader: Shader? = null
    private var pmaShader: Shader? = null
    /**
     * drawCalls counts flushes that had quads, plus each GlObject and Drawable2 draw; quadCount
     * counts quads added this frame, culled ones excluded.
     */
    private var drawCalls = 0
    private var quadCount = 0
    /**
     * Number of quads in the open batch, which is also the slot the next quad writes to.
     */
    private var pendingQuads = 0
    private var batchMode = BLEND_MODE_NONE
    private var batchKey = -1
    /**
     * Holds two floats (x, y) per vertex after the transform; flush copies them into
     * packedVertices as raw bits.
     */
    private val vertexData = FloatArray(MAX_QUADS_PER_BATCH * VERTICES_PER_QUAD * 2)
    /**
     * Ten shorts per vertex: slots 0-3 hold the position bits written in flush, 4-5 the UV as half
     * floats, 6-7 the color multipliers and 8-9 the color offsets, with two 8-bit channels per
     * short.
     */
    private val packedVertices = ShortArray(MAX_QUADS_PER_BATCH * VERTICES_PER_QUAD * 10)
    private var redrawRequested = false
    /**
     * One mesh is shared by all batches; its attributes are position, UV and two colors, in the
     * order the packed buffer uses.
     */
    private val spriteMesh = SpriteMesh().apply {
        val positionAttributeSize = 2
        val texCoordSize = 2
        val colorSize = 4
        val floatType = GlState.floatType()
        val texCoordType = GlState.texCoordType()
        val colorType = GlState.colorType()
        attributes.add(Pair(positionAttributeSize, floatType))
        attributes.add(Pair(texCoordSize, texCoordType))
        attributes.add(Pair(colorSize, colorType))
        attributes.add(Pair(colorSize, colorType))
        indices = createIndices()
    }
    /**
     * Only addTexturedSprite and drawRenderable cull; cullRect is scratch space that
     * drawRenderable reuses.
     */
    private var cullingEnabled = true
    private val cullRect = Rectangle()
    var lastDrawCalls = 0
        private set
    var lastQuadCount = 0
        private set

    /**
     * Creates the static index buffer for the shared sprite mesh.
     */
    private fun createIndices(): ShortArray {
        val indices = ShortArray(INDICES_PER_QUAD * MAX_QUADS_PER_BATCH)
        for (i in 0 until MAX_QUADS_PER_BATCH) {
            val offset = (i * INDICES_PER_QUAD).toShort()
            // Quad i uses vertices 4i..4i+3 as the two triangles (0,1,2) and (0,2,3); for example,
            // quad 1 gives 4,5,6,4,6,7.
            val indexOffset = (i * 4).toShort()
            indices[offset + 0] = (indexOffset + 0).toShort()
            indices[offset + 1] = (indexOffset + 1).toShort()
            indices[offset + 2] = (indexOffset + 2).toShort()
            indices[offset + 3] = (indexOffset + 0).toShort()
            indices[offset + 4] = (indexOffset + 2).toShort()
            indices[offset + 5] = (indexOffset + 3).toShort()
        }
        return indices
    }

    /**
     * Draws a render-object outside of the batch.
     */
    private fun drawRenderable(glObject: GlObject) {
        // Apply culling if enabled and hitRect is available
        // A copy of the hitRect is shifted by the object's position, so the object's own rect stays
        // as it is from frame to frame.
        val rect = glObject.hitRect?.let { cullRect.also { copy -> copy.copyFrom(it) } }
        // Culls only when culling is on, the object has a hitRect and the object opts in;
        // otherwise the object is always drawn.
        if (cullingEnabled && rect != null && glObject.useCulling) {
            rect.setX(rect.x() + glObject.x)
            rect.setY(rect.y() + glObject.y)
            val bounds = glObject.rectLocalToGlobal(rect)
            // Skipped when wholly outside the view; for example, bounds at x -120 with width 100
            // end at -20, which is less than 0.
            if (bounds.x() > renderer.viewWidth() || bounds.y() > renderer.viewHeight() || bounds.x() + bounds.width() < 0 || bounds.y() + bounds.height() < 0) {
                return
            }
        }

        // Flush pending batch before custom rendering
        flush()

        // Apply clipping from renderer or render object
        val clip = checkNotNull(renderer.clipRect ?: glObject.worldClipRect)
        // An area of 0 is "no clip"; a negative width or height (disjoint clips) is an empty one,
        // whose scissor box of size 0 lets nothing through.
        val hasClip = clip.area() != 0f
        if (hasClip) {
            GlState.glEnable(GLES20.GL_SCISSOR_TEST)
            // For a projection whose y scale is -2/height this recovers the height, e.g. 800. GL
            // scissor y counts from the bottom, so a clip at y 100 with height 200 becomes 800 -
            // 100 - 200 = 500.
            val orthoHeight = MathUtil.toInt(-2.0 / renderer.projection()[5])
            val x = clip.x().toInt()
            val y = clip.y().toInt()
            val w = max(0, clip.width().toInt())
            val h = max(0, clip.height().toInt())
            GLES20.glScissor(x, orthoHeight - y - h, w, h)
        }

        // The object draws itself with the projection; the flush above keeps the earlier batched
        // quads beneath it.
        glObject.render(renderer, renderer.projection())

        if (hasClip) {
            GlState.glDisable(GLES20.GL_SCISSOR_TEST)
        }
        drawCalls++
    }

    /**
     * Draws direct children of a container into the batch.
     */
    private fun drawContainerChildren(container: DisplayObjectContainer) {
        // The child count is read once before the loop.
        val count = container.children.size
        for (childIndex in 0 until count) {
            val child = container.children[childIndex] as DisplayObject
            // A hidden child is skipped together with its whole subtree.
            if (!child.isWorldVisible()) {
                continue
            }
            drawObject(child)
        }
    }

    /**
     * Draws a custom drawable2 implementation.
     */
    private fun drawCustom(drawable: Drawable2) {
        // Flushes so that the batched quads are drawn before the custom drawing, with their own
        // clip state.
        flush()

        // Custom drawables render without the renderer's transform and clip
        val savedTransform = renderer.transform
        val savedClip = renderer.clipRect
        // Both values are restored afterwards, so later batched quads still see the renderer's
        // transform and clip.
        renderer.transform = null
        renderer.clipRect = null
        drawable.draw(renderer)
        renderer.transform = savedTransform
        renderer.clipRect = savedClip
        drawCalls++
    }

    /**
     * Adds a colored quad to the batch.
     */
    private fun addQuad(quad: ColoredQuad) {
        // The renderer's clip, when set, overrides the quad's own world clip; one of the two must
        // be non-null.
        val clip = checkNotNull(renderer.clipRect ?: quad.worldClipRect)
        val mode = quad.renderFlags
        val by = quad.blendMode
        // Any of these changes (full batch, blend flags, blend key, a premultiplied batch, or
        // another clip) ends the current batch before this quad is added. Equal clips, the empty
        // "no clip" ones too, share a batch.
        if (pendingQuads >= MAX_QUADS_PER_BATCH) {
            flush()
        } else if (batchMode != BLEND_MODE_NONE && batchMode != mode) {
            flush()
        } else if (batchKey != by) {
            flush()
        } else if (premultiplied) {
            // A premultiplied batch is always ended, so colored quads are never drawn with the
            // premultiplied shader or blend.
            flush()
        } else if (batchClip != null && batchClip != clip) {
            flush()
        }

        val vertices = quad.vertices!!
        val x0 = vertices[0]
        val y0 = vertices[1]
        val x1 = vertices[2]
        val y1 = vertices[3]
        val x2 = vertices[4]
        val y2 = vertices[5]
        val x3 = vertices[6]
        val y3 = vertices[7]
        val wt = quad.worldTransform
        var a: Float
        var b: Float
        var c: Float
        var d: Float
        var tx: Float
        var ty: Float
        // Composes the renderer's 2x3 affine t with the quad's world transform wt (row-major a, b,
        // tx, c, d, ty) as t·wt, so the quad is placed by wt first and then by t.
        if (renderer.transform != null) {
            val t = renderer.transform!!
            a = t[0] * wt[0] + t[1] * wt[3]
            b = t[0] * wt[1] + t[1] * wt[4]
            tx = t[0] * wt[2] + t[1] * wt[5] + t[2]
            c = t[3] * wt[0] + t[4] * wt[3]
            d = t[3] * wt[1] + t[4] * wt[4]
            ty = t[3] * wt[2] + t[4] * wt[5] + t[5]
        } else {
            a = wt[0]
            b = wt[1]
            tx = wt[2]
            c = wt[3]
            d = wt[4]
            ty = wt[5]
        }
        val alpha = quad.worldAlpha
        val cIndex = quad.colorMultipliers
        // Colored quads zero the color multiplier slots and put their color into the offset slots
        val vIndex = pendingQuads * 10 * 4 + 4 + 2
        val floatIndex = pendingQuads * 2 * 4
        vertexData[floatIndex + 0] = a * x0 + b * y0 + tx
        vertexData[floatIndex + 1] = c * x0 + d * y0 + ty
        packedVertices[vIndex + 0] = 0
        packedVertices[vIndex + 1] = 0
        // Each channel is scaled to 0..255 with only its low 8 bits kept, two channels per short:
        // r 1.0 and g 0.5 give 255 | (127 shl 8) = 32767. Only alpha is multiplied by worldAlpha.
        val rg0 = ((cIndex[0] * 255f).toInt() and 0xFF) or (((cIndex[1] * 255f).toInt() and 0xFF) shl 8)
        packedVertices[vIndex + 2] = rg0.toShort()
        val ba0 = ((cIndex[2] * 255f).toInt() and 0xFF) or (((cIndex[3] * alpha * 255f).toInt() and 0xFF) shl 8)
        packedVertices[vIndex + 3] = ba0.toShort()

        vertexData[floatIndex + 2] = a * x1 + b * y1 + tx
        vertexData[floatIndex + 3] = c * x1 + d * y1 + ty
        packedVertices[vIndex + 10 + 0] = 0
        packedVertices[vIndex + 10 + 1] = 0
        val rg1 = ((cIndex[4] * 255f).toInt() and 0xFF) or (((cIndex[5] * 255f).toInt() and 0xFF) shl 8)
        packedVertices[vIndex + 10 + 2] = rg1.toShort()
        val ba1 = ((cIndex[6] * 255f).toInt() and 0xFF) or (((cIndex[7] * alpha * 255f).toInt() and 0xFF) shl 8)
        packedVertices[vIndex + 10 + 3] = ba1.toShort()

        vertexData[floatIndex + 4] = a * x2 + b * y2 + tx
        vertexData[floatIndex + 5] = c * x2 + d * y2 + ty
        packedVertices[vIndex + 20 + 0] = 0
        packedVertices[vIndex + 20 + 1] = 0
        val rg2 = ((cIndex[8] * 255f).toInt() and 0xFF) or (((cIndex[9] * 255f).toInt() and 0xFF) shl 8)
        packedVertices[vIndex + 20 + 2] = rg2.toShort()
        val ba2 = ((cIndex[10] * 255f).toInt() and 0xFF) or (((cIndex[11] * alpha * 255f).toInt() and 0xFF) shl 8)
        packedVertices[vIndex + 20 + 3] = ba2.toShort()

        vertexData[floatIndex + 6] = a * x3 + b * y3 + tx
        vertexData[floatIndex + 7] = c * x3 + d * y3 + ty
        packedVertices[vIndex + 30 + 0] = 0
        packedVertices[vIndex + 30 + 1] = 0
        val rg3 = ((cIndex[12] * 255f).toInt() and 0xFF) or (((cIndex[13] * 255f).toInt() and 0xFF) shl 8)
        packedVertices[vIndex + 30 + 2] = rg3.toShort()
        val ba3 = ((cIndex[14] * 255f).toInt() and 0xFF) or (((cIndex[15] * alpha * 255f).toInt() and 0xFF) shl 8)
        packedVertices[vIndex + 30 + 3] = ba3.toShort()

        // Records the batch keys; currentTexture stays as it was.
        batchMode = mode
        batchClip = clip
        batchKey = by
        pendingQuads++
        quadCount++
    }

    /**
     * Adds a textured quad to the batch.
     */
    private fun addTexturedSprite(image: TextureImage) {
        // Apply culling if enabled
        if (cullingEnabled) {
            // Culls on the image's full width-by-height rectangle mapped to global space, with a
            // new Rectangle made on each call.
            val bounds = image.rectLocalToGlobal(Rectangle(0f, 0f, image.width, image.height))
            if (bounds.x() > renderer.viewWidth() || bounds.y() > renderer.viewHeight() || bounds.x() + bounds.width() < 0 || bounds.y() + bounds.height() < 0) {
                return
            }
        }

        val region = checkNotNull(image.region)
        val rect = region.rect()
        val blend = image.getBlendMode()
        val clip = checkNotNull(renderer.clipRect ?: image.worldClipRect)
        val mpTexture = region.texture()
        val mode = image.renderFlags
        // The batch's premultiplied flag is taken from isTextureDisposed; flush uses it to choose
        // the PMA shader and the source blend factor.
        val texturePremultiplied = image.isTextureDisposed

        val currentClip = batchClip

        var needsFlush = false
        if (pendingQuads >= MAX_QUADS_PER_BATCH) {
            needsFlush = true
        } else if (currentTexture != null && currentTexture !== mpTexture) {
            needsFlush = true
        } else if ((batchMode != BLEND_MODE_NONE && batchMode != mode) || batchKey != blend) {
            needsFlush = true
        } else if ((premultiplied) != texturePremultiplied) {
            needsFlush = true
        } else if (currentClip != null && currentClip != clip) {
            needsFlush = true
        }

        if (needsFlush) {
            flush()
        }

        var vertices: Array<Position>
        // Custom vertices replace the default rectangle of the region's width and height.
        if (image.getVertices() != null) {
            val v = image.getVertices()!!
            vertices = arrayOf(
                Position(v[0], v[1]),
                Position(v[2], v[3]),
                Position(v[4], v[5]),
                Position(v[6], v[7])
            )
        } else {
            vertices = arrayOf(
                Position(0f, 0f),
                Position(rect.width(), 0f),
                Position(rect.width(), rect.height()),
                Position(0f, rect.height())
            )
        }

        // Converts the pixel rect to 0..1 coordinates; for example, a 256-wide texture with rect x
        // 64 and width 32 gives u1 0.25 and u2 0.375.
        val widthFactor = 1f / mpTexture.width
        val heightFactor = 1f / mpTexture.height
        val coords = TexCoords(
            u1 = rect.x() * widthFactor,
            v1 = rect.y() * heightFactor,
            u2 = (rect.x() + rect.width()) * widthFactor,
            v2 = (rect.y() + rect.height()) * heightFactor
        )
        // Flip V unless the texture is bitmap-backed.
        if (!mpTexture.hasBitmap) {
            coords.v1 = 1f - coords.v1
            coords.v2 = 1f - coords.v2
        }
        val quadUvs = shortArrayOf(
            HalfFloat.toHalfFloat(coords.u1),
            HalfFloat.toHalfFloat(coords.v1),
            HalfFloat.toHalfFloat(coords.u2),
            HalfFloat.toHalfFloat(coords.v2),
        )
        val wt = image.worldTransform
        // Dividing only the linear part by downscaleFactor scales the quad by its inverse around
        // its origin, so a factor of 0.5 makes a 64-wide region span 128 units.
        val rawScale = mpTexture.downscaleFactor
        var a: Float
        var b: Float
        var tx: Float
        var c: Float
        var d: Float
        var ty: Float
        if (renderer.transform != null) {
            val t = renderer.transform!!
            a = (t[0] * wt[0] + t[1] * wt[3]) / rawScale
            b = (t[0] * wt[1] + t[1] * wt[4]) / rawScale
            tx = t[0] * wt[2] + t[1] * wt[5] + t[2]
            c = (t[3] * wt[0] + t[4] * wt[3]) / rawScale
            d = (t[3] * wt[1] + t[4] * wt[4]) / rawScale
            ty = t[3] * wt[2] + t[4] * wt[5] + t[5]
        } else {
            a = wt[0] / rawScale
            b = wt[1] / rawScale
            tx = wt[2]
            c = wt[3] / rawScale
            d = wt[4] / rawScale
            ty = wt[5]
        }
        // Points at slot 4 of this quad's first vertex, where the UV starts.
        var vIndex = pendingQuads * 10 * 4 + 4
        var floatIndex = pendingQuads * 2 * 4

        val cIndex = image.getColorMultipliers()
        val offsets = image.colorOffsets
        // Vertex alpha combines worldAlpha with the renderer's globalAlpha, unlike in addQuad.
        val alpha = image.worldAlpha * renderer.globalAlpha
        // Logs the sprite and its parent, then throws; if the sprite has no parent, checkNotNull
        // throws first.
        if (pendingQuads > 50000 || vIndex > 100000) {
            Logger.logInt("vIndex", vIndex)
            Logger.logInt("quadCount", pendingQuads)
            Logger.logString("sprite.name", image.name)
            Logger.logString("sprite", image.toString())
            Logger.logString("parent.name", checkNotNull(image.parent).name)
            Logger.logString("parent", image.parent.toString())
            throw IllegalStateException("Too much to render")
        }
        for (vertexIndex in 0 until 4) {
            val vertex = vertices[vertexIndex].xy()
            vertexData[floatIndex + 0] = vertex[0] * a + vertex[1] * b + tx
            vertexData[floatIndex + 1] = vertex[0] * c + vertex[1] * d + ty
            packedVertices[vIndex + 0] = quadUvs[QUAD_UV_INDICES[vertexIndex * 2 + 0]]
            packedVertices[vIndex + 1] = quadUvs[QUAD_UV_INDICES[vertexIndex * 2 + 1]]
            val col0 = vertexIndex * 4 + 0
            val col1 = vertexIndex * 4 + 1
            val col2 = vertexIndex * 4 + 2
            val col3 = vertexIndex * 4 + 3
            // Multipliers go to slots 6-7 and offsets to 8-9, packed as in addQuad; only the
            // multiplier's alpha is scaled by alpha.
            val col0Packed = ((cIndex[col0] * 255f).toInt() and 0xFF) or (((cIndex[col1] * 255f).toInt() and 0xFF) shl 8)
            packedVertices[vIndex + 2] = col0Packed.toShort()
            val col1Packed = ((cIndex[col2] * 255f).toInt() and 0xFF) or (((cIndex[col3] * alpha * 255f).toInt() and 0xFF) shl 8)
            packedVertices[vIndex + 3] = col1Packed.toShort()

            val off0 = ((offsets[col0] * 255f).toInt() and 0xFF) or (((offsets[col1] * 255f).toInt() and 0xFF) shl 8)
            packedVertices[vIndex + 4] = off0.toShort()
            val off1 = ((offsets[col2] * 255f).toInt() and 0xFF) or (((offsets[col3] * 255f).toInt() and 0xFF) shl 8)
            packedVertices[vIndex + (2 + 2 + 1)] = off1.toShort()
            // Moves on to the next vertex's UV slot.
            vIndex += 5 + 5

            floatIndex += 2
        }

        currentTexture = mpTexture
        batchMode = mode
        batchKey = blend
        batchClip = clip
        premultiplied = texturePremultiplied
        pendingQuads++
        quadCount++
    }

    /**
     * Lazily creates the standard sprite shader.
     */
    private fun getShader(): Shader {
        // Each shader variant is built on the first call that needs it and then reused.
        if (shader == null) {
            shader = createShader(pma = false, withDiscard = false)
        }
        return shader!!
    }

    /**
     * Lazily creates the premultiplied-alpha shader variant.
     */
    private fun getPmaShader(): Shader {
        if (pmaShader == null) {
            pmaShader = createShader(pma = true, withDiscard = false)
        }
        return pmaShader!!
    }

    /**
     * Lazily creates the mask-write shader variant.
     */
    private fun getMaskShader(): Shader {
        if (maskShader == null) {
            maskShader = createShader(pma = false, withDiscard = true)
        }
        return maskShader!!
    }

    /**
     * Creates a shader variant with the requested defines.
     */
    private fun createShader(pma: Boolean, withDiscard: Boolean): Shader {
        val defines = mutableSetOf<String>()
        if (withDiscard) defines.add("WITH_DISCARD")
        if (pma) defines.add("PMA")
        // Every variant loads the same source file; only the WITH_DISCARD and PMA defines differ.
        return renderer.shaderFactory().loadShader(renderer, "shaders/render_batch.glsl", defines)
    }

    fun requestRedraw() {
        redrawRequested = true
    }

    val isRedrawRequested: Boolean
        get() = redrawRequested

    /**
     * Flushes pending quads to the GPU as a single draw call.
     */
    fun flush() {
        // With nothing pending there is no draw, and the batch state such as clip and texture is
        // kept.
        if (pendingQuads == 0) return

        val texture = currentTexture
        if (texture != null) {
            // A texture with no GL object drops the pending quads undrawn, and no draw call is
            // counted.
            if (!texture.isGlCreated) {
                pendingQuads = 0
                currentTexture = null
                batchClip = null
                return
            }
            texture.bindToUnit(0)
        }

        drawCalls++

        GlState.glEnable(GLES20.GL_BLEND)
        // Uses an additive blend for every mode except BLEND_MODE_NORMAL. Normal mode uses
        // source-over, with a separate alpha factor (1, GL_ONE) when the renderer asks for one, or
        // a GL_ONE source factor for premultiplied textures.
        if (batchMode != BLEND_MODE_NORMAL) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
        } else {
            if (renderer.usesSeparateBlend()) {
                GLES20.glBlendFuncSeparate(
                    GLES20.GL_SRC_ALPHA,
                    GLES20.GL_ONE_MINUS_SRC_ALPHA,
                    1,
                    GLES20.GL_ONE_MINUS_SRC_ALPHA
                )
            } else {
                val srcBlend = if (premultiplied) GLES20.GL_ONE else GLES20.GL_SRC_ALPHA
                GLES20.glBlendFunc(srcBlend, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            }
        }
        // Uses the same scissor mapping as drawRenderable; a zero-area clip leaves scissoring off.
        batchClip?.let { clip ->
            if (clip.area() != 0f) {
                val orthoHeight = MathUtil.toInt(-2.0 / renderer.projection()[5])
                val x = clip.x().toInt()
                val y = clip.y().toInt()
                val w = max(0, clip.width().toInt())
                val h = max(0, clip.height().toInt())
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
                GLES20.glScissor(x, orthoHeight - y - h, w, h)
            }
        }

        // While a mask is drawn its quads take the mask shader, which drops clear pixels.
        val activeShader = if (maskTarget != null) getMaskShader() else if (premultiplied) getPmaShader() else getShader()
        activeShader.use()
        activeShader.setUniformMatrix(0, renderer.projection(), 1)
        // Write each vertex position as raw float bits into the packed vertex buffer
        val count = pendingQuads * VERTICES_PER_QUAD
        // Writes each position into slots 0-3 of its 10-short vertex as float bits, low 16 bits
        // first; for example, 1.0f (0x3F800000) gives 0x0000 and then 0x3F80.
        for (vertexIndex in 0 until count) {
            val i = vertexIndex * 2
            val vertexX = java.lang.Float.floatToRawIntBits(vertexData[i + 0])
            val vertexY = java.lang.Float.floatToRawIntBits(vertexData[i + 1])
            val iV = vertexIndex * 10
            packedVertices[iV + 0] = (vertexX and 0xFFFF).toShort()
            packedVertices[iV + 1] = (vertexX shr 16).toShort()
            packedVertices[iV + 2] = ((vertexY and 0xFFFF).toShort())
            packedVertices[iV + 3] = (vertexY shr 16).toShort()
        }
        // Draws pendingQuads*6 indices over pendingQuads*40 shorts of vertex data.
        spriteMesh.draw(packedVertices, null, GLES20.GL_TRIANGLES, pendingQuads * INDICES_PER_QUAD, pendingQuads * 10 * 4)
        if (batchClip != null && batchClip!!.area() != 0f) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }
        // batchMode and batchKey are kept, so the next quad is compared against them.
        pendingQuads = 0
        currentTexture = null
        batchClip = null
        premultiplied = false
    }

    /**
     * Renders a full frame: clears background, draws visible children, flushes, and ends the frame.
     */
    fun renderFrame() {
        val stage = checkNotNull(renderer.stage())
        quadCount = 0

        GLES20.glClearColor(
            stage.getBackgroundRgb()[0],
            stage.getBackgroundRgb()[1],
            stage.getBackgroundRgb()[2],
            1f
        )
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // Reset per-frame statistics and render children
        lastDrawCalls = drawCalls
        drawCalls = 0

        val count = stage.children.size
        for (childIndex in 0 until count) {
            val child = stage.children[childIndex] as DisplayObject
            if (!child.isWorldVisible()) {
                continue
            }
            drawObject(child)
        }

        // Draws the last open batch before the frame ends.
        flush()
        renderer.endFrame()
        lastQuadCount = quadCount
        quadCount = 0
    }

    /**
     * Draws a display object subtree with masks, custom draw commands, and batching.
     */
    fun drawObject(dob: DisplayObject) {
        val mask = dob.mask
        if (mask != null) {
            flush()
            // Mask pass: clears the stencil, blocks color writes except alpha, and increments the
            // stencil for each fragment that the mask shader does not discard.
            GlState.glClear(GLES20.GL_STENCIL_BUFFER_BIT)
            GLES20.glColorMask(false, false, false, true)
            GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_INCR)
            GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0, 0)
            GlState.glEnable(GLES20.GL_STENCIL_TEST)
            getMaskShader().use()
            maskTarget = mask
            drawObject(mask)
            flush()
            maskTarget = null
            GLES20.glColorMask(true, true, true, true)
            // Content pass: fragments pass where 0 is less than the stencil value, which is where
            // the mask drew.
            GLES20.glStencilFunc(GLES20.GL_LESS, 0, -1)
            val glError = GLES20.glGetError()
            if (glError != GLES20.GL_NO_ERROR) {
                Log.error("Error: ${GLES20.glGetString(glError)}")
            }

        }

        // Leaf kinds draw themselves first; a Drawable2 or a container's children are drawn after,
        // so the children cover their parent.
        if (dob is ColoredQuad) {
            addQuad(dob)
        } else if (dob is TextureImage) {
            addTexturedSprite(dob)
        } else if (dob is GlObject) {
            drawRenderable(dob)
        }
        if (dob is Drawable2) {
            drawCustom(dob)
        } else if (dob is DisplayObjectContainer) {
            drawContainerChildren(dob)
        }
        // Flushes the masked content while the stencil test is still on, then turns the test off.
        if (mask != null) {
            flush()
            GlState.glDisable(GLES20.GL_STENCIL_TEST)
        }
        if (mask != null) {
            maskTarget = null
            flush()
        }
    }
}
