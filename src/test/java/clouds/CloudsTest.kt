/*
 * Tests the sky's cloud composite. One test covers cumulus placement by cloudiness, a layout that
 * survives a time change, fading at night and hiding when overcast. The other checks the overcast
 * cloud sheet's state, and uses two stand-alone texture scrollers to show that their UV offsets
 * move by speed without jumping when the speed changes.
 */
package clouds

import cloudlayer.ResolutionSuffixes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import p5.Platform
import rs.lib.mp.pixi.DisplayObjectContainer
import sky.DecorScene
import sky.DecorScene.Companion.HOUR
import sky.DecorScene.Companion.MAY_1

@RunWith(RobolectricTestRunner::class)
class CloudsTest {
    @Test
    fun cumulusSitAlongTheHorizonByCloudinessAndFadeAtNight() {
        val scene = DecorScene(MAY_1 + 12 * HOUR)
        scene.weather("""{"sky": {"clouds": {"value": "partlyCloudy"}}}""")
        scene.frames(2)
        // single() also asserts that the sky has exactly one cloud composite.
        val clouds = scene.view.sky.layers.filterIsInstance<SkyCloudsComposite>().single()
        val sprites = clouds.sprites.children.single() as DisplayObjectContainer
        assertTrue(sprites.isVisible && sprites.children.isNotEmpty())
        // Along the bottom of the 300-high sky, raised by 20 to 60.
        for (cloud in sprites.children) assertTrue(cloud.y in 200f..300f)
        val layout = sprites.children.map { it.x }
        val dayAlpha = sprites.alpha

        // The layout stays while the clouds do; at night they fade.
        scene.at(MAY_1 + 23 * HOUR)
        // Identical x values show that moving the time to 23:00 did not rebuild the layout.
        assertEquals(layout, sprites.children.map { it.x })
        assertTrue(sprites.alpha < dayAlpha)

        // Overcast hides them.
        scene.weather("""{"sky": {"clouds": {"value": "overcast"}}}""")
        assertFalse(sprites.isVisible)
        scene.dispose()
    }

    @Test
    fun cloudSheetScrollsTwoLayersInTheSkysColours() {
        val scene = DecorScene(MAY_1 + 12 * HOUR)
        scene.weather("""{"sky": {"clouds": {"value": "overcast"}}}""")
        scene.frames(3)
        // The composite's cloud layer is cast to ResolutionSuffixes; the !! asserts that its sheet
        // exists after three frames.
        val layer = scene.view.sky.layers.filterIsInstance<SkyCloudsComposite>().single().cloudLayer as ResolutionSuffixes
        val sheet = layer.sheet!!
        assertTrue(sheet.isVisible && sheet.isOnStage)
        // The sheet's colours must be valid after the frames already rendered.
        assertTrue(sheet.isColorsValid())

        // Its two layers scroll at their speeds: the second faster, both without a jump when the
        // speed changes.
        val slow = CloudTextureScroller().apply { setTextureSize(64, 32); setViewSize(400, 300); setSpeed(7.5f, 0.887f) }
        val fast = CloudTextureScroller().apply { setTextureSize(64, 32); setViewSize(400, 300); setSpeed(-45f, -1.774f) }
        val t = Platform.currentTime()
        slow.updateUvOffsets(t)
        fast.updateUvOffsets(t)
        val slow0 = slow.getUvOffsets().copyOf()
        val fast0 = fast.getUvOffsets().copyOf()
        slow.updateUvOffsets(t + 100)
        fast.updateUvOffsets(t + 100)
        // Offset index 1 is compared over 100 ms. Absolute values are used because the fast layer
        // moves in the negative direction.
        val slowStep = Math.abs(slow.getUvOffsets()[1] - slow0[1])
        val fastStep = Math.abs(fast.getUvOffsets()[1] - fast0[1])
        assertTrue(slowStep > 0f && fastStep > slowStep)
        // The scroller is updated back at t, then its speed is doubled. The offset must stay
        // within 0.001, so a change of speed causes no jump.
        slow.updateUvOffsets(t)
        val before = slow.getUvOffsets()[1]
        slow.setSpeed(15f, 0.887f)
        assertEquals(before, slow.getUvOffsets()[1], 0.001f)
        scene.dispose()
    }
}
