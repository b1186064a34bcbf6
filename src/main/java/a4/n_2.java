package a4;

/**
 * String search helper in the shape of Kotlin's CharSequence.contains with its defaults mask.
 */
public final class n_2 {
   private n_2() {
   }

   /**
    * Whether s contains other; ignoreCase compares without case.
    */
   public static boolean O(CharSequence s, CharSequence other, boolean ignoreCase, int defaultsMask, Object unused) {
      return kotlin.text.StringsKt.contains(s, other, ignoreCase);
   }
}
