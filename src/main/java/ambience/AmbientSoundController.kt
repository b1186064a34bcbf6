/*
 * Drives a landscape's ambient audio from one shared SoundContext built over the landscape's sound
 * manager and given its own SoundScheduler. Wind, background, mixer, farm animal, bird and a quiet
 * fixed loop all hang off that context. start() subscribes to landscape changes and refreshes
 * everything at once. After that, the listener refreshes again on full, weather or astro changes.
 * dispose() unsubscribes and releases the wind effect, the context and the loop.
 */
package ambience

import audio.SoundPool
import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timer.SoundScheduler
import wind.WindModel
import yo.lib.mp.gl.sound.BackgroundSound
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundEffectController
import yo.lib.mp.gl.sound.SoundLoop
import yo.lib.mp.gl.sound.SoundMixer

class AmbientSoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    /**
     * checkNotNull throws IllegalStateException here if the landscape has no sound manager.
     */
    private var soundContext: SoundContext = SoundContext(checkNotNull(landscapeContext.soundManager), landscapeContext)
    private var windSound = SoundEffectController(soundContext, windModel)

    /**
     * Property initializers and init blocks run in textual order, so the scheduler is in place
     * before the sounds below are built on this context; FarmAnimalSound requires it when
     * scheduling.
     */
    init {
        soundContext.scheduler = SoundScheduler()
    }

    private val backgroundSound = BackgroundSound(soundContext)
    private val thunderSound = SoundMixer(soundContext)
    private val farmAnimalSound = FarmAnimalSound(soundContext)
    private val birdSound = SoundLoop(soundContext)
    private val nakedLoop = SoundPool.createLoop(checkNotNull(landscapeContext.soundManager), "core/naked_loop.ogg").apply {
        setTag(landscapeContext.getLandscape().name)
    }

    init {
        soundContext.addSound(nakedLoop)
        windSound.setTag(landscapeContext.getLandscape().name)
    }

    private val listener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // The event payload must be a LandscapeContextDelta, or the cast throws
            // ClassCastException.
            val delta = value.data as LandscapeContextDelta
            if (delta.all || delta.weather) {
                updateSounds()
                return
            }

            // An astro change in the moment model, with no weather change, still triggers a full
            // refresh.
            val momentModelDelta = delta.momentModelDelta
            if (momentModelDelta?.astro == true) {
                updateSounds()
            }
        }
    }

    private fun updateSounds() {
        // The context is refreshed before each sound built on it.
        soundContext.update()
        windSound.update()

        // The loop is kept centered at a constant low volume, clamped into 0..1.
        val naked = 0.005f
        nakedLoop.setPan(0.0f)
        nakedLoop.setVolume(naked.coerceIn(0.0f, 1.0f))
        nakedLoop.update()

        backgroundSound.update()
        thunderSound.update()
        farmAnimalSound.update()
        birdSound.update()
    }

    /**
     * The listener is removed first, so no refresh runs while the sounds are being released.
     */
    fun dispose() {
        landscapeContext.onChange.removeListener(listener)
        windSound.dispose()
        soundContext.dispose()
        nakedLoop.dispose()
    }

    fun getAmbientSound(): SoundMixer = thunderSound

    fun setEnabled(enabled: Boolean) {
        soundContext.setEnabled(enabled)
    }

    fun setPlay(play: Boolean) = setEnabled(play)

    /**
     * Sounds get no update until this call, which also applies the current state right away.
     */
    fun start() {
        this.landscapeContext.onChange.addListener(listener)
        updateSounds()
    }
}
