package app.tutorial

/**
 * Sizes of the tutorials' art.
 */
object TutorialMetrics {
    /**
     * The finger's scale, before the screen density.
     */
    @JvmStatic
    fun getFingerScale(): Float = 0.5f
}
