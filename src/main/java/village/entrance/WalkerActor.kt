/*
 * Drives one village walker by queueing numbered commands on WalkerBase and by running its own
 * entrance states numbered 2000 and up. updateWorldClipRect uses entranceType to choose a starting
 * position and an entrance sequence, then subscribes to "beware_road" events. buildRoute queues a
 * random walk over five route nodes and then an exit. setState handles states 2000 and up itself:
 * it places the actor and queues timed animation tracks. update then moves the actor each frame
 * until it hands back to state 3. finish removes the event subscription.
 */
package village.entrance

import p5.Debug
import p5.Log
import math.MathUtils
import yo.nativeland.village.events.EventBus
import j6.Position
import j6.Transform as Vector3
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import rs.lib.mp.pixi.Point2
import util.WeightedPicker
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

class WalkerActor(actor: SpineActor, val entranceType: Int): WalkerBase(actor), EventBus.Listener {
    /**
     * Sum of the durations of the tracks queued by addScriptTrack since the last reset. The
     * progress checks in update divide by it.
     */
    private var totalDuration = 0f
    /**
     * Seconds accumulated by update in states 2001, 2002 and 2004, scaled by timeScale before
     * being compared with totalDuration.
     */
    private var elapsedTime = 0f
    /**
     * Set only by entrance type 4. It switches the path node set and the exit route in buildRoute.
     */
    private var mirrored = false

    /**
     * World x/z targets that states 2000 and 2003 move toward.
     */
    private val startPoint: Position = Position(-407.81247f, 410f)
    private val endPoint: Position = Position(240.62498f, 410f)

    // Plays a scripted track and adds its length to the total script duration
    private fun addScriptTrack(name: String) {
        val te = playAnimation(0, name, false, true)
        // A null track entry adds nothing to the total.
        totalDuration += te?.trackDuration ?: 0f
    }

    /**
     * Returns route node numbers in walking order. chooseNextStep works on positions 0 to 4 in
     * this array, and direction 2 moves toward higher positions.
     */
    private fun getPathIndices(): Array<Int> {
        if (mirrored)
            return arrayOf(15, 11, 29, 30, 31)
        else
            return arrayOf(5, 0, 23, 1, 21)
    }

