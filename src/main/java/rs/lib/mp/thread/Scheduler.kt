package rs.lib.mp.thread

/**
 * Scheduler of a task thread (TaskThread.getScheduler).
 */
interface Scheduler
