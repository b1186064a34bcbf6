/*
 * Drives a walking scene actor whose Spine skeleton plays three layered tracks: 0 for the body, 1
 * for the tail and 2 for the head. Each time the body track changes, playAnimation picks matching
 * tail and head layers, and getMoveSpeed and getTransitionDuration tune speed and blending from
 * the animation names. A state machine handles ids from 1000 up: applyState starts a state, and
 * update calls updateState each frame until that state's track ends. The fetch methods queue
 * command lists through addCmd, mostly positioned relative to DogActor.fetchPosition. The shared
 * fields jumping, stickAlpha and fetchGameActive tie the stick hand-off between the states
 * together.
 */
package village.entrance

import app.digging.DogActor
import app.digging.SceneController
import app.landscape.pond.WalkActor
import p5.Debug
import p5.Directions as Direction
import p5.Log
import yo.nativeland.village.events.EventBus
import j6.Position
import j6.Transform
import numeric.Bits
import rs.lib.mp.event.DispatchEvent
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as SceneActor
import util.RandomChance
import kotlin.math.abs
import kotlin.math.exp
import kotlin.random.Random

/**
 * Passes its own companion object to WalkActor along with the actor.
 */
abstract class WalkerBase(actor: SceneActor) : WalkActor(Companion, actor) {
    /**
     * Written only by the ALLOW_HEAD state; while false, walk and run animations fade the head
     * track out instead of playing a head layer.
     */
    private var allowHead = true
    /**
     * Every applyState with an id of 1000 or more clears this flag, and only JUMP and TAKE_STICK
     * set it again, so finishCatch acts at most once per catch.
     */
    private var jumping = false
    /**
     * Seconds left in which update eases world Z back toward baseWorldZ; subclasses set it through
     * setRecoverTimer.
     */
    private var recoverTimer = 0f
    var fetchGameActive = false
        private set
    /**
     * Mirrors the alpha of the Stick/stick slot; above 0.5 counts as the stick being held, both
     * when choosing the head animation and when placing the dropped stick.
     */
    private var stickAlpha = 0f
    private var baseWorldZ = 0f
    /**
     * Fired by finishCatch when a catch completes.
     */
    var stickHolder = DispatchEvent()
        private set
    protected var targetOffset: Position = Position(0f)

    /**
     * Index 0 is the body jump, index 1 the head layer played with it, index 2 the head pick-up
     * used by TAKE_STICK and EAT_SAUSAGE.
     */
    private val jumpAnimations = arrayOf(
        "jump/default",
        "jump/default_head_jump",
        "idle/head_stick_up"
    )

    /**
     * Decides which of the two opening routes goToInitialPosition queues.
     */
    private val coinFlip = RandomChance(1)

    /**
     * Any missing step returns null: no container, no child named grandpa, a child that is not a
     * SceneActor, or a script that is not a SceneController running a DogActor.
     */
    private fun findGrandpaScript(): DogActor? {
        val actor = container2?.getChildByNameOrNull("grandpa") as? SceneActor
        return (actor?.script as? SceneController)?.currentScript as? DogActor
    }

    private fun findStickActor(): SceneActor? {
        return container2?.getChildByNameOrNull("stick") as? SceneActor
    }

    /**
     * Use this setter rather than writing the field, so the cached value and the slot colour stay
     * in sync; alpha is the fourth entry of the transform.
     */
    private fun setStickAlpha(alpha: Float) {
        stickAlpha = alpha
        spineObject.setSlotColorTransform("Stick/stick", floatArrayOf(1f, 1f, 1f, stickAlpha, 0f, 0f, 0f, 0f))
    }

    init {
        setFacingMode(2)
        setTurnDistance(1f)
        setWalkSpeed(100f)
        setRunSpeed(220f)
        setTurnMin(1f)
        setTurnMax(1f)
        setMaxForce(2f)
    }