    // Picks the next stop on the path and queues a random action before walking there
    private fun chooseNextStep(index: Int, direction: Int, random: Random): Pair<Int, Int> {
        // Starts equal to index so that each loop below draws at least once. Direction 2 redraws
        // until the position is higher and direction 1 until it is lower. At either end of the
        // array any other position is accepted. Example: index 1 with direction 2 yields 2, 3 or
        // 4, while index 4 with direction 2 yields 0 to 3.
        var nextIndex = index
        val pathIndices = getPathIndices()
        if (direction == 2 && index < pathIndices.size - 1) {
            while (nextIndex <= index)
                nextIndex = random.nextInt(pathIndices.size)
        } else if (direction == 1 && index > 0) {
            while (nextIndex >= index)
                nextIndex = random.nextInt(pathIndices.size)
        } else {
            while (nextIndex == index)
                nextIndex = random.nextInt(pathIndices.size)
        }

        // Example: moving from position 3 to position 1 gives dir 1.
        val dir = if (nextIndex > index) 2 else 1
        // Turn commands are queued only when the walker reverses. Continuing the same way adds
        // nothing.
        if (dir != direction) {
            addCmd(1030)
            addCmd(1031)
            // The sign of dir is -1 for 1 (left) and 1 for 2 (right), so this passes 0 or 1: the side to face.
            addCmd(1000, (MathUtils.sign(dir) + 1) / 2)
        }

        // The weights add up to 9.75. Type 0 has no branch below, so picking it queues no action
        // before the move.
        val actionType = WeightedPicker(
            arrayOf(
                Pair(2.0f, 0),
                Pair(1.0f, 1),
                Pair(1.5f, 2),
                Pair(0.75f, 3),
                Pair(0.5f, 4),
                Pair(0.5f, 5),
                Pair(1.0f, 6),
                Pair(1.0f, 7),
                Pair(1.5f, 8)
            )
        ).pick()

        // Every branch opens with command 1031. Command 4 gets a random value whose upper bound is
        // exclusive, such as 100 to 4999 in branch 1.
        when (actionType) {
            1 -> {
                addCmd(1031)
                addCmd(1009, 0)
                addCmd(4, random.nextInt(100, 5000))
                addCmd(1010, 0)
                addCmd(4, random.nextInt(100, 4000))
            }

            2 -> {
                addCmd(1031)
                addCmd(1009, 0)
                addCmd(4, random.nextInt(100, 3000))
                addCmd(1018, 0)
                addCmd(4, random.nextInt(5000, 15000))
            }

            3 -> {
                addCmd(1031)
                // nextInt(3) yields 0, 1 or 2, so exactly one branch runs; toy 2 queues both 1015
                // and 1016.
                val toy = random.nextInt(3)
                if (toy == 0) {
                    addCmd(1015, 0)
                } else if (toy == 1) {
                    addCmd(1016, 0)
                } else if (toy == 2) {
                    addCmd(1015, 0)
                    addCmd(1016, 0)
                }
            }

            4 -> {
                addCmd(1031)
                addCmd(1009, 0)
                addCmd(4, random.nextInt(100, 5000))
                addCmd(1017, 0)
                addCmd(4, random.nextInt(100, 4000))
            }

            5 -> {
                addCmd(1031)
                addCmd(1022, 0)
            }

            6 -> {
                addCmd(1031)
                addCmd(1024)
            }

            7 -> {
                addCmd(1031)
                addCmd(1023, 0)
            }

            8 -> {
                addCmd(1031)
                addCmd(1009, 0)
                addCmd(4, random.nextInt(5000, 8000))
            }
        }

        // Queues command 1 with the route node at the chosen position. The returned pair becomes
        // the position and direction for the next call.
        addCmd(1, pathIndices[nextIndex])
        return Pair(nextIndex, dir)
    }

    override fun buildRoute() {
        // While busy, the existing queue is left alone and no route is added.
        if (isBusy()) return

        if (moveMode == "run") {
            addCmd(1005, 0)
        }

        // Makes 5 to 9 steps, starting from position 1 and heading in direction 2.
        val steps = rng.nextInt(5, 10)
        var direction = 2
        var currentIndex = 1

        for (i in 0 until steps) {
            val pair = chooseNextStep(currentIndex, direction, rng)
            currentIndex = pair.first
            direction = pair.second
        }

        // Mirrored walkers may turn with 1000, 1 and then go to node 32. Other walkers first
        // finish at the end of the array they face, then go to node 22 or 24. Example: ending at
        // position 2 with direction 2 queues node 21, then node 22.
        if (mirrored) {
            if (direction == 1)
                addCmd(1000, 1)
            addCmd(1006, 0)
            addCmd(1, 32)
        } else {
            addCmd(1006, 0)
            if (direction == 2) {
                if (currentIndex < 4) {
                    val pathIndices = getPathIndices()
                    addCmd(1, pathIndices[4])
                }
                addCmd(1, 22)
            } else {
                if (currentIndex > 0) {
                    val pathIndices = getPathIndices()
                    addCmd(1, pathIndices[0])
                }
                addCmd(1, 24)
            }
        }

        // Command 5 is always the last command queued by a route.
        addCmd(5, 0)
    }

    override fun finish() {
        super.finish()
        // Pairs with the subscribe in updateWorldClipRect.
        EventBus.unsubscribe(this)
    }

