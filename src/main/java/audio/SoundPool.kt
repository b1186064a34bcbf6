package audio

import yo.lib.mp.gl.sound.SoundLoop
import yo.lib.mp.gl.sound.SoundManager

/**
 * Makes sounds played from the program's sound files.
 */
object SoundPool {
    /**
     * A loop of the file that plays once it is added to a sound context of the same manager.
     */
    @JvmStatic
    fun createLoop(soundManager: SoundManager, path: String): SoundLoop = SoundLoop(soundManager, path)
}
