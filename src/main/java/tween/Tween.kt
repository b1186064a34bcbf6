/*
 * A 100 ms Timer advances phase by the elapsed seconds over the current cycle length and
 * dispatches after each step. getValue maps phase to a sine around center. The timer runs only
 * after setPlay(true).
 */
package tween

import rs.lib.mp.event.EventDispatcher
import time.Timer
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * A value that sways about its centre by up to its amplitude, kept within ±limit, while playing;
 * each sway lasts a period (seconds) picked at random from the keyframe's range. Each change
 * dispatches the tween on [onChange].
 */
class Tween {
    val onChange = EventDispatcher()
    private var limit = Float.MAX_VALUE
    private var center = 0f
    private var amplitude = 0f
    private var period = Keyframe(1f, 1f)
    private var cycleSeconds = 1f
    private var phase = 0f
    private val timer = Timer(STEP_MS)

    /**
     * The shortest and longest period of a sway, in seconds.
     */
    class Keyframe(@JvmField val min: Float, @JvmField val max: Float)

    init {
        timer.onTick.add { _: Timer -> step(STEP_MS / 1000f) }
    }

    fun setLimit(value: Float) {
        limit = value
    }

    fun setCenter(value: Float) {
        center = value
        // Unlike setAmplitude and setLimit, this dispatches at once.
        onChange.dispatch(this)
    }

    fun setAmplitude(value: Float) {
        amplitude = value
    }

    fun setPeriod(value: Keyframe) {
        period = value
        pickCycle()
    }

    /**
     * Center 0, amplitude 10 and phase 0.25 give 10; with limit 5 the result is clamped to 5.
     */
    fun getValue(): Float = (center + amplitude * sin(2 * PI * phase).toFloat()).coerceIn(-limit, limit)

    fun setPlay(value: Boolean) {
        timer.setRunning(value)
    }

    private fun pickCycle() {
        // Picked uniformly between min and max, and never under 0.1 s, so a single step adds at
        // most 1 to phase.
        cycleSeconds = (period.min + (period.max - period.min) * Random.nextFloat()).coerceAtLeast(0.1f)
    }

    private fun step(seconds: Float) {
        // A 2 s cycle adds 0.05 per 100 ms tick, which is twenty ticks per sway; any remainder
        // past 1 is kept.
        phase += seconds / cycleSeconds
        if (phase >= 1f) {
            phase -= 1f
            pickCycle()
        }
        onChange.dispatch(this)
    }

    fun dispose() {
        timer.dispose()
        onChange.removeAllListeners()
    }

    companion object {
        const val STEP_MS = 100L
    }
}
