/*
 * Runs a subclass's doRun() on a chosen thread, synchronously when start() is already on that
 * thread and posted otherwise. A thread that is not a ThreadController is always posted to, since
 * only a controller can say which thread is current.
 */
package rs.lib.mp.task;

import kotlin.Unit;
import rs.lib.mp.thread.TaskThread;
import rs.lib.mp.thread.ThreadController;

/**
 * A task whose work, doRun(), runs on a given thread: at once when started there, else posted to
 * it. It finishes with success after doRun() unless doRun() finished it.
 */
public abstract class DisplayObject extends BaseTask {
   private final TaskThread thread;

   public DisplayObject(TaskThread thread) {
      this.thread = thread;
   }

   protected abstract void doRun();

   @Override
   protected void doStart() {
      if (thread instanceof ThreadController && ((ThreadController) thread).isCurrentThread()) {
         run();
      } else {
         thread.post(() -> {
            run();
            return Unit.INSTANCE;
         });
      }
   }

   private void run() {
      // The task may have been cancelled while the post was waiting, and then doRun is skipped.
      if (isFinished()) {
         return;
      }
      doRun();
      // doRun may finish the task itself, for example with errorFinish; done() is called only if
      // it did not.
      if (!isFinished()) {
         done();
      }
   }
}
