/*
 * Runs child tasks together and finishes itself once every child has finished, carrying the first
 * child error it saw. The composite listens to each child's finish signal through one shared
 * listener, childFinish, which records any child error and then calls checkComplete. checkComplete
 * is the only path to the composite's own done() or errorFinish(). A composite with no children
 * finishes with success as soon as it starts.
 */
package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;
import rs.lib.mp.event.EventListener;

/**
 * A task made of child tasks, which run side by side. It finishes when every child has finished:
 * with the first error of a child, else with success. Children added while it runs start at
 * once (those added by doInit start with the rest), and keep it running until they finish.
 */
public class CompositeTask extends Task {
   private final ArrayList<Task> children = new ArrayList<>();
   /**
    * The one listener shared by all children; it reads the finished child from the event rather
    * than from a closure.
    */
   private final EventListener<Object> childFinish = e -> onChildFinish(((TaskEvent) e).getTask());
   /**
    * False until doStart runs, so children added earlier, in doInit for example, are started by
    * doStart's loop and not twice.
    */
   private boolean childrenStarted;

   public List<Task> getChildren() {
      return children;
   }

   public void add(Task task) {
      // Adding the same task twice does nothing: no second listener and no second start.
      if (children.contains(task)) {
         return;
      }
      children.add(task);
      task.setParent(this);
      task.getOnFinishSignal().add(childFinish);
      if (isRunning() && childrenStarted) {
         task.start();
      }
   }

   public void remove(Task task) {
      if (!children.remove(task)) {
         return;
      }
      task.getOnFinishSignal().remove(childFinish);
      task.setParent(null);
      // Removing the last unfinished child can complete the composite here.
      checkComplete();
   }

   @Override
   protected void doStart() {
      childrenStarted = true;
      // Iterates over a copy because a child that finishes during start() can add or remove
      // children; such a child can also finish the composite, which the isRunning check catches.
      for (Task child : new ArrayList<>(children)) {
         if (!isRunning()) {
            return;
         }
         child.start();
      }
      checkComplete();
   }

   @Override
   protected void doCancel() {
      for (Task child : new ArrayList<>(children)) {
         if (!child.isFinished()) {
            // The listener is detached before cancelling, so a child's finish can't reach
            // checkComplete and call done() while this task's cancel is still in progress.
            child.getOnFinishSignal().remove(childFinish);
            child.cancel();
         }
      }
   }

   @Override
   protected void doRetry(boolean manual) {
      for (Task child : new ArrayList<>(children)) {
         if (child.getError() != null) {
            // Only failed children are retried; a child that succeeded or was cancelled counts as
            // finished and stays so.
            child.retry(manual);
         }
      }
      checkComplete();
   }

   private void onChildFinish(Task child) {
      // The first child error wins, and the composite still waits for the remaining children
      // before it finishes with it.
      if (child.getError() != null && getError() == null) {
         setError(child.getError());
      }
      checkComplete();
   }

   private void checkComplete() {
      if (!isRunning()) {
         return;
      }
      for (Task child : children) {
         if (!child.isFinished()) {
            return;
         }
      }
      if (getError() != null) {
         errorFinish(getError());
      } else {
         done();
      }
   }

   @Override
   public void dispose() {
      if (isDisposed()) {
         return;
      }
      super.dispose();
      for (Task child : new ArrayList<>(children)) {
         child.dispose();
      }
      children.clear();
   }
}
