/*
 * Holds one place's data from the weather server and lets callers change provider choices with
 * batched announcements. fromJson and toJson convert the server JSON, with the id always in "gn:"
 * form. setProviderId records a user override, which getProviderId prefers over serverInfo's
 * choice, and marks a delta that apply() dispatches once on onChange. The title and subtitle
 * formatters build display text from whatever names are known.
 */
package yo.lib.mp.model.location;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import astro.SunMoonStateComputer;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.json.JsonUtil;

/**
 * A place that has weather: its id ("gn:" and the geographic database id), names, position and
 * time zone (an offset in hours), the providers the user chose for it and the server's choices.
 * Server JSON: {"id", "name", "region", "country", "latitude", "longitude", "timeZone",
 * "featureCode", "district"}.
 */
public class LocationInfo {
   public final EventDispatcher onChange = new EventDispatcher();

   private final String id;
   private String name;
   private String region;
   private String country;
   /**
    * Starts at 0, 0, so getEarthPosition never returns null.
    */
   private EarthPosition earthPosition = new EarthPosition(0f, 0f);
   private float timeZone;
   private final ServerLocationInfo serverInfo = new ServerLocationInfo();
   /**
    * The user's overrides, by request id; serverInfo keeps the server's own choices.
    */
   private final Map<String, String> providerIds = new HashMap<>();
   private LocationInfoDelta delta;

   public LocationInfo(String id) {
      this.id = id;
   }

   /**
    * Null when the json has no id.
    */
   public static LocationInfo fromJson(JsonObject json) {
      String id = JsonUtil.getString(json, "id");
      // A missing id rejects the whole object.
      if (id == null) {
         return null;
      }
      // A bare number from the server becomes "gn:<number>", the form that LocationInfoCollection
      // keys by.
      LocationInfo info = new LocationInfo(LocationId.normalizeIdNotNull(id));
      info.name = JsonUtil.getString(json, "name");
      info.region = JsonUtil.getString(json, "region");
      info.country = JsonUtil.getString(json, "country");
      // Missing fields fall back to 0, giving position 0, 0 and time zone 0.
      info.earthPosition = new EarthPosition(JsonUtil.getFloat(json, "latitude", 0f), JsonUtil.getFloat(json, "longitude", 0f));
      info.timeZone = JsonUtil.getFloat(json, "timeZone", 0f);
      info.serverInfo.setFeatureCode(JsonUtil.getString(json, "featureCode"));
      info.serverInfo.setDistrict(JsonUtil.getBoolean(json, "district", false));
      // Leaves serverInfo not invalid once its fields are read.
      info.serverInfo.apply();
      return info;
   }

   /**
    * The server JSON that fromJson reads.
    */
   public JsonObject toJson() {
      // Provider overrides and the station are not written, so an info read back from this JSON
      // has none.
      Map<String, kotlinx.serialization.json.JsonElement> map = new LinkedHashMap<>();
      JsonUtil.putString(map, "id", id);
      JsonUtil.putString(map, "name", name);
      JsonUtil.putString(map, "region", region);
      JsonUtil.putString(map, "country", country);
      JsonUtil.putFloat(map, "latitude", earthPosition.getLatitude());
      JsonUtil.putFloat(map, "longitude", earthPosition.getLongitude());
      JsonUtil.putFloat(map, "timeZone", timeZone);
      JsonUtil.putString(map, "featureCode", serverInfo.getFeatureCode());
      JsonUtil.putBoolean(map, "district", serverInfo.isDistrict());
      return new JsonObject(map);
   }

   public String getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public String formatTitle() {
      // Falls back to the id, such as "gn:123", when no name is known.
      return name != null ? name : id;
   }

   /**
    * Region and country, e.g. "England, United Kingdom"; null when neither is known.
    */
   public String formatSubtitle() {
      if (region == null) {
         return country;
      }
      return country == null ? region : region + ", " + country;
   }

   public String formatTitleWithSubtitle() {
      String subtitle = formatSubtitle();
      // For example, name "London" with region "England" and country "United Kingdom" gives
      // "London, England, United Kingdom"; with no subtitle, only the title is returned.
      return subtitle == null ? formatTitle() : formatTitle() + ", " + subtitle;
   }

   public EarthPosition getEarthPosition() {
      return earthPosition;
   }

   public float getTimeZone() {
      return timeZone;
   }

   public ServerLocationInfo getServerInfo() {
      return serverInfo;
   }

   /**
    * Computes the sun's position at the place.
    */
   public SunMoonStateComputer getSunMoonStateComputer() {
      // Returns the one shared SunMoonStateComputer.INSTANCE; nothing about this place is passed
      // to it.
      return SunMoonStateComputer.INSTANCE;
   }

   public StationInfo getStationInfo() {
      return serverInfo.getStationInfo();
   }

   /**
    * The provider of a request: the user's choice, else the server's.
    */
   public String getProviderId(String requestId) {
      String id = providerIds.get(requestId);
      // With no override, the server's choice is returned, which may itself be null.
      return id != null ? id : serverInfo.getProviderId(requestId);
   }

   public void setProviderId(String requestId, String providerId) {
      if (providerId == null) {
         // Null removes the override, so the server's choice applies again.
         providerIds.remove(requestId);
      } else {
         providerIds.put(requestId, providerId);
      }
      // Marked even when the value did not change; nothing is announced until apply().
      requestDelta().setAll(true);
   }

   public LocationInfoDelta requestDelta() {
      // Made on first request and reused until apply(), so several changes give one event.
      if (delta == null) {
         delta = new LocationInfoDelta();
      }
      return delta;
   }

   /**
    * Announces the changes requested since the last apply().
    */
   public void apply() {
      LocationInfoDelta d = delta;
      if (d == null) {
         return;
      }
      // Cleared before the dispatch, so a listener's own changes start a new delta.
      delta = null;
      onChange.dispatch(new DataEvent(Event.defaultType, d));
   }

   @Override
   public String toString() {
      return "LocationInfo(" + id + ", " + formatTitleWithSubtitle() + ", " + earthPosition + ", timeZone=" + timeZone + ")";
   }
}
