/*
 * A grandpa actor that walks to a well, takes water in step with a separate well skeleton, and
 * walks back. updateWorldClipRect queues the whole script once, so buildRoute adds nothing. The
 * actor starts hidden near node 2. It then either jumps to node 33 in digging mode or walks from 2
 * to 33, enters state 2000, returns from 33 to 2, and queues the closing commands 18, 1006 and 5.
 * In state 2000, applyState starts both animations, and update copies the actor's track time onto
 * the well each frame, then switches to state 3 when the track ends. The walk overrides choose
 * bucket animations and their speed.
 */
package app.digging

import p5.Debug
import p5.Log
import j6.Position
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

internal class WellActor(controller: app.digging.SceneController, actor: Actor, index: Int = 0) : app.digging.GrandpaActor(Companion, controller, actor, index) {
    private val spineObject2: SpineObject
        get() {
            return wellActor.spineObject
        }

    /**
     * The child is looked up by name on every access. checkNotNull throws IllegalStateException
     * when container2 is null.
     */
    private val wellActor: Actor
        get() = checkNotNull(container2).getChildByName("well_spn") as Actor

    override fun buildRoute() {
        // The route is queued once in updateWorldClipRect()
    }

    /**
     * In "walk" mode with flag set, speed below 20 gives the full bucket unless mode is 1 and the
     * empty bucket when it is, while speed 20 or more gives diagonal_walk_45. With flag clear,
     * slow walks use the empty bucket and fast ones diagonal_walk_from_45.
     */
    override fun pickWalkAnim(speed: Float, flag: Boolean): String {
        val anim: String
        if (moveMode == "walk") {
            anim = "well/walk_empty_bucket"
            if (flag) {
                if (speed < 20.0f) {
                    if (mode != 1) {
                        return "well/walk_full_bucket"
                    }
                } else {
                    return "well/diagonal_walk_45"
                }
                return anim
            } else {
                if (speed < 20.0f) {
                    return anim
                }
                return "well/diagonal_walk_from_45"
            }
        } else {
            return super.pickWalkAnim(speed, flag)
        }
    }

    /**
     * The speed is 0 when track 0 has no current entry or that entry has no animation name. Well
     * walking animations move at walkSpeed scaled by moveSpeedScale.
     */
    override fun getMoveSpeed(): Float {
        val current = spineObject.getState().getCurrent(0)
        if (current != null) {
            val animationName = current.getAnimationName()
            if (animationName != null) {
                if (animationName.startsWith("well/") && animationName.contains("walk")) {
                    return walkSpeed * moveSpeedScale
                }
                return super.getMoveSpeed()
            }
        }
        return 0.0f
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        if (next.contains("home_out")) {
            return 0.0f
        }
        if (next.contains("home_in_45")) {
            return 0.25f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun updateWorldClipRect() {
        val lands = routeGraph.node(2).position
        actor.setWorldX(lands.data[0])
        // The actor starts 2 units along z from node 2 and is made fully transparent.
        actor.setWorldZ(lands.data[1] + 2)

        spineObject.setAlpha(0.0f)
        addCmd(1001, 0)
        addCmd(1002, 0)
        val diggingMode = (startFlags and 1u) != 0u
        if (diggingMode) {
            val lands1 = routeGraph.node(33).position
            actor.setWorldX(lands1.data[0])
            actor.setWorldZ(lands1.data[1])
        } else {
            addCmdWithDefaults(18)
            addCmdWithDefaults(1007)
            addRouteNodes(2, 33)
        }
        addCmd(2000, 0)
        addRouteNodes(33, 2)
        addCmdWithDefaults(18)
        addCmd(1006, 0)
        addCmd(5, 0)
        super.updateWorldClipRect()
    }

    override fun getHomeInTrack(track: Int): Pair<String, String> {
        return Pair(
            "well/home_in_45",
            "open_home_in_well"
        )
    }

    override fun update(time: Long) {
        super.update(time)
        if (this.state2 == 2000) {
            // The well animation is kept frame-aligned with the actor's take-water track. A
            // missing or completed track ends the state by switching to 3.
            val st = trackEntries[0]
            val current = spineObject2.getState().getCurrent(0)
            if (st != null && current != null) {
                current.setTrackTime(st.getTrackTime())
            }
            if (st == null || st.isComplete()) {
                setStateWithDefaults(3)
            }
        }
    }

    override fun getHomeInState(): Int {
        return 0
    }

    override fun getHomeOutTrack(): Pair<String, String> {
        // Calling this has side effects: it sets mode to 1 and updates the direction, which makes
        // pickWalkAnim choose the empty bucket afterwards.
        mode = 1
        updateDirectionWithDefaults()
        return Pair(
            "well/home_out",
            "open_home_out"
        )
    }

    override fun stateName(state: Int): String {
        when (state) {
            2000 -> return "TAKE_WATER"
        }
        return super.stateName(state)
    }

    override fun applyState(state: Int, value: Int) {
        if (Debug.enabled) {
            if (isDebugTarget()) {
                val s = actor.name + ".setState(" + stateName(state) + ", " + value + ")"
                Log.i("===" + s)
            }
        }
        if (state < 2000) {
            super.applyState(state, value)
            return
        }
        this.state2 = state
        this.stateParam = value
        if (state == 2000) {
            playAnimationWithDefaults(0, "well/take_water", false)
            spineObject2.setAnimation(0, "animation", false, false)
            // Components 0 and 1 of a new Position(0.0f) are copied into velocity's x and z slots
            // (0 and 2).
            val transform = velocity
            val v = Position(0.0f)
            transform.data[0] = v.data[0]
            transform.data[2] = v.data[1]
        }
    }

    init {
        this.facingMode = 1
    }

    companion object
}