    override fun updateWorldClipRect() {
        // Without container2, nothing below runs: no commands are queued, the base class is not
        // called, and no subscription is made.
        val roadsContainer = this.container2 ?: return
        when (entranceType) {
            // Queues commands numbered 2000 to 2002, the same numbers that setState and update
            // treat as entrance states.
            0 -> {
                addCmd(2000, 0)
                addCmd(2001, 0)
                addCmd(2002, 0)
            }
            1 -> {
                addCmd(2003, 0)
                addCmd(2001, 0)
                addCmd(2004, 0)
                addCmd(1, 5)
                addCmd(1000, 1)
            }
            // Places the actor at node 24's depth and at the camera's x converted into container
            // coordinates. It then moves the actor 100 to the right, but never left of node 0, and
            // runs it to node 5.
            2 -> {
                val gpoint = Point2(landscapeView.camera.position.x, 0f)
                val startLandscape = routeGraph.getNode(0).position
                val startRoad = routeGraph.getNode(24).position
                actor.worldZ = startRoad.coords[1]
                val lPoint = roadsContainer.globalToLocal(gpoint, gpoint)
                actor.screenX = lPoint.x
                actor.worldX += 100f
                actor.worldX = actor.worldX.coerceAtLeast(startLandscape.coords[0])
                setMode(1)
                updateDirection()
                moveMode = "run"
                setBaseSpeed(runSpeed)
                addCmd(1, 5)
                addCmd(1000, 1)
            }
            // Starts from global x 0, moves the actor 100 left but never right of node 1. It then
            // runs through the last path node to the first.
            3 -> {
                val gpoint = Point2(0f, 0f)
                val endLandscape = routeGraph.getNode(1).position
                val startRoad = routeGraph.getNode(24).position
                actor.worldZ = startRoad.coords[1]
                val lPoint = roadsContainer.globalToLocal(gpoint, gpoint)
                actor.screenX = lPoint.x
                actor.worldX -= 100f
                actor.worldX = actor.worldX.coerceAtMost(endLandscape.coords[0])
                setMode(2)
                updateDirection()
                moveMode = "run"
                setBaseSpeed(runSpeed)
                addCmd(1, getPathIndices().last())
                addCmd(1000, 0)
                addCmd(1, getPathIndices().first())
                addCmd(1000, 1)
            }
            4 -> {
                // Must be set before the getPathIndices calls below, so they read the mirrored
                // set, where positions 1 and 4 are nodes 11 and 31.
                mirrored = true
                val gpoint = Point2(landscapeView.camera.position.x, 0f)
                val startLandscape = routeGraph.getNode(getPathIndices()[1]).position
                val startRoad = routeGraph.getNode(getPathIndices()[4]).position
                actor.worldZ = startRoad.coords[1]
                val lPoint = roadsContainer.globalToLocal(gpoint, gpoint)
                actor.screenX = lPoint.x
                actor.worldX += 100f
                actor.worldX = actor.worldX.coerceAtLeast(startLandscape.coords[0])
                setMode(1)
                updateDirection()
                moveMode = "run"
                setBaseSpeed(runSpeed)
                addCmd(1, getPathIndices()[0])
                addCmd(1000, 1)
            }
        }
        super.updateWorldClipRect()
        // Subscribes after the base update, so this walker receives "beware_road" from then on.
        EventBus.subscribe("beware_road", this)
    }

