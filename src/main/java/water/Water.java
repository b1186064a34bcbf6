/*
 * Base class for a landscape water part. On attach it scales the part's container, finds the water
 * object, clears and rebuilds the sheets through createSheets, adds the main sheet, clips to the
 * bounds and adds the reflection. It then starts the wind, listens to wind changes and ticks, and
 * refreshes. Every refresh runs the subclass hooks and lights the sheets by distance, and detach
 * removes the listeners and disposes the sheets. Sheets holds the per-attach state that the hooks,
 * refresh, the tick and detach share.
 */
package water;

import java.util.ArrayList;
import java.util.List;

import landscape.LandscapeContextDelta;
import landscape.LandscapePart;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.Rectangle;
import wind.WindModel;

/**
 * A water surface of the landscape: the wave sheets that a subclass makes in
 * {@link #createSheets()}, shown in the display object at its path (e.g. "pond/water": the
 * child "water" of the landscape's symbol "pond", which is the part's container, placed at the
 * view's scale) within the sheets' bounds. The sheets wave on the landscape's ticker while it plays; when the wind
 * changes, {@link #refreshSheet()} sets the main sheet and {@link #updateSheet} the reflection
 * sheet. The water is frozen in its freezing season ({@link #setSeason}). Sizes are in the
 * landscape's art pixels times {@link #getScale()}, the view's scale. Members and hooks also go by
 * the names that {@code sheet.SheetPart} users call them.
 */
public abstract class Water extends LandscapePart {
   /**
    * A season of the landscape's day.
    */
   public enum Season {
      /**
       * The only season defined; isFrozen compares its id to the day's season id.
       */
      WINTER("winter");

      public final String id;

      Season(String id) {
         this.id = id;
      }
   }

   /**
    * The text before the first slash names the part given to the superclass; the text after it
    * names the child that doAttach looks up.
    */
   private final String path;
   /**
    * Lives across attaches; it is cleared at the start of doAttach and in doDetach.
    */
   private final Sheets sheets = new Sheets();
   /**
    * Owned by this part: attached to the context in doAttach and disposed in doDetach.
    */
   private final WindModel wind = new WindModel();
   private WaterType waterType = WaterType.POND;
   /**
    * Null means the water never freezes.
    */
   private Season season;
   private boolean reflectionEnabled = true;
   /**
    * Both start at 0, so an unset range puts the middle at 0.
    */
   private float depthNear;
   private float depthFar;
   /**
    * NaN means unset; refresh then lights the reflection at the middle of the depth range.
    */
   private float reflectionDistance = Float.NaN;

   /**
    * Any wind change reruns refresh, which does nothing until the sheets exist.
    */
   private final EventListener<Object> onWind = value -> refresh();

   /**
    * Sheets advance by the tick's delta only while the part plays; while paused, ticks still
    * arrive but are ignored.
    */
   private final EventListener<Long> onTick = deltaMs -> {
      if (isPlay()) {
         for (WaterSheet sheet : sheets.list()) {
            sheet.advance(deltaMs);
         }
      }
   };

   public Water(String path, String containerName) {
      // Example: "pond/water" gives the part name "pond"; a path with no slash is used whole.
      super(path.contains("/") ? path.substring(0, path.indexOf('/')) : path, containerName);
      this.path = path;
   }

   // Setup

   public WaterType getWaterType() {
      return waterType;
   }

   public void setWaterType(WaterType value) {
      waterType = value;
   }

   /**
    * setMode, setRange, setOffset, getOffset, getHasReflection, getStopped and cloneSheet are
    * other names for the members next to them.
    */
   public void setMode(WaterType value) {
      setWaterType(value);
   }

   /**
    * The season in which the water is frozen.
    */
   public void setSeason(Season value) {
      season = value;
   }

   /**
    * The distances, in metres, from the near to the far edge of the water.
    */
   public void setDepthRange(float near, float far) {
      // Near need not be below far; the middle that refresh uses is the same either way.
      depthNear = near;
      depthFar = far;
   }

   public void setRange(float near, float far) {
      setDepthRange(near, far);
   }

   public boolean getReflectionEnabled() {
      return reflectionEnabled;
   }

   public void setReflectionEnabled(boolean value) {
      reflectionEnabled = value;
   }

