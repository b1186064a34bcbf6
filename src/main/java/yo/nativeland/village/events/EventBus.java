/*
 * A static, process-wide bus that matches events to listeners by type string. subscribe stores a
 * (type, listener) pair and replays any active event of that type; post delivers to every matching
 * pair. An event is active if it was posted as sticky, which lasts until stop, or sent with start,
 * which lasts until its timer on the main thread runs. The maps and list are static and
 * unsynchronized, so every call must come from one thread; dispose resets all of them.
 */
package yo.nativeland.village.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.landscape.pond.WalkActor;
import kotlin.Unit;
import p5.Platform;

/**
 * The village's events between actors ("rain", "dog_bark", "beware_road", ...): a listener
 * subscribes to a type and hears each event of it that is posted. A sticky event, or one started
 * for a while, stays active, and listeners that subscribe meanwhile hear it at once.
 */
public final class EventBus {
   /**
    * Only listeners implementing this get events; any other object can be subscribed, but deliver
    * skips it.
    */
   public interface EventListener {
      void onEvent(Object e);
   }

   public interface Listener extends EventListener {
   }

   public static class Event {
      public final String type;

      public Event(String type) {
         this.type = type;
      }

      public String type() {
         return type;
      }
   }

   public static class ActorEvent extends Event {
      public final String name;
      private final WalkActor sender;
      /**
       * When true, post keeps the event active for later subscribers until stop is called for its
       * type.
       */
      private final boolean sticky;

      public ActorEvent(String name, WalkActor sender) {
         // Events made this way aren't sticky.
         this(name, sender, false);
      }

      public ActorEvent(String name, WalkActor sender, boolean sticky) {
         super(name);
         this.name = name;
         this.sender = sender;
         this.sticky = sticky;
      }

      public String name() {
         return name;
      }

      public String getName() {
         return name;
      }

      /**
       * The script that sent the event.
       */
      public WalkActor ref() {
         return sender;
      }
   }

   /**
    * The subscribe calls under another name.
    */
   public static final class EventRegistry {
      public static void addListener(String type, Object listener) {
         EventBus.subscribe(type, listener);
      }

      public static void removeListener(Object listener) {
         EventBus.unsubscribe(listener);
      }

      public void subscribe(String type, Object listener) {
         EventBus.subscribe(type, listener);
      }

      public void unsubscribe(Object listener) {
         EventBus.unsubscribe(listener);
      }
   }

   /**
    * A shared instance for callers that want the instance form of subscribe and unsubscribe.
    */
   public static final EventRegistry registry = new EventRegistry();

   /**
    * Kept as a list of pairs, so one listener may hold several types. Subscribing the same pair
    * twice makes it hear each event twice.
    */
   private static final ArrayList<Map.Entry<String, Object>> listeners = new ArrayList<>();
   /**
    * Holds at most one event per type; a later sticky or started event replaces the earlier one.
    */
   private static final HashMap<String, ActorEvent> active = new HashMap<>();
   /**
    * Keyed by type so that stop and a new start can cancel a pending expiry.
    */
   private static final HashMap<String, kotlin.jvm.functions.Function0<Unit>> timeouts = new HashMap<>();

   private EventBus() {
   }

   public static void subscribe(String type, Object listener) {
      listeners.add(new java.util.AbstractMap.SimpleEntry<>(type, listener));
      ActorEvent current = active.get(type);
      // A late subscriber hears the active event at once, before any later post.
      if (current != null) {
         deliver(listener, current);
      }
   }

   public static void register(String type, Object listener) {
      subscribe(type, listener);
   }

   public static void unsubscribe(Object listener) {
      // Compared by identity, this drops all of the listener's subscriptions, whatever their
      // types.
      listeners.removeIf(e -> e.getValue() == listener);
   }

   public static void unregister(Object listener) {
      unsubscribe(listener);
   }

   public static void post(ActorEvent event) {
      if (event.sticky) {
         // A sticky event has no timeout: it stays active until stop, stopAll or dispose.
         active.put(event.type, event);
      }
      // Iterates over a copy, so a listener can subscribe or unsubscribe while an event is being
      // delivered.
      for (Map.Entry<String, Object> e : new ArrayList<>(listeners)) {
         if (e.getKey().equals(event.type)) {
            deliver(e.getValue(), event);
         }
      }
   }

   public static void dispatch(ActorEvent event) {
      post(event);
   }

   private static void deliver(Object listener, ActorEvent event) {
      if (listener instanceof EventListener) {
         ((EventListener) listener).onEvent(event);
      }
   }

   /**
    * Posts the event and keeps it active for the time.
    */
   public static void start(ActorEvent event, long durationMs) {
      // Cancels the earlier timer first. For example, start("rain", 5000) followed by another
      // "rain" start 3 s later would otherwise have the first timer clear the new event 2 s in.
      stop(event.type);
      active.put(event.type, event);
      kotlin.jvm.functions.Function0<Unit> timeout = () -> {
         // Clears both maps when it runs, so isActive turns false once the time is up.
         timeouts.remove(event.type);
         active.remove(event.type);
         return Unit.INSTANCE;
      };
      timeouts.put(event.type, timeout);
      Platform.getMainThreadController().postDelayed(timeout, durationMs);
      // The event is made active before it is posted, so a listener that subscribes while handling
      // it hears it once more.
      post(event);
   }

   public static void stop(String type) {
      kotlin.jvm.functions.Function0<Unit> timeout = timeouts.remove(type);
      if (timeout != null) {
         Platform.getMainThreadController().remove(timeout);
      }
      // Listeners aren't told that the event ended; it only stops being replayed and reported by
      // isActive.
      active.remove(type);
   }

   public static void remove(String type) {
      stop(type);
   }

   public static boolean isActive(String type) {
      return active.containsKey(type);
   }

   public static void stopAll() {
      // Iterates over a copy of the keys because stop removes entries from the map.
      for (String type : new ArrayList<>(active.keySet())) {
         stop(type);
      }
   }

   public static void dispose() {
      stopAll();
      // Subscriptions go after the events, so nothing is replayed to listeners while clearing.
      listeners.clear();
   }
}
