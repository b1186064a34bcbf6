package core

import c7.Ticker

/**
 * Advances the world once a frame: the stage calls [updateWorld] with the time of the frame, and
 * the world's [ticker] ticks by the time since the previous frame.
 */
class AppLoop {
    val ticker = Ticker()
    private var lastTimeMs = -1L

    /**
     * @param startTime when the stage started, in milliseconds
     * @param timeSec seconds since then
     */
    fun updateWorld(startTime: Long, timeSec: Float) {
        val timeMs = startTime + (timeSec * 1000).toLong()
        // The first frame, and a clock that went back, tick by 0.
        val delta = if (lastTimeMs < 0) 0L else (timeMs - lastTimeMs).coerceAtLeast(0)
        lastTimeMs = timeMs
        ticker.tick(delta)
    }
}