    /**
     * Tail and head layers are chosen only when track 0 actually got a new entry. The nested calls
     * use tracks 1 and 2, so they don't run this block again.
     */
    override fun playAnimation(trackIndex: Int, name: String, loop: Boolean, allowSameName: Boolean, skipAnimStart: Boolean, trackDelay: Float): SpineTrackEntry? {
        val oldTrack = trackEntries[0]
        val result = super.playAnimation(trackIndex, name, loop, allowSameName, skipAnimStart, trackDelay)
        if (trackIndex == 0 && oldTrack != trackEntries[0]) {
            val random = Random
            // During fetch the tail is always the happy one at normal speed. Otherwise one of
            // three tails is picked uniformly, and the happy one gets a random time scale from 0.4
            // up to, but not including, 0.6.
            val tailAnim = if (fetchGameActive) Pair("idle/tail_happy", 1f) else listOf(
                Pair("idle/tail_1", 1f), Pair("idle/tail_2", 1f), Pair("idle/tail_happy", 0.4f + 0.2f * random.nextFloat())
            ).random(random)
            // Each pair holds a name and a loop flag. Only the stick-holding head loops; the
            // random idle heads play once.
            val headAnim = when {
                stickAlpha > 0.5f -> Pair("idle/head_stick", true)
                fetchGameActive -> listOf(
                    "idle/head_2" to false,
                    "idle/head_barks" to false,
                    "idle/head_breath" to false
                ).random(random)
                else -> listOf(
                    "idle/head_1" to false, "idle/head_2" to false, "idle/head_3" to false, "idle/head_4" to false, "idle/head_5" to false, "idle/head_back_7" to false, "idle/head_back_8" to false, "idle/head_barks" to false, "idle/head_breath" to false
                ).random(random)
            }
            // Loops the tail on track 1 while walking, running or standing. The head is added only
            // if allowHead is set; otherwise any head is faded out over 0.1 s.
            if (setOf("walk/default", "run/default", "walk/stay").contains(animNames[0])) {
                playAnimation(1, tailAnim.first, true, false, skipAnimStart)
                if (allowHead) {
                    playAnimation(2, headAnim.first, headAnim.second, false)
                } else {
                    stopAnimation(2, 0.1f)
                }
                // The time scale is set after the tail starts, so it applies to the new tail
                // entry.
                trackEntries[1]?.setTimeScale(tailAnim.second)
            } else if (setOf("run/start", "run/end").contains(animNames[0])) {
                // Run start and end leave the tail alone and replace the head only while the stick
                // is held.
                if (stickAlpha > 0.5f) {
                    playAnimation(2, headAnim.first, headAnim.second, false)
                }
            } else if (animNames[0].startsWith("idle/")) {
                // Idle body animations keep a tail but fade the head over 0.3 s, so the idle
                // clip's own head motion shows.
                playAnimation(1, tailAnim.first, true, false, skipAnimStart)
                stopAnimation(2, 0.3f)
                trackEntries[1]?.setTimeScale(tailAnim.second)
            } else if (animNames[0] == jumpAnimations[0]) {
                // The body jump drops the tail and pairs the head jump with it.
                stopAnimation(1, 0.2f)
                playAnimation(2, jumpAnimations[1], false, false)
            } else if (animNames[0].startsWith("walk/turn")) {
                stopAnimation(1, 0.35f)
                stopAnimation(2)
            } else if (animNames[0] == "run/turn") {
                stopAnimation(1)
                stopAnimation(2)
            } else {
                stopAnimation(2)
            }
        }
        return result
    }

    /**
     * Both jump layers always run at scale 1, whatever scaling the base class would apply.
     */
    override fun getAnimTimeScale(trackIndex: Int, name: String): Float {
        return if (name == jumpAnimations[0] || name == jumpAnimations[1]) 1f else super.getAnimTimeScale(trackIndex, name)
    }

    /**
     * Reached when JUMP's body track ends, or from TAKE_STICK once the stick is fully shown or its
     * head track ends. The jumping guard keeps the later of those calls from firing stickHolder
     * again.
     */
    fun finishCatch() {
        if (isVerbose && Debug.enabled) {
            Log.i("===${t.name}.fetchGameCatch()")
        }
        if (jumping) {
            stickHolder.fire()
            jumping = false
            setStickAlpha(1f)
        }
    }

