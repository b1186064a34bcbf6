/*
 * Checks landscape actors against a TestLandscape with one "life" part on a GlTestStage. The first
 * test places actors through a Projector and checks their screen position, scale, z order and
 * mirroring. The second runs a DelayScript under an ActorController and checks its timing, the
 * order of its listeners and cancellation when the controller finishes. frames() advances the main
 * looper and then draws, so tickers see the simulated time.
 */
package yo.lib.mp.gl.landscape

import j6.Projector
import java.util.concurrent.TimeUnit
import landscape.LandscapePart
import landscape.LandscapeView
import landscape.TestLandscape
import landscape.landscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorController
import rs.lib.mp.pixi.ColoredQuad
import rs.lib.mp.pixi.GlTestStage
import rs.lib.mp.spine.SpineObject
import script.DelayScript
import spine.runtime.SkeletonData
import x6.ActorScript
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import yo.lib.mp.model.landscape.LandscapeInfo

@RunWith(RobolectricTestRunner::class)
class ActorTest {
    private val gl = GlTestStage()

    private fun frames(count: Int, ms: Long) = repeat(count) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        gl.renderer.onDrawFrame(null)
    }

    private fun lifeOfALandscape(): Pair<LandscapeView, LandscapePart> {
        // The landscape is set up and initialised, then set into the context before its view is
        // returned, so actors built on that view see a ready landscape.
        val context = landscapeContext(gl)
        val life = LandscapePart("life")
        val landscape = TestLandscape(listOf(life))
        landscape.setup(context, LandscapeInfo("l"))
        landscape.createInitTask().start()
        context.landscape = landscape
        return landscape.getView() to life
    }

    @Test
    fun movesThroughTheProjectorInZOrderAndDirection() {
        val (view, life) = lifeOfALandscape()
        view.setProjector(Projector().apply {
            setVanishingX(200f)
            setEyeY(-100f)
            setFocalLength(300f)
        })
        // Both actors opt into z-order updates before they are added, so changing world z reorders
        // the container.
        val far = LandscapeActor(view, ColoredQuad())
        val near = LandscapeActor(view, ColoredQuad())
        for (actor in listOf(far, near)) {
            actor.isZOrderUpdateEnabled = true
            life.container.addChild(actor)
        }
        far.setWorldZ(600f)
        far.setWorldX(100f)
        near.worldZ = 300f
        // At twice the focal length the actor is drawn at half size, halfway to the vanishing point.
        assertEquals(150f, far.x)
        assertEquals(-50f, far.y)
        assertEquals(0.5f, far.scaleX)
        // The far actor is earlier in the child list, so it is drawn first and appears behind the
        // near one.
        assertEquals(listOf(far, near), life.container.children)

        // Nearer than the other, it is drawn in front.
        far.worldZ = 200f
        assertEquals(listOf(near, far), life.container.children)
        // Facing left, it is drawn mirrored.
        far.setDirection(1)
        // At z 200 the scale is 300/200 = 1.5, and facing left negates it to -1.5.
        assertEquals(-1.5f, far.scaleX)
        assertEquals(-1, far.directionSign)
    }

    @Test
    fun runsAScriptThatWaitsAndFinishesWithItsListeners() {
        val (view, life) = lifeOfALandscape()
        // An empty skeleton is enough here, since only the actor's script handling is tested.
        val actor = SpineActor(view, SpineObject(SkeletonData.parse("{}")))
        life.container.addChild(actor)
        val heard = ArrayList<String>()
        val controller = ActorController(actor)
        actor.runScript(controller)
        val wait = DelayScript(1000)
        // The delay counts time on the landscape context's ticker.
        wait.setTicker(view.context.ticker)
        wait.onFinishSignal.add(EventListener<ActorScript.FinishEvent> { heard.add("signal") })
        controller.runSubScript(wait, object : ActorScript.ActorScriptListener {
            override fun onEvent(script: ActorScript) {
                heard.add("listener")
            }
        })
        assertTrue(wait.isRunning)
        // The first frame sets the world's clock.
        frames(1, 0)
        frames(1, 500)
        assertTrue(wait.isRunning)
        // Two more 300 ms frames bring the total to 1100 ms, past the 1000 ms delay. On finishing,
        // the listener passed to runSubScript is heard before the finish signal.
        frames(2, 300)
        assertFalse(wait.isRunning)
        assertEquals(listOf("listener", "signal"), heard)
        // The controller's current script is cleared once the child finishes.
        assertNull(controller.script)

        // Finishing the controller cancels its child and frees the actor.
        val next = DelayScript(1000)
        controller.runScript(next, null)
        // Finishing the controller cancels its running child and clears the actor's script.
        controller.finish()
        assertTrue(next.isCancelled)
        assertNull(actor.script)
    }
}
