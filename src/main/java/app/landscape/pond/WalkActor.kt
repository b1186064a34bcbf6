/*
 * Moves a village actor as a script. updateWorldClipRect starts it by calling the hooks in order
 * and then applying NEXT. NEXT pops the first queued command and applies it as the state. A
 * walking state sets its target and clip in startWalk. Each tick then steers the velocity, moves
 * the actor and, on arrival, applies NEXT again. The offset, target depth and speed factor hold
 * only for one walk and reset when it ends. Track entries, clip names and sounds are kept per
 * walker.
 */
package app.landscape.pond

import j6.Position
import j6.Transform
import landscape.LandscapeView
import nav.WorldPoints
import p5.Directions
import p5.Log
import p5.Platform
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import sound.SoundHandle
import x6.ActorScript
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import yo.lib.mp.gl.sound.SoundManager
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * The walking life of a village actor (dog, cow, horse, tractor, grandma, grandpa): a queue of
 * commands, each a (code, param) pair that becomes the walker's state when it runs. Codes below
 * 1000 are the walking states here; the subclasses handle their own from 1000 up in
 * [applyState]. When the queue runs dry the walker asks [buildRoute] for more.
 *
 * Base codes: 1 walk straight to node param; 3 run the next command; 4 wait param ms; 5 finish;
 * 6 nothing; 7 stop (the move animation's "end" clip); 8 walk mode; 9 run mode; 10 a leg of a
 * route, to node param; 11 walk to node param moved by the offset of 12 (x) and 13 (z); 14 route
 * to node param along the graph; 15 the same, its last leg moved by the offset; 17 facing locked
 * (param 1) or free (0); 18 the door is free (nothing to wait for).
 *
 * The actor moves by its velocity, steered each frame toward its target (walking states) or its
 * facing, at [getMoveSpeed]: the base speed while the move animation plays, else still. A walk
 * to a point behind the actor first turns it through state 1000 (TURN, param 1 to face right, 0
 * left), which the subclass plays, unless facingMode is 0 (it flips at once) or the facing is
 * locked. An actor hidden at the start (alpha 0) shows when it first walks.
 */
abstract class WalkActor(tag: Any, val actor: SpineActor) : ActorScript() {
    /**
     * Builds the name used in warnings from the tag's class, dropping the $Companion suffix. A
     * class named "a.b.Dog$Companion", for example, logs as "Dog".
     */
    private val logName = tag.javaClass.name.substringAfterLast('.').removeSuffix("\$Companion")

    val t: SpineActor get() = actor
    val worldActor: SpineActor get() = actor
    val landscapeView: LandscapeView get() = actor.landscapeView
    val hostView: LandscapeView get() = landscapeView

    /**
     * The part that holds the village's actors.
     */
    val landscape: VillageLife by lazy { checkNotNull(VillageLife.find(landscapeView)) { "no village life in the view" } }
    val landscapePart: VillageLife get() = landscape
    val villageLandscape: VillageLife get() = landscape

    /**
     * The container of the village's actors.
     */
    val container2 get() = landscape.getContainer()

    val spineObject: SpineObject get() = actor.spineObject

    /**
     * Each walker has its own generator, seeded from the platform.
     */
    val rng: Random = Random(Platform.randomSeed())

    /**
     * How the walker turns: 0 flips at once, else it plays its TURN state.
     */
    var facingMode = 2
    /**
     * A walk turns the actor only when the target's x distance is greater than this; at 0, any
     * target on the other side turns it.
     */
    var turnDistance = 0f
    var turnMargin = 0f
    var turnMin = 1f
    var turnMax = 1f

    /**
     * How fast the velocity follows its target: the share of the difference closed in a second.
     */
    var maxForce = 4f

    /**
     * World units (centimetres) a second.
     */
    var walkSpeed = 100f
    /**
     * runSpeed applies in run mode; walkSpeed applies otherwise, unless baseSpeed was set.
     */
    var runSpeed = 200f

    /**
     * The speed of the move animation; unless set, the walk or run speed of the mode.
     */
    var baseSpeed = Float.NaN
        get() = if (!field.isNaN()) field else if (moveMode == MODE_RUN) runSpeed else walkSpeed

    /**
     * The facing: 1 left, 2 right; the actor turns to it at once.
     */
    var mode = Directions.RIGHT
        set(value) {
            // Stores the new facing and applies it to the actor immediately through
            // updateDirection.
            field = value
            updateDirection()
        }

    /**
     * direction is another name for mode, and setting it also turns the actor.
     */
    var direction: Int
        get() = mode
        set(value) {
            mode = value
        }

    /**
     * "walk" or "run": the first part of the move animations' names.
     */
    var moveMode = MODE_WALK
    val walkAnimBase: String get() = moveMode
    /**
     * The time scale that getAnimTimeScale gives new clips. timeScale also returns it while track
     * 0 is empty.
     */
    var baseTimeScale = 1f
    /**
     * moveSpeedScale multiplies the speed for as long as it is set, whereas speedFactor applies
     * only until the current walk ends.
     */
    var moveSpeedScale = 1f
    /**
     * Reset to 1 whenever a walk ends.
     */
    private var speedFactor = 1f
    /**
     * NaN means no depth override. A number replaces the z of walk targets and pulls the actor
     * toward that depth each frame until the walk ends.
     */
    private var targetZ = Float.NaN
    /**
     * Set by FACING_LOCK. While it is true, startWalk never turns the actor, whichever side the
     * target is on.
     */
    private var facingLocked = false
    /**
     * Once true, startWalk stops checking alpha, so hiding the actor later is not undone by a
     * walk.
     */
    private var revealed = false

    var isVerbose = false

    /**
     * The queue runs first in, first out, except that ROUTE and a walk deferred for a turn push
     * commands to the front.
     */
    private val commands = ArrayDeque<Pair<Int, Int>>()
    /**
     * The x and z offset set by OFFSET_X and OFFSET_Z. The next WALK_OFFSET uses it and then
     * clears it.
     */
    private val cmdOffset = Position(0f)
    private var walkTarget = Position(0f)
    /**
     * Unit direction of the current leg. tick uses it to notice when the actor has passed its
     * target.
     */
    private val legDirection = Position(0f)

    /**
     * The state: the code of the command running.
     */
    var state2 = 0
    /**
     * The param of the running command, such as WAIT's milliseconds or a walk's node id.
     */
    var stateParam = 0
    /**
     * state and stateNumber are further names for state2; state2Param is a further name for
     * stateParam.
     */
    var state: Int
        get() = state2
        set(value) {
            state2 = value
        }
    var stateNumber: Int
        get() = state2
        set(value) {
            state2 = value
        }
    var state2Param: Int
        get() = stateParam
        set(value) {
            stateParam = value
        }
    /**
     * Builds a new pair on every read.
     */
    val currentCmd: Pair<Int, Int> get() = state2 to stateParam

    /**
     * Seconds since the start.
     */
    var elapsed = 0f

    /**
     * What is left of a wait, in milliseconds.
     */
    var delay = 0L

    /**
     * A three-value vector. This class reads and writes only values[0] (x) and values[2] (z).
     */
    var velocity = Transform(0f)

    /**
     * The metres walked since the start.
     */
    var pathPosition = 0f

    /**
     * The graph the walker routes on; the village's, unless set.
     */
    var routeGraph: WorldPoints = landscape.navGraph
    /**
     * pathPoints always reads the village's graph, even after routeGraph is replaced. routeGraph's
     * initializer reads landscape during construction, so the lazy lookup runs then and throws
     * IllegalStateException when the view holds no village part.
     */
    val pathPoints: WorldPoints get() = landscape.navGraph

    /**
     * Three tracks, with track 0 for the body. The entry and name arrays are indexed by track.
     */
    val trackEntries = arrayOfNulls<SpineTrackEntry>(TRACKS)
    val animNames = Array(TRACKS) { "" }

    /**
     * Pairs of entries whose second follows the first's time (an actor's clip and its door's).
     */
    val linkedTracks = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()
    private val sounds = ArrayList<SoundHandle>()

    // Accessor forms of the properties above, as callers write them.

    @JvmName("setFacingModeFn") fun setFacingMode(value: Int) { facingMode = value }
    @JvmName("setTurnDistanceFn") fun setTurnDistance(value: Float) { turnDistance = value }
    @JvmName("setTurnMarginFn") fun setTurnMargin(value: Float) { turnMargin = value }
    @JvmName("setTurnMinFn") fun setTurnMin(value: Float) { turnMin = value }
    @JvmName("setTurnMaxFn") fun setTurnMax(value: Float) { turnMax = value }
    @JvmName("setMaxForceFn") fun setMaxForce(value: Float) { maxForce = value }
    @JvmName("setWalkSpeedFn") fun setWalkSpeed(value: Float) { walkSpeed = value }
    @JvmName("setRunSpeedFn") fun setRunSpeed(value: Float) { runSpeed = value }
    @JvmName("setBaseSpeedFn") fun setBaseSpeed(value: Float) { baseSpeed = value }
    @JvmName("setModeFn") fun setMode(value: Int) { mode = value }
    @JvmName("setState2Fn") fun setState2(value: Int) { state2 = value }
    @JvmName("setStateParamFn") fun setStateParam(value: Int) { stateParam = value }
    @JvmName("getElapsedFn") fun getElapsed(): Float = elapsed
    @JvmName("setVelocityFn") fun setVelocity(value: Transform) { velocity = value }

    fun isDebug(): Boolean = isVerbose
    fun isDebugTarget(): Boolean = isVerbose
    fun isLoggingEnabled(): Boolean = isVerbose

    /**
     * Builds a new Position from the actor's world x and z on each read, so writing to it does not
     * move the actor.
     */
    val worldPos: Position get() = Position(actor.worldX, actor.worldZ)

    /**
     * Where the actor shows on the screen.
     */
    val centerPos: Position get() = toImageSpace(worldPos)

    /**
     * The setter turns the screen point back into a ground point and sets world x and z. World y
     * is left for tick to set from the floor height.
     */
    var imagePos: Position
        get() = centerPos
        set(value) {
            val p = toWorldSpace(value).values
            actor.worldX = p[0]
            actor.worldZ = p[2]
        }

    /**
     * The screen point of the ground point (x, z).
     */
    fun toImageSpace(p: Position): Position {
        // Without a projector, the screen point is simply the ground point (x, z).
        val projector = actor.projector ?: return Position(p[0], p[1])
        return Position(projector.projectX(p[0], p[1]), projector.projectY(0f, p[1]))
    }

    /**
     * The ground point (x, 0, z) that shows at the screen point.
     */
    fun toWorldSpace(p: Position): Transform {
        // Without a projector, the screen point maps straight to (x, 0, z).
        val projector = actor.projector ?: return Transform(p[0], 0f, p[1])
        // The depth is solved first from the screen y; x is then unprojected at that depth.
        val z = projector.unprojectZ(p[1], 0f)
        return Transform(projector.unprojectX(p[0], z), 0f, z)
    }

    /**
     * The share of the body clip played, 0 to 1.
     */
    val trackProgress: Float
        get() {
            // With no body entry, or one whose duration is not positive, the clip counts as fully
            // played. A trackTime of 0.5 in a 2 s clip, for example, gives 0.25.
            val e = trackEntries[0] ?: return 1f
            return if (e.trackDuration <= 0f) 1f else (e.trackTime / e.trackDuration).coerceIn(0f, 1f)
        }

    /**
     * The time scale of the body entry, or baseTimeScale while track 0 is empty.
     */
    val timeScale: Float get() = trackEntries[0]?.timeScale ?: baseTimeScale

    /**
     * The speed of the walker now (before its scale): the base speed while its move animation
     * plays, else 0.
     */
    open fun getMoveSpeed(): Float {
        // Reads the clip that track 0 is actually playing, not animNames. While startWalk's
        // lead-in clip plays ahead of the queued move loop, the speed is therefore 0 and the actor
        // stays put. The same holds while "walk/end" plays.
        val name = spineObject.state.getCurrent(0)?.animationName ?: return 0f
        return if (name == getDefaultMoveAnim()) baseSpeed else 0f
    }

    @get:JvmName("moveSpeedValue")
    val moveSpeed: Float get() = getMoveSpeed()

    /**
     * The animation played while moving.
     */
    open fun getDefaultMoveAnim(): String = "$moveMode/default"

    /**
     * A clip to play before walking when the body plays the animation given (z: the walk is
     * mostly along the depth), or null to walk at once.
     */
    open fun getWalkAnim(walkAnim: String, z: Boolean): String? = null

    /**
     * The height of the ground at the point.
     */
    open fun getFloorHeight(pos: Position): Float = 0f

    /**
     * By default every clip plays at baseTimeScale, whatever its track and name.
     */
    open fun getAnimTimeScale(track: Int, name: String): Float = baseTimeScale

    /**
     * The seconds the clip cur mixes into next.
     */
    open fun getTransitionDuration(cur: String, next: String): Float = if (cur.isEmpty()) 0f else 0.2f

    // Commands

    /**
     * Applies the facing to the actor.
     */
    fun addCmd() = updateDirection()

    /**
     * Appends to the end of the queue. The command runs only after everything queued before it,
     * and only when the current state moves on through next.
     */
    fun addCmd(code: Int, param: Int = 0) {
        commands.addLast(code to param)
    }

    fun enqueue(code: Int) = addCmd(code)

    /**
     * Drops the queued commands that the filter picks, all of them by default.
     */
    fun removeCmd(filter: (Pair<Int, Int>) -> Boolean = { true }) {
        // Only queued commands are removed; the state running now goes on.
        commands.removeAll(filter)
    }

    /**
     * Busy with a state of its own (1000 and up), rather than walking or waiting.
     */
    open fun isBusy(): Boolean = state2 >= TURN

    /**
     * Queues walks along the route graph's path from one node to another.
     */
    fun addRouteNodes(from: Int, to: Int) {
        // An empty path falls back to one walk straight to `to`. Each id on the path is queued as
        // WALK (1).
        val path = routeGraph.findPath(from, to).ifEmpty { listOf(to) }
        for (id in path) addCmd(WALK, id)
    }

    /**
     * Queues walks along the route graph from here to the node; returns their number.
     */
    fun addRouteToNode(node: Int): Int {
        // The walks go to the end of the queue, unlike the ROUTE command, which puts its legs at
        // the front.
        val path = routeFromHere(node)
        for (id in path) addCmd(WALK, id)
        return path.size
    }

    private fun routeFromHere(node: Int): List<Int> {
        val graph = routeGraph
        val pos = worldPos
        // The path starts from the graph node nearest the actor. When no path is found, the walker
        // walks straight to the node.
        val path = graph.findPath(graph.nearestId(pos), node)
        if (path.isEmpty()) return listOf(node)
        // The first node is skipped when the walker is already on the way from it to the second.
        if (path.size > 1) {
            val a = graph.getNode(path[0]).position
            val b = graph.getNode(path[1]).position
            // With a at x 0, b at x 10 and the walker at x 4, for example: b - pos is 6, which is
            // less than b - a (10). So the route starts at b instead of walking back to a.
            if (length(b - pos) < length(b - a)) return path.drop(1)
        }
        return path
    }

    // States

    open fun setState(state: Int, param: Int = 0) = applyState(state, param)

    /**
     * switchState always passes param 0.
     */
    fun switchState(state: Int) = setState(state)

    open fun stateName(state: Int): String = getStateName(state)

    open fun getStateName(state: Int): String = getState(state)

    /**
     * Codes missing from STATE_NAMES, such as 1000, fall back to their number as text, for example
     * "1000".
     */
    open fun getState(state: Int): String = STATE_NAMES[state] ?: state.toString()

    /**
     * Does nothing once the script has stopped. Commands that only set something (the modes,
     * offsets and facing lock) call next at once, so several of them can run in one frame. Walks,
     * WAIT and STOP wait for tick. Codes with no case here, 6 and 18 among them, pass straight on
     * to the next command.
     */
    open fun applyState(state: Int, param: Int = 0) {
        if (!isRunning) return
        state2 = state
        stateParam = param
        when (state) {
            WALK, LEG -> startWalk(routeGraph.getNode(param).position, false)
            WALK_OFFSET -> startWalk(routeGraph.getNode(param).position, true)
            // WAIT does not call next; tick counts the delay down and moves on when it runs out.
            WAIT -> delay = param.toLong()
            FINISH -> finish()
            STOP -> {
                // When the mode has no "end" clip, playAnimation returns null and the walker moves
                // straight on.
                if (playAnimation(0, "$moveMode/end") == null) next()
            }
            WALK_MODE -> {
                // setWalkMode writes baseSpeed explicitly, so any earlier custom baseSpeed is
                // replaced.
                setWalkMode()
                next()
            }
            RUN_MODE -> {
                startRun()
                next()
            }
            OFFSET_X -> {
                // The offset is kept as a Position, so its index 0 is x and index 1 is z.
                cmdOffset[0] = param.toFloat()
                next()
            }
            OFFSET_Z -> {
                cmdOffset[1] = param.toFloat()
                next()
            }
            ROUTE, ROUTE_OFFSET -> {
                val path = routeFromHere(param)
                // The legs are pushed to the front in reverse, so they run in path order ahead of
                // anything already queued. With ROUTE_OFFSET, only the last leg is WALK_OFFSET: a
                // path [4, 7, 9], for example, becomes LEG 4, LEG 7, WALK_OFFSET 9 at the head of
                // the queue.
                for (i in path.indices.reversed()) {
                    commands.addFirst((if (state == ROUTE_OFFSET && i == path.size - 1) WALK_OFFSET else LEG) to path[i])
                }
                next()
            }
            FACING_LOCK -> {
                facingLocked = param != 0
                next()
            }
            else -> next()
        }
    }

    /**
     * Runs the next command; with none, asks [buildRoute] for more, and with none still, stays
     * idle in state 3.
     */
    private fun next() {
        // The state stays NEXT if nothing follows. tick does not check the queue again from NEXT,
        // so commands added later wait until some state is applied.
        state2 = NEXT
        stateParam = 0
        if (!isRunning) return
        var cmd = commands.removeFirstOrNull()
        if (cmd == null) {
            // buildRoute is asked only when the queue is empty. If it queues nothing, the walker
            // stays idle.
            buildRoute()
            cmd = commands.removeFirstOrNull() ?: return
        }
        // Goes through setState, which subclasses may override, so every command passes through
        // it.
        setState(cmd.first, cmd.second)
    }

    private fun startWalk(node: Position, withOffset: Boolean) {
        // The target is always a new Position, plus the offset for WALK_OFFSET. A set targetZ then
        // replaces its z.
        val target = if (withOffset) node + cmdOffset else Position(node[0], node[1])
        if (!targetZ.isNaN()) target[1] = targetZ
        val dx = target[0] - actor.worldX
        // The actor turns only when the facing is not locked, the x distance is greater than
        // turnDistance, and the target lies against the facing. Facing right with dx -50 and
        // turnDistance 0, for example, it turns to side 0 (left).
        if (!facingLocked && abs(dx) > turnDistance && (dx > 0) != (mode == Directions.RIGHT)) {
            if (facingMode == 0) {
                // With facingMode 0, the actor flips in place and the walk goes on in this same
                // call.
                mode = Directions.opposite(mode)
            } else {
                // The walk runs again once the turn is played.
                commands.addFirst(state2 to stateParam)
                // The walk is queued back at the head, so after the TURN state moves on, the same
                // walk starts over, now facing the right way.
                startTurn(if (dx > 0) 1 else 0)
                return
            }
        }
        if (withOffset) {
            // The offset is cleared only when the walk goes ahead, so a walk deferred by a turn
            // keeps it for the rerun.
            cmdOffset[0] = 0f
            cmdOffset[1] = 0f
        }
        walkTarget = target
        val d = target - worldPos
        val l = length(d)
        legDirection[0] = if (l > 0f) d[0] / l else 0f
        // A zero-length leg leaves the direction at (0, 0), and tick then ends it at once.
        legDirection[1] = if (l > 0f) d[1] / l else 0f
        // An actor hidden with alpha 0 becomes visible on its first walk only.
        if (!revealed && spineObject.alpha == 0f) spineObject.alpha = 1f
        revealed = true
        val move = getDefaultMoveAnim()
        // When the move loop is already the recorded clip, it keeps playing without restarting.
        if (animNames[0] == move) return
        // z is true when the leg runs mostly along the depth, as with a direction of (0.3, 0.95).
        val before = getWalkAnim(animNames[0], abs(legDirection[1]) > abs(legDirection[0]))
        if (before != null && playAnimation(0, before) != null) {
            // The lead-in plays first, and the move loop is queued after it on the same track.
            playAnimation(0, move, loop = true, add = true)
        } else {
            playAnimation(0, move, loop = true)
        }
    }

    /**
     * Turns the walker to face right (side 1) or left (0).
     */
    protected open fun startTurn(side: Int) = setState(TURN, side)

    /**
     * Applies the facing to the actor.
     */
    fun updateDirection() {
        actor.direction = mode
    }

    fun setWalkMode() {
        moveMode = MODE_WALK
        // Like setWalkMode, this overwrites baseSpeed, replacing any custom value.
        baseSpeed = walkSpeed
    }

    fun startRun() {
        moveMode = MODE_RUN
        baseSpeed = runSpeed
    }

    fun stopRun() = setWalkMode()

    /**
     * Hurries the walker by the factor until its current command ends.
     */
    fun setSpeedFactor(value: Float) {
        // tick resets the factor to 1 when the walk ends.
        speedFactor = value
    }

    /**
     * Moves the walker to the depth until its current command ends.
     */
    fun setTargetZ(value: Float) {
        targetZ = value
        // A walk already under way is retargeted to the new depth at once.
        if (state2 == WALK || state2 == LEG || state2 == WALK_OFFSET) walkTarget[1] = value
    }

    // Motion

    /**
     * Steers the velocity toward the one given (x, z): maxForce is the share of the difference
     * closed in a second.
     */
    fun applyForce(target: Position, maxForce: Float, dt: Float) {
        // k is capped at 1, so a long frame jumps straight to the target velocity. With maxForce 4
        // and dt 0.016, for example, 6.4% of the gap closes in one frame.
        val k = min(1f, maxForce * dt)
        val v = velocity.values
        // The target's index 0 (x) steers values[0], and its index 1 (z) steers values[2].
        v[0] += (target[0] - v[0]) * k
        v[2] += (target[1] - v[2]) * k
    }

    fun walkCallback(target: Position, maxForce: Float, dt: Float) = applyForce(target, maxForce, dt)

    /**
     * A push: the force applied for a second.
     */
    fun addImpulse(impulse: Position, weight: Float) = applyForce(impulse, weight, 1f)

    /**
     * The speed the walker moves at now, with its scale.
     */
    private fun currentSpeed(): Float = getMoveSpeed() * moveSpeedScale * speedFactor

    /**
     * Each update runs exactly one tick.
     */
    override fun update(deltaMs: Long) {
        tick(deltaMs)
    }

    /**
     * A frame of the walk: the walking states steer toward their target and end there; the others
     * steer along the facing, the wait counting down and the stop waiting for its clip; then the
     * actor moves by its velocity.
     */
    override fun tick(deltaMs: Long) {
        // A finished walker neither counts time nor moves.
        if (!isRunning) return
        val dt = deltaMs / 1000f
        elapsed += dt
        // Each frame copies the leader's track time to its follower, and drops the pair once the
        // leader has completed.
        linkedTracks.removeAll { (a, b) ->
            b.trackTime = a.trackTime
            a.isComplete
        }
        when (state2) {
            WALK, LEG, WALK_OFFSET -> {
                val d = walkTarget - worldPos
                val speed = currentSpeed()
                val l = length(d)
                // The leg ends within one frame's step of the target (or ARRIVED, whichever is
                // larger), or once the target no longer lies ahead along legDirection. At speed
                // 100 and dt 0.016, for example, the step is 1.6 units.
                if (l <= maxOf(speed * dt, ARRIVED) || d[0] * legDirection[0] + d[1] * legDirection[1] <= 0f) {
                    // Within a step of the target, the step ends on it.
                    if (l <= maxOf(speed * dt, ARRIVED)) {
                        // The actor snaps onto the target only when it is near. After an overshoot
                        // it stays where it is.
                        actor.worldX = walkTarget[0]
                        actor.worldZ = walkTarget[1]
                    }
                    // These per-walk settings are cleared before the next command can read them.
                    speedFactor = 1f
                    targetZ = Float.NaN
                    applyState(NEXT)
                } else {
                    // The wanted velocity is d scaled to the current speed. A d of (30, 40) with l
                    // 50 at speed 100, for example, gives (60, 80).
                    applyForce(d * (speed / l), maxForce, dt)
                }
            }
            else -> {
                // Idle with nothing queued (NEXT), the walker comes to a stand.
                val speed = if (state2 == NEXT) 0f else currentSpeed()
                applyForce(Position(Directions.sign(mode) * speed, 0f), maxForce, dt)
                // STOP waits for track 0's "end" clip to complete, then moves on.
                if (state2 == STOP) simpleStateUpdateWaitTrack(0, dt)
                if (state2 == WAIT) {
                    // The delay is counted in milliseconds. A WAIT of 500 at 16 ms frames ends on
                    // the 32nd frame.
                    delay -= deltaMs
                    if (delay <= 0) applyState(NEXT)
                }
            }
        }
        // A state applied above, such as FINISH, may have ended the script, in which case the
        // actor does not move this frame.
        if (!isRunning) return
        val v = velocity.values
        actor.worldX += v[0] * dt
        actor.worldZ += v[2] * dt
        // Adds the distance covered in x and z this frame.
        pathPosition += sqrt(v[0] * v[0] + v[2] * v[2]) * dt
        // Eases the depth toward targetZ by min(1, 4·dt) of the gap. At dt 0.016, for example,
        // that is 6.4%.
        if (!targetZ.isNaN()) actor.worldZ += (targetZ - actor.worldZ) * min(1f, dt * 4f)
        // World y is the negative floor height, 0 by default.
        actor.worldY = -getFloorHeight(worldPos)
        // Finished sounds are dropped first, and only the rest have their volume updated.
        sounds.removeAll { !it.isActive }
        for (sound in sounds) sound.updateVolume()
    }

    /**
     * Runs [NEXT] (after onDone) once the track's clip has played, or when it has none.
     */
    fun simpleStateUpdateWaitTrack(track: Int, dt: Float, onDone: (() -> Unit)? = null) {
        // An empty track counts as done, so the walker moves on at once.
        val e = trackEntries[track]
        if (e == null || e.isComplete) {
            onDone?.invoke()
            applyState(NEXT)
        }
    }

    /**
     * Runs [NEXT] once the condition holds.
     */
    fun simpleStateUpdateMove(dt: Float, isDone: () -> Boolean) {
        if (isDone()) applyState(NEXT)
    }

    // Animation

    /**
     * Plays the clip on the track, or with add after the ones queued there; a clip of the same
     * name that still plays goes on, unless forceStart. Mixes by [getTransitionDuration] (or mix)
     * and plays at [getAnimTimeScale]. Null when the skeleton has no such clip.
     */
    open fun playAnimation(
        track: Int,
        name: String,
        loop: Boolean = false,
        add: Boolean = false,
        forceStart: Boolean = false,
        mix: Float = Float.NaN
    ): SpineTrackEntry? {
        val spine = spineObject
        if (!spine.hasAnimation(name)) {
            Log.warn("$logName: ${actor.name} has no animation $name")
            return null
        }
        val current = trackEntries[track]
        // Returns the running entry without restarting it when the same clip is on the track and
        // is looping or not yet complete. A completed one-shot clip of the same name plays again.
        if (!add && !forceStart && name == animNames[track] && current != null && (current.loop || !current.isComplete)) {
            return current
        }
        // With add, the clip is queued after the track's current one.
        val entry = spine.setAnimation(track, name, loop, add) ?: return null
        // The mix duration comes from the track's previous name. From an empty track ("") it is 0,
        // otherwise 0.2 s.
        entry.setMixDuration(if (mix.isNaN()) getTransitionDuration(animNames[track], name) else mix)
        entry.timeScale = getAnimTimeScale(track, name)
        // With add, the queued clip's name is recorded at once, even before it starts playing.
        trackEntries[track] = entry
        animNames[track] = name
        return entry
    }

    /**
     * Mixes the track out.
     */
    fun stopAnimation(track: Int, mix: Float = 0.2f) {
        // Clearing the entry and name means the next playAnimation on this track always starts its
        // clip.
        spineObject.state.setEmptyAnimation(track, mix)
        trackEntries[track] = null
        animNames[track] = ""
    }

    /**
     * Shows the attachment in the slot (the actor named holds the one it comes from).
     */
    fun addAttachment(
        slot: String, attachment: String, x: Float, y: Float, a: Float, b: Float, c: Float, d: Float, e: Float, f: Float,
        flag: Boolean, actorName: String
    ) {
        // Only slot and attachment reach the skeleton.
        spineObject.setAttachment(slot, attachment)
    }

    /**
     * Plays the sound (a name under "sound/") from where the actor is; its volume and pan reach
     * the speakers each frame while the walker runs.
     */
    fun playSound(name: String, loop: Boolean = false): SoundHandle {
        val context = landscapeView.context
        // The first call creates a SoundManager and stores it on the context. checkNotNull throws
        // when Platform.context is null.
        val manager = context.soundManager ?: SoundManager(checkNotNull(Platform.context)).also { context.soundManager = it }
        // The pan is clamped to the range -1 to 1 while the actor is on stage, and centred
        // otherwise.
        val pan = if (actor.isOnStage) actor.getSoundPan().coerceIn(-1f, 1f) else 0f
        // A looped sound is played with loops -1. finish stops only sounds whose loops is not 0.
        return manager.playSound(name, 1f, pan, if (loop) -1 else 0).also { sounds.add(it) }
    }

    // Hooks

    /**
     * Queues the commands to run when the queue runs dry.
     */
    open fun buildRoute() {
    }

    protected open fun onInit() {
    }

    protected open fun onStart() {
    }

    /**
     * Shows or hides the actor at the start.
     */
    protected open fun onUpdateVisibility() {
    }

    /**
     * Makes the walker's props, once placed.
     */
    protected open fun onRunStart() {
    }

    /**
     * The start: the walker, placed by the subclass, runs its first command.
     */
    override fun updateWorldClipRect() {
        // The order matters: elapsed is reset, the hooks run in turn, and the facing is applied
        // after onStart so that a mode set there shows. Props come next, and only then does the
        // first command run.
        elapsed = 0f
        onInit()
        onStart()
        onUpdateVisibility()
        updateDirection()
        onRunStart()
        applyState(NEXT)
    }

    /**
     * Looping sounds stop here, while one-shot sounds play out.
     */
    override fun finish() {
        if (!isRunning) return
        for (sound in sounds) if (sound.loops != 0) sound.stop()
        super.finish()
    }

    /**
     * Takes the actor off the village.
     */
    fun releaseActor() {
        // Only removes the actor from its parent; the script itself keeps running.
        actor.parent?.removeChild(actor)
    }

    companion object {
        /**
         * Codes 6 and 18 have names in STATE_NAMES but no constants here; applyState passes them
         * straight on.
         */
        const val WALK = 1
        const val NEXT = 3
        const val WAIT = 4
        const val FINISH = 5
        const val STOP = 7
        const val WALK_MODE = 8
        const val RUN_MODE = 9
        const val LEG = 10
        const val WALK_OFFSET = 11
        const val OFFSET_X = 12
        const val OFFSET_Z = 13
        const val ROUTE = 14
        const val ROUTE_OFFSET = 15
        const val FACING_LOCK = 17
        const val TURN = 1000
        private const val TRACKS = 3
        private const val MODE_WALK = "walk"
        private const val MODE_RUN = "run"

        /**
         * Within this distance a target is reached.
         */
        private const val ARRIVED = 1f

        private val STATE_NAMES = mapOf(
            1 to "WALK", 3 to "NEXT", 4 to "WAIT", 5 to "FINISH", 6 to "MODE", 7 to "STOP", 8 to "WALK_MODE",
            9 to "RUN_MODE", 10 to "LEG", 11 to "WALK_OFFSET", 12 to "OFFSET_X", 13 to "OFFSET_Z", 14 to "ROUTE",
            15 to "ROUTE_OFFSET", 17 to "FACING_LOCK", 18 to "DOOR"
        )

        /**
         * The length of a Position from its indices 0 (x) and 1 (z).
         */
        private fun length(p: Position): Float = sqrt(p[0] * p[0] + p[1] * p[1])
    }
}
