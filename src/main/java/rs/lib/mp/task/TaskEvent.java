/*
 * Carries a task life-cycle type string and, optionally, the task it concerns. Task creates one
 * with itself for START, PROGRESS and FINISH, but the one-argument constructor leaves the task
 * null until setTask is called.
 */
package rs.lib.mp.task;

import rs.lib.mp.event.Event;

/**
 * An event of a task's life: start, progress or finish.
 */
public class TaskEvent extends Event {
   public static final String START = "start";
   public static final String PROGRESS = "progress";
   public static final String FINISH = "finish";

   private Task task;

   public TaskEvent(String type) {
      super(type);
   }

   public TaskEvent(String type, Task task) {
      super(type);
      this.task = task;
   }

   public Task getTask() {
      return task;
   }

   public void setTask(Task task) {
      this.task = task;
   }

   /**
    * Returns the START constant itself, not a new event.
    */
   public static String start() {
      return START;
   }
}
