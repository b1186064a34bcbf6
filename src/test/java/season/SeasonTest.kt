package season

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Rectangle
import sky.DecorScene
import sky.DecorScene.Companion.HOUR
import sky.DecorScene.Companion.MAY_1

@RunWith(RobolectricTestRunner::class)
class SeasonTest {
    @Test
    fun theGroundDarkensAtNightAndTellsOfTaps() {
        val ground = SeasonGroundPart("ground", 300f)
        ground.interactive = true
        ground.hitRect = Rectangle(0f, 300f, 400f, 300f)
        val scene = DecorScene(MAY_1 + 12 * HOUR, ground,
            tree = """{"children": [{"name": "ground", "keyed": "true", "children": [{"name": "body"}, {"name": "snow"}]}]}""")
        val body = ground.container.getChildByName("body")
        val snow = ground.container.getChildByName("snow")
        assertFalse(snow.isVisible)
        val noon = body.getColorTransform()!![0]

        // The ground is darker at night.
        scene.at(MAY_1 + 23 * HOUR)
        assertTrue(body.getColorTransform()!![0] < noon)

        val taps = ArrayList<InputEvent>()
        ground.touchEvents.add { e: InputEvent -> taps.add(e) }
        scene.gl.stage.dispatchRsEvent(InputEvent(InputEvent.DOWN, 100f, 400f), 0)
        scene.gl.stage.dispatchRsEvent(InputEvent(InputEvent.UP, 100f, 400f), 10)
        assertEquals(1, taps.size)
        scene.dispose()
    }
}
