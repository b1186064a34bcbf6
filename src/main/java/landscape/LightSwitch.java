package landscape;

import rs.lib.mp.event.EventDispatcher;

/**
 * A light that is on or off; onChange dispatches the switch when it turns.
 */
public class LightSwitch {
   public final EventDispatcher onChange = new EventDispatcher();
   private boolean on;

   public boolean isOn() {
      return on;
   }

   public void setOn(boolean value) {
      if (on == value) {
         return;
      }
      on = value;
      onChange.dispatch(this);
   }
}
