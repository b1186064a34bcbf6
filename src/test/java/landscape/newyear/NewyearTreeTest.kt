package landscape.newyear

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import sky.DecorScene
import sky.DecorScene.Companion.HOUR
import sky.DecorScene.Companion.MAY_1
import yo.lib.mp.gl.sound.SoundManager

@RunWith(RobolectricTestRunner::class)
class NewyearTreeTest {
    private val ballColors = setOf(0xD62C2C, 0x952BC2, 0xD91C73, 0xE59902, 0xFFE034, 0x67A461, 0x2F45D8, 0x2987C9, 0xFFFFFF)

    @Test
    fun treeShowsInTheHolidayWithBallsGarlandAndANightStarThatATapTurnsOff() {
        val app = RuntimeEnvironment.getApplication()
        val part = NewyearTreeLandscape(1f, "newyearTree", null)
        // 20 December, night: the holiday lights are on, so the tree shows.
        val scene = DecorScene(MAY_1 + (233 * 24 + 22) * HOUR, part)
        scene.context.soundManager = SoundManager(app)
        assertTrue(scene.context.lightSwitch.isOn())
        val tree = part.container.children.single() as DisplayObjectContainer
        assertEquals("newyearTree", tree.name)

        // Each ball takes a colour of the palette.
        for (group in listOf("ballsFront", "ballsBack")) {
            for (ball in (tree.getChildByName(group) as DisplayObjectContainer).children) {
                val ct = (ball as DisplayObjectContainer).getChildByName("color").getColorTransform()!!
                val color = ((ct[4] * 255).toInt() shl 16) or ((ct[5] * 255).toInt() shl 8) or (ct[6] * 255).toInt()
                assertTrue(color in ballColors)
            }
        }

        // At night the star shows and the garland's bulbs glow in waves.
        val starNight = tree.getChildByName("starNight")
        assertTrue(starNight.isVisible)
        val bulb = (tree.getChildByName("garland") as DisplayObjectContainer).children.first()
        val glow = bulb.getColorTransform()!![0]
        scene.frames(5, 200)
        assertNotEquals(glow, bulb.getColorTransform()!![0], 0.0001f)

        // A tap turns the star off with a light switch's click.
        scene.gl.stage.dispatchRsEvent(InputEvent(InputEvent.DOWN, 20f, 30f), 0)
        scene.gl.stage.dispatchRsEvent(InputEvent(InputEvent.UP, 20f, 30f), 10)
        assertFalse(starNight.isVisible)
        assertTrue(File(app.cacheDir, "sound/core/light_switch_1.ogg").isFile)

        // After the holiday the lights are off and the tree goes.
        scene.at(MAY_1 + (262 * 24 + 12) * HOUR)
        assertFalse(scene.context.lightSwitch.isOn())
        assertTrue(part.container.children.isEmpty())
        scene.dispose()
    }
}
