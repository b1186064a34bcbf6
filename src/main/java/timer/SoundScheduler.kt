/*
 * Keeps one posted main-thread action per pending task, so each task can be found and cancelled by
 * key.
 */
package timer

import p5.Platform

/**
 * Runs scheduled sound tasks on the main thread after their delays.
 */
class SoundScheduler {
    private val pending = HashMap<ScheduledTask, () -> Unit>()

    fun schedule(task: ScheduledTask) {
        // Rescheduling a task that is still pending first runs it with cancel true.
        cancel(task)
        val action = {
            pending.remove(task)
            task.run(false)
        }
        pending[task] = action
        Platform.getMainThreadController().postDelayed(action, task.delayMs)
    }

    /**
     * A pending task is dropped and told so; one that ran or was never scheduled is left alone.
     */
    fun cancel(task: ScheduledTask) {
        val action = pending.remove(task) ?: return
        Platform.getMainThreadController().cancel(action)
        task.run(true)
    }

    /**
     * Cancels every pending task.
     */
    fun dispose() {
        // Copies the keys first, because cancel removes entries while the loop runs.
        for (task in ArrayList(pending.keys)) cancel(task)
    }
}