   public boolean getHasReflection() {
      return reflectionEnabled;
   }

   /**
    * The distance, in metres, at which the reflection is lit; the middle of the depth range when
    * not set.
    */
   public void setReflectionDistance(float value) {
      reflectionDistance = value;
   }

   public void setOffset(float value) {
      setReflectionDistance(value);
   }

   public float getOffset() {
      return reflectionDistance;
   }

   /**
    * The view's scale: art pixels times it are screen pixels.
    */
   @Override
   public float getScale() {
      // Read from the view on every call, so sizes follow its current scale.
      return getView().getScale();
   }

   // State

   public Sheets getSheets() {
      return sheets;
   }

   public WindModel getWind() {
      return wind;
   }

   public boolean isFrozen() {
      // The day is read from the context on each call, so the result can change without setSeason
      // being called again.
      return season != null && season.id.equals(getContext().getDay().getSeasonId());
   }

   public boolean getStopped() {
      return isFrozen();
   }

   /**
    * A sheet like the one given, for the reflection.
    */
   public WaterSheet createReflectionSheet(WaterSheet sheet) {
      // The new sheet is built on the same texture object and gets only the wave settings set
      // below; it is added neither to a parent nor to Sheets.
      WaterSheet result = new WaterSheet(sheet.texture);
      result.setWaveLength(sheet.getWaveLength());
      result.setPeriodMs(sheet.getPeriodMs());
      result.setSpread(sheet.getSpread());
      result.setDirection(sheet.getDirection());
      result.setHeight(sheet.getSheetHeight());
      result.setMinDistance(sheet.getMinDistance());
      result.setMaxDistance(sheet.getMaxDistance());
      return result;
   }

   public WaterSheet cloneSheet(WaterSheet sheet) {
      return createReflectionSheet(sheet);
   }

   // Hooks

   /**
    * Makes the sheets: sets their bounds, the main sheet and, when the reflection is enabled, the
    * reflection sheet.
    */
   protected abstract void createSheets();

   /**
    * Sets the reflection sheet to the wind.
    */
   protected void updateSheet(WaterSheet sheet) {
   }

   /**
    * Sets the main sheet to the wind.
    */
   protected void refreshSheet() {
   }

   protected void updateSheets() {
   }

   /**
    * Shows the reflection sheet, over the main one.
    */
   protected void attachReflection() {
      // Nothing is added when createSheets set no reflection sheet.
      WaterSheet reflection = sheets.getReflectionSheet();
      if (reflection != null) {
         // doAttach calls this after adding the main sheet, so the reflection draws over it.
         getDob().addChild(reflection);
      }
   }

   protected void onLoaded() {
   }

   // Life

   @Override
   protected void doAttach() {
      // The container's position is multiplied by the view scale, since art pixels times the scale
      // are screen pixels.
      DisplayObjectContainer container = requireContainer();
      container.setX(container.getX() * getScale());
      container.setY(container.getY() * getScale());
      // Example: "pond/water" looks up "water" inside the container; a path with no slash uses the
      // container itself.
      DisplayObject water = path.contains("/") ? DisplayUtil.INSTANCE.findByPath(container, path.substring(path.indexOf('/') + 1)) : container;
      // A missing object, or one that can't hold children, stops the attach with
      // IllegalStateException naming the path.
      if (!(water instanceof DisplayObjectContainer)) {
         throw new IllegalStateException("water display object missing, path=" + path);
      }
      setDob((DisplayObjectContainer) water);
      // Leftover references are dropped before createSheets, so only this attach's sheets are
      // shown, advanced and disposed.
      sheets.clear();
      createSheets();
      WaterSheet main = sheets.getMainSheet();
      if (main != null) {
         getDob().addChild(main);
      }
      // With null bounds, no clip is set here.
      Rectangle bounds = sheets.getBounds();
      if (bounds != null) {
         getDob().setClipRect(bounds);
      }
      // Order: the main sheet first, then the reflection over it, and onLoaded runs with both in
      // place.
      attachReflection();
      onLoaded();
      // The wind starts with the current play state, and its listener and the tick listener go in
      // before the final refresh, which applies the current wind and light once the sheets exist.
      wind.attach(getContext());
      wind.setPlay(isPlay());
      wind.getOnChange().add(onWind);
      getContext().getTicker().getOnTick().add(onTick);
      refresh();
   }

