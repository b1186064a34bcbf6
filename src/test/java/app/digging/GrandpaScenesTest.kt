package app.digging

import app.landscape.pond.WalkActor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import p5.PhysicsEngine
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.nativeland.village.events.EventBus
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import landscape.londonMoment
import yo.lib.mp.model.location.moment.MomentModel

/**
 * Each of grandpa's scenes, as the village starts it, run through its commands on the village's
 * route graph to its end.
 */
@RunWith(RobolectricTestRunner::class)
class GrandpaScenesTest {
    @After
    fun tearDown() {
        GrandpaVillage.disposeAll()
        EventBus.dispose()
    }

    private fun rain() = EventBus.start(EventBus.ActorEvent("rain", null), 8000)

    /**
     * London's moment in the weather of the fields (the kite needs wind, the umbrella walk rain).
     */
    private fun weather(fields: String): MomentModel =
        londonMoment().also { it.location.weather.current.weather.readJson(JsonUtil.parseObject("{$fields}") as JsonObject) }

    private fun GrandpaVillage.clip(): String? = grandpa.spineObject.state.getCurrent(0)?.animationName

    @Test
    fun heComesOutDressedForWinterDigsAndGoesHomeAfterHisTime() {
        val v = GrandpaVillage(winter())
        val s = v.start { startSpade(0) }
        // He comes out in his winter hat, carrying the spade, and puts it away to dig.
        v.until(60) { v.prop("shovel")?.isVisible == true }
        assertEquals(1f, v.grandpa.spineObject.alpha)
        assertEquals(1f, v.slotAlpha("hat"))
        v.until(120) { s.state2 == 2000 || s.state2 == 2006 }
        assertFalse(s.hasHeldItem())
        s.elapsed = 181f
        val states = v.runToEnd(150)
        assertEquals(GrandpaActor.HOME_IN, states.last().first)
        assertEquals(0f, v.grandpa.spineObject.alpha)
        assertFalse(v.prop("shovel")!!.isVisible)
        assertNull(v.controller.currentScript)
    }

    @Test
    fun heMowsLinesWithTheScythe() {
        val v = GrandpaVillage()
        val s = v.start { startScythe() }
        v.until(60) { v.prop("mower")?.isVisible == true }
        v.until(60) { s.state2 == 2000 }
        assertEquals("mow/mow", v.clip())
        val x = v.grandpa.worldX
        val line = s.stateParam
        v.until(60) { s.state2 != 2000 }
        assertTrue(abs(v.grandpa.worldX - x) >= line - 5)
        s.elapsed = 181f
        val states = v.runToEnd(120)
        assertTrue(states.contains(2003 to 2))
        assertFalse(v.prop("mower")!!.isVisible)
    }

    @Test
    fun inSummerHeShakesTheAppleTreeAndCollectsApplesInWinterItsSnow() {
        val v = GrandpaVillage()
        v.start { startTree(1) }
        val states = v.runToEnd(200)
        assertTrue(states.contains(2000 to 7) && (states.contains(2000 to 3) || states.contains(2000 to 8)))
        assertEquals("idle", v.tree.spineObject.state.getCurrent(0)!!.animationName)

        val w = GrandpaVillage(winter())
        val s = w.start { startTree(1) }
        w.village.frames(1)
        assertEquals(0f, w.tree.spineObject.getSlotColorTransform("apple_1")!![3])
        w.until(30) { s.state2 == 2000 && s.stateParam == 0 }
        assertEquals("mini_scene/kick_the_winter_tree", w.clip())
        assertEquals("kick_winter_tree", w.tree.spineObject.state.getCurrent(0)!!.animationName)
        assertTrue(w.prop("tree_add")!!.isVisible)
    }

    @Test
    fun onTheBenchHeReadsLooksAtTheTractorAndGoesHomeAfterHisTime() {
        val v = GrandpaVillage()
        val s = v.start { startBenchActivity(3, 1) } as BenchResident
        v.until(20) { s.state2 == BenchResident.STATE_ACTION }
        val tractor = v.village.add("tractor", "default", 0.17f)
        val driver = object : WalkActor(Any(), tractor) {}
        EventBus.post(EventBus.ActorEvent("appear", driver))
        assertSame(tractor, s.targetActor)
        EventBus.post(EventBus.ActorEvent("disappear", driver))
        assertNull(s.targetActor)
        s.elapsed = 181f
        val states = v.runToEnd(60)
        assertTrue(states.containsAll(listOf(2002 to 17, 2001 to 0, GrandpaActor.HOME_IN to 0)))
    }

    @Test
    fun feedingOnTheBenchCallsTheChickensAndRainSendsHimRunningHome() {
        val v = GrandpaVillage()
        val chicken = v.life.createChicken("chicken").also {
            it.worldX = 260f
            it.worldZ = 500f
            v.life.container.addChild(it)
        }
        val s = v.start { startBench() }
        v.until(60) { s.state2 == 2002 && s.stateParam == 3 }
        val bench = v.life.navGraph.getNode(34).position
        v.until(60) { abs(chicken.worldX - bench[0]) < 70 && abs(chicken.worldZ - bench[1]) < 40 }
        rain()
        v.until(30) { s.moveMode == "run" }
        assertEquals(GrandpaActor.HOME_IN, v.runToEnd(60).last().first)
    }

