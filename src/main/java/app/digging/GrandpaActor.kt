/*
 * Turns grandpa's commands into clips, skins and placement, and keeps his head and hand-held props
 * following him. applyState splits each code: grandpa's own codes set state2 and stateParam and
 * either start a clip or finish at once, while all other codes go to the walker. tick then follows
 * the clip of the current command until that command ends. On every running tick it also aims the
 * head and places each held prop. Scenes change his behaviour only through the open hooks, several
 * of which forward to one another before reaching the defaults.
 */
package app.digging

import app.landscape.pond.WalkActor
import j6.Position
import p5.Directions
import x5.ColorTransforms
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.min

/**
 * Grandpa as his scenes drive him: the village walker with grandpa's own commands, which the
 * scenes (the subclasses, run by [SceneController]) queue with the walking ones. Codes from 2000
 * up are the scene's own and reach its [applyState].
 *
 * Grandpa's codes: 1001 his own skeleton (undressed skins put back), 1002 the season's headwear,
 * 1003 undressed, 1004 headband, 1005 winter hat, 1006 into the house through the door (then
 * hidden), 1007 out of the house, 1008 turn to face right (param 1) or left (0), 1009 a jump of
 * joy, 1010 umbrella open, 1011 umbrella closed, 1012 stand idle for a while.
 *
 * He walks each leg with the clip of [pickWalkAnim] (straight, or diagonal into the depth or out
 * of it), turns with the clip of [rotationAnimFor], and goes from a scene's clip into a walk
 * through [getTurnAnimSequence]. The start flags' bit 0 places him at the scene's spot at once,
 * rather than walking there from the house. Items held in the hands ([attachItem]) are props among the village's actors that
 * follow his hand bones (object_l, object_r) each frame. The head (track 1) looks at the target
 * actor of [setHeadVariation] while the body's clip lets it ([canUseHeadTrack]).
 */
