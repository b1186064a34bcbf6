/*
 * Adds to CompositeTask a way to queue tasks one after another: tasks given the mode "successive"
 * go into one private Sequence, which is itself a single child. Every other mode, null included,
 * adds the task as an ordinary child. The group therefore finishes when its ordinary children and
 * the whole sequence have all finished.
 */
package rs.lib.mp.task;

import java.util.ArrayList;

/**
 * A group of tasks that run side by side and finish together. Tasks added "successive" run one
 * after another, as one member of the group, and stop at the first that fails.
 */
public class TaskGroup extends CompositeTask {
   private Sequence sequence;

   public void add(Task task, boolean unused, String mode) {
      if (!"successive".equals(mode)) {
         add(task);
         return;
      }
      // The sequence is made for the first successive task and reused, so all successive tasks of
      // the group share one order.
      if (sequence == null) {
         sequence = new Sequence();
         add(sequence);
      }
      // Tasks in the sequence are not children of the group, so they get no parent and are not
      // disposed with it.
      sequence.tasks.add(task);
   }

   private static class Sequence extends Task {
      final ArrayList<Task> tasks = new ArrayList<>();
      private int index;

      @Override
      protected void doStart() {
         next();
      }

      private void next() {
         // The size is read at each step, so tasks appended before the sequence reaches its end
         // still run; an empty sequence succeeds at once.
         if (index >= tasks.size()) {
            done();
            return;
         }
         Task task = tasks.get(index++);
         task.getOnFinishSignal().addOnce((TaskEvent e) -> {
            // Error is checked before cancel, so a task that failed stops the sequence with that
            // error, and later tasks never start.
            if (task.getError() != null) {
               errorFinish(task.getError());
            } else if (task.isCancelled()) {
               cancel();
            } else {
               next();
            }
            return kotlin.Unit.INSTANCE;
         });
         task.start();
      }

      @Override
      protected void doCancel() {
         for (Task task : tasks) {
            // Only tasks already started are cancelled; later ones never start, because the
            // sequence is by then finished.
            if (task.isStarted() && !task.isFinished()) {
               task.cancel();
            }
         }
      }
   }
}