    @Test
    fun heDrinksCoffeeOnTheBench() {
        val v = GrandpaVillage()
        val s = v.start { startCup(0u) }
        v.until(30) { s.state2 == 11 }
        v.village.frames(1)
        val cup = v.prop("cup_of_coffee")!!
        assertTrue(s.hasHeldItem && cup.isVisible)
        v.until(60) { s.state2 == 2002 }
        assertFalse(s.hasHeldItem)
        s.elapsed = 181f
        v.runToEnd(60)
        assertTrue(cup.isDisposed)
    }

    @Test
    fun inSummerHeFishesAtThePond() {
        val v = GrandpaVillage()
        val s = v.start { startFishing() }
        assertTrue(s is FishingFisherman)
        v.until(60) { s.state2 in 2003..2006 }
        assertEquals("fisherman.skel", v.grandpa.spineObject.skeletonFile)
        s.elapsed = 181f
        val states = v.runToEnd(120)
        assertTrue(states.containsAll(listOf(2002 to 0, 1 to 2, GrandpaActor.HOME_IN to 0)))
    }

    @Test
    fun inWinterHeFishesThroughTheIce() {
        val v = GrandpaVillage(winter())
        val s = v.start { startFishing() }
        assertTrue(s is WinterFishingScene)
        v.village.frames(1)
        assertTrue(s.hasHeldItem())
        v.until(60) { s.state2 == 2000 && s.stateParam == 1 }
        assertFalse(s.hasHeldItem())
        assertEquals(400f, v.grandpa.worldX, 30f)
        s.elapsed = 181f
        v.until(120) { s.state2 == 10 }
        assertTrue(s.hasHeldItem())
        v.runToEnd(60)
    }

    @Test
    fun heDoesYogaUndressedAndDressesForTheNextScene() {
        val v = GrandpaVillage()
        v.start { startYoga(1) }
        v.village.frames(1)
        assertEquals("naked_flowers", v.grandpa.spineObject.skeleton.skinName)
        val states = v.runToEnd(200)
        assertTrue(states.containsAll((2016..2020).map { it to 0 }))
        v.start { startBucket() }
        assertEquals("normal", v.grandpa.spineObject.skeleton.skinName)
    }

    @Test
    fun heFliesTheKiteRunningToAndFro() {
        val v = GrandpaVillage(weather(""""wind": {"speed": {"value": 6}}"""))
        val s = v.start { startKite() }
        v.village.frames(2)
        val kite = v.grandpa.children.filterIsInstance<LandscapeActor>()
        assertEquals(4, kite.size)
        v.until(60) { s.state2 == 10 }
        assertEquals("run", s.moveMode)
        // The rope's first body is held at his hand.
        val hand = PhysicsEngine.engine().getBodyTransform(kite[1].physicsBody[0])!!
        assertEquals(v.grandpa.worldX - 30f * v.grandpa.scale, hand[0], 1f)
        // Another scene ends the kite's.
        v.controller.startBucket()
        assertFalse(s.isRunning)
        assertTrue(kite.all { it.isDisposed })
    }

    @Test
    fun hePicksMushroomsWithHisBasket() {
        val v = GrandpaVillage()
        val s = v.start { startMushroom(1) }
        v.village.frames(2)
        assertTrue(s.hasHeldItem && v.prop("basket")!!.isVisible)
        v.until(60) { s.state2 == 2000 || s.state2 == 2001 }
        s.elapsed = 121f
        v.runToEnd(60)
        assertFalse(v.prop("basket")!!.isVisible)
    }

    @Test
    fun heWandersThinkingAndInTheRainGoesHomeUnderTheUmbrella() {
        val v = GrandpaVillage()
        val s = v.start { startThinking(0) }
        v.until(60) { s.state2 == 2000 }
        rain()
        v.until(20) { s.state2 == GrandpaActor.UMBRELLA_OPEN }
        v.village.frames(1)
        assertTrue(v.prop("umbrella")!!.isVisible)
        val states = v.runToEnd(90)
        assertTrue(states.contains(GrandpaActor.UMBRELLA_CLOSE to 0))
        assertFalse(v.prop("umbrella")!!.isVisible)
    }

    @Test
    fun heChasesThePigAcrossTheVillage() {
        val v = GrandpaVillage()
        val s = v.start { startPigChase() }
        v.village.frames(2)
        val pig = v.life.pigActor
        assertSame(v.life.container, pig.parent)
        assertEquals("run", pig.spineObject.state.getCurrent(0)!!.animationName)
        assertEquals("run", s.moveMode)
        assertEquals(200f, abs(pig.worldX - v.grandpa.worldX), 1f)
        v.runToEnd(120)
        assertNull(pig.parent)
    }

