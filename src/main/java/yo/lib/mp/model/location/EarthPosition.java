/*
 * An immutable pair of latitude and longitude; toString gives "lat, lon", such as "51.5, -0.12".
 */
package yo.lib.mp.model.location;

/**
 * A place on the earth, in degrees.
 */
public class EarthPosition {
   private final float latitude;
   private final float longitude;

   public EarthPosition(float latitude, float longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
   }

   public float getLatitude() {
      return latitude;
   }

   public float getLongitude() {
      return longitude;
   }

   @Override
   public String toString() {
      return latitude + ", " + longitude;
   }
}
