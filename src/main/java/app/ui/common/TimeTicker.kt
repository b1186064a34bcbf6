/*
 * Fires tickEvent once per wall-clock minute while started, half a second past each minute
 * boundary. start schedules the first tick, tickAction fires and then schedules itself again, and
 * stop cancels the pending action. Calling start twice in a row, or stop without start, fails the
 * check.
 */
package app.ui.common

import c7.TimeUtils
import p5.Log
import p5.Platform
import rs.lib.mp.event.DispatchEvent

class TimeTicker {
    private var started = false

    @JvmField
    val tickEvent = DispatchEvent()

    fun isStarted() = started

    fun start() {
        Log.debug(TAG, "start")

        check(!started)
        if (started) {
            return
        }
        started = true
        scheduleNextTick()
    }

    fun stop() {
        Log.debug(TAG, "stop")

        check(started)
        if (!started) {
            return
        }
        started = false
        Platform.getThreadController().cancel(tickAction)
    }

    // Schedules the next tick half a second after the next full minute
    private fun scheduleNextTick() {
        val time = Platform.currentTimeMillis()
        // For example, at 12:00:42.300 the truncated time is 12:00:00.000, so the next tick is at
        // 12:01:00.500, a delay of 18200 ms.
        val nextTime = TimeUtils.truncateToMinute(time) + 60000 + 500
        val delay = nextTime - time
        Log.debug(TAG, "queueNextTick: next after " + delay + " ms")
        Platform.getThreadController().postDelayed(tickAction, delay)
    }

    private val tickAction = {
        Log.debug(TAG, "onTick")

        if (started) {
            // The started check drops a tick that was already queued when stop ran.
            tickEvent.fire()
            scheduleNextTick()
        }
    }

    companion object {
        private const val TAG = "TimeTicker"
    }
}
