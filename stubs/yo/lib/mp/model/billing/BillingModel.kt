package yo.lib.mp.model.billing

import rs.lib.mp.event.EventDispatcher

/**
 * Stand-in for the app store's billing service (not rebuilt): it reports no purchases, no trial
 * and no discount. Only a test's own call to [setStateForTest] reports otherwise.
 */
class BillingModel {
    @JvmField
    val onChange = EventDispatcher()

    private var purchases: Set<String> = emptySet()
    private var trialActive = false
    private var discountPercent = 0

    var hasUserTriedIntroductorySubscription = false
        private set

    fun hasPurchase(productId: String): Boolean = productId in purchases

    fun isTrialActive(): Boolean = trialActive

    fun getDiscountPercent(): Int = discountPercent

    /**
     * For tests only: the purchases, trial and discount that the store reports.
     */
    fun setStateForTest(purchases: Set<String>, trialActive: Boolean, discountPercent: Int) {
        this.purchases = purchases
        this.trialActive = trialActive
        this.discountPercent = discountPercent
        onChange.dispatch(null)
    }
}