   @Override
   protected void doDetach() {
      // The listeners are removed before the sheets are disposed, so no tick or wind change
      // reaches a disposed sheet.
      getContext().getTicker().getOnTick().remove(onTick);
      wind.getOnChange().remove(onWind);
      wind.dispose();
      for (WaterSheet sheet : sheets.list()) {
         // A sheet is taken out of whatever parent holds it, not only out of the water object.
         if (sheet.parent != null) {
            sheet.parent.removeChild(sheet);
         }
         sheet.dispose();
      }
      // After this, refresh returns at once until the next attach makes a main sheet.
      sheets.clear();
   }

   @Override
   protected void doPlay(boolean value) {
      // Pausing also pauses the wind; the tick listener checks isPlay on its own.
      wind.setPlay(value);
   }

   @Override
   protected void doContextChange(LandscapeContextDelta delta) {
      // Only full, light, season or weather changes relight the water; other context changes are
      // ignored.
      if (delta.all || delta.light || delta.seasonChanged || delta.weather) {
         refresh();
      }
   }

   private void refresh() {
      // Does nothing while detached or before createSheets has set a main sheet.
      if (!isAttached() || sheets.getMainSheet() == null) {
         return;
      }
      // The subclass hooks run before the lighting: the main sheet, then the general hook, then
      // the reflection sheet.
      refreshSheet();
      updateSheets();
      WaterSheet reflection = sheets.getReflectionSheet();
      if (reflection != null) {
         updateSheet(reflection);
      }
      // Example: a depth range of 10 to 30 lights the main sheet at 20. With no reflection
      // distance the reflection and top reflection also use 20; with 12 set, they use 12.
      float middle = (depthNear + depthFar) / 2f;
      applyLight(sheets.getMainSheet(), middle);
      float distance = Float.isNaN(reflectionDistance) ? middle : reflectionDistance;
      if (reflection != null) {
         applyLight(reflection, distance);
      }
      // The top reflection is lit here, but Sheets.list leaves it out, so the tick never advances
      // it and doDetach never disposes it.
      if (sheets.getTopReflection() != null) {
         applyLight(sheets.getTopReflection(), distance);
      }
   }

   /**
    * The sheets of the water: the main one, the reflection, the bounds they show within and the
    * object whose reflection the water shows at its top.
    */
   public static class Sheets {
      /**
       * Filled by createSheets on each attach; all four are null after clear.
       */
      private Rectangle bounds;
      private WaterSheet mainSheet;
      private WaterSheet reflectionSheet;
      private DisplayObject topReflection;

      public Rectangle getBounds() {
         return bounds;
      }

      public void setBounds(Rectangle value) {
         bounds = value;
      }

      public WaterSheet getMainSheet() {
         return mainSheet;
      }

      public void setMainSheet(WaterSheet value) {
         mainSheet = value;
      }

      /**
       * addSheet, insertSheet and attachReflection are other names for the setters of the main,
       * reflection and top-reflection fields; each one replaces the value.
       */
      public void addSheet(WaterSheet value) {
         setMainSheet(value);
      }

      public WaterSheet getReflectionSheet() {
         return reflectionSheet;
      }

      public void setReflectionSheet(WaterSheet value) {
         reflectionSheet = value;
      }

      public void insertSheet(WaterSheet value) {
         setReflectionSheet(value);
      }

      public DisplayObject getTopReflection() {
         return topReflection;
      }

      public void setTopReflection(DisplayObject value) {
         topReflection = value;
      }

      public void attachReflection(DisplayObject value) {
         setTopReflection(value);
      }

      /**
       * A new list, main sheet first, skipping nulls; the tick and detach loops iterate it.
       */
      List<WaterSheet> list() {
         ArrayList<WaterSheet> result = new ArrayList<>();
         if (mainSheet != null) {
            result.add(mainSheet);
         }
         if (reflectionSheet != null) {
            result.add(reflectionSheet);
         }
         return result;
      }

      /**
       * Drops the references only; doDetach removes and disposes the sheets before calling it.
       */
      void clear() {
         mainSheet = null;
         reflectionSheet = null;
         topReflection = null;
      }
   }
}