    @Test
    fun hePullsThePigOnTheSled() {
        val v = GrandpaVillage()
        val s = v.start { startSleigh(0) }
        v.village.frames(2)
        assertEquals("sled/idle", v.life.pigActor.spineObject.state.getCurrent(0)!!.animationName)
        v.until(30) { s.state2 == 10 }
        assertEquals("sled/walk", v.clip())
        v.runToEnd(120)
        val ends = listOf(24, 22).map { v.life.navGraph.getNode(it).position[0] }
        assertTrue(ends.any { abs(v.grandpa.worldX - it) <= 101f })
    }

    @Test
    fun rainDuringHisDanceMakesHimJumpForJoy() {
        val v = GrandpaVillage()
        val s = v.start { startTamburin(1) }
        v.until(30) { v.clip() == "schaman/dance" }
        assertTrue(v.prop("buben")!!.isVisible)
        rain()
        val states = v.runToEnd(60)
        assertTrue(states.containsAll(listOf(2000 to 1, 2000 to 4)))
        assertEquals(1f, v.controller.mood.value, 0.01f)
    }

    @Test
    fun heSkatesOnThePond() {
        val v = GrandpaVillage()
        val s = v.start { startSkating(1) }
        v.until(20) { s.state2 == 2000 && s.stateParam >= 2 }
        assertTrue(v.clip()!!.startsWith("skates/"))
        s.elapsed = 181f
        assertTrue(v.runToEnd(60).containsAll(listOf(2000 to 1, 1 to 2)))
    }

    @Test
    fun theSnowmanHeBuildsStaysOnTheLandscape() {
        val v = GrandpaVillage(winter())
        v.start { startSnowman(0u) {} }
        v.runToEnd(120)
        val snowman = v.prop("snowman_spn")!!
        assertTrue(snowman.isVisible && !snowman.isDisposed)
        assertSame(snowman.spineObject, v.life.snowman)
        val info = v.village.view.landscape.info!!
        assertTrue(JsonUtil.getLong(info.customJson, "snowman_build_timestamp", 0L) > 0L)
        // While it stands he builds none.
        var done = false
        v.controller.startSnowman(0u) { done = true }
        assertTrue(done)
        assertNull(v.controller.currentScript)
        assertFalse(snowman.isDisposed)
    }

    @Test
    fun heSunbathesUndressed() {
        val v = GrandpaVillage()
        val s = v.start { startSunbathe(1) }
        v.village.frames(1)
        assertEquals("naked_flowers", v.grandpa.spineObject.skeleton.skinName)
        v.until(30) { s.state2 in 2002..2006 }
        s.elapsed = 121f
        assertTrue(v.runToEnd(60).contains(2001 to 0))
    }

    @Test
    fun heFetchesWaterFromTheWell() {
        val v = GrandpaVillage()
        val s = v.start { startBucket() }
        v.village.frames(1)
        assertEquals("well/home_out", v.clip())
        assertEquals("open_home_out", v.door.spineObject.state.getCurrent(0)!!.animationName)
        v.until(60) { s.state2 == 2000 }
        v.village.frames(2)
        assertEquals(s.trackEntries[0]!!.trackTime, v.well.spineObject.state.getCurrent(0)!!.trackTime)
        v.until(60) { s.state2 == GrandpaActor.HOME_IN }
        assertEquals("open_home_in_well", v.door.spineObject.state.getCurrent(0)!!.animationName)
        v.runToEnd(10)
    }

    @Test
    fun heChopsWoodAndCarriesTheFirewoodHome() {
        val v = GrandpaVillage()
        val s = v.start { startAxe(0) }
        val states = ArrayList<Pair<Int, Int>>()
        v.until(90) { states.add(s.currentCmd); s.state2 == WoodcutterActor.COLLECT }
        assertTrue(states.any { it.first in 2003..2005 })
        v.until(10) { s.state2 != WoodcutterActor.COLLECT }
        v.village.frames(3)
        assertTrue(s.hasHeldItem() && v.prop("firewood")!!.isVisible)
        v.runToEnd(60)
        assertFalse(v.prop("firewood")!!.isVisible)
    }

    @Test
    fun theArtistPaintsHisSixStrokes() {
        val v = GrandpaVillage()
        v.start { startArtist() }
        v.village.frames(1)
        assertEquals("artist/home_out", v.clip())
        assertEquals("artist/home_out", v.door.spineObject.state.getCurrent(0)!!.animationName)
        val states = v.runToEnd(150)
        assertEquals((8..13).toList(), states.filter { it.first == ArtistActor.PAINT && it.second in 8..13 }.map { it.second })
    }

    @Test
    fun heWalksTheGardenUnderTheUmbrella() {
        val v = GrandpaVillage(weather(""""sky": {"precipitation": {"mode": "rain"}}"""))
        val s = v.start { startUmbrellaWalk() }
        v.until(10) { v.prop("umbrella")?.isVisible == true }
        val states = ArrayList<Pair<Int, Int>>()
        v.until(120) { states.add(s.currentCmd); states.contains(1 to 13) && s.currentCmd == (1 to 2) }
        v.controller.setActive(true)
        assertFalse(s.isRunning)
        assertFalse(v.prop("umbrella")!!.isVisible)
    }
}
