package f3;

/**
 * The no-payload value ({@code a}, kotlin.Unit) and a statement that does nothing with its
 * argument ({@code a(Object)}).
 */
public final class f0_2 {
   public static final kotlin.Unit a = kotlin.Unit.INSTANCE;

   public static void a(Object value) {
   }

   private f0_2() {
   }
}
