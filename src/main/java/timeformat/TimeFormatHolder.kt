/*
 * Keeps one shared TimeFormat for the whole program, starting at "H:mm:ss"; its three getters
 * return the same object.
 */
package timeformat

import rs.lib.mp.event.EventDispatcher

/**
 * The program's clock format; dispatches [changeEvent] when it changes.
 */
object TimeFormatHolder {
    @JvmField
    val changeEvent = EventDispatcher()

    private var timeFormat = TimeFormat("H:mm:ss")

    @JvmStatic
    fun setTimeFormat(format: TimeFormat) {
        // An equal pattern counts as no change, so nothing is stored and nothing is dispatched.
        if (format.pattern == timeFormat.pattern) return
        timeFormat = format
        changeEvent.dispatch(format)
    }

    @JvmStatic fun getTimeFormat(): TimeFormat = timeFormat
    @JvmStatic fun get(): TimeFormat = timeFormat
    @JvmStatic fun formatter(): TimeFormat = timeFormat
}
