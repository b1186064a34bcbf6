package ads

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.os.Handler
import android.os.Looper
import rs.lib.mp.event.EventDispatcher
import kotlin.math.roundToInt

/**
 * Stand-in for the ad network's SDK (ad services are not rebuilt): interstitial and banner ads,
 * their listeners, banner sizes and ad providers, and the user's consent. The network,
 * [StandInAdvertising], has no ad to give unless a test's own call to [StandInAdvertising.setFillForTest]
 * names ad units (or banner providers) that have one; each request answers on the main looper,
 * through the listener of the ad.
 */
interface Advertising {
    /**
     * The interstitial of the ad unit, requested anew when it is neither loading nor loaded.
     */
    fun getInterstitial(id: String): Interstitial

    /**
     * Requests a banner of the provider; the answer comes to the listener.
     */
    fun loadBanner(provider: Image, size: BannerSize, listener: AdListener): DisplayObject
}

interface Interstitial {
    fun isLoading(): Boolean
    fun isLoaded(): Boolean
    fun setAdListener(listener: AdListener?)

    /**
     * Shows the loaded ad over the activity; the listener hears of its impression and close.
     */
    fun show(activity: Activity)
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {}
    open fun onAdImpression() {}
}

class AdError {
    var code = 0
}

class BannerSize(val width: Int, val height: Int)

/**
 * A banner's view, as the network hands it out.
 */
class DisplayObject(val size: BannerSize) {
    /**
     * The loaded ad as the network draws it: a label of the banner's height (dp).
     */
    fun createView(context: Context): View = TextView(context).apply {
        // Where the network would draw an ad, this shows only a text label with the banner's size.
        text = "Ad ${size.width}x${size.height}"
        gravity = Gravity.CENTER
        height = (size.height * context.resources.displayMetrics.density).roundToInt()
    }
}

/**
 * An ad provider: an ad unit of the network that banners are requested from.
 */
class Image(val id: String) {
    var windowWidth = 0

    /**
     * A banner as wide as the window, 15% of that high, from 50 to 90 dp.
     */
    fun getAdaptiveBannerSize(width: Int): BannerSize = BannerSize(width, (width * 0.15f).roundToInt().coerceIn(50, 90))
}

interface IConsentController {
    val onConsentGiven: EventDispatcher
}

class StandInAdvertising : Advertising {
    private val handler = Handler(Looper.getMainLooper())
    private val interstitials = HashMap<String, StandInInterstitial>()
    private var filledIds = emptySet<String>()

    fun setFillForTest(vararg ids: String) {
        filledIds = ids.toSet()
    }

    override fun getInterstitial(id: String): Interstitial {
        val ad = interstitials.getOrPut(id) { StandInInterstitial(id) }
        if (!ad.loading && !ad.loaded) ad.request()
        return ad
    }

    override fun loadBanner(provider: Image, size: BannerSize, listener: AdListener): DisplayObject {
        val filled = provider.id in filledIds
        handler.post { if (filled) listener.onAdLoaded() else listener.onAdFailedToLoad(NO_FILL, "No fill") }
        return DisplayObject(size)
    }

    private inner class StandInInterstitial(private val id: String) : Interstitial {
        var loading = false
        var loaded = false
        private var listener: AdListener? = null

        fun request() {
            loading = true
            val filled = id in filledIds
            handler.post {
                loading = false
                loaded = filled
                if (filled) listener?.onAdLoaded() else listener?.onAdFailedToLoad(NO_FILL, "No fill")
            }
        }

        override fun isLoading(): Boolean = loading
        override fun isLoaded(): Boolean = loaded

        override fun setAdListener(listener: AdListener?) {
            this.listener = listener
        }

        /**
         * Unlike a real interstitial, no ad screen opens over the activity: the impression and the
         * close are posted at once, as if the user shut the ad straight away.
         */
        override fun show(activity: Activity) {
            if (!loaded) return
            loaded = false
            handler.post {
                listener?.onAdImpression()
                listener?.onAdClosed()
            }
        }
    }

    companion object {
        const val NO_FILL = 3
    }
}
