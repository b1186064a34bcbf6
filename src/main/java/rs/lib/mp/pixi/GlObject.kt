/*
 * Base for display objects drawn with their own GL shader. render calls initGl on first use, which
 * stores the renderer, listens for surface loss and runs the subclass doInit. It then combines the
 * world transform with the renderer's view transform and the projection, and hands the result to
 * doRender. A dropped surface clears isGlInitialized, so the next render runs doInit again.
 * doDispose releases the shader and the listener only while initialized.
 */
package rs.lib.mp.pixi

import j6.Shader
import rs.lib.mp.event.EventListener

abstract class GlObject: DisplayObject() {

    protected var isGlInitialized = false
    /**
     * Set only in initGl, so reading it before the first render throws.
     */
    lateinit var renderer: MpPixiRenderer

    @JvmName("getRendererFn") fun getRenderer(): MpPixiRenderer = renderer

    protected var shader: Shader? = null
    private val tempTransform = MatrixUtil.createMatrix()

    private val transpose = FloatArray(16)
    private val transform4 = FloatArray(16)

    var useCulling = true

    private fun initGl(renderer: MpPixiRenderer) {
        isGlInitialized = true
        renderer.surfaceDroppedEvent.addListener(onSurfaceDropped)
        this.renderer = renderer

        doInit()
    }

    private fun unbindSurface() {
        isGlInitialized = false
        renderer.surfaceDroppedEvent.removeListener(onSurfaceDropped)
    }

    override fun doDispose() {
        if (isGlInitialized) {
            renderer.shaderManager().release(shader, true)
            shader = null
            unbindSurface()
        }
    }

    protected abstract fun doInit()
    protected abstract fun doRender(transform: FloatArray)

    private val onSurfaceDropped = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            unbindSurface()
        }
    }

    fun render(renderer: MpPixiRenderer, projection: FloatArray) {
        if (!isGlInitialized) initGl(renderer)
        var localTransform = worldTransform

        val vt = renderer.viewTransform

        // Prepend the renderer's view transform
        if (vt != null) {
            // Both matrices are 2D affine transforms stored as [a, b, tx, c, d, ty], and the
            // product is vt × local. For example, vt [2,0,10, 0,2,20] with local [1,0,5, 0,1,0]
            // gives [2,0,20, 0,2,20].
            tempTransform[0] = vt[0] * localTransform[0] + vt[1] * localTransform[3]
            tempTransform[1] = vt[0] * localTransform[1] + vt[1] * localTransform[4]
            tempTransform[2] = vt[0] * localTransform[2] + vt[1] * localTransform[5] + vt[2]

            tempTransform[3] = vt[3] * localTransform[0] + vt[4] * localTransform[3]
            tempTransform[4] = vt[3] * localTransform[1] + vt[4] * localTransform[4]
            tempTransform[5] = vt[3] * localTransform[2] + vt[4] * localTransform[5] + vt[5]

            localTransform = tempTransform
        }

        MatrixUtil.copy(localTransform, transform4)
        MatrixUtil.transpose(transpose, 0, transform4, 0)
        MatrixUtil.multiply(transform4, projection, transpose)
        doRender(transform4)
    }

    @JvmName("isGlInitializedFn") protected fun isGlInitialized(): Boolean = isGlInitialized

    protected fun requireShader(): Shader {
        return checkNotNull(shader)
    }
}
