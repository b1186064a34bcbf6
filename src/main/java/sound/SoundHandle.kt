/*
 * Holds the state of one sound on the manager: callers change volume, relativeVolume and pan, then
 * updateVolume pushes them to it, and stop or dispose ends the sound once.
 */
package sound

import yo.lib.mp.gl.sound.SoundManager

/**
 * A sound that plays (or waits for its file to load, then plays) on the sound manager: its
 * volume, times its relative volume and the manager's volume, and its pan (-1 left, 0 centre, 1
 * right) reach the speakers on updateVolume().
 */
class SoundHandle(private val manager: SoundManager, val name: String, val loops: Int) {
    var volume = 1f
    var relativeVolume = 1f
    var pan = 0f

    /**
     * Playing, or about to once loaded; false after stop().
     */
    var isActive = true

    /**
     * The stream of the sound pool, 0 until it plays.
     */
    var streamId = 0
        internal set

    fun updateVolume() {
        // After stop, the manager is no longer called.
        if (isActive) manager.applyVolume(this)
    }

    fun stop() {
        // Repeated stops are ignored, so the manager stops each handle only once.
        if (!isActive) return
        isActive = false
        manager.stop(this)
    }

    fun dispose() = stop()

    override fun toString(): String = "SoundHandle($name, volume=$volume, pan=$pan, active=$isActive)"
}
