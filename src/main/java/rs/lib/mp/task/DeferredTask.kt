/*
 * Defers both making and running the real task to a given thread, then mirrors that task's outcome
 * as its own. The factory is called only inside the posted block, so no task exists until the
 * thread runs it, and cancelling before then means none is ever made.
 */
package rs.lib.mp.task

import rs.lib.mp.thread.TaskThread

/**
 * Makes its task on [thread] when started, runs it and finishes as it does.
 */
class DeferredTask(private val thread: TaskThread, private val factory: () -> Task) : Task() {
    private var target: Task? = null

    override fun doStart() {
        thread.post {
            // A cancel that lands before the thread runs this block leaves the factory uncalled.
            if (isFinished) return@post
            val task = factory()
            target = task
            task.onFinishSignal.add { e: TaskEvent ->
                when {
                    task.error != null -> errorFinish(task.error)
                    // If the target was cancelled by this task's own doCancel, this cancel()
                    // returns at once because cancelled is already set.
                    task.isCancelled -> cancel()
                    else -> done()
                }
            }
            task.start()
        }
    }

    override fun doCancel() {
        target?.let { if (!it.isFinished) it.cancel() }
    }
}
