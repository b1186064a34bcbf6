/*
 * Gives every animator one optional host for loop callbacks, set through setHost, and leaves to
 * subclasses how clips are played.
 */
package animator

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Plays a character's named animations in its container, and tells its [Host] when an
 * animation completes a loop.
 */
abstract class Animator(@Suppress("UNUSED_PARAMETER") container: DisplayObjectContainer) {
    private var host: Host? = null

    /**
     * Throws IllegalStateException when no host was set, or after it was cleared with null.
     */
    fun getHost(): Host = checkNotNull(host) { "animator has no host" }

    fun setHost(value: Host?) {
        host = value
    }

    /**
     * Plays the animation of the name at the frame rate; applyFrame shows its first frame at
     * once; isDay picks the day or night look.
     */
    abstract fun playAnimation(frameRate: Int, name: String, applyFrame: Boolean, isDay: Boolean)

    interface Host {
        fun onLoopComplete()
    }
}
