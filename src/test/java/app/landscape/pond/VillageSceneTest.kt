package app.landscape.pond

import c7.TimeUtils
import java.io.File
import leaves.LeavesPart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import parts.BirdsPart
import parts.ForegroundPart
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureImage

@RunWith(RobolectricTestRunner::class)
class VillageSceneTest {
    private var scene: VillageScene? = null

    @After
    fun tearDown() {
        scene?.dispose()
    }

    @Test
    fun theSceneLoadsWithItsPartsAndBirdsAndLeavesComeAndGo() {
        val scene = VillageScene().also { scene = it }
        val view = scene.view
        val scale = view.scale
        // The season's art: each part shows its symbol, at the view's scale.
        for (name in listOf("meadow", "firs", "ground", "road", "ground_front", "pond_water")) {
            assertNotNull(name, view.getChildByNameOrNull(name))
        }
        val road = view.getChildByName("road")
        assertEquals(640f * scale, road.y, 0.01f)
        assertEquals(scale, road.scaleX, 0.001f)
        // The fence, well and pond stand among the village's things; the flat pond bottom under them.
        val life = scene.village.life.container
        assertEquals(listOf("pond_bottom", "fence", "pond_top", "house", "house_ground_cover", "garland_mc", "well_rocks"), life.children.map { it.name }.filter { it != "birds" })
        // Out of the new-year season the house has no garland.
        assertFalse(scene.village.garland.isLit)
        // Burdocks across the front, standing on their base line.
        val burdocks = view.root.children.filterIsInstance<ForegroundPart>().single().items
        assertTrue(burdocks.size > 3)
        assertTrue(burdocks.last().x + burdocks.last().width >= view.getWidth())
        assertEquals(520f * scale, burdocks[0].y + burdocks[0].height, 0.01f)

        // Within seconds crows fly across, at their altitude.
        val birds = view.root.findPart("birds") as BirdsPart
        var flock = emptyList<rs.lib.mp.pixi.DisplayObject>()
        repeat(60) { if (flock.isEmpty()) { scene.frames(1); flock = birds.flock } }
        val crow = flock.first()
        assertEquals("crow", crow.name)
        assertSame(life.getChildByName("birds"), crow.parent)
        val x = crow.x
        scene.frames(5)
        assertNotEquals(x, crow.x)

        // Leaves fall from the big tree's place to the ground, and leave there.
        val leaves = scene.village.getView().root.findPart("leaves") as LeavesPart
        var falling = emptyList<rs.lib.mp.pixi.DisplayObject>()
        repeat(150) { if (falling.isEmpty()) { scene.frames(1); falling = leaves.fallingLeaves } }
        val leaf = falling.first()
        val y = leaf.y
        scene.frames(2)
        assertTrue(leaf.y > y)
        scene.frames(300)
        assertFalse(leaf in leaves.fallingLeaves)
    }

    @Test
    fun thePondRipplesWithTheWindAndStandsStillWhenFrozen() {
        // In winter the pond is frozen: no sway in any wind.
        val winter = VillageScene(VillageScene.JAN_15_NOON, wind = 10f).also { scene = it }
        val ice = winter.village.water.getSheets().mainSheet!!
        assertTrue(winter.village.water.isFrozen())
        assertEquals(0f, ice.displacement)
        assertEquals(setOf(0f), (1..5).map { winter.frames(1); ice.ripple }.toSet())
        // In the new-year season the house's garland hangs.
        assertTrue(winter.village.garland.isLit)
        winter.dispose()

        val summer = VillageScene(wind = 10f).also { scene = it }
        val sheets = summer.village.water.getSheets()
        val main = sheets.mainSheet!!
        val reflection = sheets.reflectionSheet!!
        assertSame((summer.view.getChildByName("pond_water") as DisplayObjectContainer).getChildByName("water_part"), main.parent)
        // Opacity and sway follow the wind; the reflection sways two and a half times as much.
        assertTrue(main.displacement > 0f)
        assertEquals(main.displacement * 2.5f, reflection.displacement, 1e-7f)
        assertEquals(0.55f, main.opacity, 0.05f)
        val ripples = (1..5).map { summer.frames(1); main.ripple }.toSet()
        assertTrue(ripples.size > 1)
    }

    @Test
    fun theHouseWindowsLightAtNightUnlessTheHouseholdSleeps() {
        // Wednesday 1 May 2024, noon in London: day, no light in the windows.
        val scene = VillageScene().also { scene = it }
        val body = scene.village.house.lights.container
        val lights = body.getChildByName("lights_mc")
        assertFalse(lights.isVisible)
        // The chimney smokes above it.
        assertNotNull(body.getChildByNameOrNull("smoke"))
        // 22:00, dark and awake: the windows light and the body shows its night image.
        scene.at(VillageScene.MAY_1_NOON + 10 * TimeUtils.HOUR_MILLISECONDS)
        assertTrue(lights.isVisible)
        val night = scene.village.spriteTree!!.buildTexture("body_night")
        assertEquals(night.frame, (body.getChildByName("body_mc") as TextureImage).getRegion().frame)
        // 23:45 on a weekday the household sleeps.
        scene.at(VillageScene.MAY_1_NOON + 11 * TimeUtils.HOUR_MILLISECONDS + 45 * 60_000L)
        assertFalse(lights.isVisible)
    }

    @Test
    fun thePondSoundsTheBrookReedsAndFrogsOfASummerNight() {
        // 1 May, 22:00 in London: after sunset.
        scene = VillageScene(VillageScene.MAY_1_NOON + 10 * 3600_000L, wind = 8f)
        scene!!.frames(3)
        val cache = RuntimeEnvironment.getApplication().cacheDir
        for (file in listOf("core/brook_loop.ogg", "core/reeds.wav", "core/frogs.wav", "core/wind.wav")) {
            assertTrue(file, File(cache, "sound/$file").isFile)
        }
    }
}
