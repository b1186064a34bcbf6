/*
 * Keeps one SoundManager for each Platform.context and starts sounds through it.
 */
package audio

import p5.Platform
import sound.SoundHandle
import yo.lib.mp.gl.sound.SoundManager

/**
 * Loads sounds that play on their own, outside a landscape's sound context.
 */
object SoundLoaders {
    private var manager: SoundManager? = null
    private var managerContext: Any? = null

    /**
     * A loop of the sound file (a path under "sound/"), silent until its volume is set, heard in
     * the container.
     */
    fun load(container: Any?, path: String): SoundHandle {
        // Throws IllegalStateException when Platform.context is null.
        val context = checkNotNull(Platform.context)
        // The same context reuses the cached manager, and a new context replaces it.
        val manager = manager?.takeIf { managerContext === context } ?: SoundManager(context).also {
            manager = it
            managerContext = context
        }
        return manager.playSound(path, 0f, 0f, -1)
    }
}
