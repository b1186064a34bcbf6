package rs.lib.mp.task;

/**
 * Base of tasks that do their own work in doStart().
 */
public abstract class BaseTask extends Task {
}
