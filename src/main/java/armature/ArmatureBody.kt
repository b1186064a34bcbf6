/*
 * Keeps the animations by name and picks one as current. On each ticker tick it advances that
 * animation and tilts the quad to match.
 */
package armature

import animation.StateAnimation
import c7.Ticker
import kotlin.math.PI
import kotlin.math.sin
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColoredQuad

/**
 * An armature character: a placeholder figure that sways with the animation it plays. Once
 * playing, the ticker advances the current animation while animation is enabled.
 */
class ArmatureBody(private val ticker: Ticker, animations: List<StateAnimation>) {
    val view = ColoredQuad()
    /**
     * associateBy keeps the last animation when a name repeats.
     */
    private val animations = animations.associateBy { it.name }
    private var current: StateAnimation? = null
    private var playing = false
    private var enabled = true

    private val onTick = EventListener<Long> {
        val animation = current ?: return@EventListener
        if (!enabled) return@EventListener
        animation.advance(ticker.delta)
        // Sways up to 0.1 radian each way once per animation duration. At a quarter of the
        // duration the sine is 1, so the rotation is 0.1.
        view.rotation = 0.1f * sin(2 * PI * animation.time / animation.durationMs).toFloat()
    }

    init {
        view.setSize(WIDTH, HEIGHT)
        view.pivotX = WIDTH / 2
        // A pivot at the bottom centre makes the quad sway about its base.
        view.pivotY = HEIGHT
        view.color = 0x26a69a
    }

    fun setAnimationName(name: String) {
        val animation = checkNotNull(animations[name]) { "animation missing, name=$name" }
        // Choosing the current animation again keeps its time; choosing a different one restarts
        // it.
        if (animation !== current) animation.reset()
        current = animation
    }

    fun play() {
        // Repeated calls add the listener only once. dispose clears the flag, so play can add it
        // again later.
        if (playing) return
        playing = true
        ticker.onTick.add(onTick)
    }

    fun setAnimationEnabled(value: Boolean) {
        enabled = value
    }

    fun findAnimation(name: String): StateAnimation? = animations[name]

    fun dispose() {
        ticker.onTick.remove(onTick)
        playing = false
    }

    companion object {
        const val WIDTH = 18f
        const val HEIGHT = 44f
    }
}
