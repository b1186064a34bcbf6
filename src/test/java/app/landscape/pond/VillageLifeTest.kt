package app.landscape.pond

import app.digging.DogActor
import app.digging.SceneController
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import landscape.LandscapeRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.actor.ActorController
import rs.lib.mp.pixi.InputEvent
import village.entrance.EntranceSpawner
import village.entrance.WalkerActor
import village.pasture.CowSpawner
import village.pasture.PastureCow
import village2.HorseTractorController
import village2.TractorActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.nativeland.village.events.EventBus
import yo.nativeland.village.horse.ScriptHorseController
import kotlin.math.abs

/**
 * The village's life in the village as the program registers and loads it.
 */
@RunWith(RobolectricTestRunner::class)
class VillageLifeTest {
    private val scenes = ArrayList<VillageScene>()
    private var customJson: JsonObject? = null

    @After
    fun tearDown() {
        scenes.forEach { it.dispose() }
        LandscapeInfoCollection.getOrNull(Village.id)?.customJson = customJson
        EventBus.dispose()
    }

    /**
     * The village at the time, in the wind, with the info's custom values.
     */
    private fun village(gmt: Long = VillageScene.MAY_1_NOON, wind: Float = 0f, custom: Map<String, JsonElement> = emptyMap()): VillageScene {
        LandscapeRegistry.findLandscapeFactory(Village.id)
        val info = LandscapeInfoCollection.get(Village.id)
        if (scenes.isEmpty()) customJson = info.customJson
        info.customJson = JsonObject(custom)
        return VillageScene(gmt, wind, Village.id).also { scenes.add(it) }
    }

    private val VillageScene.life: VillageLifePart get() = (landscape as LandscapeScene).life

    private fun VillageScene.actor(name: String): SpineActor? = life.container.getChildByNameOrNull(name) as? SpineActor

    private fun VillageScene.until(seconds: Int, frameMs: Long = 250, condition: () -> Boolean) {
        var left = seconds * 1000 / frameMs
        while (!condition()) {
            check(left-- > 0) { "not within $seconds s" }
            frames(1, frameMs)
        }
    }

    private fun SpineActor.running() = (script as ActorController).script

    @Test
    fun theVillageLifeStartsItsAnimalsGrandpaAndChickensAndTellsThemOfRain() {
        val v = village()
        val life = v.life
        assertEquals(3, life.container.children.count { it.name == "chicken" })
        assertTrue(life.dogActor.script is EntranceSpawner)
        assertTrue(life.horseActor.script is ScriptHorseController)
        v.until(5) { v.actor("grandpa") != null }
        assertTrue(v.actor("grandpa")!!.script is SceneController)
        // The animals come when the village asks for them.
        for (command in listOf("dog", "cow", "tractor")) assertTrue(v.view.root.specialEvent(command))
        v.until(5) { v.actor("dog") != null && v.actor("cow") != null && v.actor("tractor") != null }
        assertTrue(v.actor("dog")!!.running() is WalkerActor)
        assertTrue((v.actor("cow")!!.script as CowSpawner).script is PastureCow)
        assertTrue((v.actor("tractor")!!.script as HorseTractorController).script is TractorActor)

        // Each tap on grandpa puts on his next outfit.
        val grandpa = v.actor("grandpa")!!
        grandpa.tap(InputEvent(InputEvent.UP, 0f, 0f))
        assertEquals("naked_flowers", grandpa.spineObject.skeleton.skinName)
        grandpa.tap(InputEvent(InputEvent.UP, 0f, 0f))
        assertEquals("naked_gray", grandpa.spineObject.skeleton.skinName)

        assertFalse(EventBus.isActive("rain"))
        v.setWeather(""""sky": {"precipitation": {"mode": "rain"}}""")
        assertTrue(EventBus.isActive("rain"))
    }

    @Test
    fun aSnowmanBuiltInTheLastSevenDaysStandsByTheHouse() {
        val day = 24 * 3600_000L
        val built = village(VillageScene.JAN_15_NOON, custom = mapOf("snowman_build_timestamp" to JsonPrimitive(VillageScene.JAN_15_NOON - 6 * day)))
        val snowman = built.actor("snowman_spn")
        assertNotNull(snowman)
        assertTrue(snowman!!.isVisible)
        built.dispose()
        val old = village(VillageScene.JAN_15_NOON, custom = mapOf("snowman_build_timestamp" to JsonPrimitive(VillageScene.JAN_15_NOON - 8 * day)))
        assertNull(old.actor("snowman_spn"))
    }