    fun startEatSausage() {
        if (isVerbose && Debug.enabled) {
            Log.i("===${t.name}.fetchGameEatSausage()")
        }
        // The commands place the actor 120 units left of and 3 below the fetch point, and the list
        // ends with 1033, the EAT_SAUSAGE state id.
        addCmd(4, 1000)
        addCmd(12, DogActor.fetchPosition.data[0].toInt() - 120)
        addCmd(13, DogActor.fetchPosition.data[1].toInt() - 3)
        addCmd(17, 1)
        addCmd(8)
        addCmd(11, 1)
        addCmd(1033)
    }

    /**
     * Busy too while playing fetch: the dog waits for grandpa's throws instead of going its way.
     */
    override fun isBusy(): Boolean = fetchGameActive || super.isBusy()

    fun endFetchGame() {
        if (isVerbose && Debug.enabled) {
            Log.i("===${t.name}.fetchGameEnd()")
        }
        // Returns early when no game is running, so repeated calls neither hide the stick nor call
        // removeCmd again.
        if (!fetchGameActive) return
        fetchGameActive = false
        setStickAlpha(0f)
        removeCmd()
    }

    fun goToInitialPosition() {
        if (isVerbose && Debug.enabled) {
            Log.i("===${t.name}.fetchGameGoToInitialPosition()")
        }
        // The route starts with ALLOW_HEAD off (1032, 0) and ends with it back on (1032, 1), so no
        // head layer runs while the route plays.
        addCmd(1032, 0)
        // One branch walks to a point 3 below the fetch point and then queues WAIT_TAIL,
        // WAIT_HEAD, TURN and START_RUN. The other queues only WAIT_TAIL, WAIT_HEAD and
        // TURN_WALK2RUN with value 0.
        if (coinFlip.next()) {
            addCmd(12, DogActor.fetchPosition.data[0].toInt())
            addCmd(13, DogActor.fetchPosition.data[1].toInt() - 3)
            addCmd(11, 1)
            addCmd(1030)
            addCmd(1031)
            addCmd(1000, 0)
            addCmd(1006)
        } else {
            addCmd(1030, 0)
            addCmd(1031, 0)
            addCmd(1029, 0)
        }
        // Both branches end the same way: STOP_RUN at the fetch point, then SIT.
        addCmd(12, DogActor.fetchPosition.data[0].toInt())
        addCmd(13, DogActor.fetchPosition.data[1].toInt())
        addCmd(11, 5)
        addCmd(1030, 0)
        addCmd(1031, 0)
        addCmd(1000, 1)
        addCmd(1005, 0)
        addCmd(12, DogActor.fetchPosition.data[0].toInt())
        addCmd(13, DogActor.fetchPosition.data[1].toInt())
        addCmd(11, 0)
        addCmd(1009, 0)
        addCmd(1032, 1)
    }

    override fun getMoveSpeed(): Float {
            // Speed is read from the body track's current animation; with no current entry the
            // actor does not move.
            val currentTrack = spineObject.getState().getCurrent(0) ?: return 0f
            return when (currentTrack.getAnimationName()) {
                null -> 0f
                "idle/shakes_off" -> {
                    // Shaking off stands still for the first 82% of the clip, then moves at walk
                    // speed.
                    if (currentTrack.getTrackTime() / currentTrack.getTrackDuration() > 0.82f) walkSpeed else 0f
                }
                "run/end" -> walkSpeed
                "idle/sniffing" -> walkSpeed * 0.8f
                "walk/stay" -> 0f
                jumpAnimations[0] -> {
                    // For the first 0.3636… of the jump (4/11) the actor moves at run speed, then
                    // at walk speed, scaled by the track's time scale. For example, with the init
                    // values, 0.3 s into a 1.1 s jump the progress is 0.27, giving 220 × scale.
                    val progress = currentTrack.getTrackTime() / currentTrack.getTrackDuration()
                    val track = checkNotNull(trackEntries[0])
                    (if (progress < 0.36363637f) runSpeed else walkSpeed) * track.getTimeScale()
                }
                "entrance_script/start_run", "entrance_script/run", "entrance_script/end_run", "entrance_script/walking" -> 40f
                "entrance_script/turn_walking_start" -> 40f * (1f - currentTrack.getTrackTime() / currentTrack.getTrackDuration())
                else -> super.getMoveSpeed()
            }
        }

