package rs.lib.mp.event;

import f3.f0_2;

/**
 * Event dispatcher that fires without a payload.
 */
public class DispatchEvent extends EventDispatcher {
   /**
    * Passes false and 1 with a null last argument to the parent constructor; fire() always
    * dispatches the same shared f0_2.a value in place of a payload.
    */
   public DispatchEvent() {
      super(false, 1, null);
   }

   public final void fire() {
      this.dispatch(f0_2.a);
   }
}
