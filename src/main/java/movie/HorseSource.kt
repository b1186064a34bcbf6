/*
 * Holds a horse's template clips and hands out copies. It remembers every copy so all can be
 * disposed together, and dispose clears both the copies and the templates.
 */
package movie

import rs.lib.mp.pixi.MovieClip

/**
 * The clips of a horse's moves, made once from an atlas; each horse that walks gets its own
 * copies, which share the frames.
 */
class HorseSource(private val clips: Array<MovieClip>) {
    /**
     * Every copy given out since the last release. Horses still holding copies find them disposed
     * after releaseMovieClips.
     */
    private val created = ArrayList<MovieClip>()

    /**
     * Told when a source is made, or could not be (null).
     */
    interface HorseSourceCallback {
        fun onReady(source: HorseSource?)
    }

    /**
     * New clips for a horse, named and pivoted as the source's.
     */
    fun createMovieClips(): Array<MovieClip> = Array(clips.size) { i ->
        val clip = clips[i]
        MovieClip(clip.getSubTextures()).also {
            it.name = clip.name
            it.pivotX = clip.pivotX
            it.pivotY = clip.pivotY
            created.add(it)
        }
    }

    /**
     * Disposes the clips given out.
     */
    fun releaseMovieClips() {
        // The isDisposed check skips clips already disposed elsewhere.
        for (clip in created) if (!clip.isDisposed) clip.dispose()
        created.clear()
    }

    fun dispose() {
        releaseMovieClips()
        for (clip in clips) if (!clip.isDisposed) clip.dispose()
    }
}
