/*
 * Flags that tell each part which aspects of the landscape's context changed; contextChange hands
 * the same object down the part tree. Attaching after the landscape has started sends one with all
 * set, so a part sets itself up from scratch.
 */
package landscape;

import yo.lib.mp.model.location.moment.MomentModelDelta;

/**
 * What changed in a landscape's context since the parts last heard of it: the data of the
 * context's onChange events. {@code all} asks for a full refresh.
 */
public class LandscapeContextDelta {
   public boolean all;
   /**
    * The light changed: the sun moved or the weather darkened.
    */
   public boolean light;
   public boolean weather;
   public boolean weatherChanged;
   public boolean timeChanged;
   public boolean astroChanged;
   public boolean day;
   public boolean seasonChanged;
   /**
    * A landscape was set, or the moment it shows changed: its time, place or weather.
    */
   public boolean landscapeChanged;
   public boolean sizeChanged;
   public boolean colorsChanged;
   public boolean skyChanged;
   public boolean info;
   public boolean home;
   public boolean switched;
   /**
    * A landscape is set to be shown.
    */
   public boolean isNew;
   public boolean isReloaded;
   /**
    * The part of the moment that changed (its weather, time or place): the moment's delta.
    */
   public Object changedPart;
   public MomentModelDelta momentModelDelta;

   @Override
   public String toString() {
      // Lists only some of the flags; the others, and both delta objects, are left out.
      return "LandscapeContextDelta(all=" + all + ", light=" + light + ", weather=" + weather + ", time=" + timeChanged
         + ", season=" + seasonChanged + ", landscape=" + landscapeChanged + ")";
   }
}
