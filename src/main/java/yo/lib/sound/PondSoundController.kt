/*
 * Mixes the pond sound from the day's season and the sun's height, recomputed on each update.
 */
package yo.lib.sound

import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundMixer

/**
 * The pond: frogs croak in the warm seasons after sunset.
 */
class PondSoundController(soundContext: SoundContext) : SoundMixer(soundContext) {
    override fun update() {
        val season = soundContext.landscapeContext.day.seasonId
        // Any sun elevation below zero counts as evening.
        val evening = soundContext.sunElevation < 0.0
        // Every other season and all of daytime get volume 0, so the frogs are heard only on
        // spring and summer evenings.
        mix(FROGS, if (evening && (season == "spring" || season == "summer")) 0.4f else 0f, -0.2f)
    }

    companion object {
        const val FROGS = "core/frogs.wav"
    }
}
