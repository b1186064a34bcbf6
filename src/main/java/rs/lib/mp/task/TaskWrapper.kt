/*
 * Gives a task its own copy of another task's outcome. By default it starts the target; as a
 * watcher it only listens while someone else runs it. In both modes it takes the target's error
 * first, then its cancellation, and otherwise finishes with success.
 */
package rs.lib.mp.task

import rs.lib.mp.event.EventListener

/**
 * A task that finishes with its target: it starts the target, or as a watcher only waits for the
 * target that someone else runs.
 */
class TaskWrapper(private val task: Task) : ProxyTask(task) {
    /**
     * Must be set before start() to take effect, since doStart reads it once.
     */
    private var watcher = false

    private val targetFinish = EventListener<Any?> { onTargetFinish() }

    fun setWatcher(value: Boolean) {
        watcher = value
    }

    override fun doStart() {
        // A target that finished before the wrapper started will never fire its signal again, so
        // its outcome is copied at once.
        if (task.isFinished) {
            onTargetFinish()
            return
        }
        task.onFinishSignal.add(targetFinish)
        if (!watcher) task.start()
    }

    override fun doCancel() {
        // Cancelling only detaches this wrapper; the target is not cancelled and keeps running.
        task.onFinishSignal.remove(targetFinish)
    }

    private fun onTargetFinish() {
        // The listener is detached first, so a retried target can't finish the wrapper a second
        // time.
        task.onFinishSignal.remove(targetFinish)
        val error = task.error
        if (error != null) errorFinish(error) else if (task.isCancelled) cancel() else done()
    }
}

/**
 * A task that finishes when its owner calls done().
 */
typealias ManualTask = SimpleTask
