package app.digging

import landscape.londonMoment
import village.Village
import java.util.Calendar
import java.util.TimeZone
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The village with grandpa (his skeletons as the village loads them), his controller, the house
 * door, and the apple tree, the well and the tree's winter extra where scenes use them.
 */
class GrandpaVillage(private val model: MomentModel? = null) {
    val village = Village(model, true)
    val grandpa = SpineActor(village.view).apply {
        name = "grandpa"
        setSpinePath(GrandpaActor.ART)
        setSkeletonFiles(arrayOf("grandpa.skel", "fisherman.skel"))
        setDefaultAnimation("walk/0")
        scale = 0.78f
        whenLoaded { }
        village.life.container.addChild(this)
    }
    val controller = SceneController(grandpa).also { grandpa.runScript(it) }
    val door = part("door", "idle")
    val tree = part("tree", "idle")
    val well = part("well", "animation")

    private fun part(skel: String, animation: String): SpineActor =
        village.add(GrandpaActor.ART, animation, 0.7f, skel).also { it.name = if (skel == "door") skel else "${skel}_spn" }

    val scene: GrandpaActor get() = controller.currentScript as GrandpaActor

    init {
        all.add(this)
    }

    val life get() = village.life

    /**
     * Starts a scene the way the village asks for it.
     */
    fun start(begin: SceneController.() -> Unit): GrandpaActor {
        controller.begin()
        return scene
    }

    /**
     * Runs frames until the condition holds, at most for the seconds given.
     */
    fun until(seconds: Int, frameMs: Long = 250, condition: () -> Boolean) {
        var left = seconds * 1000 / frameMs
        while (!condition()) {
            check(left-- > 0) { "not within $seconds s" }
            village.frames(1, frameMs)
        }
    }

    fun prop(name: String): SpineActor? = life.container.getChildByNameOrNull(name) as? SpineActor

    fun slotAlpha(slot: String): Float = grandpa.spineObject.getSlotColorTransform(slot)!![3]

    /**
     * Takes the landscape (with its actors and their scripts) off its context, and stops the model.
     */
    fun dispose() {
        village.context.landscape = null
        model?.dispose()
    }

    companion object {
        /**
         * The villages made, until [disposeAll].
         */
        private val all = ArrayList<GrandpaVillage>()

        fun disposeAll() {
            all.forEach { it.dispose() }
            all.clear()
        }
    }

    /**
     * Runs the scene to its end, at most for the seconds given, telling each state it goes
     * through (state to param, when it changes) to the list.
     */
    fun runToEnd(seconds: Int, states: MutableList<Pair<Int, Int>> = ArrayList(), frameMs: Long = 250): List<Pair<Int, Int>> {
        val scene = scene
        var left = seconds * 1000 / frameMs
        while (scene.isRunning) {
            check(left-- > 0) { "not within $seconds s: ${scene.stateName(scene.state2)}" }
            if (states.lastOrNull() != scene.currentCmd) states.add(scene.currentCmd)
            village.frames(1, frameMs)
        }
        return states
    }
}

/**
 * London at noon in the middle of January.
 */
fun winter(): MomentModel = londonMoment().also {
    val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    c.set(2024, Calendar.JANUARY, 15, 12, 0, 0)
    it.moment.setLocalTimeMs(c.timeInMillis)
    it.moment.commit()
}