    @Test
    fun theBigTreeSwaysWithTheWindAndShedsSnowInAStorm() {
        val v = village(VillageScene.JAN_15_NOON, wind = 20f)
        v.frames(2)
        val tree = v.actor("tree_spn")!!.spineObject
        assertEquals(-1f, tree.state.getCurrent(1)!!.alpha, 0.001f)
        val storm = v.actor("tree_add_spn")!!
        assertTrue(storm.isVisible)
        assertEquals("winter_storm_snow3", storm.spineObject.state.getCurrent(0)!!.animationName)

        val calm = village(VillageScene.JAN_15_NOON, wind = 2f)
        calm.frames(2)
        assertTrue(abs(calm.actor("tree_spn")!!.spineObject.state.getCurrent(1)!!.alpha) < 0.1f)
        assertFalse(calm.actor("tree_add_spn")!!.spineObject.state.getCurrent(0)?.animationName.orEmpty().startsWith("winter_storm"))
    }

    @Test
    fun grandpaChasesThePigToItsEndAndAfterASnowmanTheVillageGoesCleanly() {
        val v = village()
        v.until(5) { v.actor("grandpa")?.isLoaded == true }
        val controller = v.actor("grandpa")!!.script as SceneController
        assertTrue(v.view.root.specialEvent("pig_chase"))
        v.until(5) { controller.currentScript != null }
        val chase = controller.currentScript!!
        v.until(5) { v.life.pigActor.parent != null }
        v.until(120) { !chase.isRunning }
        assertNull(v.life.pigActor.parent)

        val w = village(VillageScene.JAN_15_NOON)
        w.until(5) { w.actor("grandpa")?.isLoaded == true }
        val builder = w.actor("grandpa")!!.script as SceneController
        var built = false
        builder.startSnowman(0u) { built = true }
        w.until(180) { built }
        val snowman = w.actor("snowman_spn")!!
        // Another landscape in its place: the village's actors go, the snowman's skeleton with them.
        w.context.landscape = null
        assertTrue(w.life.isDisposed && snowman.isDisposed && snowman.spineObject.isDisposed)
        w.frames(20)
    }

    @Test
    fun afterACartRideGrandpaStartsHisNextScene() {
        val v = village()
        v.until(5) { v.actor("grandpa")?.isLoaded == true }
        val controller = v.actor("grandpa")!!.script as SceneController
        val horse = v.life.horseActor.script as ScriptHorseController
        assertTrue(v.view.root.specialEvent("cart"))
        // The ride holds him until it has left.
        v.until(10) { controller.isActive() }
        v.until(120) { !horse.isActive() }
        assertFalse(controller.isActive())
        v.until(300, 500) { controller.currentScript != null }
    }

    @Test
    fun aSeasonChangeKeepsTheAnimalsThatAreOut() {
        val v = village()
        assertTrue(v.view.root.specialEvent("cow"))
        v.until(5) { (v.actor("cow")?.script as? CowSpawner)?.script is PastureCow }
        val cow = v.actor("cow")!!
        val walk = (cow.script as CowSpawner).script!!
        val order = v.view.children.map { it.name }
        // The moment in winter brings its art; the animals' clock goes on.
        v.model.moment.setLocalTimeMs(VillageScene.JAN_15_NOON)
        v.model.moment.commit()
        v.frames(2)
        assertEquals("winter", (v.view.root.findPart("content") as parts.PartGroup).currentSeasonId)
        assertTrue(walk.isRunning && !cow.isDisposed)
        assertSame(cow, v.actor("cow"))
        assertEquals(order, v.view.children.map { it.name })
    }

    @Test
    fun grandpaPlaysFetchWithTheDogToTheEnd() {
        val v = village()
        v.until(5) { v.actor("grandpa") != null && v.actor("stick") != null }
        val controller = v.actor("grandpa")!!.script as SceneController
        assertTrue(v.view.root.specialEvent("dog_play"))
        v.until(5) { controller.currentScript is DogActor }
        val game = controller.currentScript as DogActor
        // The dog comes in to play.
        v.until(60) { (v.actor("dog")?.running() as? WalkerActor)?.fetchGameActive == true }
        // Grandpa throws the stick and the dog fetches it, until he pets it and goes home.
        var thrown = false
        v.until(300, 500) {
            thrown = thrown || v.actor("stick")?.isVisible == true
            !game.isRunning
        }
        assertTrue(thrown)
        assertFalse((v.actor("dog")!!.running() as WalkerActor).fetchGameActive)
        assertNull(controller.currentScript)
    }
}
