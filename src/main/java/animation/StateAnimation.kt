/*
 * Keeps a looping clock for one named clip and fans out loop-complete events through dispatchers
 * kept per event type. Callers register listeners, then call advance with each frame's elapsed
 * time.
 */
package animation

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener

/**
 * A looping animation of an armature, [durationMs] long: [advance] moves its time on, and each
 * completed loop dispatches a "loopComplete" event to the listeners of that type.
 */
class StateAnimation(val name: String, val durationMs: Long) {
    /**
     * There is one dispatcher per event type, made on the first listener of that type. Removing a
     * listener from a type that was never registered does nothing.
     */
    private val dispatchers = HashMap<String, EventDispatcher>()

    /**
     * The time into the current loop.
     */
    var time = 0L
        private set

    fun addEventListener(type: String, listener: EventListener<Event>) {
        dispatchers.getOrPut(type) { EventDispatcher() }.add(listener)
    }

    fun removeEventListener(type: String, listener: EventListener<Event>) {
        dispatchers[type]?.remove(listener)
    }

    /**
     * Rewinds to the loop's start without dispatching anything.
     */
    fun reset() {
        time = 0L
    }

    fun advance(deltaMs: Long) {
        time += deltaMs
        // The loop repeats so that a long step fires one event per completed loop. With 2000 ms
        // loops, time 1500 and a 4800 ms step, time ends at 300 after three events.
        while (time >= durationMs) {
            time -= durationMs
            dispatchers[LOOP_COMPLETE]?.dispatch(Event(LOOP_COMPLETE))
        }
    }

    companion object {
        const val LOOP_COMPLETE = "loopComplete"
    }
}
