/*
 * Narrows the inherited dispatcher so that Kotlin callers can pass a lambda whose parameter is
 * typed as TaskEvent. Each method forwards to the dispatcher's method of the same name. @JvmName
 * gives each one a distinct name as seen from Java, so Java callers still reach the inherited add,
 * addOnce and remove.
 */
package rs.lib.mp.task

import rs.lib.mp.event.EventDispatcher

/**
 * The dispatcher of a task's start, progress and finish: its function listeners take the
 * [TaskEvent], so that an untyped lambda's parameter is the event.
 */
class TaskSignal : EventDispatcher() {
    @JvmName("addTaskListener") fun add(listener: (TaskEvent) -> Unit) = super.add(listener)
    @JvmName("addOnceTaskListener") fun addOnce(listener: (TaskEvent) -> Unit) = super.addOnce(listener)
    @JvmName("removeTaskListener") fun remove(listener: (TaskEvent) -> Unit) = super.remove(listener)
}
