package rs.lib.mp.pixi

import glshadow.GlDeviceShadow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import p5.NativeBridge

@RunWith(RobolectricTestRunner::class)
class SpriteBatchRendererTest {
    @Test
    fun batchesSpritesAndQuadsWithClipsAndMasks() {
        val gl = GlTestStage()
        val atlas = TextureAtlas(gl.texture(), GlTestStage.atlas("a 0 0 16 16", "b 16 0 16 16"), 0)
        val stage = gl.stage
        stage.addChild(atlas.requireBitmap("a"))
        stage.addChild(atlas.requireBitmap("b").also { it.x = 20f })
        // Off screen: culled.
        stage.addChild(atlas.requireBitmap("a").also { it.x = 5000f })
        stage.addChild(ColoredQuad().also { it.setSize(10f, 10f); it.color = 0xff0000 })
        val clipped = DisplayObjectContainer()
        clipped.clipRect = Rectangle(0f, 0f, 8f, 8f)
        clipped.addChild(atlas.requireBitmap("a"))
        stage.addChild(clipped)
        val overlapping = DisplayObjectContainer()
        overlapping.clipRect = Rectangle(4f, 4f, 8f, 8f)
        overlapping.addChild(atlas.requireBitmap("a"))
        // A clip beside its parent's clips everything under it.
        val outside = DisplayObjectContainer()
        outside.clipRect = Rectangle(20f, 0f, 8f, 8f)
        val hidden = atlas.requireBitmap("b")
        outside.addChild(DisplayObjectContainer().also { it.addChild(hidden) })
        overlapping.addChild(outside)
        stage.addChild(overlapping)
        val masked = DisplayObjectContainer()
        masked.mask = ColoredQuad().also { it.setSize(4f, 4f) }
        masked.addChild(atlas.requireBitmap("b"))
        stage.addChild(masked)

        val batch = SpriteBatchRenderer(gl.renderer, object : NativeBridge {})
        batch.renderFrame()
        // Draw calls are counted into the next frame's figure.
        GlDeviceShadow.drawPrograms.clear()
        batch.renderFrame()
        assertEquals(Rectangle(20f, 4f, -8f, 4f), hidden.worldClipRect)
        assertEquals(8, batch.lastQuadCount)
        // The two unclipped sprites share a draw; the quad, each clipped sprite (overlapping clips
        // too), the mask and the masked sprite each take one.
        assertEquals(7, batch.lastDrawCalls)
        // The mask draws with its own shader, which drops clear pixels.
        assertEquals(2, GlDeviceShadow.drawPrograms.size)
    }

    @Test
    fun aTransformKeepsADownscaledTexturesScaleAndCullingKeepsTheHitRect() {
        val gl = GlTestStage()
        // A texture stored at half size, as one over the device's size limit is.
        val texture = gl.texture().also { MpTexture::class.java.getDeclaredField("downscaleFactor").apply { isAccessible = true }.setFloat(it, 0.5f) }
        gl.stage.addChild(TextureAtlas(texture, GlTestStage.atlas("a 0 0 16 16"), 0).requireBitmap("a"))
        val line = LineObject()
        line.x = 10f
        line.hitRect = Rectangle(0f, 0f, 50f, 20f)
        gl.stage.addChild(line)
        val batch = SpriteBatchRenderer(gl.renderer, object : NativeBridge {})
        val vertices = SpriteBatchRenderer::class.java.getDeclaredField("vertexData").also { it.isAccessible = true }.get(batch) as FloatArray
        batch.renderFrame()
        // It draws at double scale: its second corner at x 32.
        assertEquals(32f, vertices[2])
        gl.renderer.transform = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f)
        batch.renderFrame()
        assertEquals(32f, vertices[2])
        assertEquals(Rectangle(0f, 0f, 50f, 20f), line.hitRect)
    }

    @Test
    fun drawsGlObjectsAndOffscreenContent() {
        val gl = GlTestStage()
        val border = FrameBorder()
        border.width = 50f
        border.height = 20f
        border.color = 0x00ff00
        gl.stage.addChild(border)
        val screen = ScreenTextureObject()
        screen.scale = 0.5f
        screen.content = ColoredQuad().also { it.setSize(10f, 10f) }
        gl.stage.addChild(screen)

        // The first frame makes the offscreen texture on the GL thread, the second draws into it.
        gl.renderer.onDrawFrame(null)
        val batch = SpriteBatchRenderer(gl.renderer, object : NativeBridge {})
        batch.renderFrame()
        batch.renderFrame()
        assertEquals(200, screen.renderTexture.width)
        assertEquals(300, screen.renderTexture.height)
        // Four border segments and the offscreen pass.
        assertEquals(5, batch.lastDrawCalls)
    }
}
