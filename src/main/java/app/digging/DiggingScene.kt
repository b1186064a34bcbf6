/*
 * Runs a digging scene for a spine actor. It queues numbered commands with addCmd, handles its own
 * states numbered 2000 and up in applyState and update, and passes lower-numbered states to the
 * base class. updateWorldClipRect picks a hole node, queues the opening commands and subscribes to
 * "rain". buildRoute then queues the follow-up route, chosen from the current animation, a random
 * initial state, rain and elapsed time. A rain event sets the raining flag, which sends both
 * buildRoute and state 2000 down their exit branches.
 */
package app.digging

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import mood.Mood
import yo.nativeland.village.events.EventBus
import j6.Position
import rs.lib.mp.spine.SpineObject
import p5.Debug
import p5.Directions
import p5.Log
import kotlin.math.sqrt

/**
 * Implements EventBus.EventListener so that onEvent receives the "rain" events subscribed to in
 * updateWorldClipRect; the companion object is passed to the base constructor as its first
 * argument.
 */
class DiggingScene(controller: SceneController, actor: Actor, private val mood: Mood, variant: UInt = 0u) : GrandpaActor(DiggingScene, controller, actor, variant), EventBus.EventListener {

    /**
     * Extra prop created in onRunStart, so it is null before then and every use goes through a
     * safe call; state 2006 shows it, positions it and plays its sub-animations.
     */
    private var digAddActor: Actor? = null
    /**
     * Indices into this array are fixed throughout: states 2000 and 2002 use state - 2000, state
     * 2004 uses stateParam, and the override methods compare against set positions, so reordering
     * it changes which clip each state plays.
     */
    private val animations = arrayOf("diging/dig", "diging/dig_start2", "diging/dig_treasure", "diging/dig_finish2", "diging/rotation", "diging/dig_sweat", "diging/dig_hole", "diging/throw_out_oil", "diging/throw_out_shovel", "diging/throw_out_treasure", "diging/climb_out", "diging/climb_out_shovel", "diging/climb_out_treasure", "diging/hole_shovel", "diging/hole_treasure", "mini_scene/scratch_head", "mini_scene/forgot_something")
    private val subAnimations = arrayOf("dig_hole", "idle", "oil_jet")
    /**
     * Either 0 or 1, fixed for the instance; it selects the branch taken in buildRoute.
     */
    private val initialState: Int = rng.nextInt(2)
    /**
     * Recorded on entering state 2005; buildRoute measures the actor's x offset from it.
     */
    private var startPoint: Position = Position(0f, 0f)
    /**
     * Set to the hole node in updateWorldClipRect, then reset to the current position whenever
     * state 2000 is entered, so update measures distance walked since then.
     */
    private var targetPoint: Position = Position(0f, 0f)
    /**
     * Either 36 or 20, picked in updateWorldClipRect and later sent with command 1 from
     * buildRoute.
     */
    private var holeType = 0
    private var raining: Boolean = false
    /**
     * These flags mirror what is attached, so each setter returns early when asked for the value
     * it already has.
     */
    private var leftShovelActive: Boolean = false
    private var rightShovelActive: Boolean = false
    private var chestActive: Boolean = false
    /**
     * Set once a dig_deeper track finishes; from then on every update lowers the extra prop's
     * alpha.
     */
    private var fading: Boolean = false

    init {
        facingMode = 1
        setFrozen(true)
    }

    /**
     * Queues command 1007, then 1009 only when mood is good and nothing is held, then 14 with node
     * 3 for hole 20 or node 34 otherwise, then a fixed tail ending with 4 and 1000.
     */
    private fun playStartSequence(holeType: Int) {
        addCmd(1007)
        if (mood.isGood() && (!hasHeldItem())) {
            addCmd(1009)
        }
        if (holeType == 20) {
            addCmd(14, 3)
        } else {
            addCmd(14, 34)
        }
        addCmd(7)
        addCmd(2004, 16)
        addCmd(14, 2)
        addCmd(18)
        addCmd(1006, 0)
        addCmd(4, 1000)
    }

    /**
     * Scales with mood level: for example, level 0.5 with baseTimeScale 1 gives 0.3 * 0.5 + 0.7 =
     * 0.85.
     */
    private fun getDigSpeed(): Float {
        return (0.3f * mood.level() + 0.7f) / baseTimeScale
    }

    override fun getAlternateTimeScale(track: Int, animation: String): Float {
        // dig_hole and throw_out_oil ignore mood and run at 1 / baseTimeScale; every other clip in
        // the array uses the dig speed.
        return if (animation == animations[6] || animation == animations[7]) {
            1 / baseTimeScale
        } else if (animations.contains(animation)) {
            getDigSpeed()
        } else {
            super.getAlternateTimeScale(track, animation)
        }
    }

