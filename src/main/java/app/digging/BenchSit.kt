/*
 * Runs a character who walks to a seat, sits and plays randomly chosen idle actions until rain is
 * reported or more than 120 of `elapsed` has passed, and then queues the get-up sequence.
 * `updateWorldClipRect` queues the walk-in, sit and first action commands and then registers for
 * "rain" events. `buildRoute` supplies the next command each time it runs. `applyState` starts the
 * animation for each custom state. `update` moves those states along by waiting on animation track
 * 0. `finish` unregisters the listener.
 */
package app.digging

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import yo.nativeland.village.events.EventBus
import yo.nativeland.village.events.EventBus.EventListener
import p5.Debug
import p5.Log
import mood.Mood
import util.WeightedChooser

class BenchSit(controller: SceneController, actor: Actor, private val mood: Mood, variant: UInt = 0u) :
    GrandpaActor(Companion, controller, actor, variant), EventListener {
    /**
     * Set only by a "rain" event and never cleared, so once rain arrives every later `buildRoute`
     * call takes the get-up branch.
     */
    private var rainStarted = false
    /**
     * Reciprocal of `baseTimeScale`, returned for the bench animations instead of the inherited
     * scale; for example, a base of 2 gives 0.5.
     */
    private var inverseScale = 1f / baseTimeScale
    /**
     * Cleared once the feeding action passes its halfway point, and set again by each new ACTION
     * state so the effect can fire once per play.
     */
    private var actionPending = true
    private val animations = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_feed_chicken"
    )
    /**
     * Yields indices into `animations`: 1 and 2 each have weight 1, and 3 (feed chicken) has
     * weight 2, twice either of the others.
     */
    private val actionChooser = WeightedChooser(
        arrayOf(
            Pair(1f, 1),
            Pair(1f, 2),
            Pair(2f, 3)
        )
    )

    init {
        setFacingMode(1)


    }

    fun handleRainEvent(e: EventBus.ActorEvent) {
        if (e.name == "rain") {
            rainStarted = true
            addCmd(9, 0)
        }
    }

    override fun buildRoute() {
        // Checks rain first, so a rain event ends the loop even before the time limit is reached.
        if (rainStarted || elapsed > 120f) {
            addCmd(ACTION_GETUP, 0)
            addCmd(14, 2)
            addCmd(18)
            addCmd(1006, 0)
            addCmd(5, 0)
        } else {
            addCmd(ACTION, actionChooser.next())
        }
    }

    override fun getAnimTimeScale(variant: Int, anim: String): Float {
        return if (anim in animations) inverseScale else super.getAnimTimeScale(variant, anim)
    }

    override fun rotationAnimFor(walkAnim: String, rotation: Boolean): String? {
        return if (walkAnim == animations[0]) {
            if (rotation) "rotation/0" else null
        } else super.rotationAnimFor(walkAnim, rotation)
    }

    override fun finish() {
        super.finish()
        EventBus.unregister(this)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur == next && cur == animations[0]) return 0.1f
        return super.getTransitionDuration(cur, next)
    }

    override fun updateWorldClipRect() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        addCmd(18)
        addCmd(1007)
        if (mood.isHappy && !hasHeldItem) {
            addCmd(1009, 0)
        }
        // With `nextFloat` in [0,1), the truncated product ranges from 0 to -29, so the argument
        // falls between -20 and -49; for example, 0.5 gives -15 - 20 = -35.
        addCmd(12, (rng.nextFloat() * -30).toInt() - 20)
        addCmd(11, 34)
        addCmd(ACTION_SIT, 0)
        // The first action is always index 3, the feeding animation; later actions come from
        // `actionChooser`.
        addCmd(ACTION, 3)
        super.updateWorldClipRect()
        // Registers only after the sit sequence is queued; `finish` undoes this registration.
        EventBus.register("rain", this)
    }

    override fun update(dt: Long) {
        super.update(dt)
        val t = dt * 1e-3f

        // Covers the three custom states SIT, GETUP and ACTION (2000 to 2002); lower states are
        // advanced by `super.update`.
        if (state2 in ACTION_SIT until ACTION_SIT + 3) {
            val entry = trackEntries[0]

            // halfway through the feeding animation, fire its effect once
            if (stateParam == 3 && actionPending && entry != null) {
                // Fraction of the current track-0 animation played so far, compared against one
                // half.
                val progress = entry.trackTime / entry.trackDuration
                if (progress > 0.5f) {
                    landscape.weather.setRainLevel(34)
                    actionPending = false
                }
            }

            simpleStateUpdateWaitTrack(0, t)
        }
    }

    override fun onEvent(e: Any) {
        handleRainEvent(e as EventBus.ActorEvent)
    }

    override fun stateName(state: Int): String {
        return when (state) {
            ACTION_SIT -> "SIT"
            ACTION_GETUP -> "GETUP"
            ACTION -> "ACTION"
            else -> super.stateName(state)
        }
    }


    /**
     * States below 2000 go to the base class. Custom states record `state2` and `stateParam`
     * first, because `update` and `buildRoute` read them.
     */
    override fun applyState(state: Int, param: Int) {
        if (Debug.enabled && isDebugging()) Log.i("===${displayObject.name}.setState(${stateName(state)}, $param)")
        if (state < ACTION_SIT) {
            super.applyState(state, param)
            return
        }
        state2 = state
        stateParam = param
        when (state) {
            // `state - ACTION_SIT` is 0 here, so sitting plays `bench_sit`.
            ACTION_SIT -> playAnimation(0, animations[state - ACTION_SIT], false)
            // `forceStart` restarts `bench_sit` even when it is already the current animation.
            ACTION_GETUP -> playAnimation(0, animations[0], false, false, forceStart = true)
            ACTION -> {
                actionPending = true
                playAnimation(0, animations[stateParam], false)
            }
        }
    }

    companion object {
        private const val ACTION_SIT = 2000
        private const val ACTION_GETUP = 2001
        private const val ACTION = 2002
    }
}
