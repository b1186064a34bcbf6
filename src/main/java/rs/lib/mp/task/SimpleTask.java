package rs.lib.mp.task;

/**
 * A task whose work is done elsewhere; it finishes when done() is called.
 */
public class SimpleTask extends Task {
}
