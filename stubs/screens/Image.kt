package screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import i18n.Localization

/**
 * Stand-in for the app store's purchase screen (billing is not rebuilt): the intent that opens
 * it, and a screen that shows the offer. The store sells nothing here, so the user stays unpaid.
 */
object Image {
    /**
     * The purchase screen's intent; [source] tells which part of the program opened it.
     */
    @JvmStatic
    fun createIntent(context: Context, source: Int, isSale: Boolean, isSubscription: Boolean): Intent =
        Intent(context, PurchaseActivity::class.java)
            .putExtra("source", source)
            .putExtra("sale", isSale)
            .putExtra("subscription", isSubscription)
}

class PurchaseActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = Localization.get("Get Full Version") })
    }
}
