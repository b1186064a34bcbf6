/*
 * Passes the type and payload unchanged to DataEvent and adds nothing of its own.
 */
package rs.lib.mp.event;

/**
 * The event that model objects dispatch with a payload (e.g. a location's change delta).
 */
public class EventDispatcherEvent extends DataEvent {
   public EventDispatcherEvent(String type, Object data) {
      super(type, data);
   }
}
