/*
 * Subclasses supply the work; the scheduler passes whether the task was cancelled.
 */
package timer

/**
 * A task that a [SoundScheduler] runs after its delay (ms): with cancel false, or with cancel
 * true when it is cancelled first.
 */
abstract class ScheduledTask(val delayMs: Long) {
    abstract fun run(cancel: Boolean)
}
