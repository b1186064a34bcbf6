package parts

import app.landscape.pond.VillageScene
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import season.Container

/**
 * The village's season book and ground, as the village landscape makes them.
 */
@RunWith(RobolectricTestRunner::class)
class PartGroupTest {
    private var scene: VillageScene? = null

    @After
    fun tearDown() {
        scene?.dispose()
    }

    @Test
    fun winterGroundShowsSnow() {
        val scene = VillageScene(VillageScene.JAN_15_NOON).also { scene = it }
        val ground = scene.view.getChildByName("ground") as DisplayObjectContainer
        val snow = ground.getChildByName("snow")
        assertTrue(snow.isVisible)
        // Lit as snow, halfway across the ground (300 to 1200 m).
        val light = snow.getColorTransform()!!
        val expected = FloatArray(light.size)
        scene.context.computeColorTransform(expected, 750f, "snow")
        assertArrayEquals(expected, light, 1e-6f)
    }

    @Test
    fun theSeasonsArtSwapsWhenTheSeasonChanges() {
        val scene = VillageScene().also { scene = it }
        val view = scene.view
        val book = view.root.findPart("content") as PartGroup
        val order = view.children.map { it.name }
        val summer = scene.village.spriteTree
        assertNull((view.getChildByName("ground") as DisplayObjectContainer).getChildByNameOrNull("snow"))

        // Winter (15 December) brings its art: the parts build theirs again, in their place.
        scene.at(VillageScene.MAY_1_NOON + 228 * 24 * 3600_000L)
        scene.frames(2)
        assertEquals("winter", book.currentSeasonId)
        assertNotSame(summer, scene.village.spriteTree)
        assertTrue((view.getChildByName("ground") as DisplayObjectContainer).getChildByName("snow").isVisible)
        assertEquals(order, view.children.map { it.name })

        // The GL context made again, the art loads again: a stub covers the ground until the
        // season's art has faded in over 600 ms.
        scene.renderer.onSurfaceCreated(null, null)
        scene.frames(2, 16)
        val root = book.content!!
        assertTrue(view.children.any { it is Container })
        assertTrue(root.alpha < 1f)
        scene.frames(40, 16)
        assertEquals(1f, root.alpha)
        assertEquals(order, view.children.map { it.name })
    }
}
