/*
 * Answers licence questions by asking BillingModel each time, keeping no state of its own. It
 * re-fires BillingModel's change events as its own onChange, so listeners learn when the answers
 * may have changed.
 */
package yo.lib.mp.model.license;

import rs.lib.mp.event.DispatchEvent;
import rs.lib.mp.event.EventListener;
import yo.lib.mp.model.billing.BillingModel;

/**
 * What the user's licence allows, from the purchases that the store (BillingModel) reports: the
 * program is free (ads, a limited forecast) unless "unlimited" was bought or subscribed.
 */
public class LicenseManager {
   public static final String PRODUCT_UNLIMITED = "unlimited";
   public static final String PRODUCT_NO_ADS = "no_ads";

   public final DispatchEvent onChange = new DispatchEvent();
   private final BillingModel billing;

   public LicenseManager(BillingModel billing) {
      this.billing = billing;
      // Every billing change is relayed, whatever it was.
      billing.onChange.add((EventListener<Object>) e -> onChange.fire());
   }

   public boolean isFree() {
      // Only "unlimited" makes the program not free; "no_ads" alone leaves isFree true.
      return !billing.hasPurchase(PRODUCT_UNLIMITED);
   }

   public boolean isNoAdsPurchased() {
      return billing.hasPurchase(PRODUCT_NO_ADS);
   }

   /**
    * A trial of the subscription that the store reports as running.
    */
   public boolean isTrial() {
      return billing.isTrialActive();
   }

   public boolean isSaleMode() {
      // Sale mode follows the discount: 0 or less means no sale, and 25 means a sale.
      return getDiscountPercent() > 0;
   }

   public int getDiscountPercent() {
      return billing.getDiscountPercent();
   }

   public boolean getCanUnlockForPeople() {
      return false;
   }
}
