/*
 * A composite load that stamps its start time on init and gives the built landscape to the context
 * only if every required child succeeded. Optional children are wrapped, so their outcome never
 * reaches the composite's result.
 */
package landscape

import p5.Platform
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

/**
 * Loads the landscape of an id for a context. Subclasses make the [landscape] in doInit and add
 * the tasks that load it; once they all succeed, the context shows it.
 */
abstract class LandscapeLoadTask(val context: LandscapeContext, var landscapeId: String) : CompositeTask() {
    lateinit var landscape: Landscape

    /**
     * When the load started, in milliseconds.
     */
    var startMs = 0L
        private set

    /**
     * Adds a child task; the error of an optional child does not fail the load.
     */
    fun add(task: Task, isOptional: Boolean) {
        if (!isOptional) {
            add(task)
            return
        }
        // The wrapper ends through done() when the wrapped task finishes, whatever the result, so
        // the composite sees only the wrapper.
        add(object : Task() {
            override fun doStart() {
                // The listener is added before start, so a task that finishes at once still ends
                // the wrapper.
                task.onFinishSignal.add(EventListener<TaskEvent> { done() })
                task.start()
            }
        })
    }

    override fun doInit() {
        startMs = Platform.getTime()
    }

    override fun doFinish(event: TaskEvent) {
        // The isInitialized check keeps a subclass that never made a landscape from throwing here;
        // a failed or cancelled load leaves the context's landscape as it was.
        if (isSuccess && ::landscape.isInitialized) context.setLandscape(landscape)
    }
}
