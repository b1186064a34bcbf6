/*
 * A fun interface, so a lambda converts to a listener directly.
 */
package rs.lib.mp.event

/**
 * Receives the values that an [EventDispatcher] dispatches.
 */
fun interface EventListener<in T> {
    fun onEvent(value: T)
}
