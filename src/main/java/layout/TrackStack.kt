package layout

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip

/**
 * Movie clips stacked as tracks, of which one shows at a time: [selectTrack] shows the clip of
 * the name from its first frame.
 */
class TrackStack(private val clips: Array<MovieClip>) : DisplayObjectContainer() {
    var track: MovieClip? = null
        private set

    fun selectTrack(name: String): MovieClip {
        val clip = checkNotNull(clips.firstOrNull { it.name == name }) { "track missing, name=$name" }
        if (track !== clip) {
            track?.let { removeChild(it) }
            addChild(clip)
            track = clip
        }
        clip.gotoFrame(0)
        return clip
    }
}

/**
 * A clip that an actor plays.
 */
class ClipRef(val clip: MovieClip)
