/*
 * Controls one pasture cow on top of WalkActor. updateWorldClipRect places the cow at a screen
 * edge and queues its first walk, and buildRoute keeps refilling the command queue with walks
 * between spot nodes or grazing step cycles. applyState and update handle the cow's own states,
 * numbered 1000 and up, and pass lower states to the base class. Two StepTimers are shared by
 * runStepLogic, playAnimation and finish; they schedule tail flicks on track 1 and grass chewing
 * on track 2 while track 0 plays a walking or stepping animation.
 */
package village.pasture

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import p5.Debug
import p5.Log
import core.ModeMapper
import p5.Platform
import j6.Position
import kotlin.math.max
import kotlin.random.Random
import w6.WeightedRandom
import rs.lib.mp.pixi.Point2
import rs.lib.mp.spine.SpineTrackEntry
import app.landscape.pond.WalkActor

class PastureCow(actor: Actor, private var startType: Int) : WalkActor(Companion, actor) {
    /**
     * Index 0 serves track 1 (tail) and index 1 serves track 2 (grass); a zero timestamp marks a
     * timer as stopped.
     */
    private var stepTimers: Array<StepTimer> = arrayOf(StepTimer(0f, 0L), StepTimer(0f, 0L))
    /**
     * Order matters: updateWorldClipRect scans this array forwards for startType 0 and backwards
     * for startType 1, and the first id supplies the entry depth in both cases.
     */
    private val spotIds = arrayOf(39, 38, 37, 15, 11, 29, 30, 31)
    private val pastureAnimations = arrayOf(
        "pasture/default_1_step",
        "pasture/default_2_step",
        "pasture/default_head_pinching_grass",
        "idle/head_moo",
        "idle/head_up",
        "idle/tail_1",
        "idle/tail_2",
        "idle/tail_3",
        "idle/tail_4"
    )

    init {
        facingMode = 2
        turnDistance = 1f
        walkSpeed = 100f
        turnMin = 1.333f
        turnMax = 1f
        maxForce = 4f
    }

    /**
     * Takes a track number, so the timer index is one lower. It backdates the timestamp by one
     * second and zeroes the delay, so the next runStepLogic(2) fires once elapsed time exceeds the
     * track's current animation length minus that second.
     */
    private fun resetStepTimer(trackIndex: Int) {
        with(stepTimers[trackIndex - 1]) {
            setTimestamp(Platform.now() - 1000)
            setValue(0f)
        }
    }

    /**
     * Mode 0 starts any stopped timer, and mode 1 fades out tracks 1 and 2 and stops both timers.
     * Mode 2 is the per-frame tick that plays an overlay once its delay has passed.
     */
    private fun runStepLogic(trackIndex: Int) {
        when (trackIndex) {
            0 -> {
                if (stepTimers[0].getValue() == 0L) {
                    stepTimers[0].setTimestamp(Platform.now())
                    // hitBox.start plus a truncated int gives 8, 9, 10 or 11: with nextFloat 0.6,
                    // 4 * 0.6 = 2.4 truncates to 2, giving 10.
                    stepTimers[0].setValue(
                        hitBox.start +
                                ((hitBox.endInclusive - hitBox.start) * rng.nextFloat()).toInt()
                    )
                }

                if (stepTimers[1].getValue() == 0L) {
                    stepTimers[1].setTimestamp(Platform.now())
                    stepTimers[1].setValue(1f + 2f * Random.nextFloat())
                }
            }
            1 -> {
                for (i in stepTimers.indices) {
                    val index = 1 + i
                    stopAnimation(index, 0.2f)
                    stepTimers[i].setTimestamp(0)
                }
            }
            2 -> {
                val t = Platform.now()
                for (i in stepTimers.indices) {
                    val trackId = 1 + i
                    val b = stepTimers[i]
                    if (b.getValue() == 0L) {
                        continue
                    }
                    val te = trackEntries[trackId]
                    val trackLength = if (te == null) 0f else te.animationEnd - te.animationStart

                    // Here getValue is the timestamp and getTimestamp is the delay. The overlay
                    // fires only when the seconds since the timestamp exceed the delay plus the
                    // current track length; for example, delay 10 with a 1.5 s tail animation
                    // fires 11.5 s after the last start.
                    if ((t - b.getValue()) * 0.001f - trackLength <= b.getTimestamp()) {
                        continue
                    }

                    when (trackId) {
                        1 -> {
                            val anims = listOf(
                                pastureAnimations[5],
                                pastureAnimations[6],
                                pastureAnimations[7],
                                pastureAnimations[8]
                            )
                            playAnimation(
                                trackId,
                                anims.random(Random),
                                false,
                                false
                            )
                            b.setValue(hitBox.start + ((hitBox.endInclusive - hitBox.start) * rng.nextFloat()).toInt())
                        }
                        2 -> {
                            /**
                             * 2-4 sec pause
                             */

                            val animType = animNames[0]
                            // Chewing starts only while track 0 shows one of the two step
                            // animations; otherwise only the delay is renewed.
                            if (animType == pastureAnimations[0] ||
                                animType == pastureAnimations[1]
                            ) {
                                playAnimation(trackId, pastureAnimations[2], true, false)
                            }
                            b.setValue(Random.nextFloat() * 2f + 2f)
                        }
                        else -> continue
                    }
                    b.setTimestamp(Platform.now())
                }
            }
        }
    }

