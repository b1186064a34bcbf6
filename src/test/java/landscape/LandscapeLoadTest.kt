/*
 * Tests LandscapeClassLoadTask. An unknown id falls back to the default landscape, and the load
 * fails when that default is not registered. On success the task's landscape is the context's
 * landscape, its view sits in the context's container, its part has gone through its phases, and
 * the load time is logged.
 */
package landscape

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.pixi.GlTestStage
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class LandscapeLoadTest {
    private val defaultId = YoModel.landscapeManager.defaultLandscapeId

    @After
    fun tearDown() {
        LandscapeRegistry.unregister(defaultId)
        app.landscape.pond.Village.registerIn(LandscapeRegistry)
    }

    @Test
    fun loadsTheLandscapeOfTheIdOrTheDefault() {
        val gl = GlTestStage()
        val context = landscapeContext(gl)

        // Without the default landscape, an unknown id can't load.
        LandscapeRegistry.unregister(defaultId)
        // runCatching keeps the exception that start() throws when neither "none" nor the default
        // id is registered.
        val failed = runCatching { LandscapeClassLoadTask(context, "none").start() }
        assertTrue(failed.exceptionOrNull() is IllegalStateException)

        val log = ArrayList<String>()
        LandscapeRegistry.register(defaultId) { TestLandscape(listOf(RecordingPart("ground", log))) }
        putInfo(defaultId, "Meadow")
        // "none" is still unknown, so the task falls back to the default id, which now has a
        // factory.
        val task = LandscapeClassLoadTask(context, "none")
        task.start()

        assertTrue(task.isSuccess)
        assertEquals(defaultId, task.landscapeId)
        assertSame(task.landscape, context.landscape)
        // The context shows the landscape's view in its container, with its sky and a container per
        // part.
        val view = context.container.children.single() as LandscapeView
        // The sky comes first, then one container for the single part, named after it.
        assertEquals(listOf("sky", "ground"), view.children.map { it.name })
        assertEquals(listOf("init ground", "attach ground", "start ground"), log)
        // The load time is logged with the manifest's name in quotes.
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("\"Meadow\" landscape load time: ") })
    }
}
