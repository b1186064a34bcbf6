/*
 * Coalesces repeated requests into one run of an action on a thread's next turn. The pending flag
 * is both the guard against posting twice and the condition checked when the post runs. For
 * example, three schedule() calls before the turn post once and run the action once.
 */
package rs.lib.mp.thread

import p5.Platform

/**
 * Runs a function once on a thread at its next turn, however many times it was scheduled before
 * that.
 */
open class DeferredAction(
    private val action: () -> Unit,
    val name: String,
    thread: ThreadController? = null
) {
    /**
     * Without a thread argument, the thread comes from Platform.createTaskThread().
     */
    private val thread: ThreadController = thread ?: Platform.createTaskThread()
    private var pending = false
    private var disposed = false
    private val run: () -> Unit = {
        if (pending && !disposed) {
            // Cleared before the action runs, so the action can schedule itself again for the
            // following turn.
            pending = false
            action()
        }
    }

    fun schedule() {
        // Once disposed, schedule() never posts again.
        if (pending || disposed) return
        pending = true
        thread.post(run)
    }

    fun cancel() {
        if (!pending) return
        pending = false
        // The run lambda also checks pending, so clearing pending here stops the action even if
        // the removal from the thread is too late.
        thread.remove(run)
    }

    fun dispose() {
        cancel()
        disposed = true
    }

    override fun toString(): String = "DeferredAction($name)"
}

/**
 * A deferred validation: invalidate() and schedule() both ask for one run of the function at the
 * thread's next turn.
 */
class ValidationAction(action: () -> Unit, name: String) : DeferredAction(action, name) {
    /**
     * Another name for schedule(), with the same coalescing.
     */
    fun invalidate() = schedule()
}
