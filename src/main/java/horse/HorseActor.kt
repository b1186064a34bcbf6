/*
 * Animates a horse as an Actor whose content is a TrackStack of named MovieClips. The companion
 * builds those clips for a role from texture-atlas regions named after each clip plus a frame
 * index. A frame-count table is picked by role, and pivots are set in density-1 units rescaled to
 * the atlas density. The actor starts on the "head_down" track. getStopWalkClip() picks the
 * stop-walk track matching the head pose and facing. Role 0 uses the large table, role 1 the small
 * one.
 */
package horse

import util.CharUtils
import movie.HorseSource
import layout.ClipRef
import layout.TrackStack
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.PointMapper
import rs.lib.mp.pixi.ScreenDensity
import rs.lib.mp.pixi.TextureAtlas

class HorseActor(val index: Int, clips: Array<MovieClip>) : Actor(buildTrackStack(clips)) {
    var headDown = false
    /**
     * A value of 1 selects the "_left" clips; any other value selects "_right".
     */
    override var direction = 0
    override var scale = 1f

    override fun doBeforeChildrenDispose() {
        trackStack.dispose()
    }

    fun getStopWalkClip(): ClipRef {
        // Example: headDown true with direction 1 selects "stop_walk_head_down_left"; headDown
        // false with direction 0 selects "stop_walk_right".
        val clipName = if (headDown) {
            if (direction == 1) "stop_walk_head_down_left" else "stop_walk_head_down_right"
        } else {
            if (direction == 1) "stop_walk_left" else "stop_walk_right"
        }
        return ClipRef(trackStack.selectTrack(clipName))
    }

    val trackStack: TrackStack
        get() = content as TrackStack

    /**
     * Pairs a clip name with the number of atlas regions loaded for it, indexed from 0.
     */
    class ClipSpec(private var name: String, private var frameCount: Int) {
        fun getName(): String = name
        fun getFrameCount(): Int = frameCount
    }

    companion object {
        /**
         * Fourteen clips, the same names as largeClipSpecs with different frame counts; used for
         * role 1.
         */
        private val smallClipSpecs = arrayOf(
            ClipSpec("graze_left", 0x33),
            ClipSpec("graze_right", 0x33),
            ClipSpec("head_down", 0x15),
            ClipSpec("start_walk_head_down_left", 0x1f),
            ClipSpec("start_walk_head_down_right", 0x1f),
            ClipSpec("stop_walk_head_down_left", 0x1f),
            ClipSpec("stop_walk_head_down_right", 0x1f),
            ClipSpec("start_walk_left", 0xf),
            ClipSpec("start_walk_right", 0xf),
            ClipSpec("stop_walk_left", 0x1d),
            ClipSpec("stop_walk_right", 0x1d),
            ClipSpec("turn", 0x11b),
            ClipSpec("walk", 0x31),
            ClipSpec("walk_head_down", 0x65)
        )

        /**
         * Used for role 0.
         */
        private val largeClipSpecs = arrayOf(
            ClipSpec("graze_left", 0x51),
            ClipSpec("graze_right", 0x51),
            ClipSpec("head_down", 0x15),
            ClipSpec("start_walk_head_down_left", 0x19),
            ClipSpec("start_walk_head_down_right", 0x18),
            ClipSpec("stop_walk_head_down_left", 0x19),
            ClipSpec("stop_walk_head_down_right", 0x19),
            ClipSpec("start_walk_left", 0x10),
            ClipSpec("start_walk_right", 0x10),
            ClipSpec("stop_walk_left", 0x10),
            ClipSpec("stop_walk_right", 0xf),
            ClipSpec("turn", 0xa1),
            ClipSpec("walk", 0x21),
            ClipSpec("walk_head_down", 0x51)
        )

        private fun buildTrackStack(clips: Array<MovieClip>): TrackStack {
            val trackStack = TrackStack(clips)
            trackStack.name = "horse_track_stack"
            // Selecting "head_down" leaves a track active as soon as the actor exists.
            trackStack.selectTrack("head_down")
            return trackStack
        }

        fun createTracks(role: Int, atlas: TextureAtlas?): HorseSource? {
            // A null atlas yields null. An unknown role throws before any region is read.
            val textureAtlas = atlas ?: return null
            val actorClips = mutableListOf<MovieClip>()
            val clipSpecs = when (role) {
                0 -> getRole0Specs()
                1 -> getRole1Specs()
                else -> throw IllegalStateException("Unexpected role=$role")
            }

            for (clipSpec in clipSpecs) {
                val frameCount = clipSpec.getFrameCount()
                val frames = Array<PointMapper>(frameCount) { i ->
                    val regionName = "${clipSpec.getName()}_${CharUtils.toText(i)}"
                    // A missing region throws IllegalStateException, so each index below the frame
                    // count must exist in the atlas.
                    checkNotNull(textureAtlas.getRegion(regionName))
                }
                val clip = MovieClip(frames)
                clip.name = clipSpec.getName()
                // Pivots are given for density 1, rescale them to the atlas density
                var originalAtlasScale = 1f
                // The first frame's atlas id sets the density ratio; id -1 keeps the ratio at 1.
                val atlasId = frames[0].getTexture().getAtlasId()
                if (atlasId != -1) {
                    originalAtlasScale = ScreenDensity.getScale(atlasId) / ScreenDensity.getScale(1)
                }
                when (role) {
                    0 -> {
                        // With ratio 1 the scale is 0.5, giving pivot (14.25, 28). "turn" adds
                        // 5.5, giving pivotX 19.75.
                        val scale = 0.5f * originalAtlasScale
                        clip.pivotX = 28.5f * scale
                        clip.pivotY = 56f * scale
                        if (clipSpec.getName() == "turn") {
                            clip.pivotX += 11f * scale
                        }
                    }
                    1 -> {
                        // With ratio 1 the scale is 0.25, giving pivot (14.75, 20). "turn" moves
                        // it to (22.75, 19.5).
                        val scale = 0.25f * originalAtlasScale
                        clip.pivotX = 59f * scale
                        clip.pivotY = 80f * scale
                        if (clipSpec.getName() == "turn") {
                            clip.pivotX += 32f * scale
                            clip.pivotY -= 2f * scale
                        }
                    }
                }
                actorClips.add(clip)
            }
            // Clips keep table order in the returned source.
            return HorseSource(actorClips.toTypedArray())
        }

        fun getRole1Specs(): Array<ClipSpec> {
            return smallClipSpecs
        }

        fun getRole0Specs(): Array<ClipSpec> {
            return largeClipSpecs
        }
    }
}
