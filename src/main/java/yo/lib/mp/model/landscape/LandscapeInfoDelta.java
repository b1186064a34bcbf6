/*
 * Flags that LandscapeInfo.apply() dispatches as the data of one change event. Both start false,
 * and a view's invalidate() sets manifest.
 */
package yo.lib.mp.model.landscape;

/**
 * What changed in a LandscapeInfo.
 */
public class LandscapeInfoDelta {
   private boolean all;
   private boolean manifest;

   public boolean getAll() {
      return all;
   }

   public void setAll(boolean value) {
      all = value;
   }

   public boolean getManifest() {
      return manifest;
   }

   public void setManifest(boolean value) {
      manifest = value;
   }
}