    private fun getDigAddSpine(): SpineObject? {
        return digAddActor?.spine
    }

    /**
     * Uses slot argument 1; setLeftShovel passes 0 with otherwise identical arguments, and both
     * attach and remove under the name "shovel".
     */
    private fun setRightShovel(value: Boolean) {
        if (value == rightShovelActive) return
        rightShovelActive = value
        if (value) {
            attachItem(1, 0, "shovel", 0f, 1f, Position(-65f, 55f).div(-130f), Position(0f), 0f, 130f)
        } else {
            removeItem("shovel")
        }
    }

    private fun setLeftShovel(value: Boolean) {
        if (value == leftShovelActive) return
        leftShovelActive = value
        if (value) {
            attachItem(0, 0, "shovel", 0f, 1f, Position(-65f, 55f).div(-130f), Position(0f), 0f, 130f)
        } else {
            removeItem("shovel")
        }
    }

    private fun setChest(value: Boolean) {
        if (value == chestActive) return
        chestActive = value
        if (value) {
            // The chest uses slot arguments 0 and 2, with a fixed offset of 10 on the second axis.
            attachItem(0, 2, "chest", 0f, 1f, Position(0f, 10f))
        } else {
            removeItem("chest")
        }
    }

    override fun buildRoute() {
        // True only while track 0's first animation name is "diging/dig".
        val spineIsIdle = listOf(animations[0]).contains(animNames[0])
        // Exit branch: 2004 with 3 plays dig_finish2, then 2007 with 1 attaches the left shovel,
        // and the common tail below follows.
        if (raining || (elapsed > 180f)) {
            addCmd(2004, 3)
            addCmd(2007, 1)
        } else when (initialState) {
            // If the actor is not digging yet, it hides the shovel, plays dig_start2, records the
            // start point, walks 10 and returns before the common tail.
            0 -> if (spineIsIdle) {
                // A one-in-five chance plays the treasure state and falls through to the common
                // tail.
                if (rng.nextInt(5) == 0) {
                    addCmd(2002, 0)
                } else {
                    // The chance is sqrt(1 - level): level 0.75 gives 0.5, and level 1 gives 0, so
                    // dig_sweat is never inserted.
                    var rainOnWayToDig = rng.nextFloat() < sqrt(1 - mood.level())
                    // With the actor at 300 and the start point at 100, diff is 200, which is
                    // beyond 125, so 1008 is queued with 0; a negative diff of the same size gives
                    // 1.
                    var diff = actor.worldX - startPoint.values()[0]
                    if (diff > 0f && Math.abs(diff) > 125f) {
                        if (rainOnWayToDig) addCmd(2004, 5)
                        addCmd(1008, 0)
                        addCmd(2005)
                        addCmd(2000, 10)
                        return
                    }
                    if (diff < 0f && Math.abs(diff) > 125f) {
                        if (rainOnWayToDig) addCmd(2004, 5)
                        addCmd(1008, 1)
                        addCmd(2005)
                        addCmd(2000, 10)
                        return
                    }
                    // Within 125 of the start the walk totals 140 either way, with dig_sweat
                    // optionally placed after the first 75.
                    if (rainOnWayToDig) {
                        addCmd(2000, 75)
                        addCmd(2004, 5)
                        addCmd(2000, 65)
                        return
                    }
                    addCmd(2000, 140)
                    return
                }
            } else {
                addCmd(2007, 0)
                addCmd(2004, 1)
                addCmd(2005)
                addCmd(2000, 10)
                return
            }
            // Same opening as the not-digging branch, plus a random dig_deeper outcome from 0 to
            // 3; this then falls through to the common tail.
            1 -> {
                addCmd(2007, 0)
                addCmd(2004, 1)
                addCmd(2005)
                addCmd(2000, 10)
                addCmd(2006, rng.nextInt(4))
            }
            else -> return
        }
        addCmd(1, holeType)
        addCmd(14, 2)
        addCmd(18)
        addCmd(1006, 0)
        addCmd(5, 0)
    }

    /**
     * Creates the props after the base run start; the extra prop starts on oil_jet at the actor's
     * scale.
     */
    override fun onRunStart() {
        super.onRunStart()
        createProp("chest", "animation", 1f)
        createProp("shovel", "animation", 1f)
        digAddActor = createProp("diging_add", subAnimations[2], actor.scale)
    }

    fun onRainEvent(event: EventBus.ActorEvent) {
        if (event.name() == "rain") {
            raining = true
            addCmd(9, 0)
        }
    }