    fun startJump() {
        if (isVerbose && Debug.enabled) {
            Log.i("===${t.name}.fetchGameJump()")
        }
        // Queues JUMP (1007) near the front and ends with STAY (1026) and then PUT_STICK (1027),
        // the same ending startThrowOver uses.
        addCmd(4, 1500)
        addCmd(1007)
        addCmd(12, DogActor.fetchPosition.data[0].toInt() - 90)
        addCmd(13, DogActor.fetchPosition.data[1].toInt() - 3)
        addCmd(17, 1)
        addCmd(11, 1)
        addCmd(17, 0)
        addCmd(1026, 0)
        addCmd(1027, 0)
    }

    fun startFetchGame(mode: Int) {
        if (isVerbose && Debug.enabled) {
            Log.i("===${t.name}.fetchGameStart()")
        }
        // Set before anything is queued, so isBusy already reports true and the tail and head
        // picks switch to their fetch sets.
        fetchGameActive = true
        removeCmd()
        // Bit 0 of mode chooses an instant placement, for example mode 3 or 1; otherwise, as with
        // 2 or 0, the actor is walked in through queued commands starting with START_RUN (1006).
        if ((mode and 1) != 0) {
            val vertex = routeGraph.getVertex(0).position
            // Places the actor at the fetch offset from route vertex 0, then clears all tracks and
            // resets the skeleton so no earlier pose carries over.
            t.setWorldX(vertex.data[0] + DogActor.fetchPosition.data[0])
            t.setWorldZ(vertex.data[1] + DogActor.fetchPosition.data[1])
            spineObject.getState().clearTracks()
            spineObject.getState().setEmptyAnimations(0f)
            spineObject.getSkeleton().setToSetupPose()
            setMode(2)
            setWalkMode()
        } else {
            addCmd(1006)
            addCmd(12, DogActor.fetchPosition.data[0].toInt())
            addCmd(13, DogActor.fetchPosition.data[1].toInt())
            addCmd(15, 5)
            addCmd(1000, 1)
            addCmd(8)
            addCmd(12, DogActor.fetchPosition.data[0].toInt())
            addCmd(13, DogActor.fetchPosition.data[1].toInt())
            addCmd(11, 0)
        }
        // Both paths end by queuing SIT (1009) and applying state 3.
        addCmd(1009)
        applyState(3)
    }

    fun startThrowOver() {
        if (isVerbose && Debug.enabled) {
            Log.i("===${t.name}.fetchGameThrowOverStart()")
        }
        // The sequence runs with the head layer disabled: it waits out the tail and head, turns,
        // stops running, and queues TAKE_STICK (1028). It then turns back with ALLOW_HEAD on and
        // ends with the same STAY and PUT_STICK drop as startJump.
        addCmd(4, 750)
        addCmd(1032, 0)
        addCmd(1030, 0)
        addCmd(1031, 0)
        addCmd(1029, 0)
        addCmd(12, DogActor.fetchPosition.data[0].toInt())
        addCmd(13, DogActor.fetchPosition.data[1].toInt())
        addCmd(11, 23)
        addCmd(1005, 0)
        addCmd(12, DogActor.fetchPosition.data[0].toInt())
        addCmd(13, DogActor.fetchPosition.data[1].toInt())
        addCmd(11, 5)
        addCmd(1028)
        addCmd(1032, 1)
        addCmd(1029, 1)
        addCmd(12, DogActor.fetchPosition.data[0].toInt())
        addCmd(13, DogActor.fetchPosition.data[1].toInt())
        addCmd(11, 23)
        addCmd(12, DogActor.fetchPosition.data[0].toInt() - 90)
        addCmd(13, DogActor.fetchPosition.data[1].toInt() - 3)
        addCmd(17, 1)
        addCmd(11, 1)
        addCmd(17, 0)
        addCmd(1026, 0)
        addCmd(1027, 0)
    }