    override fun buildRoute() {
        // Once elapsed exceeds 180, grazing ends: the cow turns first if mode is 1, then gets
        // commands 14 with 32 and 5 in place of a new route.
        if (elapsed > 3f * 60f) {
            if (mode == 1) {
                addCmd(1000, 1)
            }
            addCmd(14, 32)
            addCmd(5)
            return
        }
        val wr = WeightedRandom(arrayOf(Pair(2f, 0), Pair(1f, 1)))

        when (wr.pick()) {
            0 -> { // walk between nodes
                val startNodeId = routeGraph.nearestNode(worldPos, spotIds.toList())
                var goalNodeId = startNodeId
                // Picks again until the goal differs from the start; spotIds holds eight distinct
                // ids, so another one is always available.
                while (goalNodeId == startNodeId) {
                    goalNodeId = spotIds.random(Random)
                }
                addRouteNodes(startNodeId, goalNodeId)
                addCmd(7)
            }
            1 -> { // eat, idle
                // Runs seven rounds of the two step states, each followed by command 4 with a
                // parameter from 2000 to 9999, then ends with stop state 1005 on track 2.
                for (i in 0..6) {
                    addCmd(1002)
                    addCmd(4, rng.nextInt(2000, 10000))
                    addCmd(1003)
                    addCmd(4, rng.nextInt(2000, 10000))
                }
                addCmd(1005)
            }
        }

    }

    override fun updateWorldClipRect() {
        // The cow stays invisible until it first walks or the turn state sets alpha back to 1.
        spineObject.alpha = 0f;
        baseSpeed = walkSpeed

        // Without container2 the method returns before placing the cow and before the base update.
        val c2 = container2 ?: return

        when (startType) {
            0 -> {
                val padding = 100f
                val startPos = spotIds.first()
                actor.worldZ = routeGraph.node(startPos).position().coords[1]
                val p = Point2(hostView.requireStage().renderer.width, 0f)

                actor.screenX = c2.globalToLocal(p, p).x

                var last = startPos

                // Keeps the id just before the first node at or beyond the cow's worldX, and falls
                // back to the first id when none comes earlier.
                for (i in spotIds) {
                    if (routeGraph.node(i).position().coords[0] >= actor.worldX) break
                    last = i
                }

                actor.worldX += padding

                mode = 1
                updateDirection()
                addCmd(1, last)
                addCmd(1006)
            }
            1 -> {
                val padding = -100f
                val startPos = spotIds.first()
                actor.worldZ = routeGraph.node(startPos).position().coords[1]
                actor.screenX = c2.globalToLocal(Point2(0f, 0f)).x

                // Defaults to the last id, 31, and scans backwards until a node lies at or left of
                // the cow.
                var last = 31

                for (i in spotIds.reversed()) {
                    if (routeGraph.node(i).position().coords[0] <= actor.worldX) break
                    last = i
                }

                actor.worldX += padding

                mode = 2
                updateDirection()
                addCmd(1, last)
                addCmd(1006)
            }
            else -> throw Exception("Unknown start type: $startType")
        }

        super.updateWorldClipRect()
        updateDirection()
    }

    override fun update(dt: Long) {
        super.update(dt)
        val dtSec = dt * 0.001f

        // State 1 keeps the overlay timers ticking; state 4 does too while applying a stronger
        // force than the turn.
        when (state) {
            1 -> {
                runStepLogic(2)
            }
            1000 -> {
                applyForce(Position(0f), 4f, dtSec)
                val te = trackEntries[0]
                // The turn ends when track 0 has no entry or its animation is complete; mode is
                // then mapped through ModeMapper and state 3 is applied.
                if (te == null || te.isComplete) {
                    mode = ModeMapper.map(mode)
                    updateDirection()
                    applyState(3)
                }
            }
            4 -> {
                applyForce(Position(0f), 6f, dtSec)
                runStepLogic(2)
            }
            1002 -> {
                simpleStateUpdateWaitTrack(0, dtSec)
                runStepLogic(2)
            }
            1003 -> {
                simpleStateUpdateWaitTrack(0, dtSec)
                runStepLogic(2)
            }
            1005 -> simpleStateUpdateWaitTrack(2, dtSec)
        }

    }

