/*
 * Gathers functions to run together on a controller's thread, posting at most one flush per batch.
 * flushPosted is cleared when the posted flush runs, so the next add() after that posts again.
 */
package rs.lib.mp.thread

/**
 * Tasks collected to run together on the controller's thread: at its next turn, or earlier
 * through [flush].
 */
class TaskQueue(private val controller: ThreadController) {
    private var tasks = ArrayList<() -> Unit>()
    private var flushPosted = false
    private var disposed = false
    private val flushAction: () -> Unit = {
        flushPosted = false
        flush()
    }

    fun add(task: () -> Unit) {
        if (disposed) return
        tasks.add(task)
        if (!flushPosted) {
            flushPosted = true
            // Only the first add of a batch posts; later adds join the same batch.
            controller.post(flushAction)
        }
    }

    /**
     * Runs the queued tasks in order; tasks they queue run in the next flush.
     */
    fun flush() {
        // flush() must run on the controller's thread even when called directly; otherwise it
        // throws.
        controller.assertThread()
        if (tasks.isEmpty()) return
        val current = tasks
        // The list is swapped before running, so tasks added during this flush wait for the next
        // one instead of extending this loop.
        tasks = ArrayList()
        current.forEach { it() }
    }

    fun dispose() {
        // After dispose, add() ignores new tasks, and a pending flush is taken back.
        disposed = true
        tasks.clear()
        if (flushPosted) controller.removeCallbacks(flushAction)
    }
}
