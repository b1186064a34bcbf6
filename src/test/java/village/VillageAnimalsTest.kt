package village

import app.digging.SceneController
import c7.TimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.spine.SpineObject
import script.WaitScript
import sound.SoundHandle
import spine.runtime.SkeletonData
import village.horsecart.GrandpaHorseActor
import village.pasture.PastureCow
import village2.TractorActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import yo.lib.mp.model.setClock
import yo.nativeland.village.cat.ScriptCatController
import yo.nativeland.village.chicken.ChickenFlock
import yo.nativeland.village.door.DoorController
import yo.nativeland.village.events.EventBus
import yo.nativeland.village.horse.ScriptHorseController
import landscape.londonMoment
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class VillageAnimalsTest {
    @After
    fun tearDown() {
        Village.disposeAll()
        EventBus.dispose()
    }

    /**
     * Runs frames until the condition holds, noting the clips the walker plays on its tracks.
     */
    private fun Village.watch(walker: app.landscape.pond.WalkActor, seen: MutableSet<String>, seconds: Int, condition: () -> Boolean) =
        until(seconds) {
            seen.addAll(walker.animNames)
            condition()
        }

    @Test
    fun aCowWandersOntoThePastureGrazesSwishesItsTailAndLeavesAfterItsTime() {
        val village = Village()
        val cow = village.add("cow", "walk/default", 0.125f)
        val walker = PastureCow(cow, 0)
        cow.runScript(walker)
        // It comes in from beyond the right edge of the screen, walking left to the pasture spot
        // before it (node 11), and shows as it walks.
        assertTrue(cow.worldX > 400f)
        assertEquals(1f, cow.spineObject.alpha)
        assertEquals(690f, cow.worldZ)
        village.until(20) { cow.worldX < 212f }
        assertEquals(650f, cow.worldZ, 5f)

        // Of its routes (walk between spots, or graze), it grazes.
        var tries = 0
        while (walker.state2 != 1002) {
            check(tries++ < 50)
            walker.removeCmd()
            walker.buildRoute()
            walker.applyState(3)
        }
        val seen = HashSet<String>()
        village.watch(walker, seen, 30) { seen.any { it.startsWith("idle/tail_") } }
        assertTrue(seen.containsAll(listOf("pasture/default_1_step", "pasture/default_head_pinching_grass")))

        // After three minutes it leaves along the pasture's path, east (node 32).
        village.watch(walker, seen, 400) { !walker.isRunning }
        assertTrue(walker.elapsed > 180f)
        assertEquals(2812.5f, cow.worldX, 1f)
    }

    @Test
    fun aWalkerTurnsToWalkBehindItThenRoutesAlongTheGraph() {
        val village = Village()
        val cow = village.add("cow", "walk/default", 0.125f)
        val walker = PastureCow(cow, 1)
        cow.runScript(walker)
        // From the left edge, facing right, it is sent west along the pasture to its far end.
        assertEquals(2, walker.mode)
        walker.removeCmd()
        walker.addCmd(14, 39)
        walker.addCmd(5)
        walker.applyState(3)
        assertEquals(1000, walker.state2)
        village.until(10) { walker.state2 != 1000 }
        assertEquals(1, walker.mode)
        assertEquals(1, cow.direction)
        // It walks the legs of the graph's path from the node nearest it (10).
        val legs = ArrayList<Int>()
        village.until(120) {
            if (walker.state2 == 10 && legs.lastOrNull() != walker.stateParam) legs.add(walker.stateParam)
            !walker.isRunning
        }
        assertEquals(listOf(10, 15, 37, 38, 39), legs)
        assertEquals(-2343.7f, cow.worldX, 1f)
    }

    @Test
    fun theHorsePullsGrandpaInTheCartAcrossTheVillage() {
        val village = Village()
        val grandpa = SpineActor(village.view, SpineObject(SkeletonData.parse("""{"animations": {"walk/0": 1, "sleigh/idle": 1}}""")))
        grandpa.name = "grandpa"
        village.life.container.addChild(grandpa)
        grandpa.runScript(SceneController(grandpa))
        val horse = spineActor(village.view, "horse", "horse", "walk/default", 0.125f)
        val controller = ScriptHorseController(horse)
        horse.runScript(controller)
        // The controller waits before a horse comes out, unless asked.
        assertTrue(controller.script is WaitScript)
        assertFalse(controller.isActive())

        controller.startRide(2, true)
        assertTrue(controller.isActive())
        val walker = controller.script as GrandpaHorseActor
        assertSame(village.life.container, horse.parent)
        val cart = village.life.container.children.filterIsInstance<SpineActor>().single { it.spineObject.name == "cart" }
        assertSame(grandpa.spineObject, cart.spineObject.getSlotSkeleton("Grandpa"))
        assertEquals("sleigh/idle", grandpa.spineObject.state.getCurrent(0)!!.animationName)
        assertTrue(cart.spineObject.skeleton.skinName in listOf("harvest", "haymaking", "pigs"))

        // From the left edge it pulls the cart east along the road and out beyond its end.
        village.frames(10)
        assertEquals(2, horse.direction)
        assertTrue(horse.worldX > -80f && abs(horse.worldZ - 320f) < 5f)
        assertEquals(horse.worldX, cart.worldX)
        assertEquals(horse.worldZ - 1f, cart.worldZ)
        village.until(30) { !walker.isRunning }
        assertEquals(1437.5f + 150f, horse.worldX, 5f)
        assertTrue(cart.isDisposed)
        assertNull(cart.spineObject.getSlotSkeleton("Grandpa"))
        assertFalse((grandpa.script as SceneController).isActive())
        // The next pause has begun.
        assertFalse(controller.isActive())
        assertTrue(controller.script is WaitScript)
    }

    @Test
    fun aHorseCrossingTheVillageKicksShakesItsHeadAndLeavesAfterItsTime() {
        val village = Village()
        val horse = spineActor(village.view, "horse", "horse", "walk/default", 0.125f)
        val controller = ScriptHorseController(horse)
        horse.runScript(controller)
        controller.startRide(0, true)
        val walker = controller.script as GrandpaHorseActor
        // It runs in from beyond the right edge to the road (node 0), stops, and walks on.
        assertEquals("run", walker.moveMode)
        val seen = HashSet<String>()
        village.watch(walker, seen, 10) { walker.moveMode == "walk" }
        assertTrue(seen.containsAll(listOf("run/default", "run/end")))
        assertTrue(horse.worldX < -115f)

        // Of its routes (walk, graze step by step, or kick), it kicks.
        var tries = 0
        while (walker.state2 != 1006) {
            check(tries++ < 50)
            walker.removeCmd()
            walker.buildRoute()
            walker.applyState(3)
        }
        village.watch(walker, seen, 10) { walker.state2 != 1006 }
        assertTrue(seen.contains("idle/kicks"))
        // Walking along the road, it tosses its head.
        walker.removeCmd()
        walker.addRouteNodes(5, 21)
        walker.applyState(3)
        village.watch(walker, seen, 20) { seen.contains("idle/head_neighs") || seen.contains("idle/waving_mane") }
        village.watch(walker, seen, 400) { !walker.isRunning }
        // After two minutes it leaves by the road's east end (node 22).
        assertTrue(walker.elapsed > 120f)
        assertEquals(1437.5f, horse.worldX, 5f)
        assertTrue(controller.script is WaitScript)
    }

    @Test
    fun theTractorDrivesAlongTheRoadTowingATrailerWithItsLightsOnAtNightAndItsEnginePanned() {
        setClock()
        val model = londonMoment()
        ShadowLooper.idleMainLooper()
        model.moment.setLocalTimeMs(TimeUtils.getDayStart(model.moment.getLocalTimeMs()) + TimeUtils.HOUR_MILLISECONDS)
        model.moment.commit()
        ShadowLooper.idleMainLooper()
        val village = Village(model)
        assertTrue(village.context.dayTime.isNight())
        val tractor = village.add("tractor", "default", 0.17f)

        // It sometimes tows a cistern or a cart: the first that does.
        var walker: TractorActor? = null
        var trailer: SpineActor? = null
        while (trailer == null) {
            walker?.finish()
            walker = TractorActor(tractor, 1)
            tractor.runScript(walker)
            trailer = village.life.container.children.filterIsInstance<SpineActor>().singleOrNull { it !== tractor }
        }
        walker!!
        assertTrue(trailer.spineObject.skeletonData.findAnimation("move") != null)
        // Other actors keep off the road while it drives.
        assertTrue(EventBus.isActive("beware_road"))
        // At night it starts further out beyond the right edge, facing left.
        assertEquals(1, tractor.direction)
        assertEquals(910f, tractor.worldX, 1f)

        val sound = TractorActor::class.java.getDeclaredField("engineSound").apply { isAccessible = true }.get(walker) as SoundHandle
        village.frames(1)
        assertEquals(0.75f, tractor.spineObject.getSlotColorTransform("light_line")!![3])
        assertEquals("lights", walker.animNames[1])
        assertEquals(tractor.worldX + 130f, trailer.worldX)
        assertEquals(tractor.worldZ + 1f, trailer.worldZ)
        assertEquals(1f, sound.pan)
        assertEquals(0f, sound.volume)
        assertTrue(sound.isActive)

        // The engine is loudest in the middle of the screen and sounds from the left as it leaves.
        var loudest = 0f
        village.until(10) {
            loudest = maxOf(loudest, sound.volume)
            !walker.isRunning
        }
        assertTrue(loudest > 0.85f)
        assertEquals(-1f, sound.pan)
        assertEquals(-1250f - 200f, tractor.worldX, 5f)
        assertFalse(EventBus.isActive("beware_road"))
        assertTrue(trailer.isDisposed)
        assertFalse(sound.isActive)
    }

    @Test
    fun chickensPeckAboutByDayTheDoorOpensOnATapAndTheCatAppears() {
        setClock()
        val model = londonMoment()
        ShadowLooper.idleMainLooper()
        val village = Village(model)
        val flock = ChickenFlock(village.view)
        flock.start()
        val chickens = village.life.container.children.filterIsInstance<SpineActor>().filter { it.name == "chicken" }
        assertEquals(3, chickens.size)
        val homes = chickens.map { it.worldX to it.worldZ }
        val seen = HashSet<String>()
        repeat(150) {
            village.frames(1)
            chickens.forEach { seen.add(it.spineObject.state.getCurrent(0)!!.animationName!!) }
        }
        assertEquals(setOf("walk", "peck"), seen)
        for ((chicken, home) in chickens.zip(homes)) {
            assertTrue(chicken.isVisible)
            assertTrue(abs(chicken.worldX - home.first) <= 60f && abs(chicken.worldZ - home.second) <= 30f)
        }
        // At night they are in the coop.
        model.moment.setLocalTimeMs(model.moment.getLocalTimeMs() + 12 * TimeUtils.HOUR_MILLISECONDS)
        model.moment.commit()
        ShadowLooper.idleMainLooper()
        flock.update()
        assertTrue(chickens.none { it.isVisible })

        // A tap on the door opens it, and it stands shut again.
        val door = village.add("grandpa", "idle", 1.05f, "door")
        door.name = "door"
        val doorController = DoorController(village.view)
        doorController.open()
        val opening = door.spineObject.state.getCurrent(0)!!
        assertEquals("open", opening.animationName)
        village.frames(5)
        doorController.open()
        assertSame(opening, door.spineObject.state.getCurrent(0))
        village.frames(10)
        assertEquals("idle", door.spineObject.state.getCurrent(0)!!.animationName)

        val cat = spineActor(village.view, "cat", "cat", "walk/default", 0.31f)
        cat.runScript(ScriptCatController(cat))
        assertSame(village.life.container, cat.parent)
        assertTrue(cat.isVisible && cat.isPlay)
    }
}