    override fun getState(value: Int): String = when (value) {
        1000 -> "TURN"
        1002 -> "WALK_STEP1"
        1003 -> "WALK_STEP2"
        1005 -> "WALK_PASTURE_STOP"
        else -> super.getState(value)
    }

    override fun applyState(state: Int, param: Int) {
        if (Debug.enabled && isVerbose) Log.i("===" + actor.name + ".setState(" + getState(state) + ", " + param + ")")

        // States below 1000 are handed entirely to the base class, while higher ones are stored
        // here and start their animation.
        if (state < 1000) {
            super.applyState(state, param)
            return
        }

        this.state = state
        this.stateParam = param

        when (this.state) {
            // Sets movement to 0.6 of normal speed and cuts the time scale of a walk/default
            // already playing to match, then state 3 continues in the base class.
            1006 -> {
                moveSpeedScale = 0.6f
                if (animNames[0] == "walk/default") {
                    trackEntries[0]?.timeScale =
                        baseTimeScale * moveSpeedScale
                }
                applyState(3)
            }
            1000 -> {
                spineObject.alpha = 1f;
                setWalkMode()
                playAnimation(0, "${moveMode}/turn", false)
            }
            1002 -> {
                playAnimation(0, pastureAnimations[0], false)
                // Track 2's timer is reset here so chewing can start soon after the first step.
                resetStepTimer(2)
            }
            1003 -> {
                playAnimation(0, pastureAnimations[1], false)
            }
            1005 -> {
                playAnimation(2, pastureAnimations[4], false)
            }
        }
    }


    /**
     * getValue returns the Long timestamp and getTimestamp returns the Float delay. runStepLogic
     * tests getValue() == 0L for a stopped timer and reads getTimestamp() as seconds.
     */
    class StepTimer(private var value: Float, private var timestamp: Long) {
        fun getValue() = timestamp

        fun getTimestamp() = value
        fun setTimestamp(timestamp: Long) {
            this.timestamp = timestamp
        }

        fun setValue(value: Float) {
            this.value = value
        }
    }

    override fun finish() {
        super.finish()
        // Fades out the tail and grass tracks and stops both timers after the base finish.
        runStepLogic(1)
    }

    override fun getFloorHeight(pos: Position): Float {
        // Worked values: x = -1000 gives f 0, weight 1 and height 25, and x = -1265 gives weight
        // 0.75 and about 21.1. At x = -470 or above, and at -1530 or below, the weight clamps to
        // 0.
        val f = (pos.coords[0] + 1000f) / 530f
        // smooth bump centred at x = -1000
        val weight = max(1f - f * f, 0f)
        return weight * weight * (3f - weight * 2f) * 25f
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Checks run in order and the first match wins, so walk/default to walk/turn gets 0.2
        // rather than the general 0.35 below.
        if (cur == "walk/default" && next == "walk/turn") return 0.2f
        if (cur == "walk/default" && next == "walk/end") return 0.1f
        if (cur == pastureAnimations[2] || next == pastureAnimations[2]) return 0.8f
        if (cur == "walk/default" && next.startsWith("idle/")) return 0.25f
        if (next == pastureAnimations[0]) return 0.2f
        if (next == "walk/turn") return 0.35f
        return super.getTransitionDuration(cur, next)
    }


    override fun playAnimation(
        trackIndex: Int,
        name: String,
        loop: Boolean,
        infinity: Boolean,
        callEvent: Boolean,
        rewind: Float
    ): SpineTrackEntry? {
        // Captured before the base call so a change of the track 0 entry can be detected. Calls on
        // other tracks never run step logic, so runStepLogic's own plays on tracks 1 and 2 do not
        // re-enter it.
        val prevEntry = trackEntries[0]
        val trackEntry =
            super.playAnimation(trackIndex, name, loop, infinity, callEvent, rewind)

        if (trackIndex == 0 && prevEntry != trackEntries[0]) {
            when (animNames[0]) {
                "walk/default", "walk/stay", pastureAnimations[0], pastureAnimations[1] -> runStepLogic(
                    0
                )
                else -> runStepLogic(1)
            }
        }
        return trackEntry
    }

    override fun getMoveSpeed(): Float {
        val te =
            spineObject.state.getCurrent(0) ?: return 0f
        val animName = (te.animationName ?: return 0f)
        // Progress of the current track 0 animation. During a step animation the cow moves at half
        // walkSpeed (50) until 80 percent; 0.9 s into a 1 s step it stands still.
        val f =
            te.trackTime / te.trackDuration
        return if (setOf(pastureAnimations[0], pastureAnimations[1]).contains(animName)) {
            if (f < 0.8f) walkSpeed * 0.5f else 0f
        } else {
            super.getMoveSpeed()
        }
    }

    companion object {
        /**
         * Range for the tail-flick delay in seconds; the truncation in runStepLogic never yields
         * 12.
         */
        private val hitBox: ClosedFloatingPointRange<Float> = 8f..12f
    }
}
