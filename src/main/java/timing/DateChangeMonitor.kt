/*
 * Listens to a Moment and compares its localDayStartMs with the last value seen, dispatching only
 * when that day start differs.
 */
package timing

import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment

/**
 * Tells ([onChange]) when the local date of a moment changes.
 */
class DateChangeMonitor(private val moment: Moment) {
    val onChange = EventDispatcher()
    private var dayStart = moment.localDayStartMs

    private val momentListener = EventListener<Any?> {
        val start = moment.localDayStartMs
        if (start != dayStart) {
            dayStart = start
            onChange.dispatch(moment)
        }
    }

    init {
        moment.onChange.add(momentListener)
    }

    /**
     * Only detaches from the moment; onChange keeps its listeners.
     */
    fun dispose() {
        moment.onChange.remove(momentListener)
    }
}