    override fun finish() {
        super.finish()
        // When finishing during a fetch game and grandpa's DogActor can be found, grandpa is told
        // to start its cutscene.
        val grandpa = findGrandpaScript()
        if (fetchGameActive && grandpa != null) {
            grandpa.setCutsceneActive(true)
        }
    }

    /**
     * The first matching rule wins, so order matters. For example, "jump/default_head_jump" to
     * "idle/head_stick" gets 0.2 here, while "idle/head_1" to "idle/head_stick" gets 0 further
     * down.
     */
    override fun getTransitionDuration(cur: String, next: String): Float = when {
        cur == "walk/stay" && next.startsWith("walk/turn") -> 0.3f
        cur == "walk/default" && next.startsWith("walk/turn") -> 0.1f
        cur == "run/default" && next == "run/turn" -> 0.1f
        cur == "run/start" && next == "run/default" -> 0.2f
        cur == "run/default" && next == "run/end" -> 0.25f
        cur == "run/end" && next == "walk/stay" -> 0.25f
        cur == "run/default" && next == "walk/default" -> 0.25f
        cur == "walk/default" && next.startsWith("walk/stay") -> 0.3f
        cur == "walk/stay" && next.startsWith("walk/default") -> 0.6f
        cur == "idle/sniffing" && next == "walk/default" -> 0.1f
        cur == jumpAnimations[1] && next == "idle/head_stick" -> 0.2f
        // Any blend into the head jump takes 0.3 s, whatever plays before it.
        next == jumpAnimations[1] -> 0.3f
        cur == "idle/seat" && next == jumpAnimations[0] -> 0.5f
        cur.startsWith("idle/") && next == jumpAnimations[0] -> 0.3f
        cur.startsWith("idle/") && next == "run/start" -> 0.3f
        cur.startsWith("idle/") && next == "walk/default" -> 0.7f
        cur == jumpAnimations[0] && next == "run/end" -> 0.2f
        // Switching to a stick head is instant, so the stick pose never blends in partially; other
        // tail and head swaps take 0.5 s.
        next.startsWith("idle/head_stick") -> 0f
        next.startsWith("idle/tail_") || next.startsWith("idle/head_") -> 0.5f
        else -> super.getTransitionDuration(cur, next)
    }

    override fun updateWorldClipRect() {
        // Hides the skeleton's alpha, attaches the stick with its Y offset divided by the actor's
        // scale, and only then zeroes the stick slot's alpha, so the stick starts hidden.
        spineObject.setAlpha(0f)
        addAttachment(
            "Stick/stick", "Stick/stick", 0f,
            DogActor.stickAttachOffset.data[1] / t.getScale(), -20f, 0f, 0f, 0f, 0f, 0f,
            true, "stick"
        )
        setStickAlpha(0f)
        super.updateWorldClipRect()
    }

    override fun update(delta: Long) {
        super.update(delta)
        // Capped at 0.1 s so a long frame cannot jump the easing, for example 250 ms becomes 0.1.
        val deltaSec = minOf(delta * 0.001f, 0.1f)
        if (updateState(delta, deltaSec)) return
        if (recoverTimer > 0f) {
            recoverTimer -= deltaSec
            // Each frame keeps exp(-3·dt) of the gap to baseWorldZ; at dt 0.1 that is about 0.74,
            // closing roughly 26% of the gap.
            t.setWorldZ(baseWorldZ + (t.getWorldZ() - baseWorldZ) * exp(-deltaSec * 3f))
        }
    }

