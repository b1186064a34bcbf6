/*
 * Keeps a task's state in plain flags and turns outside calls into the hooks that subclasses
 * override. Every ending goes through finish(), which acts only once, so the first of done(),
 * errorFinish() or cancel() fixes the outcome. dispose() stops a task from starting and drops all
 * its listeners and its callback.
 */
package rs.lib.mp.task;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.RsError;
import rs.lib.mp.event.EventDispatcher;

/**
 * A unit of work with a life of start, then finish with success, an error or a cancel. start()
 * calls doInit() and doStart(); the work ends with done(), errorFinish() or cancel(), each of
 * which calls doFinish(), then the finish callback, then the finish signal. A failed task that
 * lets the user retry starts again with retry().
 */
public abstract class Task {
   private String name;
   private Object data;
   /**
    * Set either by errorFinish or directly through setError; CompositeTask sets it directly to
    * hold a child's error until its other children finish.
    */
   private RsError error;
   private boolean started;
   private boolean finished;
   private boolean cancelled;
   private boolean disposed;
   private boolean userCanRetryAfterError;
   private boolean initialized;
   private OnFinishCallback onFinishCallback;
   private Task parent;
   private double progress;
   private final TaskSignal onStartSignal = new TaskSignal();
   private final TaskSignal onFinishSignal = new TaskSignal();
   private final TaskSignal onProgressSignal = new TaskSignal();

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Object getData() {
      return data;
   }

   public void setData(Object data) {
      this.data = data;
   }

   public RsError getError() {
      return error;
   }

   public void setError(RsError error) {
      this.error = error;
   }

   public boolean isStarted() {
      return started;
   }

   public boolean isRunning() {
      return started && !finished;
   }

   public boolean isFinished() {
      return finished;
   }

   public boolean isCancelled() {
      return cancelled;
   }

   /**
    * A cancelled task is never a success, even with no error, and a task that has not finished is
    * neither a success nor a failure.
    */
   public boolean isSuccess() {
      return finished && !cancelled && error == null;
   }

   public boolean isDisposed() {
      return disposed;
   }

   public boolean getUserCanRetryAfterError() {
      return userCanRetryAfterError;
   }

   public void setUserCanRetryAfterError(boolean value) {
      userCanRetryAfterError = value;
   }

   public Task getParent() {
      return parent;
   }

   public void setParent(Task parent) {
      this.parent = parent;
   }

   /**
    * From 0 to 1.
    */
   public double getProgress() {
      return progress;
   }

   /**
    * The value is stored as given, and PROGRESS is dispatched on every call, even when the value
    * has not changed.
    */
   public void progress(double value) {
      progress = value;
      onProgressSignal.dispatch(new TaskEvent(TaskEvent.PROGRESS, this));
   }

   public TaskSignal getOnStartSignal() {
      return onStartSignal;
   }

   public TaskSignal getOnFinishSignal() {
      return onFinishSignal;
   }

   public TaskSignal getOnProgressSignal() {
      return onProgressSignal;
   }

   public OnFinishCallback getOnFinishCallback() {
      return onFinishCallback;
   }

   public void setOnFinishCallback(OnFinishCallback callback) {
      onFinishCallback = callback;
   }

   public void setOnFinishCallbackFun(Function1<? super TaskEvent, Unit> callback) {
      // Adapts the Kotlin function to an OnFinishCallback; passing null clears the callback.
      onFinishCallback = callback == null ? null : callback::invoke;
   }

   /**
    * Runs the task; a task runs once, and a disposed or finished task is not started again.
    */
   public void start() {
      if (started || disposed) {
         return;
      }
      // Set before doInit and doStart, so a start() reached again from inside them returns at
      // once.
      started = true;
      if (!initialized) {
         initialized = true;
         doInit();
      }
      onStartSignal.dispatch(new TaskEvent(TaskEvent.START, this));
      // doInit or a START listener may already have finished the task, for example by calling
      // done(), and then doStart is skipped.
      if (!finished) {
         doStart();
      }
   }

   /**
    * Finishes with success.
    */
   public void done() {
      finish();
   }

   public void errorFinish(RsError e) {
      // The first outcome stays: an errorFinish after done() or cancel() leaves the task as it
      // was.
      if (finished) {
         return;
      }
      error = e;
      finish();
   }

   public void cancel() {
      if (finished || cancelled) {
         return;
      }
      // Set before doCancel, so a cancel() reached again from doCancel, for example through a
      // child's finish, returns at once; isRunning is still true while doCancel runs.
      cancelled = true;
      doCancel();
      finish();
   }

   /**
    * Starts a failed task again: clears its error and calls doRetry(manual).
    */
   public void retry(boolean manual) {
      // Only a finished task holding an error is retried; a running task, or one cancelled without
      // an error, is left as it is.
      if (!finished || error == null) {
         return;
      }
      error = null;
      finished = false;
      // started stays true, so start() can't run the task again; doRetry is the only way back into
      // the work.
      started = true;
      doRetry(manual);
   }

   private void finish() {
      if (finished) {
         return;
      }
      // Set before the hooks run, so done, errorFinish or cancel called from doFinish, the
      // callback or a listener does nothing.
      finished = true;
      TaskEvent event = new TaskEvent(TaskEvent.FINISH, this);
      // All three consumers receive the same event object.
      doFinish(event);
      OnFinishCallback callback = onFinishCallback;
      if (callback != null) {
         callback.onFinish(event);
      }
      onFinishSignal.dispatch(event);
   }

   public void dispose() {
      if (disposed) {
         return;
      }
      disposed = true;
      // doDispose runs while listeners are still attached; after dispose, start() returns at once.
      doDispose();
      onFinishCallback = null;
      onStartSignal.removeAllListeners();
      onFinishSignal.removeAllListeners();
      onProgressSignal.removeAllListeners();
   }

   protected void doInit() {
   }

   protected void doStart() {
   }

   protected void doCancel() {
   }

   protected void doFinish(TaskEvent e) {
   }

   protected void doRetry(boolean manual) {
      // By default a retry repeats the work from doStart, without running doInit again.
      doStart();
   }

   protected void doDispose() {
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "(name=" + name + ", finished=" + finished + ", error=" + error + ")";
   }

   /**
    * Called when the task finishes, whatever the outcome.
    */
   @FunctionalInterface
   public interface OnFinishCallback {
      void onFinish(TaskEvent e);
   }

   public interface OnFinishListener extends OnFinishCallback {
   }

   public interface Listener extends OnFinishCallback {
   }

   public interface Callback extends OnFinishCallback {
   }
}
