/*
 * Animates one smoke puff from its start time. It flies along an angle spread around the smoke's
 * start angle, with a wind drift that grows with the square of time. It grows to twice its size
 * and fades to nothing over a life derived from the smoke's settings. The owner calls `start` and
 * then `advance` each frame; once the life is over, `reset` hides it and marks it finished, ready
 * to start again.
 */
package app.smoke

import rs.lib.mp.pixi.TextureImage
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * One puff of a [Smoke]: from the smoke's origin it flies out at the smoke's start angle (spread
 * by its spread factor), drifts with the smoke's wind force, grows and fades over its life, then
 * is finished and hidden.
 */
class Puff(private val image: TextureImage, private val smoke: Smoke) {
    private var startMs = 0L
    private var timeMs = 0L
    private var angle = 0.0
    private var size = 0f
    private var active = false
    /**
     * A new puff counts as finished until `start` is called.
     */
    private var finished = true

    init {
        image.visible = false
    }

    fun start(ms: Long) {
        startMs = ms
        timeMs = ms
        // The spread stays within ±45 × spreadFactor degrees. With startAngle -90, factor 1 and a
        // random 0.75, the angle is -67.5°.
        val spread = (Random.nextFloat() - 0.5f) * smoke.spreadFactor * 90f
        angle = (smoke.startAngle + spread) * PI / 180
        size = smoke.puffSizeRange.random()
        active = true
        finished = false
        image.visible = true
        place()
    }

    fun advance(ms: Long) {
        timeMs = ms
        // Time is recorded even while inactive, so placement resumes from the current time.
        if (!active) return
        place()
        if (timeMs - startMs >= lifeMs()) reset()
    }

    fun setTime(ms: Long) {
        timeMs = ms
    }

    fun setActive(value: Boolean) {
        active = value
    }

    fun reset() {
        active = false
        finished = true
        image.visible = false
    }

    fun isFinished(): Boolean = finished

    fun getY(): Float = image.y

    fun getScale(): Float = image.scaleX

    fun dispose() {
        image.parent?.removeChild(image)
        image.dispose()
    }

    /**
     * The life is durationMs plus (age − puffSpacing) / ageRate seconds, never below 1 ms, so
     * `place` never divides by zero.
     */
    private fun lifeMs(): Long = (smoke.durationMs + (smoke.age - smoke.puffSpacing) / smoke.ageRate * 1000f).toLong().coerceAtLeast(1L)

    private fun place() {
        val seconds = (timeMs - startMs) / 1000f
        val progress = ((timeMs - startMs).toFloat() / lifeMs()).coerceIn(0f, 1f)
        val distance = seconds * SPEED * smoke.scaleFactor
        // After 2 s at scaleFactor 1, angle 0 and windForce 0.5: distance 20, and x = 20 + 0.5 × 4
        // × 10 = 40.
        image.x = (cos(angle) * distance).toFloat() + smoke.windForce * seconds * seconds * SPEED
        image.y = (sin(angle) * distance).toFloat()
        // The scale goes from the start size to twice it, and the alpha from `smoke.age` down to
        // 0.
        image.scaleX = size * (1 + progress)
        image.scaleY = image.scaleX
        image.alpha = smoke.age * (1 - progress)
    }

    companion object {
        /**
         * Pixels a second that a puff flies at a scale factor of 1.
         */
        private const val SPEED = 10f
    }
}
