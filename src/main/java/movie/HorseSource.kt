package movie

import rs.lib.mp.pixi.MovieClip

/**
 * The movie clips of a horse, from which each horse gets its own copies.
 */
class HorseSource(private val clips: Array<MovieClip>) {
    private val lent = ArrayList<MovieClip>()

    /**
     * New clips of the same frames, names and pivots.
     */
    fun createMovieClips(): Array<MovieClip> = Array(clips.size) { i ->
        val clip = clips[i]
        MovieClip(clip.getSubTextures()).also {
            it.name = clip.name
            it.pivotX = clip.pivotX
            it.pivotY = clip.pivotY
            lent.add(it)
        }
    }

    /**
     * Disposes the clips given out.
     */
    fun releaseMovieClips() {
        lent.forEach { if (!it.isDisposed) it.dispose() }
        lent.clear()
    }

    fun dispose() {
        releaseMovieClips()
    }

    interface HorseSourceCallback {
        fun onReady(source: HorseSource?)
    }
}
