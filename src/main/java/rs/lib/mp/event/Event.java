/*
 * Holds an event's type and a settable target; subclasses with a payload override the data
 * accessor, which gives null here.
 */
package rs.lib.mp.event;

/**
 * An event with a type name; {@code data} is the payload that subclasses carry.
 */
public class Event {
   public static final String defaultType = "event";

   private final String type;
   private Object target;

   public Event(String type) {
      this.type = type;
   }

   public String getType() {
      return type;
   }

   public Object getTarget() {
      return target;
   }

   public void setTarget(Object target) {
      this.target = target;
   }

   public Object getData() {
      return null;
   }

   @Override
   public String toString() {
      // E.g. an event of type "change" prints as Event(type=change); a subclass prints under its
      // own simple name.
      return getClass().getSimpleName() + "(type=" + type + ")";
   }
}
