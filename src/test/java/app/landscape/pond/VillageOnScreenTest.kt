/*
 * Drives the village on a 400 by 700 main screen for a simulated minute. In every frame each
 * visible animal is checked against the fixed tree, well and stump for draw order by depth, and
 * for facing its way while walking; on its first frame inside the view it is checked for depth and
 * projected position. A second test taps the door through the stage's hit test and checks its open
 * and idle tracks.
 */
package app.landscape.pond

import app.MainScreenFixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.actor.ActorController
import rs.lib.mp.pixi.Point2
import village.VillageActorState
import village.VillageWalkerActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.abs

/**
 * The village's actors as the program shows them: where they stand on the screen, in which order
 * they are drawn, which way they face, and a finger on them.
 */
@RunWith(RobolectricTestRunner::class)
class VillageOnScreenTest {
    @Test
    fun theAnimalsComeIntoTheViewOnTheRoadOrPastureInDepthOrderFacingTheWayTheyWalk() {
        val f = MainScreenFixture(400, 700)
        try {
            val view = f.landscapeView
            val life = f.life
            val container = life.container
            // These three actors stay put, so they serve as depth references for the moving
            // animals.
            val fixed = listOf("tree_spn", "well_spn", "stump_spn").map { container.getChildByName(it) as SpineActor }
            val animals = listOf("dog", "cow", "horse", "tractor")
            for (name in animals) assertTrue(view.root.specialEvent(name))
            // Grandma (debug builds only) comes out too, straight onto her way.
            val grandma = life.actors.createGrandma()
            // A grandma is added by hand, since this test starts her directly instead of by a
            // special event.
            val grandmaWalk = VillageActorState(VillageWalkerActor(grandma), grandma, 1)
            // Adding and running are deferred until the actor's skeleton has loaded.
            grandma.whenLoaded {
                container.addChild(grandma)
                grandma.runScript(grandmaWalk)
            }

            // The view's top-left corner in global coordinates; together with the view's width and
            // height it bounds the visible area.
            val corner = view.localToGlobal(Point2(0f, 0f))
            val inView = HashSet<String>()
            // A minute: the dog walks its route, turning on the way.
            for (frame in 1..600) {
                f.frames(1)
                for (actor in container.children.filterIsInstance<SpineActor>().filter { it.name in animals && it.isVisible }) {
                    val name = actor.name!!
                    val index = container.children.indexOf(actor)
                    for (other in fixed) {
                        // An actor deeper than a fixed one (larger worldZ) must come before it
                        // among the children and so be drawn beneath it; for example, worldZ 600
                        // against a tree at 350 needs the lower index.
                        assertEquals("$name before ${other.name}", actor.worldZ > other.worldZ, index < container.children.indexOf(other))
                    }
                    // Walking, it faces its way (the walkers' own states, from 1000 up, play their clips as drawn).
                    val walker = (actor.script as ActorController).script as? WalkActor
                    // A non-walker, or one without a velocity, counts as standing (vx 0).
                    val vx = walker?.velocity?.values?.get(0) ?: 0f
                    if (abs(vx) > 20f && walker!!.state2 < WalkActor.TURN) {
                        // Facing is checked only above 20 units a second and in states below
                        // WalkActor.TURN. Positive vx expects direction 2 and negative expects 1.
                        assertEquals("$name walking $vx in ${walker.state2}", if (vx > 0) 2 else 1, actor.direction)
                    }
                    // On its first frame in the view it stands on the road or the pasture.
                    val p = container.localToGlobal(Point2(actor.x, actor.y))
                    if (p.x < corner.x || p.x > corner.x + view.getWidth() || p.y < corner.y || p.y > corner.y + view.getHeight()) continue
                    // HashSet.add returns true only the first time, so these checks run once per
                    // animal, on its first frame in view.
                    if (inView.add(name)) {
                        assertTrue("$name z=${actor.worldZ}", actor.worldZ in 310f..390f || actor.worldZ in 560f..700f)
                        // Where the view's projector puts it, its feet on the ground.
                        assertEquals(name, view.getProjector()!!.projectX(actor.worldX, actor.worldZ), actor.x, 1f)
                        // Feet are projected at height 0; y is allowed 20 px of slack, while x is
                        // allowed only 1.
                        assertEquals(name, view.getProjector()!!.projectY(0f, actor.worldZ), actor.y, 20f)
                    }
                }
            }
            // Every animal must have been seen inside the view within the 600 frames.
            assertEquals(animals.toSet(), inView)
            // Grandma walks her way at a grandma's pace (2.2 km/h), not 2.2 units a second.
            assertTrue(grandmaWalk.pathPosition > 10 * grandmaWalk.elapsed)
        } finally {
            f.close()
        }
    }

    @Test
    fun aTapOnTheDoorOpensItAndItShutsAgain() {
        val f = MainScreenFixture(400, 700)
        try {
            val door = f.life.container.getChildByName("door") as SpineActor
            assertEquals("idle", door.spineObject.state.getCurrent(0)!!.animationName)
            // A point of the door that the panels over the landscape leave free.
            val input = f.stage.getInteractionManager()
            // Tries four points along the door's local y axis and keeps the first whose hit,
            // walked up to its first interactive ancestor, is the door itself; first() throws if
            // none is.
            val p = listOf(30f, 10f, -10f, -30f).map { door.localToGlobal(Point2(0f, it)) }.first { p ->
                generateSequence(input.hitTest(p.x, p.y)) { it.parent }.firstOrNull { it.isInteractive } === door
            }
            f.tapAt(p.x, p.y)
            val opening = door.spineObject.state.getCurrent(0)!!
            assertEquals("open", opening.animationName)
            // A tap while it opens changes nothing; then it stands shut again.
            f.tapAt(p.x, p.y)
            // assertSame shows the second tap neither restarted nor replaced the open entry.
            assertSame(opening, door.spineObject.state.getCurrent(0))
            // Ten frames of 100 ms are 1 s, by which time the door is back to idle.
            f.frames(10)
            assertEquals("idle", door.spineObject.state.getCurrent(0)!!.animationName)
        } finally {
            f.close()
        }
    }
}
