/*
 * Tests the town landscape, loaded in London at noon, through its display tree. It checks house
 * tints and the clock face by hour, snow only in winter art, and a random billboard poster. It
 * also checks the angel that stands in for the sweeper on its day, and the square hiding in mode.
 * Finally it checks an egg-hunt egg's place in a full main screen. setTime moves the moment,
 * commits it and waits until the new season's art has loaded. tint builds the expected color
 * transform from the landscape's context for a material and distance.
 */
package town

import app.MainScreenFixture
import c7.TimeUtils
import egghunt.EggSprite
import landscape.HOUR
import landscape.LandscapePart
import landscape.decor.HouseTint
import landscape.loadLandscapeInLondon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureImage
import x5.ColorTransforms
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.awaitMain
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class TownLandscapeTest {
    private fun town(): Pair<TownLandscape, MomentModel> {
        // 1 May 2024, noon in London.
        val (town, model) = loadLandscapeInLondon(TownLandscape.ID)
        // The loader returns the landscape's base type; the cast gives the test TownLandscape's
        // members.
        return town as TownLandscape to model
    }

    private fun setTime(town: TownLandscape, model: MomentModel, localMs: Long) {
        // The new time takes effect on commit; idling the main looper runs what that posts, and
        // awaitMain then waits while loadCount is above zero.
        model.moment.setLocalTimeMs(localMs)
        model.moment.commit()
        ShadowLooper.idleMainLooper()
        // A new season's art loads.
        awaitMain { town.loadCount == 0 }
    }

    /**
     * 225 is the distance the house's expected tint uses; the square's parts pass their own, 270.
     */
    private fun tint(town: TownLandscape, material: String, distance: Float = 225f): FloatArray =
        ColorTransforms.create().also { town.context.applyTint(it, distance, material) }

    @Test
    fun houseTakesTheNightTintWhenItsLightIsOnItsSnowOnlyInWinterAndTheClockItsNightFace() {
        val (town, model) = town()
        val root = town.getView().root
        val house = root.findPart("house")!!.container
        val clock = root.findPart("clock")!!.displayObject as TextureImage
        // The clock's face is told by its region's frame x: 0 at noon, 41 at 23:00.
        assertEquals(0f, clock.getRegion().getFrame().x)
        // single throws unless there is exactly one child, and one Container among its children,
        // so the tree's shape is checked too.
        val light = (root.children.single().children.single { it is Container } as Container).getModel().light
        assertFalse(light.isOn)
        // No snow in May: the whole house takes the tint.
        assertNull(house.getChildByNameOrNull("snow"))
        // Arrays are compared as lists because assertEquals on two FloatArrays compares
        // references.
        assertEquals(tint(town, "ground").toList(), house.getColorTransform()!!.toList())

        // 23:00: dark, the light is on, and the house takes the night ("light") tint.
        setTime(town, model, TimeUtils.getDayStart(model.moment.getLocalTimeMs()) + 23 * HOUR)
        assertTrue(light.isOn)
        val night = tint(town, "light").toList()
        assertEquals(night, house.getColorTransform()!!.toList())
        // Without this, the night check above could pass if both materials gave one tint.
        assertTrue(night != tint(town, "ground").toList())
        assertEquals(41f, clock.getRegion().getFrame().x)

        // Christmas, noon: the winter art, with snow on the house in its own tint.
        setTime(town, model, TimeUtils.parseLocalTime("2024-12-25T12:00:00"))
        val snow = root.findPart("house")!!.container.getChildByName("snow")
        assertTrue(snow.isVisible)
        assertEquals(tint(town, "snow").toList(), snow.getColorTransform()!!.toList())
    }

    @Test
    fun aRandomPosterFillsTheBillboard() {
        val (town, _) = town()
        val billboard = town.getView().root.findPart("poster")!!.container.getChildByName("container") as DisplayObjectContainer
        val poster = billboard.children[0] as TextureImage
        // Names run "Poster1" to "Poster10"; toInt throws on any other suffix, and the name is the
        // failure message.
        assertTrue(poster.name, poster.name!!.removePrefix("Poster").toInt() in 1..10)
        // The 80 by 40 poster covers the 120 by 60 stub, which is gone, and is clipped to it.
        assertEquals(1.5f, poster.scaleX)
        assertNull(billboard.getChildByNameOrNull("stub"))
        assertEquals(Rectangle(0f, 0f, 120f, 60f), billboard.clipRect)
    }

    @Test
    fun theAngelReplacesTheSweeperOnItsDateAndBothHideInMode() {
        val (town, model) = town()
        val squarePart = town.getView().root.findPart("square")!!
        assertTrue(squarePart.container.getChildByName("sweeper").isVisible)
        assertNull(squarePart.findPart("angel"))
        // The square is tinted at its own distance.
        assertEquals(tint(town, "ground", 270f).toList(), squarePart.container.getChildByName("sweeper").getColorTransform()!!.toList())

        // Christmas Day.
        setTime(town, model, TimeUtils.parseLocalTime("2024-12-25T12:00:00"))
        // The cast fails if the part found is not a LandscapePart.
        val angel = squarePart.findPart("angel") as LandscapePart
        assertNotNull((angel.container.children.single() as DisplayObjectContainer).getChildByName("body"))
        // In winter's art.
        val square = squarePart.container
        assertNotNull((square.getChildByName("base") as DisplayObjectContainer).getChildByName("snow"))
        assertFalse(square.getChildByName("sweeper").isVisible)

        // Activating mode hides the whole square container; deactivating shows it again.
        town.context.mode.setActive(true)
        assertFalse(square.isVisible)
        town.context.mode.setActive(false)
        assertTrue(square.isVisible)

        // The next day but one the angel is gone and the sweeper back.
        setTime(town, model, TimeUtils.parseLocalTime("2024-12-27T12:00:00"))
        assertNull(squarePart.findPart("angel"))
        // The angel's part is disposed when it leaves, not only hidden.
        assertTrue(angel.isDisposed)
        assertTrue(square.getChildByName("sweeper").isVisible)
    }

    @Test
    fun anEggHuntEggStandsOnTheSecondLineInTheView() {
        // beforeScreen selects the town before the screen is made, so the landscape view opens it;
        // 320 by 414 is portrait.
        val f = MainScreenFixture(320, 414, beforeScreen = { YoModel.landscapeManager.selectedLandscapeId = TownLandscape.ID })
        try {
            val view = f.landscapeView
            val line = view.getChildByName("secondLine") as DisplayObjectContainer
            val egg = line.children[0] as EggSprite
            // The sprite holds the very egg of index 6 from the landscape's egg hunt.
            assertSame(view.getLandscape().context.eggHunt.getEgg(6), egg.egg)
            assertEquals(0.65f, egg.scaleX)
            assertEquals(310f, egg.distanceMeters)
            // In either orientation the egg stands on the line's road (800 by 40 of the line's art), inside the view.
            for ((width, height) in listOf(320 to 414, 414 to 320)) {
                f.resize(width, height)
                val p = egg.localToGlobal(Point2(0f, 0f))
                val road = line.getChildByName("road").localToGlobal(Point2(0f, 0f))
                val corner = view.localToGlobal(Point2(0f, 0f))
                // The road's art is 800 wide, so on screen it spans 800 × view.scale; at scale 0.5
                // the egg must lie within 400 pixels right of the road's corner and inside the
                // view.
                assertTrue("${p.x}", p.x in corner.x..corner.x + view.getWidth() && p.x in road.x..road.x + 800 * view.scale)
                assertTrue("${p.y}", p.y in corner.y..corner.y + view.getHeight() && p.y in road.y..road.y + 40 * view.scale)
            }
        } finally {
            f.close()
            // Cleared so later tests get the default landscape.
            YoModel.landscapeManager.selectedLandscapeId = null
        }
    }
}
