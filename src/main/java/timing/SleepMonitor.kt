/*
 * Recomputes the current segment whenever the moment changes, the segments are replaced or a
 * one-shot Timer fires. Each recompute re-arms that timer for a live moment. Until both a moment
 * and segments exist, update returns without touching the current segment.
 */
package timing

import c7.TimeUtils
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment
import time.Timer

/**
 * The value of a daily schedule at a moment's local time: [state] is the value of the last
 * segment begun by then (before the first segment, the last one of the day before). Each change
 * dispatches the new segment on [event]; a live moment is checked again when the next segment
 * begins.
 */
class SleepMonitor(moment: Moment? = null) {
    val event = EventDispatcher()

    val onChange: EventDispatcher get() = event

    private var moment: Moment? = null
    private var segments: List<SleepSegment> = emptyList()
    private var segment: SleepSegment? = null
    /**
     * Delay 0 and repeat count 1: it fires once per start, and update arms it again.
     */
    private val timer = Timer(0, 1)

    /**
     * The current segment's value; "" without segments or a moment.
     */
    val state: String get() = segment?.value ?: ""

    fun getCurrentValue(): String = state

    private val onMomentChange = EventListener<Any?> { update() }

    private val onTimer = EventListener<Timer> { update() }

    init {
        timer.onTick.add(onTimer)
        if (moment != null) setMoment(moment)
    }

    fun setSegments(value: List<SleepSegment>) {
        segments = value.sortedBy { it.hour }
        update()
    }

    fun setSchedule(value: List<SleepSegment>) = setSegments(value)

    fun setMoment(value: Moment) {
        moment?.onChange?.remove(onMomentChange)
        moment = value
        value.onChange.add(onMomentChange)
        update()
    }

    private fun update() {
        val moment = moment ?: return
        if (segments.isEmpty()) return
        val hour = TimeUtils.getHours(moment.getLocalTimeMs())
        // With segments at 7 "on" and 22 "sleep", at hour 3 no segment has begun yet, so the last
        // one of the day before, "sleep", holds.
        val current = segments.lastOrNull { it.hour <= hour } ?: segments.last()
        timer.stop()
        if (moment.isLive()) {
            // At hour 23 no later segment exists today, so the next start is 7 + 24 = 31, eight
            // hours away. The extra millisecond lands the tick just past the boundary.
            val next = segments.firstOrNull { it.hour > hour }?.hour ?: (segments.first().hour + 24)
            timer.delay = ((next - hour) * TimeUtils.HOUR_MILLISECONDS).toLong() + 1
            timer.reset()
            timer.start()
        }
        // Segments are compared by identity, so a new list of equal segments still dispatches.
        if (current === segment) return
        segment = current
        event.dispatch(current)
    }

    fun dispose() {
        moment?.onChange?.remove(onMomentChange)
        moment = null
        timer.dispose()
        event.removeAllListeners()
    }
}
