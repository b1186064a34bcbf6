/*
 * Lists running file tasks and holds one disk task; each task leaves the list when its finish
 * signal fires, and the disk task reads as null once finished.
 */
package rs.lib.mp.file

import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

/**
 * Keeps track of the tasks that work on the program's files.
 */
object FileManager {
    val current: FileManager get() = this

    private val tasks = ArrayList<Task>()

    /**
     * A task that must finish before files are used (such as a move of the files folder), while
     * one runs.
     */
    private var diskTask: Task? = null

    fun getDiskTask(): Task? = diskTask?.takeIf { !it.isFinished }

    fun setDiskTask(task: Task?) {
        diskTask = task
    }

    /**
     * Lists the task until it finishes.
     */
    fun register(task: Task) {
        // Finished or already listed tasks are skipped, so a task is listed at most once.
        if (task.isFinished || task in tasks) return
        tasks.add(task)
        // addOnce drops this listener after its first call, so nothing is left registered on the
        // task.
        task.onFinishSignal.addOnce(EventListener<TaskEvent> { tasks.remove(task) })
    }
}
