package rs.lib.mp.task;

/**
 * Base of tasks that do their own work in doStart(), or in child tasks that they add.
 */
public abstract class BaseTask extends CompositeTask {
}
