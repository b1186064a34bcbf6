package rs.lib.mp.task;

/**
 * A composite whose children run side by side.
 */
public class ParallelTask extends CompositeTask {
}
