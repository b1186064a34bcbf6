/*
 * Tracks a script's lifecycle with running, started, cancelled and disposed flags, and announces
 * its end once per run. start() does nothing while running or after dispose, so a finished script
 * can be started again. finish() clears running before telling the callback and then the
 * dispatcher. cancel() marks the run cancelled before finishing, and dispose() cancels a running
 * script before dropping all listeners. The play flags are only stored here.
 */
package x6;

import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.pixi.InputEvent;

/**
 * A behaviour that runs on an actor: start() runs the start hook, update() advances it each tick,
 * and finish() (or cancel()) ends it, telling onFinishSignal and the onFinishCallback listener.
 * Subclasses start in updateWorldClipRect() (onActivate() is the same hook under another name).
 */
public class ActorScript {
   private boolean running;
   private boolean started;
   private boolean cancelled;
   private boolean disposed;
   private boolean play = true;
   private boolean playSimulation;

   /**
    * Dispatches a {@link FinishEvent} when the script finishes.
    */
   public final EventDispatcher onFinishSignal = new EventDispatcher();

   /**
    * Told on finish through every one of its method names.
    */
   public ActorScriptListener onFinishCallback;

   public void start() {
      if (running || disposed) {
         return;
      }
      started = true;
      running = true;
      // A restart clears the cancelled mark of the previous run.
      cancelled = false;
      // Both hooks run, updateWorldClipRect() first.
      updateWorldClipRect();
      onActivate();
   }

   /**
    * The start hook.
    */
   protected void updateWorldClipRect() {
   }

   /**
    * The start hook under the name the controllers use.
    */
   protected void onActivate() {
   }

   /**
    * Advances the script by the time since the previous tick.
    */
   public void update(long deltaMs) {
   }

   /**
    * Forwards to update(), so subclasses override update().
    */
   public void tick(long deltaMs) {
      update(deltaMs);
   }

   /**
    * Ends the script; only a running script finishes, once.
    */
   public void finish() {
      if (!running) {
         return;
      }
      // Cleared before any listener runs, so a finish() or cancel() from a listener returns at
      // once.
      running = false;
      ActorScriptListener listener = onFinishCallback;
      if (listener != null) {
         // One callback receives all five names in this order, and then the dispatcher fires.
         listener.onScriptFinished(this);
         listener.onEvent(this);
         listener.onScriptComplete(this);
         listener.onFinished(this);
         listener.onFinish(this);
      }
      onFinishSignal.dispatch(new FinishEvent(this));
   }

   /**
    * Finishes the script as cancelled.
    */
   public void cancel() {
      if (!running) {
         return;
      }
      // Set before finish() so that listeners already see isCancelled() as true.
      cancelled = true;
      finish();
   }

   public void dispose() {
      if (disposed) {
         return;
      }
      // A running script still tells its listeners before they are removed.
      cancel();
      disposed = true;
      onFinishSignal.removeAllListeners();
      onFinishCallback = null;
   }

   public void handleMotionEvent(InputEvent e) {
   }

   public void handleTap(InputEvent e) {
   }

   public boolean isRunning() {
      return running;
   }

   /**
    * Started at least once.
    */
   public boolean isInitialized() {
      // Stays true after the script finishes.
      return started;
   }

   public boolean isCancelled() {
      return cancelled;
   }

   public boolean isDisposed() {
      return disposed;
   }

   public boolean isPlay() {
      return play;
   }

   public void setPlay(boolean value) {
      play = value;
   }

   public boolean isPlaySimulation() {
      return playSimulation;
   }

   public void setPlaySimulation(boolean value) {
      playSimulation = value;
   }

   /**
    * The finish dispatcher under its other name.
    */
   public EventDispatcher getFinished() {
      return onFinishSignal;
   }

   public static class Event extends rs.lib.mp.event.Event {
      public final ActorScript script;

      public Event(ActorScript script) {
         super("finish");
         this.script = script;
      }
   }

   /**
    * The event type is "finish", set in Event.
    */
   public static class FinishEvent extends Event {
      public FinishEvent(ActorScript script) {
         super(script);
      }
   }

   /**
    * Told when a script finishes; implementers override the one name they use.
    */
   public interface ActorScriptListener {
      default void onScriptFinished(ActorScript script) {
      }

      default void onEvent(ActorScript script) {
      }

      default void onScriptComplete(ActorScript script) {
      }

      default void onFinished(ActorScript script) {
      }

      default void onFinish(ActorScript script) {
      }
   }
}
