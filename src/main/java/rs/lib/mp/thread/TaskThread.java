package rs.lib.mp.thread;

import core.ThreadHandler;

import r3.a_2;

import rs.lib.mp.event.EventDispatcher;

import timing.Clock;

/**
 * Thread that runs posted a_2 tasks with its own clock, scheduler and events.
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
   void postDelayed(a_2 task, long delayMs);

   void post(a_2 task);

   /**
    * Queues the task ahead of ones already posted.
    */
   void postFront(a_2 task);

   void remove(a_2 task);

   boolean isRunning();

   void start();

   void stop();

   void dispose();
}
