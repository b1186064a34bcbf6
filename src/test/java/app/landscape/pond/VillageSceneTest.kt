/*
 * Checks the village's look as time, season and wind change on bare VillageScene instances. The
 * pond's water sheets are tested frozen in winter and rippling in summer wind, alongside the
 * garland that hangs only in the new-year season. The house's window lights and night image follow
 * the clock set through at(). The night pond's sound files are checked in the app's cache. The
 * @After hook disposes any scene a test leaves.
 */
package app.landscape.pond

import c7.TimeUtils
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureImage

@RunWith(RobolectricTestRunner::class)
class VillageSceneTest {
    @After
    fun tearDown() = VillageScene.disposeAll()

    /**
     * These extension properties look the part up again on every read, so they always match the
     * scene in use.
     */
    private val VillageScene.water: PondWater get() = view.root.findPart("pond_water") as PondWater

    private val VillageScene.garland get() = life.container.getChildByName("garland_mc")

    @Test
    fun thePondRipplesWithTheWindAndStandsStillWhenFrozen() {
        // In winter the pond is frozen: no sway in any wind.
        val winter = VillageScene(VillageScene.JAN_15_NOON, wind = 10f)
        val ice = winter.water.getSheets().mainSheet!!
        assertTrue(winter.water.isFrozen())
        assertEquals(0f, ice.displacement)
        // Five frames of ripple values collapse into the set {0}, so the ice never moves.
        assertEquals(setOf(0f), (1..5).map { winter.frames(1); ice.ripple }.toSet())
        // In the new-year season the house's garland hangs.
        assertTrue(winter.garland.isVisible)
        // The winter scene is disposed before the summer one is made, keeping the clock moving
        // forwards from January to the default May time.
        winter.dispose()

        val summer = VillageScene(wind = 10f)
        // Out of the new-year season the house has no garland.
        assertFalse(summer.garland.isVisible)
        val sheets = summer.water.getSheets()
        val main = sheets.mainSheet!!
        val reflection = sheets.reflectionSheet!!
        assertSame((summer.view.getChildByName("pond_water") as DisplayObjectContainer).getChildByName("water_part"), main.parent)
        // Opacity and sway follow the wind; the reflection sways two and a half times as much.
        assertTrue(main.displacement > 0f)
        // The reflection's displacement is 2.5 times the main one's, for example 0.4 and 1.0.
        assertEquals(main.displacement * 2.5f, reflection.displacement, 1e-7f)
        assertEquals(0.55f, main.opacity, 0.05f)
        // At least two distinct ripple values in five frames show the water moving.
        val ripples = (1..5).map { summer.frames(1); main.ripple }.toSet()
        assertTrue(ripples.size > 1)
    }

    @Test
    fun theHouseWindowsLightAtNightUnlessTheHouseholdSleeps() {
        // Wednesday 1 May 2024, noon in London: day, no light in the windows.
        val scene = VillageScene()
        val body = scene.village.house.lights.container
        val lights = body.getChildByName("lights_mc")
        assertFalse(lights.isVisible)
        // The chimney smokes above it.
        assertNotNull(body.getChildByNameOrNull("smoke"))
        // 22:00, dark and awake: the windows light and the body shows its night image.
        scene.at(VillageScene.MAY_1_NOON + 10 * TimeUtils.HOUR_MILLISECONDS)
        assertTrue(lights.isVisible)
        val night = scene.village.spriteTree!!.buildTexture("body_night")
        // The body's region must be the same texture frame the sprite tree builds for
        // "body_night".
        assertEquals(night.frame, (body.getChildByName("body_mc") as TextureImage).getRegion().frame)
        // 23:45 on a weekday the household sleeps.
        scene.at(VillageScene.MAY_1_NOON + 11 * TimeUtils.HOUR_MILLISECONDS + 45 * 60_000L)
        assertFalse(lights.isVisible)
    }

    @Test
    fun thePondSoundsTheBrookReedsAndFrogsOfASummerNight() {
        // 1 May, 22:00 in London: after sunset.
        VillageScene(VillageScene.MAY_1_NOON + 10 * 3600_000L, wind = 8f).frames(3)
        val cache = RuntimeEnvironment.getApplication().cacheDir
        for (file in listOf("core/brook_loop.ogg", "core/reeds.wav", "core/frogs.wav", "core/wind.wav")) {
            // Each sound must exist as a file under the cache's sound folder after the three
            // frames.
            assertTrue(file, File(cache, "sound/$file").isFile)
        }
    }
}
