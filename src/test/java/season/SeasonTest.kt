package season

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Rectangle
import sky.DecorScene
import sky.DecorScene.Companion.HOUR
import sky.DecorScene.Companion.MAY_1

@RunWith(RobolectricTestRunner::class)
class SeasonTest {
    private val december = MAY_1 + 214 * 24 * HOUR

    @Test
    fun winterGroundShowsSnowAndTheGroundTellsOfTaps() {
        val ground = SeasonGroundPart("ground", 300f)
        ground.interactive = true
        ground.hitRect = Rectangle(0f, 300f, 400f, 300f)
        val scene = DecorScene(MAY_1 + 12 * HOUR, ground,
            tree = """{"children": [{"name": "ground", "keyed": "true", "children": [{"name": "body"}, {"name": "snow"}]}]}""")
        val body = ground.container.getChildByName("body")
        val snow = ground.container.getChildByName("snow")
        assertFalse(snow.isVisible)
        val noon = body.getColorTransform()!![0]

        // The ground is darker at night, and under snow in winter.
        scene.at(MAY_1 + 23 * HOUR)
        assertTrue(body.getColorTransform()!![0] < noon)
        scene.at(december)
        assertTrue(snow.isVisible)
        assertTrue(snow.getColorTransform() != null)

        val taps = ArrayList<InputEvent>()
        ground.touchEvents.add { e: InputEvent -> taps.add(e) }
        scene.gl.stage.dispatchRsEvent(InputEvent(InputEvent.DOWN, 100f, 400f), 0)
        scene.gl.stage.dispatchRsEvent(InputEvent(InputEvent.UP, 100f, 400f), 10)
        assertEquals(1, taps.size)
        scene.dispose()
    }

    @Test
    fun seasonArtFadesInOverItsStubAndSwapsWithTheSeason() {
        // The landscape's folder: summer's and winter's sprite trees; spring takes summer's.
        val dir = Files.createTempDirectory("landscape").toFile()
        val png = RuntimeEnvironment.getApplication().assets.open("landscape/share/newyearTree.png").use { it.readBytes() }
        for (season in listOf("summer", "winter")) {
            File(dir, "$season.png").writeBytes(png)
            File(dir, "$season.bin").writeText("""{"name": "$season", "children": [{"name": "meadow", "keyed": "true"}]}""")
        }
        val book = object : SpriteTreeSeasonBook("season") {}
        val scene = DecorScene(MAY_1 + 12 * HOUR, book, dir = dir.path)
        val layer = book.container
        val summer = book.content as DisplayObjectContainer
        assertEquals("summer", summer.name)
        assertEquals(listOf(summer), layer.children)
        assertTrue(book.getSeasonChild("meadow") != null)

        // The GL context lost and made again, the art loads again: a stub covers the ground until
        // the art has faded in over 600 ms.
        scene.gl.renderer.onSurfaceCreated(null, null)
        scene.frames(2, 16)
        val tree = book.content as DisplayObjectContainer
        assertTrue(layer.children.first() is Container)
        assertTrue(tree.alpha < 1f)
        scene.frames(40, 16)
        assertEquals(1f, tree.alpha)
        assertEquals(listOf(tree), layer.children)

        // Winter brings its own art.
        scene.at(december)
        scene.frames(2, 16)
        assertEquals("winter", book.content!!.name)
        assertEquals("winter", book.currentSeasonId)
        assertNull(tree.parent)
        scene.dispose()
    }
}
