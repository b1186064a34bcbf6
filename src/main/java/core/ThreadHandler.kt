package core

/**
 * Handler that a task thread is given (TaskThread.setHandler).
 */
interface ThreadHandler
