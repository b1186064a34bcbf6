/*
 * Checks FirsPart on a small fir tree built from a JSON display tree inside DecorScene. A midday
 * scene in May with wind of 8 must sway the branches, bend the whole fir and tint the trunk, while
 * snow and garland stay hidden. A second scene, 233 days and 12 hours past MAY_1, must show the
 * snow and the garland. Each scene is disposed before the next is made.
 */
package yo.lib.gl.effect.fir

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import sky.DecorScene
import sky.DecorScene.Companion.HOUR
import sky.DecorScene.Companion.MAY_1

@RunWith(RobolectricTestRunner::class)
class FirsPartTest {
    /**
     * The landscape's firs: a fir with its trunk, two branches with snow on them, snow on top and a
     * garland.
     */
    private val tree = """{"children": [{"name": "firs", "keyed": "true", "children": [{"name": "fir", "children": [
        {"name": "trunk"},
        {"name": "spray1", "children": [{"name": "needles"}, {"name": "snow1"}]},
        {"name": "spray2", "children": [{"name": "needles"}, {"name": "snow2"}]},
        {"name": "snow"},
        {"name": "garland", "children": [{"name": "bulb"}]}]}]}]}"""

    @Test
    fun firsSwayInTheWindWithSnowAndGarlandInSeason() {
        // 800f is the second argument FirsPart is built with.
        val summer = FirsPart("firs", 800f)
        val scene = DecorScene(MAY_1 + 12 * HOUR, summer, tree = tree)
        // Wind speed alone is given; no direction is set.
        scene.weather("""{"wind": {"speed": {"value": 8}}}""")
        val fir = summer.container.children.single() as DisplayObjectContainer
        val spray = fir.getChildByName("spray1") as DisplayObjectContainer
        val rotations = HashSet<Float>()
        // Samples a branch's rotation after five frames of 200 ms. More than one distinct value
        // means it is moving.
        repeat(5) {
            scene.frames(1, 200)
            rotations.add(spray.rotation)
        }
        // Each branch sways on its own, the whole fir bends with the wind.
        assertTrue(rotations.size > 1)
        // A positive rotation of the whole fir shows the bend in this wind.
        assertTrue(fir.rotation > 0f)
        assertFalse(fir.getChildByName("snow").isVisible || spray.getChildByName("snow1").isVisible)
        assertFalse(fir.getChildByName("garland").isVisible)
        // A colour transform on the trunk means the part tints it.
        assertTrue(fir.getChildByName("trunk").getColorTransform() != null)
        scene.dispose()

        // 20 December: snow, and the garland of the holiday.
        val winter = FirsPart("firs", 800f)
        // The day offset is 233 days and 12 hours from MAY_1 at midday.
        val december = DecorScene(MAY_1 + (233 * 24 + 12) * HOUR, winter, tree = tree)
        val winterFir = winter.container.children.single() as DisplayObjectContainer
        assertTrue(winterFir.getChildByName("snow").isVisible)
        assertTrue((winterFir.getChildByName("spray1") as DisplayObjectContainer).getChildByName("snow1").isVisible)
        assertTrue(winterFir.getChildByName("garland").isVisible)
        // The sprays are neither duplicated nor dropped in winter; there are still exactly two.
        assertEquals(2, winterFir.children.count { it.name!!.startsWith("spray") })
        december.dispose()
    }
}