    override fun update(timeMs: Long) {
        super.update(timeMs)
        // Converts the frame time to seconds and caps it at 0.1. Example: a 250 ms frame counts as
        // 0.1 s, so one slow frame moves the actor at most 0.1 times moveSpeed.
        val dt = min(timeMs * 0.001f, 0.1f)

        // Steps toward startPoint at moveSpeed along the normalized direction. It returns to state
        // 3 when track 0 is gone or complete, not when the point is reached.
        if (state2 == 2000) {
            val diff = startPoint - worldPos
            diff.normalize(1f)
            val dposition = diff * (dt * moveSpeed)
            actor.worldX += dposition.coords[0]
            actor.worldZ += dposition.coords[1]
            val te = trackEntries[0]

            if (te == null || te.isComplete) {
                setState(3)
            }
        } else if (state2 == 2001) {
            elapsedTime += dt
            val progress = (elapsedTime * timeScale / totalDuration).coerceIn(0f, 1f)
            if (progress >= 1f) {
                setState(3)
            }
        } else if (state2 == 2002) {
            elapsedTime += dt
            val progress = (elapsedTime * timeScale / totalDuration).coerceIn(0f, 1f)
            val disconnectNode = routeGraph.getNode(0).position
            val disconnectPoint = toImageSpace(disconnectNode)
            val currentPoint = centerPos

            val animatedImagePosition = Position(
                currentPoint.coords[0] + (disconnectPoint.coords[0] - currentPoint.coords[0]) * progress.pow(1.9f),
                currentPoint.coords[1] + (disconnectPoint.coords[1] - currentPoint.coords[1]) * (progress * progress)
            )

            val worldPoint = toWorldSpace(animatedImagePosition)
            // The vector's components 0 and 2 are used as world x and z.
            val newPosition = Position(worldPoint.components[0], worldPoint.components[2])
            actor.worldX = newPosition.coords[0]
            actor.worldZ = newPosition.coords[1]

            // Hands control back in mode 2 with velocity 140 along x.
            if (progress >= 1f) {
                setState(3)
                setMode(2)

                velocity = Vector3(140f, 0f, 0f)
            }
        } else if (state2 == 2003) {
            val diff = endPoint - worldPos
            diff.normalize(1f)
            val dposition = diff * (dt * moveSpeed)
            actor.worldX += dposition.coords[0]
            actor.worldZ += dposition.coords[1]
            val te = trackEntries[0]

            if (te == null || te.isComplete) {
                setState(3)
            }
        } else if (state2 == 2004) {
            elapsedTime += dt
            val progress = (elapsedTime * timeScale / totalDuration).coerceIn(0f, 1f)
            val disconnectNode = routeGraph.getNode(23).position
            val disconnectPoint = toImageSpace(disconnectNode)
            val currentPoint = centerPos

            val animatedImagePosition = Position(
                currentPoint.coords[0] + (disconnectPoint.coords[0] - currentPoint.coords[0]) * progress.pow(1.9f),
                currentPoint.coords[1] + (disconnectPoint.coords[1] - currentPoint.coords[1]) * (progress * progress)
            )

            val worldPoint = toWorldSpace(animatedImagePosition)
            val newPosition = Position(worldPoint.components[0], worldPoint.components[2])
            actor.worldX = newPosition.coords[0]
            actor.worldZ = newPosition.coords[1]

            if (progress >= 1f) {
                setState(3)
                setMode(1)

                velocity = Vector3(-140f, 0f, 0f)
            }
        }
    }

    /**
     * Reacts only to "beware_road" and only when not busy. dy is the walker's depth offset from
     * the road node's point. Walkers within 20 of it get a target depth exactly 20 away on their
     * own side, at double speed. Example: dy -5 gives sign -1 and a target of worldZ - 15, so the
     * new offset is -20. A dy of 0 is pushed to +20.
     */
    fun handleEvent(event: EventBus.Event) {
        if (isDebug()) {
            Log.info("===" + actor.name + ".onEvent(" + event.type + ")")
        }
        if (event.type == "beware_road") {
            if (isBusy()) return
            val node = routeGraph.findNode(landscape.road)
            val nodePoint = node.offsetBy(worldPos)
            val dy = worldPos.coords[1] - nodePoint.coords[1]
            val sign = if (dy < 0f) -1 else 1
            val threshold = 20
            // Only walkers close to the road step aside
            if (abs(dy) > abs(threshold)) return
            setTargetZ(actor.worldZ + (sign * threshold - dy))
            setSpeedFactor(2f)
            // If no candidate lies within 250, the target depth and speed change stay in effect
            // but no commands are queued.
            val pathIndex = landscape.findNearestCandidate(worldPos, mode, 250f)
            if (pathIndex < 0) return
            // Replaces the current command with the step-aside sequence, then forces state 3 so
            // the new queue runs.
            removeCmd()
            addCmd(1006)
            addCmd(12, 0)
            addCmd(13, sign * threshold)
            addCmd(11, pathIndex)
            addCmd(1005)
            setState(3)
        }
    }

    override fun onEvent(event: Any) {
        // Any event that is not an EventBus.Event makes this cast throw ClassCastException.
        handleEvent(event as EventBus.Event)
    }

