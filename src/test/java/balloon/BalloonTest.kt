/*
 * Tests the balloon spawner in a landscape scene at noon on 1 May with given weather. One test
 * covers wind tilt, drift, dragging by touch, disposal past the edge and the twelve-balloon
 * fiesta. The other checks that fair weather brings a balloon within simulated minutes and rain
 * brings none.
 */
package balloon

import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.InputEvent
import sky.DecorScene
import sky.DecorScene.Companion.HOUR
import sky.DecorScene.Companion.MAY_1

@RunWith(RobolectricTestRunner::class)
class BalloonTest {
    /**
     * Only Balloon children of the spawner's container are counted; any other child is ignored.
     */
    private fun balloons(spawner: BalloonSpawner) = spawner.container.children.filterIsInstance<Balloon>()

    /**
     * A landscape with balloons in the weather; the stage's shared art loaded.
     */
    private fun scene(weather: String): Pair<DecorScene, BalloonSpawner> {
        val spawner = BalloonSpawner("balloons", "ground")
        // The scene starts at noon on 1 May and is built with the spawner as its content.
        val scene = DecorScene(MAY_1 + 12 * HOUR, spawner, weather = weather, sharedArt = true)
        return scene to spawner
    }

    @Test
    fun balloonsDriftWithTheWindLeaveAtTheEdgeAndCanBeDragged() {
        val (scene, spawner) = scene("""{"temperature": {"value": 12}, "wind": {"speed": {"value": 5}}}""")
        val others = balloons(spawner).toSet()
        spawner.specialEvent("spawnBalloon")
        // Subtracting the balloons already present leaves the one just spawned; single() fails if
        // there are none or several.
        val balloon = (balloons(spawner) - others).single()
        // It comes in at a random x; from the left part of the sky it can't leave in five frames.
        balloon.screenX = spawner.getSpawnArea().let { it.x + it.width / 4 }
        // Tilted by the wind, it drifts with it.
        assertEquals(0.25f * Math.PI.toFloat() / 180, balloon.rotation, 0.0001f)
        val x = balloon.screenX
        scene.frames(5)
        assertTrue(balloon.screenX > x)

        // Dragged by a finger, it follows.
        val p = balloon.parent!!.localToGlobal(rs.lib.mp.pixi.Point2(balloon.screenX, balloon.screenY))
        // Down, move and up events arrive at 0, 10 and 20 ms. They start one pixel inside the
        // balloon's point and move 30 pixels right, so the balloon's global x should end 30
        // further, within 1.
        scene.gl.stage.dispatchRsEvent(InputEvent(InputEvent.DOWN, p.x + 1, p.y + 1), 0)
        scene.gl.stage.dispatchRsEvent(InputEvent(InputEvent.MOVE, p.x + 31, p.y + 1), 10)
        scene.gl.stage.dispatchRsEvent(InputEvent(InputEvent.UP, p.x + 31, p.y + 1), 20)
        assertEquals(p.x + 30, balloon.parent!!.localToGlobal(rs.lib.mp.pixi.Point2(balloon.screenX, balloon.screenY)).x, 1f)

        // Past the edge it goes.
        balloon.screenX = spawner.getSpawnArea().width + 1000f
        scene.frames(1)
        // After one frame at 1000 past the spawn area's width, the balloon is disposed.
        assertTrue(balloon.isDisposed)

        // The fiesta: twelve balloons rise from below the sky.
        val before = balloons(spawner).toSet()
        spawner.specialEvent("fiesta")
        val fiesta = balloons(spawner) - before
        assertEquals(12, fiesta.size)
        val area = spawner.getSpawnArea()
        // Every fiesta balloon has a negative vy, so it rises, and it starts at or below the
        // bottom edge of the spawn area.
        assertTrue(fiesta.all { it.vy < 0f && it.screenY >= area.y + area.height })
        scene.dispose()
    }

    @Test
    fun balloonsComeOnlyInFairWeather() {
        // Fair: within 45 minutes one flies in.
        val (fair, spawner) = scene("""{"temperature": {"value": 12}, "wind": {"speed": {"value": 5}}}""")
        val fairCount = balloons(spawner).size
        // Idling 46 minutes runs the spawner's delayed work past the 45-minute mark.
        ShadowLooper.idleMainLooper(46, TimeUnit.MINUTES)
        assertTrue(balloons(spawner).size > fairCount)
        fair.dispose()

        // In rain none.
        val (rain, wet) = scene("""{"temperature": {"value": 12}, "wind": {"speed": {"value": 5}},
            "sky": {"precipitation": {"mode": "rain"}}}""")
        ShadowLooper.idleMainLooper(46, TimeUnit.MINUTES)
        // With rain, no balloon is present after the same wait.
        assertEquals(0, balloons(wet).size)
        rain.dispose()
    }
}
