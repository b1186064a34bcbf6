/*
 * Binds a task thread to the thread that constructed it, with most TaskThread, Scheduler and Clock
 * members reduced to a few abstract operations. posting becomes postDelayed, removal becomes
 * removeCallbacks, running pending work becomes tick, and queueing goes to the task queue. The
 * class itself only stores flags for disposed, running and paused; subclasses run the loop and
 * keep the delayed tasks.
 */
package rs.lib.mp.thread

import core.ThreadHandler
import core.ThreadRunnable
import rs.lib.mp.event.EventDispatcher
import timing.Clock

/**
 * A [TaskThread] bound to the thread that created it: tasks are posted to it from anywhere and
 * run on that thread. Subclasses keep the queue of delayed tasks.
 */
abstract class ThreadController : TaskThread, Scheduler, Clock {
    /**
     * The constructing thread, so a controller must be made on the thread it is meant to serve.
     */
    private val thread: Thread = Thread.currentThread()
    private var disposed = false
    private var running = false
    private var paused = false
    private var handler: ThreadHandler? = null
    private val events = EventDispatcher()

    fun getThread(): Thread = thread

    fun isDisposed(): Boolean = disposed

    fun setDisposed(disposed: Boolean) {
        this.disposed = disposed
    }

    /**
     * Compares thread identity, not name.
     */
    fun isCurrentThread(): Boolean = Thread.currentThread() === thread

    abstract fun removeCallbacks(lambda: () -> Unit)

    /**
     * Dispatches after each [tick].
     */
    abstract fun getOnTick(): EventDispatcher

    /**
     * Tasks that [queue] collects, run together at the next turn of the loop or on flush().
     */
    abstract fun getTaskQueue(): TaskQueue

    abstract override fun postDelayed(task: () -> Unit, delayMs: Long)

    /**
     * Runs the task at once on this thread, otherwise posts it.
     */
    abstract fun runOrPost(lambda: () -> Unit)

    /**
     * Runs the tasks that are due.
     */
    abstract fun tick()

    abstract override fun dispose()

    /**
     * A delay of 0 means due at the next turn, after tasks already due.
     */
    override fun post(task: () -> Unit) = postDelayed(task, 0)

    /**
     * Gives the task a run time of 0, so it is due before every task already posted.
     */
    override fun postFront(task: () -> Unit) = postDelayed(task, -System.currentTimeMillis())

    override fun remove(task: () -> Unit) = removeCallbacks(task)

    /**
     * cancel and remove both go to removeCallbacks, so they behave the same.
     */
    fun cancel(task: () -> Unit) = removeCallbacks(task)

    fun execute(task: () -> Unit) = runOrPost(task)

    fun execute(task: ThreadRunnable) = runOrPost { task.run() }

    fun queue(task: () -> Unit) = getTaskQueue().add(task)

    /**
     * Returns the same queue as getTaskQueue; there is no separate timer queue.
     */
    fun getTimerQueue(): TaskQueue = getTaskQueue()

    /**
     * Throws unless called on this controller's thread (a disposed controller lets any thread by).
     */
    override fun assertThread() {
        // Once disposed, the check passes on any thread, so teardown code can run from elsewhere.
        if (!isCurrentThread() && !disposed) {
            throw IllegalStateException("Bad thread, expected ${thread.name}, current=${Thread.currentThread().name}")
        }
    }

    fun checkThread() = assertThread()

    override fun runPending() = tick()

    /**
     * The controller serves as its own scheduler and clock, and getClockTime returns the same
     * object as getClock.
     */
    override fun getScheduler(): Scheduler = this

    override fun getClock(): Clock = this

    override fun getClockTime(): Clock = this

    override fun setHandler(handler: ThreadHandler?) {
        this.handler = handler
    }

    override fun getEvents(): EventDispatcher = events

    /**
     * Always false, whatever is pending.
     */
    override fun isBusy(): Boolean = false

    override fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    fun isPaused(): Boolean = paused

    /**
     * Reflects only start() and stop(); tick() does not read it.
     */
    override fun isRunning(): Boolean = running

    override fun start() {
        running = true
    }

    override fun stop() {
        running = false
    }
}
