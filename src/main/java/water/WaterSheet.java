/*
 * Positions and fades a texture image as a swaying water sheet. Every setter that changes the
 * geometry, displacement or opacity calls layout(). layout() recomputes the left edge from the
 * stored centre, size and current ripple, resizes, and reapplies alpha; advance() moves the wave
 * phase on and lays out again. Wave length, direction and the distances are only stored and read
 * back. The second set of accessors at the end forwards to the first, so both names share the same
 * fields.
 */
package water;

import rs.lib.mp.pixi.MpTexture;
import rs.lib.mp.pixi.PointMapper;
import rs.lib.mp.pixi.SpriteTree;
import rs.lib.mp.pixi.TextureImage;

/**
 * A sheet of a water surface: the water texture, {@link #getSize() size} wide and
 * {@link #getHeight() height} high, centred on its x. Its waves sway it sideways, one wave each
 * {@link #getPeriodMs() period}, by its displacement times its spread (in pixels), and it shows
 * at its opacity. Its other settings (wave length, direction, distances) tell the renderer how to
 * draw the waves. The members also go by the names that {@code sheet.SheetMesh} users call them.
 */
public class WaterSheet extends TextureImage {
   private float waveLength = 1f;
   private int periodMs = 1000;
   private float spread;
   private float direction;
   private float sheetHeight;
   private float centreX;
   private float size;
   private float minDistance;
   private float maxDistance;
   private float displacement;
   private float opacity = 1f;
   /**
    * Fraction of one wave period elapsed, kept within [0, 1) by advance() for non-negative steps;
    * getRipple() turns it into an offset.
    */
   private float phase;
   final MpTexture texture;

   public WaterSheet(MpTexture texture) {
      // A null texture gives the superclass a null mapper instead of a wrapped null.
      super(texture == null ? null : new PointMapper(texture), false);
      this.texture = texture;
   }

   /**
    * A sheet of the tree's texture.
    */
   public WaterSheet(SpriteTree tree) {
      this(tree == null ? null : tree.getTexture());
   }

   /**
    * Moves the waves on by the milliseconds.
    */
   public void advance(long deltaMs) {
      // Adds the elapsed share of a period: with periodMs 1000 and deltaMs 250 the phase grows by
      // 0.25, so 0.9 wraps to 0.15. The max(1, ...) makes a zero or negative period count as 1 ms,
      // so the division is never by zero.
      phase = (phase + deltaMs / (float) Math.max(1, periodMs)) % 1f;
      layout();
   }

   /**
    * How far the waves sway the sheet now, in pixels; 0 on still water.
    */
   public float getRipple() {
      // Example: displacement 2, spread 3 and phase 0.25 give 2 * 3 * sin(pi / 2) = 6 px, while
      // phase 0 or 0.5 gives 0.
      return displacement * spread * (float) Math.sin(2 * Math.PI * phase);
   }

   private void layout() {
      // Calls super.setX because the overridden setX stores the centre and lays out again.
      // Example: centre 100, size 40 and ripple 6 put the left edge at 86.
      super.setX(centreX - size / 2f + getRipple());
      // Resizing waits until both size and height are positive, leaving the image's own size in
      // place.
      if (size > 0f && sheetHeight > 0f) {
         setSize(size, sheetHeight);
      }
      setAlpha(opacity);
   }

   public float getWaveLength() {
      return waveLength;
   }

   public void setWaveLength(float value) {
      waveLength = value;
   }

   public int getPeriodMs() {
      return periodMs;
   }

   public void setPeriodMs(int value) {
      periodMs = value;
   }

   public float getSpread() {
      return spread;
   }

   public void setSpread(float value) {
      // No layout here: a new spread shows at the next advance() or layout-calling setter.
      spread = value;
   }

   public float getDirection() {
      return direction;
   }

   public void setDirection(float value) {
      direction = value;
   }

   public void setHeight(float value) {
      sheetHeight = value;
      layout();
   }

   /**
    * The centre of the sheet.
    */
   @Override
   public void setX(float value) {
      centreX = value;
      layout();
   }

   public float getSize() {
      return size;
   }

   public void setSize(float value) {
      size = value;
      layout();
   }

   public float getMinDistance() {
      return minDistance;
   }

   public void setMinDistance(float value) {
      minDistance = value;
   }

   public float getMaxDistance() {
      return maxDistance;
   }

   public void setMaxDistance(float value) {
      maxDistance = value;
   }

   public float getDisplacement() {
      return displacement;
   }

   public void setDisplacement(float value) {
      displacement = value;
      layout();
   }

   public float getOpacity() {
      return opacity;
   }

   public void setOpacity(float value) {
      opacity = value;
      layout();
   }

   // The names that sheet.SheetMesh users give the settings above.

   public float getSpeedScale() { return waveLength; }
   public void setSpeedScale(float value) { setWaveLength(value); }
   public long getDuration() { return periodMs; }
   /**
    * The long is cast to int, keeping only its low 32 bits.
    */
   public void setDuration(long value) { setPeriodMs((int) value); }
   public float getAmplitude() { return spread; }
   public void setAmplitude(float value) { setSpread(value); }
   public float getSheetWidth() { return direction; }
   public void setSheetWidth(float value) { setDirection(value); }
   public float getSheetHeight() { return sheetHeight; }
   public void setSheetHeight(float value) { setHeight(value); }
   public float getBaseY() { return size; }
   public void setBaseY(float value) { setSize(value); }
   public float getDepth() { return minDistance; }
   public void setDepth(float value) { setMinDistance(value); }
   public float getRadius() { return maxDistance; }
   public void setRadius(float value) { setMaxDistance(value); }
   public float getSpeed() { return displacement; }
   public void setSpeed(float value) { setDisplacement(value); }
   public float getWind() { return opacity; }
   public void setWind(float value) { setOpacity(value); }
}
