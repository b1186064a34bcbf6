/*
 * Renders a content object offscreen into a texture sized to the viewport times this object's
 * scale, and sprite displays that texture through a PointMapper. The texture and frame buffer are
 * made on the first refreshTexture call, which is queued as a render task when the object joins
 * the stage. After that they are resized on every renderer resize. render needs that frame buffer
 * to exist, and when cached is set, leaving the stage detaches the content and disposes this
 * object.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import j6.FrameBuffer
import p5.Debug
import p5.Log

class ScreenTextureObject: DisplayObjectContainer(), Drawable2 {

    lateinit var renderTexture: MpTexture
    private var frameBuffer: FrameBuffer? = null
    val sprite = TextureImage(null)
    var content: DisplayObject? = null
    var cached = false
    private var rendering = false
    private var clearColor = 0L

    init {
        sprite.name = "texture-sprite"
    }

    private fun refreshTexture() {
        val stage = requireStage()
        val renderer = stage.renderer
        val manager = renderer.textureManager
        val width = (renderer.viewportWidth * scale).toInt()
        val height = (renderer.viewportHeight * scale).toInt()

        // The texture and its mapper are created once; later calls only resize them.
        if (!::renderTexture.isInitialized) {
            renderTexture = MpTexture("screen texture", manager, width, height, 4, 28, 0)

            val mapper = PointMapper(renderTexture)
            sprite.setRegion(mapper)
        }

        renderTexture.resize(width, height)

        val fbuffer = frameBuffer
        if (fbuffer == null) {
            val fb = FrameBuffer(renderer, width, height)
            fb.create()
            fb.unbind()

            frameBuffer = fb
        } else {
            fbuffer.resize(width, height)
        }
    }

    fun onRendererResize(e: Any?) {
        Log.info("onRendererResize()")
        refreshTexture()
    }

    override fun addChild(child: DisplayObject) {
        // Each child goes in at the sprite's current index, ahead of the sprite in the child
        // order.
        super.addChildAt(child, children.indexOf(sprite))
    }

    fun detachContent() {
        val content = this.content
        if (content != null) {
            if (content.parent == this) {
                super.removeChild(content)
            }
            this.content = null
        }
    }

    override fun render(renderer: MpPixiRenderer) {
        val content = this.content
        if (content == null) {
            return
        }
        // Throws until refreshTexture has created the frame buffer.
        val fb = checkNotNull(this.frameBuffer)

        fb.bind()
        fb.attach(0, renderTexture, true)

        if (Debug.enabled) {
            fb.debugMark("ScreenTextureObject.render()")
        }

        // clearColor is packed as ARGB; for example, 0x80FF0000 clears to r 1, g 0, b 0 and a
        // about 0.5.
        val r = (clearColor shr 16 and 0xff) / 255f
        val g = (clearColor shr 8 and 0xff) / 255f
        val b = (clearColor and 0xff) / 255f
        val a = (clearColor shr 24 and 0xff) / 255f

        GLES20.glClearColor(r, g, b, a)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        rendering = true

        renderer.beginOffscreen()
        renderer.renderChild(content)
        renderer.endOffscreen()

        rendering = false

        fb.unbind()
    }

    override fun doDispose() {
        if (::renderTexture.isInitialized) {
            renderTexture.dispose()
        }

        frameBuffer?.dispose()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val renderer = requireStage().renderer
        // Skips the refresh if the object is off the stage by the time the task runs.
        renderer.addRenderTask { if (isOnStage) refreshTexture() }

        renderer.resizeSignal().add(::onRendererResize)
    }

    override fun doStageRemoved() {
        val stage = requireStage()
        stage.renderer.resizeSignal().remove(::onRendererResize)

        // Content still parented here is detached first, and the isDisposed check keeps this to a
        // single dispose.
        if (cached && !isDisposed) {
            val content = this.content

            if (content != null) detachContent()
            dispose()
        }

        super.doStageRemoved()
    }
}
