package rs.lib.mp.task;

/**
 * A group of tasks that run side by side and finish together.
 */
public class TaskGroup extends CompositeTask {
}
