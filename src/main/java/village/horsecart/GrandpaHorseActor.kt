/*
 * Drives a horse in the village landscape, which may pull a cart or sleigh carrying a grandpa
 * skeleton. updateWorldClipRect places the horse by startType and queues its first commands. After
 * that, buildRoute refills the queue with moves, step sequences, kicks or a closing sequence.
 * applyState maps custom states of 1000 and above to track-0 animations, and update ticks those
 * states and keeps the cart locked to the horse. Every track-0 change in playAnimation arms or
 * clears two cooldown timers, which layer tail animations on track 1 and head animations on track
 * 2; finish removes the cart again.
 */
package village.horsecart

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.digging.SceneController
import app.landscape.pond.WalkActor
import p5.Debug
import p5.Log
import common.ModeUtils
import p5.Platform
import j6.Position
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlin.random.nextInt
import rs.lib.mp.pixi.Point2
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import curve.Interpolator
import util.WeightedChooser

class GrandpaHorseActor(
    actor: Actor,
    private val startType: Int
) : WalkActor(
    Companion, actor
) {
    /**
     * Cooldown for one idle overlay track: delay is in seconds and timestamp in platform
     * milliseconds. A timestamp of 0 means the timer is disarmed, and updateIdleActions(2) skips
     * it.
     */
    class CooldownTimer(var delay: Float, var timestamp: Long)

    /**
     * Set only when a cart or sleigh finishes loading in onRunStart. update and finish read it
     * without assuming it exists.
     */
    private var cartActor: Actor? = null
    /**
     * Start types 6 and 7 use the alternate set of route nodes in actionIds.
     */
    private val useAlternateSet = listOf(6, 7).contains(startType)
    /**
     * Index 0 drives track 1 (tail) and index 1 drives track 2 (head). resetStepTimer and
     * updateIdleActions map a track number to its timer by subtracting one.
     */
    private val stepTimers = arrayOf<CooldownTimer>(
        CooldownTimer(delay = 0f, timestamp = 0),
        CooldownTimer(delay = 0f, timestamp = 0)
    )
    /**
     * Route node ids the horse may walk between. buildRoute picks two different ones, and
     * updateWorldClipRect uses the first, second, second-to-last and last as entry and exit
     * points, so each set must keep at least two entries.
     */
    private val actionIds = if (useAlternateSet) {
        arrayOf(
            15,
            29,
            30,
            31,
            37,
            38,
            39
        )
    } else {
        arrayOf(
            5,
            0,
            23,
            1,
            21
        )
    }

    /**
     * Indices 0 and 1 are the two alternating step animations, and index 2 is the looping head
     * animation played on track 2 during steps.
     */
    private val stepAnimations = arrayOf("pasture/default_1_step", "pasture/default_2_step", "pasture/default_head_pinching_grass")

    /**
     * Fixed movement tuning. getMoveSpeed later derives speeds from walkSpeed and runSpeed.
     */
    init {
        setFacingMode(2)
        setTurnDistance(1f)
        setWalkSpeed(220f)
        setRunSpeed(800f)
        setTurnMin(1f)
        setTurnMax(1f)
        setMaxForce(4f)
    }

    companion object Companion {
        /**
         * Range for the tail cooldown in seconds. The truncating formula in updateIdleActions
         * yields only whole values 8, 9, 10 or 11.
         */
        private val speedRange = (8f..12f)
    }

    /**
     * Queues seven pairs of alternating steps, each step followed by command 4 with a parameter
     * from rng.nextInt(2000, 10000), so 2000 to 9999. That makes 28 commands, and state 1005 ends
     * the sequence.
     */
    private fun queueWalkSteps() {
        for (i in 0..6) {
            addCmd(1002, 0)
            addCmd(4, rng.nextInt(2000, 10000))
            addCmd(1003, 0)
            addCmd(4, rng.nextInt(2000, 10000))
        }
        addCmd(1005, 0)
    }

    /**
     * Returns null when container2 is null, when it has no child named grandpa, or when that child
     * is not an Actor.
     */
    private fun findGrandpaChild(): Actor? = container2?.getChildByNameOrNull("grandpa") as? Actor

    private fun findGrandpaSpine(): SpineObject? = findGrandpaChild()?.spineObject

    override fun buildRoute() {
        // Cart and sleigh horses get their whole route in updateWorldClipRect, so no further
        // commands are added here.
        if (isPastureStart()) return

        // Once getElapsed() exceeds 120, the closing sequence is queued instead of another
        // activity. A horse in mode 1 first queues a turn (state 1000), and the command-14
        // parameter depends on the node set.
        if (getElapsed() > 120) {
            if (mode == 1) addCmd(1000, 1)
            addCmd(9, 0)
            if (useAlternateSet) addCmd(14, 32)
            else addCmd(14, 22)
            addCmd(5, 0)
        } else {
            // Weights 2:1:1 favour moving over step sequences and kicks.
            val action = WeightedChooser<Int>(
                arrayOf(
                    // move
                    Pair(2f, 0),
                    // steps
                    Pair(1f, 1),
                    // kicks
                    Pair(1f, 2)
                )
            ).pick()
            when (action) {
                0 -> {
                    // startId is the action node nearest the horse. Redrawing until endId differs
                    // keeps the route from being empty. This ends because both node sets hold
                    // several distinct ids.
                    val startId = routeGraph.nearestIndex(worldPos, actionIds.toList())
                    var endId = startId
                    while (endId == startId) {
                        endId = actionIds.random()
                    }
                    addRouteNodes(startId, endId)
                    addCmd(7, 0)
                }
                1 -> queueWalkSteps()
                // nextInt with an inclusive range gives 1 to 3 extra kicks, so 2 to 4 kicks in
                // total (see state 1006).
                2 -> addCmd(1006, rng.nextInt(1..3))
            }
        }
    }

    /**
     * Types 2 and 3 build a cart with a random skin, and types 4 and 5 build a sleigh. Everything
     * after the load runs in onLoaded, so cartActor stays null until the skeleton has loaded.
     */
    override fun onRunStart() {
        super.onRunStart()
        if (startType in (2..3)) {
            val v = Actor(landscapeView)
            v.setFolder("horse")
            v.setSkeletonName("cart")
            v.setSkeletonFiles(arrayOf("cart.skel"))
            v.setSkinName("default")
            v.scale = actor.scale
            v.onLoaded = {
                landscape.actorLayer.addActor(v)
                v.spineObject.skeleton.setSkin(listOf("harvest", "haymaking", "pigs").random())
                v.spineObject.setAnimation(0, "default", true, false)

                container2?.addChild(v)

                cartActor = v
                val grandpa = checkNotNull(findGrandpaChild())
                val grandpaSpine = checkNotNull(findGrandpaSpine())

                val s = grandpa.script as SceneController
                s.setActive(true)
                s.start()
                s.playAnimation("sleigh/idle")

                v.spineObject.attachSkeletonToSlot(
                    slotName = "Grandpa",
                    pivotName = "Grandpa",
                    x = 0f,
                    y = -grandpa.scale / v.scale,
                    offset = 180f,
                    flipX = 0f,
                    flipY = 0f,
                    ox = -150f,
                    oy = -500f,
                    extendedOffset = 0f,
                    premultipliedAlpha = true,
                    destination = grandpaSpine
                )
            }
        }
        // The sleigh mirrors the cart setup but has no skin change. It lifts grandpa by 0.75 of
        // the cart's scale ratio (grandpa scale 1 and sleigh scale 0.5 give y = -1.5) and uses ox
        // -200 instead of -150.
        if (startType in (4..5)) {
            val v = Actor(landscapeView)
            v.setFolder("horse")
            v.setSkeletonName("sleigh")
            v.setSkeletonFiles(arrayOf("sleigh.skel"))
            v.setSkinName("default")
            v.scale = actor.scale
            v.onLoaded = {
                landscape.actorLayer.addActor(v)
                v.spineObject.setAnimation(0, "default", true, false)

                container2?.addChild(v)

                cartActor = v
                val grandpa = checkNotNull(findGrandpaChild())
                val grandpaSpine = checkNotNull(findGrandpaSpine())

                val s = grandpa.script as SceneController
                s.setActive(true)
                s.start()
                s.playAnimation("sleigh/idle")

                v.spineObject.attachSkeletonToSlot(
                    slotName = "Grandpa",
                    pivotName = "Grandpa",
                    x = 0f,
                    y = grandpa.scale * -0.75f / v.scale,
                    offset = 180f,
                    flipX = 0f,
                    flipY = 0f,
                    ox = -200f,
                    oy = -500f,
                    extendedOffset = 0f,
                    premultipliedAlpha = true,
                    destination = grandpaSpine
                )
            }
        }
    }

    override fun playAnimation(
        trackIndex: Int,
        name: String,
        loop: Boolean,
        add: Boolean,
        stopAtEnd: Boolean,
        mixDuration: Float
    ): SpineTrackEntry? {
        // Holds the previous track-0 entry so that only a real body-animation change resets the
        // idle overlays. Calls on tracks 1 and 2, including those from updateIdleActions, skip
        // this logic.
        val before = trackEntries[0]
        val e = super.playAnimation(
            trackIndex,
            name,
            loop,
            add,
            stopAtEnd,
            mixDuration
        )
        if (trackIndex == 0 && before != trackEntries[0]) {
            // Moving and step animations arm the tail and head timers. Any other body animation
            // stops both overlay tracks and disarms them.
            if (setOf("walk/default", "run/default", "walk/stay", stepAnimations[0], stepAnimations[1]).contains(animNames[0])) {
                updateIdleActions(0)
            } else {
                updateIdleActions(1)
            }
        }
        return e
    }

    /**
     * Raises the floor in an elliptical mound centred at x -1000 and coords[1] 650, with radii 530
     * and 325. d runs from 1 at the centre to 0 at the rim, and smoothstep eases it, up to 25
     * units. For example, x -735 gives x 0.5 and y 0, so d is 0.75, smoothstep is 0.84375 and the
     * height is about 21.1. Points outside the ellipse clamp to height 0.
     */
    override fun getFloorHeight(pos: Position): Float {
        val x = ((pos.coords[0] +  1000f) / 530f)
        val y = ((pos.coords[1] - 650f) / 325f)
        val d = max(1f - x * x - y * y, 0f)

        return 25f * (d * d * (3f - 2f * d))
    }

    override fun getMoveSpeed(): Float {
        val c = spineObject.state.getCurrent(0)

        // Returns 0 when track 0 has no entry or the entry has no animation name.
        if (c != null) {
            val animationName = c.animationName
            if (animationName != null) {
                val prog = c.trackTime / c.trackDuration
                // Movement follows the run/end animation: run speed for roughly the first 21
                // percent, walk speed until roughly 79 percent, then standing still.
                if (animationName == "run/end") {
                    return when {
                        prog < 0.20731707f -> runSpeed
                        prog < 0.79268295f -> walkSpeed
                        else -> 0f
                    }
                } else if (setOf(stepAnimations[0], stepAnimations[1]).contains(animationName)) {
                    // A step animation moves at half walk speed for its first 80 percent, for
                    // example 110 when walkSpeed is 220, and then stops.
                    return if (prog < 0.8f) walkSpeed * 0.5f else 0f
                }
                return super.getMoveSpeed()
            }
        }
        return 0f
    }

    override fun finish() {
        // updateIdleActions(1) stops tracks 1 and 2 and disarms both timers before the cart is
        // removed.
        super.finish()
        updateIdleActions(1)

        val v = cartActor
        // The isDisposed check stops a second finish from disposing the cart twice, since
        // cartActor is not cleared. The grandpa script is deactivated and its skeleton detached
        // before the cart leaves the container.
        if (v != null && !v.isDisposed) {
            val grandpa = findGrandpaChild()
            val s = grandpa?.script as? SceneController
            s?.setActive(false)
            v.spineObject.removeSkeletonFromSlot("Grandpa")
            container2?.removeChild(v)
            v.dispose()
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // The first matching rule wins. For example, walk/default to default_1_step misses every
        // rule before the generic next == step rule and gets 0.2. Anything involving the
        // head-pinching animation gets 0.8, even cur head-pinching with next walk/turn.
        return when {
            cur == "walk/default" && next == "walk/turn" -> 0.2f
            cur == "walk/default" && next == "walk/end" -> 0.1f
            stepAnimations[2] == cur || stepAnimations[2] == next -> 0.8f
            cur == "walk/default" && next.startsWith("idle/") -> 0.25f
            cur == "run/default" && next == "run/turn" -> 0.5f
            cur == "run/default" && next == "run/end" -> 0.25f
            cur == "run/end" && next == stepAnimations[0] -> 0.4f
            next == stepAnimations[0] -> 0.2f
            next == "idle/kicks" -> 0.2f
            next == "walk/turn" -> 0.35f
            else -> super.getTransitionDuration(cur, next)
        }
    }

    private fun isPastureStart(): Boolean {
        return startType in (2..5)
    }

    /**
     * Backdates the timer by one second and zeroes its delay. On the next tick, elapsed is 1 minus
     * the current entry's length, so a head track with no entry, or one shorter than one second,
     * fires at once. Valid trackIndex values are 1 and 2.
     */
    private fun resetStepTimer(trackIndex: Int) {
        val timer = stepTimers[trackIndex - 1]
        timer.timestamp = Platform.currentTime() - 1000
        timer.delay = 0f
    }

    /**
     * Mode 0 arms any disarmed timer, mode 1 stops both overlay tracks and disarms them, and mode
     * 2 is the per-frame tick that plays an overlay once its cooldown has passed.
     */
    private fun updateIdleActions(trackIndex: Int) {
        when (trackIndex) {
            0 -> {
                if (stepTimers[0].timestamp == 0L) {
                    stepTimers[0].timestamp = Platform.currentTime()
                    // The random factor lies in [0, 1), so toInt gives 0 to 3 and the delay is 8
                    // to 11 seconds. The head timer instead gets a fractional delay of 1 to 3
                    // seconds.
                    stepTimers[0].delay = speedRange.start + ((speedRange.endInclusive - speedRange.start) * rng.nextFloat()).toInt()
                }
                if (stepTimers[1].timestamp == 0L) {
                    stepTimers[1].timestamp = Platform.currentTime()
                    stepTimers[1].delay = 1f + Random.nextFloat() * 2f
                }
            }
            1 -> {
                stepTimers.forEachIndexed { i, timer ->
                    stopAnimation(i + 1, 0.2f)
                    timer.timestamp = 0
                }
            }
            2 -> {
                val now = Platform.currentTime()
                stepTimers.forEachIndexed { i, timer ->
                    val trackIndex = i + 1
                    if (timer.timestamp != 0L) {
                        val e = trackEntries[trackIndex]
                        val duration = e?.let { it.animationEnd - it.animationStart } ?: 0f
                        // Elapsed is measured from the timestamp minus the overlay's current
                        // animation length, so the cooldown starts after the clip ends. For
                        // example, a 1.5 s clip with a 2 s delay fires 3.5 s after the timestamp.
                        // The negated test also fires when elapsed is NaN.
                        val elapsed = (now - timer.timestamp) * 0.001f - duration
                        if (!(elapsed <= timer.delay)) {
                            when (trackIndex) {
                                1 -> {
                                    // Tail variants are weighted 3:1:1:1:3, so idle/tail and
                                    // idle/tail_4 each come up a third of the time.
                                    playAnimation(
                                        trackIndex,
                                        WeightedChooser(
                                            arrayOf(
                                                Pair(3f, "idle/tail"),
                                                Pair(1f, "idle/tail_1"),
                                                Pair(1f, "idle/tail_2"),
                                                Pair(1f, "idle/tail_3"),
                                                Pair(3f, "idle/tail_4")
                                            )
                                        ).pick(),
                                        false,
                                        false
                                    )
                                    timer.delay = speedRange.start + ((speedRange.endInclusive - speedRange.start) * rng.nextFloat()).toInt()
                                }
                                2 -> {
                                    // Cart and sleigh horses get no head overlay, but the delay
                                    // and timestamp below are still reset, so the timer keeps
                                    // cycling.
                                    if (!isPastureStart()) {
                                        val s = animNames[0]
                                        if (s == "run/default") {
                                            playAnimation(
                                                trackIndex,
                                                listOf("idle/waving_mane").random(),
                                                false,
                                                false
                                            )
                                        } else if (s == stepAnimations[0] || s == stepAnimations[1]) {
                                            // While stepping, the head-pinching animation loops on
                                            // track 2. playAnimation(0) disarms it once the body
                                            // leaves the step animations.
                                            playAnimation(
                                                trackIndex,
                                                stepAnimations[2],
                                                loop = true,
                                                add = false
                                            )
                                        } else {
                                            playAnimation(
                                                trackIndex,
                                                listOf("idle/waving_mane", "idle/head_neighs").random(),
                                                false,
                                                false
                                            )
                                        }
                                    }
                                    timer.delay = 2f + Random.nextFloat() * 2f
                                }
                            }
                            // Restamps only after firing, so the next cooldown counts from now
                            // plus the new clip's length.
                            timer.timestamp = now
                        }
                    }
                }
            }
        }
    }

    override fun updateWorldClipRect() {
        // The skeleton stays invisible until a custom state sets alpha back to 1.
        spineObject.alpha = 0f
        setBaseSpeed(walkSpeed)
        val c2 = checkNotNull(container2)
        when (startType) {
            // Enters past the right screen edge on the depth of the last action node, pushed 100
            // further right. It stays at least at the x of actionIds[1], which it then walks to in
            // mode 1.
            0 -> {
                val pt = Point2(this.landscapeView.renderer.screenBounds.right, 0f)
                val outPos = routeGraph.nodeAt(actionIds[1]).position

                actor.worldZ = routeGraph.nodeAt(actionIds.last()).position.coords[1]
                actor.screenX = c2.globalToLocal(pt, pt).x
                actor.worldX += 100f
                actor.worldX = max(actor.worldX, outPos.coords[0])

                setMode(1)
                addCmd(9, 0)
                addCmd(1, actionIds[1])
                addCmd(7, 0)
                addCmd(8, 0)
            }
            // Mirror of type 0: enters past the left edge on the depth of the first node, at most
            // at the x of the second-to-last node, in mode 2.
            1 -> {
                val pt = Point2(0f, 0f)
                val outPos = routeGraph.nodeAt(actionIds[actionIds.size - 2]).position

                actor.worldZ = routeGraph.nodeAt(actionIds.first()).position.coords[1]
                actor.screenX = c2.globalToLocal(pt, pt).x
                actor.worldX -= 100f
                actor.worldX = min(actor.worldX, outPos.coords[0])

                setMode(2)
                addCmd(9, 0)
                addCmd(1, actionIds[actionIds.size - 2])
                addCmd(7, 0)
                addCmd(8, 0)
            }
            // Cart and sleigh start on a route built from landscape.routeIds. Snapping repeats
            // five times because each pass reads actor.worldX again after screenX has been set.
            2, 4 -> {
                routeGraph = villageLandscape.navGraph.createRoute(landscape.routeIds)
                val pt = Point2(0f, 0f)
                repeat(5) {
                    val inPos = Position(actor.worldX, actor.worldZ)
                    val outPos = routeGraph.snap(inPos)
                    actor.worldZ = outPos.coords[1]
                    actor.screenX = c2.globalToLocal(pt).x
                }
                actor.worldX -= 80f
                setMode(2)
                addRouteToNode(landscape.routeIds.last())

                addCmd(12, 150)
                addCmd(11, 22)
                addCmd(5, 0)
            }
            // Mirror of types 2 and 4, starting at the right edge, 80 further right, heading to
            // the first route id in mode 1.
            3, 5 -> {
                routeGraph = villageLandscape.navGraph.createRoute(landscape.routeIds)
                val pt = Point2(landscapeView.renderer.screenBounds.right, 0f)
                repeat(5) {
                    val inPos = Position(actor.worldX, actor.worldZ)
                    val outPos = routeGraph.snap(inPos)
                    actor.worldZ = outPos.coords[1]
                    actor.screenX = c2.globalToLocal(pt).x
                }
                actor.worldX += 80f

                setMode(1)
                addRouteToNode(landscape.routeIds.first())

                addCmd(12, -150)
                addCmd(11, 24)
                addCmd(5, 0)
            }
            // Like type 0 but with the alternate nodes. Command 9 is queued only when
            // rng.nextInt(10) is 0, a one-in-ten chance, and the walk targets node 36 directly.
            6 -> {
                val pt = Point2(landscapeView.renderer.screenBounds.right, 0f)
                val outPos = routeGraph.nodeAt(actionIds[1]).position

                actor.worldZ = routeGraph.nodeAt(actionIds.last()).position.coords[1]
                actor.screenX = c2.globalToLocal(pt, pt).x
                actor.worldX += 100f
                actor.worldX = max(actor.worldX, outPos.coords[0])

                setMode(1)
                if (rng.nextInt(10) == 0) addCmd(9, 0)
                addCmd(1, 36)
                addCmd(7, 0)
                addCmd(8, 0)
                addCmd(6, 0)
            }
            // Starts on the depth of the last alternate node with a random mode, and goes straight
            // into a step sequence.
            7 -> {
                actor.worldZ = routeGraph.nodeAt(actionIds.last()).position.coords[1]
                actor.screenX = Interpolator.lerp(0f, landscapeView.screenWidth)
                setMode(listOf(1, 2).random())
                queueWalkSteps()
            }
            else -> throw Exception("Unknown start type: $startType")
        }
        // Runs after the per-type placement so the base class and updateDirection see the final
        // position and mode.
        super.updateWorldClipRect()
        updateDirection()
    }

    override fun update(elapsed: Long) {
        super.update(elapsed)

        val sec = elapsed * 0.001f
        when (state2) {
            // States 1 and 4 tick the idle overlays, and state 4 also applies a force of 6.
            1 -> updateIdleActions(2)
            4 -> {
                applyForce(Position(0f), 6f, sec)
                updateIdleActions(2)
            }
            // Turn state: once the turn animation on track 0 finishes or is gone, the mode flips
            // and control returns to base state 3.
            1000 -> {
                applyForce(Position(0f), 4f, sec)
                val e = this.trackEntries[0]
                if (e == null || e.isComplete) {
                    setMode(ModeUtils.opposite(mode))
                    updateDirection()
                    applyState(3)
                }
            }
            1002, 1003 -> {
                simpleStateUpdateWaitTrack(0, sec)
                updateIdleActions(2)
            }
            // Pasture stop waits on track 2, where state 1005 plays idle/head_up, rather than on
            // the body track.
            1005 -> simpleStateUpdateWaitTrack(2, sec)
            1006, 1007 -> simpleStateUpdateWaitTrack(0, sec)
        }

        // The cart copies the horse's direction and position and sits one unit lower in worldZ.
        cartActor?.direction = actor.direction
        cartActor?.worldX = actor.worldX
        cartActor?.worldY = actor.worldY
        cartActor?.worldZ = actor.worldZ - 1f

        // Copies the horse's track-0 time into the cart's current animation so both stay in phase
        // every frame.
        val spine = cartActor?.spineObject
        if (spine != null) {
            val current = spine.state.getCurrent(0)
            val e = trackEntries[0]
            if (e != null && current != null) {
                current.trackTime = e.trackTime
            }
        }
    }

    override fun stateName(state: Int): String {
        return when (state) {
            1000 -> "TURN"
            1002 -> "WALK_STEP1"
            1003 -> "WALK_STEP2"
            1005 -> "WALK_PASTURE_STOP"
            1006 -> "KICKS"
            1007 -> "WAVING"
            else -> super.stateName(state)
        }
    }

    /**
     * States below 1000 belong to the base class. Custom ones are kept in state2 and stateParam,
     * which update dispatches on.
     */
    override fun applyState(state: Int, param: Int) {
        if (Debug.enabled && isVerbose) Log.i("===" + actor.name + ".setState(" + stateName(
                state
            ) + ", " + param + ")")

        if (state < 1000) {
            super.applyState(state, param)
            return
        }
        state2 = state
        stateParam = param
        when (state2) {
            1000 -> {
                spineObject.alpha = 1f
                setWalkMode()
                // The turn animation is chosen from the current moveMode after forcing walk mode.
                playAnimation(0, "$moveMode/turn", false)
            }
            1002 -> {
                spineObject.alpha = 1f
                playAnimation(0, stepAnimations[0], false)
                // Backdates the track-2 timer so the head-pinching loop starts within the first
                // second of the first step.
                resetStepTimer(2)
            }
            1003 -> {
                spineObject.alpha = 1f
                playAnimation(0, stepAnimations[1], false)
            }
            // Leaves alpha and track 0 untouched and only plays idle/head_up on track 2, which
            // update then waits on.
            1005 -> {
                playAnimation(2, "idle/head_up", loop = false)
            }
            1006 -> {
                spineObject.alpha = 1f
                playAnimation(0, "idle/kicks", false)
                // Queues param more kicks after the first, so a param of 2 plays the kick three
                // times.
                repeat(param) {
                    playAnimation(0, "idle/kicks", loop = false, add = true)
                }
            }
            1007 -> {
                spineObject.alpha = 1f
                playAnimation(0, "idle/waving_mane", false)
            }
        }
    }
}
