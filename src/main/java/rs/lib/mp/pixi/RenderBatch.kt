/*
 * Draws a set of points as one textured, color-transformed mesh. Each point is packed with a
 * texture point, a color mask and a color offset into half-float vertex data, which doRender
 * rebuilds before each draw. Texture points come from mapping offsets through mapper, whose
 * texture is bound to unit 0 and is also disposed with the batch. doInit creates the shader and
 * builds the data once.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import g7.HalfFloat
import j6.GlState
import j6.Position
import j6.SpriteMesh
import j6.TexCoords

class RenderBatch : GlObject() {
    companion object {

    }

    /**
     * Twelve half-float shorts per point, laid out in the attribute order set in init; it is
     * reallocated only when the point count changes.
     */
    private var vertexData = ShortArray(0)
    private val buffer = SpriteMesh()
    var mapper: PointMapper? = null

    var points: Array<Position> = emptyArray()
    var offsets: Array<Position> = emptyArray()

    // The accessor forms of the properties above, which callers use; the vertices are the points.
    @JvmName("getPointsFn") fun getPoints(): Array<Position> = points
    @JvmName("setPointsFn") fun setPoints(value: Array<Position>) { points = value }
    @JvmName("setOffsetsFn") fun setOffsets(value: Array<Position>) { offsets = value }
    fun getVertices(): Array<Position> = points

    init {
        val color = 0x317eba
        setColor(color)

        buffer.allocate(6)
        val halfFloatType = GlState.getHalfFloatType()

        buffer.attributes.add(Pair(2, halfFloatType)) // position
        buffer.attributes.add(Pair(2, halfFloatType)) // texture point
        buffer.attributes.add(Pair(4, halfFloatType)) // color mask
        buffer.attributes.add(Pair(4, halfFloatType)) // color offset
    }

    private fun updateVertices() {
        val length = points.size
        // Fewer than three points throws IllegalStateException, both at init and on every render.
        check(length > 2)

        // Mismatched offsets are replaced by zeros, one per point, so offsets set with a different
        // length than points are dropped.
        if (points.size != offsets.size) offsets = Array(length) { Position(0f, 0f) }

        val colorTransform = requestColorTransform()
        // The mask's alpha is scaled by the object's alpha, while the offset keeps its own alpha.
        val colorMask = TexCoords(colorTransform[0], colorTransform[1], colorTransform[2], colorTransform[3] * alpha)
        val colorOffset = TexCoords(colorTransform[4], colorTransform[5], colorTransform[6], colorTransform[7])

        // 12 half-floats per vertex
        val size = points.size * 12
        if (vertexData.size != size) vertexData = ShortArray(size)

        for (i in points.indices) {
            val offset = i * 12

            // Without a mapper, every texture point is (0, 0).
            val offsetPoint = mapper?.map(offsets[i]) ?: Position(0f, 0f)

            vertexData[offset+0] = HalfFloat.fromFloat(points[i][0])
            vertexData[offset+1] = HalfFloat.fromFloat(points[i][1])

            vertexData[offset+2] = HalfFloat.fromFloat(offsetPoint[0])
            vertexData[offset+3] = HalfFloat.fromFloat(offsetPoint[1])

            vertexData[offset+4] = HalfFloat.fromFloat(colorMask.r)
            vertexData[offset+5] = HalfFloat.fromFloat(colorMask.g)
            vertexData[offset+6] = HalfFloat.fromFloat(colorMask.b)
            vertexData[offset+7] = HalfFloat.fromFloat(colorMask.a)

            vertexData[offset+8] = HalfFloat.fromFloat(colorOffset.r)
            vertexData[offset+9] = HalfFloat.fromFloat(colorOffset.g)
            vertexData[offset+10] = HalfFloat.fromFloat(colorOffset.b)
            vertexData[offset+11] = HalfFloat.fromFloat(colorOffset.a)
        }
    }

    public override fun doDispose() {
        if (isGlInitialized) {
            mapper?.texture?.dispose()
            buffer.dispose()
        }
        super.doDispose()
    }

    public override fun doInit() {
        shader = this.renderer.shaderManager().createShader(this.renderer, "shaders/render_batch.glsl")
        updateVertices()
    }

    public override fun doRender(transform: FloatArray) {
        if (!isGlInitialized) return

        updateVertices()

        val shader = requireShader()
        shader.bind()
        shader.setUniformMatrix("uMVMatrix", transform, count = 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        mapper?.texture?.bindToUnit(0)
        // The count is the number of vertices; for example, four points give 48 shorts and a count
        // of 4.
        buffer.draw(vertexData, vertexData.size / 12)
    }
}
