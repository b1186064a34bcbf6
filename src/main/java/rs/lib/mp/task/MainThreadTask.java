/*
 * Builds a task through a TaskBuilder on the given controller's thread, inline if already there,
 * and mirrors the built task's outcome. getTask() stays null until the build has run. A cancel
 * reaching this task before the build means the builder is never called. A cancel afterwards is
 * passed down to the built task.
 */
package rs.lib.mp.task;

import kotlin.Unit;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.thread.ThreadController;

/**
 * Builds a task on the given thread and runs it there, finishing as it does: with its error, or
 * cancelled. Cancelling this task cancels the built one.
 */
public class MainThreadTask extends Task {
   private final ThreadController thread;
   private final TaskBuilder builder;
   private Task task;

   public MainThreadTask(ThreadController thread, TaskBuilder builder) {
      this.thread = thread;
      this.builder = builder;
   }

   /**
    * The task built, once this task started.
    */
   public Task getTask() {
      return task;
   }

   @Override
   protected void doStart() {
      thread.runOrPost(() -> {
         if (isFinished()) {
            return Unit.INSTANCE;
         }
         Task built = builder.build();
         task = built;
         built.getOnFinishSignal().add((EventListener<TaskEvent>) e -> {
            // Guards against a finish of the built task arriving after this task already ended.
            if (isFinished()) {
               return;
            }
            // Cancellation is checked before the error here, so a built task that was cancelled
            // makes this one cancelled even if it also holds an error.
            if (built.isCancelled()) {
               cancel();
            } else if (built.getError() != null) {
               errorFinish(built.getError());
            } else {
               done();
            }
         });
         built.start();
         return Unit.INSTANCE;
      });
   }

   @Override
   protected void doCancel() {
      if (task != null && !task.isFinished()) {
         task.cancel();
      }
   }
}
