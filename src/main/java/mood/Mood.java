/*
 * Keeps the mood value within 0..1 by clamping and offers read-only views of it under several
 * names, threshold tests and a three-step level. Headwear and firewood are separate fields that
 * the value never touches.
 */
package mood;

/**
 * A character's mood: a value from 0 (gloomy, tired) to 1 (cheerful), which its activities raise
 * or lower, with what it wears on its head and whether it has firewood at hand.
 */
public class Mood {
   public enum Headwear {
      NAKED, HEADBAND, WINTER_HAT
   }

   private float value;
   private Headwear headwear = Headwear.NAKED;
   private boolean firewood;

   public Mood() {
      this(0.5f);
   }

   public Mood(float value) {
      // Out-of-range start values are clamped, so 1.4 starts at 1.
      this.value = clamp(value);
   }

   private static float clamp(float v) {
      return Math.max(0f, Math.min(1f, v));
   }

   public float getValue() {
      return value;
   }

   public float level() {
      return value;
   }

   public float getIntensity() {
      return value;
   }

   public float getEnergy() {
      return value;
   }

   public float fatigue() {
      return 1f - value;
   }

   /**
    * 0 below a third, 1 below two thirds, else 2.
    */
   public int getLevel() {
      // For example, 0.5 gives (int) 1.5 = 1, and 1.0 gives 3, which min holds at 2.
      return Math.min(2, (int) (value * 3));
   }

   public void adjust(float delta) {
      // Clamped after adding, so 0.9 adjusted by 0.3 stays at 1, and later decreases start from 1.
      value = clamp(value + delta);
   }

   public boolean isGood() {
      return value >= 0.5f;
   }

   public boolean isHappy() {
      return isGood();
   }

   public boolean isCheerful() {
      return isGood();
   }

   public boolean isActive() {
      return isGood();
   }

   public boolean isTired() {
      // Values from 0.3 up to 0.5 are neither tired nor good.
      return value < 0.3f;
   }

   public Headwear getHeadwear() {
      return headwear;
   }

   public void setHeadwear(Headwear value) {
      headwear = value;
   }

   public boolean hasHat() {
      return headwear != Headwear.NAKED;
   }

   public boolean hasFirewood() {
      return firewood;
   }

   public void setFirewood(boolean value) {
      firewood = value;
   }
}
