package rs.lib.mp.thread;

import core.ThreadHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.mp.event.EventDispatcher;

import timing.Clock;

/**
 * Thread that runs posted tasks (Function0) with its own clock, scheduler and events.
 */
public interface TaskThread {
   Scheduler getScheduler();

   Clock getClock();

   void setHandler(ThreadHandler handler);

   Clock getClockTime();

   EventDispatcher getEvents();

   boolean isBusy();

   void setPaused(boolean paused);

   /**
    * Runs the task after delayMs milliseconds rather than in turn.
    */
   void postDelayed(Function0<Unit> task, long delayMs);

   void post(Function0<Unit> task);

   /**
    * Queues the task ahead of ones already posted.
    */
   void postFront(Function0<Unit> task);

   void remove(Function0<Unit> task);

   boolean isRunning();

   void start();

   void stop();

   void dispose();

   /**
    * Throws unless called on this thread.
    */
   void assertThread();

   /**
    * Runs the posted tasks that are due now.
    */
   void runPending();
}
