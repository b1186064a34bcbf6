/*
 * Draws a straight segment from start to end as a quad of two triangles, in a flat color taken
 * from the color transform and alpha. doInit creates the shader, fills the vertices and uploads
 * the indices. doRender recomputes the four corners on every frame, so changes to start, end or
 * lineWidth show on the next draw.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import j6.GlState
import j6.Position
import j6.SpriteMesh

class LineObject : GlObject() {
    companion object {

    }

    private val vertices = FloatArray(8)
    /**
     * Two triangles, 0-1-2 and 2-3-0, cover the quad whose corners updateVertices writes in order
     * around its edge.
     */
    private val indices = shortArrayOf(
        0, 1, 2,
        2, 3, 0
    )
    private val buffer = SpriteMesh()

    var start = Position()
    var end = Position()

    var lineWidth = 1f

    init {
        val color = 0x317eba
        setColor(color)

        val floatType = GlState.getFloatType()
        buffer.attributes.add(Pair(2, floatType)) // position
    }

    private fun updateVertices() {
        val delta = end.subtract(start)
        // The perpendicular to delta, scaled by lineWidth; each end is pushed both ways along it
        // to give the four corners.
        val normal = Position(delta[1], -delta[0])
        normal.scale(lineWidth)


        val vertex0 = start.subtract(normal)
        vertices[0] = vertex0[0]
        vertices[1] = vertex0[1]

        val vertex1 = start.add(normal)
        vertices[2] = vertex1[0]
        vertices[3] = vertex1[1]

        val vertex2 = end.add(normal)
        vertices[4] = vertex2[0]
        vertices[5] = vertex2[1]

        val vertex3 = end.subtract(normal)
        vertices[6] = vertex3[0]
        vertices[7] = vertex3[1]
    }

    public override fun doDispose() {
        if (isGlInitialized) {
            buffer.dispose()
        }
        super.doDispose()
    }

    public override fun doInit() {
        shader = this.renderer.shaderManager().createShader(this.renderer, "shaders/simple.glsl")
        updateVertices()
        buffer.setIndices(indices)
    }

    public override fun doRender(transform: FloatArray) {
        if (!isGlInitialized) return
        val shader = requireShader()
        shader.bind()
        shader.setUniformMatrix("uMVMatrix", transform, count = 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val colorTransform = requestColorTransform()
        shader.setUniformVector("col", floatArrayOf(colorTransform[4], colorTransform[5], colorTransform[6], alpha), count = 1)
        updateVertices()
        buffer.draw(vertices, null, 4)
    }
}
