/*
 * Runs a skating actor that repeats animations from skateAnimations until elapsed passes 180,
 * built on GrandpaActor's command queue. updateWorldClipRect places the actor or walks it in, then
 * queues state 2000 with index 0. buildRoute then adds state 2000 with a random index, and at the
 * end index 1 plus the commands after it. applyState plays the indexed animation with culling off,
 * update waits for it on track 0, and getAnimTimeScale speeds the skate animations up with the
 * mood.
 */
package app.digging

import p5.Debug
import p5.Log
import mood.Mood
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class SkatingActor internal constructor(
    controller: SceneController,
    actor: Actor,
    private val mood: Mood,
    mode: Int = 0
) : GrandpaActor(SkatingActor, controller, actor, mode) {
    companion object

    private var skatingReady: Boolean = false
    /**
     * Indexed by stateParam in state 2000: 0 is the opening, 1 the closing, and 2 to 5 the
     * remaining entries.
     */
    private val skateAnimations = arrayOf<String>(
        "skates/start",
        "skates/finish",
        "skates/skating",
        "skates/skating2",
        "skates/toe_loop",
        "skates/lastochka"
    )

    init {
        setFacingMode(1)
    }

    // skating gets up to 1.2 times faster with the mood
    private fun computeSpeed(): Float {
        // Rises from 1 at intensity 0 to 1.2 at intensity 1, then is divided by baseTimeScale;
        // intensity 0.5 gives 1.1 / baseTimeScale.
        return ((1.2f - 1f) * mood.intensity + 1f) / baseTimeScale
    }

    override fun buildRoute() {
        if (!skatingReady && !(elapsed > 180f)) {
            addCmd(2000, rng.nextInt(2, 6))
        } else {
            addCmd(2000, 1)
            addCmd(1, 2)
            addCmd(18)
            addCmd(1006)
            addCmd(5)
        }
    }

    override fun getAnimTimeScale(trackIndex: Int, animName: String): Float {
        if (animName in skateAnimations) return computeSpeed()
        return super.getAnimTimeScale(trackIndex, animName)
    }

    override fun updateWorldClipRect() {
        addCmd(1001)
        addCmd(1002)

        if ((variant and 1u) != 0u) {
            val dst = routeGraph.getVertex(18)
            val position = dst.position
            actor.setWorldX(position.coords[0])
            actor.setWorldZ(position.coords[1])
        } else {
            addCmd(18)
            addCmd(1007)
            addCmd(1, 3)
            addCmd(1, 18)
        }


        addCmd(2000, 0)
        super.updateWorldClipRect()
    }


    override fun update(dt: Long) {
        super.update(dt)

        val timeSec = 0.001f * dt

        if (state2 == 2000) {
            simpleStateUpdateWaitTrack(0, timeSec)
        }

    }


    /**
     * Culling is switched on at every state change and off only while a skate animation runs in
     * state 2000. State and param are stored first because the animation is picked by stateParam.
     */
    override fun applyState(state2: Int, param: Int) {
        if ((Debug.enabled && isTraced())) Log.i("===${actor.name}.setState(" + stateName(state2) + ", " + param + ")")
        spineObject.setUseCulling(true)
        if (state2 < 2000) {
            super.applyState(state2, param)
            return
        }
        setState2(state2)
        setStateParam(param)
        when (state2) {
            2000 -> run {
                val anim = skateAnimations.get(stateParam)
                playAnimation(0, anim, false)

                spineObject.setUseCulling(false)
                setMode(1)
                updateDirection(false)
            }

        }
    }
}
