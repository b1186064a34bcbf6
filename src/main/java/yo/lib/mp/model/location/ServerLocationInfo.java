/*
 * Holds the server's choices for a location and tracks whether they changed since the last
 * apply(). The provider and station setters ignore a value equal to the current one and otherwise
 * set invalid. featureCode and district are plain fields whose setters never touch the flag.
 */
package yo.lib.mp.model.location;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * What the weather server chose for a location: the provider of each request and the station of
 * the current weather. Changes mark it invalid until apply().
 */
public class ServerLocationInfo {
   private final Map<String, String> providerIds = new HashMap<>();
   private StationInfo stationInfo;
   private String featureCode;
   private boolean district;
   private boolean invalid;

   public String getProviderId(String requestId) {
      return providerIds.get(requestId);
   }

   public void setProviderId(String requestId, String providerId) {
      // A null matching an absent entry counts as unchanged, so removing a provider that isn't
      // there leaves invalid as it is.
      if (Objects.equals(providerIds.get(requestId), providerId)) {
         return;
      }
      if (providerId == null) {
         // Null removes the entry rather than storing null.
         providerIds.remove(requestId);
      } else {
         providerIds.put(requestId, providerId);
      }
      invalid = true;
   }

   public StationInfo getStationInfo() {
      return stationInfo;
   }

   public void setStationInfo(StationInfo value) {
      // Equality is decided by StationInfo's equals, so an equal new object changes nothing.
      if (Objects.equals(stationInfo, value)) {
         return;
      }
      stationInfo = value;
      invalid = true;
   }

   /**
    * The place's kind in the geographic database, e.g. "PPL" for a town.
    */
   public String getFeatureCode() {
      return featureCode;
   }

   public void setFeatureCode(String value) {
      featureCode = value;
   }

   public boolean isDistrict() {
      return district;
   }

   public void setDistrict(boolean value) {
      district = value;
   }

   public boolean isInvalid() {
      return invalid;
   }

   public void apply() {
      // Only clears the flag; the choices themselves stay as they are.
      invalid = false;
   }
}
