/*
 * Wraps a spine runtime track entry so the rest of the program can read and set its time, speed,
 * alpha, loop and mix through one object. It also receives the entry's completions and named
 * events as calls. The constructor installs a single runtime listener for the entry, and that
 * listener forwards each completion to the onComplete callback and then to the four-argument
 * listener. Both of these fields are read when each event arrives, so either may be set, replaced
 * or cleared at any time after construction.
 */
package rs.lib.mp.spine;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import spine.runtime.AnimationStateListener;
import spine.runtime.TrackEntry;

/**
 * An animation playing on a track of a spine object: its time (seconds), speed and alpha, and
 * the callbacks of its completion and events.
 */
public class SpineTrackEntry {
   /**
    * The type of an event of the animation, as the listener gets it.
    */
   public static final int EVENT = 5;
   /**
    * Passed as the type when the animation completes; for COMPLETE the listener's last two
    * arguments are null.
    */
   public static final int COMPLETE = 4;

   private final TrackEntry entry;
   /**
    * Read on every runtime callback rather than captured, so a listener set after construction
    * still receives events; null means no call.
    */
   private Function4<? super SpineTrackEntry, ? super Integer, Object, ? super String, Unit> listener;
   private Function0<Unit> onComplete;

   SpineTrackEntry(TrackEntry entry) {
      this.entry = entry;
      // The anonymous listener reports SpineTrackEntry.this, so callers get this wrapper and never
      // the runtime entry e.
      entry.setListener(new AnimationStateListener() {
         @Override
         public void complete(TrackEntry e) {
            // onComplete always runs before the listener hears COMPLETE; the local copy makes the
            // null check and the call see the same callback.
            Function0<Unit> callback = onComplete;
            if (callback != null) {
               callback.invoke();
            }
            if (listener != null) {
               listener.invoke(SpineTrackEntry.this, COMPLETE, null, null);
            }
         }

         @Override
         public void event(TrackEntry e, String name) {
            if (listener != null) {
               listener.invoke(SpineTrackEntry.this, EVENT, null, name);
            }
         }
      });
   }

   /**
    * Package-private, so other code in this package can reach the runtime entry this object wraps.
    */
   TrackEntry getEntry() {
      return entry;
   }

   public String getAnimationName() {
      return entry.getAnimationName();
   }

   public boolean isComplete() {
      return entry.isComplete();
   }

   public float getTrackTime() {
      return entry.getTrackTime();
   }

   public void setTrackTime(float value) {
      entry.setTrackTime(value);
   }

   public float getTrackDuration() {
      return entry.getDuration();
   }

   public float getTrackRemainingTime() {
      return entry.getTrackRemainingTime();
   }

   /**
    * The range always starts at 0, and getAnimationEnd returns the same value as getTrackDuration.
    */
   public float getAnimationStart() {
      return 0f;
   }

   public float getAnimationEnd() {
      return entry.getDuration();
   }

   public float getTimeScale() {
      return entry.getTimeScale();
   }

   public void setTimeScale(float value) {
      entry.setTimeScale(value);
   }

   public float getAlpha() {
      return entry.getAlpha();
   }

   public void setAlpha(float value) {
      entry.setAlpha(value);
   }

   public boolean getLoop() {
      return entry.getLoop();
   }

   public void setLoop(boolean value) {
      entry.setLoop(value);
   }

   public void setMixDuration(float value) {
      entry.setMixDuration(value);
   }

   /**
    * Runs the callback each time the animation completes.
    */
   public void runOnComplete(Function0<Unit> callback) {
      onComplete = callback;
   }

   public Function4<? super SpineTrackEntry, ? super Integer, Object, ? super String, Unit> getListener() {
      return listener;
   }

   /**
    * Gets the entry, the event type (COMPLETE, EVENT), nothing, and the event's name.
    */
   public void setListener(Function4<? super SpineTrackEntry, ? super Integer, Object, ? super String, Unit> value) {
      listener = value;
   }

   @Override
   public String toString() {
      return "SpineTrackEntry(" + getAnimationName() + ", time=" + getTrackTime() + ")";
   }
}
