/*
 * Drives a grandma walker along a village path and adds three states to the base walker's: a turn
 * (1000), walking into a home (1001) and walking out of it (1002). The init block builds a path
 * through points 9, 34, 2 and 3 and sets the movement limits. applyState starts the animations for
 * a new state, and tick advances that state each frame until its animation ends, then switches to
 * state 3. Home-in and home-out each play one animation on track 0 and a second on container2's
 * spine, then set that spine to "idle". In walking states 1, 10 and 11, tick pulls the actor's z
 * back onto the path inside a fixed band of the world.
 */
package village

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import p5.Directions as Direction
import nav.WorldPoints
import skeleton.SpineUtil
import vector.Vector2
import j6.Transform as Vector3
import app.landscape.pond.WalkActor
import kotlin.math.exp

abstract class GrandmaBody(
    private val creatureContext: VillageWalkerActor?,
    actor: Actor,
    private val actorIndex: UInt
): WalkActor(Companion, actor) {
    /**
     * The actor's index, whose bit 0 keeps it visible at the start.
     */
    protected val flags: UInt get() = actorIndex

    /**
     * Track time up to which home-in pulls the actor toward point 2; playHomeIn resets it to 1.
     */
    private var homeInTrackLimitValue = 1.0f
    /**
     * Track time after which home-out pins z at 455.
     */
    private var homeOutTrackLimitValue = 1.0f
    /**
     * Built once in init; tick samples it at pathPosition to find the z the actor is eased back
     * to.
     */
    private val pathFinder: WorldPoints

    init {
        pathFinder = pathPoints.createPath(listOf(9, 34, 2, 3))

        setMode(1)
        setTurnMax(50f)
        // With KMH ≈ 27.78, walking is about 61.1 units a second and running about 138.9.
        setWalkSpeed(2.2f * KMH)
        setRunSpeed(5f * KMH)
        setTurnDistance(54.687496f)
        setTurnMargin(30f)
        setMaxForce(15f)
        setWalkMode()
    }

    /**
     * Starts from four ones and four zeros, lets the landscape fill the array for the actor's
     * distance, then applies it to the spine object. It runs on start.
     */
    fun updateColorTransform() {
        val cf = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

        landscapePart.landscapeContext().computeLightTransform(cf, worldActor.distanceMeters)

        spineObject.colorTransform = cf
        spineObject.applyColorTransform()
    }

    /**
     * Always returns the first home-in name, whatever i is. The second value is the animation
     * played on container2's spine.
     */
    protected open fun buildHomeInAnimation(i: Int = 0): Pair<String, String> {
        val animation = GrandmaAnimations.homeInNames()[0]

        val walk = "grandma/open_home_in"
        return Pair(animation, walk)
    }

    /**
     * The actor faces direction 1 and a command is issued before anything plays. The body track
     * and container2's track are paired in linkedTracks only when both calls return a track.
     */
    private fun playHomeIn(z: Boolean = false) {
        direction = 1
        addCmd()

        val animationPair = buildHomeInAnimation()
        homeInTrackLimitValue = 1.0f

        val trackEntry = playAnimation(0, animationPair.first, false, z)

        val trackEntryFront = SpineUtil.playTrack(container2.getSpine(), animationPair.second, baseTimeScale)

        if (trackEntry != null && trackEntryFront != null) {
            linkedTracks.add(Pair(trackEntry, trackEntryFront))
        }
        container2.getSpine().setAnimation("idle", 1.0f, true)
    }

    protected open fun buildHomeOutAnimation(): Pair<String, String> {
        val animation = GrandmaAnimations.homeOutNames()[0]

        val walk = "grandma/open_home_out"
        return Pair(animation, walk)
    }

    override fun getWalkAnim(walkAnim: String, z: Boolean): String? {
        // Home-out animations have no walk animation of their own
        return if (walkAnim in GrandmaAnimations.homeOutNames()) {
            // When z is set "rotation/0" is used; otherwise there is no walk animation.
            if (z) "rotation/0" else null
        } else {
            super.getWalkAnim(walkAnim, z)
        }
    }

    override fun onStart() {
        super.onStart()
        updateColorTransform()
    }

    override fun onUpdateVisibility() {
        if ((actorIndex and 1u) != 0u) {
            spineObject.alpha = 1.0f
        } else {
            // A hidden actor is placed at point 2 with z shifted by 2 and made fully transparent.
            val centerPoint = pathPoints.findPoint(2)
            if (centerPoint != null) {
                worldActor.worldX = centerPoint.position.values[0]
                worldActor.worldZ = centerPoint.position.values[1] + 2
            }
            spineObject.alpha = 0.0f
        }
        super.onUpdateVisibility()
    }

    override fun tick(deltaMs: Long) {
        super.tick(deltaMs)
        // Milliseconds to seconds: 16 ms gives dt 0.016.
        val dt = deltaMs * 0.001f

        val stateNumber = stateNumber
        // In walking states the correction applies only between points 9 and 3 (25 units in from
        // each) and below the midpoint of points 15 and 9 in z. There, an actor whose z is past
        // the path's z has its z velocity zeroed.
        if (stateNumber == 1 || stateNumber == 10 || stateNumber == 11) {
            if (pathPoints.hasPoints(listOf(9, 3, 15))) {
                val leftPoint = pathPoints.getPoint(9).position
                val rightPoint = pathPoints.getPoint(3).position
                val topPoint = pathPoints.getPoint(15).position
                if (worldActor.worldX > leftPoint.values[0] + 25 && worldActor.worldX < rightPoint.values[0] - 25) {
                    if (worldActor.worldZ < (topPoint.values[1] + leftPoint.values[1]) / 2) {
                       val s = pathFinder.pointAt(pathPosition)
                       if (worldActor.worldZ > s.values[1]) {
                           // With dt 0.016, exp(-0.16) ≈ 0.852, so a 10-unit overshoot shrinks to
                           // about 8.5 in that frame.
                           velocity.values[2] = 0f
                           // Ease z back toward the path
                           worldActor.worldZ = s.values[1] + (worldActor.worldZ - s.values[1]) * exp(-dt * 10)
                       }
                    }
                }
           }
           // Walking states return here, so the custom states below never run for them.
           return
        }

        when (stateNumber) {
            1000 ->
            {
                // The turn steers with a zero vector. Once track 0 is empty or complete, it flips
                // direction, issues a command and goes to state 3.
                walkCallback(Vector2(0f), 4f, dt)
                val trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete) {
                    direction = Direction.opposite(direction)
                    addCmd()
                    switchState(3)
                }
            }

            1001 ->
            {
                val trackEntry = trackEntries[0]
                // With no animation on track 0 the actor is hidden and returns to state 3 at once.
                if (trackEntry == null) {
                    spineObject.alpha = 0f
                    switchState(3)
                    return
                }

                val currentTimeName = trackEntry.animationName

                var time = 0f
                // Track time counts only while a home-in animation plays; otherwise time stays 0,
                // which moves nothing and keeps the velocity.
                if (currentTimeName in GrandmaAnimations.homeInNames() + buildHomeInAnimation().first) {
                    time = trackEntry.trackTime
                }

                if (time <= homeInTrackLimitValue) {
                    val p = pathPoints.getPoint(2).position
                    // Each frame the actor moves a fraction equal to the track time toward point
                    // 2: at time 0.25, a gap of 40 units in x closes by 10. Velocity is scaled by
                    // 1 - time and reaches zero at time 1.
                    worldActor.worldX += (p.values[0] - worldActor.worldX) * time
                    worldActor.worldZ += (p.values[1] - worldActor.worldZ) * time

                    val v = velocity
                    val d = 1 - time
                    velocity = Vector3(v.values[0] * d, v.values[1] * d, v.values[2] * d)
                } else {
                    // Past the limit z is fixed at 457, the same z home-out starts from.
                    worldActor.worldZ = 457f
                }

                // When the animation completes the actor is hidden and returns to state 3.
                if (trackEntry.isComplete) {
                    spineObject.alpha = 0f
                    switchState(3)
                }
            }

            1002 ->
            {
                val trackEntry = trackEntries[0]
                if (trackEntry == null) {
                    switchState(3)
                    return
                }

                val time = trackEntry.trackTime
                // After the limit z is held at 455. The state ends on completion or once track
                // time is within 0.1 of the track's duration.
                if (time > homeOutTrackLimitValue) {
                    worldActor.worldZ = 455f
                }
                val duration = trackEntry.trackDuration
                if (trackEntry.isComplete || time > duration - 0.1f) {
                    worldActor.worldZ = 455f
                    switchState(3)
                }
            }
        }
    }

    override fun getStateName(i: Int): String {
        return when (i) {
            1000 -> "TURN"
            1001 -> "HOME_IN"
            1002 -> "HOME_OUT"
            else -> super.getStateName(i)
        }
    }

    override fun applyState(i: Int, i1: Int) {
        // States below 1000 go to the base walker. For custom states, the state and its parameter
        // are stored here before the per-state setup runs.
        if (i < 1000) {
            super.applyState(i, i1)
            return
        }

        stateNumber = i
        state2Param = i1

        when (stateNumber) {
            1000 -> {
                spineObject.alpha = 1.0f
                setWalkMode()
                playAnimation(0, walkAnimBase + "/turn", false)
            }

            1002 -> {
                // Home-out faces direction 2 and starts at point 2's x, at y 0 and z 457, fully
                // visible, before its animations play.
                direction = 2
                addCmd()

                val point = pathPoints.getPoint(2).position

                worldActor.worldX = point.values[0]
                worldActor.worldY = 0f
                worldActor.worldZ = 457f

                spineObject.alpha = 1.0f

                val animationPair = buildHomeOutAnimation()
                playAnimation(0, animationPair.first, false, false)

                SpineUtil.playTrack(container2.getSpine(), animationPair.second, baseTimeScale)

                container2.getSpine().setAnimation("idle", baseTimeScale, true)
            }

            1001 -> {
                // A command is issued here only when the direction actually changes.
                if (direction != 1) {
                    direction = 1
                    addCmd()
                }
                playHomeIn()
            }
        }
    }

    companion object {
        /**
         * Grandma's speeds are in km/h; the walkers' in world units (centimetres) a second.
         */
        private const val KMH = 100_000f / 3600f
    }
}

/**
 * Grandma's walk, under the name her route script extends.
 */
typealias VillageBaseActor = GrandmaBody
