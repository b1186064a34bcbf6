/*
 * Runs a character who sits with a cup of coffee. A separate cup skeleton is loaded at run start,
 * and its walking layer fades in with movement speed. `updateWorldClipRect` either places the
 * actor directly beside node 34 or queues a walk there, and then queues sitting and the first
 * action. `buildRoute` picks a random idle action from indices 1 to 3 until rain arrives or more
 * than 180 of `elapsed` has passed, and then queues getting up. `applyState` hides the hand-held
 * cup during idle actions and shows it for sitting and getting up. `finish` disposes the cup
 * skeleton and unregisters the rain listener.
 */
package app.digging

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import yo.nativeland.village.events.EventBus
import j6.Position
import p5.Debug
import p5.Log
import mood.Mood
import rs.lib.mp.spine.SpineObject

class CoffeeSit(controller: SceneController, actor: Actor, private val mood: Mood, variant: UInt = 0u) :
    GrandpaActor(Companion, controller, actor, variant), EventBus.EventListener {
    /**
     * Reciprocal of `baseTimeScale`, returned by `getAnimTimeScale` for all four coffee-bench
     * animations.
     */
    private var inverseScale = 1f / baseTimeScale
    private val animations = arrayOf(
        "bench/bench_sit",
        "coffee/idle",
        "coffee/idle2",
        "coffee/idle_sniff"
    )
    private var rainStarted = false
    /**
     * Separate skeleton loaded in `onRunStart`. Its track 1 alpha is driven by velocity in
     * `update`.
     */
    private var coffeeCup: Actor? = null
    /**
     * Tracks the hand item so `setCupShown` can skip repeated calls instead of attaching or
     * removing "cup_of_coffee" twice.
     */
    private var cupShown = false

    init {
        setFacingMode(1)
        setMoveSpeedScale(0.65f)
    }

    private val cupSpine: SpineObject?
        get() = coffeeCup?.spine

    /**
     * Idempotent: calls with the current value return early, so `applyState` can call it on every
     * state change.
     */
    private fun setCupShown(value: Boolean) {
        if (value == cupShown) return
        cupShown = value
        if (value) {
            attachItemToHand2(
                1, 0, "cup_of_coffee",
                1f, 1f, Position(10f, 0f), Position(0f), 0f, 0f
            )
        } else {
            removeItem("cup_of_coffee")
        }
    }

    fun handleRainEvent(e: EventBus.ActorEvent) {
        if (e.name == "rain") {
            rainStarted = true
            // Drops any queued idle actions so the rain response is not delayed behind them.
            removeCmd { it.first == ACTION }
            addCmd(9)
        }
    }

    override fun buildRoute() {
        if (rainStarted || elapsed > 180f) {
            addCmd(ACTION_GETUP)
            addCmd(14, 2)
            addCmd(18)
            addCmd(1006)
            addCmd(5)
        } else {
            // If `rng` follows Kotlin's Random, the upper bound is exclusive, so this yields 1, 2
            // or 3 and never index 0 (`bench_sit`).
            addCmd(ACTION, rng.nextInt(1, animations.size))
        }
    }

    override fun onRunStart() {
        super.onRunStart()
        // The setup lambda plays `idle` on track 0 and `idle_walk` on track 1 at zero alpha, so
        // the walking layer stays invisible until `update` raises its alpha.
        coffeeCup = loadSkeleton("cup_of_coffee", "idle", 1f) {
            cupSpine?.setDefaultMix(0.5f)
            cupSpine?.setAnimation(0, "idle", true)
            cupSpine?.setAnimation(1, "idle_walk", true)?.alpha = 0f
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

    /**
     * Releases the cup skeleton, the hand item and the listener before the base class finishes.
     */
    override fun finish() {
        coffeeCup?.dispose()
        removeItem("cup_of_coffee")
        EventBus.unregister(this)
        super.finish()
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur == next && cur == animations[0]) return 0.1f
        // Sitting down and the sniff action start with no blend. The sit-to-sit check above runs
        // first, so repeating `bench_sit` still gets 0.1.
        if (setOf<String?>(animations[0], animations[3]).contains(next)) return 0f
        return super.getTransitionDuration(cur, next)
    }

    override fun updateWorldClipRect() {
        addCmd(1001, 0)
        addCmd(1002, 0)

        // Between -20 and -49 for `nextFloat` in [0,1). This offset is used both for direct
        // placement and for the walking command.
        val x = (rng.nextFloat() * -30).toInt() - 20
        // flag bit 1: place directly at node 34 instead of walking there
        if ((getVariant(this) and 1u) != 0u) {
            val p = routeGraph.getNode(34).position
            // Places the actor at node 34, shifted by `x` on the world X axis only.
            displayObject.worldX = p.coords[0] + x
            displayObject.worldZ = p.coords[1]
        } else {
            addCmd(18)
            addCmd(1007)
            if (mood.isHappy && !hasHeldItem) {
                addCmd(1009, 0)
            }
            addCmd(12, x)
            addCmd(11, 34)
        }
        addCmd(ACTION_SIT, 0)
        addCmd(ACTION, 3)
        // Shows the cup on the way in. The first ACTION state then hides it again.
        setCupShown(true)
        super.updateWorldClipRect()
        EventBus.register("rain", this)
    }

    override fun update(dt: Long) {
        super.update(dt)
        val t = dt / 1e3f

        if (state2 in ACTION_SIT until ACTION_SIT + 3) {
            simpleStateUpdateWaitTrack(0, t)
        }

        cupSpine?.state?.getCurrent(1)?.apply {
            // Fades in the cup's walking layer with speed: a velocity of 0.75 gives alpha 0.5, and
            // 1.5 or more gives full alpha.
            alpha = (velocity.value / 1.5f).coerceIn(0f, 1f)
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

    override fun applyState(state: Int, param: Int) {
        if (Debug.enabled && isDebugging()) Log.i("===${displayObject.name}.setState(${stateName(state)}, $param)")
        if (state < ACTION_SIT) {
            super.applyState(state, param)
            return
        }
        state2 = state
        stateParam = param
        when (state) {
            ACTION_SIT -> playAnimation(0, animations[0], false)
            ACTION_GETUP -> {
                // Puts the cup back in hand while getting up, after the idle actions hid it.
                setCupShown(true)
                playAnimation(0, animations[0], false, false, forceStart = true)
            }

            ACTION -> {
                setCupShown(false)
                // `stateParam` comes from `buildRoute` (1 to 3) or the initial action 3, indexing
                // `animations` directly.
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
