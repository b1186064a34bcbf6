/*
 * Runs a scene in which the grandpa builds a snowman, using a second skeleton loaded on run start.
 * updateWorldClipRect either keeps a snowman already in the container, or queues the approach, the
 * custom states 2001 and 2000 and the exit commands. Each 2000 step plays a scene animation on the
 * actor and, for the first four steps, the matching build animation on the snowman. From step 2
 * on, the snowman is added to the landscape and skipDispose is set, so finish leaves it alive, and
 * a build timestamp is stored in the landscape info's custom JSON.
 */
package app.digging

import mood.Mood
import j6.Position
import j6.Transform
import kotlinx.serialization.json.JsonObject
import p5.Debug
import p5.Log
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.spine.SpineObject
import random.RandomUtil
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class SnowmanActivity(controller: SceneController, actor: Actor, private val mood: Mood, variant: UInt) :
    GrandpaActor(Companion, controller, actor, variant) {
    /**
     * getAnimTimeScale returns this for scene animations; for example, a baseTimeScale of 0.8
     * gives 1.25.
     */
    private val inverseScale = 1f / baseTimeScale

    private var snowmanActor: Actor? = null

    // Set once the snowman is handed over to the landscape and must outlive this activity
    private var skipDispose: Boolean = false

    companion object {
        /**
         * Indices 0–3 are played on snowman track 0 by the 2000 state with the same stateIndex,
         * index 4 on track 1 by playBlink, and indices 5 and 6 on track 2 by playHeadTurn.
         */
        private val stateAnimations = arrayOf(
            "part_1", "part_2", "part_3",
            "snow_appear",
            "eye/blink", "head/to_left", "head/to_right"
        )

        /**
         * Indexed by stateIndex in state 2000; updateWorldClipRect queues indices 0–3 once each
         * and index 4 three times.
         */
        private val sceneAnimations = arrayOf(
            "snowman/part_1", "snowman/part_2", "snowman/part_3", "mini_scene/look_in_the_sky",
            "joy/joy_jump",
        )

        /**
         * Each blink queues the next one from its completion callback, so blinking repeats with a
         * fresh 1.5–4 s delay for as long as the object runs.
         */
        fun playBlink(obj: SpineObject) {
            val delay = RandomUtil.range(1.5f, 4f)
            val onComplete = {
                playBlink(obj)
            }
            obj.state.addAnimation(1, stateAnimations[4], false, delay).runOnComplete(onComplete)
        }

        fun playHeadTurn(obj: SpineObject) {
            val delay = RandomUtil.range(4f, 6f)
            val onComplete = {
                playHeadTurn(obj)
            }
            // When track 2 has no current entry, or its entry is to_left, the next turn is
            // to_right.
            val current = obj.state.getCurrent(2)
            // Alternate between turning the head left and right
            val i = if (current?.animationName == stateAnimations[6]) 5 else 6
            obj.state.addAnimation(2, stateAnimations[i], false, delay).runOnComplete(onComplete)
        }
    }

    init {
        setFacingMode(1)
    }

    override fun buildRoute() {
        addCmd(5)
    }

    override fun onRunStart() {
        super.onRunStart()

        // The null check avoids loading a second snowman when the run restarts; the load callback
        // starts the blink loop.
        if (snowmanActor == null) {
            snowmanActor = loadSkeleton("snowman", "idle", 1f) { playBlink(it.spineObject) }
            // updateWorldClipRect looks the snowman up in container2 by this name.
            snowmanActor?.name = "snowman_spn"
        }
    }

    private fun getSnowmanSpine(): SpineObject? {
        return snowmanActor?.spineObject
    }

    /**
     * The custom JSON is copied into a mutable map, the current GMT is written under the key, and
     * a new JsonObject replaces the old one before apply.
     */
    private fun writeTimestamp() {
        val gmt = ((landscapeView.stageModel).moment).gmt
        var info = villageLandscape.info.mainInfo
        var json = JsonUtil.toMutableMap(info.customJson)
        JsonUtil.setLong(json, "snowman_build_timestamp", gmt)
        info.customJson = JsonObject(json)
        info.apply()
    }

    override fun getAnimTimeScale(track: Int, name: String): Float {
        if (sceneAnimations.contains(name)) return inverseScale
        return super.getAnimTimeScale(track, name)
    }

    override fun finish() {
        super.finish()
        // Once skipDispose is set the landscape holds the snowman, so it is not disposed here.
        if (!skipDispose) snowmanActor?.dispose()
    }

    override fun updateWorldClipRect() {
        snowmanActor = this.container2?.getChildByNameOrNull("snowman_spn") as? Actor
        // If a snowman is found and variant bit 2 is clear, it is kept, the pending script runs
        // and no build commands are queued.
        if (snowmanActor != null && (getVariant() and 2u) == 0u) {
            skipDispose = true
            runPendingScript()
            return
        }

        // With bit 1 set, the actor is placed straight at node 9 plus this offset; otherwise toInt
        // truncates the offset to (-124, 0) for commands 12 and 13.
        val pos = Position(-124.99999f, 0f)
        addCmd(1001)
        addCmd(1002)

        if ((getVariant() and 1u) != 0u) {
            val point = getRouteGraph().getNode(9).position.add(pos)
            this.actor.worldX = point.values[0]
            this.actor.worldZ = point.values[1]
            setMode(1)
        } else {
            addCmd(18)
            addCmd(1007)
            if (mood.isHappy() && !hasHeldItem()) {
                addCmd(1009)
            }
            addCmd(12, pos.values[0].toInt())
            addCmd(13, pos.values[1].toInt())
            addCmd(11, 9)
        }

        // State 2001 waits for the snowman to load before the 2000 steps 0, 1, 2, 3, 4, 4, 4 run.
        addCmd(2001)
        addCmd(2000, 0)
        addCmd(2000, 1)
        addCmd(2000, 2)
        addCmd(2000, 3)
        for (i in 0 until 3){
            addCmd(2000, 4)
        }
        addCmd(14, 2)
        addCmd(18)
        addCmd(1006)
        addCmd(5)

        super.updateWorldClipRect()

        spineObject.useCulling = false
    }


    override fun update(dt: Long) {
        super.update(dt)
        val dtSec = dt / 1000f

        when (this.state) {
            2000 -> {
                // In the callback, step 2 starts the head-turn loop, and every step from 2 on
                // hands the snowman to the landscape and writes the timestamp.
                simpleStateUpdateWaitTrack(0, dtSec){
                    if (this.stateIndex == 2) {
                        playHeadTurn(checkNotNull(getSnowmanSpine()))
                        setMode(2)
                        updateDirection()
                    }
                    if (this.stateIndex >= 2) {
                        skipDispose = true
                        landscape.addSpineObject(getSnowmanSpine())
                        writeTimestamp()
                    }
                }
            }

            2001 -> {
                val spineObject = getSnowmanSpine()
                // Polled every frame until the snowman's skeleton has loaded.
                if (spineObject != null && spineObject.isLoaded()) applyState(3)
            }
        }
    }

    override fun applyState(state: Int, param: Int) {
        if (Debug.enabled && log()) Log.i("===" + this.actor.name + ".setState(" + stateName(state) + ", " + param + ")")
        // Only states from 2000 up are handled here; for others, such as 2001, just the state and
        // index are recorded.
        if (state < 2000) {
            super.applyState(state, param)
            return
        }
        this.state = state
        stateIndex = param
        when (state) {
            2000 -> {
                setVelocity(Transform(0f))
                playAnimation(0, sceneAnimations[stateIndex], false)
                // Step 4 (joy_jump) animates only the actor; on step 0 the snowman copies the
                // actor's scale, position and direction, one unit further along Z.
                if (stateIndex < 4) {
                    snowmanActor?.isVisible = true
                    getSnowmanSpine()?.useCulling = false
                    if (stateIndex == 0) {
                        snowmanActor?.scale = this.actor.scale
                        snowmanActor?.worldX = this.actor.worldX
                        snowmanActor?.worldY = this.actor.worldY
                        snowmanActor?.worldZ = this.actor.worldZ + 1f
                        snowmanActor?.direction = this.actor.direction
                    }
                    val spineObject = getSnowmanSpine()
                    if (spineObject != null) {
                        spineObject.setAnimation(0, stateAnimations[stateIndex], false)
                    }
                }
            }

        }
    }
}
