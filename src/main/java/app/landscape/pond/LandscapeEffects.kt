/*
 * Runs the pond's sounds for a landscape. start makes a wind model attached to the landscape's
 * context, sets it playing, and starts the pond sound controller driven by that wind. A second
 * start is ignored while the controller exists. dispose stops the sounds before disposing the wind
 * and clears both, so start can run again afterwards.
 */
package app.landscape.pond

import landscape.Landscape
import pond.PondSoundController2
import wind.WindModel

/**
 * The landscape's sound effects beside its ambience: the pond's (brook, reeds, frogs, the wind
 * over the water), heard from start to dispose.
 */
class LandscapeEffects(private val landscape: Landscape) {
    private var wind: WindModel? = null
    private var pondSound: PondSoundController2? = null

    /**
     * The pond's sounds, while started.
     */
    val pondSounds: PondSoundController2? get() = pondSound

    fun start() {
        if (pondSound != null) return
        val context = landscape.getContext()
        val wind = WindModel()
        wind.attach(context)
        wind.setPlay(true)
        this.wind = wind
        pondSound = PondSoundController2(context, wind).also { it.start() }
    }

    fun dispose() {
        pondSound?.stop()
        pondSound = null
        wind?.dispose()
        wind = null
    }
}
