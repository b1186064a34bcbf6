/*
 * Change flags that LocationInfo.apply() dispatches as one event's data. setProviderId sets all,
 * and both flags start false.
 */
package yo.lib.mp.model.location;

/**
 * What changed in a LocationInfo: everything, or the server's choices.
 */
public class LocationInfoDelta {
   private boolean all;
   private boolean server;

   public boolean getAll() {
      return all;
   }

   public void setAll(boolean value) {
      all = value;
   }

   public boolean getServer() {
      return server;
   }

   public void setServer(boolean value) {
      server = value;
   }
}
