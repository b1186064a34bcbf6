/*
 * Drives a tick by posting one shared action to a ThreadController and posting it again after each
 * tick. Only schedule posts, and it always cancels first, so start, unpausing and setDelay begin a
 * fresh wait, while stop and pausing only cancel. Each tick raises count before listeners hear it.
 */
package time;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import p5.Platform;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.thread.ThreadController;

/**
 * Ticks every {@code delay} milliseconds on the thread that created it, dispatching itself on
 * {@code onTick}; with a repeat count above 0 it stops after that many ticks.
 */
public class Timer {
   /**
    * Shared by all timers, so each timer gets a distinct uin in order of construction.
    */
   private static long nextUin = 1;

   private final long uin = nextUin++;
   private final EventDispatcher onTick = new EventDispatcher();
   private final ThreadController thread = Platform.createTaskThread();
   /**
    * One instance for the timer's whole life, so the object that is posted is the same one that
    * cancel is given.
    */
   private final Function0<Unit> tickAction = () -> {
      onTimer();
      return Unit.INSTANCE;
   };
   private long delay;
   private final int repeatCount;
   private int count;
   private boolean running;
   /**
    * Independent of running: a stopped timer stays paused, and starting a paused timer posts
    * nothing until it is unpaused.
    */
   private boolean paused;

   public Timer(long delay, int repeatCount) {
      this.delay = delay;
      this.repeatCount = repeatCount;
   }

   public Timer(long delay) {
      this(delay, 0);
   }

   public EventDispatcher getOnTick() {
      return onTick;
   }

   /**
    * The same dispatcher as onTick.
    */
   public EventDispatcher getEvent() {
      return onTick;
   }

   public long getUin() {
      return uin;
   }

   public long getDelay() {
      return delay;
   }

   /**
    * A running timer counts the new delay from now.
    */
   public void setDelay(long delay) {
      this.delay = delay;
      if (running) {
         schedule();
      }
   }

   public int getCount() {
      return count;
   }

   public int getRepeatCount() {
      return repeatCount;
   }

   public boolean isRunning() {
      return running;
   }

   public void setRunning(boolean running) {
      if (running) {
         start();
      } else {
         stop();
      }
   }

   public void setEnabled(boolean enabled) {
      setRunning(enabled);
   }

   public void start() {
      if (running) {
         return;
      }
      running = true;
      schedule();
   }

   public void stop() {
      running = false;
      thread.cancel(tickAction);
   }

   /**
    * Stops the timer and sets its count back to 0.
    */
   public void reset() {
      stop();
      count = 0;
   }

   /**
    * A paused timer keeps running but does not tick until it is unpaused.
    */
   public void setPaused(boolean paused) {
      // Unpausing a running timer waits a full delay from now, not the rest of the old delay.
      if (this.paused == paused) {
         return;
      }
      this.paused = paused;
      if (paused) {
         thread.cancel(tickAction);
      } else if (running) {
         schedule();
      }
   }

   /**
    * The platform's time now, in milliseconds, which animations driven by the timer read.
    */
   public long currentTime() {
      return Platform.currentTimeMillis();
   }

   public void dispose() {
      stop();
      onTick.removeAllListeners();
   }

   private void schedule() {
      thread.cancel(tickAction);
      if (!paused) {
         thread.postDelayed(tickAction, delay);
      }
   }

   private void onTimer() {
      if (!running || paused) {
         return;
      }
      count++;
      // With repeatCount 3, the third tick clears running and posts nothing more; a repeatCount of
      // 0 or less repeats until stopped. The next tick is posted before listeners run, so a
      // listener that calls stop or setDelay cancels or replaces it.
      if (repeatCount > 0 && count >= repeatCount) {
         running = false;
      } else {
         schedule();
      }
      onTick.dispatch(this);
   }
}