    /**
     * dig and dig_sweat rotate with diging/rotation, the other digging clips with "rotation/0";
     * when asAnim is false both cases give null.
     */
    override fun mapRotationAnim(animation: String, asAnim: Boolean): String? {
        return if (animation == animations[0] || animation == animations[5]) {
            if (asAnim) animations[4] else null
        } else {
            if (animations.contains(animation)) {
                if (asAnim) "rotation/0" else null
            } else {
                super.mapRotationAnim(animation, asAnim)
            }
        }
    }

    override fun getMoveSpeed(): Float {
        var result = 0f
        val entry = spineObject.state.getCurrent(0)
        if (entry != null) {
            val trackanim = entry.animationName
            if (trackanim != null) {
                // This is the loop phase: trackTime 3.5 with duration 2 gives 1.75 % 1 = 0.75,
                // which falls inside the window where dig moves at half walk speed.
                val t = entry.trackTime / entry.trackDuration % 1
                if (trackanim == animations[0]) {
                    if (0.67391306f <= t && t <= 0.8152174f) result = walkSpeed * 0.5f
                } else {
                    result = super.getMoveSpeed()
                }
            }
        }
        // Stays 0 when track 0 has no entry or no animation name.
        return result
    }

    override fun finish() {
        // Releases the prop, the attachments and the subscription before the base finish.
        digAddActor?.dispose()
        removeItem("chest")
        removeItem("shovel")
        EventBus.unsubscribe(this)
        super.finish()
    }

    override fun getTransitionDuration(currentState: String, nextState: String): Float {
        // Mixing is skipped when leaving hole_shovel or when entering dig_start2, dig_finish2,
        // throw_out_shovel or throw_out_treasure.
        return if (currentState == animations[13]) 0f else if (listOf(
                        animations[1], animations[3], animations[8], animations[9])
                        .contains(nextState)) 0f else super.getTransitionDuration(currentState, nextState)
    }

    override fun updateWorldClipRect() {
        var oilJetOffset = Position(0f)
        holeType = listOf(36, 20).random()
        if (holeType == 20) {
            // For hole 20 the target moves 0.99 of the vector from node 3 to node 20 past node 20,
            // and this offset is sent on as commands 12 and 13, truncated to Int.
            val heading = routeGraph.node(holeType).point().sub(routeGraph.node(3).point())
            oilJetOffset = heading.mul(0.99f)

            targetPoint = routeGraph.node(holeType).point().offset(oilJetOffset)
        } else {
            targetPoint = routeGraph.node(holeType).point()
        }
        addCmd(1001, 0)
        addCmd(1002, 0)
        // With variant bit 1 set, the actor is placed at the target at once, using the second
        // value as Z, and no opening commands are queued.
        if ((getVariant(this) and 1u) != 0u) {
            actor.worldX = targetPoint.values()[0]
            actor.worldZ = targetPoint.values()[1]
            if (holeType == 20) {
                mode = 2
            }
        } else {
            if (rng.nextInt(5) == 0) {
                playStartSequence(holeType)
            }
            addCmd(2007, 1)
            addCmd(18)
            addCmd(1007)
            if (mood.isGood() && (!hasHeldItem())) {
                addCmd(1009)
            }
            if (holeType == 20) {
                addCmd(14, 3)
                addCmd(12, oilJetOffset.values()[0].toInt())
                addCmd(13, oilJetOffset.values()[1].toInt())
                addCmd(11, holeType)
            } else {
                addCmd(14, holeType)
            }
            addCmd(7)
        }
        super.updateWorldClipRect()
        // Subscribes last, so rain can only arrive after the opening commands are queued.
        EventBus.subscribe("rain", this)
    }