abstract class GrandpaActor(
    tag: Any,
    val controller: SceneController,
    actor: SpineActor,
    val startFlags: UInt,
) : WalkActor(tag, actor) {
    // The variant is boxed here only to keep this constructor apart from the UInt one on the JVM.
    constructor(companion: Any?, controller: SceneController?, actor: SpineActor?, variant: Int?) :
        this(companion ?: Companion, controller!!, actor!!, (variant ?: 0).toUInt())

    /**
     * The variant becomes the start flags by its bits. Variant 1 or 3 sets bit 0, and -1 arrives
     * as 4294967295u with every bit set.
     */
    constructor(controller: SceneController, actor: SpineActor, variant: Int = 0) :
        this(Companion, controller, actor, variant.toUInt())

    protected constructor() : this(null, null, null, 0)

    enum class HeadVariation { RANDOM, TARGET }

    /**
     * The actor the head looks at, if any.
     */
    var targetActor: SpineActor? = null
        private set
    /**
     * Seconds the head keeps its target; any negative value means no limit.
     */
    private var headTimeLeft = -1f
    private var headFrozen = false

    /**
     * A depth offset from the route, for the scenes that place him by it.
     */
    val offset = Position(0f)

    /**
     * The home-in clip's time from which he is hidden inside; at its end, unless set.
     */
    var hideThreshold = Float.MAX_VALUE

    /**
     * The move clip picked by the last WALK, LEG or WALK_OFFSET command; getDefaultMoveAnim hands
     * it to the walker.
     */
    private var legAnim = WALK_ANIM
    /**
     * Set by OFFSET_X and OFFSET_Z, added only to the next WALK_OFFSET's node, then cleared.
     */
    private var offsetX = 0
    private var offsetZ = 0

    /**
     * from and to are equal for a still item, and a duration of 0 puts the item straight at to.
     */
    private class HeldItem(val hand: Int, val layer: Int, val scaleX: Float, val from: Position, val to: Position,
                           val duration: Float, val rotation: Float) {
        var time = 0f
    }

    /**
     * Keyed by prop name, so holding the same name again replaces its entry and restarts its
     * timer.
     */
    private val heldItems = LinkedHashMap<String, HeldItem>()

    // Commands and states

    override fun applyState(state: Int, param: Int) {
        // This first pass runs for every code, before the range test below, so the offsets and the
        // leg clip are in place before the walker handles the command.
        when (state) {
            OFFSET_X -> offsetX = param
            OFFSET_Z -> offsetZ = param
            WALK, LEG, WALK_OFFSET -> if (isRunning) pickLegAnim(param, state == WALK_OFFSET)
        }
        // Only codes 1001 to 1999 stay here. Codes 1013 to 1999 reach the else branch and simply
        // move the queue on.
        if (state < SKEL_GRANDPA || state >= 2000) {
            super.applyState(state, param)
            return
        }
        // While he is not running, grandpa's own codes are dropped without moving the queue on.
        if (!isRunning) return
        // Kept for tick, which follows the command's clip and reads stateParam for TURN_TO.
        state2 = state
        stateParam = param
        when (state) {
            SKEL_GRANDPA -> {
                spineObject.setSkeleton(GRANDPA_SKELETON)
                // Only a skin whose name starts with naked is swapped, so naked_flowers goes back
                // to normal while any other skin stays.
                if (spineObject.skeleton.skinName.startsWith(NAKED)) spineObject.skeleton.setSkin(DRESSED_SKIN)
                next()
            }
            HAT -> {
                // Outside winter both headwear slots are hidden.
                showHeadwear(if (landscapeView.context.season.seasonId == "winter") HAT_SLOT else null)
                next()
            }
            NAKED_STATE -> {
                spineObject.skeleton.setSkin(NAKED_SKIN)
                showHeadwear(null)
                next()
            }
            HEADBAND -> {
                showHeadwear(HEADBAND_SLOT)
                next()
            }
            WINTER_HAT -> {
                showHeadwear(HAT_SLOT)
                next()
            }
            HOME_IN -> startHomeIn()
            HOME_OUT -> startHomeOut()
            TURN_TO -> {
                val side = if (param == 1) Directions.RIGHT else Directions.LEFT
                if (mode == side) {
                    next()
                    return
                }
                // He faces the side once the turn's clip has played.
                val clip = rotationAnimFor(animNames[0], true)
                // When no turn clip exists or it cannot start, he faces the side at once.
                // Otherwise tick sets the facing when the clip ends.
                if (clip == null || playAnimation(0, clip, forceStart = true) == null) {
                    mode = side
                    next()
                }
            }
            JOY -> playOrNext(JOY_ANIM)
            UMBRELLA_OPEN -> {
                // The umbrella goes to the right hand, in front of him, before its opening clip.
                // UMBRELLA_CLOSE removes it once its own clip ends.
                attachItem(1, 1, UMBRELLA, 0f, 1f, Position(0f))
                playOrNext(UMBRELLA_OPEN_ANIM)
            }
            UMBRELLA_CLOSE -> playOrNext(UMBRELLA_CLOSE_ANIM)
            IDLE -> playOrNext(IDLE_ANIM)
            else -> next()
        }
    }

    private fun next() = applyState(NEXT)

    private fun playOrNext(name: String) {
        // A clip that cannot start moves the queue on, so a missing clip never stalls the scene.
        if (playAnimation(0, name, forceStart = true) == null) next()
    }

    /**
     * The move clip of a walk to the node (with the offset of 12 and 13 for 11): straight, or
     * diagonal into the depth or out of it.
     */
    private fun pickLegAnim(node: Int, withOffset: Boolean) {
        // For example, a node at (10, 5) with him at (0, 0) gives dx 10, dz 5 and an angle of
        // about 26.6 degrees, so the away diagonal clip. A node at (10, 2) gives about 11.3
        // degrees and the straight walk.
        val p = routeGraph.getNode(node).position
        val dx = p[0] + (if (withOffset) offsetX else 0) - actor.worldX
        val dz = p[1] + (if (withOffset) offsetZ else 0) - actor.worldZ
        if (withOffset) {
            offsetX = 0
            offsetZ = 0
        }
        // Absolute values fold every direction into 0 to 90 degrees; the sign of dz alone decides
        // whether he walks away or toward.
        val angle = Math.toDegrees(atan2(abs(dz), abs(dx)).toDouble()).toFloat()
        legAnim = pickWalkAnim(angle, dz > 0)
    }

    /**
     * Grandpa's codes take their names from STATE_NAMES; every other code takes the walker's name.
     */
    override fun stateName(state: Int): String = STATE_NAMES[state] ?: super.stateName(state)

    /**
     * Faces the side: grandpa's turn, 1008.
     */
    override fun startTurn(side: Int) = setState(TURN_TO, side)

    private fun showHeadwear(slot: String?) {
        // Each slot is opaque only when it is the one named, so at most one headwear shows, and
        // null hides both.
        spineObject.setSlotColorTransform(HAT_SLOT, ColorTransforms.fromAlpha(if (slot == HAT_SLOT) 1f else 0f))
        spineObject.setSlotColorTransform(HEADBAND_SLOT, ColorTransforms.fromAlpha(if (slot == HEADBAND_SLOT) 1f else 0f))
    }

    /**
     * Null when the container has no child named door, when that child is not a SpineActor, or
     * when it has not loaded yet.
     */
    private fun door(): SpineActor? = (container2.getChildByNameOrNull(DOOR) as? SpineActor)?.takeIf { it.isLoaded }

    /**
     * Plays the door's clip with grandpa's, the door following his clip's time.
     */
    private fun playDoor(clip: String, entry: rs.lib.mp.spine.SpineTrackEntry) {
        // Without a loaded door or without the door's clip, grandpa plays alone.
        val spine = door()?.spineObject ?: return
        if (!spine.hasAnimation(clip)) return
        linkedTracks.add(entry to spine.setAnimation(0, clip, false))
        if (spine.hasAnimation(DOOR_IDLE)) spine.setAnimation(0, DOOR_IDLE, true, true)
    }

    private fun startHomeIn() {
        mode = Directions.LEFT
        updateDirection()
        val (clip, doorClip) = getHomeInTrack(getHomeInState())
        val entry = playAnimation(0, clip, forceStart = true)
        // With no home-in clip he hides, and the queue moves on at once.
        if (entry == null) {
            hideInside()
            return
        }
        playDoor(doorClip, entry)
    }

    private fun hideInside() {
        spineObject.alpha = 0f
        velocity.values.fill(0f)
        next()
    }

    private fun startHomeOut() {
        val p = routeGraph.getNode(DOOR_NODE).position
        actor.worldX = p[0]
        // He starts two units past the door node's z and is put back on it when his clip ends, or
        // at once when there is no clip. A door at z 10 means a start at 12.
        actor.worldZ = p[1] + 2f
        spineObject.alpha = 1f
        val track = getHomeOutTrack()
        val entry = track?.let { playAnimation(0, it.first, forceStart = true) }
        if (track == null || entry == null) {
            actor.worldZ = p[1]
            next()
            return
        }
        playDoor(track.second, entry)
    }

    // Hooks of the scenes

    /**
     * The scene's choice of what to do when the queue runs dry; [buildRoute] under the other
     * name.
     */
    open fun decideNextAction() {
    }

    /**
     * Scenes override decideNextAction, and the walker's buildRoute call lands there.
     */
    override fun buildRoute() = decideNextAction()

    override fun getAnimTimeScale(track: Int, name: String): Float = getAlternateTimeScale(track, name)

    open fun getAlternateTimeScale(track: Int, animation: String): Float = super.getAnimTimeScale(track, animation)

    /**
     * The clip of a turn (flag) out of the clip playing, or the one that leads from it into a walk
     * (no flag); null for none.
     */
    open fun rotationAnimFor(walkAnim: String, flag: Boolean): String? = mapRotationAnim(walkAnim, flag)

    open fun mapRotationAnim(animation: String, asAnim: Boolean): String? = getRotationAnimFor(animation, asAnim)

    /**
     * By default a turn plays rotation_walk/0, and no clip leads into a walk.
     */
    open fun getRotationAnimFor(walkAnim: String, isLoop: Boolean): String? = if (isLoop) TURN_ANIM else null

    /**
     * The clips that lead from the clip cur into the walk next, or null.
     */
    open fun getTurnAnimSequence(cur: String, next: String): Array<String>? = null

    /**
     * The first clip of a scene's turn sequence toward the current leg clip wins. Otherwise the
     * no-flag rotation clip is used, which is null by default.
     */
    override fun getWalkAnim(walkAnim: String, z: Boolean): String? =
        getTurnAnimSequence(walkAnim, legAnim)?.firstOrNull() ?: rotationAnimFor(walkAnim, false)

    /**
     * The move clip of a walk at the angle (degrees from the x axis) into the depth (away) or out
     * of it.
     */
    open fun pickWalkAnim(angle: Float, away: Boolean): String = getDefaultAnim(angle, away)

    open fun getDefaultAnim(angle: Float, away: Boolean): String = when {
        // Any move mode other than walk uses its clip 0, named moveMode/0, at every angle.
        moveMode != WALK_MODE_NAME -> "$moveMode/0"
        angle < DIAGONAL_ANGLE -> WALK_ANIM
        away -> "walk/diagonal_walk_45"
        else -> "walk/diagonal_walk_from_45"
    }

    override fun getDefaultMoveAnim(): String = legAnim

    /**
     * Whether the head may look about while the body plays the clip.
     */
    open fun canUseHeadTrack(baseAnim: String): Boolean = true

    /**
     * Grandpa's clip and the door's of going in (variant: [getHomeInState]).
     */
    open fun getHomeInTrack(variant: Int): Pair<String, String> = Pair("walk/home_in", "open_home_in")

    open fun getHomeOutTrack(): Pair<String, String>? = Pair("walk/home_out", "open_home_out")

    open fun getHomeInState(): Int = 0

    // Head

    /**
     * The head looks at the target (for the time, or until told otherwise), or about (RANDOM).
     */
    fun setHeadVariation(variation: HeadVariation, target: SpineActor? = null, durationMs: Int = -1) {
        targetActor = if (variation == HeadVariation.TARGET) target else null
        // Milliseconds become seconds, so 1500 gives 1.5. The default -1 gives a negative time,
        // which means no limit.
        headTimeLeft = durationMs / 1000f
    }

    /**
     * Holds the head still (for the scenes of hard work), whatever it is told to look at.
     */
    fun setFrozen(value: Boolean) {
        headFrozen = value
    }

    private fun updateHead(dt: Float) {
        val target = targetActor
        // The countdown runs only with both a target and a limit. At dt 0.5, a 1.5 s limit ends on
        // the third tick.
        if (target != null && headTimeLeft >= 0f) {
            headTimeLeft -= dt
            if (headTimeLeft <= 0f) targetActor = null
        }
        // He looks left when the target stands at a lower x, and right otherwise, equal x
        // included.
        val look = targetActor?.let { if (it.worldX < actor.worldX) HEAD_LEFT else HEAD_RIGHT }
        if (look != null && !headFrozen && canUseHeadTrack(animNames[0])) {
            playAnimation(1, look, loop = true)
        } else if (animNames[1].isNotEmpty()) {
            stopAnimation(1)
        }
    }

    // Items and props

    /**
     * Makes a prop of grandpa's art (<name>.skel, playing anim), hidden until shown; it joins the
     * village's actors once loaded.
     */
    fun createProp(name: String, anim: String, scale: Float, onLoaded: ((SpineActor) -> Unit)? = null): SpineActor {
        val prop = SpineActor(landscapeView)
        prop.isVisible = false
        prop.name = name
        prop.setFolder(ART)
        prop.setAtlasName(ART)
        prop.setSkeletonFiles(arrayOf("$name.skel"))
        prop.setDefaultAnimation(anim)
        prop.scale = scale
        // The prop joins container2 and onLoaded runs only after loading, and only while the
        // landscape is not disposed. The actor is returned at once, before either happens.
        prop.whenLoaded {
            if (!landscape.isDisposed) {
                container2.addChild(prop)
                onLoaded?.invoke(prop)
            }
        }
        return prop
    }

    /**
     * Named umbrella, the name that the umbrella commands attach and remove, and scaled like
     * grandpa.
     */
    fun loadUmbrella(): SpineActor = createProp(UMBRELLA, "animation", actor.scale)

    /**
     * Holds the prop of the name in the hand (0 left, 1 right), in front of him (layer above 0)
     * or behind, at the offset from the hand's bone, mirrored by a negative scaleX and turned by
     * the rotation (degrees).
     */
    fun attachItem(hand: Int, layer: Int, name: String, a: Float, scaleX: Float, offset: Position,
                   pivot: Position = Position(0f), b: Float = 0f, rotation: Float = 0f) {
        // Nothing here checks that the prop exists; updateItems skips the entry until a child of
        // that name is in the container.
        heldItems[name] = HeldItem(hand, layer, scaleX, offset, offset, 0f, rotation)
    }

    /**
     * Holds the prop as [attachItem] does, its offset moving from one point to another over the
     * seconds.
     */
    fun runTimedAction(hand: Int, layer: Int, name: String, a: Float, scaleX: Float, from: Position, to: Position,
                       duration: Float) {
        heldItems[name] = HeldItem(hand, layer, scaleX, from, to, duration, 0f)
    }

    fun removeItem(name: String) {
        // A name that is not held is ignored. A held one is dropped and its prop hidden, though
        // the prop stays in the container.
        heldItems.remove(name) ?: return
        prop(name)?.isVisible = false
    }

    fun hasHeldItem(): Boolean = heldItems.isNotEmpty()

    val hasHeldItem: Boolean get() = heldItems.isNotEmpty()

    private fun prop(name: String): SpineActor? = container2.getChildByNameOrNull(name) as? SpineActor

    private fun updateItems(dt: Float) {
        if (!actor.isLoaded) return
        // sign is plus or minus one by facing, and it mirrors the x offsets and the rotation.
        val sign = Directions.sign(actor.direction)
        for ((name, item) in heldItems) {
            // A prop not yet in the container is skipped before its timer moves, so timed motion
            // starts only once the prop exists.
            val prop = prop(name) ?: continue
            item.time += dt
            // For example, duration 2 s and time 0.5 give k 0.25, so moving from (0, 0) to (10, 4)
            // offsets the prop by (2.5, 1) from the hand bone.
            val k = if (item.duration > 0f) min(1f, item.time / item.duration) else 1f
            val bone = spineObject.getBonePosition(if (item.hand == 0) LEFT_HAND else RIGHT_HAND)
            val x = bone[0] + item.from[0] + (item.to[0] - item.from[0]) * k
            val y = bone[1] + item.from[1] + (item.to[1] - item.from[1]) * k
            prop.isVisible = true
            prop.direction = if (item.scaleX < 0) Directions.opposite(actor.direction) else actor.direction
            // Converts degrees to radians, negated when he faces the other way: 90 becomes about
            // 1.571.
            prop.rotation = item.rotation * sign * DEG_TO_RAD
            prop.worldX = actor.worldX + x * actor.scale * sign
            prop.worldY = actor.worldY + y * actor.scale
            // A layer above 0 sets the prop one unit lower in z than grandpa; any other layer sets
            // it one unit higher.
            prop.worldZ = actor.worldZ + if (item.layer > 0) -1f else 1f
        }
    }

    // Life

    override fun tick(deltaMs: Long) {
        super.tick(deltaMs)
        if (!isRunning) return
        val dt = deltaMs / 1000f
        when (state2) {
            HOME_IN -> {
                val entry = trackEntries[0]
                val p = routeGraph.getNode(DOOR_NODE).position
                // He eases toward the door node by min(1, 3·dt) of the gap each tick. At dt 0.1
                // that is 30 percent of the gap, and from dt 1/3 up he snaps onto the node.
                val k = min(1f, dt * 3f)
                actor.worldX += (p[0] - actor.worldX) * k
                actor.worldZ += (p[1] - actor.worldZ) * k
                // When the clip has ended or is gone, he hides and the queue moves on. Before
                // that, passing hideThreshold only makes him invisible, and with the default value
                // it never does.
                if (entry == null || entry.isComplete) {
                    hideInside()
                } else if (entry.trackTime >= hideThreshold) {
                    spineObject.alpha = 0f
                }
            }
            // These states wait on track 0's clip, and each block is the step done when that clip
            // ends, such as the TURN_TO facing.
            HOME_OUT -> simpleStateUpdateWaitTrack(0, dt) {
                actor.worldZ = routeGraph.getNode(DOOR_NODE).position[1]
            }
            TURN_TO -> simpleStateUpdateWaitTrack(0, dt) { mode = if (stateParam == 1) Directions.RIGHT else Directions.LEFT }
            UMBRELLA_CLOSE -> simpleStateUpdateWaitTrack(0, dt) { removeItem(UMBRELLA) }
            JOY, UMBRELLA_OPEN, IDLE -> simpleStateUpdateWaitTrack(0, dt)
        }
        // Head and props update after the state step on every running tick, so the props follow
        // this tick's position.
        updateHead(dt)
        updateItems(dt)
    }

    /**
     * Applies the facing to the actor (at once, animate or not).
     */
    fun updateDirection(animate: Boolean) = updateDirection()

    override fun finish() {
        if (!isRunning) return
        // The keys are copied because removeItem changes the map during the loop.
        for (name in heldItems.keys.toList()) removeItem(name)
        setHeadVariation(HeadVariation.RANDOM)
        super.finish()
    }

    /**
     * Grandpa's codes 1001 to 1012 sit inside the 1001 to 1999 range that applyState keeps for
     * him.
     */
    companion object {
        const val SKEL_GRANDPA = 1001
        const val HAT = 1002
        const val NAKED_STATE = 1003
        const val HEADBAND = 1004
        const val WINTER_HAT = 1005
        const val HOME_IN = 1006
        const val HOME_OUT = 1007
        const val TURN_TO = 1008
        const val JOY = 1009
        const val UMBRELLA_OPEN = 1010
        const val UMBRELLA_CLOSE = 1011
        const val IDLE = 1012

        /**
         * Grandpa's art: the archive of his skeletons and props.
         */
        const val ART = "grandpa"
        const val GRANDPA_SKELETON = "grandpa.skel"
        const val DOOR = "door"
        private const val DOOR_IDLE = "idle"

        /**
         * The route node at the house's door.
         */
        const val DOOR_NODE = 2
        const val UMBRELLA = "umbrella"
        private const val WALK_MODE_NAME = "walk"
        private const val WALK_ANIM = "walk/0"
        private const val TURN_ANIM = "rotation_walk/0"
        private const val JOY_ANIM = "joy/joy_jump"
        private const val IDLE_ANIM = "idle"
        private const val UMBRELLA_OPEN_ANIM = "umbrella/open"
        private const val UMBRELLA_CLOSE_ANIM = "umbrella/close"
        private const val HEAD_LEFT = "head/to_left"
        private const val HEAD_RIGHT = "head/to_right"
        private const val HAT_SLOT = "hat"
        private const val HEADBAND_SLOT = "hat_1"
        private const val LEFT_HAND = "object_l"
        private const val RIGHT_HAND = "object_r"
        private const val NAKED = "naked"
        private const val NAKED_SKIN = "naked_flowers"
        private const val DRESSED_SKIN = "normal"

        /**
         * Walks steeper than this (degrees from the x axis) use the diagonal clips.
         */
        private const val DIAGONAL_ANGLE = 20f
        private const val DEG_TO_RAD = 0.017453292f

        /**
         * Names for stateName; 1003 and 1008 show as NAKED and TURN, not as their constant names.
         */
        private val STATE_NAMES = mapOf(
            1001 to "SKEL_GRANDPA", 1002 to "HAT", 1003 to "NAKED", 1004 to "HEADBAND", 1005 to "WINTER_HAT",
            1006 to "HOME_IN", 1007 to "HOME_OUT", 1008 to "TURN", 1009 to "JOY", 1010 to "UMBRELLA_OPEN",
            1011 to "UMBRELLA_CLOSE", 1012 to "IDLE"
        )
    }
}
