package yo.lib.mp.gl.sound

/**
 * The reeds by the water, rustling louder as the wind rises; none in winter.
 */
class ReedSound(soundContext: SoundContext) : SoundMixer(soundContext) {
    override fun update() {
        val context = soundContext.landscapeContext
        val winter = context.day.seasonId == "winter"
        mix(REEDS, if (winter) 0f else (0.1f + kotlin.math.abs(context.windSpeed()) / 15f).coerceAtMost(0.6f), 0.3f)
    }

    companion object {
        const val REEDS = "core/reeds.wav"
    }
}
