/*
 * Checks the village landscape as the main screen loads it on a 400 by 700 fixture. It covers the
 * parts found by name, the positions scaled by the view, the depth order of things in the life
 * container, the row of foreground burdocks, crows from the birds part, and leaves that appear,
 * fall and are removed. A second test loads a bare VillageScene whose custom info turns navGraph
 * on, then counts the debug items this adds.
 */
package app.landscape.pond

import app.MainScreenFixture
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parts.BirdsPart
import parts.ForegroundPart
import rs.lib.mp.pixi.DisplayObjectContainer

@RunWith(RobolectricTestRunner::class)
class LandscapeSceneTest {
    @Test
    fun theProgramShowsTheVillageWithItsPartsAndBirdsAndLeavesComeAndGo() {
        val f = MainScreenFixture(400, 700)
        try {
            val view = f.landscapeView
            val village = view.landscape as LandscapeScene
            assertEquals(Village.id, village.id)
            assertEquals("Village", village.getInfo().manifest.name)
            // The season's art: each part shows its symbol, at the view's scale.
            for (name in listOf("meadow", "firs", "ground", "road", "ground_front", "pond_water", "foreground", "leaves")) {
                assertNotNull(name, view.getChildByNameOrNull(name))
            }
            val road = view.getChildByName("road")
            // Design positions are multiplied by view.scale, so at a scale of 0.5 the road's
            // design 640 puts it at y = 320.
            assertEquals(640f * view.scale, road.y, 0.01f)
            assertEquals(view.scale, road.scaleX, 0.001f)
            // The fence, house, well and pond stand among the village's things in depth order; the
            // flat pond bottom under them.
            val life = village.life.container
            val things = listOf("pond_bottom", "fence", "pond_top", "house", "house_ground_cover", "garland_mc", "well_rocks")
            // The filter keeps only the listed names, so other children between them don't matter;
            // only their order relative to each other is compared.
            assertEquals(things, life.children.map { it.name }.filter { it in things })
            assertNotNull((life.getChildByName("house") as DisplayObjectContainer).getChildByNameOrNull("house_body"))
            // Burdocks across the front, standing on their base line.
            val burdocks = view.root.children.filterIsInstance<ForegroundPart>().single().items
            assertTrue(burdocks.size > 3)
            // The last burdock's right edge reaches the view's width, so the row spans the whole
            // front.
            assertTrue(burdocks.last().x + burdocks.last().width >= view.getWidth())
            // The bottom edge (y + height) of the first burdock lies on the base line at design
            // 520, scaled.
            assertEquals(520f * view.scale, burdocks[0].y + burdocks[0].height, 0.01f)

            // Within seconds crows fly across, at their altitude.
            val birds = view.root.findPart("birds") as BirdsPart
            var flock = emptyList<rs.lib.mp.pixi.DisplayObject>()
            // This waits at most 60 frames, 6 s at 100 ms a frame; if no flock comes, first()
            // throws.
            repeat(60) { if (flock.isEmpty()) { f.frames(1); flock = birds.flock } }
            val crow = flock.first()
            assertEquals("crow", crow.name)
            // Crows are drawn inside the life container's "birds" child, so they take their depth
            // among the village's things.
            assertSame(life.getChildByName("birds"), crow.parent)
            val x = crow.x
            f.frames(5)
            assertNotEquals(x, crow.x)

            // Leaves fall from the big tree's place to the ground, and leave there.
            val leaves = view.getChildByName("leaves") as DisplayObjectContainer
            // Up to 150 frames (15 s) are drawn until the first leaf appears; once one is there,
            // the remaining turns draw nothing.
            repeat(150) { if (leaves.children.isEmpty()) f.frames(1) }
            val leaf = leaves.children.first()
            val y = leaf.y
            f.frames(2)
            assertTrue(leaf.y > y)
            // After another 300 frames (30 s) the leaf must have been taken out of the container.
            f.frames(300)
            assertFalse(leaf in leaves.children)
        } finally {
            // The fixture is closed even when an assertion fails, so the next test starts without
            // it.
            f.close()
        }
    }

    @Test
    fun theNavigationGraphTestBallAndTracesShowWhereTheInfoAsksForThem() {
        // This scene is loaded without a main screen; the custom navGraph value is what adds the
        // debug edges, nodes, ball and trace.
        val scene = VillageScene(custom = mapOf("navGraph" to JsonPrimitive(true)))
        val life = scene.life.container
        // The edge and node counts are exact, so any change to the graph's size changes them.
        assertEquals(39, life.children.count { it.name == "debug_edge" })
        assertEquals(37, life.children.count { it.name == "debug_node" })
        assertNotNull(life.getChildByNameOrNull("ball"))
        scene.frames(5)
        assertNotNull(life.getChildByNameOrNull("grandpa_trace"))
        // This class has no @After hook, so the scene is disposed by hand.
        scene.dispose()
    }
}