    // Returns true when the rest of update() must be skipped.
    private fun updateState(delta: Long, deltaSec: Float): Boolean {
        val state = this.state2
        // State 3 passes straight to the base class with value 0 on every frame.
        if (state == 3) {
            super.applyState(3, 0)
        } else if (state == 1000 || state == 1029) {
            if (state2 == TURN && fetchGameActive) {
                val grandpa = findGrandpaScript()
                if (grandpa != null) {
                    val dist = abs(t.getWorldX() - grandpa.t.getWorldX())
                    // The alpha is the share of the old Z that is kept: at 100 or more units apart
                    // Z is left alone, and at 25 apart Z moves 75% of the way to the target.
                    val alpha = minOf(maxOf(dist / 100f, 0f), 1f)
                    // The target is grandpa's Z plus -3 + 6 × trackProgress, for example grandpa's
                    // own Z at progress 0.5.
                    val targetZ = grandpa.t.getWorldZ() + (-3f + 6f * trackProgress)
                    t.setWorldZ(targetZ + (t.getWorldZ() - targetZ) * alpha)
                }
            }
            val entry = trackEntries[0]
            // Once the turn clip ends or is missing, the facing flips, the actor moves at a
            // quarter of baseSpeed in the new direction, and state 3 resumes.
            if (entry == null || entry.isComplete()) {
                setMode(Direction.opposite(mode))
                setVelocity(Transform(baseSpeed * 0.25f * Direction.sign(mode), 0f, 0f))
                setWalkMode()
                applyState(3)
            }
        } else {
            when (state) {
                JUMP -> {
                    // Waits for the body jump to end, then completes the catch.
                    simpleStateUpdateWaitTrack(0, deltaSec) {
                        finishCatch()
                    }
                    return false
                }
                PUT_STICK -> {
                    val track2 = checkNotNull(trackEntries[2])
                    // Uses the fractional progress of the head clip, clamped to 0..1, as the input
                    // of the stick alpha step.
                    val wrapAlpha = minOf(maxOf(track2.getTrackTime() / track2.getTrackDuration() % 1f, 0f), 1f)
                    setStickAlpha(Bits.step(wrapAlpha, 0.55f, 0.45f))
                    val stickActor = findStickActor()
                    // While the stick shows less than half in the mouth, the separate stick actor
                    // is laid at the drop offset, just in front in Z.
                    if (stickActor != null && stickAlpha < 0.5f) {
                        stickActor.setWorldX(t.getWorldX() + DogActor.stickDropOffset.data[0])
                        stickActor.setWorldY(DogActor.stickDropOffset.data[1])
                        stickActor.setWorldZ(t.getWorldZ() + 1f)
                        stickActor.setRotation(0f)
                        stickActor.setVisible(true)
                    }
                    simpleStateUpdateWaitTrack(2, deltaSec) {
                        setStickAlpha(0f)
                    }
                    return false
                }
                TAKE_STICK -> {
                    val track2 = trackEntries[2]
                    val stickActor = findStickActor()
                    if (track2 != null && jumping && stickActor != null) {
                        val offX = DogActor.stickPickOffset.data[0]
                        val offY = DogActor.stickPickOffset.data[1]
                        // Each frame keeps exp(-dt) of the stick's distance to the pick-up point,
                        // about 0.905 at dt 0.1, so the stick glides into the mouth instead of
                        // snapping.
                        stickActor.setWorldX(t.getWorldX() + offX + ((stickActor.getWorldX() - (t.getWorldX() + offX)) * exp(-deltaSec * 1f)).toFloat())
                        stickActor.setWorldY(t.getWorldY() + offY + ((stickActor.getWorldY() - (t.getWorldY() + offY)) * exp(-deltaSec * 1f)).toFloat())
                        stickActor.setWorldZ(t.getWorldZ())
                        val wrapAlpha = track2.getTrackTime() / track2.getTrackDuration() % 1f
                        setStickAlpha(Bits.step(wrapAlpha, 0.45f, 0.51666665f))
                        // A nearly opaque stick completes the catch before the clip ends; the
                        // later track-end call then finds jumping cleared and does nothing.
                        if (stickAlpha > 0.9999f) {
                            finishCatch()
                        }
                    }
                    simpleStateUpdateWaitTrack(2, deltaSec) {
                        finishCatch()
                    }
                    return false
                }
                WAIT_TAIL -> {
                    // stateParam holds the state that was running before the wait. Each frame
                    // subtracts at most 50 ms from delay, so a 300 ms wait lasts at least six
                    // frames.
                    if (stateParam != 0) {
                        simpleStateUpdateMove(deltaSec) {
                            delay -= minOf(50L, delta)
                            delay <= 0
                        }
                        // Returning true skips the Z recovery in update while the wait runs.
                        return true
                    }
                    applyState(3)
                    return false
                }
                WAIT_HEAD -> {
                    if (stateParam != 0) {
                        // Waits for the sped-up head clip to end, then clears track 2 immediately.
                        simpleStateUpdateWaitTrack(2, deltaSec) {
                            stopAnimation(2, 0f)
                        }
                        return true
                    }
                    applyState(3)
                    return false
                }
                // These states only wait for their body clip on track 0 to end.
                STOP_RUN, START_RUN, PEEING, SIT, SCRATCHING, GETUP, FRIENDS, DIGS1, DIGS2, HOWLS,
                LIE_DOWN, WALKING_ON_LEGS, BARKS, SHAKES, SNIFF, STAY, EAT_SAUSAGE -> {
                    simpleStateUpdateWaitTrack(0, deltaSec)
                    return false
                }
            }
        }
        return false
    }

