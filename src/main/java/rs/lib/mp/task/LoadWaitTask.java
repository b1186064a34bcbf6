/*
 * Turns another task's finish into a success of its own, whatever that task's outcome was. The
 * listener is added in doStart and removed in doFinish, so it is detached whether this task
 * completes or is cancelled.
 */
package rs.lib.mp.task;

import rs.lib.mp.event.EventListener;

/**
 * Waits for another task (the watcher) to finish, starting it if needed; finishes with success
 * whatever the watcher's outcome.
 */
public class LoadWaitTask extends Task {
   private final Task watcher;
   private final EventListener<Object> onWatcherFinish = e -> done();

   public LoadWaitTask(Task watcher) {
      this.watcher = watcher;
   }

   @Override
   protected void doStart() {
      if (watcher.isFinished()) {
         done();
         return;
      }
      watcher.getOnFinishSignal().add(onWatcherFinish);
      // If the watcher is already running, this start() returns at once and only the listener
      // takes effect.
      watcher.start();
   }

   @Override
   protected void doFinish(TaskEvent e) {
      watcher.getOnFinishSignal().remove(onWatcherFinish);
   }
}