    override fun update(deltaTime: Long) {
        super.update(deltaTime)
        // deltaTime is in milliseconds; dt is in seconds.
        val dt = deltaTime / 1000f
        when (state2) {
            2000 -> {
                val targetDirection = Directions.sign(mode).toFloat()
                var moveSpeed = getMoveSpeed()
                // While getMoveSpeed is 0 outside the step window, the force limit falls to 6
                // instead of maxForce.
                var moveConstraint = if (moveSpeed > 0) maxForce else 6f
                applyForce(Position(moveSpeed * targetDirection, 0f), moveConstraint, dt)
                val remainingDistance = Math.abs(actor.worldX - targetPoint.values()[0])
                // With stateParam 140, the state ends once the actor is 140 from where state 2000
                // began, or earlier on rain or after 180 elapsed.
                if (raining || (elapsed > 180f) || remainingDistance >= stateParam) applyState(3)
            }
            2002 /* treasure */ -> {
                simpleStateUpdateWaitTrack(0, dt) {
                    setChest(true)
                }
            }
            2004 /* show_animation */ -> {
                simpleStateUpdateWaitTrack(0, dt)
            }
            2006 /* dig_deeper */ -> {
                // Keeps the extra prop on the actor, 4 higher, on every frame of this state.
                digAddActor?.visible = true
                digAddActor?.worldX = actor.worldX
                digAddActor?.worldY = actor.worldY + 4f
                digAddActor?.worldZ = actor.worldZ
                simpleStateUpdateWaitTrack(0, dt) {
                    fading = true
                    when (stateParam) {
                        0 -> {}
                        1 -> {}
                        // Outcome 2 attaches the chest and outcome 3 both shovels; all outcomes
                        // start the fade.
                        2 -> setChest(true)
                        3 -> {
                            setLeftShovel(true)
                            setRightShovel(true)
                        }
                    }
                }
            }
        }
        val digAddSpine = getDigAddSpine()
        if (fading && digAddSpine != null) {
            // Alpha drops by dt / 9 each frame, so a full alpha of 1 fades out in about 9 seconds.
            digAddSpine.alpha -= dt / 9f
        }
    }

    override fun onEvent(event: Any?) {
        // The cast assumes an ActorEvent, which holds for the only subscription here, "rain".
        this.onRainEvent(event as EventBus.ActorEvent)
    }

    override fun stateName(state: Int): String {
        return when (state) {
            2000 -> "DIGS"
            2002 -> "TREASURE"
            2004 -> "ACTION"
            2005 -> "BEGIN_LINE"
            2006 -> "DIG_DEEP" // dig more
            2007 -> "SHOW_SPADE"
            else -> super.stateName(state)
        }
    }

    override fun applyState(state: Int, stateParam: Int) {
        if (Debug.DEV && isLogEnabled()) Log.i("===${actor.name}.setState(${stateName(state)}, ${stateParam})")
        // States below 2000 belong to the base class; higher states are stored in state2 and
        // stateParam for update.
        if (state < 2000) {
            super.applyState(state, stateParam)
        } else {
            state2 = state
            this.stateParam = stateParam
            when (state) {
                2000 -> {
                    targetPoint = getWorldPos()
                    val anim = animations[state - 2000]
                    playAnimation(0, anim, true)
                }
                2002 /* treasure */ -> {
                    val anim = animations[state - 2000]
                    playAnimation(0, anim, false)
                }
                2004 /* show_animation */ -> {
                    // stateParam selects the clip directly, for example 16 plays
                    // mini_scene/forgot_something.
                    val anim = animations[stateParam]
                    playAnimation(0, anim, false)
                }
                2005 -> {
                    // Records the start point used by buildRoute, then hands control to state 3.
                    startPoint = getWorldPos()
                    applyState(3)
                }
                2006 /* dig_deeper */ -> {
                    // Plays dig_hole on the actor and the prop together with zero mix; each
                    // outcome's follow-up clips start only when this entry completes.
                    val entry = playAnimation(0, animations[6], false)
                    digAddActor?.direction = actor.direction
                    getDigAddSpine()?.defaultMix = 0f
                    getDigAddSpine()?.setAnimation(0, subAnimations[0], false)
                    when (stateParam) {
                        0 -> {
                            entry?.runOnComplete {
                                playAnimation(0, animations[10], false)
                                setLeftShovel(false)
                            }
                        }
                        1 -> {
                            entry?.runOnComplete {
                                // Outcome 1 adds the oil jet on the prop along with throw_out_oil
                                // and scratch_head on the actor.
                                playAnimation(0, animations[7], false)
                                playAnimation(0, animations[15], false, true)
                                getDigAddSpine()?.setAnimation(0, subAnimations[2], false)
                                setLeftShovel(false)
                            }
                        }
                        2 -> {
                            entry?.runOnComplete {
                                playAnimation(0, animations[9], false)
                                playAnimation(0, animations[12], false, true)
                                playAnimation(0, animations[14], false, true)
                                setLeftShovel(false)
                            }
                        }
                        3 -> {
                            entry?.runOnComplete {
                                playAnimation(0, animations[8], false)
                                playAnimation(0, animations[11], false, true)
                                playAnimation(0, animations[13], false, true)
                            }
                        }
                    }
                }
                2007 /* show_spade */ -> {
                    // Only 1 attaches the left shovel; any other value removes it.
                    setLeftShovel((stateParam == 1))
                    applyState(3)
                }
                else -> {
                }
            }
        }
    }

    companion object {

    }
}