    /**
     * Sets the Z that update eases toward while recoverTimer is positive.
     */
    protected fun setBaseWorldZ(value: Float) { baseWorldZ = value }
    protected fun setRecoverTimer(value: Float) { recoverTimer = value }

    /**
     * Only ids handled here get names; any other id is named by the base class.
     */
    override fun stateName(state: Int): String = when (state) {
        TURN -> "TURN"
        STOP_RUN -> "STOP_RUN"
        START_RUN -> "START_RUN"
        JUMP -> "JUMP"
        PEEING -> "PEEING"
        SIT -> "SIT"
        SCRATCHING -> "SCRATCHING"
        GETUP -> "GETUP"
        FRIENDS -> "FRIENDS"
        DIGS1 -> "DIGS1"
        DIGS2 -> "DIGS2"
        HOWLS -> "HOWLS"
        LIE_DOWN -> "LIE_DOWN"
        WALKING_ON_LEGS -> "WALKING_ON_LEGS"
        BARKS -> "BARKS"
        SHAKES -> "SHAKES"
        SNIFF -> "SNIFF"
        STAY -> "STAY"
        PUT_STICK -> "PUT_STICK"
        TAKE_STICK -> "TAKE_STICK"
        TURN_WALK2RUN -> "TURN_WALK2RUN"
        WAIT_TAIL -> "WAIT_TAIL"
        WAIT_HEAD -> "WAIT_HEAD"
        ALLOW_HEAD -> "ALLOW_HEAD"
        else -> super.stateName(state)
    }

