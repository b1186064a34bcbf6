package rs.lib.mp.task

/**
 * The task that waits for another, under the name that the landscapes call it.
 */
typealias WaitForTask = LoadWaitTask
