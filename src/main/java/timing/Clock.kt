package timing

/**
 * Time source of a task thread (TaskThread.getClock).
 */
interface Clock