    override fun applyState(state: Int, value: Int) {
        // Ids below 1000 belong to the base class and bypass the bookkeeping below.
        if (state < 1000) {
            super.applyState(state, value)
            return
        }
        val prevState = this.state2
        this.state2 = state
        this.stateParam = value
        // Cleared before the dispatch, so leaving JUMP or TAKE_STICK for any other state here
        // cancels a pending catch.
        jumping = false
        when (state) {
            TURN -> {
                // (sign + 1) / 2 turns a sign of -1 into 0 and +1 into 1. When the requested side
                // equals the current facing, no turn is played.
                if (value == (Direction.sign(mode) + 1) / 2) {
                    applyState(3)
                } else {
                    // Builds the turn clip from the move mode, such as "walk/turn" or "run/turn".
                    playAnimation(0, moveMode + "/turn", false)
                }
            }
            STOP_RUN -> {
                stopRun()
                playAnimation(0, "run/end", false, true)
            }
            START_RUN -> {
                startRun()
                playAnimation(0, "run/start", false, false)
            }
            JUMP -> {
                playAnimation(0, jumpAnimations[0], false, true)
                setStickAlpha(0f)
                // Stores the world position at the moment the jump starts.
                targetOffset = worldPos
                jumping = true
            }
            PEEING -> {
                playAnimation(0, "idle/peeing", false, true)
            }
            SIT -> {
                playAnimation(0, "idle/seat_start", false, true)
            }
            SCRATCHING -> {
                playSound("village_dog_scratching")
                playAnimation(0, "idle/scratching_behind_the_ear", false, true)
            }
            GETUP -> {
                setVelocity(Transform(0f))
                playAnimation(0, "idle/getting_up", false, true)
            }
            FRIENDS -> {
                setVelocity(Transform(0f))
                playAnimation(0, "idle/be_friends", false, true)
            }
            DIGS1 -> playAnimation(0, "idle/digs", false, true)
            DIGS2 -> playAnimation(0, "idle/digs_active", false, true)
            HOWLS -> {
                setVelocity(Transform(0f))
                playSound("village_dog_howl")
                playAnimation(0, "idle/howls", false, true)
                // Howling posts the same "dog_bark" event as BARKS.
                EventBus.post(EventBus.ActorEvent("dog_bark", this))
            }
            LIE_DOWN -> {
                setVelocity(Transform(0f))
                playAnimation(0, "idle/lie_down", false, true)
            }
            WALKING_ON_LEGS -> playAnimation(0, "idle/walking_on_hind_legs", false, true)
            BARKS -> {
                playAnimation(0, "idle/barks", false, true)
                EventBus.post(EventBus.ActorEvent("dog_bark", this))
            }
            SHAKES -> playAnimation(0, "idle/shakes_off", false, true)
            SNIFF -> playAnimation(0, "idle/sniffing", false, true)
            STAY -> playAnimation(0, "walk/stay", false, false)
            PUT_STICK -> {
                playAnimation(0, "walk/stay", false, false)
                playAnimation(2, "idle/head_stick_down", false, false)
            }
            TAKE_STICK -> {
                jumping = true
                playAnimation(0, "walk/stay", false, false)
                playAnimation(2, jumpAnimations[2], false, false)
            }
            TURN_WALK2RUN -> {
                if (value == (Direction.sign(mode) + 1) / 2) {
                    applyState(3)
                } else {
                    startRun()
                    playAnimation(0, "walk/turn_walk_run_walk", false)
                }
            }
            WAIT_TAIL -> {
                // The 300 ms wait matches the tail fade, and the state parameter is replaced by
                // the previous state, which updateState reads as a non-zero marker.
                delay = 300L
                stopAnimation(1, delay * 0.001f)
                this.stateParam = prevState
            }
            WAIT_HEAD -> {
                val track2 = trackEntries[2]
                // A head clip that is already done is cleared at once; otherwise it is sped up
                // threefold so WAIT_HEAD finishes sooner.
                if (track2 == null || track2.isComplete()) {
                    stopAnimation(2, 0f)
                    applyState(3)
                } else {
                    trackEntries[2]?.setTimeScale(3f)
                    this.stateParam = prevState
                }
            }
            ALLOW_HEAD -> {
                // Any non-zero value enables the head layer, then control returns to state 3.
                allowHead = value != 0
                applyState(3)
            }
            EAT_SAUSAGE -> {
                // Plays the same poses as TAKE_STICK but leaves jumping false, so no catch is
                // completed and stickHolder is not fired.
                playAnimation(0, "walk/stay", false, false)
                playAnimation(2, jumpAnimations[2], false, false)
            }
        }
    }

    companion object {
        // State ids handled by this walker; lower ids belong to the base class.
        private const val TURN = 1000
        private const val STOP_RUN = 1005
        private const val START_RUN = 1006
        private const val JUMP = 1007
        private const val PEEING = 1008
        private const val SIT = 1009
        private const val SCRATCHING = 1010
        private const val GETUP = 1011
        private const val FRIENDS = 1014
        private const val DIGS1 = 1015
        private const val DIGS2 = 1016
        private const val HOWLS = 1017
        private const val LIE_DOWN = 1018
        private const val WALKING_ON_LEGS = 1019
        private const val BARKS = 1022
        private const val SHAKES = 1023
        private const val SNIFF = 1024
        private const val STAY = 1026
        private const val PUT_STICK = 1027
        private const val TAKE_STICK = 1028
        private const val TURN_WALK2RUN = 1029
        /**
         * WAIT_TAIL, WAIT_HEAD and ALLOW_HEAD are the ids the fetch command lists queue as 1030,
         * 1031 and 1032.
         */
        private const val WAIT_TAIL = 1030
        private const val WAIT_HEAD = 1031
        private const val ALLOW_HEAD = 1032
        private const val EAT_SAUSAGE = 1033
    }
}
