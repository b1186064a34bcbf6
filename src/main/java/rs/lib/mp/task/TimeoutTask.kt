/*
 * Bounds the wait for a task with a timer on the main thread controller, whichever thread the task
 * itself uses. Whichever comes first wins: the task's finish, or the timer. For example, with
 * timeoutMs 3000 and a task needing 5 s, this finishes with success at 3 s, and the task's later
 * finish is then ignored.
 */
package rs.lib.mp.task

import p5.Platform
import rs.lib.mp.event.EventListener

/**
 * Waits for a task, starting it if need be, at most the timeout (ms): it finishes when the task
 * does (failing with its error), or when the time is up, leaving the task running.
 */
class TimeoutTask(private val timeoutMs: Long, val task: Task) : Task() {
    /**
     * Ends with success, not an error, when time runs out.
     */
    private val onTimeout = { if (!isFinished) done() }

    private val onTaskFinish = EventListener<TaskEvent?> {
        Platform.getMainThreadController().cancel(onTimeout)
        if (!isFinished) {
            val error = task.error
            // A task cancelled without an error counts as success here.
            if (error != null) errorFinish(error) else done()
        }
    }

    override fun doStart() {
        // The listener is added before start(), so a task that finishes synchronously inside
        // start() is still caught.
        task.onFinishSignal.add(onTaskFinish)
        if (!task.isStarted) task.start()
        if (task.isFinished) {
            // Covers a task that had already finished before this one started, whose signal will
            // not fire again; if the listener already ran, the isFinished check makes this call do
            // nothing.
            onTaskFinish.onEvent(null)
            return
        }
        Platform.getMainThreadController().postDelayed(onTimeout, timeoutMs)
    }

    override fun doCancel() {
        Platform.getMainThreadController().cancel(onTimeout)
        task.onFinishSignal.remove(onTaskFinish)
    }
}
