/*
 * Holds an optional target task that getTarget returns unchanged, possibly null.
 */
package rs.lib.mp.task

/**
 * A task that stands for another one, its target.
 */
open class ProxyTask(private val target: Task?) : Task() {
    fun getTarget(): Task? = target
}
