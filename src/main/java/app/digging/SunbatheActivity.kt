/*
 * Runs a sunbathing session. updateWorldClipRect picks one of two route-node pairs, places or
 * walks the actor a random 40–60% of the way along it, queues SUNBATHE_START and subscribes to
 * rain. Each buildRoute call queues a weighted idle or rotation state while no rain has arrived
 * and getElapsed() is at most 120. Otherwise it queues the stop sequence and a route to node 2.
 * States 2000–2006 play the sunbathe animation at index state − 2000 and wait on track 0, and
 * finish unsubscribes from the bus.
 */
package app.digging

import yo.nativeland.village.events.EventBus
import mood.Mood
import j6.Position
import kotlin.random.Random
import p5.Debug
import p5.Log
import w6.WeightedRandom
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class SunbatheActivity(controller: SceneController, actor: Actor, mood: Mood, variant: UInt = 0u) :
    GrandpaActor(Companion, controller, actor, variant), EventBus.EventListener {
    /**
     * Once set by a rain event, it stays true, so the next buildRoute call ends the session.
     */
    private var rainStarted = false
    private val sunbatheAnimations = arrayOf(
        "sunbathe/start",
        "sunbathe/end",
        "sunbathe/idle",
        "sunbathe/idle2",
        "sunbathe/idle_stomach",
        "sunbathe/rotation",
        "sunbathe/rotation2"
    )

    /**
     * Returned for every sunbathe animation; a baseTimeScale of 1.5 gives 0.5.
     */
    private val baseScale = .75f / baseTimeScale

    init {
        setFacingMode(1)
    }

    override fun canUseHeadTrack(baseAnim: String): Boolean {
        if (listOf(sunbatheAnimations[4], sunbatheAnimations[5], sunbatheAnimations[6]).contains(baseAnim)) return false
        return super.canUseHeadTrack(baseAnim)
    }

    override fun onEvent(event: Any?) {
        // The cast assumes every delivered event is an ActorEvent.
        if ((event as EventBus.ActorEvent).type == "rain") rainStarted = true
    }

    override fun buildRoute() {
        // After idle_stomach or rotation, only IDLE_FLIPPED (3 in 4) or ROTATION_FROM (1 in 4) may
        // follow. Otherwise IDLE_1 and IDLE_2 each get 2 in 5 and ROTATION_TO 1 in 5.
        val needRotationBack =
            listOf(sunbatheAnimations[4], sunbatheAnimations[5])
                .contains(animNames[0])
        if (!rainStarted && getElapsed() <= 120f) {
            if (needRotationBack) {
                when (WeightedRandom(Pair(3f, 0), Pair(1f, 1)).pick()) {
                    0 -> addCmd(2004, 0)
                    else -> addCmd(2006, 0)
                }
            } else {
                when (WeightedRandom(Pair(2f, 0), Pair(2f, 1), Pair(1f, 2)).pick()) {
                    0 -> addCmd(2002, 0)
                    1 -> addCmd(2003, 0)
                    else -> addCmd(2005, 0)
                }
            }
        } else {
            // Rotates back first, if needed, so the stop animation starts from the usual pose.
            if (needRotationBack) {
                addCmd(2006, 0)
            }
            addCmd(2001, 0)
            addRouteToNode(2)
            addCmd(18)
            addCmd(1006, 0)
            addCmd(5, 0)
        }
    }

    override fun getAnimTimeScale(track: Int, name: String): Float {
        for (anim in sunbatheAnimations) if (anim == name) return baseScale
        return super.getAnimTimeScale(track, name)
    }

    override fun getRotationAnimFor(walkAnim: String, isLoop: Boolean): String? {
        if (walkAnim == sunbatheAnimations[1]) {
            return if (isLoop) "rotation/0" else null
        }
        return super.getRotationAnimFor(walkAnim, isLoop)
    }

    override fun finish() {
        super.finish()
        EventBus.unsubscribe(this)
    }

    override fun updateWorldClipRect() {
        val walkingSpot = mapOf(
            2 to 0,
            3 to 1
        ).entries.random(Random)
        // The offset is (node value − node key) × distance, with distance in [0.4, 0.6). With node
        // value at (100, 0), node key at (0, 0) and distance 0.5, the offset is (50, 0), and the
        // actor stands at (50, 0).
        val distance = getRng().nextFloat() * .2f + .4f

        val point =
            getRouteGraph().getNode(walkingSpot.value).position.sub(getRouteGraph().getNode(walkingSpot.key).position)
                .mul(distance)
        addCmd(1001, 0)
        addCmd(1003, 0)
        // With variant bit 1 set, the actor is placed directly; otherwise it walks there, and the
        // offset is negated and truncated for commands 12 and 13.
        if ((getVariant() and 1u) != 0u) {
            val pos = getRouteGraph().getNode(walkingSpot.value).position.sub(point)
            this.actor.worldX = pos.values[0]
            this.actor.worldZ = pos.values[1]
            if (walkingSpot.value == 0) {
                setMode(2)
            }
        } else {
            addCmd(18)
            addCmd(1007)
            if (walkingSpot.value == 1) {
                addCmd(1, 3)
            }
            addCmd(12, -point.values[0].toInt())
            addCmd(13, -point.values[1].toInt())
            addCmd(11, walkingSpot.value)
        }
        addCmd(2000, 0)
        super.updateWorldClipRect()

        // Subscribed only after setup; finish removes the listener.
        EventBus.subscribe("rain", this)
    }

    override fun update(dt: Long) {
        super.update(dt)
        val dtSec = dt / 1000f
        when (this.state) {
            2000, 2001, 2002, 2003, 2004,
            2005, 2006 -> simpleStateUpdateWaitTrack(0, dtSec)
        }
    }

    override fun stateName(state: Int): String {
        return when (state) {
            2000 -> "SUNBATHE_START"
            2001 -> "SUNBATHE_STOP"
            2002 -> "IDLE_1"
            2003 -> "IDLE_2"
            2004 -> "IDLE_FLIPPED"
            2005 -> "ROTATION_TO"
            2006 -> "ROTATION_FROM"
            else -> super.stateName(state)
        }
    }

    override fun applyState(state: Int, param: Int) {
        if (Debug.enabled && log()) Log.i("===" + this.actor.name + ".setState(" + stateName(state) + ", " + param + ")")
        if (state < 2000) {
            super.applyState(state, param)
        } else {
            this.state = state
            stateIndex = param
            when (state) {
                2000, 2001, 2002, 2003, 2004,
                2005, 2006 -> {
                    // The state order matches the array, so 2004 plays idle_stomach and 2006 plays
                    // rotation2.
                    playAnimation(0, sunbatheAnimations[state - 2000], false)
                    // Writes zero into components 0 and 2 of the vector from getVelocity, leaving
                    // component 1 unchanged.
                    val velocity = this.getVelocity()
                    val zero = Position(0f)
                    velocity.values[0] = zero.values[0]
                    velocity.values[2] = zero.values[1]
                }
            }
        }
    }

    companion object
}
