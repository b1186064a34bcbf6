/*
 * A grandpa actor that wanders between randomly chosen route nodes and plays short mini-scene
 * animations, and that switches to a closing command sequence when a "rain" event arrives.
 * updateWorldClipRect must run first: it picks the node set, queues the opening commands, and
 * registers the listener that finish later removes. buildRoute refills the queue with a random
 * route plus several ACTION commands, or with the closing commands once elapsed passes 90. State
 * 2000 is handled here and not in the base class: applyState plays the mini-scene named by the
 * parameter, and update waits on track 0 while it runs.
 */
package app.digging

import mood.Mood
import p5.Debug
import p5.Log
import yo.nativeland.village.events.EventBus
import kotlin.random.Random
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import util.RandomGenerator

internal class RainActor(controller: app.digging.SceneController, actor: Actor, private val mood: Mood, index: Int = 0) : app.digging.GrandpaActor(Companion, controller, actor, index), EventBus.EventListener {

    private lateinit var points: List<Int>
    private val random = RandomGenerator(2)
    private var miniSceneAlpha = 1f

    /**
     * applyState uses the state 2000 parameter as an index into this array, so parameters 0 to 7
     * are valid; for example, parameter 7 selects "mini_scene/sweat". Membership in the array also
     * selects the time scale and the rotation override.
     */
    private val miniSceneAnims = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat",
    )

    init {
        facingMode = 1

        moveSpeedScale = 0.65f
    }

    // On "rain" the queued commands are replaced, unless state 1006 or 5 is already active
    fun handleEvent(event: EventBus.ActorEvent) {
        when (event.name) {
            "rain" -> {
                if (state2 in listOf(1006, 5)) {
                    return
                }
                removeCmdWithDefaults()
                // These commands queue 1010, action 14 with parameter 2, then 1011, followed by
                // the same closing commands 18, 1006 and 5 that buildRoute uses after elapsed
                // exceeds 90.
                addCmd(1010, 0)
                addCmd(14, 2)
                addCmd(1011, 0)
                addCmdWithDefaults(18)
                addCmd(1006, 0)
                addCmd(5, 0)
            }
        }
    }

    override fun buildRoute() {
        // Past this threshold the actor stops wandering: it takes a route to node 2 and gets the
        // closing commands.
        if (elapsed > 90) {
            addRouteToNodeWithDefaults(2)
            addCmdWithDefaults(18)
            addCmd(1006, 0)
            addCmd(5, 0)
            return
        }
        // Retry with random points as long as adding a route returns 0
        while (true) {
            if (addRouteToNodeWithDefaults(points.random(Random)) != 0) {
                break
            }
        }
        // When tired, each of these checks has roughly a 30% chance of adding the sweat mini-scene
        // (index 7), one check before the random actions and one after.
        if (mood.isTired() && rng.nextFloat() > 0.7f) {
            addCmd(2000, 7)
        }
        val n = rng.nextInt(2, 5)
        for (i in 0..<n) {
            addCmd(2000, random.next(7))
        }
        if (mood.isTired() && rng.nextFloat() > 0.7f) {
            addCmd(2000, 7)
        }
    }

    override fun onRunStart() {
        super.onRunStart()
        loadUmbrella()
    }

    override fun getAnimTimeScale(track: Int, name: String): Float {
        if (miniSceneAnims.contains(name)) return miniSceneAlpha
        return super.getAnimTimeScale(track, name)
    }

    override fun rotationAnimFor(walkAnim: String, flag: Boolean): String? {
        if (miniSceneAnims.contains(walkAnim)) {
            if (flag) {
                return "rotation/0"
            }
        }
        return super.rotationAnimFor(walkAnim, flag)
    }

    override fun finish() {
        super.finish()
        EventBus.EventRegistry.removeListener(this)
    }

    override fun updateWorldClipRect() {
        // points is lateinit, so it must be set here before buildRoute or digging-mode placement
        // reads it.
        points = if (rng.nextBoolean()) {
            listOf(8, 9, 34, 2, 3, 18)
        } else {
            listOf(1, 23, 0, 5)
        }
        addCmd(1001, 0)
        addCmd(1002, 0)
        // If bit 0 of startFlags is set, the actor is placed directly on a random node from
        // points. Otherwise it queues 18 and 1007, and also 1009 when cheerful and not holding an
        // item.
        val diggingMode = (startFlags and 1u) != 0u
        if (diggingMode) {
            val lands = routeGraph.node(points.random(Random)).position
            actor.setWorldX(lands.data[0])
            actor.setWorldZ(lands.data[1])
        } else {
            addCmdWithDefaults(18)
            addCmdWithDefaults(1007)
            if (mood.isCheerful() && !hasHeldItem()) {
                addCmd(1009, 0)
            }
        }
        super.updateWorldClipRect()
        EventBus.EventRegistry.addListener("rain", this)
    }

    override fun update(time: Long) {
        super.update(time)
        // For example, fatigue 0 gives a time scale of 0.7 and fatigue 1 gives about 0.5.
        miniSceneAlpha = 0.7f - 0.19999999f * mood.fatigue()
        if (state2 == 2000) {
            // The time value is scaled by 0.001, so 1500 becomes 1.5.
            simpleStateUpdateWaitTrackWithDefaults(0, time * 0.001f)
        }
    }

    override fun onEvent(e: Any) {
        // Any event that is not an ActorEvent makes this cast throw ClassCastException.
        handleEvent(e as EventBus.ActorEvent)
    }

    override fun stateName(state: Int): String {
        when (state) {
            2000 -> return "ACTION"
        }
        return super.stateName(state)
    }

    override fun applyState(state: Int, value: Int) {
        if (Debug.enabled) {
            if (isDebugTarget()) {
                val s = "${actor.name}.setState(${stateName(state)}, ${value})"
                Log.i("===" + s)
            }
        }
        // States from 2000 up are stored locally, but only 2000 starts an animation.
        if (state < 2000) {
            super.applyState(state, value)
            return
        }
        state2 = state
        stateParam = value
        if (state == 2000) {
            playAnimationWithDefaults(0, miniSceneAnims[stateParam], false)
        }
    }

    companion object
}
