/*
 * Drives a fisherman skeleton actor through a fishing routine built on GrandpaActor's command
 * queue. updateWorldClipRect queues the skeleton setup (2000), then either places the actor or
 * queues the commands that reach vertex 18, then START_FISHING. After that, buildRoute adds one
 * idle, sleep, success or fail episode at a time until elapsed passes 180, when it queues
 * STOP_FISHING and the commands after it. applyState turns each state code into animations and
 * slot attachments. update waits on track 0 and, for a gold fish catch, recolors the fish, its
 * glare and the whole skeleton every frame, while fishermanReady holds back the per-state slot
 * reset until the skeleton is loaded.
 */
package app.digging

import x5.ColorTransforms
import color.Easing
import j6.TexCoords
import landscape.LandscapeContext
import p5.Debug
import p5.Log
import numeric.Bits
import util.RandomGenerator
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class FishingFisherman internal constructor(
    controller: SceneController,
    actor: Actor,
    mode: Int
) : GrandpaActor(FishingFisherman, controller, actor, mode) {
    companion object {
        /**
         * Both slots get the same drink attachment after a fail, and setBucketAlpha sets them
         * together.
         */
        private val junkSlots = listOf("garbage", "garbage2")
        /**
         * Attachment names drawn at random for the junk slots in FISHING_FAIL.
         */
        private val drinkSlots = listOf("banka", "boot", "cola")
        /**
         * The last entry counts as the gold fish: only it gets glare attachments and the per-frame
         * lighting in update.
         */
        private val fishSlots = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }

    /**
     * False until state 2000 loads the skeleton; applyState skips its slot reset before then.
     */
    private var fishermanReady = false
    /**
     * Constructed with 1 and used only to choose among idle, sleep and success in buildRoute; the
     * fail choice uses the inherited rng.
     */
    private val random = RandomGenerator(1)
    private var fishAlpha = 1f
    private var bucketAlpha = 1f
    /**
     * Attachment chosen in FISHING_SUCCESS; update compares it with the gold fish entry on every
     * frame of that state.
     */
    private var fishType = ""
    /**
     * Keeps the first three entries of the fish slot's transform at 1, puts alpha fourth and sets
     * the last four entries to 0.
     */
    private fun setFishAlpha(alpha: Float) {
        fishAlpha = alpha
        spineObject.setSlotColorTransform(
            "fish",
            floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)
        )
    }

    /**
     * Gives every junk slot the same transform layout, so the junk in both slots changes as one.
     */
    private fun setBucketAlpha(alpha: Float) {
        bucketAlpha = alpha
        for (slot in junkSlots) {
            spineObject.setSlotColorTransform(
                slot,
                floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)
            )
        }
    }

    /**
     * With elapsed at 200 this queues STOP_FISHING and the commands after it; with elapsed at 50
     * it queues one episode. That episode is FISHING_FAIL when rng.nextInt(3) is 0, otherwise 2003
     * + random.nextInt(3), so a draw of 2 gives 2005, FISHING_SUCCESS.
     */
    override fun buildRoute() {
        if (elapsed > 180f) {
            addCmd(2002, 0)
            addCmd(1, 2)
            addCmd(18)
            addCmd(1006, 0)
            addCmd(5, 0)
        } else {
            if (rng.nextInt(3) == 0) {
                addCmd(2006)
            } else {
                addCmd(random.nextInt(3) + 2003)
            }
        }
    }

    /**
     * A zero duration makes the switch to fishing_fail immediate; starting to fish, and walking
     * after finishing, both take 0.9; every other pair uses the base class value.
     */
    override fun getTransitionDuration(fromAnimName: String, toAnimName: String): Float {
        when {
            toAnimName == "fishing_start" -> return 0.9f
            fromAnimName == "fishing_finish" && toAnimName == "walk_normal" -> return 0.9f
            toAnimName == "fishing_fail" -> return 0f
            else -> return super.getTransitionDuration(fromAnimName, toAnimName)
        }
    }

    init {
        setFacingMode(0)
        setTurnDistance(1f)
    }

    /**
     * Order matters: SKEL_FISHERMAN (2000) is queued first so the skeleton is loaded and
     * fishermanReady set before START_FISHING (2001), and the base call runs only after all
     * commands are queued.
     */
    override fun updateWorldClipRect() {
        addCmd(2000, 0)
        addCmd(1002, 0)
        // With bit 0 of variant set, the actor is placed straight onto vertex 18, with coords[0]
        // as world X and coords[1] as world Z; otherwise commands are queued to get there.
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

        addCmd(2001, 0)
        super.updateWorldClipRect()
    }

    override fun update(dt: Long) {
        super.update(dt)
        // dt is in milliseconds, so 16 becomes 0.016 seconds for the track wait.
        val time = dt / 1000f
        when (state2) {
            2001 -> simpleStateUpdateWaitTrack(0, time)
            // STOP_FISHING passes a block that switches to mode 1.
            2002 -> simpleStateUpdateWaitTrack(0, time) {
                setMode(1)
            }

            2003 -> simpleStateUpdateWaitTrack(0, time)
            2004 -> simpleStateUpdateWaitTrack(0, time)
            // Runs on every frame of FISHING_SUCCESS, before the track wait below.
            2005 -> {
                // the gold fish is lit and glares until it lands in the bucket
                if (fishType == fishSlots.last()) {
                    // 293 / 30 is about 9.77, the track time at which the fish moves from the line
                    // to the bucket.
                    val toBucketTime = 293 / 30f
                    val entry = checkNotNull(trackEntries[0])
                    // Easing.ramp over elapsed with 60 and 0.5 gives the alpha factor that fades
                    // the lit fish in.
                    val fadeIn = Easing.ramp(elapsed, 60f, 0.5f)
                    // The skeleton's transform, lit with the "light" setting for the actor's
                    // distance, is the base for all fish colors below.
                    val transform = ColorTransforms.copy(spineObject.requestColorTransform())
                    LandscapeContext.updateColorTransform(
                        landscapeView.context,
                        transform,
                        actor.distanceMeters,
                        "light"
                    )
                    val fishTransform = ColorTransforms.multiply(
                        transform,
                        TexCoords(1f, 1f, 1f, fadeIn)
                    )
                    val trackTime = entry.trackTime
                    // Before the switch, the fish and its glare (at 0.75 of the fish alpha) show
                    // on the line, the bucket glare gets alpha 0 and the bucket fish gets -1.
                    if (trackTime < toBucketTime) {
                        val glare = ColorTransforms.multiply(
                            fishTransform,
                            TexCoords(1f, 1f, 1f, 0.75f)
                        )
                        spineObject.setSlotColorTransform("fish", fishTransform, true)
                        spineObject.setSlotColorTransform("glare", glare, true)
                        spineObject.setSlotColorTransform(
                            "glare_in_bucket",
                            ColorTransforms.fromAlpha(0f)
                        )
                        spineObject.setSlotColorTransform(
                            "fish_in_bucket",
                            ColorTransforms.fromAlpha(-1f)
                        )
                    } else {
                        // After the switch, fade comes from Bits.progress of the track time, the
                        // track's duration and toBucketTime. It scales the bucket glare's alpha by
                        // 0.75, so a fade of 0.4 gives 0.3.
                        val fade = Bits.progress(
                            trackTime,
                            entry.trackDuration,
                            toBucketTime
                        )
                        val bucketGlare = ColorTransforms.multiply(
                            fishTransform,
                            TexCoords(1f, 1f, 1f, fade * 0.75f)
                        )
                        spineObject.setSlotColorTransform(
                            "fish_in_bucket",
                            fishTransform,
                            true
                        )
                        spineObject.setSlotColorTransform("glare", ColorTransforms.fromAlpha(0f))
                        spineObject.setSlotColorTransform(
                            "glare_in_bucket",
                            bucketGlare,
                            true
                        )
                        setFishAlpha(-1f)
                    }
                    // Bits.interpolate with 6.4 and about 14.97 (192 / 30 and 449 / 30) and the
                    // track time yields the glow factor that tints the whole skeleton.
                    val glow = Bits.interpolate(192 / 30f, 449 / 30f, trackTime)
                    // The skeleton's own transform array is lit for "ground" and then edited in
                    // place before applyColorTransform.
                    val ambient = spineObject.requestColorTransform()
                    val glare =
                        TexCoords(
                            1f,
                            0.9f,
                            0.3f,
                            fadeIn * glow * 0.5f
                        )
                    LandscapeContext.updateColorTransform(
                        landscapeView.context,
                        ambient,
                        actor.distanceMeters,
                        "ground"
                    )
                    // Adds the warm tint weighted by its alpha: with fadeIn and glow at 1, alpha
                    // is 0.5 and the first three entries grow by 0.5, 0.45 and 0.15.
                    ambient[0] += glare.r * (glare.a)
                    ambient[1] += glare.g * (glare.a)
                    ambient[2] += glare.b * (glare.a)
                    spineObject.applyColorTransform()
                } else {
                    // An ordinary fish shows no glare, and the bucket fish keeps alpha -1.
                    spineObject.setSlotColorTransform("glare", ColorTransforms.fromAlpha(0f), true)
                    spineObject.setSlotColorTransform("glare_in_bucket", ColorTransforms.fromAlpha(0f))
                    spineObject.setSlotColorTransform(
                        "fish_in_bucket",
                        ColorTransforms.fromAlpha(-1f)
                    )
                }

                // The wait on track 0 runs for both kinds of fish, after the colors are set.
                simpleStateUpdateWaitTrack(0, time)
            }

            2006 -> simpleStateUpdateWaitTrack(0, time)
        }
    }

    /**
     * Names used in trace logs; codes below 2000 and unknown codes go to the base class.
     */
    override fun stateName(state: Int): String {
        when (state) {
            2000 -> return "SKEL_FISHERMAN"
            2001 -> return "START_FISHING"
            2002 -> return "STOP_FISHING"
            2003 -> return "FISHING_IDLE"
            2004 -> return "FISHING_IDLE_SLEEP"
            2005 -> return "FISHING_SUCCESS"
            2006 -> return "FISHING_FAIL"
        }
        return super.stateName(state)
    }

    /**
     * Entry point for every state change; base states below 2000 reach super only after the trace
     * and the slot reset.
     */
    override fun applyState(state2: Int, param: Int) {
        if ((Debug.enabled && isTraced())) Log.i("===${actor.name}.setState(" + stateName(state2) + ", " + param + ")")
        // Once the skeleton exists, every state starts with fish and junk at alpha 0 and no glare
        // attachments, so a prop from the last episode does not stay on screen.
        if (fishermanReady) {
            setFishAlpha(0f)
            setBucketAlpha(0f)
            spineObject.setAttachment("glare", "")
            spineObject.setAttachment("glare_in_bucket", "")
        }

        if (state2 < 2000) {
            super.applyState(state2, param)
            return
        }

        when (state2) {
            2000 -> {
                setState2(state2)
                // Clears the recorded track 0 animation name before the new skeleton is set and
                // walk_normal starts.
                animNames[0] = ""
                spineObject.setSkeleton("fisherman.skel")
                playAnimation(0, "walk_normal")
                fishermanReady = true
                // Moves on through the one-argument applyState with 3.
                applyState(3)
            }

            2001 -> {
                setMode(1)
                playAnimation(0, "fishing_start", false, false)
                setState2(state2)
            }

            2002 -> {
                setMode(2)
                playAnimation(0, "fishing_finish", false, false)
                setState2(state2)
            }

            2003 -> {
                val anim = "fishing_idle"
                playAnimation(0, anim, false, false)
                setState2(state2)
            }

            // Queues three animations on track 0; the last two calls pass true as the final
            // argument, unlike the first.
            2004 -> {
                playAnimation(0, "fishing_sleep_start", false, false)
                playAnimation(0, "fishing_sleep_idle", false, true)
                playAnimation(0, "fishing_sleep_end", false, true)
                setState2(state2)
            }

            2005 -> {
                val anim = "fishing_success"
                playAnimation(0, anim, false, false)
                // Chosen with Kotlin's default random, not the seeded generator; the gold fish is
                // one of the four entries.
                fishType = fishSlots.random()
                spineObject.setAttachment("fish", fishType)
                if (fishType == fishSlots.last()) {
                    spineObject.setAttachment("glare", "fx_0003_glare_1")
                    spineObject.setAttachment("glare_in_bucket", "fx_0003_glare_1")
                } else {
                    spineObject.setAttachment("glare", "")
                    spineObject.setAttachment("glare_in_bucket", "")
                }
                setFishAlpha(1f)
                setFishAlpha(-1f)
                setState2(state2)
            }

            2006 -> {
                val anim = "fishing_fail"
                playAnimation(0, anim, false, false)
                // One drink attachment fills both junk slots, for example "cola" in garbage and
                // garbage2.
                val rnd = drinkSlots.random()
                for (slot in junkSlots) {
                    spineObject.setAttachment(slot, rnd)
                }
                setBucketAlpha(1f)
                setBucketAlpha(-1f)
                setState2(state2)
            }
        }
    }
}