    /**
     * States below 2000 go to WalkerBase unchanged. Higher states are stored in state2 and
     * stateParam, which update reads each frame.
     */
    override fun setState(state: Int, param: Int) {
        if (isDebug() && Debug.enabled) {
            Log.info("===" + actor.name + ".setState(" + stateName(state) + ", " + param + ")")
        }
        // States from 2000 up belong to the entrance script
        if (state < 2000) {
            super.setState(state, param)
            return
        }
        state2 = state
        stateParam = param

        when(state2) {
            // Places the actor at node 10 and resets the timers. It queues 15 tracks: one start,
            // four runs, one end, eight walks and one turn. Velocity is then set to the
            // image-space gap to startPoint divided by totalDuration / timeScale, so the gap is
            // covered in the time those tracks last. Example: a gap of 300 over 6 time units at
            // timeScale 1 gives 50 per unit.
            2000 -> {
                val startLandscape = routeGraph.getNode(10).position
                actor.worldX = startLandscape.coords[0]
                actor.worldZ = startLandscape.coords[1]

                setMode(2)
                updateDirection()
                moveMode = "run"
                setBaseSpeed(runSpeed)

                spineObject.alpha = 1f

                totalDuration = 0f
                elapsedTime = 0f

                addScriptTrack("entrance_script/start_run")
                repeat(4) {
                    addScriptTrack("entrance_script/run")
                }
                addScriptTrack("entrance_script/end_run")
                repeat(8) {
                    addScriptTrack("entrance_script/walking")
                }
                addScriptTrack("entrance_script/turn_walking_start")

                imagePos = toImageSpace(routeGraph.getNode(10).position)
                val endPointImage = toImageSpace(startPoint)
                val v = velocity
                val speed = endPointImage.minus(centerPos) / (totalDuration / timeScale)
                v.components[0] = speed.coords[0]
                v.components[2] = speed.coords[1]
            }
            // Queues one track whose length alone decides when update leaves state 2001.
            2001 -> {
                totalDuration = 0f
                elapsedTime = 0f

                addScriptTrack("entrance_script/turn_walking_passive_movement")
            }
            // Starts the blend in update from the actor's current world position.
            2002 -> {
                totalDuration = 0f
                elapsedTime = 0f
                imagePos = toImageSpace(Position(actor.worldX, actor.worldZ))

                addScriptTrack("entrance_script/turn_walking_end")
                addScriptTrack("entrance_script/turn_start_run_profile")
            }
            2003 -> {
                // Starts 234.37498 to the left of node 11. It queues 16 tracks, one run more than
                // state 2000, and sets velocity toward endPoint.
                val startLandscape = routeGraph.getNode(11).position - Position(234.37498f, 0f)
                actor.worldX = startLandscape.coords[0]
                actor.worldZ = startLandscape.coords[1]

                setMode(1)
                updateDirection()
                moveMode = "run"
                setBaseSpeed(runSpeed)

                spineObject.alpha = 1f

                totalDuration = 0f
                elapsedTime = 0f

                addScriptTrack("entrance_script/start_run")
                repeat(5) {
                    addScriptTrack("entrance_script/run")
                }
                addScriptTrack("entrance_script/end_run")
                repeat(8) {
                    addScriptTrack("entrance_script/walking")
                }
                addScriptTrack("entrance_script/turn_walking_start")

                imagePos = toImageSpace(startLandscape)
                val pointImage = toImageSpace(endPoint)
                val v = velocity
                val speed = pointImage.minus(centerPos) / (totalDuration / timeScale)
                v.components[0] = speed.coords[0]
                v.components[2] = speed.coords[1]
            }
            // Same setup as state 2002; update then blends toward node 23 instead of node 0.
            2004 -> {
                totalDuration = 0f
                elapsedTime = 0f
                imagePos = toImageSpace(Position(actor.worldX, actor.worldZ))

                addScriptTrack("entrance_script/turn_walking_end")
                addScriptTrack("entrance_script/turn_start_run_profile")
            }
        }
    }

    companion object
}
