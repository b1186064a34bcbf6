/*
 * Checks the village life part on bare VillageScene instances. It covers which scripts drive the
 * dog, the horse and grandpa, rain in the current weather switching on the event bus's rain event,
 * the big tree's sway and storm snow by wind, and grandpa's fetch game with the dog from start to
 * end. Scenes are kept in VillageScene's shared list, and the @After hook disposes whatever is
 * left in it.
 */
package app.landscape.pond

import app.digging.DogActor
import app.digging.SceneController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.actor.ActorController
import village.entrance.EntranceSpawner
import village.entrance.WalkerActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import yo.nativeland.village.events.EventBus
import yo.nativeland.village.horse.ScriptHorseController
import kotlin.math.abs

/**
 * The village's life in the village as the program registers and loads it.
 */
@RunWith(RobolectricTestRunner::class)
class VillageLifeTest {
    @After
    fun tearDown() = VillageScene.disposeAll()

    /**
     * Returns the script that the actor's ActorController runs, one level below the actor's own
     * script.
     */
    private fun SpineActor.running() = (script as ActorController).script

    @Test
    fun theVillageLifeStartsItsAnimalsAndGrandpaAndTellsThemOfRain() {
        val v = VillageScene()
        val life = v.life
        assertTrue(life.dogActor.script is EntranceSpawner)
        assertTrue(life.horseActor.script is ScriptHorseController)
        // Grandpa appears only after the scene starts, so the test waits up to 5 s (20 frames of
        // 250 ms).
        v.until(5) { v.actor("grandpa") != null }
        assertTrue(v.actor("grandpa")!!.script is SceneController)

        assertFalse(EventBus.isActive("rain"))
        // setWeather stores the record and idles the main looper, so the rain event is already
        // active when the call returns.
        v.setWeather(""""sky": {"precipitation": {"mode": "rain"}}""")
        assertTrue(EventBus.isActive("rain"))
    }

    @Test
    fun theBigTreeSwaysWithTheWindAndShedsSnowInAStorm() {
        val v = VillageScene(VillageScene.JAN_15_NOON, wind = 20f)
        v.frames(2)
        val tree = v.actor("tree_spn")!!.spineObject
        // Track 1 carries the sway: in wind 20 its alpha is -1, while in wind 2 its magnitude
        // stays under 0.1.
        assertEquals(-1f, tree.state.getCurrent(1)!!.alpha, 0.001f)
        val storm = v.actor("tree_add_spn")!!
        assertTrue(storm.isVisible)
        assertEquals("winter_storm_snow3", storm.spineObject.state.getCurrent(0)!!.animationName)

        // This is made after the first scene because the simulated clock only moves forwards.
        val calm = VillageScene(VillageScene.JAN_15_NOON, wind = 2f)
        calm.frames(2)
        assertTrue(abs(calm.actor("tree_spn")!!.spineObject.state.getCurrent(1)!!.alpha) < 0.1f)
        // The ?. and orEmpty() let an empty track 0 pass as "no storm" too.
        assertFalse(calm.actor("tree_add_spn")!!.spineObject.state.getCurrent(0)?.animationName.orEmpty().startsWith("winter_storm"))
    }

    @Test
    fun grandpaPlaysFetchWithTheDogToTheEnd() {
        val v = VillageScene()
        v.until(5) { v.actor("grandpa") != null && v.actor("stick") != null }
        val controller = v.actor("grandpa")!!.script as SceneController
        // specialEvent must report that the event started.
        assertTrue(v.view.root.specialEvent("dog_play"))
        v.until(5) { controller.currentScript is DogActor }
        val game = controller.currentScript as DogActor
        // The dog comes in to play.
        v.until(60) { (v.actor("dog")?.running() as? WalkerActor)?.fetchGameActive == true }
        // Grandpa throws the stick and the dog fetches it, until he pets it and goes home.
        var thrown = false
        // Frames are 500 ms apart, so this allows 600 frames. thrown latches at the first check
        // where the stick is visible, because the stick can hide again before the game ends.
        v.until(300, 500) {
            thrown = thrown || v.actor("stick")?.isVisible == true
            !game.isRunning
        }
        assertTrue(thrown)
        // When the game ends, the dog has left fetch mode and grandpa's controller runs no script.
        assertFalse((v.actor("dog")!!.running() as WalkerActor).fetchGameActive)
        assertNull(controller.currentScript)
    }
}
