/*
 * Supplies a fresh task on each call, which MainThreadTask uses to build its task on its thread.
 */
package rs.lib.mp.task;

/**
 * Makes a new task each time it is asked.
 */
public interface TaskBuilder {
   Task build();
}
