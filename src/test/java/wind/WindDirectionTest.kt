/*
 * Checks that wind direction steers both the balloons and the chimney smoke in the village
 * landscape. For each of two directions, the test writes the current weather with that wind and
 * spawns one balloon. It then runs 20 frames and compares the balloon's screen x and the smoke
 * puffs' x against a sign.
 */
package wind

import ambience.FireSmoke
import app.MainScreenFixture
import app.smoke.Smoke
import balloon.Balloon
import balloon.BalloonSpawner
import c7.TimeUtils
import landscape.HOUR
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.TextureImage
import yo.lib.mp.model.setClock

/**
 * The village's balloons and chimney smoke go the way the wind blows: an east wind (from 90°) to
 * the left, a west wind (from 270°) to the right.
 */
@RunWith(RobolectricTestRunner::class)
class WindDirectionTest {
    @Test
    fun anEastWindDriftsBalloonsAndBendsSmokeLeftAWestWindRight() {
        val f = MainScreenFixture()
        try {
            val root = f.landscapeView.root
            val spawner = root.findPart("balloons") as BalloonSpawner
            // Half past two: the chimney's fire is lit.
            setClock(1_714_564_800_000L + 5 * HOUR / 2)
            f.frames(3)
            // way is the expected sign of horizontal motion. Multiplying a displacement by it
            // turns both directions into one "> 0" check. For example, a move of -3 px in the 90°
            // wind gives 3 > 0.
            for ((direction, way) in listOf(90 to -1f, 270 to 1f)) {
                f.putCurrentWeather("""{"updateTime": {"value": "${TimeUtils.formatTime(TimeUtils.now())}"},
                    "temperature": {"value": 12}, "wind": {"speed": {"value": 5}, "direction": {"value": $direction}}}""")
                // Taking a snapshot of the existing children lets the set difference after the
                // spawn isolate exactly the new balloon. single() fails if none or several
                // appeared.
                val others = spawner.container.children.toSet()
                spawner.specialEvent("spawnBalloon")
                val balloon = (spawner.container.children - others).single() as Balloon
                val x = balloon.screenX
                // The smoke container must hold exactly one Smoke, taken before the frames run.
                val smoke = (root.findPart("smoke") as FireSmoke).container.children.single() as Smoke
                f.frames(20)
                assertTrue("balloon in wind from $direction", (balloon.screenX - x) * way > 0f)
                // Puffs leave the chimney up and to the left; those risen 60 pixels have been blown.
                val puffs = smoke.children.filterIsInstance<TextureImage>().filter { it.isVisible && it.y < -60f }
                assertTrue("smoke in wind from $direction", puffs.isNotEmpty() && puffs.all { it.x * way > 0f })
            }
        } finally {
            // The fixture is closed in finally, so a failed assertion still releases it.
            f.close()
        }
    }
}
