/*
 * Derives a gusting wind speed from the landscape context's wind and reports each change through
 * onChange. attach() subscribes to the context's ticker and computes the speed once. Ticks advance
 * the gust clock only while play is set, and dispose() unsubscribes.
 */
package wind

import landscape.LandscapeContext
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import kotlin.math.PI
import kotlin.math.sin

/**
 * The wind of a landscape: the speed of the moment's weather, in gusts up to a quarter stronger
 * or weaker, that change on the landscape's ticker while it plays. [onChange] tells of each
 * change.
 */
class WindModel {
    val onChange = EventDispatcher()
    private var context: LandscapeContext? = null
    private var play = false
    private var elapsedMs = 0L

    /**
     * Metres a second.
     */
    @get:JvmName("speedProperty")
    var speed = 0f
        private set

    fun getSpeed(): Float = speed

    private val onTick = EventListener<Long> { dt ->
        if (play) {
            elapsedMs += dt
            update()
        }
    }

    fun attach(context: LandscapeContext) {
        this.context = context
        context.ticker.onTick.add(onTick)
        update()
    }

    fun setPlay(value: Boolean) {
        play = value
    }

    private fun update() {
        // Returns with no change when not attached; the sign of the context's wind is dropped.
        val base = kotlin.math.abs(context?.windSpeed() ?: return)
        val t = elapsedMs / 1000.0
        // Waves of 7 s and 2.3 s sum to at most 1.5 in size, so dividing by 1.5 and scaling by
        // 0.25 keeps the gust within ±25%; at t = 0 the speed equals the base.
        val gust = (sin(2 * PI * t / 7.0) + 0.5 * sin(2 * PI * t / 2.3)) / 1.5 * 0.25
        val value = (base * (1 + gust)).toFloat()
        if (value == speed) return
        speed = value
        onChange.dispatch(this)
    }

    fun dispose() {
        context?.ticker?.onTick?.remove(onTick)
        context = null
    }
}
