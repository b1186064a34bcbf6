/*
 * Two Robolectric tests of visual effects. A spark field is set up, added to the main screen
 * fixture's screen, started, stepped by frames and then stopped. A gradient cover is drawn on a GL
 * test stage through a sprite batch, which checks both its draw count and the error raised for a
 * direction its shader lacks.
 */
package app.weatherui

import app.MainScreenFixture
import landscape.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import p5.NativeBridge
import rs.lib.mp.pixi.GlTestStage
import rs.lib.mp.pixi.SpriteBatchRenderer

@RunWith(RobolectricTestRunner::class)
class EffectsTest {
    @Test
    fun sparksTwinkleUntilTheyStop() {
        val f = MainScreenFixture()
        val field = SparkField(LandscapeContext())
        field.width = 200f
        field.height = 100f
        field.sparkSymbol = "spark"
        f.screen.addChild(field)
        field.start()
        f.frames(10)
        assertTrue(field.children.size > 1)
        for (spark in field.children) {
            // Every spark keeps an alpha between 0 and the field's alphaScale, and a position
            // inside the 200 by 100 area set above.
            assertTrue(spark.alpha in 0f..field.alphaScale)
            assertTrue(spark.x in 0f..field.width && spark.y in 0f..field.height)
        }
        field.stop()
        // Stopping also takes the field off the screen, so its parent becomes null.
        assertNull(field.parent)
        f.close()
    }

    @Test
    fun gradientCoverDrawsWithItsShader() {
        val gl = GlTestStage()
        val cover = SmoothGradientCover()
        cover.setSize(100, 50)
        cover.setDirection(3)
        gl.stage.addChild(cover)
        val batch = SpriteBatchRenderer(gl.renderer, object : NativeBridge {})
        // The count of a frame is kept when the next one starts.
        batch.renderFrame()
        // Two frames are rendered so that lastDrawCalls holds one whole frame; the cover alone
        // then costs exactly one draw call.
        batch.renderFrame()
        assertEquals(1, batch.lastDrawCalls)

        // The shader has only the downward and the upward fade.
        cover.dispose()
        val wrong = SmoothGradientCover()
        wrong.setDirection(5)
        gl.stage.addChild(wrong)
        // The stage still holds the cover with direction 5, so the next render throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { batch.renderFrame() }
    }
}
